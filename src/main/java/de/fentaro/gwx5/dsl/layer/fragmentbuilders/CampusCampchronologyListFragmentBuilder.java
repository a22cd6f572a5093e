/*
 * Builds the campchronology list for either the cockpit or the left pane, since the class
 * implements both syntax interfaces. build forwards the left flag, the gguid as text and the
 * visible page to CampusCampchronologyListFragment.newInstance. CREATOR recreates the builder from
 * a Parcel.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.CampusCampchronologyListFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class CampusCampchronologyListFragmentBuilder extends FragmentBuilder
        implements CockpitFragmentBuilderSyntax, LeftFragmentBuilderSyntax {

    public CampusCampchronologyListFragmentBuilder() {
        super();
    }

    public CampusCampchronologyListFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // getGguidAsString is used here instead of getGguid(...).idAsText, so this method
        // dereferences no field; 1 is the fallback passed for the visible page.
        return CampusCampchronologyListFragment.newInstance(getBoolean(FragmentFactory.KEY_LEFT), getGguidAsString(FragmentFactory.KEY_GGUID),
                getInt(FragmentFactory.KEY_VISIBLEPAGE, 1));
    }

    public static final Parcelable.Creator<CampusCampchronologyListFragmentBuilder> CREATOR
            = new Parcelable.Creator<CampusCampchronologyListFragmentBuilder>() {
        public CampusCampchronologyListFragmentBuilder createFromParcel(Parcel in) {
            return new CampusCampchronologyListFragmentBuilder(in);
        }

        public CampusCampchronologyListFragmentBuilder[] newArray(int size) {
            return new CampusCampchronologyListFragmentBuilder[size];
        }
    };
}
