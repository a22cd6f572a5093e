/*
 * Draws the ruler beside the all-day strip, with one vertical divider per day column and the
 * localized all-day label right-aligned inside the ruler area. Its measured height is the header
 * count times half the hour height, so the row count set by the layout directly decides the
 * strip's height.
 */
package de.fentaro.gwx5.widget.calendar.weekly;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.format.Time;
import android.util.AttributeSet;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.widget.calendar.TimeRulerView;

import java.util.TimeZone;

public class WeeklyAllDayTimeRulerView extends TimeRulerView {

	private int mHeaderCount;
	private int todayColumn = -1;

	public WeeklyAllDayTimeRulerView(Context context) {
	    this(context, null);
    }

	public WeeklyAllDayTimeRulerView(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
    }

	public WeeklyAllDayTimeRulerView(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
    }

	@Override
	public int getVerticalMinutes(long verticalMinutes) {
		// format for event start
		String tz = TimeZone.getDefault().getID();
		Time eventStartTime = new Time(tz);
		eventStartTime.set(verticalMinutes);
		
		// Minutes relative to 08:00 in the device time zone; for example, 07:30 gives -30 and
		// 14:15 gives 375.
		int time = (eventStartTime.hour - 8) * 60 + eventStartTime.minute;
		
		return time;
	}

	@Override
	public int getHorizontalMinutes(long horizontalMinutes) {
		// format for event start
		Time eventStartTime = new Time(TimeZone.getDefault().getID());
		eventStartTime.set(horizontalMinutes);
		
		int time = (eventStartTime.hour - 8) * 60 + eventStartTime.minute;
		
		return time;
	}

	@Override
    public int getHourHeight() {
	    return mHourHeight;
    }
	
	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		final int resolvedWidth = resolveSize(mRulerWidth, widthMeasureSpec);
		// Example: three header rows with an hour height of 80 give a height of 120 px.
		final int resolvedHeight = resolveSize(mHeaderCount * (mHourHeight / 2), heightMeasureSpec);

		setMeasuredDimension(resolvedWidth, resolvedHeight);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		drawColumns(canvas);
        drawLabel(canvas);
	}

	private void drawColumns(Canvas canvas) {
		Canvas c = canvas;
		int rulerWidth = getWidth() - mRulerWidth;
		int dividerWidth = rulerWidth / mColumns;
		// Pixels left over from the integer division shift the later dividers right by one pixel
		// each. Example: 703 px over 7 columns gives 100 px columns and a rest of 3. Only i = 5
		// and i = 6 satisfy 3 > 7 - i, so those dividers land at 501 and 602 px past the ruler.
		int rest = rulerWidth % mColumns;

		int x = mRulerWidth;
		Paint p = mDividerPaint;
		float y1 = 0;
		float y2 = getHeight();

		for (int i = 0; i < mColumns; i++) {
		    if(rest > (mColumns - i)) {
		        x = x + 1;
		    }
			c.drawRect(x, y1, x + 1, y2, p);
			x += dividerWidth;
		}
	}

	private void drawLabel(Canvas canvas) {
		String allDay = getResources().getString(R.string.all_day);
		float textWidth = mLabelPaint.measureText(allDay);
		// Baseline of the first label line, 8 px above half the hour height.
		int height = mHourHeight/2 - 8;

		// A label longer than 9 characters is drawn word by word on separate lines, and the layout
		// reserves two header rows for it.
		if(allDay.length() > 9) {
			for (String string : allDay.split(" ")) {
				textWidth = mLabelPaint.measureText(string);
				canvas.drawText(string, mRulerWidth - textWidth - 3, height,
				        mLabelPaint);
				// The next baseline moves down by the paint's ascent minus its descent, plus 6 px.
				height += -mLabelPaint.ascent() - mLabelPaint.descent() + 6;
			}
		} else {
			canvas.drawText(allDay, mRulerWidth - textWidth - 1, height,
			        mLabelPaint);
		}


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
	public void setTodayColumn(int todayColumn) {
		this.todayColumn = todayColumn;
	}

	@Override
	public int getTodayColumn() {
		return todayColumn;
	}

    public void setHeaderCount(int headerCount) {
        mHeaderCount = headerCount;
        // the layout measures the ruler right after this: its height must not come from an earlier measure
        forceLayout();
    }
	
}
