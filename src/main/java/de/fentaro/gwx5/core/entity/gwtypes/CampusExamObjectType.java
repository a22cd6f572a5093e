/*
 * Describes exam rows, created under the entity name CAMPUS_DONT_HAVE_DOSSIER. Detail screens are
 * built by FragmentFactory.campusExamDetails from the GGUID alone, and the fragment title is the
 * KEYWORD column. The singular and plural names and the tab icon are fixed resources.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.provider.entity.details.CampusExam;
import de.fentaro.gwx5.util.CursorUtility;

public class CampusExamObjectType extends ObjectType {
    private static final long serialVersionUID = -3353854089804854505L;

    public CampusExamObjectType() {
        super("CAMPUS_DONT_HAVE_DOSSIER");
    }

    /**
     * Rebuilds an instance from a Parcel; only the CREATOR below calls it.
     */
    private CampusExamObjectType(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<CampusExamObjectType> CREATOR = new Parcelable.Creator<CampusExamObjectType>() {

        @Override
        public CampusExamObjectType createFromParcel(Parcel source) {
            return new CampusExamObjectType(source);
        }

        @Override
        public CampusExamObjectType[] newArray(int size) {
            return new CampusExamObjectType[size];
        }
    };

    /**
     * Ignores the holiday flag, contact type and timestamps; only the GGUID reaches the exam
     * details builder.
     */
    @Override
    public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid gguid,
            boolean isHoliday, int contactType, Long startTimestamp, Long endTimestamp) {
        return FragmentFactory.campusExamDetails(gguid);
    }

    @Override
    public int getNameResourceId() {
        return R.string.exam;
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.exams;
    }

    /**
     * Returns KEYWORD exactly as CursorUtility reads it.
     */
    @Override
    public String getFragmentTitle(Cursor cursor) {
        return CursorUtility.getString(cursor, CampusExam.KEYWORD.name);
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_studies;
    }

}
