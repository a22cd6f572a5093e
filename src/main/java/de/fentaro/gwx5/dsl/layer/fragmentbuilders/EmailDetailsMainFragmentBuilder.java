/*
 * Builds the email details fragment for the main slot. build reads the id stored under KEY_GGUID
 * in the base builder's keyed state and hands its text form to EmailDetailsFragment.newInstance.
 * The class has no fields of its own, so restoring from a Parcel only passes the Parcel on to
 * FragmentBuilder.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.details.EmailDetailsFragment;

public class EmailDetailsMainFragmentBuilder extends FragmentBuilder implements MainFragmentBuilderSyntax {

    public EmailDetailsMainFragmentBuilder() {}

    public EmailDetailsMainFragmentBuilder(Parcel in) {
        super(in);
    }

    /**
     * Android looks up this public static CREATOR to rebuild the builder from a Parcel.
     * createFromParcel routes to the Parcel constructor, and newArray only allocates a typed
     * array.
     */
    public static final Parcelable.Creator<EmailDetailsMainFragmentBuilder> CREATOR =
            new Parcelable.Creator<EmailDetailsMainFragmentBuilder>() {
                public EmailDetailsMainFragmentBuilder createFromParcel(Parcel in) {
                    return new EmailDetailsMainFragmentBuilder(in);
                }

                public EmailDetailsMainFragmentBuilder[] newArray(int size) {
                    return new EmailDetailsMainFragmentBuilder[size];
                }
            };

    @Override
    public FragmentBase build() {
        // Only the text form of the id reaches the fragment, not the id object itself.
        return EmailDetailsFragment.newInstance(getGguid(FragmentFactory.KEY_GGUID).idAsText);
    }
}
