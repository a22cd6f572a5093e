/*
 * Abstract base for search layers. The constructor copies the gguid text, layer name, search
 * expression and selected position from a SearchLayerParameter. The dossier panel is a
 * DossierFragment built from that gguid and objectType.
 */
package de.fentaro.gwx5.layer;

import android.content.Context;

import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.fragment.DossierFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public abstract class SearchLayer extends AbstractLayer {
	
	protected String gguid;
	protected String searchExp;
	protected int selectedPosition;
	protected String layerName;
	/**
	 * Not assigned in this class, so it stays null unless a subclass sets it before the dossier
	 * fragment is built.
	 */
	protected String objectType;

	public SearchLayer(TabController tabController, Context context, SearchLayerParameter layerParameter) {
		super(tabController, context);
		gguid = layerParameter.gguid.idAsText;
		layerName = layerParameter.layerName;
		searchExp = layerParameter.searchExp;
		selectedPosition = layerParameter.selectedPosition;
	}
	
	@Override
	protected FragmentBase onSetDossierFragment() {
		return DossierFragment.newInstance(false, null, objectType, gguid, 1, -1);
	}
}
