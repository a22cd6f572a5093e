// Stand-in for the CRM server: not the real product. JSON helpers of the stand-in CRM server.
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Locale;
import java.util.Map;

final class Json {

	private Json() {
	}

	/** The value as text (numbers and booleans too), null when missing or JSON null. */
	static String str(JsonObject o, String key) {
		JsonElement e = o == null ? null : o.get(key);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	/** Member by name, ignoring case. */
	static JsonElement get(JsonObject o, String key) {
		if (o == null)
			return null;
		JsonElement e = o.get(key);
		if (e != null)
			return e;
		for (Map.Entry<String, JsonElement> m : o.entrySet())
			if (m.getKey().equalsIgnoreCase(key))
				return m.getValue();
		return null;
	}

	static String strCI(JsonObject o, String key) {
		JsonElement e = get(o, key);
		return e == null || !e.isJsonPrimitive() ? null : e.getAsString();
	}

	/** GGUID as stored: no 0x, uppercase. */
	static String gguid(String s) {
		if (s == null)
			return null;
		s = s.trim();
		if (s.startsWith("0x") || s.startsWith("0X"))
			s = s.substring(2);
		return s.toUpperCase(Locale.ROOT);
	}

	static boolean isGguid(String s) {
		return s != null && gguid(s).matches("[0-9A-F]{32}");
	}

	static double num(JsonElement e, double def) {
		if (e == null || !e.isJsonPrimitive())
			return def;
		try {
			return e.getAsDouble();
		} catch (NumberFormatException x) {
			return def;
		}
	}

	static boolean blank(JsonElement e) {
		return e == null || e.isJsonNull() || e.isJsonPrimitive() && e.getAsJsonPrimitive().isString() && e.getAsString().isEmpty();
	}
}
