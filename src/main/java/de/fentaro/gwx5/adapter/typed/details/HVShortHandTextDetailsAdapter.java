package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.DossierCursorAdapter;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.HVShorthandTextStatusControl;
import de.fentaro.gwx5.adapter.control.ObjectDetailsLinkControl;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.provider.entity.details.HVShorthandText;
import de.fentaro.gwx5.util.CursorUtility;

/**
 * Typed adapter to show details for Dossier entities of type HVShorthandText. Changes to a standard form include the
 * handling of the status field and the linkedTo list.
 * 
 * TODO: Doc, Tests
 * 
 */
public class HVShortHandTextDetailsAdapter extends BaseDetailsAdapter {

	/**
	 * Create a new instance.
	 * 
	 * @param context
	 * @param schema
	 * @param recordid
	 */
	public HVShortHandTextDetailsAdapter(final Context context, final FormSchema schema, final String recordid) {
		super(context, schema, recordid);
	}

	/**
	 * Overridden to deal with the status field that has to be displayed only.
	 */
	@Override
	public Control getListItemInDisplayMode(final int itemType, final ContentValues formFields, final Field field) {
		// the current value    ( to be displayed )
		final String value = formFields.getAsString("value");
		// the corresponding title ( = label )
		final String title = field.getTitle();
		Control retItem;

		// are we dealing with the status field?
		if (field.getFieldName().equals(HVShorthandText.STATUS.name)) {
			/*
			 * Display the value only of the status field
			 * TODO: check if right value set
			 */

			retItem = new HVShorthandTextStatusControl(itemType, title, value, field.getType());
		} else {
			// all standard fields are handled by the parent class
			retItem = super.getListItemInDisplayMode(itemType, formFields, field);
		}
		return retItem;
	}

	/**
	 * Add dynamically data to the LinkedRecords. Called with data from the linkedobject provider.
	 * 
	 * @param linkedToData
	 */
	public void addLinkedToList(final Cursor linkedToData) {
		if (linkedToData != null) {
			// The title and rows are added only when the cursor has rows, but the adapter is
			// refreshed either way.
			if (!linkedToData.isClosed() && linkedToData.moveToFirst()) {
				// This block wraps the whole controls list, so calculateItemTypes runs over every
				// control, old and new.
				final ControlBlock recipientBlock = new ControlBlock(controls);

				// Container for section title
				final TitleControl td = new TitleControl(mContext.getString(de.fentaro.gwx5.R.string.system_created_links));

				// Add title bar
				controls.add(td);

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

						(name != null ? " " + name : "")), (christianname == null && name == null ? "" : compname), color, 0, (color != null
							? true : false), 0);

					controls.add(item);

				} while (linkedToData.moveToNext());

				recipientBlock.calculateItemTypes();
			}

			// force adapter to be updated.
			notifyDataSetChanged();
		}
	}

	/**
	 * Transfer the primary object relevant for this shorthand text into the PrimaryObject field.
	 * 
	 * @param PrimaryObject
	 *            reference of the primary (/ main / common) object the event is related to.
	 * @param PrimaryObjectType
	 *            type of the primary (/ main / common) object the event is related to.
	 */
	public void setPrimaryObject(final String PrimaryObject, final String PrimaryObjectType) {
		// PrimaryObjectType must be non-null and non-empty, because it is dereferenced below and
		// charAt(0) is read for unknown types.
		Drawable iconDraw = null;
		String name = "", hvtype = "";

		// lookup the position of the field within the list of visible
		// fields and get the current name
		int iPos = -1;

		final Integer iconResourceID = DossierCursorAdapter.getIconResIdForObjectType(PrimaryObjectType);
		// TODO: correct fallback icon.
		iconDraw = mContext.getResources().getDrawable(iconResourceID != null ? iconResourceID : R.drawable.objtype_document);

		// Only the first normal field named PRIMARYOBJECT counts. Its displayed value is kept as
		// the name, while the reference and type come from the arguments.
		for (final Control control : controls) {
			if (control != null && control.getField() != null) {
				if (control.getField().getFieldName().equals(HVShorthandText.PRIMARYOBJECT.name)) {
					// normal field
					if (control.getField().isNormalField()) {
						iPos = controls.indexOf(control);
						name = control.getValue();
						break;
					}
				}
			}
		}

		// Known types map to localized labels, matched case-insensitively.
		if (PrimaryObjectType.equalsIgnoreCase("PROJECT")) {
			hvtype = mContext.getString(de.fentaro.gwx5.R.string.project);
		} else if (PrimaryObjectType.equalsIgnoreCase("APPOINTMENT")) {
			hvtype = mContext.getString(de.fentaro.gwx5.R.string.appointment);
		} else if (PrimaryObjectType.equalsIgnoreCase("GWPHONECALL")) {
			hvtype = mContext.getString(de.fentaro.gwx5.R.string.phonecall);
		} else if (PrimaryObjectType.equalsIgnoreCase("ADDRESS")) {
			hvtype = mContext.getString(de.fentaro.gwx5.R.string.contact);
		} else {
			// Any other type is shown capitalized, for example "OPPORTUNITY" becomes
			// "Opportunity".
			hvtype = Character.toUpperCase(PrimaryObjectType.charAt(0)) + PrimaryObjectType.substring(1).toLowerCase();
		}

		// the link control stands for the primary object of the shorthand text
		final Control item = new ObjectDetailsLinkControl(iconDraw, name, hvtype, PrimaryObject, PrimaryObjectType, 1);

		// make sure that there existed before a valid main object reference
		if (iPos >= 0) {
			// change the main object directly within the current list,
			// write into the list again
			controls.remove(iPos);
			controls.add(iPos, item);
		}
		notifyDataSetChanged();
	}
}
