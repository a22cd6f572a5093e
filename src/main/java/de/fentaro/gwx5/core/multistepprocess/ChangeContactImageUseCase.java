/*
 * Routes the contact-image workflow through the listener. The start method skips the source
 * question when the device has no camera. The listener reports the chosen source back through
 * doneSelectSourceOfPhoto, and doneTakePicture passes the bitmap on to be saved.
 */
package de.fentaro.gwx5.core.multistepprocess;

import android.graphics.Bitmap;

/**
 * Workflow for changing the image for a contacts
 *
 */
public class ChangeContactImageUseCase implements
        ChangeContactImageUseCaseNotifier {

    private final ChangeContactImageUseCaseListener listener;

    @Override
    public void start() {

        if (listener.deviceHasCamera()) {
            listener.doSelectSourceOfPhoto();
        } else {
            listener.doGetPhotoFromGallery();
        }

    }

    @Override
    public void doneSelectSourceOfPhoto(final ChangeContactImageUseCaseListener.PHOTO_SOURCE p) {
        // Any value other than CAMERA, including null, goes to the gallery.
        if (p == ChangeContactImageUseCaseListener.PHOTO_SOURCE.CAMERA) {
            listener.doTakePhotoWithCamera();
        } else {
            listener.doGetPhotoFromGallery();
        }
    }

    @Override
    public void doneTakePicture(final Bitmap bitmap) {

        listener.doSavePhoto(bitmap);

    }

    /**
     * Creates the use case and connects to the listener.
     *
     * @param listener
     */
    public ChangeContactImageUseCase(
            final ChangeContactImageUseCaseListener listener) {
        super();
        this.listener = listener;
        // Registers this object as the listener's notifier so its callbacks can reach it.
        this.listener.setNotifier(this);
    }

}
