/*
 * A RadioGroupField is a Field fixed to TYPE_RADIO_BTN_GROUP that also holds two resource ids, one
 * for an array of values and one for an array of titles. setSchemaData never changes its type
 * code, because radio groups are excluded there. The copy constructor copies the base settings
 * through Field's own copy constructor and then the two ids.
 */
package de.fentaro.gwx5.field;

import de.fentaro.gwx5.provider.entity.DatabaseField;

public class RadioGroupField extends Field {
	private int titleArrayResId, valueArrayResId;

	public RadioGroupField(DatabaseField dbField, boolean editable, boolean alwaysVisible, int valueArrayResId,
			int titleArrayResId) {
		this(dbField.name, editable, alwaysVisible, valueArrayResId, titleArrayResId);

	}

	public RadioGroupField(String fieldName, boolean editable, boolean alwaysVisible, int valueArrayResId,
			int titleArrayResId) {
		// The four-argument Field constructor leaves contact-person edit enabled and new-mode edit
		// off.
		super(fieldName, TYPE_RADIO_BTN_GROUP, editable, alwaysVisible);
		this.valueArrayResId = valueArrayResId;
		this.titleArrayResId = titleArrayResId;
	}

	public RadioGroupField(RadioGroupField field) {
		super(field);
		this.valueArrayResId = field.valueArrayResId;
		this.titleArrayResId = field.titleArrayResId;
	}

	public int getValueArrayResId() {
		return valueArrayResId;
	}

	public int getTitleArrayResId() {
		return titleArrayResId;
	}

	public void setValueArrayResId(int valueArrayResId) {
		this.valueArrayResId = valueArrayResId;
	}

	public void setTitleArrayResId(int titleArrayResId) {
		this.titleArrayResId = titleArrayResId;
	}

}
