package de.fentaro.gwx5.core.multistepprocess;

import android.graphics.Bitmap;

/**
 * UseCaseListener for changing the contact image
 *
 */
public interface ChangeContactImageUseCaseListener {

    /**
     * Possible sources for a photo
     */
    public enum PHOTO_SOURCE {
        /**
         * This enum is separate from PhotoUploadProcess.PHOTO_SOURCE; values of one cannot be
         * passed where the other is expected.
         */
        CAMERA, GALLERY
    }

    /**
     * Connects to the Notifer.
     *
     * @param notifier
     */
    void setNotifier(ChangeContactImageUseCaseNotifier notifier);

    /**
     * Ask the user what source to use for a photo
     */
    void doSelectSourceOfPhoto();

    /**
     * Load the photo with the camera
     */
    void doTakePhotoWithCamera();

    /**
     * Load the photo with getting it from the galery
     */
    void doGetPhotoFromGallery();

    /**
     * Check if the device has a camera
     *
     * @return
     */
    boolean deviceHasCamera();

    /**
     * Save a photo
     *
     * @param bitmap
     */
    void doSavePhoto(Bitmap bitmap);

}
