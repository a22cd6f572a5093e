/*
 * Search result layer for appointments. The left pane is the search pager for the inherited search
 * expression, opened at a given page index, and the main pane shows the appointment with the
 * inherited gguid. No dossier fragment is built.
 */
package de.fentaro.gwx5.layer.search;

import android.content.Context;

import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.fragment.CampusSearchPagerFragment;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx5.layer.SearchLayer;
import de.fentaro.gwx5.layer.SearchLayerParameter;

public class CampusAppointmentSearchLayer extends SearchLayer {

    /**
     * Page the search pager opens on. It is kept from the constructor for when the left pane is
     * created.
     */
    private int initialPageIndex;

    public CampusAppointmentSearchLayer(TabController controller, Context context, SearchLayerParameter param, int initialPageIndex) {
        super(controller, context, param);
        this.initialPageIndex = initialPageIndex;
    }

    @Override
    protected FragmentBase onSetLeftFragment() {
        return CampusSearchPagerFragment.newInstance(true, searchExp, initialPageIndex);
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        // Only the gguid is given; every other argument is passed as false or null.
        return AppointmentDetailsFragment.newInstance(false, gguid, null, false, null, null, null, null);
    }

    @Override
    protected FragmentBase onSetDossierFragment() {
        return null;
    }
}
