/*
 * Creates a single-category fragment from the base key store. It reads the view id, view name,
 * hint text, search expression, gguid, two page indices, selected position and object type at
 * build time. CREATOR and the Parcel constructor let the builder be restored with the same keys.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.category.BaseCategoryFragment;

public class CategoryFragmentBuilder extends FragmentBuilder
    implements MainFragmentBuilderSyntax, LeftFragmentBuilderSyntax {
    public static final Parcelable.Creator<CategoryFragmentBuilder> CREATOR
        = new Parcelable.Creator<CategoryFragmentBuilder>() {
        @Override
        public CategoryFragmentBuilder createFromParcel(Parcel parcel) {
            return new CategoryFragmentBuilder(parcel);
        }

        @Override
        public CategoryFragmentBuilder[] newArray(int size) {
            return new CategoryFragmentBuilder[size];
        }
    };

    public CategoryFragmentBuilder() {
    }

    public CategoryFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // The hint text comes from KEY_HINTTEXT as stored, not from a profile lookup as in
        // CategoriesFragmentBuilder. Both page keys fall back to 1 and the selected position to -1
        // when they are not set, while KEY_LEFT is read with no explicit fallback.
        return BaseCategoryFragment
            .newInstance(getBoolean(FragmentFactory.KEY_LEFT),
                getGguidOrAll(FragmentFactory.KEY_VIEWID),
                getString(FragmentFactory.KEY_VIEWNAME),
                getString(FragmentFactory.KEY_HINTTEXT),
                getString(FragmentFactory.KEY_SEARCHEXP),
                getGguidAsString(FragmentFactory.KEY_GGUID),
                getInt(FragmentFactory.KEY_VISIBLEPAGE, 1),
                getInt(FragmentFactory.KEY_VISIBLEPAGE2, 1),
                getInt(FragmentFactory.KEY_SELECTEDPOS, -1),
                getObjectType(FragmentFactory.KEY_OBJECTTYPE));
    }
}
