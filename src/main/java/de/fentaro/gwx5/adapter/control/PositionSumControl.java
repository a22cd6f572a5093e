/*
 * Renders a sum row with a title, a currency amount and an optional marginal return line. The
 * constructor formats both amounts up front using the currency. convertView shows the cached
 * amount and hides the marginal return view when no text was produced. Unlike the position rows,
 * it has no level bars and no click handling.
 */
package de.fentaro.gwx5.adapter.control;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.util.GwCurrency;
import de.fentaro.gwx5.util.Utility;

public class PositionSumControl extends Control {
	
	private String pos;
	private String formattedValue;
	private String formattedMarginalReturn;
	
	public PositionSumControl(int itemType, String aPosition, String aTitle, String quantity, String aValue, Field field, GwCurrency currency, String _sumerror_title, String marginalReturn) {
		super(30);
		this.itemType = itemType;
		this.pos = aPosition;
		this.title = aTitle;
		setField(field);
		initValue(aValue);
		// The error title is the fallback: if formatCurrency throws, the amount shows this text
		// instead of a figure.
		this.formattedValue = _sumerror_title;
		this.formattedMarginalReturn = null;
		
		try {
			// A failure while formatting the marginal return keeps the sum already formatted here
			// and leaves the marginal return null, so its view is hidden.
			this.formattedValue = Utility.formatCurrency(aValue, currency);
			
			// checking marginal return field
			if (Utility.isNotEmpty(marginalReturn)) {
				this.formattedMarginalReturn = Utility.formatCurrency(marginalReturn, currency);
				// The formatted figure becomes the format argument of the marginalreturn string
				// resource.
				this.formattedMarginalReturn = XRMApplication.getAppContext().getResources().getString(R.string.marginalreturn, formattedMarginalReturn);
			}

		} catch (NumberFormatException e) {
			// do nothing
		} catch (NullPointerException e) {
		}
	}

	@Override
	public void convertView(View view) {
		TextView titleview = (TextView) view.findViewById(R.id.title);
		TextView valueview = (TextView) view.findViewById(R.id.value);
		TextView marginalreturnview = (TextView) view.findViewById(R.id.marginalreturn);
		LinearLayout layout = (LinearLayout)view.findViewById(R.id.hierarchy_color_indicator);

		
		// decrease the font size for the phone devices
		if (is_phone) {
			marginalreturnview.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
		}
		titleview.setText(getTitle());
		valueview.setText(getDisplayValue());
		
		// checking marginal return field
		if (Utility.isEmpty(formattedMarginalReturn)) {
			marginalreturnview.setVisibility(View.GONE);
		} else {
			marginalreturnview.setVisibility(View.VISIBLE);
			marginalreturnview.setText(formattedMarginalReturn);
		}
		
	}

	@Override
	protected String getDisplayValue(String value) {
		return formattedValue;
	}

	public String getPosition() {
		return pos;
	}

	@Override
	public void detachView(View detachedView) {
	}

}
