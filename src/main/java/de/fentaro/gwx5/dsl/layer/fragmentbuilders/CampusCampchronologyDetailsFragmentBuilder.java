/*
 * Builds the campchronology details fragment from one stored gguid and passes its text form to
 * CampusCampchronologyDetailsFragment.newInstance. CREATOR and the Parcel constructor let the
 * builder be recreated from a Parcel.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.CampusCampchronologyDetailsFragment;

public class CampusCampchronologyDetailsFragmentBuilder extends FragmentBuilder
        implements MainFragmentBuilderSyntax {

    public CampusCampchronologyDetailsFragmentBuilder() {
        super();
    }

    public CampusCampchronologyDetailsFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // idAsText is read from getGguid without a null check, so KEY_GGUID must be set before
        // build runs.
        return CampusCampchronologyDetailsFragment.newInstance(
                getGguid(FragmentFactory.KEY_GGUID).idAsText);
    }

    /**
     * Android needs a public static field with exactly this name to unmarshal a Parcelable.
     */
    public static final Parcelable.Creator<CampusCampchronologyDetailsFragmentBuilder> CREATOR
            = new Parcelable.Creator<CampusCampchronologyDetailsFragmentBuilder>() {
        public CampusCampchronologyDetailsFragmentBuilder createFromParcel(Parcel in) {
            return new CampusCampchronologyDetailsFragmentBuilder(in);
        }

        public CampusCampchronologyDetailsFragmentBuilder[] newArray(int size) {
            return new CampusCampchronologyDetailsFragmentBuilder[size];
        }
    };
}
