/*
 * Creates the fragment for making a new document. Build always passes
 * ObjectType.objectTypeDocument to NewGwObjectFragment and reads no keys from the base store. The
 * Parcel constructor and CREATOR keep the builder restorable like the other builders.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.separate.NewGwObjectFragment;

public class DocumentDetailsNewFragmentBuilder extends FragmentBuilder implements NewFragmentBuilderSyntax {
    public static final Parcelable.Creator<DocumentDetailsNewFragmentBuilder> CREATOR
        = new Parcelable.Creator<DocumentDetailsNewFragmentBuilder>() {
        @Override
        public DocumentDetailsNewFragmentBuilder createFromParcel(Parcel parcel) {
            return new DocumentDetailsNewFragmentBuilder(parcel);
        }

        @Override
        public DocumentDetailsNewFragmentBuilder[] newArray(int size) {
            return new DocumentDetailsNewFragmentBuilder[size];
        }
    };

    public DocumentDetailsNewFragmentBuilder() {
    }

    public DocumentDetailsNewFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // Because nothing is read here, keys put on this builder have no effect on the fragment it
        // produces.
        return NewGwObjectFragment.newInstance(ObjectType.objectTypeDocument);
    }
}
