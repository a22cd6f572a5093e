package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TitleValueControlWithArrow;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.provider.entity.details.HVTransactionVolume;
import de.fentaro.gwx5.util.CursorUtility;

/**
 * Typed adapter to show details for Dossier entities of type HVTransactionVolume. Changes to a standard form include
 * the handling of the CUSTOMER and PARTNER fields.
 * 
 * TODO: Doc, Tests
 * 
 */
public class HVTransactionVolumeDetailsAdapter extends BaseDetailsAdapter {

	/**
	 * Create a new instance.
	 * 
	 * @param context
	 * @param schema
	 * @param recordid
	 * @param defaultCurrencyNat
	 */
	public HVTransactionVolumeDetailsAdapter(Context context, FormSchema schema, String recordid, final String defaultCurrencyNat) {
		super(context, schema, recordid);
		// The default currency is set only after the base constructor has run.
		super.setDefaultCurrencyNat(defaultCurrencyNat);
	}

	/**
	 * Handle the fields CUSTOMER and PARTNER to make them clickable.
	 */
	@Override
	public Control getListItemInDisplayMode(int itemType, ContentValues formFields, Field field) {
		// the actual field value (to be displayed)
		final String value = formFields.getAsString("value");
		// the corresponding title (= label)
		final String title = field.getTitle();
		Control retItem;

		if (field.getFieldName().equals(HVTransactionVolume.CUSTOMER.name) || field.getFieldName().equals(HVTransactionVolume.PARTNER.name)) {
			// customer, partner fields are clickable
			retItem = new TitleValueControlWithArrow(itemType, title, value, field, field.getType(), false, null);
		} else {
			// all other standard fields are handled by the parent class
			retItem = super.getListItemInDisplayMode(itemType, formFields, field);
		}

		return retItem;
	}

	/**
	 * Dynamic update of partner contact information to the LinkedRecords. Called with data from the associated contacts
	 * provider.
	 * 
	 * @param contactData
	 * @param hvtype
	 */
	public void updateData(Cursor contactData, final String hvtype) {
		String identifier;
		// The cursor must not be null. A closed or empty cursor changes nothing.
		if (!contactData.isClosed()) {
			if (contactData.moveToFirst()) {
				do {
					// Each row replaces the same matching control again, so the last row's GGUID
					// is the one that stays.
					identifier = CursorUtility.getString(contactData, Contact.GGUID.name);

					int iControlPos = -1;

					// Search right linked record block where to ask
					for (Control control : controls) {
						if (control instanceof TitleValueControlWithArrow) {

							// Fill Customer Block
							if (hvtype.equals("TRSVOLCUSTOMER")) {
								// The match also requires a normal field, and the first hit ends
								// the search.
								if ((control.getField().getFieldName().equals(HVTransactionVolume.CUSTOMER.name) && control.getField().isNormalField())) {
									iControlPos = controls.indexOf(control);
									break;
								}
							} else {
								if (hvtype.equals("TRSVOLPARTNER")) {
									if ((control.getField().isNormalField() && control.getField().getFieldName().equals(HVTransactionVolume.PARTNER.name))) {
										iControlPos = controls.indexOf(control);
										break;
									}
								}
							}
						}
					}

					if (iControlPos > -1) {
						// remove the recipient field from list.
						final TitleValueControlWithArrow old = (TitleValueControlWithArrow) getItem(iControlPos);
						controls.remove(iControlPos);

						// Item type, title, value, field and field type are carried over. Only the
						// flag and identifier change.
						final TitleValueControlWithArrow tvd = new TitleValueControlWithArrow(old.getItemType(), old.getTitle(), old.getValue(), old.getField(), old
								.getFieldType(), true, identifier);
						controls.add(iControlPos, tvd);

						// force adapter to be updated.
						notifyDataSetChanged();
					}
				} while (contactData.moveToNext());
			}
		}
	}
}
