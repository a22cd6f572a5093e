/*
 * Holds the parameters for one fragment in an Android Bundle, which subclasses read back through
 * typed getters. Callers fill the bundle with the put methods. writeToParcel writes it as a single
 * bundle, and the Parcel constructor reads it back, so a builder passed through a parcel keeps all
 * its keys. Gguid arrays are stored as an ArrayList and turned back into arrays when read.
 */
package de.fentaro.gwx5.dsl.layer.builder;

import android.os.Bundle;
import android.os.Parcel;

import de.fentaro.gwx5.application.Application;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.dsl.layer.syntax.FragmentBuilderSyntax;
import de.fentaro.gwx5.util.TimeInterval;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;

public abstract class FragmentBuilder implements FragmentBuilderSyntax {

	/**
	 * Starts empty for builders made with the no-argument constructor; the Parcel constructor
	 * replaces it.
	 */
	private Bundle params = new Bundle();

	public FragmentBuilder() {
	}

	public FragmentBuilder(Parcel in) {
		// The parcel must be positioned at a bundle written by writeToParcel, because that bundle
		// is the only data this type writes.
		params = in.readBundle();
		// lets the bundle unmarshal the app's own Serializable classes
		params.setClassLoader(getClass().getClassLoader());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeBundle(params);
	}

	public void put(String key, Serializable value) {
		params.putSerializable(key, value);
	}

	public void putString(String key, String value) {
		params.putString(key, value);
	}

	public void putBoolean(String key, boolean value) {
		params.putBoolean(key, value);
	}

	public void putInt(String key, int value) {
		params.putInt(key, value);
	}

	public void putLong(String key, long value) {
		params.putLong(key, value);
	}

	public void putGguids(String key, Gguid[] gguids) {
		// gguids must not be null, since its length is read while copying it into the list.
		params.putSerializable(key, gguidArrayToArrayList(gguids));
	}

	public void putList(String key, ArrayList<String> value) {
		params.putSerializable(key, value);
	}

	// getters for subclasses;
	protected Gguid getGguid(String key) {
		// Like the other Serializable getters, this returns null when the key is absent and throws
		// ClassCastException if a different type was stored under the key.
		return (Gguid) params.getSerializable(key);
	}

	protected String getGguidAsString(String key) {
		String gguid = null;
		// Stays null when nothing is stored under key; otherwise the Gguid's idAsText is returned.
		if (getGguid(key) != null) {
			gguid = getGguid(key).idAsText;
		}
		return gguid;
	}

	protected Gguid[] getGguids(String key) {
		// Returns null, not an empty array, when nothing was stored under key.
		return gguidArrayFromArrayList((ArrayList<Gguid>) params
				.getSerializable(key));
	}

	protected String getFragmentName(String key) {
		return params.getString(key);
	}

	protected String[] getStrings(String key) {
		return (String[]) params.getSerializable(key);
	}

	protected GguidOrAll getGguidOrAll(String key) {
		return (GguidOrAll) params.getSerializable(key);
	}

	protected ObjectType getObjectType(String key) {
		return (ObjectType) params.getSerializable(key);
	}

	protected ArrayList<ParticipantData> getParticipants(String key) {
		return (ArrayList<ParticipantData>) params.getSerializable(key);
	}

	protected Date getDate(String key) {
		return (Date) params.getSerializable(key);
	}

	protected String getString(String key) {
		return params.getString(key);
	}

	protected boolean getBoolean(String key) {
		// A missing key reads as false, just as getInt and getLong read a missing key as 0.
		return params.getBoolean(key);
	}

	protected boolean getBoolean(String key, boolean defaultvalue) {
		return params.getBoolean(key, defaultvalue);
	}

	protected int getInt(String key) {
		return params.getInt(key);
	}

	protected int getInt(String key, int defaultValue) {
		return params.getInt(key, defaultValue);
	}

	protected long getLong(String key) {
		return params.getLong(key);
	}

	protected ArrayList<String> getList(String key) {
		return (ArrayList<String>) params.getSerializable(key);
	}

	protected Application getApplication(String key) {
		return (Application) params.getSerializable(key);
	}

	protected String[] convertGguids(Gguid[] gguids) {
		String[] gguidStrings = null;
		if (gguids != null) {
			gguidStrings = new String[gguids.length];
			for (int i = 0; i < gguids.length; i++) {
				// Null entries stay null, so {g, null} becomes {g.idAsText, null}; a null array
				// returns null rather than an empty one.
				gguidStrings[i] = gguids[i] == null ? null : gguids[i].idAsText;
			}
		}
		return gguidStrings;
	}

	private ArrayList<Gguid> gguidArrayToArrayList(Gguid[] gguidArray) {
		ArrayList<Gguid> gguidArrayList = new ArrayList<Gguid>();
		for (int i = 0; i < gguidArray.length; i++) {
			gguidArrayList.add(gguidArray[i]);
		}
		return gguidArrayList;
	}

	private Gguid[] gguidArrayFromArrayList(ArrayList<Gguid> gguidArrayList) {
		Gguid[] gguidArray = null;
		if (gguidArrayList != null) {
			gguidArray = new Gguid[gguidArrayList.size()];
			for (int i = 0; i < gguidArrayList.size(); i++) {
				gguidArray[i] = gguidArrayList.get(i);
			}
		}
		return gguidArray;
	}

	protected TimeInterval getInterval(String key) {
		return (TimeInterval) params.getSerializable(key);
	}
}
