/*
 * immutable, serializable reference to one record by object type and gguid; toString prints both.
 */
package de.fentaro.gwx5.core.entity;

import java.io.Serializable;

/**
 * gguid reference of a record of a certain object-type
 * 
 */
public class GbtRecordData implements Serializable {

	/**
	 * a fixed serialVersionUID keeps serialized instances readable while the class stays
	 * compatible.
	 */
	private static final long serialVersionUID = -3852183751320717149L;

	public final ObjectType objectType;

	public final Gguid gguid;

	public GbtRecordData(ObjectType objectType, Gguid gguid) {
		this.objectType = objectType;
		this.gguid = gguid;
	}

	@Override
	public String toString() {
		return "GbtRecordData [" + objectType + ", " + gguid + "]";
	}

}
