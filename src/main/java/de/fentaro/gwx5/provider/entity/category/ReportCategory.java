/*
 * Report category views, cached in report_category and loaded from report/view, whose cached list
 * is read joined with report history.
 */
package de.fentaro.gwx5.provider.entity.category;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.provider.entity.ReportHistoryEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

public class ReportCategory extends BaseCategoryEntity {
	
	public ReportCategory(final BaseDetailsEntity parent) {
		super(parent, "report", "report/view");
	}
	
	@Override
	public Cursor queryListCache(
		final Context context,
		final Uri uri,
		final String[] projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder
	) {
		// Forwards to the eight-argument variant with no parent view ID and page 0.
		return queryListCache(context, uri, projection, selection, selectionArgs, sortOrder, null, 0);
	}
	
	public Cursor queryListCache(
		final Context context,
		final Uri uri,
		final String[] projection,
		final String selection,
		final String[] selectionArgs,
		final String sortOrder,
		final String parentViewID,
		final int page
	) {
		final SQLiteDatabase db = this.getDBHelper(context).getReadableDatabase();
		// The LEFT JOIN pairs each view with the history row whose GGUID equals its VIEWID and
		// keeps views that have none, so their history columns are null; only the server ID and
		// sortOrder shape the query.
		final String MY_LIST_QUERY = "SELECT * FROM report_category a LEFT JOIN report_history b ON a."
				+ VIEWID.name + "=b." + ReportHistoryEntity.GGUID.name
				+ " WHERE a."+SERVER_ID.name+"="+this.getServerId()+" ORDER BY " + sortOrder;
		return db.rawQuery(MY_LIST_QUERY, new String[] {});
	}
}
