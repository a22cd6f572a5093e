package de.fentaro.gwx5.widget.calendar;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the calendar strips that place BlockViews by day column and time. A subclass works out
 * each block's strip bounds (BlockView.setBounds) in its onMeasure, then calls measureChildren,
 * which measures every block to exactly those bounds, and lays the blocks out in its onLayout.
 */
public abstract class BlocksLayout extends ViewGroup {

	/**
	 * Horizontal inset of the blocks on each side when only one column is shown.
	 */
	private static final float PADDING_DP = 10f;

	/**
	 * Number of day columns; 0 until setColumns is called.
	 */
	protected int mColumns;

	/**
	 * PADDING_DP in pixels.
	 */
	protected int padding;

	public BlocksLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		padding = (int) (PADDING_DP * context.getResources().getDisplayMetrics().density);
	}

	public void setColumns(int columns) {
		mColumns = columns;
		requestLayout();
	}

	public int getColumns() {
		return mColumns;
	}

	/**
	 * Looks up the fixed children (the ruler and the like) that the layout needs.
	 */
	public abstract void ensureChildren();

	/**
	 * Removes all blocks and keeps the fixed children.
	 */
	public abstract void removeAllBlocks();

	public abstract void addBlock(BlockView blockView);

	/**
	 * -1 when today is not shown.
	 */
	public abstract void setTodayColumn(int todayColumn);

	public abstract int getTodayColumn();

	/**
	 * Measures every visible BlockView to exactly its strip width and height. The other children
	 * are measured by the subclass.
	 */
	protected void measureChildren() {
		int count = getChildCount();
		for (int i = 0; i < count; i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == View.GONE || !(child instanceof BlockView)) {
				continue;
			}
			BlockView blockView = (BlockView) child;
			blockView.measure(
					MeasureSpec.makeMeasureSpec(Math.max(blockView.getWidthOnStrip(), 0), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(blockView.getHeightOnStrip(), 0), MeasureSpec.EXACTLY));
		}
	}
}
