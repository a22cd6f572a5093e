/*
 * Describes the lecturer detail entity: its columns, the fixed path it lists lecturers from, and
 * how a query becomes a server request. For a list fetch, the first selection argument is sent as
 * the eventgguid parameter, and the reply is read as a JSON array through the inherited getArray
 * helper.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.Context;
import android.net.Uri;

import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.json.JSONArray;

import java.util.Set;

@SuppressWarnings("unchecked")
public class CampusLecturer extends BaseDetailsEntity {

	public static final DatabaseField NAME = new DatabaseField("NAME", "TEXT");
	public static final DatabaseField CHRISTIANNAME = new DatabaseField("CHRISTIANNAME", "TEXT");
	public static final DatabaseField COMPNAME = new DatabaseField("COMPNAME", "TEXT");

	public CampusLecturer() {
		super("lecturer", false, new DatabaseField[] { WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, NAME, CHRISTIANNAME, COMPNAME, SERVER_SORT_ORDER, ETAG }, new Set[] { newSet(new DatabaseField[] { ACCOUNT_ID, GGUID }) },
				new DatabaseField[] { GGUID, NAME, CHRISTIANNAME, COMPNAME, SERVER_SORT_ORDER });
	}

	@Override
	public String getQueryListNetRestPath(Context context, Uri uri) {
		return "/externalservice/campus/getaddressesforevent";
	}

	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// Returns null for every input; the event identifier is used by
		// getQueryParametersForQueryListNet instead.
		return null;
	}

	@Override
	protected JSONArray getArrayFromServer(String restPath, QueryParameter[] query_parameters) throws Exception {
		return getArray(restPath, query_parameters);
	}

	@Override
	protected QueryParameter<String>[] getQueryParametersForQueryListNet(String[] selectionArgs, String sortOrder) {
		// selectionArgs must hold at least one element; an empty array throws
		// ArrayIndexOutOfBoundsException here, and any further elements are ignored.
		return new QueryParameter[] { new QueryParameter<String>("eventgguid", selectionArgs[0]) };
	}

}
