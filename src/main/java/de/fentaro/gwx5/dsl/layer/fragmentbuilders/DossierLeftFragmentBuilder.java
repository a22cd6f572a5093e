/*
 * Builds the left-pane dossier fragment from the base key store. It reads its own gguid, the
 * parent type and gguid, the visible page, the selected position and a dossier filter list.
 * CREATOR and the Parcel constructor restore these keys.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.DossierFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class DossierLeftFragmentBuilder extends FragmentBuilder implements LeftFragmentBuilderSyntax {
    public static final Parcelable.Creator<DossierLeftFragmentBuilder> CREATOR = new Parcelable.Creator<DossierLeftFragmentBuilder>() {
        @Override
        public DossierLeftFragmentBuilder createFromParcel(Parcel parcel) {
            return new DossierLeftFragmentBuilder(parcel);
        }

        @Override
        public DossierLeftFragmentBuilder[] newArray(int size) {
            return new DossierLeftFragmentBuilder[size];
        }
    };

    public DossierLeftFragmentBuilder() {
    }

    public DossierLeftFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // KEY_GGUID and KEY_PARENTGGUID must both be set, because idAsText is read from each. The
        // page and position are read with no explicit fallback, unlike the fixed 1 and -1 in
        // DossierFragmentBuilder.
        return DossierFragment.newInstance(true, getGguid(FragmentFactory.KEY_GGUID).idAsText, getString(FragmentFactory.KEY_PARENTTYPE), getGguid(FragmentFactory.KEY_PARENTGGUID).idAsText, getInt(FragmentFactory.KEY_VISIBLEPAGE), getInt(FragmentFactory.KEY_SELECTEDPOS), getList(FragmentFactory.KEY_DOSSIERFILTER));
    }
}
