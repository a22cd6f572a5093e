/*
 * Builds the campus study details fragment from the key/value state held by the FragmentBuilder
 * base, and can be rebuilt from a Parcel through CREATOR. Its only stored input is the left-pane
 * flag.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.CampusStudyDetailsFragment;

public class CampusStudyDetailsMainFragmentBuilder extends FragmentBuilder
    implements CockpitFragmentBuilderSyntax, LeftFragmentBuilderSyntax {
    /**
     * Android looks up this static field by name to rebuild the builder from a Parcel.
     * createFromParcel goes to the Parcel constructor, so the base class restores the stored keys.
     */
    public static final Parcelable.Creator<CampusStudyDetailsMainFragmentBuilder> CREATOR
        = new Parcelable.Creator<CampusStudyDetailsMainFragmentBuilder>() {
        @Override
        public CampusStudyDetailsMainFragmentBuilder createFromParcel(Parcel parcel) {
            return new CampusStudyDetailsMainFragmentBuilder(parcel);
        }

        @Override
        public CampusStudyDetailsMainFragmentBuilder[] newArray(int size) {
            return new CampusStudyDetailsMainFragmentBuilder[size];
        }
    };

    public CampusStudyDetailsMainFragmentBuilder() {
    }

    public CampusStudyDetailsMainFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // KEY_LEFT is read with false as the fallback, so a builder that never had the flag put
        // passes false to newInstance.
        return CampusStudyDetailsFragment
            .newInstance(getBoolean(FragmentFactory.KEY_LEFT, false));
    }
}
