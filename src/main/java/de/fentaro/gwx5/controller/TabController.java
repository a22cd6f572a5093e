/*
 * Manages one navigation tab as a stack of layers: the last element of the layers list is the
 * visible top layer. Opening, replacing, going back and going home push onto or pop from that list
 * while activating, reopening and closing layers, and keep the tab label and the
 * NavigationController's navigation depth in step. The TabView is created in init, which needs the
 * injected context, and it routes clicks back to this controller. Each instance reserves a tab id
 * from a static set shared by all tabs, and cleanUpTab gives it back. The layer stack can be
 * written to a Parcel and read back, after which initializeLayers binds each layer to this
 * controller again.
 */
package de.fentaro.gwx5.controller;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.SlidingDrawer;

import com.google.inject.Inject;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.application.Application;
import de.fentaro.gwx5.application.RunAppCommandParameter;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.CockpitPagerFragment;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.layer.DslLayer;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.layer.NullLayer;
import de.fentaro.gwx5.layer.SaveToLayerCommand;
import de.fentaro.gwx5.layer.UnderlayingLayer;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.TabView;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

import roboguice.RoboGuice;
import roboguice.inject.InjectExtra;

public class TabController implements View.OnClickListener, Parcelable{
	
	private int layerWidth = 0;
	private int layerHeight = 0;	
	
	@Inject
	protected SmartDesignProduct smartDesignProduct;
	
	@Inject
	protected Controller controller;
	
	@Inject
	private Resources res;
	
	public Bitmap tabPreview;
	protected TabView tabView;
	protected ArrayList<Layer> layers = new ArrayList<Layer>();
	protected int position;
	/**
	 * On phones the tab label gets no top-layer icon and reopening sets up the phone navigation
	 * bar; on tablets going back clears the underlying layer's edit mode.
	 */
	@InjectExtra("IS_PHONE") protected boolean isPhone;
	private final static boolean DESTROY_UNDERLAYING_FRAGMENTS = true;
	/**
	 * Assigned as the instance is constructed, so every instance, including one restored from a
	 * Parcel, reserves the lowest free id.
	 */
	protected final int tabId = getUniqueTabId();
	
	@Inject protected NavigationController navigationController;
	@Inject protected Context context;
	
	/**
	 * Set by initFirstTab, initAdditionalTab and initializeLayers, and handed to changeTabTo when
	 * this tab is selected.
	 */
	protected volatile boolean initialized;

	/**
	 * Parcelable implementation begin
	 */
	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Only the layer list is written; position, tab view and tab id are not, so a restored
	 * controller gets a fresh id and needs init and initializeLayers.
	 */
	@Override
	public void writeToParcel(Parcel out, int flags) {
		// make sure that the fragments have saved their respective state to their arguments first
		getTopLayer().onSaveFragments();
		out.writeList(layers);
	}
	
	public static final Parcelable.Creator<TabController> CREATOR = new Parcelable.Creator<TabController>() {
        @Override
        public TabController createFromParcel(Parcel in) {
            return new TabController(in);
        }

        @Override
        public TabController[] newArray(int size) {
            return new TabController[size];
        }
    };
    
    /**
     * Chaining to the no-arg constructor runs the field initializers first, giving a new empty
     * list and a new tab id; injected fields are not set by this path.
     */
    private TabController(Parcel in) {
        this();
        in.readList(layers, DslLayer.class.getClassLoader());
    }
	   
	/**
	 * Parcelable implementation end 
	 */

	protected void setTabTitle(String tabTitle) {
		// On phones the label receives -1 in place of the top layer's tab icon resource id.
		int resId = -1;
		if (!this.isPhone) {
			resId = getTopLayer().getTabIconResourceId();
		}
		tabView.setLabel(tabTitle, resId);
	}

