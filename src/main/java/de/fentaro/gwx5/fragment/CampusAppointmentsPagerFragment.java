/*
 * Shows campus appointments in a swipeable pager, starting from a given timestamp or from the
 * start of the current week. The start time, the left/right pane flag and the selected appointment
 * id go from newInstance into the fragment arguments. onCreate reads them back into fields, and
 * onSaveInstanceState stores them again. onCreateView builds a CampusAppointmentsViewPagerAdapter
 * from those fields, and from then on page selection, refresh and cleanup are delegated to that
 * adapter. The toolbar's right button and its overflow list share one rule: with more than one
 * overflow item the button opens a menu, otherwise it refreshes directly.
 */
package de.fentaro.gwx5.fragment;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.CampusAppointmentsViewPagerAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.Date;

public class CampusAppointmentsPagerFragment extends PagerFragmentBase {

    /**
     * Key name held in this field; the other bundle keys are written as literals.
     */
    private static String ENTRY_POSITION = "position";
    /**
     * Epoch milliseconds of the first date the adapter shows.
     */
    private long initTimeMillis;
    private boolean leftFragment;
    private String selectedGGUID;

    /**
     * @param initTimeMillis - initial date to show
     */
    public static CampusAppointmentsPagerFragment newInstance(boolean leftFragment, String initTimeMillis, String selectedGGUID) {

        XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Initial parameters - left:" + leftFragment + " initTimeMillis:" + initTimeMillis + " sGGUID:" + selectedGGUID);

        CampusAppointmentsPagerFragment newFragment = new CampusAppointmentsPagerFragment();

        Bundle args = new Bundle();
        if(initTimeMillis != null){
            // Long.parseLong throws NumberFormatException for text that is not a plain decimal
            // number, so callers must pass a millisecond value such as "1700000000000".
            args.putLong("selected_date", Long.parseLong(initTimeMillis));
        }
        else {
            // With no start time given, the pager opens on the timestamp of the start of the
            // current week.
            args.putLong("selected_date", DateConverter.startOfTheWeekTimestamp(new Date().getTime()));
        }
        // The id key is left out when null, so getString returns null for it later.
        if(selectedGGUID != null){
            args.putString("selected_gguid", selectedGGUID);
        }
        args.putBoolean("left_fragment", leftFragment);
        newFragment.setArguments(args);
        newFragment.setActive(true);

        return newFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        // When a saved state exists, its values are read first.
        if(savedInstanceState != null){
            XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Recovering saved instance state");
            initTimeMillis = savedInstanceState.getLong("selected_date");
            leftFragment = savedInstanceState.getBoolean("left_fragment", false);
            selectedGGUID = savedInstanceState.getString("selected_gguid");

        }
        // Arguments are read after the saved state, so whenever arguments are present their values
        // win. A missing selected_date falls back to 0, which is the epoch.
        if(getArguments() != null){
            XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Processing arguments");
            initTimeMillis = getArguments().getLong("selected_date", 0);
            leftFragment = getArguments().getBoolean("left_fragment", false);
            selectedGGUID = getArguments().getString("selected_gguid");
        }
        XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Initial parameters - left:" + leftFragment + " timeMillis:" + initTimeMillis + " sGGUID:" + selectedGGUID);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the keys that onCreate reads; renaming one here without the other
        // loses that value on recreation.
        outState.putLong("selected_date", initTimeMillis);
        outState.putBoolean("left_fragment", leftFragment);
        outState.putString("selected_gguid", selectedGGUID);
        XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "left:" + leftFragment + " timeMillis:" + initTimeMillis + " sGGUID:" + selectedGGUID);
    }

    @Override
    public Fragment getFragment(int position) {
        // Looks up a page fragment by a tag built from the class name, pager id, position and pane
        // flag. With pager id 7, position 3 and a right-hand pane, the tag is
        // "CampusCalendarListFragment_pagerID7_3_false". Before the pager exists this returns
        // null.
        return pager != null ? fragmentManager.findFragmentByTag(CampusCalendarListFragment.class.getSimpleName() + "_pagerID" + pager.getId() + "_" + position + "_" + leftFragment) : null;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
    }

    @Override
    public void populateMoreOverflow() {
        super.populateMoreOverflow();
        // Opens a new layer with an empty appointment details form. It does nothing if the
        // fragment has no parent tab controller.
        Command newAppointmentCommand = new Command() {
            @Override
            public void execute() {
                TabController tabController = getParentTabController();
                if (tabController != null) {
                    LayerBuilder.aNewLayer(tabController, context)
                            .with(ObjectType.objectTypeAppointment)
                            .with(FragmentFactory.newEntityDetails())
                            .name(FragmentFactory.newEntity())
                            .build()
                            .create()
                            .open();
                }
            }
        };
        Command jumpToThisWeekCommand = new Command() {
            @Override
            public void execute() {
                refresh(true);
            }
        };
        // The new-appointment item is offered only on phones, and only when the user may create
        // appointments.
        if (isPhone && Entities.getInstance().appointment.hasCreatePermission()) {
            moreOverflowItems.add(new DialogListItem(R.string.appointment, R.drawable.toolbar_new_appointment, newAppointmentCommand, MOREOVERFLOW_WEIGHT_APPOINTMENT));
        }
        // This item is always added, so the list holds at least one item. The right-button logic
        // below checks for more than one.
        moreOverflowItems.add(new DialogListItem(R.string.jump_to_current_week, R.drawable.toolbar_refresh, jumpToThisWeekCommand, MOREOVERFLOW_WEIGHT_JUMP_TODAY));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
        XrmLogger.logger().d(Configuration.LOGGING_VIEWPAGERS, "Cockpit pager for init date: " + XRMDateFormatter.getDate("yyyy. MMMM d. HH:mm", new Date(initTimeMillis)));
        // A new adapter is built when there is none, or when the current one is already an
        // appointments adapter, so each view creation gets an adapter with the current fields.
        if (pagerAdapter == null || pagerAdapter instanceof CampusAppointmentsViewPagerAdapter) {
            pagerAdapter = new CampusAppointmentsViewPagerAdapter(getActivity(), leftFragment, initTimeMillis, selectedGGUID, layer);
        }
        // The pager layout is inflated without a parent and then added to the base view's
        // fragmentContent container, before setupPager runs.
        View v = inflater.inflate(R.layout.fragment_pager, null, false);
        if (isPhone) {
            setupPhoneNavigationBar();
        }
        ((ViewGroup)view.findViewById(R.id.fragmentContent)).addView(v);
        setupPager();
        return view;
    }

    @Override
    public void cleanUp() {
        ((CampusAppointmentsViewPagerAdapter)pagerAdapter).cleanUp();
        super.cleanUp();
    }

    public void refresh(boolean jump_currentWeek) {

        if (jump_currentWeek) {
            // Jumps without animation to the middle page. For example, a count of 1001 gives page
            // 500. The adapter is then asked to reload.
            pager.setCurrentItem(pagerAdapter.getCount() / 2, false);
        }
        ((CampusAppointmentsViewPagerAdapter) pagerAdapter).refresh();

    }

    @Override
    public void onPageSelected(int position) {
        super.onPageSelected(position);
        if (pager != null) {
            // A new layout pass is requested after each page change. The adapter is also told
            // which page is current.
            pager.requestLayout();
        }
        if (pagerAdapter != null) {
            ((CampusAppointmentsViewPagerAdapter) pagerAdapter).setCurrentPage(position);
        }
    }

    @Override
    public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() {
        return null;
    }

    @Override
    public Command createNavigationBarRightCommand() {
        return new CommandWithEventLock(controller) {
            @Override
            public void executePreventBrowserEvent() {
                // With only the jump-to-current-week item, the button refreshes directly instead
                // of showing a one-item menu. The event lock is freed right after the dialog
                // opens, so a later tap is accepted again.
                if (moreOverflowItems.size() > 1) {
                    showMoreOverflowDialog();
                    freeButtonLock();
                }
                else {
                    refresh(true);
                }
            }
        };
    }

    @Override
    public Drawable getRightButtonDrawable() {
        // Uses the same more-than-one test as the right-button command, so the icon matches what a
        // tap will do. Change both together.
        return moreOverflowItems.size() > 1 ? resources.getDrawable(R.drawable.toolbar_moreoverflow) : resources.getDrawable(R.drawable.toolbar_refresh);
    }

    @Override
    protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
        // Always throws Defect. New appointments are created through the overflow command's
        // LayerBuilder call instead.
        throw new Defect();
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_appointments;
    }
}
