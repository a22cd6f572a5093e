/*
 * Builds an EmptyFragment and can fill the new, edit, left or main slot, because it implements all
 * four syntax interfaces. It reads no keys, so whatever state the base FragmentBuilder holds has
 * no effect on the result. Parceling just forwards to the base class.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.EditFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.EmptyFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class EmptyFragmentBuilder extends FragmentBuilder implements NewFragmentBuilderSyntax,
        EditFragmentBuilderSyntax, LeftFragmentBuilderSyntax, MainFragmentBuilderSyntax {

    public EmptyFragmentBuilder() {}

    public EmptyFragmentBuilder(Parcel in) {
        super(in);
    }

    /**
     * This is the required Parcelable CREATOR. createFromParcel defers to the Parcel constructor,
     * and newArray only allocates the typed array.
     */
    public static final Parcelable.Creator<EmptyFragmentBuilder> CREATOR =
            new Parcelable.Creator<EmptyFragmentBuilder>() {
                public EmptyFragmentBuilder createFromParcel(Parcel in) {
                    return new EmptyFragmentBuilder(in);
                }

                public EmptyFragmentBuilder[] newArray(int size) {
                    return new EmptyFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        return EmptyFragment.newInstance();
    }
}
