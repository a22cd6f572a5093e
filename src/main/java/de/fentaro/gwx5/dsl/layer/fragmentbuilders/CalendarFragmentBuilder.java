/*
 * Builds the calendar pager fragment. build gathers the full participant list, the selected
 * participants, a selected name, a date and a displayed-days count. It then creates an empty
 * CalendarPagerFragment, passes these values in through init and returns it. The Parcel
 * constructor and CREATOR let the builder be recreated with its stored arguments.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.CalendarFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.CalendarPagerFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

import java.util.ArrayList;

public class CalendarFragmentBuilder extends FragmentBuilder
        implements CalendarFragmentBuilderSyntax {

    public CalendarFragmentBuilder() {
        super();
    }

    public CalendarFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        ArrayList<ParticipantData> allParticipants = getParticipants(FragmentFactory.KEY_ALLPARTICIPANTS);
        ArrayList<ParticipantData> participants = getParticipants(FragmentFactory.KEY_PARTICIPANTS);
        String name = getString(FragmentFactory.KEY_SELECTEDNAME);
        // newInstance takes no arguments, so init must run on the fragment before it is returned.
        CalendarPagerFragment fragment = CalendarPagerFragment.newInstance();
        // The date is dereferenced without a null check, so KEY_DATE must be set; its getTime()
        // value goes in as decimal text, and -1 is the fallback given for the displayed-days
        // count.
        fragment.init(Long.valueOf(getDate(FragmentFactory.KEY_DATE).getTime()).toString(),
                allParticipants, participants, name, getInt(FragmentFactory.KEY_DISPLAYED_DAYS, -1));
        return fragment;
    }

    public static final Parcelable.Creator<CalendarFragmentBuilder> CREATOR
            = new Parcelable.Creator<CalendarFragmentBuilder>() {
        public CalendarFragmentBuilder createFromParcel(Parcel in) {
            return new CalendarFragmentBuilder(in);
        }

        public CalendarFragmentBuilder[] newArray(int size) {
            return new CalendarFragmentBuilder[size];
        }
    };
}
