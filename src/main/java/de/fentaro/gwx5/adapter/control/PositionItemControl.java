/*
 * Renders one position line with its title, quantity, discount and amount. All text is formatted
 * once in the constructor and cached. convertView then only resets the level indicator bars,
 * copies the cached strings into the views and, when the base click rules allow, colours the title
 * and amount blue and attaches the edit listener.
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
import de.fentaro.gwx5.interfaces.IResources;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.util.GwCurrency;
import de.fentaro.gwx5.util.Utility;

public class PositionItemControl extends PositionControl {
	
	private String quantityString;
	private String discountString;
	private String formattedValue;
	protected ServerCalls serverCalls = ServerCalls.getInstance();

	
	public PositionItemControl(int itemType, int level, String aTitle, String quantity, String qUnit, String aValue, IResources resources, String discount, String discountAbsolute, GwCurrency currency, Field field, Gguid gguid, BaseEntityORM parentObject) {
		super(23, level, gguid, parentObject);
		this.itemType = itemType;
		this.title = aTitle;
		// The quantity is formatted and joined to its unit with a space, so quantity "2" with unit
		// "pcs" becomes the formatted quantity followed by " pcs". With no unit only the quantity
		// appears. An empty quantity gives an empty string even when a unit is present.
		this.quantityString = Utility.isNotEmpty(quantity) ? Utility.formatQuantity(quantity) + (Utility.isNotEmpty(qUnit) ? " " + qUnit : "") : "";
		this.discountString = Utility.formatDiscount(resources, discount, discountAbsolute, currency);
		// Preset to empty so that a NumberFormatException from formatCurrency leaves an empty
		// amount rather than null.
		this.formattedValue = "";
		try {
			this.formattedValue = Utility.formatCurrency(aValue, currency);		
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
		setField(field);
		// initValue still receives the raw value; the shown text comes from formattedValue through
		// the getDisplayValue override.
		initValue(aValue);
		
		
	}

	@Override
	public void convertView(View view) {
		TextView title = (TextView) view.findViewById(R.id.title);
		TextView quantity = (TextView) view.findViewById(R.id.quantity);
		TextView value = (TextView) view.findViewById(R.id.value);
		TextView discount = (TextView) view.findViewById(R.id.discount);
		LinearLayout subgroup_color_bar = (LinearLayout)view.findViewById(R.id.hierarchy_color_indicator);
		if (is_phone) {
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			quantity.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
			value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
			discount.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		}

		// Each bar's visibility and padding are reset before the bars for level minus one are
		// shown again.
		for (int j = 0; j < subgroup_color_bar.getChildCount(); j++) {
			subgroup_color_bar.getChildAt(j).setVisibility(View.GONE);
			subgroup_color_bar.getChildAt(j).setPadding(0, 0, 0, 0);
		}

		// make all left indicators up to level visible 
		for (int i = 1; i < level; i++) {
			if (subgroup_color_bar.getChildCount() > i - 1) {
				subgroup_color_bar.getChildAt(i - 1).setVisibility(View.VISIBLE);
			}
		}
		discount.setText(discountString);
		title.setText(getTitle());
		// The quantity view shows the quantity-and-unit string from getTitle2.
		quantity.setText(getTitle2());
		value.setText(getDisplayValue());
		
		if (isClickable()) {
			title.setTextColor(context.getResources().getColor(R.color.clickable_blue));
			value.setTextColor(context.getResources().getColor(R.color.clickable_blue));
			view.setOnClickListener(createClickListener());
		}		
	}


	public String getTitle2() {
		return quantityString;
	}
	
	@Override
	protected String getDisplayValue(String value) {
		return formattedValue;
	}
	
	@Override
	protected ObjectType getOpportunityPositionObjectType() {
		return ObjectType.objectTypeOpportunityPosition;
	}
	
}
