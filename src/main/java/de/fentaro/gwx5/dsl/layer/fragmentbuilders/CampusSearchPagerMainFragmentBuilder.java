/*
 * Builds the campus search pager for the cockpit from fixed arguments: build calls
 * CampusSearchPagerFragment.newInstance(false, null, 0) and reads nothing stored in the builder.
 * CREATOR recreates the builder from a Parcel.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.CampusSearchPagerFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class CampusSearchPagerMainFragmentBuilder extends FragmentBuilder
        implements CockpitFragmentBuilderSyntax {

    public CampusSearchPagerMainFragmentBuilder() {
        super();
    }

    public CampusSearchPagerMainFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // The last argument is 0 here, while the course structure group list builder passes 1 in
        // the same position.
        return CampusSearchPagerFragment.newInstance(false, null, 0);
    }

    public static final Parcelable.Creator<CampusSearchPagerMainFragmentBuilder> CREATOR
            = new Parcelable.Creator<CampusSearchPagerMainFragmentBuilder>() {
        public CampusSearchPagerMainFragmentBuilder createFromParcel(Parcel in) {
            return new CampusSearchPagerMainFragmentBuilder(in);
        }

        // Required by Parcelable.Creator to allocate typed arrays; the returned entries are all
        // null.
        public CampusSearchPagerMainFragmentBuilder[] newArray(int size) {
            return new CampusSearchPagerMainFragmentBuilder[size];
        }
    };
}
