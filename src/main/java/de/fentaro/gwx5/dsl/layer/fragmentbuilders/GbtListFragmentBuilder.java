/*
 * Builds a GbtListFragment that can serve the main, left or cockpit slot. It draws on five values
 * stored under FragmentFactory keys in the base builder: a list of ids, the object type, the
 * selected id and two flags. The builder keeps no fields of its own, so parceling is left entirely
 * to FragmentBuilder.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.GbtListFragment;

public class GbtListFragmentBuilder extends FragmentBuilder implements MainFragmentBuilderSyntax,
        LeftFragmentBuilderSyntax, CockpitFragmentBuilderSyntax {

    public GbtListFragmentBuilder() {}

    public GbtListFragmentBuilder(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<GbtListFragmentBuilder> CREATOR =
            new Parcelable.Creator<GbtListFragmentBuilder>() {
                public GbtListFragmentBuilder createFromParcel(Parcel in) {
                    return new GbtListFragmentBuilder(in);
                }

                public GbtListFragmentBuilder[] newArray(int size) {
                    return new GbtListFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        // The two flags come from KEY_LEFT and then KEY_OPEN_FROM_GBT. Because both are booleans,
        // exchanging them would compile silently, so keep this order in step with the parameters
        // of newInstance.
        return GbtListFragment.newInstance(this.getGguids(FragmentFactory.KEY_GGUIDS),
                this.getObjectType(FragmentFactory.KEY_OBJECTTYPE),
                this.getGguid(FragmentFactory.KEY_SELECTEDGGUID),
                this.getBoolean(FragmentFactory.KEY_LEFT),
                this.getBoolean(FragmentFactory.KEY_OPEN_FROM_GBT));
    }
}
