/*
 * Builds the campus event details fragment for the left pane. build passes the stored gguid
 * object, not its text, to CampusEventDetailsFragment.newInstance together with true. CREATOR
 * recreates the builder from a Parcel.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.CampusEventDetailsFragment;

public class CampusEventDetailsLeftFragmentBuilder extends FragmentBuilder
        implements LeftFragmentBuilderSyntax {

    public CampusEventDetailsLeftFragmentBuilder() {
        super();
    }

    public CampusEventDetailsLeftFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // The second argument is fixed to true rather than read from KEY_LEFT as in
        // CampusModuleDetailsFragmentBuilder, in line with this class implementing only the
        // left-pane syntax.
        return CampusEventDetailsFragment.newInstance(getGguid(FragmentFactory.KEY_GGUID), true);
    }

    public static final Parcelable.Creator<CampusEventDetailsLeftFragmentBuilder> CREATOR
            = new Parcelable.Creator<CampusEventDetailsLeftFragmentBuilder>() {
        public CampusEventDetailsLeftFragmentBuilder createFromParcel(Parcel in) {
            return new CampusEventDetailsLeftFragmentBuilder(in);
        }

        public CampusEventDetailsLeftFragmentBuilder[] newArray(int size) {
            return new CampusEventDetailsLeftFragmentBuilder[size];
        }
    };
}
