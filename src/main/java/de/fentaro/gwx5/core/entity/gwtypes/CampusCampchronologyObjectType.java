/*
 * Describes entity CAMPUS_CAMPCHRONOLOGY rows for lists. The title comes from CACH_KEYWORD, and
 * the sub text is the INSERTTIMESTAMP formatted by XRMDateFormatter.getDateTimeWithDash. The
 * singular and plural name getters throw Defect, so callers must not ask this type for a display
 * name. The unknown-title and tab icon ids are fixed resources.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.provider.entity.details.CampusCampchronology;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.XRMDateFormatter;

public class CampusCampchronologyObjectType extends ObjectType {
    private static final long serialVersionUID = -2109481463771998219L;

    public CampusCampchronologyObjectType() {
        super("CAMPUS_CAMPCHRONOLOGY");
    }

    protected CampusCampchronologyObjectType(String entity) {
        super(entity);
    }

    protected CampusCampchronologyObjectType(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CampusCampchronologyObjectType> CREATOR = new Parcelable.Creator<CampusCampchronologyObjectType>() {
        @Override
        public CampusCampchronologyObjectType createFromParcel(Parcel in) {
            return new CampusCampchronologyObjectType(in);
        }

        @Override
        public CampusCampchronologyObjectType[] newArray(int size) {
            return new CampusCampchronologyObjectType[size];
        }
    };

    /**
     * Always throws Defect; the plural variant below does the same.
     */
    @Override
    public int getNameResourceId() {
        throw new Defect();
    }

    @Override
    public int getNamePluralResourceId() {
        throw new Defect();
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_task;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.objtype_campchronology;
    }

    @Override
    public String getListItemText(Cursor cursor, Context context) {
        return CursorUtility.getString(cursor, CampusCampchronology.CACH_KEYWORD.name);
    }

    /**
     * A null timestamp or the value -1 yields an empty string. Any other value is formatted with a
     * dash between date and time. Comparing the Long with -1 unboxes it, so the null check must
     * come first to avoid a NullPointerException.
     */
    @Override
    public String getListItemSubText(Cursor cursor, Context context) {
        Long startDtTimestamp = CursorUtility.getLong(cursor, CampusCampchronology.INSERTTIMESTAMP.name);
        return startDtTimestamp != null && startDtTimestamp != -1 ? XRMDateFormatter.getDateTimeWithDash(startDtTimestamp) : "";
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_course;
    }
}
