/*
 * Builds a FakeCategoryFragment for the left slot from three values kept in the base builder's
 * keyed state: the object type, the fragment name and the category name. There are no fields of
 * its own, so the Parcel constructor only hands off to FragmentBuilder.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FakeCategoryFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class FakeCategoryFragmentBuilder extends FragmentBuilder implements LeftFragmentBuilderSyntax {

    public FakeCategoryFragmentBuilder() {}

    public FakeCategoryFragmentBuilder(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<FakeCategoryFragmentBuilder> CREATOR =
            new Parcelable.Creator<FakeCategoryFragmentBuilder>() {
                public FakeCategoryFragmentBuilder createFromParcel(Parcel in) {
                    return new FakeCategoryFragmentBuilder(in);
                }

                public FakeCategoryFragmentBuilder[] newArray(int size) {
                    return new FakeCategoryFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        // Both names are read with getString, so swapping KEY_FRAGMENTNAME and KEY_CATEGORYNAME
        // would still compile but pass each name to the wrong parameter; keep the order object
        // type, fragment name, category name.
        return FakeCategoryFragment.newInstance(this.getObjectType(FragmentFactory.KEY_OBJECTTYPE),
                this.getString(FragmentFactory.KEY_FRAGMENTNAME), this.getString(FragmentFactory.KEY_CATEGORYNAME));
    }
}
