/*
 * Animated three-ball login indicator, inflated from a layout holding three image views. Unlike
 * DotsProgressBar, construction does not start the animation; startAnimation() must be called to
 * launch the background thread. That thread advances a shared counter every 150 ms and posts it to
 * the handler, which switches ball images to match. dismiss() ends the loop, after which all balls
 * light up. resetState() turns them all off.
 */
package de.fentaro.gwx5.widget;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import de.fentaro.gwx5.R;

/**
 * Animated Progressbar, showing activity during login
 *
 */
public class LoginProgressBar extends LinearLayout implements Runnable {
	private ImageView imageHolders[];
	private int counter;
	private Thread animationThread;
	private boolean stopped = false;
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Counter values map to ball images: -1 turns all off; 0, 1, 2 and 3 light ball 0, 1,
			// 2 and 1 again, so the lit ball moves back and forth. 4 lights all three.
			switch(msg.what){
			case -1: //Reset
				imageHolders[0].setImageResource(R.drawable.progressbar_ball_off);
				imageHolders[1].setImageResource(R.drawable.progressbar_ball_off);
				imageHolders[2].setImageResource(R.drawable.progressbar_ball_off);
				break;
			case 0:
				imageHolders[0].setImageResource(R.drawable.progressbar_ball_on);
				imageHolders[1].setImageResource(R.drawable.progressbar_ball_off);
				imageHolders[2].setImageResource(R.drawable.progressbar_ball_off);
				break;
			case 1:
			case 3:
				imageHolders[0].setImageResource(R.drawable.progressbar_ball_off);
				imageHolders[1].setImageResource(R.drawable.progressbar_ball_on);
				imageHolders[2].setImageResource(R.drawable.progressbar_ball_off);
				break;
			case 2:
				imageHolders[0].setImageResource(R.drawable.progressbar_ball_off);
				imageHolders[1].setImageResource(R.drawable.progressbar_ball_off);
				imageHolders[2].setImageResource(R.drawable.progressbar_ball_on);
				break;
			case 4:
				imageHolders[0].setImageResource(R.drawable.progressbar_ball_on);
				imageHolders[1].setImageResource(R.drawable.progressbar_ball_on);
				imageHolders[2].setImageResource(R.drawable.progressbar_ball_on);
				break;
			}

			super.handleMessage(msg);
		}
	};

	public LoginProgressBar(Context context) {
		super(context);
		prepareLayout();
	}

	public LoginProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		prepareLayout();
	}

	public void dismiss() {
		stopped = true;
		animationThread = null;
	}

	private void prepareLayout() {
		final LayoutInflater inflater = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View v = inflater.inflate(R.layout.login_progressbar, null);
		this.addView(v);
		this.imageHolders = new ImageView[]{
				(ImageView) v.findViewById(R.id.img1),
				(ImageView) v.findViewById(R.id.img2),
				(ImageView) v.findViewById(R.id.img3)
		};


	}
	
	/**
	 * Setting -1 makes the next tick compute (-1 + 1) % 4 = 0, so the cycle restarts at the first
	 * ball. The shared monitor keeps this from interleaving with the increment in run().
	 */
	public synchronized void resetState(){
		counter  = -1;
		handler.sendEmptyMessage(counter);
	}
	
	public void startAnimation(){
		stopped  = false;
		animationThread = new Thread(this, "Progress");
		animationThread.start();
	}

	@Override
	public void run() {
		while(stopped == false) {
			try {
				Thread.sleep(150);
				// Increment and modulo happen under the same lock as resetState. Starting from 0
				// the sequence is 1, 2, 3, 0, 1, and so on.
				synchronized (this) {
					counter += 1;
					counter = counter % 4;
					handler.sendEmptyMessage(counter);
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// After stopping, the value 4 is sent once so that all three balls end up lit.
		counter = 4;
		handler.sendEmptyMessage(counter);

	}
}