	/**
	 * Scans upward from 1 for the smallest id not yet reserved, e.g. with {1, 2, 4} reserved it
	 * returns 3 and adds it to the set.
	 */
	protected synchronized static int getUniqueTabId() {
		int newId = 1;
		while (TabController.reserved_ids.contains(newId)) newId ++;
		TabController.reserved_ids.add(newId);
		return newId;
	}
	
	public static void removeTabId(int tabId) {
		TabController.reserved_ids.remove(Integer.valueOf(tabId));
	}

	/**
	 * Shared by every TabController in the process; ids stay reserved until removeTabId is called.
	 */
	private static HashSet<Integer> reserved_ids = new HashSet<Integer>();
	
	/**
	 * Null layers and null panels are skipped, so a partly built stack can still be reloaded.
	 */
	public void reloadSchema() {
		for (Layer l : layers) {
			if (l != null) {
				for (FragmentBase fb : l.getPanels()) {
					if (fb != null) {
						fb.reloadSchema();
					}
				}					
			} 
		}
	}
	
	public void refreshCockpit() {
		for (Layer l : layers) {
			if (l != null) {
				for (FragmentBase fb : l.getPanels()) {
					if (fb != null) {
						if (fb instanceof CockpitPagerFragment) {
							((CockpitPagerFragment)fb).refresh(false);
						}
					}
				}					
			}			
		}		
	}
	
	public void saveToAllLayers(SaveToLayerCommand<?> command) {
		for (Layer l : layers) {
			l.doSaveCommand(command);
		}
	}
	
	/**
	 * The previous layer is the second from the top; with fewer than two layers the command is
	 * dropped.
	 */
	public void saveToPreviousLayer(SaveToLayerCommand<?> command) {
		if (layers.size() > 1) {
			Layer previousLayer = layers.get(layers.size() - 2);
			previousLayer.doSaveCommand(command);			
		}
	}
	
	public void saveToTopLayer(SaveToLayerCommand<?> command) {
		getTopLayer().doSaveCommand(command);		
	}

	@Override
	public void onClick(View v) {

		// If the event lock is not granted the click is ignored; when the removal succeeds the
		// lock is left held by this method, and only an out-of-range position frees it here.
		if (controller.getEventLock(2) == false) {
			return;
		}
		
		v.setVisibility(View.INVISIBLE);
		
		try {
		
			navigationController.removeTabController(position);
			
		} catch(IndexOutOfBoundsException exc) {
			controller.freeEventLock();
		}		
	}
	
	public void openLayer(Layer layer) {
		if (layer != null) {
			attachLayer(layer);
			showNextLayer();
		}
	}
	
	/**
	 * Activate the top layer and close the layer below it
	 */
	protected void showNextLayer() {
		// The new layer must already be appended; the former top, now at index size-2, is
		// deactivated and closed before the new top is activated and the navigation depth is set
		// to its index.
		if (layers.size() > 1) {
			Layer oldTopLayer = layers.get(getCurrentLayerPosition() - 1);			
			oldTopLayer.setActive(false);
			oldTopLayer.close();
		}
		
		layers.get(getCurrentLayerPosition()).setActive(true);				
		
		setTabTitle(layers.get(getCurrentLayerPosition()).getLayerName());
		navigationController.enableNavigation(getCurrentLayerPosition());
	}
	
	/**
	 * Show the home screen in the current tab
	 */
	public void showHome() {

		// Navigation depth 0 marks the home layer, which is always index 0 of the stack.
		navigationController.enableNavigation(0);
		
		Layer oldTopLayer = getTopLayer();
		
		int currentLayerPos = getCurrentLayerPosition();
		
		// Removes from the top down to index 1, leaving only the home layer; e.g. with three
		// layers, index 2 is removed and then index 1.
		for (int i = currentLayerPos; i > 0; i--) {
			if (layers.size() >= i) {
				layers.remove(i);				
			}
		}
		
		// The home layer reopens over the former top, which is closed only afterwards, so the
		// closing layer is still available to reopen.
		layers.get(this.getCurrentLayerPosition()).reopen(oldTopLayer, TabController.DESTROY_UNDERLAYING_FRAGMENTS);
		
		oldTopLayer.close();
	}
	
