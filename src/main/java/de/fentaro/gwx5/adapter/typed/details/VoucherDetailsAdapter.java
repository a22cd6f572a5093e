/*
 * Shows voucher details, replacing the two raw status codes with localized words and leaving every
 * other field to the base adapter.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TitleValueControl;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.Voucher;

public class VoucherDetailsAdapter extends BaseDetailsAdapter 
{

		
	public VoucherDetailsAdapter(Context m_context, FormSchema scheme,
			String selectedId) {
		super(m_context, scheme, selectedId,null);
	}



	@Override
	public Control getListItemInDisplayMode(int type, ContentValues theData,
			Field field) {

		Control result;
		String value =theData.getAsString("value");
        String name  = field.getTitle();

        if (field.getFieldName().equals(Voucher.STATUS.name))
        {
        	// Status values other than these two codes are shown unchanged.
        	if (value.equals("STATUSOPEN"))   
        	    value = mContext.getString(R.string.open_noun);
        	else if (value.equals("STATUSCLOSED"))
        		value = mContext.getString(R.string.closed);
        	result = new TitleValueControl(type, name,value,field);
        } else {
			result = super.getListItemInDisplayMode(type, theData, field);
		}

		return result;
	}
	


}
