/*
 * Describes entity CAMPUS_EVENT rows for lists. The title is RWEV_TITLEGER, and the sub text joins
 * RWEV_TYPE and RWEV_TERM around " @ ". The icon is built by IconBuilder.buildCampusEventIcon with
 * an empty string, so every row gets the same icon. Both name getters throw Defect; the
 * unknown-title, type icon and tab icon ids are fixed resources.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.provider.entity.details.CampusEvent;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.IconBuilder;

public class CampusEventObjectType extends ObjectType {
    private static final long serialVersionUID = 2794652761955249622L;

    public CampusEventObjectType() {
        super("CAMPUS_EVENT");
    }

    protected CampusEventObjectType(String entity) {
        super(entity);
    }

    protected CampusEventObjectType(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CampusEventObjectType> CREATOR = new Parcelable.Creator<CampusEventObjectType>() {
        @Override
        public CampusEventObjectType createFromParcel(Parcel in) {
            return new CampusEventObjectType(in);
        }

        @Override
        public CampusEventObjectType[] newArray(int size) {
            return new CampusEventObjectType[size];
        }
    };

    /**
     * Always throws Defect, as does the plural variant below.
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
        return R.string.unknown_event;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.filetype_unknown;
    }

    @Override
    public String getListItemText(Cursor cursor, Context context) {
        return CursorUtility.getString(cursor, CampusEvent.RWEV_TITLEGER.name);
    }

    /**
     * Gives "TYPE @ TERM" from the two columns; a null column is concatenated as the text "null".
     */
    @Override
    public String getListItemSubText(Cursor cursor, Context context) {
        return CursorUtility.getString(cursor, CampusEvent.RWEV_TYPE.name) + " @ " +
                CursorUtility.getString(cursor, CampusEvent.RWEV_TERM.name);
    }

    /**
     * The cursor is not read, so every event row gets the icon built from an empty string.
     */
    @Override
    public Drawable getListItemIcon(Cursor cursor, Context context) {
        return new IconBuilder(context.getResources()).buildCampusEventIcon("");
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.objtype_campus_event;
    }
}
