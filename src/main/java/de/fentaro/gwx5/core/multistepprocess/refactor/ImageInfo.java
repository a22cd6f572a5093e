/*
 * Immutable pair of a suggested title and a file path for a photo, passed between process steps.
 */
package de.fentaro.gwx5.core.multistepprocess.refactor;

/**
 * Holds information about a taken photo
 *
 */
public class ImageInfo {

    final public String defaultTitle;

    final public String picturePath;

    public ImageInfo(final String title, final String picturePath) {
        this.defaultTitle = title;
        this.picturePath = picturePath;
    }

}
