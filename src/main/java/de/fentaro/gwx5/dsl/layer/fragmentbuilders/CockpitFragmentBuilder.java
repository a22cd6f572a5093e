/*
 * Produces the cockpit main pane in two steps: the first build returns an empty fragment and later
 * builds return the cockpit pager. The switch is kept in the base key store under KEY_FIRST, so it
 * travels with the builder when it is parcelled.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.CockpitPagerFragment;
import de.fentaro.gwx5.fragment.EmptyFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class CockpitFragmentBuilder extends FragmentBuilder implements CockpitFragmentBuilderSyntax {
    public static final Parcelable.Creator<CockpitFragmentBuilder> CREATOR = new Parcelable.Creator<CockpitFragmentBuilder>() {
        @Override
        public CockpitFragmentBuilder createFromParcel(Parcel parcel) {
            return new CockpitFragmentBuilder(parcel);
        }

        @Override
        public CockpitFragmentBuilder[] newArray(int size) {
            return new CockpitFragmentBuilder[size];
        }
    };

    public CockpitFragmentBuilder() {
    }

    public CockpitFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // When KEY_FIRST is false, build goes straight to the pager branch.
        boolean isFirst = getBoolean(FragmentFactory.KEY_FIRST);

        if (isFirst) {
            // The flag is cleared before returning, so the next call on the same builder takes the
            // other branch. For example, with KEY_FIRST true the first build() gives EmptyFragment
            // and the second gives CockpitPagerFragment.
            putBoolean(FragmentFactory.KEY_FIRST, false);
            return EmptyFragment.newInstance();

        } else {
            return CockpitPagerFragment.newInstance(false, null, null);
        }
    }
}
