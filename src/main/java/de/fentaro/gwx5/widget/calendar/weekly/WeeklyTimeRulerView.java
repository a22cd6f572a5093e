/*
 * Draws the background of a weekly calendar: a time ruler on the left with hour labels, horizontal
 * hour lines, vertical day dividers and an optional shaded band for today. Hours from 8:00 to
 * 17:00 get full height and the other hours get half height, and the minute getters count from the
 * same 8:00 origin. onDraw keeps the canvas in mCanvas before calling the draw helpers.
 */
package de.fentaro.gwx5.widget.calendar.weekly;

import android.content.Context;
import android.graphics.Canvas;
import android.text.format.Time;
import android.util.AttributeSet;

import de.fentaro.gwx5.widget.calendar.TimeRulerView;

import java.util.TimeZone;

public class WeeklyTimeRulerView extends TimeRulerView {

	private static final int NUMBER_OF_SHONW_HOURS = 25;

	/**
	 * The value -1 matches no column index, so nothing is shaded until setTodayColumn sets a
	 * column.
	 */
	private int todayColumn = -1;
	
	public WeeklyTimeRulerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public WeeklyTimeRulerView(Context context) {
		this(context, null);
	}

	public WeeklyTimeRulerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	@Override
	public int getVerticalMinutes(long points) {
		String defaultTimeZoneID = TimeZone.getDefault().getID();

		Time time = new Time(defaultTimeZoneID);

		time.set(points);

		// Minutes from 8:00 in the default time zone, so 9:30 gives 90 and 7:15 gives -45.
		return (time.hour - 8) * 60 + time.minute;
	}

	@Override
	public int getHorizontalMinutes(long points) {
		String defaultTimeZoneID = TimeZone.getDefault().getID();

		Time time = new Time(defaultTimeZoneID);

		time.set(points);

		return (time.hour - 8) * 60 + time.minute;
	}

	@Override
	public int getHourHeight() {
		return mHourHeight;
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		final int defaultWidth = mRulerWidth;
		// 9 full-height hours (8:00-17:00), the remaining 16 hours at half height
		final int defaultHeight = mHourHeight * 9 + (mHourHeight/2) * 16;
		
		final int desiredWidth = defaultWidth;
		final int desiredHeight = defaultHeight;

		int widthImplementation = desiredWidth;
		int heightImplementation = desiredHeight;

		widthImplementation = resolveSize(widthImplementation, widthMeasureSpec);
		// resolveSize keeps the desired size unless the parent's spec limits or fixes it.
		heightImplementation = resolveSize(heightImplementation, heightMeasureSpec);

		setMeasuredDimension(widthImplementation, heightImplementation);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {

		// This is stored first because drawColumns and drawRows paint through mCanvas rather than
		// a parameter.
		mCanvas = canvas;

		super.onDraw(mCanvas);

		drawColumns();
		drawRows();
	}

	private void drawColumns() {
		int availableSpace = getWidth() - mRulerWidth;
		
		int columnWidth = availableSpace / mColumns;
		
		int largerColumnCount = availableSpace % mColumns;
		
		int dividerX = mRulerWidth;
		for (int i = 0; i < mColumns; i++) {
			// Leftover pixels from the division shift dividers only near the end, when the
			// remainder exceeds the columns left; with 7 columns and a remainder of 2, only i = 6
			// moves by one.
			if(largerColumnCount > mColumns - i){
				dividerX++;
			}
			if(i == todayColumn){
				// Fills the band of columnWidth pixels just left of this divider.
				mCanvas.drawRect(dividerX - columnWidth + 1, 0, dividerX, getHeight(), mTodayBackgroundPaint);
			}
			mCanvas.drawRect(dividerX, 0, dividerX + 1, getHeight(), mDividerPaint);
			dividerX += columnWidth;
		}
	}

	private void drawRows() {
		int endHourLabel = getRight();
		for (int i = 0; i < NUMBER_OF_SHONW_HOURS; i++) {

			int dividerY = getHeightOfHour(i);
			mCanvas.drawRect(0, dividerY, endHourLabel, dividerY + 1, mDividerPaint);

			String label = "";

			// Hour 0 gets no label and hour 24 reads 0:00; each label ends mLabelPaddingLeft
			// before the ruler edge, 3 px above its line.
			if (i < 24 && i > 0)
				label = i + ":00";
			if (i == 24)
				label = "0:00";

			float width = mLabelPaint.measureText(label);

			mCanvas.drawText(label, 0, label.length(), mRulerWidth - width - mLabelPaddingLeft, dividerY - 3,
					mLabelPaint);
		}
	}

	private int getHeightOfHour(int hour) {
		int returnValue;
		// With an mHourHeight of 40, hour 8 lies at 160, hour 17 at 520 and hour 24 at 660.
		if (hour < 8)
			returnValue = (mHourHeight / 2) * hour;
		else if (hour < 17) {
			returnValue = (mHourHeight / 2) * 8 + mHourHeight * (hour - 8);
		} else {
			returnValue = (mHourHeight / 2) * 8 + mHourHeight * 9 + (hour - 17) * (mHourHeight / 2);
		}
		return returnValue;
	}

	@Override
	public int getRulerWidth() {
		return mRulerWidth;
	}

	@Override
	public int getHeaderHeight() {
		return mHeaderHeight;
	}

	@Override
	public void setTodayColumn(int column) {
		todayColumn  = column;
	}

	@Override
	public int getTodayColumn() {
		return todayColumn;
	}

}
