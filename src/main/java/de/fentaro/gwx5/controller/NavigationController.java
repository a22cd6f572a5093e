/*
 * Runs the browser's tab strip and navigation buttons. It keeps an ordered list of TabController
 * objects, one per open tab, and tracks the active and previous positions. On tablets it mirrors
 * that list as overlapping TabView children of a horizontal container. initBrowserNavigation must
 * run first: it injects members, reads the tab limit, wires the buttons, and either restores tabs
 * from a bundle given to setSavedStateBundle or opens a first tab. Adding, switching and removing
 * tabs animate the views, renumber positions and have the affected TabController select its layer.
 * The add, home and back handlers take the controller's event lock and free it, and tab removal
 * frees it in tabRemoveAnimationDone.
 */
package de.fentaro.gwx5.controller;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import com.google.inject.Inject;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.ObjectAnimator;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.animation.Animations;
import de.fentaro.gwx5.animation.TabInAnimation;
import de.fentaro.gwx5.animation.TabOutAnimation;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.NullCommand;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.util.Compatibility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.TabView;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import roboguice.RoboGuice;
import roboguice.inject.InjectExtra;

/**
 * Built with the no-argument constructor; its fields are filled later by RoboGuice's injectMembers
 * in initBrowserNavigation, not at construction.
 */
public class NavigationController {

    /**
     * Filled by injectMembers and used only to show the logout dialog.
     */
    @Inject
    private FragmentManager fragmentManager;

    /**
     * Read from the activity intent during injectMembers. initBrowserNavigation branches on this
     * field, while every other method calls isPhone(), which reads a value from XRMBrowser
     * instead.
     */
    @InjectExtra("IS_PHONE")
    protected boolean isPhone;
    /**
     * Upper bound on open tabs, read once during init. The add button is hidden when the tab count
     * reaches it and shown again when a removal drops below it.
     */
    private int maxTabNumber;

    /**
     * Index into tabControllers. After setActiveTabPosition reorders the strip, it is also the
     * child index of the selected TabView in tabsContainer.
     */
    private int activeTabPosition;
    /**
     * Changed only in setActiveTabPosition, and only when the position actually changes.
     * changeTabTo reads it to find the layer it must save and close.
     */
    private int previousTabPosition;

    private ImageButton addButton;
    private ImageButton homeButton;
    private ImageButton backButton;
    private Button logoutButton;
    /**
     * Holds the last value passed to enableAddTab.
     */
    private boolean isSelectorMode;

    /**
     * Indicates, whether front-, back- and home button are disabled or not.
     */
    public boolean navigationDisabled;

    /**
     * Set only in initTabContainer, so it stays null on phones.
     */
    private LinearLayout tabsContainer;
    /**
     * List order equals tab order. Each controller gets its index in init and is renumbered
     * through decreasePosition when an earlier tab is removed.
     */
    private ArrayList<TabController> tabControllers;

    protected FragmentActivity fragmentActivity;

    @Inject
    private Controller controller;

    /**
     * Bundle keys shared by saveStateToBundle and loadDataFromSavedState.
     */
    public static final String TAB_CONTROLLERS = "tab_controllers";
    public static final String ACTIVE_TAB_POSITION = "active_tab_position";

    Animation outAnimation = new TabOutAnimation();
    Animation inAnimation = new TabInAnimation();

    /**
     * Set by setSavedStateBundle before init. It is read and cleared once in
     * loadDataFromSavedState, so a later init opens a fresh first tab instead of restoring again.
     */
    private Bundle savedState = null;

    /**
     * The list starts empty; initTabs either replaces it from the bundle or adds the first tab.
     */
    public NavigationController() {
        this.tabControllers = new ArrayList<>();
    }

