/*
 * Serves the no-dossier syntax slot. It holds no state beyond the base FragmentBuilder, and its
 * build produces no fragment instance.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.NoDossierFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;

public class NoDossierFragmentBuilder extends FragmentBuilder implements NoDossierFragmentBuilderSyntax {

    public NoDossierFragmentBuilder() {}

    public NoDossierFragmentBuilder(Parcel in) {
        super(in);
    }

    /**
     * The CREATOR is still required so Android can recreate the builder from a Parcel wherever it
     * is stored.
     */
    public static final Parcelable.Creator<NoDossierFragmentBuilder> CREATOR =
            new Parcelable.Creator<NoDossierFragmentBuilder>() {
                public NoDossierFragmentBuilder createFromParcel(Parcel in) {
                    return new NoDossierFragmentBuilder(in);
                }

                public NoDossierFragmentBuilder[] newArray(int size) {
                    return new NoDossierFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        // Callers receive null here, not a FragmentBase, so any code using the result has to
        // handle null.
        return null;
    }
}
