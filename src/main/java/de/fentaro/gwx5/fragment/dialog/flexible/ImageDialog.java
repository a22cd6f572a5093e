/*
 * Shows one Drawable as the dialog content: setImage stores it through setContent, and when the
 * view is built insertContentViews adds one square, centred ImageView before the content anchor.
 * Its padding and size come from dimension resources.
 */
package de.fentaro.gwx5.fragment.dialog.flexible;

import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout.LayoutParams;

import de.fentaro.gwx5.R;

public class ImageDialog extends FlexibleDialog<Drawable>
{
  
  public void setImage(Drawable image)
  {
    // Throws IllegalStateException if a content loader was already set.
    setContent(image);
  }
  
  @Override
  protected void insertContentViews(View parentView)
  {
    addToContent(parentView, createImageView(content));
  }

  protected ImageView createImageView(Drawable image)
  {
    ImageView imageView = new ImageView(context);
    styleImageView(imageView);
    imageView.setImageDrawable(image);
    return imageView;
  }

  protected void styleImageView(ImageView imageView)
  {
    int paddingInPixels = (int) context.getResources().getDimension(R.dimen.image_dialog_padding);
    imageView.setPadding(paddingInPixels, paddingInPixels, paddingInPixels, paddingInPixels);
    
    int size = (int) context.getResources().getDimension(R.dimen.image_dialog_size);
    LayoutParams layoutParams = new LayoutParams(size, size);
    layoutParams.gravity = Gravity.CENTER;
    imageView.setLayoutParams(layoutParams);
    imageView.setAdjustViewBounds(true);
    // FIT_CENTER scales the image to fit inside the square while keeping its aspect ratio.
    imageView.setScaleType(ScaleType.FIT_CENTER);
  }
}
