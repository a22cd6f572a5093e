/*
 * Shows contact thumbnails in ImageViews: it tries the shared in-memory cache, then a PNG in the
 * thumbnail file cache, and otherwise shows a placeholder while a background task fetches the
 * image. Fetches run on a five-thread pool: PhotosLoader reads the file cache or asks HackEntity
 * for the image, stores the result in memory and posts a BitmapDisplayer to the view's Activity UI
 * thread. imageViews records the last record id requested for each view, and both background and
 * UI steps compare against it, so a view rebound to another record drops the stale result.
 * createAndStoreThumbnail writes new images into both caches.
 */
package de.fentaro.gwx5.cache;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Handler;
import android.widget.ImageView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.animation.Animations;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.provider.entity.HackEntity;
import de.fentaro.gwx5.util.Graphics;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import roboguice.RoboGuice;

public class ThumbnailLoader {

    private static final int PARTICIPANT_DEFAULT = R.drawable.participant_dialog_user_placeholder;
    private static final int RESOURCE_DEFAULT = R.drawable.participant_dialog_resource_placeholder;
    private static final int USER_GROPUP_DEFAULT = R.drawable.participant_dialog_group_placeholder;

	/**
	 * Shared singleton, so thumbnails stored by any loader are visible to all.
	 */
	ThumbnailMemoryCache memoryCache=ThumbnailMemoryCache.getInstance();

	/**
	 * Weak keys let discarded views be collected; the map is synchronized because pool threads
	 * read it while the UI thread writes it.
	 */
	private Map<ImageView, String> imageViews= Collections.synchronizedMap(new WeakHashMap<ImageView, String>());

	ExecutorService executorService;
	private Context context;
	/**
	 * Members are injected before the pool is created; each loader instance gets its own pool of
	 * five threads.
	 */
	public ThumbnailLoader(Context context){
		RoboGuice.getInjector(context).injectMembers(this);
		this.context = context;
        executorService=Executors.newFixedThreadPool(5);
    }

    public void DisplayImage(final String gguid, final Gguid gguidOfAddressRecord, ImageView imageView, Handler handler)
    {
        DisplayImage(gguid, gguidOfAddressRecord, imageView, 0, handler);
    }

	/**
	 * defaultImageType picks the placeholder: 1 for group, 2 for resource, anything else for
	 * participant.
	 */
	public void DisplayImage(final String gguid, final Gguid gguidOfAddressRecord, ImageView imageView, int defaultImageType, Handler handler)
    {
        boolean imageGetFromCache = DisplayImageFromCache(gguidOfAddressRecord, imageView, defaultImageType);

        if(!imageGetFromCache)
        {
            queuePhoto(gguid, gguidOfAddressRecord, imageView, handler);
        }
    }

    public boolean DisplayImageFromCache(Gguid gguidOfAddressRecord, ImageView imageView, int defaultImageType) {
        // Recorded before any lookup, so a queued fetch for an earlier id on this view sees the
        // change and is discarded.
        imageViews.put(imageView, gguidOfAddressRecord.idAsText);
        // Runs on the caller's thread and may decode a file from disk on a memory miss.
        Bitmap bitmap= getCachedImage(gguidOfAddressRecord.idAsText);

        boolean result = false;
        if(bitmap!=null) {
            imageView.setImageBitmap(bitmap);
            result = true;
        }
        else
            imageView.setImageDrawable(getDefaultImage(defaultImageType));

        return result;
    }

    private Drawable getDefaultImage(int type) {
        Drawable result;
        switch(type) {
            case (1):
                result = addBackground(context, USER_GROPUP_DEFAULT);
                break;
            case(2):
                result = addBackground(context, RESOURCE_DEFAULT);
                break;
            default:
                result = addBackground(context, PARTICIPANT_DEFAULT);
                break;
        }

        return result;
    }

    /**
     * The icon layer is inset 13 dp on each side over the shared background layer.
     */
    public static Drawable addBackground(Context context, int drawableIconId) {
        Drawable[] layerDrawables = new Drawable[2];
        layerDrawables[0] = context.getResources().getDrawable(R.drawable.participant_dialog_placeholder_background);
        layerDrawables[1] = context.getResources().getDrawable(drawableIconId);
        LayerDrawable layerDrawable = new LayerDrawable(layerDrawables);
        int inset = (int) Graphics.convertDpToPixel(13f);
        layerDrawable.setLayerInset(1, inset, inset, inset, inset);
        return layerDrawable;
    }

