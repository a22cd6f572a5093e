package de.fentaro.gwx5.fragment.dialog.flexible;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.cache.FileCache;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.provider.entity.HackEntity;
import de.fentaro.gwx5.provider.exceptions.ServerException;

import java.io.IOException;
import java.net.URISyntaxException;

public class ContactImageDialog extends ImageDialog {

    protected Controller controller;
    private Drawable image;
    private String gguid;
    private Boolean isOutOfMemory = false;

    /**
     * Handler() binds to the creating thread's looper, so the loader thread's messages are handled
     * there. Every message is ignored unless a controller is set and the browser is running.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (controller != null && controller.isBrowserRunning()) {
                switch (msg.what) {
                    case Constants.TASK_ID_CONTACT_IMAGE_LOADED:
                        // Once message 63 has set isOutOfMemory, a later message 1 no longer shows
                        // the loaded image.
                        if (!isOutOfMemory) {
                            if (controller.isBrowserRunning()) {
                                ContactImageDialog.this.setImage(image);
                            }
                        }
                        break;
                    case Constants.TASK_ID_CONTACT_IMAGE_REFRESH_FROM_FILE:
                        // Message 62 must carry a Bitmap in obj, or this cast fails.
                        ContactImageDialog.this.setImage(
                                new BitmapDrawable(getResources(), (Bitmap) msg.obj));
                        break;
                    case Constants.TASK_ID_CONTACT_IMAGE_OUT_OF_MEMORY:
                        isOutOfMemory = true;
                        break;
                    case Constants.TASK_ID_CONTACT_IMAGE_START_DOWNLOAD:
                        // The download task, for callers that keep it to cancel: nothing to show yet.
                        return;
                }
                // Runs after any other message id, including ones the switch ignores. It swaps the
                // progress bar for the content views if the view still exists.
                View view = getView();
                if (view != null) {
                    removeProgressBar(view);
                    insertContentViews(view);
                }
            }
        }
    };

    public static ContactImageDialog newInstance(String gguid, Controller controller) {
        ContactImageDialog dialog = new ContactImageDialog();
        dialog.gguid = gguid;
        dialog.controller = controller;
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View sv = super.onCreateView(inflater, container, savedInstanceState);
        insertProgressBar(sv);
        // image survives view recreation, so only the first view creation starts a load. A later
        // one already got the content views from super, so only the progress bar goes again.
        if (image == null) loadImage(); else removeProgressBar(sv);

        return sv;
    }

    private void loadImage() {
        // Loading runs off the UI thread. The result reaches the views only through handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    // A cached file on disk is used before asking the server.
                    if (FileCache.isFileExist(0, "contact_image.png")) {
                        image = Drawable.createFromPath(
                                FileCache.getFile(0, "contact_image.png").getAbsolutePath());
                    } else {
                        image = HackEntity.getInstance().getContactImage(
                                context, gguid, handler);
                    }
                } catch (IOException e) {
                    messageToUIThread(0, null);
                } catch (URISyntaxException e) {
                    messageToUIThread(0, null);
                } catch (ServerException e) {
                    messageToUIThread(0, null);
                }
                // If loading threw, message 0 swaps the progress bar for the content views. If it
                // found nothing, image stays null and no message is sent from here.
                if (image != null) {
                    messageToUIThread(Constants.TASK_ID_CONTACT_IMAGE_LOADED, null);
                }
            }

        }).start();
    }

    public void messageToUIThread(int messageID, Object messageContent){
        Message message = Message.obtain();
        message.setTarget(handler);
        message.what = messageID;
        // A null messageContent leaves obj unset.
        if(messageContent != null){
            message.obj = messageContent;
        }
        message.sendToTarget();
    }
}
