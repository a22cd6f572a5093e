/*
 * A FieldCategory groups a list of Fields under a title, which is either a literal string or an
 * Android string resource id; -2 marks that no resource is set. getTitle returns the string first,
 * then the resource text if the id is positive, and otherwise null.
 */
package de.fentaro.gwx5.field;

import android.content.Context;

import java.util.List;

public class FieldCategory {

	public FieldCategory() {
		this(-2, null, null);
	}

	/**
	 * Shares the field list and the address-name array with the source and does not copy the
	 * string title. Callers that need separate fields must call setFields afterwards.
	 */
	public FieldCategory(FieldCategory fieldcategory) {
		this(fieldcategory.title_resid, fieldcategory.fields, fieldcategory.address_field_names);
	}

	public FieldCategory(String title, List<Field> fields, String[] address_field_names) {
		this(-2, fields, address_field_names);
		this.title = title;
	}

	/**
	 * Stores the references as given, without copying the list or the array.
	 */
	public FieldCategory(int title_resid, List<Field> fields, String[] address_field_names) {
		this.title_resid = title_resid;
		this.fields = fields;
		this.address_field_names = address_field_names;
	}

	private int title_resid;
	private String title;
	private List<Field> fields;
	private String[] address_field_names;

	public String getTitle(Context context) {
		return title != null ? title : (title_resid > 0 ? context.getString(title_resid) : null);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * Use {@link FieldCategory#getTitle(Context)} if possible.
	 */
	@Deprecated
	public int getTitleResid() {
		return title_resid;
	}

	public List<Field> getFields() {
		return fields;
	}

	public String[] getAddressFieldNames() {
		return address_field_names;
	}

	public void setFields(List<Field> fields) {
		this.fields = fields;
	}

	@Override
	public String toString() {
		return title != null ? (title + ": " + fields) : fields.toString();
	}
}