	/**
	 * Show the previous 'layer' in the navigation flow
	 * toplayer is removed and underlying layer becomes top layer
	 */
	public void showPreviousLayer() {		

		// An empty stack, or one holding only the home layer, has nothing to go back to and raises
		// a Defect.
		if (getCurrentLayerPosition() == -1) {
			throw new Defect();
		}
		
		int currentLocation = this.getCurrentLayerPosition();
		
		Layer oldTopLayer = getTopLayer();
			
		layers.remove(currentLocation);
		
		if (getCurrentLayerPosition() == -1) {
			throw new Defect();
		}
		Layer underlayingLayer = layers.get(this.getCurrentLayerPosition());
		
		if (underlayingLayer == null) {
			throw new Defect();
		}
		
		if (!isPhone) {
			underlayingLayer.forceClearEditMode();
		}
		
		// Layers whose object type names an opportunity position reopen the layer below without
		// animation; all others reopen it with underlying fragments destroyed.
		if (oldTopLayer.getObjectType() != null && oldTopLayer.getObjectType().toString().contains("gwtypes.OpportunityPosition")) {
			underlayingLayer.reopenWithoutAnimation(oldTopLayer);
		} else {
			underlayingLayer.reopen(oldTopLayer, DESTROY_UNDERLAYING_FRAGMENTS);
		}
		
		oldTopLayer.close();
	}
	
	/**
	 * Only appends and relabels the tab; openLayer also deactivates the old top and activates this
	 * one.
	 */
	public void attachLayer(Layer item) {
		layers.add(item);
		setTabTitle(item.getLayerName());
	}
	
	/**
	 * Decrease view position, if the user selects the
	 * close button in the tab menu
	 */
	public void decreasePosition() {
		// Keeps the view tag equal to the position after a tab in front of this one has been
		// closed.
		position--;
		tabView.setTag(position);
	}
	
	/**
	 * Clean up the tabs
	 */
	public void cleanUpTab() {
		// Closes every layer and releases the tab id; the layer list itself is left as it is.
		XrmLogger.logger().d(Configuration.LOGGING_NAVIGATION_FLOW, "position: " + position);
		for (Layer layerItem : layers) {
			layerItem.close();
		}
		TabController.removeTabId(tabId);
	}
	
	public TabView getTabView() {
		return tabView;
	}
	
	public void onTabSelected() {
		onTabSelected(null);
	}
	
	/**
	 * A tab change is requested only when another tab is active, so reselecting the current tab
	 * just focuses it.
	 */
	public void onTabSelected(Layer unlayer) {
	    tabView.requestFocus();
	    navigationController.tabSelected(this);
	    if (navigationController.getActiveTabPosition() != position) {
	    	controller.hideKeyboard();
	    	navigationController.changeTabTo(position, initialized, unlayer);
	    }
	}
	
	/**
	 * Returns -1 for an empty stack, the case showPreviousLayer checks for.
	 */
	public int getCurrentLayerPosition() {
		return layers.size() - 1;
	}
	
	/**
	 * Returns a new NullLayer instead of null on an empty stack, so callers can call layer methods
	 * without a null check.
	 */
	public Layer getTopLayer() {
		return layers.size() == 0 ? new NullLayer() : layers.get(layers.size() - 1);
	}



	public UnderlayingLayer getUnderlayingLayer() {		
		return layers.size() > 1 ? layers.get(layers.size() - 2) : new NullLayer();
	}

	public TabController() {
		
	}
	
	/**
	 * Must be called after injection, since the TabView is built from the injected context; the
	 * view's tag holds the position, which decreasePosition keeps in step.
	 */
	public void init(int position, boolean isClosable) {
		this.position = position;
		this.tabView = new TabView(context, isClosable);
		RoboGuice.getInjector(context).injectMembers(this.tabView);
		this.tabView.setController(this);
		this.tabView.setTag(this.position);
	}

