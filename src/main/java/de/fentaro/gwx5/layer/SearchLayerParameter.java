/*
 * Immutable set of search layer inputs: a Gguid, layer name, search expression and selected
 * position, all read by SearchLayer's constructor.
 */
package de.fentaro.gwx5.layer;

import de.fentaro.gwx5.core.entity.Gguid;

public class SearchLayerParameter {
	
	public final Gguid gguid;
	public final String layerName;
	public final String searchExp;
	public final int selectedPosition;
	
	public SearchLayerParameter(Gguid gguid, String layerName, String searchExp, int selectedPosition) {
		this.gguid = gguid;
		this.layerName = layerName;
		this.searchExp = searchExp;
		this.selectedPosition = selectedPosition;
	}
}
