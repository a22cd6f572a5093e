package de.fentaro.gwx5.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.EditText;

import java.util.ArrayList;

/**
 * EditText that keeps track of the text watchers added to it, so they can all be removed at once,
 * and that tells a LayoutListener after each layout of its window how much of the window the soft
 * keyboard covers, so a spacer below the fields can be sized to let them scroll above it.
 */
public class ExtendedEditText extends EditText {

	/**
	 * Gets the height in pixels hidden at the bottom of the window (0 while the keyboard is closed
	 * or the window was resized for it).
	 */
	public interface LayoutListener {
		void setSpacerHeight(int height);
	}

	private LayoutListener layoutListener;

	/**
	 * The watchers added through addTextChangedListener and not removed since. Created on first
	 * use, since the super constructor may already add watchers.
	 */
	private ArrayList<TextWatcher> textWatchers;

	private final ViewTreeObserver.OnGlobalLayoutListener globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
		@Override
		public void onGlobalLayout() {
			notifyLayoutListener();
		}
	};

	public ExtendedEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * null stops the reports.
	 */
	public void setLayoutListener(LayoutListener listener) {
		layoutListener = listener;
	}

	@Override
	public void addTextChangedListener(TextWatcher watcher) {
		super.addTextChangedListener(watcher);
		if (textWatchers == null) {
			textWatchers = new ArrayList<TextWatcher>();
		}
		textWatchers.add(watcher);
	}

	@Override
	public void removeTextChangedListener(TextWatcher watcher) {
		super.removeTextChangedListener(watcher);
		if (textWatchers != null) {
			textWatchers.remove(watcher);
		}
	}

	/**
	 * Removes every watcher added through addTextChangedListener.
	 */
	public void clearTextChangedListeners() {
		if (textWatchers == null) {
			return;
		}
		for (TextWatcher watcher : textWatchers) {
			super.removeTextChangedListener(watcher);
		}
		textWatchers.clear();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		getViewTreeObserver().addOnGlobalLayoutListener(globalLayoutListener);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onDetachedFromWindow() {
		getViewTreeObserver().removeGlobalOnLayoutListener(globalLayoutListener);
		super.onDetachedFromWindow();
	}

	/**
	 * The covered height is the part of the root view below the visible display frame. With a
	 * window resized for the keyboard the root ends above it, giving 0.
	 */
	private void notifyLayoutListener() {
		if (layoutListener == null) {
			return;
		}
		View root = getRootView();
		Rect visible = new Rect();
		getWindowVisibleDisplayFrame(visible);
		int[] rootLocation = new int[2];
		root.getLocationOnScreen(rootLocation);
		int covered = rootLocation[1] + root.getHeight() - visible.bottom;
		layoutListener.setSpacerHeight(Math.max(covered, 0));
	}
}
