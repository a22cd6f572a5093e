package de.fentaro.gwx5.util.compatibility;

import android.annotation.TargetApi;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.os.Build;
import android.view.ViewGroup;

import de.fentaro.gwx5.R;

/**
 * Slides the top and bottom view towards each other, as Login does when a login starts: on a
 * phone vertically by half their heights, on a tablet sideways by 180 dp. Login.open() moves them
 * back.
 */
public class SlipAnimation {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static void api11(boolean isPhone, ViewGroup topView, ViewGroup bottomView) {
		final String property = isPhone ? "translationY" : "translationX";
		final AnimatorSet animSet = new AnimatorSet();
		animSet.playTogether(
				ObjectAnimator.ofFloat(topView, property, 0, topDistance(isPhone, topView)),
				ObjectAnimator.ofFloat(bottomView, property, 0, bottomDistance(isPhone, topView, bottomView)));
		animSet.setDuration(duration(topView));
		animSet.start();
	}

	/**
	 * The same with the nineoldandroids animators, which Login also uses to move the views back.
	 */
	public static void old(boolean isPhone, ViewGroup topView, ViewGroup bottomView) {
		final String property = isPhone ? "translationY" : "translationX";
		final com.nineoldandroids.animation.AnimatorSet animSet = new com.nineoldandroids.animation.AnimatorSet();
		animSet.playTogether(
				com.nineoldandroids.animation.ObjectAnimator.ofFloat(topView, property, 0, topDistance(isPhone, topView)),
				com.nineoldandroids.animation.ObjectAnimator.ofFloat(bottomView, property, 0, bottomDistance(isPhone, topView, bottomView)));
		animSet.setDuration(duration(topView));
		animSet.start();
	}

	private static float topDistance(boolean isPhone, ViewGroup topView) {
		return isPhone ? topView.getHeight() / 2 : 180.0F * topView.getResources().getDisplayMetrics().density;
	}

	private static float bottomDistance(boolean isPhone, ViewGroup topView, ViewGroup bottomView) {
		return isPhone ? -bottomView.getHeight() / 2 : -180.0F * topView.getResources().getDisplayMetrics().density;
	}

	private static int duration(ViewGroup view) {
		return view.getResources().getInteger(R.integer.animation_duration_login);
	}
}
