/*
 * Turns stored arguments into an appointment details fragment for an existing appointment. build
 * reads the holiday flag, the appointment gguid and the original start and end values, then hands
 * them to AppointmentDetailsFragment. The Parcel constructor and CREATOR let the builder be
 * written into a Parcel and recreated from it.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.AppointmentDetailsFragment;

public class AppointmentDetailsMainFragmentBuilder extends FragmentBuilder
        implements MainFragmentBuilderSyntax {

    public AppointmentDetailsMainFragmentBuilder() {
        super();
    }

    /**
     * Passes the parcel to the superclass constructor; CREATOR relies on this constructor when
     * unmarshalling a builder.
     */
    public AppointmentDetailsMainFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // false is the fallback passed to getBoolean for the holiday flag.
        boolean isHoliday = getBoolean(FragmentFactory.KEY_ISHOLIDAY, false);
        // idAsText is read from getGguid without a null check, so a gguid must be stored under
        // KEY_GGUID before build runs.
        AppointmentDetailsFragment fragment = AppointmentDetailsFragment
                .newInstance(false, getGguid(FragmentFactory.KEY_GGUID).idAsText, null, isHoliday, null,
                        null, null, null);
        // The original start and end values are set on the fragment after newInstance returns, not
        // passed as factory arguments.
        fragment.setOriginalStartTime(getLong(FragmentFactory.KEY_START_DATE));
        fragment.setOriginalEndTime(getLong(FragmentFactory.KEY_END_DATE));
        return fragment;
    }

    /**
     * Android needs a public static field named CREATOR to unmarshal a Parcelable.
     */
    public static final Parcelable.Creator<AppointmentDetailsMainFragmentBuilder> CREATOR
            = new Parcelable.Creator<AppointmentDetailsMainFragmentBuilder>() {
        public AppointmentDetailsMainFragmentBuilder createFromParcel(Parcel in) {
            return new AppointmentDetailsMainFragmentBuilder(in);
        }

        public AppointmentDetailsMainFragmentBuilder[] newArray(int size) {
            return new AppointmentDetailsMainFragmentBuilder[size];
        }
    };
}
