/*
 * Builds HVProductDetailsFragment for the main slot from the text form of the id stored under
 * KEY_GGUID. No fields of its own exist, so the Parcel constructor only hands the Parcel to
 * FragmentBuilder, and CREATOR lets Android recreate the builder.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.HVProductDetailsFragment;

public class ProductDetailsMainFragmentBuilder extends FragmentBuilder implements MainFragmentBuilderSyntax {

    public ProductDetailsMainFragmentBuilder() {}

    public ProductDetailsMainFragmentBuilder(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<ProductDetailsMainFragmentBuilder> CREATOR =
            new Parcelable.Creator<ProductDetailsMainFragmentBuilder>() {
                public ProductDetailsMainFragmentBuilder createFromParcel(Parcel in) {
                    return new ProductDetailsMainFragmentBuilder(in);
                }

                public ProductDetailsMainFragmentBuilder[] newArray(int size) {
                    return new ProductDetailsMainFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        // The id is passed on as text, not as the id object.
        return HVProductDetailsFragment.newInstance(getGguid(FragmentFactory.KEY_GGUID).idAsText);
    }
}
