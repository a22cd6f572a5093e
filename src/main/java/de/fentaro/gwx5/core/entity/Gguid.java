/*
 * an id that wraps exactly 32 hexadecimal characters, plus the shared nullGguid whose text is
 * empty. the public constructor validates through isValidGguid, while optionalGguid maps null or
 * empty text to nullGguid, and reading from a Parcel goes through optionalGguid as well. equality
 * ignores case, and isNull relies on equals rather than identity, so it also holds for a
 * deserialized copy of nullGguid.
 */
package de.fentaro.gwx5.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * a 32-digit hexadecimal id
 * 
 */
public class Gguid implements Serializable, Parcelable {

	
	private final static String GGUID_PATTERN = "[0-9a-fA-F]{32}";
		
	/**
	 * built by the private constructor, which skips validation; its empty text could not pass
	 * checkValue.
	 */
	public static final Gguid nullGguid = new Gguid();

	public final String idAsText;

	public Gguid(String idAsText) {
		this.idAsText = idAsText;
		checkValue(idAsText);
	}

	private void checkValue(String idAsText) {
		if (!isValidGguid(idAsText))
			throw new IllegalArgumentException("wrong gguid '" + idAsText + "'");
	}

	public static boolean isValidGguid(String idAsText) {
		// null or empty input throws instead of returning false, so new Gguid("") fails here;
		// optionalGguid tests for these cases before constructing.
		if (idAsText == null || idAsText.equals("")) {
			throw new IllegalArgumentException("wrong gguid '" + idAsText + "'");
		}

		Pattern pattern = Pattern.compile(GGUID_PATTERN);
		Matcher matcher = pattern.matcher(idAsText);
		return matcher.matches();
	}

	public static Gguid optionalGguid(String idAsText) {
		if (idAsText == null || idAsText.equals("")) {
			return Gguid.nullGguid;  
		} else {
			return new Gguid(idAsText);  
		}
	}

	private Gguid() { // nullGguid
		this.idAsText = "";
	}

	@Override
	public int hashCode() {
		// equals ignores case, so the hash must too
		return idAsText.toLowerCase(Locale.ROOT).hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		Gguid other = (Gguid) obj;
		if (idAsText == null) {
			if (other.idAsText != null)
				return false;
		} else if (!idAsText.equalsIgnoreCase(other.idAsText))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return "Gguid [" + idAsText + "]";
	}
	public boolean isNull() {
		return this.equals(nullGguid);
	}

	public boolean isNotNull() {
		return !isNull();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(idAsText);
	}

	   /**
	    * Reading goes through optionalGguid, so parcelled text must be empty or pass
	    * isValidGguid.
	    */
	   public static final Parcelable.Creator<Gguid> CREATOR = new Parcelable.Creator<Gguid>() {
	       public Gguid createFromParcel(Parcel in) {
	           return Gguid.optionalGguid(in.readString());
	       }

	       public Gguid[] newArray(int size) {
	           return new Gguid[size];
	       }
	   };

	
}
