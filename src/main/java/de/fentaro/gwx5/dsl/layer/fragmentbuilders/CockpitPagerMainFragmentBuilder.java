/*
 * Builds the cockpit pager for the main pane with no stored input. Like the non-first branch of
 * CockpitFragmentBuilder, it calls CockpitPagerFragment.newInstance with false and two nulls,
 * without the empty first step. CREATOR and the Parcel constructor still let the builder be
 * carried in a Parcel.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.CockpitPagerFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class CockpitPagerMainFragmentBuilder extends FragmentBuilder implements CockpitFragmentBuilderSyntax {
    public static final Parcelable.Creator<CockpitPagerMainFragmentBuilder> CREATOR = new Parcelable.Creator<CockpitPagerMainFragmentBuilder>() {
        @Override
        public CockpitPagerMainFragmentBuilder createFromParcel(Parcel parcel) {
            return new CockpitPagerMainFragmentBuilder(parcel);
        }

        @Override
        public CockpitPagerMainFragmentBuilder[] newArray(int size) {
            return new CockpitPagerMainFragmentBuilder[size];
        }
    };

    public CockpitPagerMainFragmentBuilder() {
    }

    public CockpitPagerMainFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // No key from the base store is read, so keys put on this builder do not change the
        // result.
        return CockpitPagerFragment.newInstance(false, null, null);
    }
}
