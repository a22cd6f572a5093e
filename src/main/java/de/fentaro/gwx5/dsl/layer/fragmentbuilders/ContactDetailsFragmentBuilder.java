/*
 * Opens a contact details fragment, either for an existing contact named by the stored gguid or
 * for a new one when no gguid is stored. In both cases the contact type from KEY_CONTACTTYPE is
 * passed to the fragment.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.ContactDetailsFragment;

public class ContactDetailsFragmentBuilder extends FragmentBuilder
    implements MainFragmentBuilderSyntax, NewFragmentBuilderSyntax {
    public static final Parcelable.Creator<ContactDetailsFragmentBuilder> CREATOR
        = new Parcelable.Creator<ContactDetailsFragmentBuilder>() {
        @Override
        public ContactDetailsFragmentBuilder createFromParcel(Parcel parcel) {
            return new ContactDetailsFragmentBuilder(parcel);
        }

        @Override
        public ContactDetailsFragmentBuilder[] newArray(int size) {
            return new ContactDetailsFragmentBuilder[size];
        }
    };

    public ContactDetailsFragmentBuilder() {
    }

    public ContactDetailsFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        String gguid = getGguidAsString(FragmentFactory.KEY_GGUID);

        // With no gguid, a fixed marker string is passed in place of an id, and the contact type
        // chooses which marker.
        if (gguid == null) {
            // Only type 1 yields NEW_CONTACT_PERSON; any other value, for example 0 or 2, yields
            // NEW_CONTACT_COMPANY.
            if (getInt(FragmentFactory.KEY_CONTACTTYPE) == 1) {
                gguid = "NEW_CONTACT_PERSON";
            } else {
                gguid = "NEW_CONTACT_COMPANY";
            }
        }

        return ContactDetailsFragment.newInstance(gguid, getInt(FragmentFactory.KEY_CONTACTTYPE));
    }
}
