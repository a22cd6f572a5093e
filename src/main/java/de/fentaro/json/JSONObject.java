/*
 * Wraps a platform org.json.JSONObject and turns each org.json.JSONException into this package's
 * JSONException. Nested values cross the boundary through wrap and unwrap: values read out are
 * wrapped in this package's types, and values put in are unwrapped so the platform object holds
 * only its own types. The package-private constructor and unwrapped() let JSONArray share the same
 * underlying objects.
 */
package de.fentaro.json;

import java.util.Iterator;

/**
 * JSON object with org.json's members; the Android platform's org.json.JSONObject does the parsing
 * and writing (with its leniency: getString on numbers, getBoolean on "true", getInt on "123").
 * Nested objects and arrays come back as de.fentaro.json types; get and put throw the checked
 * {@link JSONException}.
 */
public class JSONObject {

	/**
	 * The platform's own sentinel, so a value read through this class can be compared with it by
	 * ==.
	 */
	public static final Object NULL = org.json.JSONObject.NULL;

	private final org.json.JSONObject json;

	public JSONObject() {
		json = new org.json.JSONObject();
	}

	/**
	 * Any NullPointerException raised while parsing is reported as a JSONException, so callers
	 * handle one checked exception for a bad source.
	 */
	public JSONObject(String source) throws JSONException {
		try {
			json = new org.json.JSONObject(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		} catch (NullPointerException e) {
			throw new JSONException("null source");
		}
	}

	/**
	 * Keeps the given object rather than copying it, so changes through either one are seen by
	 * both.
	 */
	JSONObject(org.json.JSONObject json) {
		this.json = json;
	}

	/** The org.json object this wraps. */
	org.json.JSONObject unwrapped() {
		return json;
	}

	/**
	 * Turns platform objects and arrays into this package's wrappers and returns other values
	 * unchanged. For example, remove on a key holding an object returns a JSONObject over that
	 * same platform object.
	 */
	static Object wrap(Object value) {
		if (value instanceof org.json.JSONObject) {
			return new JSONObject((org.json.JSONObject) value);
		}
		if (value instanceof org.json.JSONArray) {
			return new JSONArray((org.json.JSONArray) value);
		}
		return value;
	}

	/**
	 * The inverse of wrap. put(String, Object) and JSONArray.put use it so nested values are
	 * stored as platform objects and written out as JSON.
	 */
	static Object unwrap(Object value) {
		if (value instanceof JSONObject) {
			return ((JSONObject) value).json;
		}
		if (value instanceof JSONArray) {
			return ((JSONArray) value).unwrapped();
		}
		return value;
	}

	@SuppressWarnings("unchecked")
	public Iterator<String> keys() {
		// The iterator comes straight from the wrapped object.
		return json.keys();
	}

	public Object remove(String name) {
		// Returns the removed value, wrapped, or null when the key is absent.
		return wrap(json.remove(name));
	}

	public boolean has(String name) {
		return json.has(name);
	}

	public boolean isNull(String name) {
		return json.isNull(name);
	}

	public JSONObject put(String name, boolean value) throws JSONException {
		try {
			json.put(name, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	/**
	 * The platform rejects NaN and infinite values with an exception, which arrives here as a
	 * JSONException.
	 */
	public JSONObject put(String name, double value) throws JSONException {
		try {
			json.put(name, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	public JSONObject put(String name, int value) throws JSONException {
		try {
			json.put(name, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	public JSONObject put(String name, long value) throws JSONException {
		try {
			json.put(name, value);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	public JSONObject put(String name, Object value) throws JSONException {
		try {
			// On the platform, a null value removes the key instead of storing JSON null. Use NULL
			// to store an explicit null.
			json.put(name, unwrap(value));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
		return this;
	}

	public boolean getBoolean(String name) throws JSONException {
		try {
			return json.getBoolean(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public int getInt(String name) throws JSONException {
		try {
			return json.getInt(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public String getString(String name) throws JSONException {
		try {
			return json.getString(name);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONArray getJSONArray(String name) throws JSONException {
		try {
			// The returned array wraps the same platform array, so changes made through it show in
			// this object.
			return new JSONArray(json.getJSONArray(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONObject getJSONObject(String name) throws JSONException {
		try {
			return new JSONObject(json.getJSONObject(name));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public boolean optBoolean(String name) {
		// False when the key is missing or its value cannot be read as a boolean.
		return json.optBoolean(name);
	}

	public boolean optBoolean(String name, boolean fallback) {
		return json.optBoolean(name, fallback);
	}

	public double optDouble(String name, double fallback) {
		return json.optDouble(name, fallback);
	}

	public int optInt(String name, int fallback) {
		return json.optInt(name, fallback);
	}

	public String optString(String name) {
		// For a missing key this returns the platform's default string, not null, unlike
		// optJSONObject.
		return json.optString(name);
	}

	public String optString(String name, String fallback) {
		return json.optString(name, fallback);
	}

	public JSONArray optJSONArray(String name) {
		// Null when the key is missing or holds something other than an array. The same holds for
		// optJSONObject.
		org.json.JSONArray array = json.optJSONArray(name);
		return array == null ? null : new JSONArray(array);
	}

	public JSONObject optJSONObject(String name) {
		org.json.JSONObject object = json.optJSONObject(name);
		return object == null ? null : new JSONObject(object);
	}

	@Override
	public String toString() {
		// Written by the platform as compact JSON.
		return json.toString();
	}
}