    /**
     * A file-cache hit is also put into memory, so the next call for this id skips the disk.
     */
    public Bitmap getCachedImage(String gguid) {
        Bitmap bitmap=memoryCache.get(gguid);
        if(bitmap==null)
        {
            bitmap = getBitmapFromFileCache(gguid);
        }
        return bitmap;
    }

    private void queuePhoto(final String gguid, final Gguid gguidOfAddressRecord, final ImageView imageView, Handler handler)
	{
		PhotoToLoad p=new PhotoToLoad(gguid, gguidOfAddressRecord, imageView);
		executorService.submit(new PhotosLoader(p, handler));
	}

	/**
	 * FileCache.getFile creates an empty file when none exists, so a missing thumbnail becomes an
	 * empty file that decodes to null.
	 */
	public File getThumbnailCacheFile(final String gguid) {
		return FileCache.getFile(FileCache.TYPE_THUMBNAIL, gguid);
	}

	private Bitmap getBitmapFromFileCache(final String gguid) {
		Bitmap bitmap = null;
		if (gguid == null) {
			return null;
		}

		File file = getThumbnailCacheFile(gguid);
		bitmap = decodeFile(file);
		if( bitmap!=null )
        {
            memoryCache.put(gguid, bitmap);
        }
		return bitmap;
	}

	/**
	 * A null input deletes the stored thumbnail and returns null; otherwise the scaled thumbnail
	 * is written as PNG and returned.
	 */
	public Bitmap createAndStoreThumbnail(String gguid, Bitmap thumbnailBitmap) throws IOException {
		Bitmap bitmap = null;
		if(thumbnailBitmap == null) {
		    storeNullThumbnail(gguid);
		}
		else {
			bitmap = createThumbnail(thumbnailBitmap);
			storeNotNullThumbnail(gguid, bitmap);
		}
		
		return bitmap;
	}

	private void storeNullThumbnail(String gguid) {
		memoryCache.put(gguid, null);
		File file = getThumbnailCacheFile(gguid);
		file.delete();
	}

	private void storeNotNullThumbnail(String gguid,
			Bitmap bitmap) throws FileNotFoundException, IOException {
		File file = getThumbnailCacheFile(gguid);
		FileOutputStream out = new FileOutputStream(file);
		try {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		    out.flush();
		} finally {
		    out.close();
		}
        // Skipped if writing or closing the file throws.
        memoryCache.put(gguid, bitmap);
	}

	private Bitmap createThumbnail(Bitmap thumbnailBitmap) {
		return Graphics.createThumbnail(thumbnailBitmap);
	}

	private Bitmap getBitmap(String gguid, Handler handler) {
		Bitmap bitmap = getBitmapFromFileCache(gguid);
		// On a file miss the image comes from HackEntity with the caller's handler; any Throwable
		// yields null, and an OutOfMemoryError first empties the memory cache to free bitmaps.
		if(bitmap == null) {
			HackEntity ha = HackEntity.getInstance();
            try{
                bitmap = ha.getContactImageThumbnail(context, gguid, handler);
            }
            catch(Throwable ex)
            {
                if(ex instanceof OutOfMemoryError){
                    memoryCache.clear();
                }
                bitmap = null;
            }
		}
		return bitmap;
	}

