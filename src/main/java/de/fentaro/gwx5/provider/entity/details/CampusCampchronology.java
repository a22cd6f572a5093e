/*
 * Keeps a non-permanent cache table of chronology entries, unique per account and GGUID, filled
 * only by list fetches from one fixed campus endpoint. Arrays are fetched with getArray directly,
 * so the base class's check for an all-records path does not apply. Paging parameters are sent
 * only when a page is given.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.Context;
import android.net.Uri;

import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.json.JSONArray;

import java.util.Set;

public class CampusCampchronology extends BaseDetailsEntity {

    /* specific json fields */
    public static final DatabaseField CACH_ISMANUALENTRY = new DatabaseField("CACH_ISMANUALENTRY", "TEXT");
    public static final DatabaseField CACH_KEYWORD = new DatabaseField("CACH_KEYWORD", "TEXT");
    public static final DatabaseField INSERTTIMESTAMP = new DatabaseField("INSERTTIMESTAMP", "DATEINT");

	public CampusCampchronology() {
		super("campchronology", false,
                new DatabaseField[]{WRITABLE, DELETE_MARK, ACCOUNT_ID, GGUID,
                        CACH_ISMANUALENTRY, CACH_KEYWORD, INSERTTIMESTAMP,
                        SERVER_SORT_ORDER, ETAG
                },
				new Set[] {
                        newSet(new DatabaseField[]{ACCOUNT_ID, GGUID})
                }, new DatabaseField[]{GGUID, CACH_KEYWORD, INSERTTIMESTAMP});
        }

	@Override
	protected String[] prepareSelectionArgs(String[] selectionArgs) {
		// selectionArgs must be non-null with at least one entry. Null is returned for a paged
		// list query or when the first arg is "_campus": {"_campus"} and {id, "1"} both give null,
		// while {id} stays unchanged.
		return (selectionArgs.length > 1 || selectionArgs[0].equals("_campus")) ? null : selectionArgs;
	}

	@Override
	public String getQueryListNetRestPath(Context context, Uri uri) {
	    return "/externalservice/campus/getchronologies";
	}

    @Override
    protected JSONArray getArrayFromServer(String restPath, QueryParameter[] queryParameters) throws Exception {
        return getArray(restPath, queryParameters);
    }

    @Override
    protected QueryParameter<String>[] getQueryParametersForQueryListNet(final String[] selectionArgs, final String sortOrder) {
        boolean hasIdAndPage = selectionArgs.length > 1;
        // Unlike the base version, no fields or order-by are sent. Without a page the result is
        // null, so the request carries no parameters.
        QueryParameter params[] = hasIdAndPage ?
                new QueryParameter[]{
                        new QueryParameter<>("page", selectionArgs[1]),
                        new QueryParameter<>("entries-per-page", "" + getSessionRowsPerPage()),
                } : null;
        return params;

    }

}
