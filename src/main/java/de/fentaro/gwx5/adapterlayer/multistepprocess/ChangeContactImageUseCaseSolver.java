/*
 * Lets the user pick a contact photo from the camera or the gallery and hands the finished picture
 * back through a handler. A use case drives the steps. It calls doSelectSourceOfPhoto and gets the
 * user's choice back through the notifier given to setNotifier. It then calls
 * doTakePhotoWithCamera or doGetPhotoFromGallery, which start an activity through the fragment.
 * Finally it calls doSavePhoto, which shrinks and caches the picture and posts it to the handler.
 * The context, controller and fragment manager are injected fields, so injection must happen
 * before the dialog is shown.
 */
package de.fentaro.gwx5.adapterlayer.multistepprocess;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.FragmentManager;

import com.google.inject.Inject;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.cache.FileCache;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.core.multistepprocess.ChangeContactImageUseCaseListener;
import de.fentaro.gwx5.core.multistepprocess.ChangeContactImageUseCaseNotifier;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialog;
import de.fentaro.gwx5.util.Graphics;
import de.fentaro.gwx5.util.Utility;

import java.util.ArrayList;
import java.util.List;

public class ChangeContactImageUseCaseSolver implements ChangeContactImageUseCaseListener {

    /**
     * Request codes given to startActivityForResult; the fragment's activity results carry them
     * back to tell a camera capture (3) from a gallery pick (4).
     */
    public final static int REQUEST_TAKE_PICTURE = 3;
    public final static int REQUEST_GET_PICTURE = 4;    

    @Inject
    private Context context;
    @Inject
    private Controller controller;
    @Inject
    private FragmentManager fragmentManager;

    /**
     * Set through setNotifier, and it must be set before the user picks an entry in the source
     * dialog, because both dialog commands call it.
     */
    private ChangeContactImageUseCaseNotifier useCase;
	private final FragmentBase fragment;
	private final Handler handler;

    public ChangeContactImageUseCaseSolver(FragmentBase fragment, Handler handler) {
    	this.fragment = fragment;
    	this.handler = handler;
    }

    @Override
    public void doSelectSourceOfPhoto() {
    	showChooseImageSourceDialog();
    }
    protected void showChooseImageSourceDialog() {
		ListDialog dialog = new ListDialog();
		dialog.setTitle(context.getString(R.string.dialog_select_image_source));
		dialog.dismissOnSelect();
		dialog.setContent(getImageSorceOptions());
		dialog.show(fragmentManager);
	}

    
	private List<DialogListItem> getImageSorceOptions() {
		ArrayList<DialogListItem> dialogItems = new ArrayList<DialogListItem>();
		// Each entry carries a Command that only reports the chosen source to the use case; the
		// next step is left to the use case.
		dialogItems.add(new DialogListItem(R.string.dialog_select_camera, R.drawable.toolbar_camera, getCreateImageWithCameraCommand(),0));
		dialogItems.add(new DialogListItem(R.string.dialog_select_gallery, R.drawable.toolbar_gallery,createSelectImageFromGalleryCommand(),1));
		return dialogItems;
	}
	
	private Command getCreateImageWithCameraCommand() {
		return new Command() {
			@Override
			public void execute() {
				useCase.doneSelectSourceOfPhoto(PHOTO_SOURCE.CAMERA);
			}
		};
	}
	
    private Command createSelectImageFromGalleryCommand() {
		return new Command() {
			@Override
			public void execute() {
				useCase.doneSelectSourceOfPhoto(PHOTO_SOURCE.GALLERY);
			}
		};
	}

    @Override
    public void doTakePhotoWithCamera() {
    	final Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
    	// If no app can handle the capture intent, the user gets an error alert instead of a
    	// crash, and nothing is reported back for this request.
    	try {
    		fragment.startActivityForResult(takePictureIntent,REQUEST_TAKE_PICTURE);
			} catch (ActivityNotFoundException e) {
				fragment.showAlertDialog(fragment.getString(R.string.error), fragment.getString(R.string.no_camera));
			}
    }

	@Override
	public void doGetPhotoFromGallery() {
        Intent getPhotoIntent = new Intent (Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI); 
        try {
        	fragment.startActivityForResult (getPhotoIntent, REQUEST_GET_PICTURE);
		} catch (ActivityNotFoundException e) {
			fragment.showAlertDialog(fragment.getString(R.string.error), fragment.getString(R.string.no_gallery));
		}
	}

	@Override
	public void doSavePhoto(Bitmap bmp) {
        // A null bitmap skips scaling and caching, but the handler message is still sent, with a
        // null object.
        if(bmp != null) {
        	Bitmap compressedAndScaledBitmap = Graphics.createThumbnailForUpload(bmp);
    		// Hands both the original and the thumbnail to Utility.recycleWithCheck before bmp is
    		// replaced by the thumbnail, so only the thumbnail is cached and sent.
    		Utility.recycleWithCheck(bmp, compressedAndScaledBitmap);
    		FileCache.cacheCompressedThumbnail(compressedAndScaledBitmap);
    		bmp = compressedAndScaledBitmap;
        }
		messageToHandler(Constants.TASK_ID_IMAGE_CREATED, bmp);
	}

	private void messageToHandler(int messageId, Object itemToPass) {
	    // Takes a pooled Message, addresses it to the handler from the constructor and queues it,
	    // so the receiver gets the task id in what and the bitmap in obj on that handler's thread.
	    Message msg = Message.obtain();
	    msg.setTarget(handler);
	    msg.what = messageId;
	    msg.obj = itemToPass;
	    msg.sendToTarget();		
	}

	@Override
	public void setNotifier(ChangeContactImageUseCaseNotifier useCase) {
		this.useCase = useCase;
	}

	@Override
	public boolean deviceHasCamera() {
		return Utility.deviceHasCamera(context);
	}
}
