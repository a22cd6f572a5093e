/*
 * Builds HVTransactionVolumeDetailsFragment for the main slot. build reads the id stored under
 * KEY_GGUID in the base builder's keyed state and passes its text form to newInstance. The class
 * holds nothing beyond what FragmentBuilder parcels, so the Parcel constructor just delegates.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.HVTransactionVolumeDetailsFragment;

public class HVTransactionVolumeDetailsMainFragmentBuilder extends FragmentBuilder implements MainFragmentBuilderSyntax {

    public HVTransactionVolumeDetailsMainFragmentBuilder() {}

    public HVTransactionVolumeDetailsMainFragmentBuilder(Parcel in) {
        super(in);
    }

    /**
     * The CREATOR is what Android uses to recreate this builder type from a Parcel.
     * createFromParcel routes to the Parcel constructor.
     */
    public static final Parcelable.Creator<HVTransactionVolumeDetailsMainFragmentBuilder> CREATOR =
            new Parcelable.Creator<HVTransactionVolumeDetailsMainFragmentBuilder>() {
                public HVTransactionVolumeDetailsMainFragmentBuilder createFromParcel(Parcel in) {
                    return new HVTransactionVolumeDetailsMainFragmentBuilder(in);
                }

                public HVTransactionVolumeDetailsMainFragmentBuilder[] newArray(int size) {
                    return new HVTransactionVolumeDetailsMainFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        // Only the text form of the id reaches the fragment.
        return HVTransactionVolumeDetailsFragment.newInstance(getGguid(FragmentFactory.KEY_GGUID).idAsText);
    }
}
