/*
 * Builds the main-pane dossier fragment from the stored object type and gguid. Both keys are
 * required, since each value is dereferenced.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.DossierFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.DossierFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class DossierFragmentBuilder extends FragmentBuilder implements DossierFragmentBuilderSyntax {
    public static final Parcelable.Creator<DossierFragmentBuilder> CREATOR = new Parcelable.Creator<DossierFragmentBuilder>() {
        @Override
        public DossierFragmentBuilder createFromParcel(Parcel parcel) {
            return new DossierFragmentBuilder(parcel);
        }

        @Override
        public DossierFragmentBuilder[] newArray(int size) {
            return new DossierFragmentBuilder[size];
        }
    };

    public DossierFragmentBuilder() {
    }

    public DossierFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // Compared with DossierLeftFragmentBuilder, the left flag is false and the first id slot
        // is null. The object type text and gguid fill the positions where that builder passes
        // parent type and parent gguid, and the page and selection are fixed at 1 and -1 with no
        // filter list.
        return DossierFragment.newInstance(false, null,
            getObjectType(FragmentFactory.KEY_OBJECTTYPE).asText,
            getGguid(FragmentFactory.KEY_GGUID).idAsText, 1, -1);
    }
}
