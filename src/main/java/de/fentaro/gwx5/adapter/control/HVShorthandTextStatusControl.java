/*
 * Shows a numeric status as a coloured icon and a label. The value is parsed as an integer: 0
 * selects red, 1 yellow, 2 green, and any other number red. The label comes from the status text
 * array at that index, or is the number itself when the index falls outside the array. A null
 * value leaves both views untouched, and a non-numeric one is logged without changing them.
 */
package de.fentaro.gwx5.adapter.control;

import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.util.log.XrmLogger;

public class HVShorthandTextStatusControl extends Control {

	public HVShorthandTextStatusControl(final int itemType, final String title,
			final String status,
			final int fieldType) {
		super(27);
		this.fieldType = fieldType;
		this.itemType = itemType;
		this.title = title;
		initValue(status);
	}

	@Override
	public void convertView(View convertView) {
		ImageView statusImage = (ImageView) convertView.findViewById(R.id.icon);
		TextView statusText = (TextView) convertView.findViewById(R.id.label);
		if (is_phone) {
			statusText
					.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		}

		final String v = getValue();
		if(v!=null) {
			try {
				final int status  = Integer.parseInt(v);
				
				final String[] status_texts = context.getResources().getStringArray(
					R.array.shorthand_text_status_texts);
		
				// Red is the fallback, so a status of 5 shows a red icon and, with fewer than six
				// entries in the array, the label "5".
				int imgResId = R.drawable.project_status_red;
				switch (status) {
					case 0:
						imgResId = R.drawable.project_status_red;
						break;
					case 1:
						imgResId = R.drawable.project_status_yellow;
						break;
					case 2:
						imgResId = R.drawable.project_status_green;
						break;
					default:
						break;
				}
				statusImage.setImageResource(imgResId);
		
				if (status >= 0 && status < status_texts.length) {
					statusText.setText(status_texts[status]);
				} else {
					statusText.setText(String.valueOf(status));
				}
			} catch (NumberFormatException e) {
				XrmLogger.logger().e("", e);
			}
		}
	}

	@Override
	public void detachView(View view) {
	}

}
