/*
 * Builds the calendar list shown in the left pane. build passes true as the first flag, then the
 * date as decimal text, the entry gguid, the holiday flag and an optional user gguid to
 * CalendarListFragment.newInstance. CREATOR recreates the builder from a Parcel.
 */
package de.fentaro.gwx5.dsl.layer.fragmentbuilders;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.CalendarListFragment;
import de.fentaro.gwx5.fragment.FragmentBase;

public class CalendarListLeftFragmentBuilder extends FragmentBuilder
        implements LeftFragmentBuilderSyntax {

    public CalendarListLeftFragmentBuilder() {
        super();
    }

    public CalendarListLeftFragmentBuilder(Parcel in) {
        super(in);
    }

    @Override
    public FragmentBase build() {
        // The user gguid is optional: when KEY_USERGGUID holds nothing, null is passed on.
        String gguid = null;
        if (getGguid(FragmentFactory.KEY_USERGGUID) != null)
            gguid = getGguid(FragmentFactory.KEY_USERGGUID).idAsText;
        // KEY_DATE and KEY_GGUID are dereferenced without checks, so both must be stored before
        // build is called.
        return CalendarListFragment.newInstance(true, "" + getDate(FragmentFactory.KEY_DATE).getTime(),
                null, getGguid(FragmentFactory.KEY_GGUID).idAsText,
                getBoolean(FragmentFactory.KEY_ISHOLIDAY), gguid);
    }

    public static final Parcelable.Creator<CalendarListLeftFragmentBuilder> CREATOR
            = new Parcelable.Creator<CalendarListLeftFragmentBuilder>() {
        public CalendarListLeftFragmentBuilder createFromParcel(Parcel in) {
            return new CalendarListLeftFragmentBuilder(in);
        }

        public CalendarListLeftFragmentBuilder[] newArray(int size) {
            return new CalendarListLeftFragmentBuilder[size];
        }
    };
}
