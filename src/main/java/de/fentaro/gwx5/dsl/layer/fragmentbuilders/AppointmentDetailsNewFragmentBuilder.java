/*
 * Builds the fragment for creating a new appointment. build takes an optional date and an optional
 * time interval from the stored arguments and falls back to no date and
 * AppointmentDetailsFragment.DEFAULT_INTERVAL. It passes them, with the stored participant list,
 * to AppointmentDetailsFragment.newInstance, and CREATOR recreates the builder from a Parcel
 * through the Parcel constructor.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx5.util.TimeInterval;

public class AppointmentDetailsNewFragmentBuilder extends FragmentBuilder
        implements NewFragmentBuilderSyntax {

    public AppointmentDetailsNewFragmentBuilder() {
        super();
    }

    public AppointmentDetailsNewFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // Stays null when no date is stored, and null is then handed to the fragment.
        String date = null;
        TimeInterval interval = AppointmentDetailsFragment.DEFAULT_INTERVAL;
        // The date is passed as the decimal text of getTime(), so a getTime() of 1500 gives
        // "1500".
        if (getDate(FragmentFactory.KEY_DATE) != null)
            date = "" + getDate(FragmentFactory.KEY_DATE).getTime();
        // The stored interval replaces the default only when one is present.
        if (getInterval(FragmentFactory.KEY_INTERVAL) != null)
            interval = getInterval(FragmentFactory.KEY_INTERVAL);

        // "NEW_APPOINTMENT" takes the place of a gguid in the id position, and the holiday flag is
        // fixed to false.
        return AppointmentDetailsFragment
                .newInstance(false, "NEW_APPOINTMENT", getParticipants(FragmentFactory.KEY_PARTICIPANTS),
                             false, date, null, null, null, interval);
    }

    public static final Parcelable.Creator<AppointmentDetailsNewFragmentBuilder> CREATOR
            = new Parcelable.Creator<AppointmentDetailsNewFragmentBuilder>() {
        public AppointmentDetailsNewFragmentBuilder createFromParcel(Parcel in) {
            return new AppointmentDetailsNewFragmentBuilder(in);
        }

        public AppointmentDetailsNewFragmentBuilder[] newArray(int size) {
            return new AppointmentDetailsNewFragmentBuilder[size];
        }
    };
}