    /**
     * Inits the browser navigation.
     */
    public void initBrowserNavigation(final FragmentActivity activity) {
        // Must come first, because isPhone, controller and fragmentManager are all read further
        // down.
        RoboGuice.getInjector(activity)
                .injectMembers(this);

        XrmLogger.logger()
                .d(Configuration.LOGGING_NAVIGATION_FLOW,
                        "");

        long time = System.currentTimeMillis();

        // Computed before initTabs, because addNewTab compares the tab count against maxTabNumber.
        computeMaxTabNumber();

        // Assigned before the init calls, since both button wiring and tab creation look up views
        // and the injector through this activity.
        fragmentActivity = activity;
        // Tablets get the buttons and the tab strip. Phones skip both, so the button fields and
        // tabsContainer remain null and the null checks in tabSelected, enableNavigation,
        // disableNavigation and enableAddTab turn those methods into no-ops.
        if (!isPhone) {
            initButtons();

            initTabContainer();
        }
        else {
            initTabs();
        }

        // Elapsed time is logged only when init runs on the main thread.
        if (Utility.isThisThreadTheMainThread()) {
            XrmLogger.logger()
                    .d(Configuration.LOGGING_UI_TIME,
                            "UI: " + (System.currentTimeMillis() - time) + " ms");
        }
    }

    private void computeMaxTabNumber() {
        maxTabNumber = Login.maxTabCount();
    }

    private void initButtons() {
        initAddTabButton();
        initHomeButton();
        initBackButton();
        initLogoutButton();
    }

    /**
     * Makes the included action bar visible before looking up the strip. If the layout has no
     * strip, only an error is logged and no tab is opened.
     */
    private void initTabContainer() {
        this.fragmentActivity.findViewById(R.id.include_actionbar)
                .setVisibility(View.VISIBLE);
        this.tabsContainer = (LinearLayout) fragmentActivity.findViewById(R.id.layoutTabs);

        if (this.tabsContainer != null) {
            initTabs();
        }
        else {
            XrmLogger.logger()
                    .e("Browser navigation init failed!");
        }
    }

    /**
     * The first tab is opened with closable false, so it gets no close button;
     * reInitializeTabController applies the same rule to index 0.
     */
    private void initTabs() {
        if (savedState != null) {
            restoreFromSavedState();
        }
        else {
            //open first tab
            this.addNewTab(false);
        }
    }

