/*
 * Builds HVShortHandTextDetailsFragment for the main slot. build takes the id stored under
 * KEY_GGUID and passes its text form to the fragment's factory method. No extra fields exist, so
 * parceling is handled by FragmentBuilder, and the Parcel constructor only forwards.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.HVShortHandTextDetailsFragment;

public class HVShortHandDetailsMainFragmentBuilder extends FragmentBuilder implements MainFragmentBuilderSyntax {

    public HVShortHandDetailsMainFragmentBuilder() {}

    public HVShortHandDetailsMainFragmentBuilder(Parcel in) {
        super(in);
    }

    /**
     * Android finds this public static CREATOR by reflection to rebuild the builder. newArray just
     * allocates an array of the requested size.
     */
    public static final Parcelable.Creator<HVShortHandDetailsMainFragmentBuilder> CREATOR =
            new Parcelable.Creator<HVShortHandDetailsMainFragmentBuilder>() {
                public HVShortHandDetailsMainFragmentBuilder createFromParcel(Parcel in) {
                    return new HVShortHandDetailsMainFragmentBuilder(in);
                }

                public HVShortHandDetailsMainFragmentBuilder[] newArray(int size) {
                    return new HVShortHandDetailsMainFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        // The id is handed over as text rather than as the id object.
        return HVShortHandTextDetailsFragment.newInstance(getGguid(FragmentFactory.KEY_GGUID).idAsText);
    }
}
