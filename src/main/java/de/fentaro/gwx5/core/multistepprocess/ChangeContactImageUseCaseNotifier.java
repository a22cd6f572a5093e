package de.fentaro.gwx5.core.multistepprocess;

import android.graphics.Bitmap;

/**
 * Workflow for loading an contacts image (photo)
 *
 */
public interface ChangeContactImageUseCaseNotifier {

    /**
     * Starts the process
     */
    void start();

    /**
     * Callback when the source is selected
     *
     * @param p
     */
    void doneSelectSourceOfPhoto(ChangeContactImageUseCaseListener.PHOTO_SOURCE p);

    /**
     * Callback when the photo has been taken.
     *
     * @param bitmap
     */
    void doneTakePicture(Bitmap bitmap);

}
