/*
 * Builds and converts bitmaps for the app: framed thumbnails, snapshots of views, downsampled
 * decodes of image files, and dp/pixel conversions. createThumbnail chains three private steps:
 * resize fits the picture inside the thumbnail minus its border, getRoundedCornerBitmapWithBorder
 * rounds the corners and adds the border, and crop centers the result on a square of exact size,
 * recycling each intermediate bitmap. Resources and display metrics come from
 * XRMApplication.getAppContext(), so the application context must exist before any method here is
 * called.
 */
package de.fentaro.gwx5.util;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.DisplayMetrics;
import android.view.View;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;

public class Graphics {

    public static Bitmap createThumbnail(Bitmap pic) {
        Context context = XRMApplication.getAppContext();
        Resources res = context.getResources();
        int color = res.getColor(R.color.thumbnail_border);
        int sizePx = Math.round(res.getDimension(R.dimen.thumbnail_size));
        int radiusPx = Math.round(res.getDimension(R.dimen.thumbnail_rounding));
        int borderPx = Math.round(res.getDimension(R.dimen.thumbnail_border));

        // The border is subtracted on both sides so that the framed bitmap is at most sizePx wide
        // and high; e.g. sizePx 64 and borderPx 2 fit a 120x80 picture into 60x60, giving 60x40,
        // then 64x44 framed, then 64x64 after crop.
        Bitmap resized = Graphics.resize(pic, sizePx - 2 * borderPx, sizePx - 2 * borderPx);
        Bitmap roundedBitmap = Graphics.getRoundedCornerBitmapWithBorder(resized, radiusPx, borderPx, color);
        // createScaledBitmap may hand back the source object when no scaling is needed, and
        // recycling it would destroy the caller's bitmap.
        if (resized != pic) {
            resized.recycle();
        }
        Bitmap croppedBitmap = Graphics.crop(roundedBitmap, sizePx, sizePx);
        // crop has already drawn the pixels into its own bitmap, so the rounded intermediate can
        // be freed.
        roundedBitmap.recycle();
        return croppedBitmap;
    }

    /**
     * Generates a Bitmap out of a View.
     *
     * @param view
     *            View to render.
     * @param width
     *            Target width
     * @param height
     *            Target Height
     * @return Bitmap
     */
    public static Bitmap loadBitmapFromView(View view, int width, int height) {
        // RGB_565 has no alpha channel, so transparent parts of the view come out opaque in the
        // result.
        Bitmap b = Bitmap.createBitmap( width, height, Bitmap.Config.RGB_565);
        Canvas c = new Canvas(b);
        // The view must be laid out at the target size before drawing; measure is not called, so
        // the view is drawn with whatever measured state it already has.
        view.layout(0, 0, width, height);
        view.draw(c);
        return b;
    }

    public static Bitmap createThumbnailForUpload(Bitmap bitmap) {
        Context context = XRMApplication.getAppContext();
        Resources res = context.getResources();


        // The size is read in pixels, and resize keeps the aspect ratio, so the longer side
        // becomes this size; smaller pictures are scaled up.
        int size = res.getInteger(R.integer.image_thumbnail_size_for_upload_in_px);

        Bitmap resized = Graphics.resize(bitmap, size, size);

        return resized;
    }

    /**
     * Scales a bitmap so that it fits into the given bounds, keeping its aspect ratio.
     */
    public static Bitmap resize(Bitmap bitmap, int w, int h) {
        int origWidth = bitmap.getWidth();
        int origHeight = bitmap.getHeight();

        // The smaller of the two ratios wins so that both sides fit; e.g. 400x200 into 100x100
        // gives min(0.25, 0.5) = 0.25, so 100x50.
        float scale = calculateScale(origWidth, origHeight, w, h);

        // The int cast truncates, and Math.max keeps each side at least 1 pixel, because
        // createScaledBitmap rejects a size of zero.
        Bitmap resized = Bitmap.createScaledBitmap(bitmap, Math.max(1, (int) (origWidth * scale)), Math.max(1, (int) (origHeight * scale)), true);
        return resized;
    }

