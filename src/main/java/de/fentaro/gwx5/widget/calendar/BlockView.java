/*
 * Renders one calendar appointment as a block. Callers set its data (title, times, flags, type)
 * and its strip bounds, then call populate(), which fills the header, body and location texts,
 * tints the backgrounds from a per-type color scheme, shows flag icons and indents the body text
 * past them. The bounds live in plain fields apart from the view's own layout, and
 * setIntersectLevel with setInnerColumn narrow them so overlapping blocks share a column side by
 * side. During measuring, the body and location get line limits from the height left over, and
 * onDraw can paint a shadow behind the children.
 */
package de.fentaro.gwx5.widget.calendar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.Graphics;
import de.fentaro.gwx5.util.Utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

public class BlockView extends RelativeLayout {
	/**
	 * Selects which entry of colorMap colors the block; createColorMap builds a scheme for every
	 * constant.
	 */
	public enum AppointmentType {
		ONLY_ME,
		
		WITH_OTHERS,
		PHONE_CALL,
		
		COLLEAGUE_1,
		COLLEAGUE_2,
		COLLEAGUE_3,
		COLLEAGUE_4
	};
	
	private int top, bottom, left, right;
	private String mAppointmentId;
	private String mTitle;
	private String mLocation;
	private long mStartTime;
	private long mEndTime;
	private int mColumn;
	
	private int intersectLevel; // should be set beside width, height,left,top
	private int innerColumn; // should be set beside width, height,left,top
	
	private HashSet<String> mTeamFilter = null;
	
	private AppointmentType mType;
	private Resources resources;
	private TextView tvHeader;
	private TextView tvBody;
	private TextView tvLocation;
	private RelativeLayout rootLayout;
	private boolean wholeDay;
	private boolean multiDay;
	private boolean casAway;
	private boolean holiday;
	private boolean confidential;
	private boolean personally;
	private boolean approved = true;
	private int iconPosition;
	private ColorScheme colorScheme;
	
	private static final int ICON_WIDTH_DP = 12;
	private static final int ICON_MARGIN_DP = 2;
	
	/**
	 * Left and right edges captured on the first setInnerColumn call; -1 means not yet captured,
	 * and clearInnerBoundsInit returns both to -1.
	 */
	private int origRight = -1;
	private int origLeft = -1;
	
	private int maximumBodyLength = -1;
	private int maximumLocationLength = -1;
	
	/**
	 * Set by populateTexts when the header is hidden; applyColorScheme then styles the body like a
	 * header.
	 */
	private boolean oneRowOnly = false;
	
	public ObjectType objectType;
	
	private boolean drawShadow = false;
	
	/**
	 * Holds resolved color values, not resource ids, looked up once when the scheme is built.
	 */
	private static class ColorScheme {
		int headerText;
		int headerBackground;
		int bodyText;
		int bodyBackground;
		int border;
		
		ColorScheme(Context context, int headerTexId, int headerBackgroundId, int bodyTextId, int bodyBackgroundId, int borderColorCode) {
			Resources resources = context.getResources();
			headerText = resources.getColor(headerTexId);
			headerBackground = resources.getColor(headerBackgroundId);
			bodyText = resources.getColor(bodyTextId);
			bodyBackground = resources.getColor(bodyBackgroundId);
			border = resources.getColor(borderColorCode);
		}
	}
	
	/**
	 * Shared by every BlockView and built on the first construction from that view's context, so
	 * later instances reuse the same resolved colors.
	 */
	private static HashMap<AppointmentType, ColorScheme> colorMap = null;
	
	public BlockView(Context context) {
		super(context);
		
		resources = context.getResources();
		
		if (colorMap == null) {
			createColorMap();
		}
		// Default scheme until setAppointmentType picks another.
		colorScheme = colorMap.get(AppointmentType.ONLY_ME);
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (inflater != null) {
			inflater.inflate(R.layout.calendar_appointment, this);
			
			tvHeader = (TextView) findViewById(R.id.appointment_header);
			tvBody = (TextView) findViewById(R.id.appointment_body);
			tvLocation = (TextView) findViewById(R.id.appointment_location);
			rootLayout = (RelativeLayout) findViewById(R.id.appointment_layout);
		}
		
		// Important for calling onDraw over childviews!
		setWillNotDraw(false);
	}
	
