/*
 * Lists entity CAMPUS_APPOINTMENT rows with the appointment behaviour inherited from
 * AppointmentObjectType, but with its own sub text and icon. The sub text joins a formatted
 * interval from START_DT and END_DT with the RWTH_ROOM column. The icon is always built from time
 * 0 instead of the row's start.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;

import java.util.Date;

/**
 * Inherits detail and new-entry builders, permission check and resource ids from
 * AppointmentObjectType.
 */
public class CampusAppointmentObjectType extends AppointmentObjectType {
    private static final long serialVersionUID = -680844111562742630L;

    public CampusAppointmentObjectType() {
        super("CAMPUS_APPOINTMENT");
    }

    protected CampusAppointmentObjectType(String entity) {
        super(entity);
    }

    protected CampusAppointmentObjectType(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CampusAppointmentObjectType> CREATOR = new Parcelable.Creator<CampusAppointmentObjectType>() {
        @Override
        public CampusAppointmentObjectType createFromParcel(Parcel in) {
            return new CampusAppointmentObjectType(in);
        }

        @Override
        public CampusAppointmentObjectType[] newArray(int size) {
            return new CampusAppointmentObjectType[size];
        }
    };

    /**
     * Formats the start-to-end interval and then the room after " \n ". A null room is
     * concatenated as the text "null".
     */
    @Override
    public String getListItemSubText(Cursor cursor, Context context) {
        return XRMDateFormatter.formatDateIntervall(context, getDate(cursor, Appointment.START_DT.name), getDate(cursor, Appointment.END_DT.name))
                + " \n " + CursorUtility.getString(cursor, Appointment.RWTH_ROOM.name);
    }

    /**
     * Ignores the cursor; every row gets the icon IconBuilder draws for time 0.
     */
    @Override
    public Drawable getListItemIcon(Cursor cursor, Context context) {
        return new IconBuilder(context.getResources()).buildAppointmentIcon(0);
    }

    /**
     * The parent's getDate is private, so this is a separate method rather than an override, and
     * calls in this class resolve here. Unlike the parent version, it returns null for a null or
     * empty value instead of Date(0).
     */
    protected Date getDate(Cursor cursor, String columnName) {
        String timeString = CursorUtility.getString(cursor, columnName);
        Date date = null;
        if (Utility.isNotEmpty(timeString)) {
            long timeLong = Long.parseLong(timeString);
            date = new Date(timeLong);
        }
        return date;
    }

}
