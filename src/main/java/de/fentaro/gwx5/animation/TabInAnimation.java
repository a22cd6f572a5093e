/*
 * Entrance transition: fades a view in, turns it from -45 to 0 degrees about the vertical axis and
 * brings it forward from depth 800, while a sideways swing goes out and back, pivoted on the
 * view's centre.
 */
package de.fentaro.gwx5.animation;

import android.graphics.Camera;
import android.graphics.Matrix;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class TabInAnimation extends Animation {

    private final float mFromDegrees = -45.0f;
    private final float mToDegrees = 0.0f;
    private final float mDepthZ = 800.0f;
    private final float mFromAlpha = 0.0f;
    private final float mToAlpha = 1.0f;
    private float mCenterX;
    private float mCenterY;
    private Camera mCamera = new Camera();


    public TabInAnimation() {
    }

    @Override
    public void initialize(final int width, final int height, final int parentWidth, final int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Integer division happens before the float store, so an odd width of 401 gives a centre
        // of 200; a zero size falls back to the parent's size.
        mCenterX = (width != 0 ? width : parentWidth) / 2;
        mCenterY = (height != 0 ? height : parentHeight) / 2;
    }

    @Override
    protected void applyTransformation(final float interpolatedTime, final Transformation t) {
        t.setAlpha( mFromAlpha + (mToAlpha - mFromAlpha) * interpolatedTime);

        final Matrix matrix = t.getMatrix();
        mCamera.save();

        final float x;
        // Triangle profile: with a centre of 200 the offset is 0 at time 0, 400 at 0.5 and back to
        // 0 at 1.
        if (interpolatedTime < 0.5f) {
            x = (mCenterX*4) * interpolatedTime;
        } else {
            x = (mCenterX*4) * (1 - interpolatedTime);
        }

        mCamera.translate(x, 0.0f, mDepthZ * (1.0f - interpolatedTime));
        mCamera.rotateY(mFromDegrees + ((mToDegrees - mFromDegrees) * interpolatedTime));
        mCamera.getMatrix(matrix);
        mCamera.restore();

        matrix.preTranslate(-mCenterX, -mCenterY);
        matrix.postTranslate(mCenterX, mCenterY);
    }

}