	private void createColorMap() {
		// All schemes share the header and body text colors and differ only in header background,
		// body background and stroke.
		colorMap = new HashMap<AppointmentType, ColorScheme>();
		int commonHeaderTextColor = R.color.calendar_appointment_time_text_color;
		int commonBodyTextColor = R.color.calendar_appointment_body_text_color;
		colorMap.put(AppointmentType.ONLY_ME, new ColorScheme(getContext(), commonHeaderTextColor, R.color.calendar_appointment_only_me_header_bg, commonBodyTextColor, R.color.calendar_appointment_only_me_body_bg, R.color.calendar_appointment_only_me_stroke));
		colorMap.put(AppointmentType.WITH_OTHERS, new ColorScheme(getContext(), commonHeaderTextColor, R.color.calendar_appointment_with_others_header_bg, commonBodyTextColor, R.color.calendar_appointment_with_others_body_bg, R.color.calendar_appointment_with_others_stroke));
		colorMap.put(AppointmentType.PHONE_CALL, new ColorScheme(getContext(), commonHeaderTextColor, R.color.calendar_appointment_phone_calls_header_bg, commonBodyTextColor, R.color.calendar_appointment_phone_calls_body_bg, R.color.calendar_appointment_phone_calls_stroke));
		
		colorMap.put(AppointmentType.COLLEAGUE_1, new ColorScheme(getContext(), commonHeaderTextColor, R.color.calendar_appointment_colleague_1_header_bg, commonBodyTextColor, R.color.calendar_appointment_colleague_1_body_bg, R.color.calendar_appointment_colleague_1_stroke));
		colorMap.put(AppointmentType.COLLEAGUE_2, new ColorScheme(getContext(), commonHeaderTextColor, R.color.calendar_appointment_colleague_2_header_bg, commonBodyTextColor, R.color.calendar_appointment_colleague_2_body_bg, R.color.calendar_appointment_colleague_2_stroke));
		colorMap.put(AppointmentType.COLLEAGUE_3, new ColorScheme(getContext(), commonHeaderTextColor, R.color.calendar_appointment_colleague_3_header_bg, commonBodyTextColor, R.color.calendar_appointment_colleague_3_body_bg, R.color.calendar_appointment_colleague_3_stroke));
		colorMap.put(AppointmentType.COLLEAGUE_4, new ColorScheme(getContext(), commonHeaderTextColor, R.color.calendar_appointment_colleague_4_header_bg, commonBodyTextColor, R.color.calendar_appointment_colleague_4_body_bg, R.color.calendar_appointment_colleague_4_stroke));
	}
	
	public String getBlockId() {
		return mAppointmentId;
	}

	public boolean isConfidential() {
		return confidential;
	}

	public boolean isPersonally() {
		return personally;
	}

	public AppointmentType getAppointmentType() {
		return mType;
	}
	
	public long getStartTime() {
		return mStartTime;
	}

	public long getEndTime() {
		return mEndTime;
	}

	public int getColumn() {
		return mColumn;
	}

	/**
	 * Null until setTeamFilter is first called.
	 */
	public HashSet<String> getTeamFilter() {
		return mTeamFilter;
	}

	public boolean isHoliday() {
		return holiday;
	}

	public String getTitle() {
		return mTitle;
	}

	public void setWholeDay(boolean wholeDay) {
		this.wholeDay = wholeDay;
	}
	
	public void setMultiDay(boolean multiDay) {
		this.multiDay = multiDay;
	}
	
	public void setCasAway(boolean casAway) {
		this.casAway = casAway;
	}

	public void setHoliday(boolean holiday) {
		this.holiday = holiday;
	}

	public void setConfidential(boolean confidential) {
		this.confidential = confidential;
	}

	public void setPersonally(boolean personally) {
		this.personally = personally;
	}
	
	public void setLocation(String location) {
		mLocation = location;
	}

	public void setStartTime(long pStartTime) {
		mStartTime = pStartTime;
	}

	public void setEndTime(long pEndTime) {
		mEndTime = pEndTime;
	}

