/*
 * Builds a SettingsFragment for the cockpit slot. It reads no stored values, so build yields the
 * same configuration each time, and parceling only forwards to the base class.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.SettingsFragment;

public class SettingsMainFragmentBuilder extends FragmentBuilder implements CockpitFragmentBuilderSyntax {

    public SettingsMainFragmentBuilder() {}

    public SettingsMainFragmentBuilder(Parcel in) {
        super(in);
    }

    /**
     * Android uses this CREATOR to recreate the builder from a Parcel. newArray only allocates the
     * typed array.
     */
    public static final Parcelable.Creator<SettingsMainFragmentBuilder> CREATOR =
            new Parcelable.Creator<SettingsMainFragmentBuilder>() {
                public SettingsMainFragmentBuilder createFromParcel(Parcel in) {
                    return new SettingsMainFragmentBuilder(in);
                }

                public SettingsMainFragmentBuilder[] newArray(int size) {
                    return new SettingsMainFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        return SettingsFragment.newInstance();
    }
}
