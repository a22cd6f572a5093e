/*
 * Builds the campus module list for the left or the main pane. build forwards the left flag, the
 * gguid as text and the visible page to CampusModuleListFragment.newInstance. CREATOR and the
 * Parcel constructor let the builder be recreated from a Parcel.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.CampusModuleListFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class CampusModuleListFragmentBuilder extends FragmentBuilder
        implements LeftFragmentBuilderSyntax, MainFragmentBuilderSyntax {

    public CampusModuleListFragmentBuilder() {
        super();
    }

    public CampusModuleListFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // 1 is the fallback passed for the visible page; the argument order matches
        // CampusCampchronologyListFragmentBuilder.
        return CampusModuleListFragment.newInstance(
                getBoolean(FragmentFactory.KEY_LEFT), getGguidAsString(FragmentFactory.KEY_GGUID), getInt(FragmentFactory.KEY_VISIBLEPAGE, 1));
    }

    public static final Parcelable.Creator<CampusModuleListFragmentBuilder> CREATOR
            = new Parcelable.Creator<CampusModuleListFragmentBuilder>() {
        public CampusModuleListFragmentBuilder createFromParcel(Parcel in) {
            return new CampusModuleListFragmentBuilder(in);
        }

        public CampusModuleListFragmentBuilder[] newArray(int size) {
            return new CampusModuleListFragmentBuilder[size];
        }
    };
}