	public void setTitle(String pTitle) {
		// An empty title, as judged by Utility.isNotEmpty, falls back to a generic text;
		// objectType must already be set for the holiday or phone-call text to replace the generic
		// one.
		if (Utility.isNotEmpty(pTitle)) {
			mTitle = pTitle;
		} else {
			mTitle = resources.getString(R.string.unknown_appointment);
			
			if((objectType != null)&&(objectType.equals(ObjectType.objectTypeHoliday))) {
				mTitle = resources.getString(R.string.unknown_holiday);
			}

			if((objectType != null)&&(objectType.equals(ObjectType.objectTypePhonecall))) {
				mTitle = resources.getString(R.string.unknown_phonecall);
			}
		}
	}
	
	public void setAppointmentType(AppointmentType pAppointmentType) {
		mType = pAppointmentType;
		// A null type or one missing from the map leaves colorScheme null, and applyColorScheme
		// then does nothing.
		colorScheme = colorMap.get(mType);
	}

	public void setColumn(int pColumn) {
		mColumn = pColumn;
	}
	
	public void setTeamFilter(String teamFilter) {
		// Adds to a set rather than replacing it, so repeated calls collect several filters and a
		// repeated value is kept once.
		if (mTeamFilter == null) {
			mTeamFilter = new HashSet<String>();
		}
		mTeamFilter.add(teamFilter);
	}

	public void setAppointmentId(String pAppointmentId) {
		mAppointmentId = pAppointmentId;
	}

	/**
	 * Strip bounds are the block's place on the day strip, set by setBounds and narrowed by
	 * setInnerColumn; they are not the view's laid-out position.
	 */
	public int getWidthOnStrip() {
		return right-left;
	}

	public int getHeightOnStrip() {
		return bottom-top;
	}

	public int getLeftOnStrip() {
		return left;
	}
	
	public void setBounds(int mleft, int mtop, int mright, int mbottom) {
		left = mleft;
		top = mtop;
		right = mright;
		bottom = mbottom;
	}

	public int getTopOnStrip() {
		return top;
	}

	public int getRightOnStrip() {
		return right;
	}

	public int getBottomOnStrip() {
		return bottom;
	}

	public void setIntersectLevel(int intersectLevel) {
		this.intersectLevel = intersectLevel;
	}

	public int getInnerColumn() {
		return innerColumn;
	}

	public void setInnerColumn(int innerColumn) {
		// setBounds and setIntersectLevel must come first. The first call freezes the current left
		// and right as the full width, and each call splits that width into intersectLevel+1 equal
		// slots and moves into slot innerColumn. Example: left 100, right 400 and level 2 give
		// unitWidth 100, so innerColumn 1 yields left 200, right 300. Integer division drops the
		// remainder, so the last slot can end a few pixels short of origRight.
		if (origRight == -1) {
			// original width, height, left, top is not initialized ... initialize it
			origRight = right;
		}
		if (origLeft == -1) {
			// ... and this too ;)
			origLeft = left;
		}
		
		this.innerColumn = innerColumn;
		
		// refresh display values
		int unitWidth = (origRight-origLeft)/(intersectLevel+1);
		left = origLeft + innerColumn*unitWidth;
		right = left + unitWidth;
	}
	
	public void clearInnerBoundsInit() {
		// After this, the next setInnerColumn captures whatever left and right hold at that
		// moment, so call setBounds again first if they were narrowed.
		innerColumn = 0;
		intersectLevel = 0;
		origLeft = -1;
		origRight = -1;
	}
	
	public void populate() {
		// Order matters: populateTexts decides oneRowOnly, which applyColorScheme reads, and
		// showIcons counts iconPosition, which sizes the indent added by
		// applyBodyTextLeadingMargin. iconPosition is only ever increased, so each further call
		// adds to it.
		populateTexts();
		applyColorScheme();
		showIcons();
		applyBodyTextLeadingMargin();
	}
	
