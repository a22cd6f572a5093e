/*
 * Shrinks an image file for upload. It decodes the file at half resolution, scales it so neither
 * side exceeds maxSizeInPixel, and writes it as a JPEG at the given quality. The decoded bitmap is
 * kept in a field between these three steps. A file that cannot be decoded ends the call before
 * anything is written.
 */
package de.fentaro.gwx5.adapterlayer.multistepprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class PhotoUploadImageConverter {
	private int maxSizeInPixel;
	private int jPegQuality;
	private Bitmap bitmap;
	
	public PhotoUploadImageConverter(int maxSizeInPixel, int jPegQuality) {
		this.maxSizeInPixel = maxSizeInPixel;
		this.jPegQuality = jPegQuality;
	}

	 public void convertPicture(String path, String fileName) {
		 loadFromFile(path);
		 if (bitmap == null) {
			 return;
		 }
		 downScale();
		 writeToFile(fileName);
	 }

	/**
	 * Rescales the loaded image.
	 */
	private void downScale() {
		int origWidth = bitmap.getWidth();
		int origHeight = bitmap.getHeight();
		int newWidth = origWidth;
		int newHeight = origHeight;
		
		// Both sides are divided by the larger overshoot ratio, which keeps the aspect. For
		// example, 3000x2000 with a limit of 1000 gives ratios 3.0 and 2.0, so the result is
		// 1000x666. Each side stays at least 1 pixel.
		if((origWidth > maxSizeInPixel) || (origHeight > maxSizeInPixel)) {
			double aspectRatioWidth =  ((double) origWidth) / ((double) maxSizeInPixel);
			double aspectRatioHeight = ((double) origHeight) / ((double) maxSizeInPixel);
			double aspectRatio = Math.max(aspectRatioWidth, aspectRatioHeight);
			newWidth = Math.max(1, (int) ((double) newWidth / aspectRatio));
			newHeight = Math.max(1, (int) ((double) newHeight / aspectRatio));
			} 
		// An image already within the limit keeps its decoded bitmap and is not rescaled.
		if(newWidth != origWidth || newHeight != origHeight) {
			bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
			}
		}

	/**
	 * Loads an image from disk using {@link BitmapFactory.Options#inSampleSize inSamlpeSize}.
	 */
	private void loadFromFile(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Decodes every second pixel in each direction, so a 6000x4000 file loads as about
		// 3000x2000 before downScale runs.
		options.inSampleSize = 2;
		bitmap = BitmapFactory.decodeFile(path, options);
	}

	private void writeToFile(String fileName) {
		try {
		    FileOutputStream out = new FileOutputStream(fileName);
			bitmap.compress(Bitmap.CompressFormat.JPEG, jPegQuality, out);
		    out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
