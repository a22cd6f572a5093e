/*
 * Builds the campus appointments pager for the cockpit from fixed arguments only. build reads no
 * stored value and always calls CampusAppointmentsPagerFragment.newInstance(false, null, null).
 * The Parcel constructor and CREATOR still let the builder itself be parcelled and rebuilt.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.CampusAppointmentsPagerFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class CampusAppointmentsPagerMainFragmentBuilder extends FragmentBuilder
        implements CockpitFragmentBuilderSyntax {

    public CampusAppointmentsPagerMainFragmentBuilder() {
        super();
    }

    /**
     * Passes the parcel to the superclass constructor, which CREATOR uses when unmarshalling.
     */
    public CampusAppointmentsPagerMainFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // No getter is called, so values stored in this builder have no effect on the fragment.
        return CampusAppointmentsPagerFragment.newInstance(false, null, null);
    }

    public static final Parcelable.Creator<CampusAppointmentsPagerMainFragmentBuilder> CREATOR
            = new Parcelable.Creator<CampusAppointmentsPagerMainFragmentBuilder>() {
        public CampusAppointmentsPagerMainFragmentBuilder createFromParcel(Parcel in) {
            return new CampusAppointmentsPagerMainFragmentBuilder(in);
        }

        public CampusAppointmentsPagerMainFragmentBuilder[] newArray(int size) {
            return new CampusAppointmentsPagerMainFragmentBuilder[size];
        }
    };
}
