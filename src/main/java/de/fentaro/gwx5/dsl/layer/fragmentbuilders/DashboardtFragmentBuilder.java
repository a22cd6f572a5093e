/*
 * Builds the dashboard fragment and passes it the integer stored under KEY_APPID_HIGHLIGHT; no
 * other key from the base store is used. CREATOR and the Parcel constructor restore the builder
 * from a Parcel.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.DashboardFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.DashboardFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class DashboardtFragmentBuilder extends FragmentBuilder implements DashboardFragmentBuilderSyntax {
    public static final Parcelable.Creator<DashboardtFragmentBuilder> CREATOR
        = new Parcelable.Creator<DashboardtFragmentBuilder>() {
        @Override
        public DashboardtFragmentBuilder createFromParcel(Parcel parcel) {
            return new DashboardtFragmentBuilder(parcel);
        }

        @Override
        public DashboardtFragmentBuilder[] newArray(int size) {
            return new DashboardtFragmentBuilder[size];
        }
    };

    public DashboardtFragmentBuilder() {
    }

    public DashboardtFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // KEY_APPID_HIGHLIGHT is read with no explicit fallback, so whatever the base getInt
        // returns for a missing key goes to the dashboard.
        return DashboardFragment.newInstance(getInt(FragmentFactory.KEY_APPID_HIGHLIGHT));
    }
}