    private static Bitmap crop(Bitmap bitmap, int w, int h) {
        int offsetX = bitmap.getWidth();
        int offsetY = bitmap.getHeight();

        // A negative offset crops the bitmap equally on both sides; a positive one centers it with
        // transparent margins, e.g. 64x44 into 64x64 gives y = 10.
        float x = ((float) w - offsetX) / 2;
        float y = ((float) h - offsetY) / 2;

        Bitmap output = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        canvas.drawBitmap(bitmap, x, y, paint);

        return output;
    }

    /**
     * Converts pixels to dp
     *
     * @param px
     * @return Pixels converted into dp.
     */
    public static float convertPixelsToDp(float px) {
        DisplayMetrics metrics = XRMApplication.getAppContext().getResources().getDisplayMetrics();
        // densityDpi / 160 is the scale factor over the baseline density; at 320 dpi, 10 px become
        // 5 dp.
        return px / (metrics.densityDpi / 160F);
    }

    /**
     * Adds a border and makes all corners rounded. The border is outside the bounds of the original bitmap.
     */
    private static Bitmap getRoundedCornerBitmapWithBorder(Bitmap bitmap, int radius, int border, int color) {
        final int w = bitmap.getWidth();
        final int h = bitmap.getHeight();

        final Bitmap output = Bitmap.createBitmap(border * 2 + w, border * 2 + h, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(output);

        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // The rounded rectangle is drawn first as a mask; with SRC_IN the following bitmap draw
        // keeps only the pixels that fall inside it, so only the mask's alpha matters, not its
        // color.
        if (radius > 0) {
            paint.setColor(0xffff0000);
            RectF mask = new RectF(border, border, border + w, border + h);
            canvas.drawRoundRect(mask, radius, radius, paint);
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        }

        // Without a radius the paint has no transfer mode and the bitmap is drawn unchanged,
        // offset by the border.
        canvas.drawBitmap(bitmap, border, border, paint);

        if (border > 0) {
            // DST_ATOP paints the border color only where the canvas is still transparent inside
            // the outer rounded rectangle, so the image stays on top and everything outside the
            // outer corners is cleared.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));
            paint.setColor(color);
            RectF mask = new RectF(0, 0, border * 2 + w, border * 2 + h);
            // The outer radius grows by the border width so that the outer corners follow the
            // inner ones at an even distance.
            canvas.drawRoundRect(mask, radius + border, radius + border, paint);
        }

        return output;
    }

    public static float convertDpToPixel(float dp) {
        DisplayMetrics metrics = XRMApplication.getAppContext().getResources().getDisplayMetrics();
        return dp * (metrics.densityDpi / 160F);
    }

    private static float calculateScale(int w1, int h1, int w2, int h2) {
        float wf = (float) w2 / (float) w1;
        float hf = (float) h2 / (float) h1;
        return Math.min(wf, hf);
    }

    /**
     * Unlike calculateScale, this takes source over target and keeps the larger ratio, so the
     * result is a downsampling factor; e.g. 3000x2000 for 800x600 gives max(3.75, 3.33) = 3.75,
     * rounded to 4, while a ratio of 1.4 rounds to 1 and keeps full size.
     */
    private static int calculateNearestIntDownScale(int w1, int h1, int w2, int h2) {
        float wf = (float) w1 / (float) w2;
        float hf = (float) h1 / (float) h2;
        return Math.round(Math.max(wf, hf));
    }



    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the image dimensions into options without allocating pixels.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);

        final int height = options.outHeight;
        final int width = options.outWidth;

        // The flag must be cleared again, or the second decode would also return no bitmap.
        options.inJustDecodeBounds = false;
        options.inSampleSize = calculateNearestIntDownScale(width, height, reqWidth, reqHeight);

        return  BitmapFactory.decodeFile(path, options);

    }
}
