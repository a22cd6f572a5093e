/*
 * Empty row that only enforces a minimum height and asks for no frame.
 */
package de.fentaro.gwx5.adapter.control;

import android.view.View;
import android.widget.TextView;

public class SpacerControl extends Control {
	
	TextView tvTitle;
	private int height = 0;
	
	public SpacerControl(int aHeight){
		super(5);
		this.title = null;
		height = aHeight;
	}

	@Override
	public void convertView(View view) {
		// Applied as a minimum, so content can still make the row taller.
		view.setMinimumHeight(height);
	}

	@Override
	public void detachView(View detachedView) {
	}

	public void setHeight(int aHeight) {
		// The stored height is applied the next time convertView runs.
		if(aHeight != height){
			height = aHeight;
			if(tvTitle != null){
				tvTitle.setHeight(height);
			}
		}
	}

	@Override
	public boolean needFrame() {
		return false;
	}
	
}
