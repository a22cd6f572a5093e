/*
 * Places all-day appointments as horizontal bars across a strip of day columns that begins at
 * startMillis, beside a ruler view kept as the first child. During measure, tryMeasure turns each
 * visible block's start and end times into x positions. When there is more than one block, it
 * packs them into rows so that no two blocks in one row overlap horizontally. The row count goes
 * to the ruler as its header count, which sets the ruler's height and through it this layout's
 * height. onLayout then places the ruler and every block in blocksPacked at the bounds computed
 * during measure.
 */
package de.fentaro.gwx5.widget.calendar.weekly;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.Graphics;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.calendar.BlockView;
import de.fentaro.gwx5.widget.calendar.BlocksLayout;

import java.util.HashSet;
import java.util.Set;

public class WeeklyAllDayBlocksLayout extends BlocksLayout {

	/**
	 * Smallest bar width in pixels; a narrower bar is widened to this many dp instead.
	 */
	private static final int MINIMUM_APPOINTMENT_WIDTH = 15;	

	private WeeklyAllDayTimeRulerView mRulerView;
	
	private int columnWidth;

	private int todayColumn = -1;

	private long startMillis;
	
	private boolean isPhone = false;

	/**
	 * Blocks holding final bounds from the last measure pass; onLayout positions exactly these,
	 * and their count decides the extra height and the header count.
	 */
	private Set<BlockView> blocksPacked;

	public WeeklyAllDayBlocksLayout(Context context) {
	    this(context, null);
    }
	
	public WeeklyAllDayBlocksLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public WeeklyAllDayBlocksLayout(Context context, AttributeSet attrs, int defStyle) {
	    super(context, attrs, defStyle);
	    blocksPacked = new HashSet<BlockView>();
    }

	@Override
	public void ensureChildren() {
		mRulerView = (WeeklyAllDayTimeRulerView) findViewById(R.id.fullDayRuler);
		if( mRulerView == null ) {
			throw new IllegalStateException("Must include a R.id.blocks_ruler view.");
		}
	}

	@Override
	public void removeAllBlocks() {
		ensureChildren();
		removeAllViews();
		addView(mRulerView);
	}

	@Override
	public void addBlock(BlockView blockView) {
		// Index 1 keeps the ruler at index 0, so it is drawn first and lies beneath all blocks;
		// each new block goes ahead of the previously added ones in child order.
		addView(blockView, 1);
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		XrmLogger.logger().d(Configuration.LOGGING_WIDGET_CALENDAR, "");
		
		// tryMeasure must run before the ruler is measured, because it sets the ruler's header
		// count and so the ruler's measured height.
		ensureChildren();
		tryMeasure();
		
		// measure ruler
		mRulerView.measure(widthMeasureSpec, heightMeasureSpec);
		
		//Clear up all-day block with padding 
		int maxWidth = mRulerView.getMeasuredWidth();
		// Adds 3 + 3 px below the ruler on non-phone devices when at least one block is placed; on
		// a phone or with no blocks the height is the ruler's alone.
		int maxHeight = mRulerView.getMeasuredHeight() + (isPhone || blocksPacked.size() <= 0 ? 0 : 3 + 3);

		final int resolvedWidth = resolveSize(maxWidth, widthMeasureSpec);
		final int resolvedHeight = resolveSize(maxHeight, heightMeasureSpec);
		
		setMeasuredDimension(resolvedWidth, resolvedHeight);
		measureChildren();
	}

	private void tryMeasure() {
		
		// Before the first layout the width is still 0, so nothing is recomputed and blocksPacked
		// and the header count keep their values from the previous pass.
		if( getWidth() == 0 ) return;
		
		WeeklyAllDayTimeRulerView rulerView = mRulerView;
		int rulerWidth = rulerView.getRulerWidth();

		// Example: a width of 800 and a ruler width of 100 with 7 columns give columns of 100 px.
		columnWidth = (getWidth() - rulerWidth) / mColumns;

		int count = getChildCount();
		blocksPacked.clear();
		
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			
			if( child.getVisibility() == View.GONE ) continue;
			
			if (child instanceof BlockView) {
				BlockView blockView = (BlockView) child;
				int minutesIn = rulerView.getHourHeight()/2;
				// Milliseconds in the whole visible span, one day per column.
				long timeInMillis = 86400000 * mColumns;
				// A block that began before the strip start is clamped to its left edge, and an
				// end past the last day is clamped to the right edge.
				long blockStart = Math.max(blockView.getStartTime() - startMillis, 0);
				long blockEnd = Math.min(timeInMillis, blockView.getEndTime() - startMillis);
				long blockEndMillis = blockEnd >= 0 ? blockEnd : timeInMillis;

				// Example: a block starting 36 hours after startMillis gives 2160 minutes, which
				// maps to 150 px in 100 px columns, so left is rulerWidth + 150.
				int startMinutes = (int) (blockStart/60L/1000L);
				int endMinutes = (int) (blockEndMillis/60L/1000L);

				int left = getWidthForMinutes(startMinutes) + rulerWidth;
				int right = getWidthForMinutes(endMinutes) + rulerWidth;

				if ( right - left < MINIMUM_APPOINTMENT_WIDTH ) {
					right = (int) (left + Graphics.convertDpToPixel(MINIMUM_APPOINTMENT_WIDTH));
				}
				
				XrmLogger.logger().d(Configuration.LOGGING_WIDGET_CALENDAR, "add to bounds left:" + left +" top:" + 0 + " right:" + right + " bottom:" + minutesIn);
				
				// Every bar starts in row 0 with a height of half the hour height; packBlocks
				// moves it down to its row when there is more than one block.
				blockView.setBounds(left, 0, right, minutesIn);
								
				blocksPacked.add(blockView);
			}

		}

