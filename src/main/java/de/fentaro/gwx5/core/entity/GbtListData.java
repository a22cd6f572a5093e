package de.fentaro.gwx5.core.entity;

import java.io.Serializable;
import java.util.Arrays;

/**
 * data for a list of records of one object-type
 * 
 */
public class GbtListData implements Serializable {

	private static final long serialVersionUID = -7251028009169192598L;

	public final ObjectType objectType;

	/**
	 * the gguids of all items in this list
	 */
	public final Gguid gguids[];

	/**
	 * The array is stored as given, not copied, so later changes to it show through gguids.
	 */
	public GbtListData(ObjectType objectType, Gguid gguids[]) {
		this.objectType = objectType;
		this.gguids = gguids;
	}

	@Override
	public String toString() {
		return "GbtListData [" + objectType + ", gguids:" + Arrays.toString(gguids) + "]";
	}

}
