/*
 * Builds the campus module details fragment for the left or the main pane. build creates it from
 * the module gguid and the left flag, then sets a selected exam gguid on the created fragment.
 * CREATOR recreates the builder from a Parcel.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.CampusModuleDetailsFragment;

public class CampusModuleDetailsFragmentBuilder extends FragmentBuilder
        implements LeftFragmentBuilderSyntax, MainFragmentBuilderSyntax {

    public CampusModuleDetailsFragmentBuilder() {
        super();
    }

    public CampusModuleDetailsFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        CampusModuleDetailsFragment fragment = CampusModuleDetailsFragment.newInstance(
                getGguid(FragmentFactory.KEY_GGUID), getBoolean(FragmentFactory.KEY_LEFT));
        // The exam gguid is set after creation and without a guard, unlike the null-checked user
        // gguid in CalendarListLeftFragmentBuilder, so whatever getGguid returns for KEY_EXAMGGUID
        // is passed as is.
        fragment.setSelectedExamGguid(getGguid(FragmentFactory.KEY_EXAMGGUID));
        return fragment;
    }

    public static final Parcelable.Creator<CampusModuleDetailsFragmentBuilder> CREATOR
            = new Parcelable.Creator<CampusModuleDetailsFragmentBuilder>() {
        public CampusModuleDetailsFragmentBuilder createFromParcel(Parcel in) {
            return new CampusModuleDetailsFragmentBuilder(in);
        }

        public CampusModuleDetailsFragmentBuilder[] newArray(int size) {
            return new CampusModuleDetailsFragmentBuilder[size];
        }
    };
}
