/*
 * Builds a ViewGwObjectFragment for the main slot from two sources: the id stored under KEY_GGUID
 * in the base builder's keyed state, and an ObjectType held in this builder's own field. The field
 * must survive parceling, so writeToParcel appends it after the base data and the Parcel
 * constructor reads it back from the same position.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.separate.ViewGwObjectFragment;

public class ViewGwObjectMainFragmentBuilder extends FragmentBuilder implements MainFragmentBuilderSyntax {

    private final ObjectType objectType;

    /**
     * There is no no-argument constructor, so the object type is fixed at construction. Java calls
     * the base class's default constructor implicitly.
     */
    public ViewGwObjectMainFragmentBuilder(ObjectType objectType) {
        this.objectType = objectType;
    }

    public ViewGwObjectMainFragmentBuilder(Parcel in) {
        super(in);
        // This is read after super(in) to match the write order. The ObjectType class loader is
        // needed to unmarshal the parcelable.
        objectType = in.readParcelable(ObjectType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written after the base data; moving this line would break the read order in the Parcel
        // constructor.
        out.writeParcelable(objectType, flags);
    }

    public static final Parcelable.Creator<ViewGwObjectMainFragmentBuilder> CREATOR =
            new Parcelable.Creator<ViewGwObjectMainFragmentBuilder>() {
                public ViewGwObjectMainFragmentBuilder createFromParcel(Parcel in) {
                    return new ViewGwObjectMainFragmentBuilder(in);
                }

                public ViewGwObjectMainFragmentBuilder[] newArray(int size) {
                    return new ViewGwObjectMainFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        // Unlike the details builders, this passes the id object itself rather than its text form,
        // together with the stored object type.
        return ViewGwObjectFragment.newInstance(getGguid(FragmentFactory.KEY_GGUID), objectType);
    }
}
