package de.fentaro.gwx5.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

import de.fentaro.gwx5.R;

/**
 * <p>
 * ImageView, welches vor dem entfernen animiert dargestellt wird.
 * </p>
 *
 */
public class RemoveIcon extends ImageView {
	private boolean rotated = false;

	public RemoveIcon(Context context) {
		super(context);
		refreshResource();
	}

	public RemoveIcon(Context context, AttributeSet attrs) {
		super(context, attrs);
		refreshResource();
	}

	public RemoveIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refreshResource();
	}

	/**
	 * Setzt ob das Icon rotiert worden ist.
	 * @param rotated Wenn true {@see R.drawable.remove_item_selected_bg} wird angezeigt
	 */
	public void setRotated(boolean rotated){
		// The drawable is reloaded only when the state actually changes.
		if(this.rotated != rotated){
			this.rotated = rotated;
			refreshResource();
		}
	}

	/**
	 * Called from every constructor so the unrotated image is set initially.
	 */
	private void refreshResource(){
		setImageResource(rotated ? R.drawable.remove_item_selected_bg : R.drawable.remove_item_bg);
	}

    /**
     * Bei jedem zu Ende laufenden Animation, wird der Status der Rotation inveriert
     */
    @Override
    protected void onAnimationEnd() {
    	super.onAnimationEnd();
    	// Each completed animation flips the state, so two animations return to the original
    	// image.
    	setRotated(!rotated);
    }
}
