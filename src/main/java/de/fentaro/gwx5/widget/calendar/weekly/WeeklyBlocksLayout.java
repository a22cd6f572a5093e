/*
 * Places timed appointments in day columns beside a time ruler, with a now line marking the
 * current time in today's column. Block positions come from the ruler's minutes relative to 08:00.
 * getHeightForMinutes maps these to pixels at the full hour height between 08:00 and 17:00 and at
 * half the hour height outside that range. During measure every block is sized and filed into a
 * per-column set. A column in which blocks overlap vertically is then repacked into inner columns,
 * and onLayout places the ruler, each filed block and the now line.
 */
package de.fentaro.gwx5.widget.calendar.weekly;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.calendar.BlockView;
import de.fentaro.gwx5.widget.calendar.BlocksLayout;
import de.fentaro.gwx5.widget.calendar.TimeRulerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class WeeklyBlocksLayout extends BlocksLayout {

	private TimeRulerView mRulerView;
	private View mNowView;
	/**
	 * Maps a column index to the blocks in that column whose bounds were computed in the last
	 * measure; onLayout positions exactly these.
	 */
	private HashMap<Integer, HashSet<BlockView>> blocksPacked;
	/**
	 * One flag per column, set once two blocks in it overlap; only init clears them (through
	 * removeAllBlocks or setColumns), so a flagged column is repacked on every later measure.
	 */
	private boolean[] intersectFlags;
	private volatile boolean initialized;
	
	private int todayColumn = -1;

	public WeeklyBlocksLayout(Context context) {
	    this(context, null);
    }

	public WeeklyBlocksLayout(Context context, AttributeSet attrs) {
	    this(context, attrs, 0);
    }

	public WeeklyBlocksLayout(Context context, AttributeSet attrs,
	        int defStyle) {
	    super(context, attrs, defStyle);
	    
	    if (!initialized) {
			init();
		}
    }
	
	/**
	 * Does nothing while the column count is zero; the map and flags are built once columns are
	 * known, here, in setColumns or at the next ensureChildren.
	 */
	private void init() {
		if (mColumns > 0) {
			blocksPacked = new HashMap<Integer, HashSet<BlockView>>();
			for (int i = 0; i < mColumns; i++) {
				blocksPacked.put(i, new HashSet<BlockView>());
			}
			intersectFlags = new boolean[mColumns];
			initialized = true;
		}
	}
	
	@Override
	public void setColumns(int columns) {
		super.setColumns(columns);
		init();
	}

	@Override
	public void ensureChildren() {
		mRulerView = (TimeRulerView) findViewById(R.id.ruler);
		if( mRulerView == null ) {
			throw new IllegalStateException("Must include a R.id.blocks_ruler view.");
		}
		mNowView = findViewById(R.id.now);
		if( mNowView == null ) {
			throw new IllegalStateException("Must include a R.id.blocks_now view.");
		}
		if (!initialized) {
			init();
		}
	}
	
	@Override
	public void removeAllBlocks() {
	    // Makes ensureChildren rebuild the per-column sets and flags for the current column count.
	    initialized = false;
		ensureChildren();
		removeAllViews();
		addView(mRulerView);
		addView(mNowView);

		for (int i = 0; i < mColumns; i++) {
			intersectFlags[i] = false;
		}
	}

	@Override
	public void addBlock(BlockView blockView) {
		addView(blockView,1);
	}
	
	/**
	 * The overlap check runs before the block is added, so it compares the block only with blocks
	 * already filed in its column.
	 */
	public void addParsedBlock(BlockView blockView) {
		checkForIntersects(blockView);
		
		//Add to container of a proper column
		blocksPacked.get(blockView.getColumn()).add(blockView);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		ensureChildren();
		mRulerView.measure(widthMeasureSpec, heightMeasureSpec);
		if( mNowView != null )
			mNowView.measure(widthMeasureSpec, heightMeasureSpec);

		final int resolvedWidth = resolveSize(mRulerView.getMeasuredWidth(), widthMeasureSpec);
		final int resolvedHeight = resolveSize(mRulerView.getMeasuredHeight(), heightMeasureSpec);

		setMeasuredDimension(resolvedWidth, resolvedHeight);
		calculateBlockViewsSizes();
		//Updating blocks children
		measureChildren();
	}

	/**
	 * Setting initial placeholders width and height
	 */
	protected void calculateBlockViewsSizes() {
		TimeRulerView rulerView = mRulerView;
		int rulerWidth = rulerView.getRulerWidth();
		int columnWidth = (getWidth() - rulerWidth) / mColumns;
		int count = getChildCount();

		for (int i = 0; i < mColumns; i++) {
			// The sets are emptied on each pass so that no block is filed twice.
			blocksPacked.get(i).clear();
		}

		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			
			if( child.getVisibility() == View.GONE ) continue;
			
			if (child instanceof BlockView) {
				BlockView blockView = (BlockView) child;
				int minutesOfStart = rulerView.getVerticalMinutes(blockView.getStartTime());
				int minutesOfEnd = rulerView.getVerticalMinutes(blockView.getEndTime());
				// The minimum is 30 minutes for a block that ends at or after 08:00 and starts
				// before 17:00, and 60 minutes otherwise. With an hour height of 60, both minimums
				// come to 30 px, since time outside that range is drawn at half scale.
				int duration = (minutesOfEnd >= 0 && minutesOfStart < 540) ? 30 : 60;
				
				if ( minutesOfEnd - minutesOfStart < duration ) {
					minutesOfEnd = minutesOfStart + duration;
				}
				
				int top = getHeightForMinutes(minutesOfStart);
				int bottom = getHeightForMinutes(minutesOfEnd);
				int left = rulerWidth + blockView.getColumn() * columnWidth;
				int right = left + columnWidth;
				
				// With a single column the block is inset by padding on both sides; with more
				// columns it fills its column.
				if( getColumns() == 1 ) {
					blockView.setBounds(left + padding, top, right - padding, bottom);
				} else {
					blockView.setBounds(left, top, right, bottom);
				}
				
				addParsedBlock(blockView);
			}
		}
		
		for (int i = 0; i < mColumns; i++) {
			if(intersectFlags[i]) {
				// packBlocks empties the column's set, so the returned set replaces it.
				HashSet<BlockView> newColumnBlocks = packBlocks(blocksPacked.get(i));
				blocksPacked.put(i, newColumnBlocks);
			}
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		ensureChildren();
		mRulerView.layout(0, 0, getWidth(), getHeight());
		
		for(int i = 0; i < mColumns; i++) {
			if(blocksPacked.get(i) != null) {
				for (BlockView bv : blocksPacked.get(i)) {
					// Each block is laid out 6 px wider and taller than its strip bounds.
					bv.layout(bv.getLeftOnStrip(), bv.getTopOnStrip(), bv.getRightOnStrip() + 6, bv.getBottomOnStrip() + 6);
				}
			} else {
				XrmLogger.logger().e("Container for column: "+i+" is null!");
			}
		}
		
		if (mNowView != null) {

            int rulerWidth = mRulerView.getRulerWidth();
            int columnWidth = (getWidth() - rulerWidth) / mColumns;

            // A negative today column hides the now line.
            if (todayColumn > -1) {
                mNowView.setVisibility(View.VISIBLE);
                
                // Example: todayColumn 1 with a 100 px ruler and 100 px columns gives a line from
                // 100 to 200 px, 2 px tall at the current time's height.
                int left = rulerWidth + ((todayColumn - 1) * columnWidth);
                int right = rulerWidth + (todayColumn * columnWidth);
                int minutes = mRulerView.getVerticalMinutes(System.currentTimeMillis());
                int top = getHeightForMinutes(minutes);
                int bottom = top+2;
                
                mNowView.layout(left, top, right, bottom);
                
            } else {
                mNowView.setVisibility(View.GONE);
            }
        }
		
	}
	
	public void checkForIntersects(BlockView bv) {
		int column = bv.getColumn();
		for (BlockView b : blocksPacked.get(column)) {
			// Ranges are half-open, so a block ending exactly when another starts is not an
			// overlap.
			if (intersect(b.getTopOnStrip(),b.getBottomOnStrip(),bv.getTopOnStrip(),bv.getBottomOnStrip())) {
				intersectFlags[column] = true;
				break;
			}
		}
	}

	public boolean intersect(Rect b1, Rect b2) {
		return (b1.left < b2.right && b2.left < b1.right && b1.top < b2.bottom && b2.top < b1.bottom);
	}
	
	/**
	 * Assigns blocks to levels one level at a time. On each level it keeps taking the tallest
	 * remaining block that overlaps no placed block of that level, and it moves to the next level
	 * when none fits. It returns all placed blocks and leaves the input set empty.
	 */
	private HashSet<BlockView> packBlocks(Set<BlockView> blocks) {
		
		HashSet<BlockView> blocksTempPacked = new HashSet<BlockView>();
		
		for (BlockView b : blocks) {
			b.clearInnerBoundsInit();
		}
		
		int level = 0;
		
		while (!blocks.isEmpty()) {
			BlockView selectedBlock = getNextBlock(level, blocks, blocksTempPacked);
			
			while (!blocks.isEmpty() && selectedBlock != null) {
				blocks.remove(selectedBlock);
				blocksTempPacked.add(selectedBlock);
				selectedBlock = getNextBlock(level, blocks, blocksTempPacked);
			}
			
			if (!blocks.isEmpty()) {
				level++;
			}
			
		}
		
		return blocksTempPacked;
	}
	
	/**
	 * Returns the tallest candidate that overlaps no placed block on this level, or null if there
	 * is none; the chosen block gets this level as both its inner column and its intersect level.
	 */
	private BlockView getNextBlock(int level, Set<BlockView> boundsToPack, Set<BlockView> blocksTempPacked) {
		BlockView returnValue = null;
		ArrayList<BlockView> returnIntersected = new ArrayList<BlockView>();
		
		for (BlockView boundToPack : boundsToPack) {
			boolean wrong = false;
			
			ArrayList<BlockView> intersected = new ArrayList<BlockView>();
			for (BlockView boundPacked : blocksTempPacked) {
				if (intersect(boundToPack.getTopOnStrip(),boundToPack.getBottomOnStrip(), boundPacked.getTopOnStrip(), boundPacked.getBottomOnStrip())) {
					// An overlap with a block on another level does not rule the candidate out,
					// but that block is remembered so its intersect level can be updated.
					if(boundPacked.getInnerColumn() == level) {
						wrong = true;
						break;
					} else {
						intersected.add(boundPacked);
					}
				}
			}

			if(!wrong) {
				if( (returnValue == null) || 
					(returnValue.getHeightOnStrip() < boundToPack.getHeightOnStrip()) ) {
					returnValue = boundToPack;
					returnIntersected = intersected;
				}
			}
		}
		
		if(returnValue != null) {
			returnValue.setIntersectLevel(level);
			returnValue.setInnerColumn(level);
			
			// Each overlapped block from another level, and every placed block that overlaps it,
			// gets the current level as its intersect level, while its inner column is set to its
			// own value.
			for (BlockView bv : returnIntersected) {
				bv.setIntersectLevel(level);
				bv.setInnerColumn(bv.getInnerColumn());
				for (BlockView b : blocksTempPacked) {
					if(intersect(bv.getTopOnStrip(),bv.getBottomOnStrip(),b.getTopOnStrip(),b.getBottomOnStrip())) {
						b.setIntersectLevel(level);
						b.setInnerColumn(b.getInnerColumn());
					}
				}
			}
			
		}
		
		return returnValue;
	}

	public boolean intersect(int top1, int bottom1, int top2, int bottom2) {
		return top1 < bottom2 && top2 < bottom1;
	}
	
	private int getHeightForMinutes(int min) {
		TimeRulerView rv = mRulerView;

		int minutesAfter = 0;
		int minutesBefore = 480;

		// check for minutes before 8 am
		if (min < 0) {
			minutesBefore += min;
			min = 0;
		}

		
		// Minutes after 17:00 count at half scale. With an hour height of 60, 18:00 (600) gives
		// 240 + 540 + 30 = 810 px.
		if( min > 540 ) {
			minutesAfter = min - 540;
			min = 540;
		}
		
		int h = rv.getHourHeight() * minutesBefore / 2 / 60
				+ rv.getHourHeight() * min / 60
				+ rv.getHourHeight() * minutesAfter / 2 / 60;

		return h;
	}

	@Override
	public void setTodayColumn(int todayColumn) {
		this.todayColumn = todayColumn;
		mRulerView.setTodayColumn(todayColumn);
	}

	@Override
	public int getTodayColumn() {
		return todayColumn;
	}
	
	/**
	 * Returns 0 until ensureChildren has found the ruler.
	 */
	public int getRulerWidth() {
		return mRulerView != null ? mRulerView.getRulerWidth() : 0;
	}
	
	public int getHourHeight() {
		return mRulerView != null ? mRulerView.getHourHeight() : 0; 
	}
}
