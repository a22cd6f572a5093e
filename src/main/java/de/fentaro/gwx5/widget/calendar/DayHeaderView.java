/*
 * Shows one day's column header: a day name, a day-of-month text, and a today label with a marker
 * that appear only for the current day. The name and column come from XML attributes or from the
 * three-argument constructor, which builds through the attribute constructor with no attributes
 * and then applies them. The view is clickable, with itself as a listener that ignores clicks.
 */
package de.fentaro.gwx5.widget.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils.TruncateAt;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;

import java.text.SimpleDateFormat;

@SuppressLint("SimpleDateFormat")
public class DayHeaderView extends LinearLayout implements OnClickListener {
	/**
	 * These patterns give, for example, "05." for the phone layout and "05.03." for tablets; both
	 * are shared static instances.
	 */
	public static final SimpleDateFormat PHONE_DATE_FORMAT = new SimpleDateFormat("dd.");
	public static final SimpleDateFormat TABLET_DATE_FORMAT = new SimpleDateFormat("dd.MM.");
	private TextView dayName;
	private TextView dayOfMonth;
	private TextView todayText;
	private ImageView todayMarkerRectangle;
	private String mDayName;
	private int mColumn;
	  
	public DayHeaderView(Context context) {
	    this(context, null);
	}
	
	public DayHeaderView(Context context, String mDayName, int mColumn) {
	  // mDayName and mColumn are set only after the attribute constructor has run, so the name
	  // text is applied again here.
	  this(context, null);
	  
	  this.mDayName = mDayName;
	  this.mColumn = mColumn;
	  this.dayName.setText(this.mDayName);
	}
	
	public DayHeaderView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    final TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DayHeaderView);
	    
	    // index 0: day name, index 1: column
	    if (typedArray.hasValue(0)) {
	    	this.mDayName = typedArray.getString(0);
	    }
	    if (typedArray.hasValue(1)) {
	    	this.mColumn = typedArray.getInteger(1, this.mColumn);
	    }
	  
	    typedArray.recycle();

	    setFocusable(true);
	    setBackgroundColor(Color.WHITE);
	    
	    setOnClickListener(this);
	    setClickable(true);
		
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        
	    if(inflater != null) {
	    	inflater.inflate(R.layout.calendar_day_header, this);
	    }

	    this.dayName = (TextView)findViewById(R.id.dayheader_dayname);
	    this.dayOfMonth = (TextView)findViewById(R.id.dayheader_dayofmonth);
	    this.todayText = (TextView)findViewById(R.id.dayheader_today);
	    this.todayMarkerRectangle = (ImageView)findViewById(R.id.dayheader_today_marker_rectangle);
	    
	    this.dayName.setText(this.mDayName);
	    this.dayName.setEllipsize(TruncateAt.END);
	    // Every header starts in the non-today state.
	    this.setTodayHeader(false);
	}
	
	public void setSmallerFonts() {
		// Fixed 12dp sizes replace the layout's sizes for all three texts.
		this.dayName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		this.dayOfMonth.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
		this.todayText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
	}
	
	@Override
	public void onClick(View view) {
	  // do nothing
	}
	
	public int getColumn() {
	  return this.mColumn;
	}

	public void setDayOfMonth(String dayOfMonth) {
		this.dayOfMonth.setText(dayOfMonth);
	}
	
	/**
	 * The today items become INVISIBLE rather than GONE, so they keep their space and the header's
	 * layout does not shift when another day becomes today.
	 */
	public void setTodayHeader(boolean isToday) {
	  if(isToday) {
		  this.dayOfMonth.setTypeface(null, Typeface.BOLD);
		  this.todayText.setVisibility(View.VISIBLE);
		  this.todayMarkerRectangle.setVisibility(View.VISIBLE);
	  }
	  else {
		  this.dayOfMonth.setTypeface(null, Typeface.NORMAL);
		  this.todayText.setVisibility(View.INVISIBLE);
		  this.todayMarkerRectangle.setVisibility(View.INVISIBLE);
	  }
	}
}
