package de.fentaro.json;

/**
 * JSON array with org.json's members; the Android platform's org.json.JSONArray does the parsing
 * and writing. Nested objects and arrays come back as de.fentaro.json types; get throws the checked
 * {@link JSONException}.
 */
public class JSONArray {

	private final org.json.JSONArray json;

	public JSONArray() {
		json = new org.json.JSONArray();
	}

	public JSONArray(String source) throws JSONException {
		try {
			json = new org.json.JSONArray(source);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		} catch (NullPointerException e) {
			throw new JSONException("null source");
		}
	}

	JSONArray(org.json.JSONArray json) {
		this.json = json;
	}

	/** The org.json array this wraps. */
	org.json.JSONArray unwrapped() {
		return json;
	}

	public int length() {
		return json.length();
	}

	public JSONArray put(Object value) {
		json.put(JSONObject.unwrap(value));
		return this;
	}

	public JSONObject getJSONObject(int index) throws JSONException {
		try {
			return new JSONObject(json.getJSONObject(index));
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public String getString(int index) throws JSONException {
		try {
			return json.getString(index);
		} catch (org.json.JSONException e) {
			throw new JSONException(e.getMessage());
		}
	}

	public JSONObject optJSONObject(int index) {
		org.json.JSONObject object = json.optJSONObject(index);
		return object == null ? null : new JSONObject(object);
	}

	@Override
	public String toString() {
		return json.toString();
	}
}
