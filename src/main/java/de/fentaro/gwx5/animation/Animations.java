/*
 * Runs groups of property animators in parallel and swaps an ImageView's image with a cross-fade.
 * The animateTogether overloads all funnel into the list, listener and length version: varargs are
 * copied into a list, a missing length is read from the default duration resource, and a missing
 * listener is passed on as null. setImageBitmapWithFade wraps the bitmap in a drawable and hands
 * it to setImageDrawableWithFade with the thumbnail fade duration.
 */
package de.fentaro.gwx5.animation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Animations {

    public static void animateTogether(final Animator... objectAnimators) {
        List<Animator> animators = new ArrayList<Animator>();
        Collections.addAll(animators, objectAnimators);
        animateTogether(animators, null);
    }

    public static void animateTogether(final int length, final Animator... objectAnimators) {
        List<Animator> animators = new ArrayList<Animator>();
        Collections.addAll(animators, objectAnimators);
        animateTogether(animators, null, length);
    }

    public static void animateTogether(final List<Animator> objectAnimators) {
        animateTogether(objectAnimators, null);
    }

    /**
     * Reads the default duration from the application context's resources, so no view or activity
     * context is needed.
     */
    public static void animateTogether(final List<Animator> objectAnimators, final Animator.AnimatorListener listener) {
        final int length = XRMApplication.getAppContext().getResources().getInteger(R.integer.animation_duration_default);
        animateTogether(objectAnimators, listener, length);
    }

    /**
     * The single duration set on the AnimatorSet replaces each child's own duration, and the
     * listener is attached before start so it also gets the start callback.
     */
    public static void animateTogether(final List<Animator> objectAnimators, final Animator.AnimatorListener listener, int length) {
        final AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(objectAnimators);
        if (listener != null) animSet.addListener(listener);
        animSet.setDuration(length);
        animSet.start();
    }


    public static void setImageBitmapWithFade(ImageView imageView, Bitmap bitmap) {
        final Resources resources = imageView.getResources();
        final int length = resources.getInteger(R.integer.animation_duration_thumbnail_fade);
        final Drawable drawable = new BitmapDrawable(resources, bitmap);
        setImageDrawableWithFade(imageView, drawable, length);
    }

    private static void setImageDrawableWithFade(final ImageView imageView, final Drawable drawable, final int length) {
        final Drawable currentDrawable = imageView.getDrawable();
        // With nothing shown yet there is nothing to fade from, so the new drawable is set
        // directly.
        if (currentDrawable != null) {
            //Build the drawable getting animated
            final Drawable[] arrayDrawable = new Drawable[] {currentDrawable, drawable};
            final TransitionDrawable transitionDrawable = new TransitionDrawable(arrayDrawable);
            // Without cross-fade the first layer stays fully opaque under the incoming one instead
            // of fading out.
            transitionDrawable.setCrossFadeEnabled(true);
            imageView.setImageDrawable(transitionDrawable);

            //Start the animation
            transitionDrawable.startTransition(length);
        } else {
            imageView.setImageDrawable(drawable);
        }
    }

}
