/*
 * Turns stored navigation state into a categories list fragment. It reads the object type, view
 * id, search expression, gguid and selected position from the base key store, and adds a search
 * hint looked up from the app user profile. It is rebuilt from a Parcel through CREATOR, with the
 * base class restoring the keys.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.categories.BaseCategoriesFragment;

public class CategoriesFragmentBuilder extends FragmentBuilder
    implements MainFragmentBuilderSyntax, LeftFragmentBuilderSyntax, CockpitFragmentBuilderSyntax {
    public static final Parcelable.Creator<CategoriesFragmentBuilder> CREATOR
        = new Parcelable.Creator<CategoriesFragmentBuilder>() {
        @Override
        public CategoriesFragmentBuilder createFromParcel(Parcel parcel) {
            return new CategoriesFragmentBuilder(parcel);
        }

        @Override
        public CategoriesFragmentBuilder[] newArray(int size) {
            return new CategoriesFragmentBuilder[size];
        }
    };

    public CategoriesFragmentBuilder() {
    }

    public CategoriesFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // KEY_OBJECTTYPE must be put before build is called, because the object type is
        // dereferenced below to reach its details entity.
        ObjectType objectType = getObjectType(FragmentFactory.KEY_OBJECTTYPE);
        // The hint text is not stored in the builder. It is the profile's search-field title for
        // the data object type of that details entity, so it is looked up again each time build
        // runs.
        String hintText = XRMApplication
            .getAppUserProfile()
            .getSearchFieldsTitle(objectType.getDetailsEntity().getDataObjectType());

        // Unlike CategoryFragmentBuilder, KEY_LEFT falls back to true here, and KEY_SELECTEDPOS is
        // read with no explicit fallback.
        return BaseCategoriesFragment
            .newInstance(getBoolean(FragmentFactory.KEY_LEFT, true),
                getGguidOrAll(FragmentFactory.KEY_VIEWID), hintText,
                getString(FragmentFactory.KEY_SEARCHEXP),
                getGguidAsString(FragmentFactory.KEY_GGUID),
                getInt(FragmentFactory.KEY_SELECTEDPOS),
                objectType);
    }
}
