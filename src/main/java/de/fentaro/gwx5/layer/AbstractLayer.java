package de.fentaro.gwx5.layer;

import android.content.Context;
import android.os.Parcel;
import android.view.View;

import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.fragment.EmptyFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

/**
 * Fills the panel slots from overridable hooks. A phone uses the left and extra panels, a tablet
 * uses left, middle and right. The order of the checks sets priority: calendar first, then
 * dashboard, then the default layout.
 */
public abstract class AbstractLayer extends Layer {
	
	public AbstractLayer(TabController tabController, Context context) {
		super(tabController, context);
	}
	
	protected AbstractLayer(Parcel in) {
		super(in);
	}
	
	@Override
	protected void onCreateFragmentObjects(boolean clearEditModeBeforeGoBack) {
		// common part of layer creation
		// the other virtual calls shall create the panel fragements for this layer next
		leftPanel = onSetCalendarFragment();
		// returns the Calendar Fragment only for a Calendar layer, null otherwise
		if (leftPanel == null) {
			// A dashboard layer gets no link item or parent. On a phone the dashboard is the only
			// panel.
			leftPanel = onSetDashboardFragment();
			if (leftPanel != null) {
				if (!isPhone)
					middlePanel = onSetMainFragment();
			} else {
				if (isPhone) {
					leftPanel = onSetMainFragment();
					if (leftPanel != null) {
                        leftPanel.setLinkTo(onSetLinkItem());
                        leftPanel.setParent(onSetParent());
                    }

					// On a phone the dossier goes into the extra panel, the drawer toggled by
					// replaceDossierFragment().
					extraPanel = onSetDossierFragment();
				} else { // default implementation for !isPhone
					leftPanel = onSetLeftFragment();
					rightPanel = onSetDossierFragment();
					middlePanel = onSetMainFragment();
					if (middlePanel != null) {
                        middlePanel.setLinkTo(onSetLinkItem());
                        middlePanel.setParent(onSetParent());
                    }
					// A tablet layer with only a main fragment gets empty side panels. If just one
					// side fragment exists, the other slot stays null.
					if (leftPanel == null && rightPanel == null && middlePanel != null) {
						leftPanel = EmptyFragment.newInstance();
						rightPanel = EmptyFragment.newInstance();
					}
					// The tablet default path never leaves the middle panel null.
					if (middlePanel == null) {
						middlePanel = EmptyFragment.newInstance();
					}
				}
			}
		}
	}
	
	/** Virtual call from onCreateFragmentObjects(). Create the Left Fragment for this layer here.
	 * Override this method if a left panel is possbile. Otherwise it won't be possible to display a
	 * left panel.
	 * @return New FragmentBase for the left fragment panel or null for the default implementation.
	 */
	protected FragmentBase onSetLeftFragment() {
		return null;
	}
	
	/** Virtual call from onCreateFragmentObjects(). The child class shall create the main fragment for
	 * this layer here.
	 */
	protected FragmentBase onSetMainFragment() {
		return null;
	}
	
	/** Virtual call from onCreateFragmentObjects(). The child class shall create the dossier fragment
	 * for this layer here (new DossierFragment)
	 *
	 */
	protected FragmentBase onSetDossierFragment() {
		return null;
	}
	
	/** Virtual call from onCreateFragmentObjects(). The child class shall create the new calendar
	 * fragment for this layer here.
	 * @return New FragmentBase for the Calendar fragment panel.
	 */
	protected FragmentBase onSetCalendarFragment() {
		return null;
	}
	
	protected FragmentBase onSetDashboardFragment() {
		return null;
	}
	
	/**
	 * The main fragment sits in the left panel on a phone and in the middle panel on a tablet.
	 */
	public void setMainFragment(FragmentBase mainFragment) {
		if (isPhone)
			setLeftPanel(mainFragment);
		else
			setMiddlePanel(mainFragment);
	}
	
	protected void replaceMainFragment() {
		setMainFragment(onSetMainFragment());
		setFragmentTagFromId();
		if (isPhone)
			replace(true, false, false);
		else {
			replace(false, true, false);
		}
	}
	
	protected void replaceLeftFragment() {
		setLeftPanel(onSetLeftFragment());
		setFragmentTagFromId();
		replace(true, false, false);
	}
	
	protected void replaceCalendarFragment() {
		setLeftPanel(onSetCalendarFragment());
		setFragmentTagFromId();
		replace(true, false, false);
	}
	
	public void setDossierFragment(FragmentBase dossierFragment) {
		// A null dossier leaves the previously set dossier panel in place.
		if (dossierFragment != null) {
			if (isPhone)
				setExtraPanel(dossierFragment);
			else
				setRightPanel(dossierFragment);
		}
		// do nothing when not available
	}
	
	protected void replaceDossierFragment() {
		setDossierFragment(onSetDossierFragment());
		setFragmentTagFromId();
		// Drawer visibility is set after the replace, from whatever dossier is current then.
		if (isPhone) {
			replace(false, false, false, true);
			// hide the drawer if there is no dossier fragment
			setDrawerVisibility((getDossierFragment() == null) ? View.GONE
					: View.VISIBLE);
		} else {
			replace(false, false, true);
		}
	}
	
}
