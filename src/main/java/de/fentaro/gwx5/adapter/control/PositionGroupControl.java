/*
 * Renders a group header row in a position hierarchy. It hides every indicator bar and then
 * re-shows one per level above the first. The title is shown only when it is non-empty, and it
 * turns blue and tappable when the inherited click rules allow editing.
 */
package de.fentaro.gwx5.adapter.control;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.util.Utility;

public class PositionGroupControl extends PositionControl {
	protected Boolean isFirstInGroup;
	
	public PositionGroupControl(int itemType, int level, String aTitle, String value, Field field, Boolean isFirstInGroup, Gguid gguid, BaseEntityORM parentObject) {
		super(29, level, gguid, parentObject);
		this.itemType = itemType;
		this.title = aTitle;
		this.isFirstInGroup = isFirstInGroup;
		setField(field);
		initValue(value);

	}

	@Override
	public void convertView(View view) {
		TextView title = (TextView) view.findViewById(R.id.title);
		LinearLayout subgroup_color_bar = (LinearLayout)view.findViewById(R.id.hierarchy_color_indicator);
		if (is_phone) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
		}

		// Every bar is hidden first so that bars shown by an earlier binding of this view do not
		// stay visible.
		for (int j = 0; j < subgroup_color_bar.getChildCount(); j++) {
			subgroup_color_bar.getChildAt(j).setVisibility(View.GONE);
		}

		// make all left indicators up to level visible
		for (int i = 1; i < level; i++) {
			if (subgroup_color_bar.getChildCount() > i - 1) {
				subgroup_color_bar.getChildAt(i - 1).setVisibility(View.VISIBLE);
			}
		}
		if (Utility.isEmpty(getTitle())) {
			title.setVisibility(View.GONE);
		} else {
			title.setVisibility(View.VISIBLE);
			title.setText(getTitle());	
		}
		// Only clickable rows get the blue title and the listener that opens the edit layer.
		if (isClickable()) {
			title.setTextColor(context.getResources().getColor(R.color.clickable_blue));
			view.setOnClickListener(createClickListener());
		}
	}

	@Override
	protected ObjectType getOpportunityPositionObjectType() {
		return ObjectType.objectTypeOpportunityPositionGroup;
	}
	
}
