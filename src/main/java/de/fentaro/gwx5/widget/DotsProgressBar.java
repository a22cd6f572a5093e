/*
 * Shows a text-based loading animation in which the view itself serves as the dot label. A
 * background thread wakes once per second and posts an empty message. The handler then extends the
 * text by one dot, or resets it to a single dot. The animation starts in the constructor and stops
 * when dismiss() is called. The view also stops it on detach and restarts it on the next attach.
 */
package de.fentaro.gwx5.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

/**
 * Loading animation consisting of dots increasing one by one up to three
 * and then restarting
 */
public class DotsProgressBar extends TextView implements Runnable {
	private Context context;
	private TextView dots_tv;

	private Thread animationThread;
	/**
	 * Volatile, so the background loop sees a dismiss() made on another thread and ends.
	 */
	private volatile boolean stopped = false;
	private boolean detachedWhileRunning = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (!stopped) {
				// Text cycles ".", "..", "...", then back to "." once the length exceeds two.
				// Updates run only while not stopped, so the final message posted after the loop
				// ends changes nothing.
				String dots = (String) dots_tv.getText();
				if (dots.length() > 2) {
					dots_tv.setText(".");
				} else {
					dots_tv.setText(dots + ".");
				}
			}
			super.handleMessage(msg);
		}
	};
	

	public DotsProgressBar(Context context) {
		super(context);
		this.context = context;
		this.dots_tv = this;
		prepareLayout();
	}
	
	public DotsProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		this.dots_tv = this;
		prepareLayout();
	}

	public void dismiss() {
		stopped = true;
		animationThread = null;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (detachedWhileRunning) {
			detachedWhileRunning = false;
			stopped = false;
			animationThread = new Thread(this, "Progress");
			animationThread.start();
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Only an animation that is running at detach is remembered in detachedWhileRunning.
		// onAttachedToWindow restarts only that case.
		if (!stopped) {
			detachedWhileRunning = true;
			dismiss();
		}
		super.onDetachedFromWindow();
	}

	private void prepareLayout() {
		startAnimation();
	}
	
	public void startAnimation() {
		setVisibility(View.VISIBLE);
		stopped  = false;
		animationThread = new Thread(this, "Progress");
		animationThread.start();
	}

	@Override
	public void run() {
		while(stopped == false) {
			try {
				Thread.sleep(1000);
				handler.sendEmptyMessage(0);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		handler.sendEmptyMessage(0);

	}
}
