/*
 * Builds the receipt details fragment for the main slot. It reads the id stored under KEY_GGUID
 * and passes its text form to HVReceiptDetailsFragment.newInstance. State lives only in the base
 * FragmentBuilder, so restoring from a Parcel just delegates to it, and CREATOR lets Android
 * recreate the builder by its type.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.HVReceiptDetailsFragment;

public class HVReceiptDetailsMainFragmentBuilder extends FragmentBuilder implements MainFragmentBuilderSyntax {

    public HVReceiptDetailsMainFragmentBuilder() {}

    public HVReceiptDetailsMainFragmentBuilder(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<HVReceiptDetailsMainFragmentBuilder> CREATOR =
            new Parcelable.Creator<HVReceiptDetailsMainFragmentBuilder>() {
                public HVReceiptDetailsMainFragmentBuilder createFromParcel(Parcel in) {
                    return new HVReceiptDetailsMainFragmentBuilder(in);
                }

                public HVReceiptDetailsMainFragmentBuilder[] newArray(int size) {
                    return new HVReceiptDetailsMainFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        // The fragment receives the id as text, not as the id object.
        return HVReceiptDetailsFragment.newInstance(getGguid(FragmentFactory.KEY_GGUID).idAsText);
    }
}
