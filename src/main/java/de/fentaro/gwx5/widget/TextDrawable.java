package de.fentaro.gwx5.widget;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/**
 * Draws one line of text, for layering over an icon. Position and text size are in dp: x is where
 * the text is anchored horizontally (its left edge, centre or right edge, as set by setAlign) and
 * y is its baseline, both measured from the top left of the drawable's bounds.
 */
public class TextDrawable extends Drawable {

	private static final float DEFAULT_TEXT_SIZE_DP = 16f;

	private final String text;
	private final float x;
	private final float y;
	private final float density;
	private final Paint paint;

	public TextDrawable(String text, float x, float y) {
		this.text = text;
		this.x = x;
		this.y = y;
		density = Resources.getSystem().getDisplayMetrics().density;

		paint = new Paint();
		paint.setAntiAlias(true);
		paint.setColor(0xFF000000);
		paint.setTextSize(DEFAULT_TEXT_SIZE_DP * density);
	}

	public void setAlign(Paint.Align align) {
		paint.setTextAlign(align);
		invalidateSelf();
	}

	public void setColor(int color) {
		paint.setColor(color);
		invalidateSelf();
	}

	public void setFakeBoldText(boolean fakeBold) {
		paint.setFakeBoldText(fakeBold);
		invalidateSelf();
	}

	/**
	 * @param size in dp
	 */
	public void setTextSize(float size) {
		paint.setTextSize(size * density);
		invalidateSelf();
	}

	@Override
	public void draw(Canvas canvas) {
		Rect bounds = getBounds();
		canvas.drawText(text, bounds.left + x * density, bounds.top + y * density, paint);
	}

	@Override
	public void setAlpha(int alpha) {
		paint.setAlpha(alpha);
		invalidateSelf();
	}

	@Override
	public void setColorFilter(ColorFilter colorFilter) {
		paint.setColorFilter(colorFilter);
		invalidateSelf();
	}

	@Override
	public int getOpacity() {
		return PixelFormat.TRANSLUCENT;
	}
}
