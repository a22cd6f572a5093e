/*
 * Builds the main-pane details fragment for a dossier entry, choosing between two fragment types
 * by the KEY_ISHOLIDAY flag. Both branches need KEY_GGUID to be set, because its idAsText is read
 * in either case.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx5.fragment.details.DossierDetailsFragment;

public class DossierDetailsMainFragmentBuilder extends FragmentBuilder
    implements MainFragmentBuilderSyntax {
    public static final Parcelable.Creator<DossierDetailsMainFragmentBuilder> CREATOR
        = new Parcelable.Creator<DossierDetailsMainFragmentBuilder>() {
        @Override
        public DossierDetailsMainFragmentBuilder createFromParcel(Parcel parcel) {
            return new DossierDetailsMainFragmentBuilder(parcel);
        }

        @Override
        public DossierDetailsMainFragmentBuilder[] newArray(int size) {
            return new DossierDetailsMainFragmentBuilder[size];
        }
    };

    public DossierDetailsMainFragmentBuilder() {
    }

    public DossierDetailsMainFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        boolean is_holiday = getBoolean(FragmentFactory.KEY_ISHOLIDAY);

        // A holiday entry opens AppointmentDetailsFragment with the left flag false, the gguid,
        // the holiday flag and nulls for the rest, so is_holiday is always true on that branch.
        // Otherwise DossierDetailsFragment gets the gguid text and the object type text, so
        // KEY_OBJECTTYPE is needed only on the non-holiday branch.
        return is_holiday ? AppointmentDetailsFragment
            .newInstance(false, getGguid(FragmentFactory.KEY_GGUID).idAsText,
                null, is_holiday, null, null, null, null)

            : DossierDetailsFragment.newInstance(getGguid(FragmentFactory.KEY_GGUID).idAsText,
                getObjectType(FragmentFactory.KEY_OBJECTTYPE).asText);
    }
}