	@SuppressLint("NewApi")
	public void applyColorScheme() {
		if (colorScheme == null) {
			return;
		}
		
		// Backgrounds are mutated before recoloring so the change stays on this view instead of
		// reaching every view that shares the same drawable resource; the header background must
		// be a GradientDrawable.
		tvHeader.setTextColor(colorScheme.headerText);
		((GradientDrawable)tvHeader.getBackground().mutate()).setColor(colorScheme.headerBackground);
		((GradientDrawable)tvHeader.getBackground()).setStroke(1, colorScheme.border);
		
		// Layer 1 of the root background is the body fill and must be a GradientDrawable.
		LayerDrawable background = (LayerDrawable) rootLayout.getBackground().mutate();
		
		if(! oneRowOnly) {
			tvBody.setTextColor(colorScheme.bodyText);
			((GradientDrawable)background.getDrawable(1)).setColor(colorScheme.bodyBackground);
			((GradientDrawable)background.getDrawable(1)).setStroke(1, colorScheme.border);
		}
		else {
			// In one-row mode the body stands in for the hidden header, with a single line, the
			// header typeface and the header colors.
			tvBody.setSingleLine();
			tvBody.setTypeface(tvHeader.getTypeface());
			tvBody.setTextColor(colorScheme.headerText);
			((GradientDrawable)background.getDrawable(1)).setColor(colorScheme.headerBackground);
			((GradientDrawable)background.getDrawable(1)).setStroke(1, colorScheme.border);
		}
		
	}

	private void populateTexts() {
		// There are three layouts. Whole-day, holiday or short blocks show only the title.
		// Multi-day blocks put the start time before the title. All others show a header such as
		// "9:00 - 10:30", the title and, when set, the location. Only the last layout leaves the
		// header visible.
		if (wholeDay || holiday || oneLineOnly()) {
			tvBody.setText(mTitle);
			setOnlyOneRowMode();
			
		} else {
			if (multiDay) {
				tvBody.setText(getBlockTimeString(mStartTime) + " " + mTitle);
				setOnlyOneRowMode();
			} else {
				tvHeader.setText(getBlockTimeString(mStartTime) + " - " + getBlockTimeString(mEndTime));
				tvBody.setText(mTitle);
				if (mLocation != null) {
					tvLocation.setText(mLocation);
					tvLocation.setVisibility(View.VISIBLE);
				}				
			}
		}
	}
	
	private void setOnlyOneRowMode() {
		this.oneRowOnly = true;
		tvHeader.setVisibility(View.GONE);
	}

	@SuppressLint("SimpleDateFormat")
	public String getBlockTimeString(long time) {
		// Formats the hour in 24-hour style without a leading zero, so 9:05 in the morning prints
		// 9:05 and 2:30 pm prints 14:30; formatting uses the default time zone.
		SimpleDateFormat hourMinuteFormat = new SimpleDateFormat("H:mm");
		return hourMinuteFormat.format(new Date(time));
	}
	
	private void showIcons() {
		// Each visible icon adds one to iconPosition. An unapproved holiday has its icon grayed by
		// zero saturation, and an approved one has any filter removed.
		if (casAway) {
			findViewById(R.id.appointment_icon_casaway).setVisibility(View.VISIBLE);
			iconPosition++;
		}
		if (holiday) {
			ImageView holidayicon = (ImageView)findViewById(R.id.appointment_icon_holiday);
			holidayicon.setVisibility(View.VISIBLE);
			if (!approved) {
		        ColorMatrix matrix = new ColorMatrix();
		        matrix.setSaturation(0);

		        ColorMatrixColorFilter filter = new ColorMatrixColorFilter(matrix);
		        holidayicon.setColorFilter(filter);
			} else {
				holidayicon.setColorFilter(null);
			}	
			iconPosition++;
		}
		if (confidential) {
			findViewById(R.id.appointment_icon_confidential).setVisibility(View.VISIBLE);
			iconPosition++;
		}
		if (personally) {
			findViewById(R.id.appointment_icon_personal).setVisibility(View.VISIBLE);
			iconPosition++;
		}
	}

	private void applyBodyTextLeadingMargin() {
		// little trick to calculate space constants
		String space = "";
		float spaceWidth = 0;
		// Prefixes the body with spaces until their measured width reaches the icon margin, so the
		// text starts past the icons. With no icons the margin is 0 and nothing is added.
		while (getBodyLeadingMarginWidth() > spaceWidth) {
			space += " ";
			spaceWidth = tvBody.getPaint().measureText(space);
		}
		tvBody.setText(space + tvBody.getText());
	}

	private int getBodyLeadingMarginWidth() {
		// Each icon takes 12dp plus 2dp on both sides, 16dp in all, converted to pixels and
		// truncated per icon; two icons reserve twice that.
		return iconPosition*(int)Graphics.convertDpToPixel(ICON_WIDTH_DP+2*ICON_MARGIN_DP);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The line limits need the children's measured heights, so they are set only after
		// super.onMeasure.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		setMaxLinesToBody();
		setMaxLinesToLocation();
	}

