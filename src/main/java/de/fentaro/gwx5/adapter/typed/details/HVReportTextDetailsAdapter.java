package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.provider.entity.details.HVReportText;
import de.fentaro.gwx5.util.CursorUtility;

import java.util.ArrayList;

/**
 * Typed adapter to show details for Dossier entities of type REPORTTXT. Changes to a standard form include the
 * handling of the recipient field and the linkedTo list.
 * 
 * TODO: Doc, Tests
 * 
 */
public class HVReportTextDetailsAdapter extends BaseDetailsAdapter {

	/**
	 * Create a new instance.
	 * 
	 * @param context
	 * @param schema
	 * @param recordid
	 */
	public HVReportTextDetailsAdapter(final Context context, final FormSchema schema, final String recordid) {
		super(context, schema, recordid);
	}

	/**
	 * Overrides the method for list item creation to handle the recipient field.
	 */
	@Override
	public Control getListItemInDisplayMode(final int itemType, final ContentValues formFields, final Field field) {
		// the actual field value (to be displayed)
		final String value = formFields.getAsString("value");
		// the corresponding title (= label)
		final String title = field.getTitle();
		Control retItem;

		if (field.getFieldName().equals(HVReportText.RECIPIENT.name)) {
			/*
			 * The recipient field needs special treatment. It must not be editable via the UI but will be filled from
			 * the contacts chosen from the card view. The item therefore must be dynamically updated in the original
			 * list.
			 */

			final String recipientguid = null;

			retItem =
				new TwoRowsControl(mContext.getResources().getDrawable(R.drawable.participant_user), value, title, recipientguid, 0,
					false, itemType, field);
		} else {
			// all standard fields are handled by the parent class
			retItem = super.getListItemInDisplayMode(itemType, formFields, field);
		}
		return retItem;
	}

	/**
	 * Add data to the field RECIPIENT dynamically. Called with data from the associated contacts provider.
	 * 
	 * @param recipientData
	 */
	public void updateRecipientData(final Cursor recipientData) {
		// The cursor must not be null. A closed or empty cursor changes nothing and does not
		// trigger a refresh.
		if (!recipientData.isClosed()) {
			if (recipientData.moveToFirst()) {
				// Each row replaces the same control again, so after the loop it holds the GGUID
				// of the last row.
				do {
					final String recipientGguid = CursorUtility.getString(recipientData, Contact.GGUID.name);

					// Search the 'recipient' control block where to insert the contact
					int iPos = -1;
					// There is no break, so iPos ends at the last TwoRowsControl in the list,
					// whatever its field.
					for (final Control control : controls) {
						if (control instanceof TwoRowsControl) {
							iPos = controls.indexOf(control);
						}
					}

					// A control found at position 0 is never replaced, and -1 means none was
					// found.
					if (iPos > 0) {
						// remove the recipient field with all its content
						final TwoRowsControl old = (TwoRowsControl) getItem(iPos);
						controls.remove(iPos);

						/*
						 * Add the contact data to the list.
						 * TODO: display contacts in an own control
						 */
						final TwoRowsControl trd =
							new TwoRowsControl(old.getIconDrawable(), old.getTitle(), old.getSubtext(), recipientGguid, old.getFlag(),
								true, old.getItemType());
						// The rebuilt control keeps the icon, title, subtext, flag and item type,
						// but gets the row's GGUID and true in place of false.
						controls.add(iPos, trd);

						// force adapter to be updated.
						notifyDataSetChanged();
					}
				} while (recipientData.moveToNext());
			}
		}
	}

	/**
	 * Add data to the LinkedRecords dynamically. Called with data from the linkedobject provider.
	 * 
	 * @param linkedToData
	 * @param hvtype
	 */
	public void addLinkedToList(final Cursor linkedToData, final String hvtype) {
		if (linkedToData != null) {
			// By default the block goes right after the first control, so controls must hold at
			// least one item or addAll throws.
			int iControlPos = 1;
			final ArrayList<Control> controlList = new ArrayList<Control>();
			final ControlBlock recipientBlock = new ControlBlock(controlList);

			if (hvtype.equals("REPORTTXT_SRCOB")) {
				// The title is added only when the cursor has rows, so an empty cursor adds no
				// bare header.
				if (!linkedToData.isClosed() && linkedToData.moveToFirst()) {
					// Container for section title
					final TitleControl td = new TitleControl(mContext.getString(de.fentaro.gwx5.R.string.reported_about));

					// Add title bar
					controlList.add(td);
				}
				// For REPORTTXT_SRCOB the block is appended at the end instead. This is set even
				// when the cursor is closed or empty, and then nothing is inserted.
				iControlPos = controls.size();
			}

			if (!linkedToData.isClosed()) {
				if (linkedToData.moveToFirst()) {
					do {
						String name = null, christianname = null, compname = null;

						name = CursorUtility.getString(linkedToData, Contact.NAME.name);
						christianname = CursorUtility.getString(linkedToData, Contact.CHRISTIANNAME.name);
						compname = CursorUtility.getString(linkedToData, Contact.COMPNAME.name);
						final String color = CursorUtility.getString(linkedToData, Contact.GGUID.name);

						/*
						 * Add the contact data to the list.
						 * TODO: display contacts in an own control
						 */
						final TwoRowsControl item =
							new TwoRowsControl(mContext.getResources().getDrawable(R.drawable.participant_user), (christianname == null && name == null
								? (compname != null ? compname : "") : (christianname != null ? christianname : "") +

							(name != null ? " " + name : "")), (christianname == null && name == null ? "" : compname), color, 0,
								(color != null ? true : false), 0);

						controlList.add(item);
					} while (linkedToData.moveToNext());
				}
			}
			// Item types are computed on the new list alone, before it is merged into controls.
			recipientBlock.calculateItemTypes();
			controls.addAll(iControlPos, controlList);

			// force adapter to be updated.
			notifyDataSetChanged();
		}
	}
}
