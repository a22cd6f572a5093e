/*
 * Describes campus module rows for lists, created under the entity name CAMPUS_CAMPCHRONOLOGY. The
 * title joins CAMO_ID and CAMO_NAME with " - ". Status text and icon come from a
 * CampusModuleStateHelper that is created on first use and then kept on the instance. The sub text
 * appends the published grade, when present, and the CSMO_CREDITS value. Both name getters throw
 * Defect.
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
import de.fentaro.gwx5.provider.entity.details.CampusModule;
import de.fentaro.gwx5.util.CampusModuleStateHelper;
import de.fentaro.gwx5.util.CursorUtility;

public class CampusModuleObjectType extends ObjectType {
    private static final long serialVersionUID = 8586899392754461312L;

    public CampusModuleObjectType() {
        super("CAMPUS_CAMPCHRONOLOGY");
    }

    protected CampusModuleObjectType(String entity) {
        super(entity);
    }

    protected CampusModuleObjectType(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CampusModuleObjectType> CREATOR = new Parcelable.Creator<CampusModuleObjectType>() {
        @Override
        public CampusModuleObjectType createFromParcel(Parcel in) {
            return new CampusModuleObjectType(in);
        }

        @Override
        public CampusModuleObjectType[] newArray(int size) {
            return new CampusModuleObjectType[size];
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

    /**
     * Gives "ID - NAME"; either column being null appears as the text "null".
     */
    @Override
    public String getListItemText(Cursor cursor, Context context) {
        return CursorUtility.getString(cursor, CampusModule.CAMO_ID.name) + " - " +
                CursorUtility.getString(cursor, CampusModule.CAMO_NAME.name);
    }

    /**
     * Created lazily by getStateHelper and shared by the sub-text and icon methods; the Context it
     * holds comes from the first caller.
     */
    private CampusModuleStateHelper stateHelper;

    private CampusModuleStateHelper getStateHelper(Context context) {
        if (this.stateHelper == null) {
            this.stateHelper = new CampusModuleStateHelper(context);
        }

        return this.stateHelper;
    }

    /**
     * Joins the helper's status text, the grade followed by " - " only when it is non-null, and
     * the localized credit label with CSMO_CREDITS. For example, status "S", grade "1.3" and 6
     * credits give "S - 1.3 - <credit label>: 6". An empty grade still adds " - ".
     */
    @Override
    public String getListItemSubText(Cursor cursor, Context context) {
        String cagrGradeInPublication = CursorUtility.getString(cursor, CampusModule.CAGR_GRADEINPUBLICATIONSYSTEM.name);
        return getStateHelper(context).getStatusText(cursor) + " - "
                + (cagrGradeInPublication == null ? "" : cagrGradeInPublication + " - ")
                + context.getString(R.string.credit_points) + ": " + CursorUtility.getInt(cursor, CampusModule.CSMO_CREDITS.name);

    }

    /**
     * Returns null when the helper has no icon id for the row, so callers must accept a row
     * without an icon.
     */
    @Override
    public Drawable getListItemIcon(Cursor cursor, Context context) {
        Integer resourceId = getStateHelper(context).getIconResId(cursor);
        return resourceId == null ? null : context.getResources().getDrawable(resourceId);
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_studies;
    }
}