	private void setMaxLinesToBody() {
		// Height left for the body after the header and the body's padding. Example: a 120px root,
		// a 30px header and 5px padding top and bottom leave 80px, which allows 4 lines of 20px.
		int availableHeight = rootLayout.getMeasuredHeight() - tvHeader.getMeasuredHeight() - tvBody.getPaddingBottom() - tvBody.getPaddingTop();
		int maxLines = availableHeight / tvBody.getLineHeight();
		if (maxLines == 1) {
			tvBody.setSingleLine();
		} else {
			tvBody.setMaxLines(maxLines);
		}
	}
	
	private void setMaxLinesToLocation() {
		if (!Utility.isEmpty(mLocation)) {
			// Also subtracts the body's measured height, so the location gets only what remains
			// below the title.
			int availableHeight = rootLayout.getMeasuredHeight() - tvHeader.getMeasuredHeight() - tvBody.getMeasuredHeight() - tvLocation.getPaddingBottom() - tvLocation.getPaddingTop();
			int maxLines = availableHeight / tvLocation.getLineHeight();
			if (maxLines == 1) {
				tvLocation.setSingleLine();
			} else {
				tvLocation.setMaxLines(maxLines);
			}
		}
	}
	
	final static private long WORK_START_TIME = 8*60*60*1000;	// 8:00 am
	final static private long WORK_END_TIME = 17*60*60*1000;	// 5 pm
	final static private long OVERWORK_LENGTH = 50*60*1000;

	/**
	 * Weighs the block's length relative to DateConverter.startOfDay(mStartTime). Time between
	 * 8:00 and 17:00 counts fully and time outside it counts half, and a weighted length under 50
	 * minutes means a one-row block. Example: 7:30 to 8:30 counts 15 + 30 = 45 minutes, so it gets
	 * one row; 9:00 to 10:00 counts 60, so it does not.
	 */
	private boolean oneLineOnly() {
		long todaysFirstMill = DateConverter.startOfDay(mStartTime);
		
		long start = mStartTime - todaysFirstMill;
		long end = mEndTime - todaysFirstMill;
		long overWorkTime = 0;
		
		boolean nonWorkTime = true;
		
		if (start < WORK_START_TIME) {
			// A block ending before 8:00 lies wholly outside work hours and counts only half its
			// length.
			if (end < WORK_START_TIME) {
				nonWorkTime = false;
				overWorkTime += (end-start)/2;
			} else {
				// Otherwise the part before 8:00 counts half and start is clamped, so only the
				// part inside work hours is added in full below.
				overWorkTime += (WORK_START_TIME-start)/2;
				start = WORK_START_TIME;
			}
		}
		if (end > WORK_END_TIME) {
			// A block starting after 17:00 counts only half its length; one crossing 17:00 counts
			// the part after it at half and is clamped to end there.
			if (start > WORK_END_TIME) {
				nonWorkTime = false;
				overWorkTime += (end-start)/2;
			} else {
				overWorkTime += (end-WORK_END_TIME)/2;	
				end = WORK_END_TIME;
			}
		}
		if (nonWorkTime) {
			overWorkTime += end-start;
		} 
		
		return overWorkTime < OVERWORK_LENGTH;
	}

	public void setObjectType(ObjectType objectType) {
		this.objectType = objectType;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

	public void setApproved(boolean approved) {
		this.approved = approved;
	}
	
	static public final int SHADOW_SIZE = 6;
	
	public boolean isDrawShadow() {
		return this.drawShadow;
	}
	
	public void setDrawShadow(boolean drawShadow) {
		this.drawShadow = drawShadow;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Draws the shadow offset 5px right and down, sized from the strip bounds rather than the
		// view size; a ViewGroup draws itself before its children, so the shadow lands beneath
		// them.
		if(this.drawShadow) {
			NinePatchDrawable bg = (NinePatchDrawable)resources.getDrawable(R.drawable.shadow);
			if(bg != null) {
				bg.setBounds(5, 5, getWidthOnStrip() + 5, getHeightOnStrip() + 6);
				bg.draw(canvas);
			}
		}
	}
	
}
