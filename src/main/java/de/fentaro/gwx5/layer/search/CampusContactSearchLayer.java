/*
 * Search result layer for contacts. The left pane is the search pager for the inherited search
 * expression, opened at the page index given to the constructor, and the main pane shows the
 * contact with the inherited gguid. No dossier fragment is built.
 */
package de.fentaro.gwx5.layer.search;

import android.content.Context;

import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.fragment.CampusSearchPagerFragment;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.ContactDetailsFragment;
import de.fentaro.gwx5.layer.SearchLayer;
import de.fentaro.gwx5.layer.SearchLayerParameter;

public class CampusContactSearchLayer extends SearchLayer {

    private int initialPageIndex;

    public CampusContactSearchLayer(TabController controller, Context context, SearchLayerParameter param, int initialPageIndex) {
        super(controller, context, param);
        this.initialPageIndex = initialPageIndex;
    }

    @Override
    protected FragmentBase onSetLeftFragment() {
       return CampusSearchPagerFragment.newInstance(true, searchExp, initialPageIndex);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // The contact details take only the inherited gguid, passed unchanged.
        return ContactDetailsFragment.newInstance(gguid);
    }

    @Override
    protected FragmentBase onSetDossierFragment() {
        return null;
    }
}
