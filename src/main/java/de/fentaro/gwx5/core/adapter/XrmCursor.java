/*
 * holds a schema that maps field names to type names, plus a list of rows that iterates in
 * insertion order. fields must be declared with addField before rows are filled, because
 * XrmCursorRow.put calls checkFieldName, which throws Defect for any undeclared name. names and
 * types are upper-cased on entry and lookups upper-case their argument, so "Name" and "NAME" are
 * the same field.
 */
package de.fentaro.gwx5.core.adapter;

import android.annotation.SuppressLint;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.DatabaseField;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * a cursor of typed rows; field names are stored in upper case
 * 
 */
@SuppressLint("DefaultLocale")
public class XrmCursor implements Iterable<XrmCursorRow> {
	
	private Map<String,String> fields = new HashMap<>();
	private ArrayList<XrmCursorRow> rows = new ArrayList<>();
	
	/**
	 * the gwx-5 entity for this cursor
	 */
	public final ProviderEntity providerEntity;
	
	public XrmCursor(ProviderEntity providerEntity) {
		this.providerEntity = providerEntity;
	}
	
	public void addField(String name, String type) {
		fields.put(name.toUpperCase(), type.toUpperCase());
	}

	public void addField(DatabaseField databaseField) {
		fields.put(databaseField.name.toUpperCase(), databaseField.type.toUpperCase());
	}

	/**
	 * the row is added as given; its values are not checked here.
	 */
	public void addRow(XrmCursorRow row) {
		rows.add(row);
	}
	
	public int getRowCount() {
		return rows.size();
	}
	
	public Iterator<XrmCursorRow> iterator() {
		return rows.iterator();
	}
	
	public boolean isField(String fieldname) {
		return fields.containsKey(fieldname.toUpperCase());
	}

	public String fieldType(String fieldname) {
		// returns null for an undeclared field.
		return fields.get(fieldname.toUpperCase());	
	}

	public Integer getFieldCount() {
		return fields.size();
	}

	public void checkFieldName(String fieldName) {
		if (!isField(fieldName)) {
			throw new Defect("wrong field type: "+fieldName);
		}
	}

}