		// Packing is only needed for two or more blocks; a single block stays in row 0.
		if(blocksPacked.size() > 1) {
			Set<BlockView> blocksToPack = new HashSet<BlockView>(); 
			// packBlocks removes blocks from the set it is given and refills blocksPacked, so it
			// works on a copy.
			blocksToPack.addAll(blocksPacked);
			blocksPacked.clear();
			packBlocks(blocksToPack,getWidth()-rulerWidth, rulerView.getHourHeight()/2);
		} else {
			// The ruler draws a label longer than 9 characters one word per line, so two header
			// rows are reserved when the single block is present, and none when there is no block.
			if(getResources().getString(R.string.all_day).length() > 9) {
				mRulerView.setHeaderCount(2*blocksPacked.size());
			} else {
				mRulerView.setHeaderCount(blocksPacked.size());
			}
		}
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		XrmLogger.logger().d(Configuration.LOGGING_WIDGET_CALENDAR, "");
		
		WeeklyAllDayTimeRulerView rulerView = mRulerView;
		rulerView.layout(0, 0, getWidth(), getHeight());

		if(blocksPacked != null) {
			for (BlockView bv : blocksPacked) {
				XrmLogger.logger().d(Configuration.LOGGING_WIDGET_CALENDAR, "left:"+bv.getLeftOnStrip()+" top:"+bv.getTopOnStrip()+" right:"+bv.getRightOnStrip()+" bottom:"+bv.getBottomOnStrip());
				
				bv.layout(bv.getLeftOnStrip(),bv.getTopOnStrip(),bv.getRightOnStrip() + 3 + 3,bv.getBottomOnStrip() + 3 + 3);
			}
		}
	}

	/**
	 * Fills each row by repeatedly taking the widest remaining block that overlaps no block
	 * already in that row, and closes the row when none fits. Each placed block keeps its
	 * horizontal extent and spans row * rowHeight to (row + 1) * rowHeight. Example: bars at
	 * 0–250, 100–300 and 260–400 px give row 0 with 0–250 and 260–400, and row 1 with 100–300.
	 */
	private void packBlocks(Set<BlockView> blocks, int rowSpace, int rowHeight) {

		XrmLogger.logger().d(Configuration.LOGGING_WIDGET_CALENDAR, "boundsPacked count:"+blocksPacked.size());
		
		Set<BlockView> boundsInRow = new HashSet<BlockView>();
		int row = 0;

		while (!blocks.isEmpty()) {
			BlockView selectedBound = getNextToFit(blocks, boundsInRow);

			while (!blocks.isEmpty() && selectedBound != null) {
				selectedBound.setBounds(
				        selectedBound.getLeftOnStrip(),
				        row * rowHeight,
				        selectedBound.getRightOnStrip(),
				        ((row + 1) * rowHeight));

				blocks.remove(selectedBound);
				boundsInRow.add(selectedBound);
				blocksPacked.add(selectedBound);
				selectedBound = getNextToFit(blocks, boundsInRow);
			}

			row++;
			boundsInRow.clear();

		}

		// With a long, wrapped label at least two rows are reported so that the label fits.
		if(getResources().getString(R.string.all_day).length() > 9) {
			mRulerView.setHeaderCount(Math.max(row, 2));
		} else {
			mRulerView.setHeaderCount(row);
		}
	}

	/**
	 * Returns the widest block in boundsToPack whose span overlaps none in boundsInRows, or null
	 * when none fits; among equal widths, the first one met in the set's iteration order wins.
	 */
	private BlockView getNextToFit(Set<BlockView> boundsToPack, Set<BlockView> boundsInRows) {
		BlockView returnValue = null;
		
		for (BlockView boundToPack : boundsToPack) {
			boolean wrong = false;
			for (BlockView boundPacked : boundsInRows) {
				if (intersect(boundToPack.getLeftOnStrip(),boundToPack.getRightOnStrip(), boundPacked.getLeftOnStrip(), boundPacked.getRightOnStrip())) {
					wrong = true;
					break;
				}
			}

			if(!wrong) {
				if( (returnValue == null) || 
					(returnValue.getWidthOnStrip() < boundToPack.getWidthOnStrip()) ) {
					returnValue = boundToPack;
				}

			}
		}
		return returnValue;
	}

	/**
	 * Spans are half-open, so bars that only touch, such as 0–100 and 100–200, do not intersect.
	 */
	public boolean intersect(int left1, int right1, int left2, int right2) {
		return left1 < right2 && left2 < right1;
	}
	
	private int getWidthForMinutes(int min) {
		// One full column width stands for 1440 minutes; for example, 720 minutes in 100 px
		// columns give 50 px.
		int x = (int) ((float) columnWidth * min / 60f / 24f);
		return x;
	}

	@Override
	public void setTodayColumn(int todayColumn) {
		this.todayColumn = todayColumn;
		// Also updates the ruler, so ensureChildren must already have found it.
		mRulerView.setTodayColumn(todayColumn);
	}

	@Override
	public int getTodayColumn() {
		return todayColumn;
	}

	public void setStartMillis(long startMillis) {
		
		XrmLogger.logger().d(Configuration.LOGGING_WIDGET_CALENDAR, "week start time: " + DateConverter.getTimestampInGenWorldFormat(true, startMillis));
		
		this.startMillis = startMillis;
	}

	public void setIsPhone(boolean isPhone) {
		this.isPhone  = isPhone;
	}
	
}
