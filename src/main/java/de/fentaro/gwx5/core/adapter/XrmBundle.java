/*
 * stores typed values under string keys and returns them through typed getters. each put overload
 * writes the value into values and the boxed class name into types under the same key, so a later
 * put of another type replaces both. each getter reads the recorded name back and throws Defect
 * when it names another class. a key that is absent or holds null yields the getter's default, so
 * the one-argument getters give "", 0, false, 0.0 or nullGguid.
 */
package de.fentaro.gwx5.core.adapter;

import android.annotation.SuppressLint;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.core.entity.Gguid;

import java.util.HashMap;
import java.util.Map;

/**
 * the string-bundle-replacement for {@link XrmCursor}
 * 
 */
@SuppressLint("DefaultLocale")
public class XrmBundle {

	/**
	 * keys are matched exactly, case included; XrmCursorRow upper-cases them before they reach
	 * this map.
	 */
	private Map<String, Object> values = new HashMap<>();
	/**
	 * holds class names from getName(), such as java.lang.Integer, which the getters compare as
	 * strings.
	 */
	private Map<String, String> types = new HashMap<>();

	public XrmBundle put(String key, String value) {
		values.put(key, value);
		types.put(key, String.class.getName());
		return this;
	}
	
	public XrmBundle put(String key, int value) {
		values.put(key, value);
		types.put(key, Integer.class.getName());
		return this;
	}
	public XrmBundle put(String key, boolean value) {
		values.put(key, value);
		types.put(key, Boolean.class.getName());
		return this;
	}
	public XrmBundle put(String key, double value) {
		values.put(key, value);
		types.put(key, Double.class.getName());
		return this;
	}
	public XrmBundle put(String key, Gguid value) {
		values.put(key, value);
		types.put(key, Gguid.class.getName());
		return this;
	}

	public String getString(String key) {
		return getString(key,"");
	}

	public String getString(String key, String defaultValue) {
		String result = defaultValue;
		// example: after put("n", 5), getString("n") throws Defect, while getString("x", "d")
		// returns "d"; a String put as null also returns the default.
		if (types.containsKey(key) && values.get(key)!=null) {
			if (!String.class.getName().equals(types.get(key)))
				throw new Defect();
			result = (String) values.get(key);
		}
		return result;
	}

	public int getInt(String key) {
		return getInt(key,0);
	}
	public int getInt(String key, int defaultValue) {
		int result = defaultValue;
		if (types.containsKey(key)&& values.get(key)!=null) {
			if (!Integer.class.getName().equals(types.get(key)))
				throw new Defect();
			result = (Integer) values.get(key);
		}
		return result;
	}
	public boolean getBoolean(String key) {
		return getBoolean(key,false);
	}
	public boolean getBoolean(String key, boolean defaultValue) {
		boolean result = defaultValue;
		if (types.containsKey(key)&& values.get(key)!=null) {
			if (!Boolean.class.getName().equals(types.get(key)))
				throw new Defect();
			result = (Boolean) values.get(key);
		}
		return result;
	}

	public Gguid getGguid(String key) {
		return getGguid(key,Gguid.nullGguid);
	}
		
		public Gguid getGguid(String key, Gguid defaultValue) {
			Gguid result = defaultValue;
			if (types.containsKey(key)&& values.get(key)!=null) {
			if (!Gguid.class.getName().equals(types.get(key)))
				throw new Defect();
			result = (Gguid) values.get(key);
		}
		return result;
	}

	public double getDouble(String key) {
		// the int literal 0 is widened to 0.0.
		return getDouble(key,0);
	}
	public double getDouble(String key, double defaultValue) {
		double result = defaultValue;
		if (types.containsKey(key)&& values.get(key)!=null) {
			if (!Double.class.getName().equals(types.get(key)))
				throw new Defect();
			result = (Double) values.get(key);
		}
		return result;
	}

	
}
