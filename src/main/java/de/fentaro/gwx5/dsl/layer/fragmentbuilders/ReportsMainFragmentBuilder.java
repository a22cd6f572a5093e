/*
 * Builds a ReportsFragment for the cockpit slot. It ignores any keyed state the base builder
 * holds, and parceling only forwards to FragmentBuilder.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.ReportsFragment;

public class ReportsMainFragmentBuilder extends FragmentBuilder implements CockpitFragmentBuilderSyntax {

    public ReportsMainFragmentBuilder() {}

    public ReportsMainFragmentBuilder(Parcel in) {
        super(in);
    }

    /**
     * The CREATOR is required for Android to rebuild this builder type from a Parcel.
     */
    public static final Parcelable.Creator<ReportsMainFragmentBuilder> CREATOR =
            new Parcelable.Creator<ReportsMainFragmentBuilder>() {
                public ReportsMainFragmentBuilder createFromParcel(Parcel in) {
                    return new ReportsMainFragmentBuilder(in);
                }

                public ReportsMainFragmentBuilder[] newArray(int size) {
                    return new ReportsMainFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        // All five arguments are constants (false, three nulls, -1), so every build call gives an
        // identically configured fragment, whatever is stored in this builder.
        return ReportsFragment.newInstance(false, null, null, null, -1);
    }
}
