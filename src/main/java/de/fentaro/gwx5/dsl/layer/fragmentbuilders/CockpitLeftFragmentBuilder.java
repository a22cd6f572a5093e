/*
 * Builds the left-pane cockpit fragment from a stored date and gguid, and can be rebuilt from a
 * Parcel through CREATOR.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.CockpitFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class CockpitLeftFragmentBuilder extends FragmentBuilder implements LeftFragmentBuilderSyntax {
    public static final Parcelable.Creator<CockpitLeftFragmentBuilder> CREATOR = new Parcelable.Creator<CockpitLeftFragmentBuilder>() {
        @Override
        public CockpitLeftFragmentBuilder createFromParcel(Parcel parcel) {
            return new CockpitLeftFragmentBuilder(parcel);
        }

        @Override
        public CockpitLeftFragmentBuilder[] newArray(int size) {
            return new CockpitLeftFragmentBuilder[size];
        }
    };

    public CockpitLeftFragmentBuilder() {
    }

    public CockpitLeftFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // The left flag is fixed to true and the last argument to 0. The date is passed as its
        // getTime() value and the gguid as idAsText. KEY_DATE and KEY_GGUID must both be put
        // before build, since each result is dereferenced here.
        return CockpitFragment
            .newInstance(true, getDate(FragmentFactory.KEY_DATE).getTime(),
                getGguid(FragmentFactory.KEY_GGUID).idAsText, 0);
    }
}
