/*
 * Search result layer for campus events. The left pane is the search pager for the inherited
 * search expression at a given page index, and the main pane shows the event's details. No dossier
 * fragment is built.
 */
package de.fentaro.gwx5.layer.search;

import android.content.Context;

import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.fragment.CampusSearchPagerFragment;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.CampusEventDetailsFragment;
import de.fentaro.gwx5.layer.SearchLayer;
import de.fentaro.gwx5.layer.SearchLayerParameter;

public class CampusEventSearchLayer extends SearchLayer {

    private int initialPageIndex;

    public CampusEventSearchLayer(TabController pController, Context pContext, SearchLayerParameter param, int initialPageIndex) {
        super(pController, pContext, param);
        this.initialPageIndex = initialPageIndex;
    }

    @Override
    protected FragmentBase onSetLeftFragment() {
        return CampusSearchPagerFragment.newInstance(true, searchExp, initialPageIndex);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // The inherited gguid is wrapped in a new Gguid here, while the appointment and contact
        // layers pass it directly.
        return CampusEventDetailsFragment.newInstance(new Gguid(gguid), false);
    }

    @Override
    protected FragmentBase onSetDossierFragment() {
        return null;
    }
}
