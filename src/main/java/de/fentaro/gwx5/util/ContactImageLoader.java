/*
 * Fetches a contact's image in the background with up to three attempts and reports progress to a
 * Handler as message codes. loadImage posts one runnable three times, and each run that finds no
 * image loaded yet starts a worker thread for one attempt. The volatile flag and drawable are
 * shared between the workers and the caller, and the drawable is set before the loaded message is
 * sent, so getContactImage returns it once that message arrives.
 */
package de.fentaro.gwx5.util;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import com.google.inject.Inject;

import java.util.concurrent.atomic.AtomicInteger;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.provider.DatabaseHelper;
import de.fentaro.gwx5.provider.entity.HackEntity;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.log.XrmLogger;

public class ContactImageLoader {

    /**
     * Set by a worker once an image arrives and checked before each new attempt; setImageLoaded
     * lets the caller reset it or mark the image as already present so that no attempts start.
     */
    private volatile boolean imageLoaded = false;
    private volatile Drawable contactImage;

    @Inject
    private DatabaseHelper databaseHelper;
    private Handler handler;
    private Context context;

    public ContactImageLoader(Handler handler, Context context) {
        this.handler = handler;
        this.context = context;
    }


    public Drawable getContactImage() {
        return contactImage;
    }

    public void loadImage(final Gguid gguid) {
        Runnable retrieveImage = new Runnable() {

            // One field shared by all three postings because the same Runnable instance is reused,
            // so the count spans every attempt that was started.
            final AtomicInteger finishedAttempts = new AtomicInteger();

            @Override
            public void run() {
                // Checked on the handler's thread, so an attempt still running does not stop the
                // next one from starting; two workers can overlap.
                if (!imageLoaded) {
                    new Thread(new Runnable() {

                        @Override
                        public void run() {
                            Drawable image = null;
                            try {
                                // Sent before each attempt. 1 follows on success, and 50 once the
                                // third attempt has ended with no image loaded.
                                sendMessage(Constants.TASK_ID_CONTACT_IMAGE_LOADING);
                                image = HackEntity.getInstance().getContactImage(context, gguid.idAsText, handler);
                            }catch (ServerException e){

                                XrmLogger.logger().i("Cannot get image for gguid: "+gguid.idAsText);
                            }catch (Exception e){
                                XrmLogger.logger().e("", e);
                            }
                            if (image != null) {
                                contactImage = image;
                                sendMessage(Constants.TASK_ID_CONTACT_IMAGE_LOADED);
                                imageLoaded = true;
                            }
                            // The atomic increment lets only one worker see the count reach 3. If
                            // an earlier attempt succeeded, fewer workers start, the count never
                            // reaches 3, and no not-exists message is sent.
                            if (finishedAttempts.incrementAndGet() == 3 && !imageLoaded) {
                                sendMessage(Constants.TASK_ID_CONTACT_IMAGE_NOT_EXISTS);
                            }
                        }
                    }).start();

                }
            }
        };
        // Delays run from this call, so attempts begin at about 0.1 s, 1 s and 3 s, and each is
        // skipped if an image has loaded by then.
        handler.postDelayed(retrieveImage, 100);
        handler.postDelayed(retrieveImage, 1000);
        handler.postDelayed(retrieveImage, 3000);
    }

    private void sendMessage(int messageID) {
        // The message comes from the shared pool and is dispatched to the stored handler by
        // sendToTarget.
        Message message = Message.obtain();
        message.setTarget(handler);
        message.what = messageID;
        message.sendToTarget();
    }

    public void setImageLoaded(boolean imageLoaded) {
        this.imageLoaded = imageLoaded;
    }

}