	private Bitmap decodeFile(File f){
    	Bitmap b = null;
    	try {
    		BitmapFactory.Options o=new BitmapFactory.Options();
    		// The first pass reads only the image dimensions without allocating pixels.
    		o.inJustDecodeBounds=true;
    		FileInputStream boundsIn = new FileInputStream(f);
    		try {
    			BitmapFactory.decodeStream(boundsIn,null,o);
    		} finally {
    			closeQuietly(boundsIn);
    		}
    		final int REQUIRED_SIZE = (int) Graphics.convertPixelsToDp(220);
    		int width_tmp=o.outWidth, height_tmp=o.outHeight;
    		int scale=1;
    		// Keeps halving while both halves stay at or above REQUIRED_SIZE; if that were 220, a
    		// 1000x800 image stops at 500x400 with scale 2, since the next height, 200, is below
    		// 220.
    		while(true){
    			if(width_tmp/2<REQUIRED_SIZE || height_tmp/2<REQUIRED_SIZE)
    				break;
    			width_tmp/=2;
    			height_tmp/=2;
    			scale*=2;
    		}
    		BitmapFactory.Options o2 = new BitmapFactory.Options();
    		// An inSampleSize of 2 decodes one pixel for each 2x2 block.
    		o2.inSampleSize=scale;
    		FileInputStream in = new FileInputStream(f);
    		try {
    			b = BitmapFactory.decodeStream(in, null, o2);
    		} finally {
    			closeQuietly(in);
    		}
    		return b;
    	} catch (FileNotFoundException e) {}

    	// Reached when the file cannot be opened.
    	return null;
    }

	private static void closeQuietly(FileInputStream in) {
		try {
			in.close();
		} catch (IOException e) {}
	}
	
	//Task for the queue
	private class PhotoToLoad
	{
		public String gguid;
        public Gguid gguidOfAddressRecord = Gguid.nullGguid;
		public ImageView imageView;
		public PhotoToLoad(String gguid, Gguid idOfAddressRecord, ImageView i){
			this.gguid = gguid;
            this.gguidOfAddressRecord = idOfAddressRecord;
			this.imageView=i;
		}

        public PhotoToLoad(String gguid, ImageView i){
            this.gguid = gguid;
            this.imageView=i;
        }
	}
	
	class PhotosLoader implements Runnable {
		PhotoToLoad photoToLoad;
		Handler handler;
		PhotosLoader(PhotoToLoad photoToLoad, Handler handler){
			this.photoToLoad=photoToLoad;
			this.handler=handler;
		}
		
		@Override
		public void run() {
            // Skips the fetch when the view was rebound before this task ran.
            if(imageViewReused(photoToLoad))
				return;
	        
	        String gguid = photoToLoad.gguidOfAddressRecord.idAsText;
            if (gguid == null) {
                // don't have gguid, nothing to do
                return;
            }
	        
	        Bitmap bmp= getBitmap(gguid, handler);
	        // Stored under the gguid given to DisplayImage; a null result is stored too.
	        memoryCache.put(photoToLoad.gguid, bmp);
	        // Checked again because the fetch can be slow and the view may have been rebound in
	        // the meantime.
	        if(imageViewReused(photoToLoad))
				return;
			BitmapDisplayer bd=new BitmapDisplayer(bmp, photoToLoad);
			// The view's context must be an Activity; any other context makes this cast throw.
			Activity a=(Activity)photoToLoad.imageView.getContext();
			a.runOnUiThread(bd);
		}
	}

	
	//Used to display bitmap in the UI thread
	class BitmapDisplayer implements Runnable
	{
		Bitmap bitmap;
		PhotoToLoad photoToLoad;
		public BitmapDisplayer(Bitmap b, PhotoToLoad p){bitmap=b;photoToLoad=p;}
		@Override
		public void run()
		{
			// Checked once more on the UI thread, just before touching the view.
			if(imageViewReused(photoToLoad))
				return;
			if (bitmap != null) {
				Animations.setImageBitmapWithFade(photoToLoad.imageView, bitmap);
            } else {
                // A failed fetch shows the participant placeholder, whatever type was first
                // requested.
                photoToLoad.imageView.setImageDrawable(getDefaultImage(0));
            }
		}
	}
	
	/**
	 * True when the view has no recorded id or now shows a different record from this task's.
	 */
	boolean imageViewReused(PhotoToLoad photoToLoad){
		String tag=imageViews.get(photoToLoad.imageView);
		return tag==null || !tag.equals(photoToLoad.gguidOfAddressRecord.idAsText);
	}

	/**
	 * Drops in-memory thumbnails and deletes the thumbnail folder with all its files.
	 */
	public void clearCache() {
		memoryCache.clear();
        FileCache.clear(FileCache.TYPE_THUMBNAIL);
	}
}