	public int getId() {
		return tabId;
	}
	
	public View getTopLayerLayout() {
		return getTopLayer().getLayerLayout();
	}
	
	
	//------------------------------------------------------------------------------------

	public void requestDrawerCloseWithAnimation() {
		closeDrawer(true);	
	}

	public void requestDrawerClose() {
		closeDrawer(false);	
	}
	
	/**
	 * The drawer is looked up in the top layer's layout; the closed state is saved to the top
	 * layer even if the drawer was already closed, but any exception, such as no drawer in that
	 * layout, is printed and the state is not saved.
	 */
	private void closeDrawer(boolean animate) {
		try {
			SlidingDrawer drawer = getDrawer();
			if (drawer.isOpened()) {
				// close the drawer
				if (animate) {
					drawer.animateClose();
				} else {
					drawer.close();
				}
			}
			saveToTopLayer(new SaveToLayerCommand<Boolean>("DRAWER_OPEN", false));
		} catch(Exception exc) {
			exc.printStackTrace();
		} 		
	}
	
	public void requestDrawerOpenWithAnimation() {
		openDrawer(true);
	}
	
	public void requestDrawerOpen() {
		openDrawer(false);
	}
	
	private void openDrawer(boolean animate) {
		try {
			SlidingDrawer drawer = getDrawer();
			if (!drawer.isOpened()) {
				// open the drawer
				if (animate) {
					drawer.animateOpen();
				} else {
					drawer.open();
				}
			}
			saveToTopLayer(new SaveToLayerCommand<Boolean>("DRAWER_OPEN", true));
		} catch(Exception exc) {
			exc.printStackTrace();
		}
	}

	private SlidingDrawer getDrawer() {
		return (SlidingDrawer)getTopLayer().getLayerLayout().findViewById(R.id.extraFrameDrawer);
	}

	public void onTabTitleChanged() {
		setTabTitle(getTopLayer().getLayerName());
	}

	public void replaceTopLayer(Layer newLayer) {
		
		// The old top's index is taken before the new layer opens, so the later removal targets
		// the old top by that index, and whatever then sits on top is activated and labelled.
		int currentLocation = getCurrentLayerPosition();
		
		Layer oldTopLayer = getTopLayer();
		
		newLayer.createWithTabChangeAnimation().open();
		
		oldTopLayer.close();
		
		layers.remove(currentLocation);
		
		Layer topLayer = getTopLayer();
		topLayer.setActive(true);
		
		setTabTitle(getTopLayer().getLayerName());
	}

	public void requestCalendarFragmentChange(long timestamp, ArrayList<ParticipantData> allParticipants, ArrayList<ParticipantData> selectedParticipants, String selectedViewType, int daysInWeek) {
		// The timestamp is in milliseconds since the epoch, as java.util.Date expects.
		FragmentBase.theTopLayerOf(this).reload(FragmentFactory.calendar(new Date(timestamp), allParticipants, selectedParticipants, selectedViewType, daysInWeek));
	}

	/**
	 * The label comes from the given layer, while the phone navigation bar is set up on the
	 * current top layer.
	 */
	public void reopenLayer(Layer layer) {
		setTabTitle(layer.getLayerName());
		
		if (isPhone) {
			getTopLayer().getActiveFragment().setupPhoneNavigationBar();
		}
		
		navigationController.enableNavigation(this.getCurrentLayerPosition());
	}

	public boolean isUnderlayingLayer() {		
		return layers.size() > 1;
	}

	public boolean isUnderlayingLayerTheHome() {
		// Exactly two layers means the one beneath the top is index 0, the dashboard that starts
		// every tab.
		return layers.size() == 2;
	}

