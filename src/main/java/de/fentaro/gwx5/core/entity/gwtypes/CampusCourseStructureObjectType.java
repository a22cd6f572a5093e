/*
 * Describes entity CAMPUS_COURSE_STRUCTURE rows for lists. Both name getters throw Defect, and the
 * sub text is always null. Each row's view holder gets a decision flag derived from the CHILDCOUNT
 * column, which marks rows whose child count reads as zero.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.provider.entity.details.CampusCourseStructure;
import de.fentaro.gwx5.util.CursorUtility;

public class CampusCourseStructureObjectType extends ObjectType {
    private static final long serialVersionUID = -4265699296669839634L;

    public CampusCourseStructureObjectType() {
        super("CAMPUS_COURSE_STRUCTURE");
    }

    protected CampusCourseStructureObjectType(String entity) {
        super(entity);
    }

    protected CampusCourseStructureObjectType(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CampusCourseStructureObjectType> CREATOR = new Parcelable.Creator<CampusCourseStructureObjectType>() {
        @Override
        public CampusCourseStructureObjectType createFromParcel(Parcel in) {
            return new CampusCourseStructureObjectType(in);
        }

        @Override
        public CampusCourseStructureObjectType[] newArray(int size) {
            return new CampusCourseStructureObjectType[size];
        }
    };

    /**
     * Always throws Defect, as does the plural variant, so no display name is available for this
     * type.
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
    public String getListItemSubText(Cursor cursor, Context context) {
        return null;
    }

    /**
     * Sets decisionFlag to true when CHILDCOUNT reads as 0, with 0 passed to getInt as the
     * default. A count of 3 gives false.
     */
    @Override
    public void setListItemDecisionFlag(BaseListViewHolder viewHolder, Cursor cursor) {
        viewHolder.decisionFlag = CursorUtility.getInt(cursor, CampusCourseStructure.CHILDCOUNT.name, 0) == 0;
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_course;
    }
}
