/*
 * Builds the campus exam details fragment for the main pane by handing the stored gguid object to
 * CampusExamDetailsFragment.newInstance. CREATOR and the Parcel constructor let the builder be
 * recreated from a Parcel.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.CampusExamDetailsFragment;

public class CampusExamDetailsMainFragmentBuilder extends FragmentBuilder
        implements MainFragmentBuilderSyntax {

    public CampusExamDetailsMainFragmentBuilder() {
        super();
    }

    public CampusExamDetailsMainFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // The gguid object is passed on without a null check, and this method does not handle a
        // missing one itself.
        return CampusExamDetailsFragment.newInstance(getGguid(FragmentFactory.KEY_GGUID));
    }

    public static final Parcelable.Creator<CampusExamDetailsMainFragmentBuilder> CREATOR
            = new Parcelable.Creator<CampusExamDetailsMainFragmentBuilder>() {
        public CampusExamDetailsMainFragmentBuilder createFromParcel(Parcel in) {
            return new CampusExamDetailsMainFragmentBuilder(in);
        }

        // Required by Parcelable.Creator to allocate typed arrays; the returned entries are all
        // null.
        public CampusExamDetailsMainFragmentBuilder[] newArray(int size) {
            return new CampusExamDetailsMainFragmentBuilder[size];
        }
    };
}
