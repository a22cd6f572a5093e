/*
 * Adapts the calendar list for the campus appointments screen. It offers overflow actions to
 * create an appointment and to jump every appointments pager in the same layer back to its middle
 * page. newInstance writes the start date, the selected entry, a holiday flag and a user id into
 * the arguments for the base class to read. onCreateView hides the new-entry button on phones; on
 * tablets it fills the overflow list before the buttons are set up.
 */
package de.fentaro.gwx5.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.provider.Entities;

public class CampusCalendarListFragment extends CalendarListFragment {

    /**
     * @param initDate - initial date to jump to (if provided)
     */
    public static CampusCalendarListFragment newInstance(boolean leftFragment, String initDate,
            String selectedGGUID, boolean selectedIsHoliday, String selectedUserGGUID) {
        CampusCalendarListFragment newFragment = new CampusCalendarListFragment();

        Bundle args = new Bundle();
        if(initDate != null){
            // The date must be decimal millisecond text; anything else makes parseLong throw.
            // Unlike the pager, no default date is stored when this argument is null.
            args.putLong("selected_date", Long.parseLong(initDate));
        }
        if(selectedGGUID != null){
            args.putString("selected_gguid", selectedGGUID);
            // The holiday flag is stored only together with a selected id.
            args.putBoolean("selected_is_holiday", selectedIsHoliday);
        }
        args.putBoolean("left_fragment", leftFragment);
        // Always written, even when null.
        args.putString("selected_user_gguid", selectedUserGGUID);
        newFragment.setArguments(args);
        newFragment.setActive(true);

        return newFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        if (isPhone) {
            // hide new entries button
            view.findViewById(R.id.btnNew).setVisibility(View.GONE);
        }
        else {
            populateMoreOverflow();
            initButtons(view);
        }
        initButtons(view);
        return view;
    }

    @Override
    public void populateMoreOverflow() {
        super.populateMoreOverflow();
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
                // Refreshes each appointments pager found among the layer's panels with a jump to
                // its middle page. A layer without such a pager makes this a no-op.
                for (FragmentBase fragment : getLayer().getPanels()) {
                    if (fragment != null && fragment instanceof CampusAppointmentsPagerFragment) {
                        ((CampusAppointmentsPagerFragment)fragment).refresh(true);
                    }
                }
            }
        };
        // The create item depends on the phone check, but onCreateView calls this method only on
        // tablets, so there the item is never added.
        if (isPhone && Entities.getInstance().appointment.hasCreatePermission()) {
            moreOverflowItems.add(new DialogListItem(R.string.appointment, R.drawable.toolbar_new_appointment, newAppointmentCommand, MOREOVERFLOW_WEIGHT_APPOINTMENT));
        }
        moreOverflowItems.add(new DialogListItem(R.string.jump_to_current_week, R.drawable.toolbar_refresh, jumpToThisWeekCommand, MOREOVERFLOW_WEIGHT_JUMP_TODAY));
    }

}
