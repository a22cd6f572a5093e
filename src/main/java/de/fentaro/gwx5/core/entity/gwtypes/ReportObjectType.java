/*
 * Describes report objects by their names, icons, title column and details entity. It keeps the
 * base `ObjectType` behaviour for the list, form and adapters, and overrides only the title, the
 * labels and the detail routing. Parcelable support follows the same `CREATOR` and
 * private-constructor pattern as the other object types.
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
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Report;
import de.fentaro.gwx5.util.CursorUtility;

public class ReportObjectType extends ObjectType {

	private static final long serialVersionUID = -4261269405183046278L;

	public static final Parcelable.Creator<ReportObjectType> CREATOR = new Parcelable.Creator<ReportObjectType>() {
		@Override
		public ReportObjectType createFromParcel(Parcel in) {
			return new ReportObjectType(in);
		}

		@Override
		public ReportObjectType[] newArray(int size) {
			return new ReportObjectType[size];
		}
	};

	private ReportObjectType(Parcel in) {
		super(in);

	}

	public ReportObjectType() {
		// The fixed type key is handed to `ObjectType`.
		super("GWREPORT");
	}

	@Override
	public int getNameResourceId() {
		return R.string.report;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.reports;
	}

	@Override
	public int getIconResourceId() {
		return R.drawable.objtype_report;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_report;
	}

	@Override
	public String getFragmentTitle(Cursor cursor) {
		// The fragment title is the report's `KEYWORD` column.
		return CursorUtility.getString(cursor, Report.KEYWORD.name);
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_reports;
	}

	@Override
	public BaseDetailsEntity getDetailsEntity() {
		return entities.report;
	}

	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(
		Gguid objectId, boolean showForeignData,
		int contactIdForForeignData, Long startTime, Long endTime
	) {
		// Reports reuse the dossier detail fragment, which is passed the foreign-data flag and
		// this type instance; the contact id and time range are dropped.
		return FragmentFactory.dossierDetails(objectId, showForeignData, this);
	}
}
