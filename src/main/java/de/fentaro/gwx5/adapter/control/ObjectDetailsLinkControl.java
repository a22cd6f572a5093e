package de.fentaro.gwx5.adapter.control;

import android.graphics.drawable.Drawable;

/**
 * Control for displaying object details links. This type is used 
 * in forms to link to object detail pages.
 *  
 *
 */
public class ObjectDetailsLinkControl extends TwoRowsControl {

	private String objectType;
	
	/**
	 * Constructor.
	 * 
	 * @param thumbnail thumbnail
	 * @param title title
	 * @param subtitle subtitle
	 * @param gguid target object GGUID
	 * @param type target object type
	 * @param controlType item type
	 * 
	 */
	public ObjectDetailsLinkControl(Drawable thumbnail, String title, String subtitle, String gguid, String type, int controlType) {
		// Only the target gguid goes to the superclass. The target type is kept here for
		// getObjectType.
		super(thumbnail, title, subtitle, gguid, -1, true, controlType);
		objectType = type;
	}
	/**
	 * @return target object type
	 */
	public String getObjectType() {
		return objectType;
	}
}
