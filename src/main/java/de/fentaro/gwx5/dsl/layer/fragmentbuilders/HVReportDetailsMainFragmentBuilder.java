/*
 * Builds HVReportTextDetailsFragment for the main slot from the text form of the id stored under
 * KEY_GGUID. The builder adds no state of its own, so both the Parcel constructor and writing go
 * through FragmentBuilder alone.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.HVReportTextDetailsFragment;

public class HVReportDetailsMainFragmentBuilder extends FragmentBuilder implements MainFragmentBuilderSyntax {

    public HVReportDetailsMainFragmentBuilder() {}

    public HVReportDetailsMainFragmentBuilder(Parcel in) {
        super(in);
    }

    /**
     * This CREATOR is required for Android to recreate this exact builder type from a Parcel.
     * createFromParcel delegates to the Parcel constructor.
     */
    public static final Parcelable.Creator<HVReportDetailsMainFragmentBuilder> CREATOR =
            new Parcelable.Creator<HVReportDetailsMainFragmentBuilder>() {
                public HVReportDetailsMainFragmentBuilder createFromParcel(Parcel in) {
                    return new HVReportDetailsMainFragmentBuilder(in);
                }

                public HVReportDetailsMainFragmentBuilder[] newArray(int size) {
                    return new HVReportDetailsMainFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        // Only the id's text form crosses into the fragment.
        return HVReportTextDetailsFragment.newInstance(getGguid(FragmentFactory.KEY_GGUID).idAsText);
    }
}
