/*
 * Describes the study-overview entity, which, unlike the lecturer and module entities, fetches a
 * single JSON object rather than an array. It takes its path from getRestPath and reads the reply
 * through the inherited getObject helper. It registers one URI under the server provider
 * authority, whose path is the data object type and which maps to the entity's match id.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.json.JSONObject;

import java.util.Set;

public class CampusStudy extends BaseDetailsEntity {

	public static final DatabaseField CAPR_FIELDOFSTUDY = new DatabaseField("CAPR_FIELDOFSTUDY", "TEXT");
	public static final DatabaseField CAPR_DEGREEGROUP = new DatabaseField("CAPR_DEGREEGROUP", "TEXT");
	public static final DatabaseField CAPR_ID = new DatabaseField("CAPR_ID", "TEXT");
	public static final DatabaseField CAPR_NAME = new DatabaseField("CAPR_NAME", "TEXT");
	public static final DatabaseField CSPR_STUDYTERMCOUNT = new DatabaseField("CSPR_STUDYTERMCOUNT", "INTEGER");
	public static final DatabaseField CAPV_REQUIREDCREDITS = new DatabaseField("CAPV_REQUIREDCREDITS", "INTEGER");
	public static final DatabaseField CSPR_CREDITS = new DatabaseField("CSPR_CREDITS", "INTEGER");
	public static final DatabaseField UPDATETIMESTAMP = new DatabaseField("UPDATETIMESTAMP", "DATEINT");

	public CampusStudy() {
		// The constructor's last array is empty, whereas the lecturer and module entities pass a
		// subset of their columns there.
		super("study", false, new DatabaseField[] { WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, CAPR_FIELDOFSTUDY, CAPR_DEGREEGROUP, CAPR_ID, CSPR_STUDYTERMCOUNT, CSPR_CREDITS, CAPV_REQUIREDCREDITS, SERVER_SORT_ORDER, ETAG },
				new Set[] { newSet(new DatabaseField[] { ACCOUNT_ID, GGUID }) }, new DatabaseField[] {});
	}

	@Override
	public String getRestPath(Context context, Uri uri) {
		return "/externalservice/campus/getstudyoverview";
	}

	@Override
	public void addUrisToUriMatcher(UriMatcher uriMatcher) {
		// Only the bare type path is added, so URIs with an extra segment, such as an id, are not
		// matched by this registration.
		uriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType(), getMatchId());
	}

	@Override
	protected JSONObject getObjectFromServer(String restPath, QueryParameter[] query_parameters) throws Exception {
		return getObject(restPath, query_parameters);
	}

}
