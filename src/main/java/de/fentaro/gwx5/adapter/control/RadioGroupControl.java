/*
 * Edits a numeric choice through a radio group. convertView builds one RadioButton per title from
 * the field's title and value arrays and checks the button whose value equals the parsed current
 * value. A listener writes the chosen value back. detachView removes the listener and the buttons
 * so the group can be rebuilt.
 */
package de.fentaro.gwx5.adapter.control;

import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.RadioGroupField;
import de.fentaro.gwx5.util.log.XrmLogger;

public class RadioGroupControl extends Control {
	
	/**
	 * Filled in convertView; the listener indexes it by button id minus 100.
	 */
	int[] values;

	public RadioGroupControl(int itemType, String aTitle, String value, Field field) {
		super(12);
		this.title = aTitle;
		this.itemType = itemType;
		setField(field);
		initValue(value);
		
	}

	@Override
	public void convertView(View view) {
		RadioGroup group = (RadioGroup)view.findViewById(R.id.radiogroup);
		RadioGroupField rgf = (RadioGroupField)getField();
		String[] titles = view.getResources().getStringArray(rgf.getTitleArrayResId());
		values = view.getResources().getIntArray(rgf.getValueArrayResId());

		// Stays -1 when the value is null or not an integer, and then matches a button only if the
		// value array contains -1.
		int state=-1;
		if (getValue() != null) {
			String type = getValue();
			try {
				state = Integer.parseInt(type);
			} catch (NumberFormatException e) {
				XrmLogger.logger().e(""+e);
			}
		}

		int id;
		int selected_id = -1;
		for (id=0; id<titles.length; id++) {
			RadioButton rb = new RadioButton(view.getContext());
			RadioGroup.LayoutParams params = new RadioGroup.LayoutParams(RadioGroup.LayoutParams.MATCH_PARENT, RadioGroup.LayoutParams.WRAP_CONTENT);
			rb.setLayoutParams(params);		
			rb.setText(titles[id]);
			rb.setTextColor(0xff000000);
			// Ids start at 100, so the button for index 2 gets id 102, which the listener maps
			// back to values[2].
			rb.setId(100+id);
			group.addView(rb);
			
			if (state == values[id]) {
				selected_id = 100+id;
			}
		}
		// With selected_id -1, check clears the selection.
		group.check(selected_id);
	 
		
		// The listener is attached after check, so the initial selection does not call setValue.
		group.setOnCheckedChangeListener(checkListener );		

	}

	
	private RadioGroup.OnCheckedChangeListener checkListener = new RadioGroup.OnCheckedChangeListener() {
		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			setValue(""+values[checkedId-100]);
		}	
	};

	@Override
	public void detachView(View view) {
		// The listener is removed first so that removing the buttons and clearing the check do not
		// call setValue.
		RadioGroup group = (RadioGroup)view.findViewById(R.id.radiogroup);
		group.setOnCheckedChangeListener(null);
		group.removeAllViews();
		group.clearCheck();
	}
	
	@Override
	protected boolean isInEditMode() {
		return true;
	}

}
