package de.fentaro.gwx5.core.multistepprocess.refactor;

import de.fentaro.gwx5.core.entity.BinaryDocument;
import de.fentaro.gwx5.core.entity.Document;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcess;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcessCancelledException;
import de.fentaro.gwx5.core.multistepprocess.base.MultiStepProcessResolver;

/**
 * This UseCase workflow follows through the uploading of a photo
 *
 */
public class PhotoUploadProcess extends MultiStepProcess
{
    /**
     * Possible sources for a photo
     */
    public enum PHOTO_SOURCE {
        /**
         * This is the enum the resolver returns from selectSourceOfPhoto, not the listener's enum.
         */
        CAMERA, GALLERY
    }

    private final GwObject parentItem;

    public PhotoUploadProcess(MultiStepProcessResolver resolver, final GwObject parentItem)
    {
        super(resolver);
        this.parentItem = parentItem;
    }

    @Override
    protected void doSteps() throws MultiStepProcessCancelledException
    {

        // determine the source of the image
        PHOTO_SOURCE source = PHOTO_SOURCE.GALLERY;
        // Without a camera the user is never asked and GALLERY is kept; a null answer from the
        // resolver also takes the gallery branch.
        if (os.deviceHasCamera()) {
            source = os.selectSourceOfPhoto();
        }

        // get the image
        ImageInfo imageInfo;
        if (source == PHOTO_SOURCE.CAMERA) {
            // The camera step gets a default title and target path up front, and the ImageInfo it
            // returns replaces this one.
            imageInfo = new ImageInfo(os.getDefaultTitle(),os.getPicturePath());
            imageInfo = os.takePhotoWithCamera(imageInfo);
        } else {
            imageInfo = os.getPhotoFromGallery();
        }

        // get name of the image
        final String name =  os.enterNameOfPhoto(imageInfo.defaultTitle);

        // Create the document with binary data
        final BinaryDocument binaryDoc = new BinaryDocument( imageInfo.picturePath, "picture" );
        // The document is named with the title the user entered, which may differ from the default
        // title.
        final GwObject document = os.createDocumentFromFile( new Document( name, binaryDoc ), parentItem);

        // Open for display
        os.openOnUI(document, name);

    }

}