    private void initAddTabButton() {
        this.addButton = (ImageButton) this.fragmentActivity.findViewById(R.id.btnAddTab);
        // The tab is opened only when the lock is obtained and the count is below the limit. The
        // lock is freed whether or not a tab was added.
        this.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                XrmLogger.logger()
                        .d(Configuration.LOGGING_EVENT_HANDLING,
                                "Add button pressed");
                if (controller.getEventLock(2)) {
                    if (getNumberOfTabs() < maxTabNumber) {
                        // Switches the add button to its pressed image and disables it before the
                        // new tab is built.
                        NavigationController.this.enableAddTab(false);
                        NavigationController.this.addNewTab(true);
                    }

                    controller.freeEventLock();
                }
            }
        });
    }

    private void initHomeButton() {
        this.homeButton = (ImageButton) this.fragmentActivity.findViewById(R.id.btnHome);
        // Shows the home layer of the active tab, guarded by the same event lock as the add
        // button.
        this.homeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (controller.getEventLock(2)) {
                    NavigationController.this.getActiveTabController()
                            .showHome();
                    controller.freeEventLock();
                }
            }
        });
        // Starts disabled; tabSelected or enableNavigation enables it once the active tab is past
        // layer 0.
        this.homeButton.setEnabled(false);
    }

    private void initBackButton() {
        this.backButton = (ImageButton) this.fragmentActivity.findViewById(R.id.btnBack);
        this.backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back() takes and frees the event lock itself.
                back();
            }
        });
        this.backButton.setEnabled(false);
    }

    private void initLogoutButton() {
        this.logoutButton = (Button) this.fragmentActivity.findViewById(R.id.btnLogout);
        // Marks the browser as stopping before logging out. It assumes the hosting activity is an
        // XRMBrowser, since the cast fails otherwise.
        logoutButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (controller.getEventLock(2)) {
                    XrmLogger.logger()
                            .d(Configuration.LOGGING_EVENT_HANDLING,
                                    "LOGOUT PRESSED");
                    controller.setBrowserStopping();
                    ((XRMBrowser) fragmentActivity).logout();
                }
            }
        });
    }

    /**
     * The order matters. The list must be loaded before its views are rebuilt, and views must
     * exist before the active tab is selected and its buttons are set. The add button is checked
     * last, against the restored count.
     */
    private void restoreFromSavedState() {
        loadDataFromSavedState();
        reInitializeTabControllers();
        reSelectActiveTabController();
        hideAddTabButtonIfNeeded();
    }

    private void loadDataFromSavedState() {
        // Replaces the whole list with the parcelled controllers, so any tabs added before
        // restoring are dropped.
        this.tabControllers = savedState.getParcelableArrayList(TAB_CONTROLLERS);
        this.activeTabPosition = savedState.getInt(ACTIVE_TAB_POSITION);

        savedState = null;
    }

    private void reInitializeTabControllers() {
        // The right margin of -20 makes each tab overlap its right neighbour by 20 px. The same 20
        // is subtracted from widths in setActiveTabPosition and removeTabController.
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        layoutParams.setMargins(0, 0, -20, 0);

        for (int i = 0; i < tabControllers.size(); i++) {
            reInitializeTabController(i, layoutParams);
        }
    }

    /**
     * Parcelled controllers did not come from the injector, so their members are injected here
     * before init. Index 0 is created non-closable, like the first tab from addNewTab(false).
     */
    private void reInitializeTabController(int index, LinearLayout.LayoutParams layoutParams) {
        TabController tabController = tabControllers.get(index);
        RoboGuice.getInjector(fragmentActivity)
                .injectMembers(tabController);

        tabController.init(index, index != 0);

        if (!isPhone()) {
            // The last tab is added without the negative margin, so it does not overlap the add
            // button. addNewTab and tabRemoveAnimationDone keep this rule when the last tab
            // changes.
            if (index == tabControllers.size() - 1) {
                tabsContainer.addView(tabController.getTabView());
            }
            else {
                tabsContainer.addView(tabController.getTabView(), layoutParams);
            }
        }

        // Layers are initialised only after the tab view exists and, on tablets, sits in the
        // strip.
        tabController.initializeLayers();
    }

    private void reSelectActiveTabController() {
        // Calls tabSelected for the restored active tab so the home and back buttons match its
        // layer position, then reopens its top layer.
        TabController activeTabController = tabControllers.get(activeTabPosition);
        activeTabController.getTabView().requestFocus();
        tabSelected(activeTabController);
        activeTabController.getTopLayer().reopenForRestoreFromSavedInstance();
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void hideAddTabButtonIfNeeded() {
        if (!isPhone()) {
            if (getNumberOfTabs() == maxTabNumber) {
                this.addButton.setAlpha(0f);
                this.addButton.setVisibility(ImageButton.INVISIBLE);
            }
        }
    }

    /**
     * Does nothing unless the strip has a child at position. Children are re-added in the order of
     * their Integer tags, so the tags must be exactly 0..n-1. Any gap or duplicate either leaves a
     * null slot or overruns the array.
     */
    @SuppressLint("NewApi")
    private void setActiveTabPosition(int position) {
        if (tabsContainer.getChildAt(position) != null) {
            long time = System.currentTimeMillis();
            XrmLogger.logger()
                    .d(Configuration.LOGGING_NAVIGATION_FLOW,
                            "Active tab position set to " + position);

            // rebuild the tab line in the order given by the position tags
            int numberOfTabs = this.tabsContainer.getChildCount();
            XrmLogger.logger()
                    .d(Configuration.LOGGING_NAVIGATION_FLOW,
                            "Number of tabs: " + numberOfTabs);

            TabView[] tabs = new TabView[numberOfTabs];
            int[] widths = new int[numberOfTabs];
            for (int i = 0; i < numberOfTabs; i++) {
                int tabPosition = (Integer) this.tabsContainer.getChildAt(i)
                        .getTag();
                TabView tab = (TabView) this.tabsContainer.getChildAt(i);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // Earlier shifts are cleared before the line is rebuilt, so each shift below
                    // starts from zero.
                    tab.setTranslationX(0);
                }

                tabs[tabPosition] = tab;
            }

            this.tabsContainer.removeAllViews();
            for (TabView tab : tabs) {
                this.tabsContainer.addView(tab);
            }
            this.tabsContainer.invalidate();

            for (int i = 0; i < numberOfTabs; i++) {

                int tabPosition = (Integer) ((TabView) this.tabsContainer.getChildAt(i)).getTag();
                TabView tab = (TabView) this.tabsContainer.getChildAt(i);
                tab.findViewById(R.id.layoutTab)
                        .setBackgroundResource(R.drawable.browser_tab_inactive_selector);

                // Widths are stored by tag position. Since the children were just re-added in tag
                // order, the tag and the child index are the same here.
                widths[tabPosition] = tab.getWidth();

                XrmLogger.logger()
                        .d(Configuration.LOGGING_NAVIGATION_FLOW,
                                "title:" + tab.getLabel() + " tab child index:" + i + " tab position tag:" + tabPosition + " getWidth:" + tab.getWidth()
                                        + " getMeasuredWidth:"
                                        + tab.getMeasuredWidth());
            }

            if (Configuration.LOGGING_NAVIGATION_FLOW.enabled()) {
                StringBuilder sb = new StringBuilder();
                for (TabView tab : tabs) {
                    sb.append(tab.getTag())
                            .append(",");
                }
                XrmLogger.logger()
                        .d(Configuration.LOGGING_NAVIGATION_FLOW,
                                "tabs position = {" + sb.toString() + "}");

                sb = new StringBuilder();
                for (int width : widths) {
                    sb.append(width)
                            .append(",");
                }
                XrmLogger.logger()
                        .d(Configuration.LOGGING_NAVIGATION_FLOW,
                                "widths[] = {" + sb.toString() + "}");

                XrmLogger.logger()
                        .d(Configuration.LOGGING_NAVIGATION_FLOW,
                                "child:" + tabsContainer.getChildCount());
            }
            // set selected tab
            tabsContainer.getChildAt(position)
                    .findViewById(R.id.layoutTab)
                    .setBackgroundResource(R.drawable.browser_tab_active_selector);

            // Next: Shift the corresponding tabs on the UI (new layout)
            if (position < getNumberOfTabs() - 1) //not the last tab
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // bringToFront moves the selected child to the end of the child list. It is
                    // then drawn above its neighbours, but layout would place it at the far right,
                    // so the translations below restore the visual order.
                    tabsContainer.getChildAt(position)
                            .bringToFront();
                }
                int shiftSelected = 0;

                for (int i = position + 1; i < numberOfTabs; i++) {
                    // Example with four tabs of width 100 and position 1: shiftSelected = 80 + 80
                    // = 160, and shiftOthers = 80. Tabs 2 and 3, now child indices 1 and 2, move
                    // right by 80 into their old places. The selected tab, now last, moves left by
                    // 180, back to x = 80.
                    shiftSelected += widths[i] - 20;
                }
                int shiftOthers = widths[position] - 20;

                XrmLogger.logger()
                        .d(Configuration.LOGGING_NAVIGATION_FLOW,
                                "shiftSelected:" + shiftSelected + " shiftOthers:" + shiftOthers);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    for (int i = position; i < numberOfTabs - 1; i++) //except the selected tab
                    {
                        XrmLogger.logger()
                                .d(Configuration.LOGGING_NAVIGATION_FLOW,
                                        "Child " + i + " shift: " + shiftOthers);
                        this.tabsContainer.getChildAt(i)
                                .setTranslationX(shiftOthers);
                    }

                    tabsContainer.getChildAt(numberOfTabs - 1)
                            .setTranslationX(-shiftSelected - 20);
                }

                XrmLogger.logger()
                        .d(Configuration.LOGGING_NAVIGATION_FLOW,
                                "Child " + (numberOfTabs - 1) + " shift: " + (-shiftSelected - 20));
            }

            // Re-applying the current position, as refreshTabLayout does, leaves
            // previousTabPosition untouched.
            if (position != activeTabPosition) {
                previousTabPosition = activeTabPosition;
                activeTabPosition = position;
            }

            // Timing is logged only on a thread named main.
            if (Thread.currentThread()
                    .getName()
                    .equalsIgnoreCase("main")) {
                XrmLogger.logger()
                        .d(Configuration.LOGGING_UI_TIME,
                                "UI: " + (System.currentTimeMillis() - time) + " ms");
            }
        }
    }

    public int getActiveTabPosition() {
        return activeTabPosition;
    }

    public int getPreviousTabPosition() {
        return previousTabPosition;
    }

    public TabController getTabController(int position) {
        // Returns null for positions at or beyond the size. A negative position passes the check
        // and makes ArrayList.get throw.
        return tabControllers.size() > position ? tabControllers.get(position) : null;
    }

    public TabController getActiveTabController() {
        return tabControllers.size() > this.activeTabPosition ? tabControllers.get(this.activeTabPosition) : null;
    }

    /**
     * Only starts the removal animation. The list, the views, the positions and the event lock are
     * handled in tabRemoveAnimationDone when the animation ends.
     */
    @SuppressLint("NewApi")
    public void removeTabController(final int position) {
        XrmLogger.logger()
                .d(Configuration.LOGGING_NAVIGATION_FLOW,
                        "remove tab on position: " + position);

        if (tabControllers.size() <= position) {
            XrmLogger.logger()
                    .e("position is out of bounds!");
            throw new IndexOutOfBoundsException("position is out of bounds!");
        }

        boolean lastPosition = position == tabControllers.size() - 1;
        if (lastPosition) {
            XrmLogger.logger()
                    .d(Configuration.LOGGING_NAVIGATION_FLOW,
                            "last position");

            if (this.activeTabPosition == position) {
                XrmLogger.logger()
                        .d(Configuration.LOGGING_NAVIGATION_FLOW,
                                "activeTabPosition == position");
                // When the removed last tab is active, the tab to its left is selected before the
                // fade starts.
                TabController previousTC = getTabController(position - 1);
                previousTC.onTabSelected();

            }

            List<Animator> animators = new ArrayList<>();

            // A tab takes up its width minus the 20 px overlap, so a 120 px tab leaves a 100 px
            // gap that the add button slides into.
            int xDiff = this.tabControllers.get(position)
                    .getTabView()
                    .getWidth() - 20;

            TabView tab = this.tabControllers.get(position)
                    .getTabView();
            animators.add(ObjectAnimator.ofFloat(tab, "alpha", 0f));

            XrmLogger.logger()
                    .d(Configuration.LOGGING_NAVIGATION_FLOW,
                            "tabs count: " + tabControllers.size());

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                float start = this.addButton.getTranslationX();

                animators.add(ObjectAnimator.ofFloat(this.addButton, "translationX", start, start - xDiff));
            }

            Animations.animateTogether(animators, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    tabRemoveAnimationDone(position);
                }
            });
        }
        else // not last position
        {
            // When a middle tab is active, selection likewise moves to the tab on its left.
            TabController previousTC = getTabController(position - 1);
            if (this.activeTabPosition == position) {
                previousTC.onTabSelected();
            }

            List<Animator> animators = new ArrayList<>();

            int xDiff = this.tabControllers.get(position)
                    .getTabView()
                    .getWidth() - 20;
            XrmLogger.logger()
                    .d(Configuration.LOGGING_ANIMATION,
                            "xDiff:" + xDiff);

            // The removed tab fades out while every later tab and the add button slide left by the
            // same xDiff, all in one set.
            for (int i = position; i < tabControllers.size(); i++) {
                TabView tab = this.tabControllers.get(i)
                        .getTabView();

                if (i == position) {
                    animators.add(ObjectAnimator.ofFloat(tab, "alpha", 0f));
                }
                else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    /*
                     * 1) shift each following tab to the left
                     */
                    float start = tab.getTranslationX();
                    animators.add(ObjectAnimator.ofFloat(tab, "translationX", start, start - xDiff));
                }
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                /*
                 * 2) the add tab button too
                 */
                float start = this.addButton.getTranslationX();
                animators.add(ObjectAnimator.ofFloat(this.addButton, "translationX", start, start - xDiff));
            }

            Animations.animateTogether(animators, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    tabRemoveAnimationDone(position);
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });

        }
    }

    /**
     * The size check skips the work if the list changed while the animation was running. The
     * finally block frees the event lock on every path, including exceptions and a position that
     * is out of range.
     */
    @SuppressLint("NewApi")
    private void tabRemoveAnimationDone(int position) {
        try {
            if (position < tabControllers.size()) {
                this.tabControllers.get(position)
                        .cleanUpTab();
                this.tabsContainer.removeView(tabControllers.get(position)
                        .getTabView());
                this.tabControllers.remove(position);

                // If the removed tab was the last one, the new last tab gets zero margins, so it
                // no longer overlaps into the add button.
                if (position == tabControllers.size()) {
                    TabController tabControllerToTouch = getTabController(position - 1);
                    TabView previousTabView = tabControllerToTouch.getTabView();

                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                    layoutParams.setMargins(0, 0, 0, 0);
                    previousTabView.setLayoutParams(layoutParams);
                }

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    // The slide from removeTabController is undone, because the layout now closes
                    // the gap itself.
                    addButton.setTranslationX(0);
                }

                if (tabControllers.size() > position) {
                    // Later controllers are renumbered so each position again equals its list
                    // index.
                    for (int i = position; i < tabControllers.size(); i++) {
                        this.tabControllers.get(i)
                                .decreasePosition();
                    }
                }

                // For example, with the active tab at 2 and tab 1 removed, the active position
                // becomes 1. With active 1 and tab 1 removed, it becomes 0, the tab selected in
                // removeTabController.
                if (this.activeTabPosition >= position) {
                    activeTabPosition--;
                }

                getActiveTabController().onTabSelected();

                boolean isAlphaNull = true;
                if (Compatibility.isVisible(this.addButton)) {
                    isAlphaNull = false;
                }

                // The add button returns only when it is not currently visible and the count has
                // dropped below the limit.
                if (isAlphaNull && getNumberOfTabs() < maxTabNumber) {

                    Animations.animateTogether(new Animator[]{ObjectAnimator.ofFloat(this.addButton, "alpha", 1f)});

                    this.addButton.setVisibility(ImageButton.VISIBLE);
                }
                // Rebuilds order, backgrounds and shifts for the new active position, clearing the
                // translations left by the animations.
                refreshTabLayout();
            }
        }
        finally {
            this.controller.freeEventLock();
        }
    }

    /**
     * Only acts on tablets while the browser is running.
     */
    public void refreshTabLayout() {
        // re-applies the layout of the tab line for the active tab
        if (this.controller.isBrowserRunning() == true && isPhone() == false) {
            setActiveTabPosition(activeTabPosition);
        }
    }

    public int getNumberOfTabs() {
        XrmLogger.logger()
                .d(Configuration.LOGGING_NAVIGATION_FLOW,
                        "Number of tabs:" + tabControllers.size());
        return tabControllers.size();
    }

    /**
     * Adds and initializes a new TabController instance and adds the new Tab to the tab container.
     *
     * @param closable
     *         If true, tab will have a button to close tabs (is not the first tab)
     */
    private void addNewTab(boolean closable) {
        addNewTab(closable, null);
    }

    private void addNewTab(Layer newLayer) {
        addNewTab(true, newLayer);
    }

    /**
     * When the count is one below the limit, this tab reaches it, so the add button fades out and
     * becomes invisible.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void addNewTab(boolean closable, Layer newLayer) {
        if (getNumberOfTabs() == (maxTabNumber - 1)) {
            Animations.animateTogether(new Animator[]{ObjectAnimator.ofFloat(this.addButton, "alpha", 0f)});

            this.addButton.setVisibility(ImageButton.INVISIBLE);
        }

        // Taken before the add, so the new tab's position equals its final index in the list.
        int position = this.tabControllers.size();

        XrmLogger.logger()
                .d(Configuration.LOGGING_NAVIGATION_FLOW,
                        "closable:" + closable);

        TabController newTC = RoboGuice.getInjector(this.fragmentActivity)
                .getInstance(TabController.class);

        newTC.init(position, closable);

        this.tabControllers.add(newTC);

        // The previous last tab had a zero margin. It is removed and re-added with the -20 margin
        // so it overlaps the new tab, and it keeps its place at the end of the strip.
        if (position > 0) {
            TabController tabControllerToTouch = this.getTabController(position - 1);
            TabView previousTabView = tabControllerToTouch.getTabView();

            this.tabsContainer.removeView(previousTabView);

            try {
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                XrmLogger.logger()
                        .e("", e);
            }

            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(0, 0, -20, 0);
            // A view can only be added to a new parent after it is detached from its current one.
            ViewParent vp = previousTabView.getParent();
            if (vp != null && vp instanceof ViewGroup) {
                ((ViewGroup) vp).removeView(previousTabView);
            }
            this.tabsContainer.addView(previousTabView, layoutParams);
        }

        TabView tabView = this.tabControllers.get(position)
                .getTabView();
        XrmLogger.logger()
                .i("tabcontrollers:" + tabControllers.size());

        // The new tab slides down into place from yDiff pixels above its resting position.
        int yDiff = tabView.getHeight() - 38;

        TabView newTabView = newTC.getTabView();
        List<Animator> animators = new ArrayList<>();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            float startY = tabView.getTranslationY();
            animators.add(ObjectAnimator.ofFloat(newTabView, "translationY", startY - yDiff, startY));
        }

        Animations.animateTogether(animators);

        ViewParent vp = newTabView.getParent();
        if (vp != null && vp instanceof ViewGroup) {
            ((ViewGroup) vp).removeView(newTabView);
        }

        // On phones the tab view is never attached to a strip.
        if (!isPhone()) {
            this.tabsContainer.addView(newTabView);
        }

        // Nothing is selected or initialised unless the browser is running. A closable tab opens
        // newLayer, while the first tab is told whether the intent carries an ON_RUN_COMMAND
        // extra.
        if (this.controller.isBrowserRunning() == true) {
            if (closable) {
                newTC.onTabSelected(newLayer);
            }
            else {
                Serializable gbtData = this.fragmentActivity.getIntent()
                        .getSerializableExtra("ON_RUN_COMMAND");
                newTC.initFirstTab(gbtData != null ? true : false);
            }
        }
    }

    /**
     * setActiveTabPosition updates the active and previous positions first, so the previous tab's
     * top layer is the one saved and closed. If position is already active, previousTabPosition
     * keeps its earlier value.
     */
    @SuppressLint("NewApi")
    public void changeTabTo(int position, boolean initialized, Layer newLayer) {
        setActiveTabPosition(position);

        XrmLogger.logger()
                .d(Configuration.LOGGING_NAVIGATION_FLOW,
                        "Change tab from " + this.previousTabPosition + " to " + this.activeTabPosition);

        TabController previousTabController = getTabController(this.previousTabPosition);

        if (previousTabController != null) {
            Layer oldLayer = previousTabController.getTopLayer();

            oldLayer.onSaveFragments();

            // An initialized tab reopens its own top layer. A new tab builds its first layer from
            // oldLayer and newLayer. In both cases the old layer is closed last.
            if (initialized == true) {
                getTabController(this.activeTabPosition).getTopLayer()
                        .reopen(oldLayer, false);
            }
            else {
                getTabController(this.activeTabPosition).initAdditionalTab(oldLayer, newLayer);
            }

            oldLayer.close();
        }
    }

    /**
     * Returns true both when the step is handled and when the lock cannot be taken. It returns
     * false only when there is no active tab or that tab is at layer 0.
     */
    public boolean back() {
        // Returns: 'false', if there is no other Layer on backstack
        boolean result = true;
        if (controller.getEventLock(2)) {
            try {
                controller.hideKeyboard();

                TabController tc = getActiveTabController();

                if (tc != null && tc.getCurrentLayerPosition() > 0) {
                    // An open drawer is closed first and takes priority over going back a layer.
                    // When navigation is disabled, no step is taken, but the result stays true.
                    if (getActiveTabController().getTopLayer().isDrawerOpened()) {
                        getActiveTabController().requestDrawerCloseWithAnimation();
                    }
                    else if (this.navigationDisabled == false) {
                        tc.showPreviousLayer();
                    }
                }
                else {
                    result = false;
                }
            }
            finally {
                controller.freeEventLock();
            }
        }

        return result;
    }

    public void showLogoutDialog() {
        MessageDialog dialog = createLogoutDialog();
        dialog.show(fragmentManager);
    }

    protected MessageDialog createLogoutDialog() {
        MessageDialog dialog = new MessageDialog();
        dialog.setTitle(this.fragmentActivity.getResources()
                .getString(R.string.logout));
        dialog.setMessage(this.fragmentActivity.getResources()
                .getString(R.string.logoff_question));
        // Yes runs the logout command, while No gets a NullCommand.
        dialog.addYesButton(createLogoutCommand());
        dialog.addNoButton(new NullCommand());
        dialog.addXButtonToTop();
        return dialog;
    }

    protected Command createLogoutCommand() {
        return new Command() {

            // Marks the browser as stopping, then closes it through the activity, which must be an
            // XRMBrowser.
            @Override
            public void execute() {
                controller.setBrowserStopping();
                ((XRMBrowser) fragmentActivity).closeBrowserWithClear();
            }
        };
    }

    /**
     * Empties only the list. Views in the strip and the active position are left as they are.
     */
    public void clear() {
        this.tabControllers.clear();
    }

    /**
     * Clears the pressed states and enables home and back only when the tab is past layer 0. It
     * needs all three buttons, so it does nothing on phones.
     */
    public void tabSelected(TabController tc) {
        // Enable front/back/home buttons on tab change.
        this.navigationDisabled = false;

        if (homeButton != null && backButton != null && this.addButton != null) {
            this.homeButton.setPressed(false);
            this.backButton.setPressed(false);
            this.addButton.setPressed(false);
            if (tc.getCurrentLayerPosition() < 1) {
                this.homeButton.setEnabled(false);
                this.backButton.setEnabled(false);
            }
            else {
                this.homeButton.setEnabled(true);
                this.backButton.setEnabled(true);
            }
        }
    }

    /**
     * Uses the same rule as tabSelected, applied to the given layer position instead, and leaves
     * the add button alone.
     */
    public void enableNavigation(int layerPosition) {
        // Enable back/home buttons depending on the layer position.
        this.navigationDisabled = false;

        if (homeButton != null && backButton != null) {
            this.homeButton.setPressed(false);
            this.backButton.setPressed(false);

            boolean enabled = layerPosition > 0;
            this.homeButton.setEnabled(enabled);
            this.backButton.setEnabled(enabled);
        }
    }

    /**
     * Disables the front, back and home button.
     */
    public void disableNavigation() {
        // back() checks this flag before stepping to the previous layer.
        this.navigationDisabled = true;

        if (homeButton != null && backButton != null) {
            this.homeButton.setPressed(false);
            this.backButton.setPressed(false);
            this.homeButton.setEnabled(false);
            this.backButton.setEnabled(false);
        }
    }

    public void enableAddTab(boolean enable) {
        if (this.addButton != null) {
            // With false, the button shows the pressed image and is disabled, which is how the add
            // handler blocks repeated taps.
            this.addButton.setImageResource(enable ? R.drawable.browser_addtab_selector : R.drawable.browser_new_tab_button_pressed);
            this.isSelectorMode = enable;
            this.addButton.setEnabled(enable);
        }
    }

    private boolean isPhone() {
        return XRMBrowser.getIsPhoneConstant();
    }

    public FragmentActivity getFragmentActivity() {
        return this.fragmentActivity;
    }

    /**
     * Visits every tab in list order.
     */
    public void reloadSchema() {
        for (int i = 0; i < getNumberOfTabs(); i++) {
            getTabController(i).reloadSchema();
        }
    }

    public void refreshCockpit() {
        for (int i = 0; i < getNumberOfTabs(); i++) {
            getTabController(i).refreshCockpit();
        }
    }

    /**
     * The local bundle shadows the savedState field. This relies on TabController being
     * Parcelable, and the keys match those read in loadDataFromSavedState.
     */
    public Bundle saveStateToBundle() {
        Bundle savedState = new Bundle();

        savedState.putInt(ACTIVE_TAB_POSITION, activeTabPosition);
        savedState.putParcelableArrayList(TAB_CONTROLLERS, tabControllers);

        return savedState;
    }

    public void setSavedStateBundle(Bundle savedState) {
        this.savedState = savedState;
    }

    public void openNewTab(Layer newLayer) {
        addNewTab(newLayer);
    }

    public boolean maxNumberOfTabsReached() {
        // Uses an exact comparison, the same one used in hideAddTabButtonIfNeeded.
        return getNumberOfTabs() == maxTabNumber;
    }

    public void forceLayerToDoAdditionalThings() {
        // Passes the active tab's top layer its own main fragment through notifyFragmentCreated.
        Layer topLayer = getActiveTabController().getTopLayer();
        topLayer.notifyFragmentCreated(topLayer.getMainFragment());
    }
}
