/*
 * Serves objects linked under a parent object, identified by a parent GGUID, through the content
 * provider. It fetches them from the server REST API and mirrors them in the "dossier" table.
 * queryNet fetches one object, upserts it, and returns cached columns chosen from the stored form
 * schema of the object type named in the URI. queryListNet fetches one page of a parent's list,
 * replaces that page in the cache inside a transaction, and queries the cache by parent and page.
 * getRestPath strips the dossier prefix and the type name so the REST path starts after them.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class Dossier extends ProviderEntity {

    public static final String TYPE_BESUCHSBERICHT = "besuchsbericht";
    public static final String TYPE_GWCMCAMPAIGN = "gwcmcampaign";
    public static final String TYPE_PROJECT = "project";
    public static final String TYPE_GWDISTRIBUTION = "gwdistribution";
    public static final String TYPE_GWOPPORTUNITY = "gwopportunity";
    public static final String TYPE_GWSLLEAD = "gwsllead";
    public static final String TYPE_BSVOUCHER = "bsvoucher";
    public static final String TYPE_BSPRODUCTGROUP = "bsproductgroup";
    public static final String TYPE_BSPRODUCT = "bsproduct";
    public static final String TYPE_ITDRESPLAN = "itdresplan";
    public static final String TYPE_ITDTARGET = "itdtarget";
    public static final String TYPE_ITDTRANCHE = "itdtranche";
    public static final String TYPE_ITDRISK = "itdrisk";
    public static final String TYPE_ITDSA = "itdsa";
    public static final String TYPE_ITDTIME = "itdtime";
    public static final String TYPE_ITDSPESEN = "itdspesen";
    public static final String TYPE_ITDPRODUSAGE = "itdprodusage";
    public static final String TYPE_ITDEXTERNALCOST = "itdexternalcost";
    public static final String TYPE_GWPHONECALL = "gwphonecall";
    public static final String TYPE_GWREPORT = "gwreport";
    public static final String TYPE_GWQUESTIONAIRE = "gwquestionaire";
    public static final String TYPE_EMAILSTORE = "emailstore";
    public static final String TYPE_TASK = "task";
    public static final String TYPE_TODO = "todo";

    public static final String OT_ADDRESS = "ADDRESS";
    public static final String OT_APPOINTMENT = "APPOINTMENT";

    // specific fields
    public static final DatabaseField PARENT_GGUID = new DatabaseField("_PARENT_GGUID", "TEXT");
    public static final DatabaseField NOTES = new DatabaseField("NOTES", "TEXT");
    public static final DatabaseField GGUID1 = new DatabaseField("GGUID1", "TEXT");
    public static final DatabaseField GGUID2 = new DatabaseField("GGUID2", "TEXT");
    public static final DatabaseField OBJECTTYPE1 = new DatabaseField("OBJECTTYPE1", "TEXT");
    public static final DatabaseField OBJECTTYPE2 = new DatabaseField("OBJECTTYPE2", "TEXT");
    public static final DatabaseField PLUSINFO = new DatabaseField("PLUSINFO", "TEXT");
    public static final DatabaseField SORTDATE = new DatabaseField("SORTDATE", "TEXT");
    public static final DatabaseField DOCEXT = new DatabaseField("DOCEXT", "TEXT");


    public Dossier() {
        // The key includes the parent GGUID, so the same object can be cached once under each
        // parent it is listed for.
        super("dossier", false, new DatabaseField[]{DELETE_MARK, SERVER_ID, GGUID, PARENT_GGUID, GGUID1,
                GGUID2, NOTES, NOTES2, OBJECTTYPE1, OBJECTTYPE2, KEYWORD, PLUSINFO, DOCEXT, SORTDATE,
                PAGE, SERVER_SORT_ORDER},
                new Set[]{ProviderEntity.newSet(new DatabaseField[]{SERVER_ID, GGUID, PARENT_GGUID})});
        // Marks PARENT_GGUID as this entity's parent id column.
        this.parentIdField = PARENT_GGUID;
    }

    @Override
    public void addUrisToUriMatcher(UriMatcher sUriMatcher) {
        // Three URI shapes: "dossier/a/b" for one object, "dossier/a/b/dossier" for the network
        // list and "dossier/a/b/dossier_cache" for the cached list. The authority must match the
        // one the provider is registered under.
        sUriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "/*/*", getMatchId());
        sUriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider", getDataObjectType() + "/*/*/" + getDataObjectType(),
                getListMatchId());
        sUriMatcher.addURI("de.fentaro.gwx5.provider.serverprovider",
                getDataObjectType() + "/*/*/" + getDataObjectType() + "_cache", getCachedListMatchId());
    }

    @Override
    public Cursor queryNet(Context context, Uri uri, String[] projection, String selection,
                              String[] selectionArgs, String sortOrder) {

        // The cache query below uses these schema-derived columns; the caller's projection is not
        // used on this path.
        String[] neededFieldsArray = getNeededFieldsArray(uri);

        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
        String restPath = getQueryNetRestPath(context, uri);
        JSONObject jsonObject = null;
        try {
            jsonObject = getDataObject(restPath, null);
        } catch (Exception e) {
            XrmLogger.logger().e("return error cursor", e);
            return getErrorCursor(e);
        }
        if (jsonObject != null) {
            // The argument that carries the parent GGUID in the list path is the fixed value "-"
            // here.
            updateTable(context, jsonObject, "-", null, true);
        }
        // The cache is queried even when the server returned no object, so the caller then sees
        // whatever was stored before.
        return queryCache(context, uri, neededFieldsArray, selection, selectionArgs, sortOrder);
    }

    private String[] getNeededFieldsArray(Uri uri) {
        //find ObjectType of detail-object (from the penultimate path element)
        List<String> uriSegments = uri.getPathSegments();
        // For a URI ".../contact/1234" the penultimate segment is "contact", and its stored form
        // schema decides the columns.
        String objectType = uriSegments.get((uriSegments.size() - 2));

        //get stored FormSchema-object of the details
        FormSchema schema = FormSchema.getStoredSchema(objectType);

        //loop through all fields in the categories and add them to selectedFields
        List<String> selectedFields = new ArrayList<String>();
        // Field names are collected in schema order across all categories, so the projection
        // follows the form layout.
        for (FieldCategory category : schema.getFieldCategories()) {
            addFieldNamesOfCategoryToList(selectedFields, category);
        }

        //get result as String array
        String[] projection = selectedFields.toArray(new String[0]);
        return projection;
    }

    private void addFieldNamesOfCategoryToList(List<String> selectedFields,
                                               FieldCategory category) {
        for (Field field : category.getFields()) {
            String fieldName = field.getFieldName();

            // skip duplicates and fields of type 22
            boolean doNotAdd = selectedFields.contains(fieldName) || field.getType() == Field.TYPE_CUSTOM;

            if (!doNotAdd)
                selectedFields.add(fieldName);
        }

    }

    @SuppressWarnings("unchecked")
    @Override
    public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection,
                                  String[] selectionArgs, String sortOrder) {
        XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "selectionArgs: " + Arrays.deepToString(selectionArgs));
        String restPath = getQueryListNetRestPath(context, uri);
        boolean paging = false;
        QueryParameter<String>[] queryParameters = null;
        int page = 0;
        // A second selection argument is the page number; it must parse as an int, and a value
        // that does not parse throws NumberFormatException out of this method. selectionArgs[0] is
        // always read by the local selection.
        if (selectionArgs.length > 1) {
            page = Integer.parseInt(selectionArgs[1]);
            paging = true;
        }
        if (selectionArgs.length > 2) {
        }

        // The server receives the requested page and the session's page size as query parameters.
        if (paging) {
            queryParameters = new QueryParameter[2];
            queryParameters[0] = new QueryParameter<String>("page", selectionArgs[1]);
            queryParameters[1] = new QueryParameter<String>("entries-per-page",
                    getSessionRowsPerPage() + "");
        }

        String[] parsedRestPath = restPath.split("/");
        // The parent GGUID is the second-to-last REST path segment; for a path ending in
        // "1234/dossier" it is "1234".
        String parentGGUID = parsedRestPath[parsedRestPath.length - 2];

        JSONArray jsonArray = null;
        try {
            jsonArray = getFullObjectList(restPath, queryParameters);
        } catch (Exception e) {
            XrmLogger.logger().e("return error cursor", e);
            return getErrorCursor(e);
        }
        if (jsonArray != null) {
            SQLiteDatabase db = getDBHelper(context).getWritableDatabase();
            try {
                db.beginTransaction();
                // Only rows matching the selection and this page are marked, so other cached pages
                // survive. Received rows are written with parent and page before the remaining
                // marked rows are deleted, and the transaction commits only if all three steps
                // succeed.
                markToDeleteRecords(context, selection, selectionArgs, page);
                updateTable(context, jsonArray, parentGGUID, null, null, page);
                deleteMarkedRecords(context);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        // The returned cursor is read from the cache filtered by parent and page, not built from
        // the JSON directly.
        return queryCache(context, uri, projection, selection, selectionArgs, sortOrder, parentGGUID,
                page);
    }

    @Override
    protected String[] prepareSelectionArgs(String[] selectionArgs) {
        // keep only the first selection arg for local cursor querying
        if (selectionArgs != null && selectionArgs.length > 1) {
            // Page and later arguments are meant for the REST call, so only the first argument is
            // kept for binding into the local selection.
            String[] tempSelectionArgs = new String[1];
            System.arraycopy(selectionArgs, 0, tempSelectionArgs, 0, 1);
            return tempSelectionArgs;
        } else
            return selectionArgs;
    }

    /**
     * build needed rest path for uri
     *
     * @param context
     * @param uri
     * @return rest path
     */
    @Override
    public String getRestPath(Context context, Uri uri) {
        String restPath = super.getRestPath(context, uri);
        // Every occurrence of the dossier prefix is removed, then a leading "dossier/" is cut, so
        // the path starts after the type name.
        restPath = restPath.replace(getDossierPrefix(), "");
        if (restPath.startsWith(getDataObjectType() + "/")) {
            restPath = restPath.substring(getDataObjectType().length() + 1);
        }
        return restPath;
    }

}
