/*
 * Describes how appointment records are listed, opened and created. Details are built by
 * FragmentFactory.appointmentDetails with the holiday flag and the start and end timestamps, and
 * new entries come from appointmentNewDetails. The list icon is drawn by IconBuilder from the
 * START_DT column, which getDate parses as epoch milliseconds. Creation is allowed only when the
 * appointment details entity reports a permission of at least 128.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentBuilderSyntax;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.Utility;

import java.util.Date;

public class AppointmentObjectType extends ObjectType {
    private static final long serialVersionUID = -2767683369059624144L;

    public AppointmentObjectType() {
        super("APPOINTMENT");
    }

    /**
     * Lets subclasses such as CampusAppointmentObjectType reuse this behaviour under their own
     * entity name.
     */
    protected AppointmentObjectType(String entity) {
        super(entity);
    }

    protected AppointmentObjectType(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AppointmentObjectType> CREATOR = new Parcelable.Creator<AppointmentObjectType>() {
        @Override
        public AppointmentObjectType createFromParcel(Parcel in) {
            return new AppointmentObjectType(in);
        }

        @Override
        public AppointmentObjectType[] newArray(int size) {
            return new AppointmentObjectType[size];
        }
    };

    /**
     * Unlike the contact type, this builder forwards the holiday flag and both timestamps; only
     * contactType is ignored.
     */
    @Override
    public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid gguid,
            boolean isHoliday, int contactType, Long startTimestamp, Long endTimestamp) {
        return FragmentFactory.appointmentDetails(gguid, isHoliday, startTimestamp, endTimestamp);
    }

    @Override
    public NewFragmentBuilderSyntax createNewDetailsFragmentBuilder() {
        return FragmentFactory.appointmentNewDetails();
    }

    @Override
    public boolean canCreateNewEntity(Controller controller) {
        // Returns false for any permission value below 128.
        return getDetailsEntity().getEntityPermission() >= 128;
    }

    @Override
    public int getNameResourceId() {
        return R.string.appointment;
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.appointments;
    }

    @Override
    public int getNewDetailsResourceId() {
        return R.string.new_appointment;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.objtype_appointment;
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_appointment;
    }

    @Override
    public String getFragmentTitle(Cursor cursor) {
        return CursorUtility.getString(cursor, Appointment.KEYWORD.name);
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_appointments;
    }

    @Override
    public BaseDetailsEntity getDetailsEntity() {
        return entities.appointment;
    }

    /**
     * A new IconBuilder is created for each row; the icon gets the start time in milliseconds, and
     * a missing start becomes 0.
     */
    @Override
    public Drawable getListItemIcon(Cursor cursor, Context context) {
        IconBuilder iconBuilder = new IconBuilder(context.getResources());
        return iconBuilder.buildAppointmentIcon(getDate(cursor, Appointment.START_DT.name).getTime());
    }

    /**
     * Reads the column as a decimal string of epoch milliseconds: "1000" gives a Date one second
     * after the epoch. Null or empty gives Date(0) rather than null, so the caller can call
     * getTime safely. Non-numeric text makes Long.parseLong throw NumberFormatException.
     */
    private Date getDate(Cursor cursor, String columnName) {
        String timeString = CursorUtility.getString(cursor, columnName);
        Date date = null;
        if (Utility.isNotEmpty(timeString)) {
            long timeLong = Long.parseLong(timeString);
            date = new Date(timeLong);
        } else {
            date = new Date(0);
        }
        return date;
    }
}