	/**
	 * The dashboard is added as the base layer; the start app's startup command runs only when the
	 * app defines one and anotherTabGoingToOpen is true.
	 */
	public void initFirstTab(boolean anotherTabGoingToOpen) {
		final boolean isFirstTab = true;

		initialized = true;
		buildDashboardLayer(isFirstTab).create().add();

		final int id = getAppIdForOpen(isFirstTab);
		final Application app = smartDesignProduct.findItemForId(id, SmartDesignProduct.getDefaultAppId());
		final ParametrizedCommand<RunAppCommandParameter> commandToOpenNewLayerOnStartup = app.getLayerToOpenOnStartupCommand();
		if (commandToOpenNewLayerOnStartup != null && anotherTabGoingToOpen) {
			commandToOpenNewLayerOnStartup.set(new RunAppCommandParameter(this, context)).execute();
			XrmLogger.logger().d(Configuration.LOGGING_NAVIGATION_FLOW, "commandToOpenNewLayerOnStartup executed ");
		}		
	}

	/**
	 * Opens either the given layer or a fresh dashboard relative to oldLayer; a dashboard built
	 * here is not a first tab, so it highlights the default app.
	 */
	public void initAdditionalTab(Layer oldLayer, Layer newLayer) {
		final boolean isFirstTab = false;

		initialized = true;
		
		if (newLayer != null) {
			
			newLayer.setTabController(this);
			
			newLayer.create(oldLayer, false).open();
		} else {
			buildDashboardLayer(isFirstTab).create(oldLayer, false).open();
		}
	}

	/**
	 * On tablets the layer name is the dashboard_apps entry at the highlighted app id, e.g. a
	 * first tab starting existing app 3 is named from entry 3.
	 */
	private Layer buildDashboardLayer(boolean isFirstTab) {
		int appIdForOpen = getAppIdForOpen(isFirstTab);
		int appIdForHighlight = getAppIdForHighlight(isFirstTab, appIdForOpen);

		final Application app = smartDesignProduct.findItemForId(appIdForHighlight, SmartDesignProduct.getDefaultAppId());
		final CockpitFragmentBuilderSyntax cockpitFragmentBuilder = app.getCockpitFragmentBuilder();
		final Layer newDashboardLayer = LayerBuilder.aNewLayer(this, context).
				with(FragmentFactory.dashboard(appIdForHighlight)).
				with(cockpitFragmentBuilder).
				nameOnPhone(R.string.dashboard).
				nameOnTablet(res.getStringArray(R.array.dashboard_apps)[appIdForHighlight]).
				build();
		newDashboardLayer.setFirstTab(isFirstTab);
		newDashboardLayer.setAppIdForOpen(appIdForOpen);
		return newDashboardLayer;
	}
	
	protected int getAppIdForOpen(boolean isFirstTab) {
		// Reads the start app stored under the user-specific preference key, falling back to the
		// default app id when none is stored.
		int appIdForOpen = (Integer) controller.getPreferences().getPreference(Login.getUniquePrefKey("SETTING_START_APP"), SmartDesignProduct.getDefaultAppId());
		return appIdForOpen;
	}
	
	/**
	 * For example, a first tab with start app 5 highlights 5 if the product has item 5, otherwise
	 * the default; start app 2 and any additional tab highlight the default.
	 */
	protected int getAppIdForHighlight(boolean isFirstTab, int appIdForOpen) {
		int appIdForHighlight = SmartDesignProduct.getDefaultAppId();
		// keep the default app id if getAppIdForOpen returns 2
		if (isFirstTab && appIdForOpen != 2)
			appIdForHighlight = appIdForOpen;
		
		if (smartDesignProduct.findItemForId(appIdForHighlight) == null) {
			appIdForHighlight = SmartDesignProduct.getDefaultAppId();
		}
		return appIdForHighlight;
	}

	/**
	 * Used after restoring from a Parcel: each layer is bound again to this controller and
	 * context, and the tab is labelled from the top layer.
	 */
	public void initializeLayers() {
		for (Layer l : layers) {
			l.initializeLayer(this, context);
		}

		setTabTitle(layers.get(getCurrentLayerPosition()).getLayerName());

		initialized = true;
	}
}
