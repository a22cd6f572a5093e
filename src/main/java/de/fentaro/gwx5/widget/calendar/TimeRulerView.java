/*
 * Holds the layout metrics of a day-grid ruler (header height, ruler width, hour height) plus
 * label, divider and today-background colors, and converts times into minutes from 8:00.
 * Hard-coded defaults are overridden by XML attributes read by index, and only then are the Paint
 * objects built, so the paints carry the final colors and text size. Callers read the metrics
 * through getters and set the column count and today's column.
 */
package de.fentaro.gwx5.widget.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.format.Time;
import android.util.AttributeSet;
import android.view.View;

import de.fentaro.gwx5.R;

import java.util.TimeZone;

@SuppressLint("NewApi")
public class TimeRulerView extends View {
	/**
	 * getVerticalMinutes and getHorizontalMinutes subtract a literal 8 rather than reading
	 * START_HOUR, so changing this constant alone does not move their origin.
	 */
	public static final int START_HOUR = 8; // Adjust this to work hours
	public static final int END_HOUR = 17; // Adjust this to work hours
	
	protected static final int DIVIDER_WIDTH = 1;
	
	protected Canvas mCanvas;
	protected int mHeaderHeight, mRulerWidth, mHourHeight;
	protected boolean mHorizontalDivider;
	protected int mLabelTextSize, mLabelPaddingLeft, mLabelColor, mDividerColor, mTodayBackgroundColor;
	protected Paint mLabelPaint, mDividerPaint, mTodayBackgroundPaint;
	/**
	 * -1 means no column is marked as today.
	 */
	private int todayColumn = -1;
	/**
	 * Stays 0 unless XML index 9, the four-argument constructor or setColumns sets it.
	 */
	protected int mColumns;
	
	/**
	 * Constructor. Sets values for attributes from XML.
	 * @param context
	 */
	public TimeRulerView(Context context) {
		this(context, null);
	}

	public TimeRulerView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public TimeRulerView(Context context, AttributeSet attrs, int defaultStyle) {
		super(context, attrs, defaultStyle);

		// Default values
		mHeaderHeight   = 90;
		mRulerWidth     = 65;
		mHourHeight     = 90;
		mHorizontalDivider  = true;

		mLabelTextSize      = 20;
		mLabelPaddingLeft   = 8;
		mLabelColor         = 0xFFCCCCCC;
		mDividerColor       = 0xFFCCCCCC;
		mTodayBackgroundColor = 0xFFFFFF00; // Yellow

		// Pull any custom values from XML
		setAttributesFromXml(context, attrs, defaultStyle);

		// Must run after the XML values are read, because each paint copies its color or size
		// once.
		initPaints();
	}

	private void setAttributesFromXml(Context context, AttributeSet attrs, int defaultStyle) {
		// Attribute indices 0 to 9 follow the order of the TimeRulerView styleable. Each lookup
		// falls back to the current field value, so the defaults survive when an attribute is
		// absent.
		final TypedArray arr = context.obtainStyledAttributes(attrs, R.styleable.TimeRulerView, defaultStyle, 0);

		mHeaderHeight = arr.getDimensionPixelSize(0, mHeaderHeight);
		mRulerWidth = arr.getDimensionPixelSize(1, mRulerWidth);
		mHourHeight = arr.getDimensionPixelSize(2, mHourHeight);
		mHorizontalDivider = arr.getBoolean(3, mHorizontalDivider);
		mLabelTextSize = arr.getDimensionPixelSize(4, mLabelTextSize);
		mLabelPaddingLeft = arr.getDimensionPixelSize(5, mLabelPaddingLeft);
		mLabelColor = arr.getColor(6, mLabelColor);
		mDividerColor = arr.getColor(7, mDividerColor);
		mTodayBackgroundColor = arr.getColor(8, mTodayBackgroundColor);
		mColumns = arr.getInt(9, mColumns);

		arr.recycle();
	}

	private void initPaints() {
		initDividerPaint();
		initTodayBackgroundPaint();
		initLabelPaint();
	}

	private void initDividerPaint() {
		mDividerPaint = new Paint();
		mDividerPaint.setColor(mDividerColor);
		mDividerPaint.setStyle(Paint.Style.FILL);
	}

	private void initTodayBackgroundPaint() {
		mTodayBackgroundPaint = new Paint();
		mTodayBackgroundPaint.setColor(mTodayBackgroundColor);
		mTodayBackgroundPaint.setStyle(Paint.Style.FILL);
	}

	private void initLabelPaint() {
		mLabelPaint = new Paint();
		mLabelPaint.setColor(mLabelColor);
		mLabelPaint.setTextSize(mLabelTextSize);
		mLabelPaint.setTypeface(Typeface.DEFAULT_BOLD);
		mLabelPaint.setAntiAlias(true);
	}

	public TimeRulerView(Context context, AttributeSet attrs, int defaultStyle, int columns) {
		// Runs the full XML setup first, so columns given here override any XML value.
		this(context, attrs, defaultStyle);
		mColumns = columns;
	}

	/**
	 * Set how many day columns to show.
	 * @param value
	 */
	public void setColumns(int value) {
		mColumns = value;
	}

	/**
	 * Find how far down a time rests within a day. Used to calculate where something fires on the y-axis.
	 * @param time, tick count, from "1970"
	 * @return
	 */
	public int getVerticalMinutes(long time) {
		// set up time work items
		String tz = TimeZone.getDefault().getID();
		// Converts the epoch-millisecond time to wall-clock time in the default zone and counts
		// minutes from 8:00, ignoring the date: 9:30 gives 90 and 7:15 gives -45.
		Time t = new Time(tz);
		t.set(time);

		return ((t.hour - 8) * 60) + t.minute;
	}
	public int getHorizontalMinutes(long time) {
		// set up time work items
		String tz = TimeZone.getDefault().getID();
		// Computes exactly the same value as getVerticalMinutes.
		Time t = new Time(tz);
		t.set(time);

		return ((t.hour - 8) * 60) + t.minute;
	}

	public int getHourHeight() {
		return mHourHeight;
	}
	public int getRulerWidth() {
		return mRulerWidth;
	}
	public int getHeaderHeight() {
		return mHeaderHeight;
	}
	public void setTodayColumn(int todayColumn) {
		this.todayColumn = todayColumn;
	}
	public int getTodayColumn() {
		return todayColumn;
	}
}
