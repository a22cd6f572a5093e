/*
 * Describes the study-module detail entity: its columns, the fixed path for listing modules, and
 * how selection arguments choose between a plain and a paged request. A one-element argument array
 * is kept as selection arguments unless it is "_campus". Any array with a second element switches
 * to paging, where that element becomes the page number and the session's rows-per-page value
 * becomes the page size. Replies are read as JSON arrays through the inherited getArray helper.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.Context;
import android.net.Uri;

import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.json.JSONArray;

import java.util.Set;

@SuppressWarnings("unchecked")
public class CampusModule extends BaseDetailsEntity {

	public static final DatabaseField CAMO_ID = new DatabaseField("CAMO_ID", "TEXT");
	public static final DatabaseField CAMO_NAME = new DatabaseField("CAMO_NAME", "TEXT");
	public static final DatabaseField CSMO_PASSED = new DatabaseField("CSMO_PASSED", "TEXT");
	public static final DatabaseField CSMO_STARTED = new DatabaseField("CSMO_STARTED", "TEXT");
	public static final DatabaseField CSMO_DEFINITIVENOTPASSED = new DatabaseField("CSMO_DEFINITIVENOTPASSED", "TEXT");
	public static final DatabaseField CSMO_CREDITS = new DatabaseField("CSMO_CREDITS", "INTEGER");
	public static final DatabaseField BRICKCOUNT = new DatabaseField("BRICKCOUNT", "INTEGER");

	public static final DatabaseField CAGR_GRADEINPUBLICATIONSYSTEM = new DatabaseField("CAGR_GRADEINPUBLICATIONSYSTEM", "TEXT");

	public static final DatabaseField CAMV_REQUIREDCREDITS = new DatabaseField("CAMV_REQUIREDCREDITS", "INTEGER");

	// SELECTION ARGS: 
	// for paging: page as the second argument

	public static final String STATUS = "STATUS";
	public static final String CREDITS_STATUS = "CREDITS_STATUS";

	public CampusModule() {
		super("module", false, new DatabaseField[] { WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID, CAMO_ID, CAMO_NAME, CSMO_PASSED, CSMO_STARTED, CSMO_DEFINITIVENOTPASSED, CSMO_CREDITS, BRICKCOUNT, CAGR_GRADEINPUBLICATIONSYSTEM, CAMV_REQUIREDCREDITS, SERVER_SORT_ORDER, ETAG }, new Set[] { newSet(new DatabaseField[] {
				ACCOUNT_ID, GGUID }) }, new DatabaseField[] { GGUID, CAMO_ID, CAMO_NAME, CAGR_GRADEINPUBLICATIONSYSTEM, CSMO_PASSED, CSMO_STARTED, CSMO_DEFINITIVENOTPASSED, CSMO_CREDITS });
	}

	@Override
	public String getQueryListNetRestPath(Context context, Uri uri) {
		return "/externalservice/campus/getmodules";
	}

	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// Example: {"_campus"} and {"x", "2"} both return null, while {"x"} is returned unchanged.
		// An empty array throws ArrayIndexOutOfBoundsException at selectionArgs[0], and a null
		// array throws NullPointerException.
		if ((selectionArgs.length > 1) || selectionArgs[0].equals("_campus")) {
			return null;
		} else {
			return selectionArgs;
		}
	}

	@Override
	protected JSONArray getArrayFromServer(String restPath, QueryParameter[] query_parameters) throws Exception {
		return getArray(restPath, query_parameters);
	}

	@Override
	protected QueryParameter<String>[] getQueryParametersForQueryListNet(String[] selectionArgs, String sortOrder) {
		boolean usePaging = (selectionArgs.length > 1);
		// For {"_campus", "3"} this sends page=3 plus entries-per-page from
		// getSessionRowsPerPage(); a one-element array yields null, so no parameters are added.
		return usePaging ? new QueryParameter[] { new QueryParameter<String>("page", selectionArgs[1]), new QueryParameter<String>("entries-per-page", getSessionRowsPerPage() + "") } : null;
	}

}
