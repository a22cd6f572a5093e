/*
 * Builds an edit fragment for a stored gguid and an object type. Unlike in the other builders, the
 * object type is held in its own final field rather than in the base key store. The constructor
 * sets the field, and writeToParcel with the Parcel constructor carries it through parcelling.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.EditFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.separate.EditGwObjectFragment;

public class EditGwObjectEditFragmentBuilder extends FragmentBuilder
    implements EditFragmentBuilderSyntax {
    public static final Parcelable.Creator<EditGwObjectEditFragmentBuilder> CREATOR
        = new Parcelable.Creator<EditGwObjectEditFragmentBuilder>() {
        @Override
        public EditGwObjectEditFragmentBuilder createFromParcel(Parcel parcel) {
            return new EditGwObjectEditFragmentBuilder(parcel);
        }

        @Override
        public EditGwObjectEditFragmentBuilder[] newArray(int size) {
            return new EditGwObjectEditFragmentBuilder[size];
        }
    };
    private final ObjectType objectType;

    public EditGwObjectEditFragmentBuilder(ObjectType objectType) {
        this.objectType = objectType;
    }

    public EditGwObjectEditFragmentBuilder(Parcel in) {
        super(in);
        // This is read after super(in) because writeToParcel writes the object type after the base
        // state. Swapping either order would make the base class read the object type's bytes.
        this.objectType = in.readParcelable(ObjectType.class.getClassLoader());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        // This must stay after super.writeToParcel to match the read order in the Parcel
        // constructor.
        dest.writeParcelable(this.objectType, flags);
    }

    @Override
    public FragmentBase build() {
        // The gguid is passed as the object returned by getGguid, not as its idAsText as in the
        // dossier builders.
        return EditGwObjectFragment
            .newInstance(getGguid(FragmentFactory.KEY_GGUID), objectType);
    }
}
