/*
 * Plain mutable holder for one list row's text and image views plus the item's identifier, name,
 * type and a flag.
 */
package de.fentaro.gwx5.adapter;

import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.core.entity.GguidOrAll;

public class BaseListViewHolder {
	
	public TextView text;
	
	public ImageView icon;
	public ImageView arrow;
	
	public GguidOrAll gguid;
	public String name;
	
	public int itemType;
	public TextView subText;
	public TextView plusInfo;
	
	public boolean decisionFlag;

}
