/*
 * Builds the course structure group list for the cockpit from fixed arguments. build always calls
 * CampusCourseStructureGroupListFragment.newInstance(false, null, 1) and reads nothing stored in
 * the builder. CREATOR and the Parcel constructor allow the builder to be parcelled and rebuilt.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.CampusCourseStructureGroupListFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class CampusCourseStructureGroupListMainFragmentBuilder extends FragmentBuilder
        implements CockpitFragmentBuilderSyntax {

    public CampusCourseStructureGroupListMainFragmentBuilder() {
        super();
    }

    public CampusCourseStructureGroupListMainFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // The module and campchronology list builders fill the same three positions from KEY_LEFT,
        // KEY_GGUID and KEY_VISIBLEPAGE; here they are fixed to false, null and 1.
        return CampusCourseStructureGroupListFragment.newInstance(false, null, 1);
    }

    public static final Parcelable.Creator<CampusCourseStructureGroupListMainFragmentBuilder> CREATOR
            = new Parcelable.Creator<CampusCourseStructureGroupListMainFragmentBuilder>() {
        public CampusCourseStructureGroupListMainFragmentBuilder createFromParcel(Parcel in) {
            return new CampusCourseStructureGroupListMainFragmentBuilder(in);
        }

        public CampusCourseStructureGroupListMainFragmentBuilder[] newArray(int size) {
            return new CampusCourseStructureGroupListMainFragmentBuilder[size];
        }
    };
}
