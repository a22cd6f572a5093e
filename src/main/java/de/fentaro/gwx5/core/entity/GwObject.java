/*
 * immutable reference to a gwx object by gguid, object type and optional eTag, which can be passed
 * through a Parcel. writeToParcel writes gguid, type text and eTag in that order, and the private
 * Parcel constructor reads them back in the same order, so both must change together. the type
 * comes back through ObjectType.fromString. the with methods return copies with one field
 * replaced.
 */
package de.fentaro.gwx5.core.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * gwx objectType, gguid and eTag for an object or object-reference
 * 
 */
public class GwObject implements Parcelable {
	
	public final Gguid gguid;
	public final ObjectType type;

	/**
	 * the etag of this object; may be <var>null</var>
	 */
	public final String eTag;
	
	public GwObject(Gguid gguid,ObjectType type) {
		this(gguid,type,null);
	}  

	public GwObject(Gguid gguid,ObjectType type,String eTag) {
		this.gguid= gguid;
		this.type = type;
		this.eTag = eTag;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeParcelable(gguid, flags);
		out.writeString(type.asText);
		out.writeString(eTag);
	}

	public static final Parcelable.Creator<GwObject> CREATOR = new Parcelable.Creator<GwObject>() {
		public GwObject createFromParcel(Parcel in) {
			return new GwObject(in);
		}

		public GwObject[] newArray(int size) {
			return new GwObject[size];
		}
	};

	private GwObject(Parcel in) {
		// Gguid.CREATOR turns empty parcelled text back into nullGguid.
		this.gguid = in.readParcelable(Gguid.class.getClassLoader());
		this.type = ObjectType.fromString(in.readString());
		this.eTag = in.readString();
	}

	@Override
	public String toString() {
		return "GwObject [gguid=" + gguid + ", type=" + type + ", eTag=" + eTag + "]";
	}

	public GwObject with(ObjectType newObjectType) {
		return new GwObject(gguid, newObjectType, eTag);
	}

	public GwObject with(String newETag) {
		return new GwObject(gguid, type, newETag);
	}
	
}
