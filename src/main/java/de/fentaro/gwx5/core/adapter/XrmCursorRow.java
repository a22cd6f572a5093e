/*
 * one row of an XrmCursor, storing its values in a private XrmBundle. every put first asks the
 * cursor to validate the name, then upper-cases the key so the bundle key matches the upper-cased
 * field name. the getters only upper-case and delegate, so reading an undeclared name returns the
 * default instead of throwing. the value's Java type is not compared with the type string from
 * addField; the bundle records the type of the put overload used.
 */
package de.fentaro.gwx5.core.adapter;

import android.annotation.SuppressLint;

import de.fentaro.gwx5.core.entity.Gguid;

/**
 * one row in {@link XrmCursor}; only fields known to the cursor may be put
 * 
 */
@SuppressLint("DefaultLocale")
public class XrmCursorRow {
	
	private XrmBundle bundle = new XrmBundle();

	private final XrmCursor cursor;

	public XrmCursorRow(XrmCursor cursor) {
		this.cursor = cursor;
	}

	public XrmCursorRow put(String key, String value) {
		// example: after cursor.addField("name", "string"), put("Name", "x") stores under NAME and
		// getString("name") returns "x", while put("other", 1) throws Defect before anything is
		// stored.
		cursor.checkFieldName(key);
		key = key.toUpperCase();
		bundle.put(key, value);
		return this;
	}
	
	public XrmCursorRow put(String key, int value) {
		cursor.checkFieldName(key);
		key = key.toUpperCase();
		bundle.put(key, value);
		return this;
	}
	public XrmCursorRow put(String key, boolean value) {
		cursor.checkFieldName(key);
		key = key.toUpperCase();
		bundle.put(key, value);
		return this;
	}
	public XrmCursorRow put(String key, double value) {
		cursor.checkFieldName(key);
		key = key.toUpperCase();
		bundle.put(key, value);
		return this;
	}
	public XrmCursorRow put(String key, Gguid value) {
		cursor.checkFieldName(key);
		key = key.toUpperCase();
		bundle.put(key, value);
		return this;
	}

	public String getString(String key) {
		return getString(key,"");
	}

	public String getString(String key, String defaultValue) {
		key = key.toUpperCase();
		return bundle.getString(key, defaultValue);
	}

	public int getInt(String key) {
		return getInt(key,0);
	}
	public int getInt(String key, int defaultValue) {
		key = key.toUpperCase();
		return bundle.getInt(key, defaultValue);
	}
	public boolean getBoolean(String key) {
		return getBoolean(key,false);
	}
	public boolean getBoolean(String key, boolean defaultValue) {
		key = key.toUpperCase();
		return bundle.getBoolean(key, defaultValue);
	}

	public Gguid getGguid(String key) {
		return getGguid(key,Gguid.nullGguid);
	}
		
		public Gguid getGguid(String key, Gguid defaultValue) {
			key = key.toUpperCase();
			return bundle.getGguid(key, defaultValue);
		}

	public double getDouble(String key) {
		return getDouble(key,0);
	}
	public double getDouble(String key, double defaultValue) {
		key = key.toUpperCase();
		return bundle.getDouble(key, defaultValue);
	}

}
