/*
 * Exit counterpart of the entrance animation: fades the view out, turns it from 0 to 45 degrees
 * and pushes it back to depth 800, with the sideways swing mirrored to the left, pivoted on the
 * centre.
 */
package de.fentaro.gwx5.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

import de.fentaro.gwx5.util.log.XrmLogger;

public class TabOutAnimation extends Animation {

    private final float mFromDegrees = 0.0f;
    private final float mToDegrees = 45.0f;
    private final float mDepthZ = 800.0f;
    private final float mFromAlpha = 1.0f;
    private final float mToAlpha = 0.0f;
    private float mCenterX;
    private float mCenterY;
    private Camera mCamera = new Camera();

    public TabOutAnimation() {
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        XrmLogger.logger().d("initialize width:"+width+" height:"+height+" parentWidth:"+parentWidth+" parentHeight:" + parentHeight );
        mCenterX = (width != 0 ? width : parentWidth) / 2;
        mCenterY = (height != 0 ? height : parentHeight) / 2;
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        final float alpha = mFromAlpha + (mToAlpha - mFromAlpha) * interpolatedTime;
        t.setAlpha(alpha);

        final Matrix matrix = t.getMatrix();
        // save and restore keep each frame's translate and rotate from piling onto the previous
        // frame's camera state.
        mCamera.save();

        final float x;
        if (interpolatedTime < 0.5f) {
            // Negative offsets swing left: with a centre of 200 the offset reaches -400 at time
            // 0.5 and returns to 0 at the end.
            x = (-mCenterX*4) * interpolatedTime;
        } else {
            x = (-mCenterX*4) * (1 - interpolatedTime);
        }
        mCamera.translate(x, 0.0f, mDepthZ * interpolatedTime);
        mCamera.rotateY(mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime));
        mCamera.getMatrix(matrix);
        mCamera.restore();

        // The camera turns about the origin, so shifting by minus the centre first and back
        // afterwards makes the view turn about its own centre.
        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }

}
