/*
 * Builds a NewGwObjectFragment for the new slot. The ObjectType it needs is held in this builder's
 * own field rather than in the base class's keyed state. Because of that extra field, the builder
 * writes and reads one more Parcelable after the base class's data, and both sides must use the
 * same order.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.separate.NewGwObjectFragment;

public class NewGwObjectNewFragmentBuilder extends FragmentBuilder implements NewFragmentBuilderSyntax {

    private final ObjectType objectType;

    /**
     * There is no no-argument constructor, so the object type must be given up front. The base
     * state starts from FragmentBuilder's default constructor, which Java calls implicitly.
     */
    public NewGwObjectNewFragmentBuilder(ObjectType objectType) {
        this.objectType = objectType;
    }

    public NewGwObjectNewFragmentBuilder(Parcel in) {
        super(in);
        // This must come after super(in) because writeToParcel writes the base data first; reading
        // the object type earlier would consume the wrong bytes. The ObjectType class loader is
        // passed so the parcelable can be unmarshalled.
        objectType = in.readParcelable(ObjectType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // The object type is appended after the base data, mirroring the read order in the Parcel
        // constructor.
        out.writeParcelable(objectType, flags);
    }

    public static final Parcelable.Creator<NewGwObjectNewFragmentBuilder> CREATOR =
            new Parcelable.Creator<NewGwObjectNewFragmentBuilder>() {
                public NewGwObjectNewFragmentBuilder createFromParcel(Parcel in) {
                    return new NewGwObjectNewFragmentBuilder(in);
                }

                public NewGwObjectNewFragmentBuilder[] newArray(int size) {
                    return new NewGwObjectNewFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        return NewGwObjectFragment.newInstance(objectType);
    }
}
