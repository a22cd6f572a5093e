/*
 * Fetches chosen fields of any object type by gguid from the server and mirrors them into one
 * generic local table, so later reads can be served from the cache. queryListNet builds a query
 * string, runs it, converts date fields, puts the results in the caller's gguid order, returns
 * them as a MatrixCursor and stores each row. queryListCache reads the same rows back from SQLite.
 * Both paths drop underscore fields and, where the schema lacks it, KEYWORD, then map the
 * remaining fields to FIELD1..FIELD10 by list position, so a cache read finds its values only if
 * it uses the same field list in the same order.
 */
package de.fentaro.gwx5.provider.entity.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteConstraintException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.OtherObjectType;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.QueryParameter;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class GbtItem extends ProviderEntity {

    /**
     * Used both for the column declarations below and by createFieldMap, so generated slot names
     * match the declared columns.
     */
    private static final String FIELD_NAME_PREFIX = "FIELD";

    /**
     * Set from objectType.asText on every cached row; its leading underscore means
     * removeFakeFields would drop it from a requested field list.
     */
    public static final DatabaseField OBJECT_TYPE = new DatabaseField("_OBJECT_TYPE", "TEXT");

    /**
     * Ten generic text slots take the requested fields in list order; a request with more than ten
     * distinct fields besides GGUID would map to FIELD11 and beyond, which this table does not
     * declare.
     */
    public static final DatabaseField FIELD1 = new DatabaseField(FIELD_NAME_PREFIX + 1, "TEXT");
    public static final DatabaseField FIELD2 = new DatabaseField(FIELD_NAME_PREFIX + 2, "TEXT");
    public static final DatabaseField FIELD3 = new DatabaseField(FIELD_NAME_PREFIX + 3, "TEXT");
    public static final DatabaseField FIELD4 = new DatabaseField(FIELD_NAME_PREFIX + 4, "TEXT");
    public static final DatabaseField FIELD5 = new DatabaseField(FIELD_NAME_PREFIX + 5, "TEXT");
    public static final DatabaseField FIELD6 = new DatabaseField(FIELD_NAME_PREFIX + 6, "TEXT");
    public static final DatabaseField FIELD7 = new DatabaseField(FIELD_NAME_PREFIX + 7, "TEXT");
    public static final DatabaseField FIELD8 = new DatabaseField(FIELD_NAME_PREFIX + 8, "TEXT");
    public static final DatabaseField FIELD9 = new DatabaseField(FIELD_NAME_PREFIX + 9, "TEXT");
    public static final DatabaseField FIELD10 = new DatabaseField(FIELD_NAME_PREFIX + 10, "TEXT");


    public GbtItem() {
        // The single field set pairs OBJECT_TYPE with GGUID, the same pair queryListCache filters
        // on.
        super("gbtlist", false,
                new DatabaseField[]{WRITABLE, DELETE_MARK, SERVER_ID, ETAG,
                        OBJECT_TYPE, GGUID,
                        FIELD1, FIELD2, FIELD3, FIELD4, FIELD5, FIELD6, FIELD7, FIELD8, FIELD9, FIELD10
                },
                new Set[]{newSet(OBJECT_TYPE, GGUID)});
    }


    @Override
    public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The generic URI-based net queries are not supported for this entity; callers use the
        // typed queryListNet overload instead.
        throw new Defect("do not call GbtItem.queryNet");
    }

    @Override
    public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        throw new Defect("do not call GbtItem.queryNet");
    }

    /**
     * Returns one cursor row per requested gguid, in the order given, and writes each row to the
     * local table as a side effect. Failures other than ServerException are logged and rethrown as
     * a ServerException with an empty message.
     */
    public Cursor queryListNet(ObjectType objectType, Gguid[] gguids, List<DatabaseField> databaseFieldNamesShortWithIdAndGguid, Context context) throws ServerException {
        // Columns come from the full list before fake fields are stripped, so underscore fields
        // and a dropped KEYWORD still appear as cursor columns, filled with null by addRow.
        MatrixCursor result = new MatrixCursor(toStringArray(databaseFieldNamesShortWithIdAndGguid));
        // removeFakeFields returns a new list, so dropping KEYWORD below leaves the caller's list
        // untouched.
        databaseFieldNamesShortWithIdAndGguid = removeFakeFields(databaseFieldNamesShortWithIdAndGguid);
        if (!hasKeywordInDescription(objectType))
            removeKeyword(databaseFieldNamesShortWithIdAndGguid); //gibt es das feld KEYWORD nicht in der description, kann es auch nicht abgefragt/geladen werden
        String queryString = assembleSqlStatement(objectType, gguids, databaseFieldNamesShortWithIdAndGguid);
        XrmLogger.logger().d("queryString: "+queryString);
        JSONArray jsonItems; 
		try {
			JSONObject queryJson = assembleQueryJson(queryString);
			// The reply may lack some requested gguids and need not follow the request order;
			// transform deals with both.
			jsonItems = runCustomQuery(queryJson, new QueryParameter[] {});
	        XrmLogger.logger().d("jsonItems: "+jsonItems.toString());
	        // After transform the array holds exactly one entry per element of gguids, which copy
	        // and putToDb both rely on.
	        jsonItems = transform(gguids, jsonItems, databaseFieldNamesShortWithIdAndGguid);
	        copy(jsonItems, result);
	        // Caching runs after the cursor is filled, so a database failure here still discards
	        // the result and surfaces as a ServerException.
	        putToDb(jsonItems, databaseFieldNamesShortWithIdAndGguid, context, objectType);
		} catch (ServerException se){
			XrmLogger.logger().e("", se);
			throw se;
		} catch (Exception e) {
			XrmLogger.logger().e("", e);
			throw new ServerException("");
		}
        return result;
    }

	/**
	 * Produces a body of the form {"query": "..."}; being protected, it can be overridden by
	 * subclasses.
	 */
	protected JSONObject assembleQueryJson(String queryString) throws JSONException {
		JSONObject queryJson = new JSONObject();
		queryJson.put("query", queryString);
		return queryJson;
	}

    /**
     * For type TYPE_A, fields GGUID and NAME, and gguids A1 and B2 this yields SELECT DISTINCT
     * GGUID,NAME FROM TYPE_A WHERE gguid IN (0xA1,0xB2) TEAMFILTER(TYPE_A;CASExternalAccess,
     * CASLoggedInUser, CASPublicRecords); an empty gguid array gives IN ().
     */
    private String assembleSqlStatement(ObjectType objectType, Gguid[] gguids, List<DatabaseField> databaseFieldNamesShortWithIdAndGguid) {
        return "SELECT DISTINCT "+commaSeparatedList(databaseFieldNamesShortWithIdAndGguid)+ " "+
                "FROM " +objectType.asText+" "+
                "WHERE gguid IN ("+ commaSeparatedList(gguids)+") "+
                "TEAMFILTER("+objectType.asText+";CASExternalAccess, CASLoggedInUser, CASPublicRecords)";
    }

    /**
     * Types that are not OtherObjectType are taken to have KEYWORD. For an OtherObjectType the
     * result is true only when the schema's properties.fields.KEYWORD entry has a name equal to
     * KEYWORD ignoring case; any exception on the way, such as a missing key, leaves false.
     */
    private boolean hasKeywordInDescription(ObjectType objectType) {
        boolean result = true;
        if(objectType instanceof OtherObjectType) {
            result = false;
            try {
                result = getDataObjectSchema(objectType.asText).getJSONObject("properties").getJSONObject("fields").getJSONObject("KEYWORD").getString("name").equalsIgnoreCase("KEYWORD");
            } catch (Exception e) {
            }
        }
        return result;
    }
    private void removeKeyword(List<DatabaseField> databaseFieldNamesShortWithIdAndGguid) {
        // List.remove drops the first element equal to KEYWORD and does nothing when there is
        // none; the list is changed in place.
        databaseFieldNamesShortWithIdAndGguid.remove(KEYWORD);
    }
    /**
     * Puts _id in front of the field names: [GGUID, NAME] becomes [_id, GGUID, NAME].
     */
    private String[] toStringArray(List<DatabaseField> databaseFieldNamesShortWithIdAndGguid) {
        String[] result = new String[databaseFieldNamesShortWithIdAndGguid.size()+1];
        result[0] = BaseColumns._ID;
        for(int i = 0; i< databaseFieldNamesShortWithIdAndGguid.size(); i++) {
            DatabaseField databaseField = databaseFieldNamesShortWithIdAndGguid.get(i);
            result[i+1] = databaseField.name;
        }
        return result;
    }
    private void putToDb(JSONArray jsonItems, List<DatabaseField> databaseFieldNamesShortWithIdAndGguid, Context context, ObjectType objectType) throws JSONException {
        // One writable handle serves all rows, but each row is inserted or updated by its own
        // statement, so a failure partway leaves the earlier rows stored.
        SQLiteDatabase database = getDBHelper(context).getWritableDatabase();
        for(int i = 0; i< jsonItems.length(); i++) {
            JSONObject jsonObject = jsonItems.getJSONObject(i);
            putToDbOneRow(jsonObject, databaseFieldNamesShortWithIdAndGguid, database, objectType);
        }
    }
    private void putToDbOneRow(JSONObject jsonObject, List<DatabaseField> databaseFieldNamesShortWithIdAndGguid, SQLiteDatabase database, ObjectType objectType) {
        // Rebuilt for every row from the same list, so each row gets the same FIELDn assignment.
        Map<String, String> databaseFieldNameAndDisplayName = createFieldMap(databaseFieldNamesShortWithIdAndGguid);
        ContentValues values = new ContentValues();

        values.put(OBJECT_TYPE.name, objectType.asText);

        Iterator<DatabaseField> iterator = databaseFieldNamesShortWithIdAndGguid.iterator();
        while (iterator.hasNext()){
            DatabaseField databaseField = iterator.next();
            // Every listed field is in the map: GGUID keeps its own column and the others go to
            // their FIELDn slot, with null when the JSON lacks the key, as for the placeholders
            // made in transform.
            String databaseFieldName = databaseFieldNameAndDisplayName.get(databaseField.name);
            if (databaseFieldName != null) {
                values.put(databaseFieldName, jsonObject.optString(databaseField.name, null));
                XrmLogger.logger().d("fieldname: "+databaseField.name+"; databaseFieldName: "+databaseFieldName + "; value: "+jsonObject.optString(databaseField.name, null));
            }
        }
        try {
            // A SQLiteConstraintException is handled as a row that already exists.
            database.insertOrThrow(getTableName(), null, values);
        } catch (SQLiteConstraintException e) {
            // The existing row is updated instead: the condition comes from getKey() and the
            // current values, those key entries are removed, and the update is skipped when
            // nothing is left to set.
            String condition = parseCondition(getKey(), values);
            removeFromValues(getKey(), values);
            if (values.size()>0)
                database.update(getTableName(), values, condition, null);
        }
    }
    // maps each requested field name to a generic FIELDn column of the cache table
    private Map<String, String> createFieldMap(List<DatabaseField> databaseFieldNamesShortWithIdAndGguid) {
        // GGUID is seeded to map to itself so it takes no FIELDn slot, and repeated names are
        // skipped. Example: [GGUID, NAME, CITY, NAME] gives GGUID to GGUID, NAME to FIELD1, CITY
        // to FIELD2.
        Map<String, String> result = new HashMap<String, String>();
        result.put(GGUID.name, GGUID.name);
        int fieldNumber = 1;
        Iterator<DatabaseField> iterator = databaseFieldNamesShortWithIdAndGguid.iterator();
        while (iterator.hasNext()){
            DatabaseField databaseField = iterator.next();
            if (!result.containsKey(databaseField.name)) {
                result.put(databaseField.name, FIELD_NAME_PREFIX + fieldNumber);
                fieldNumber++;
            }
        }
        return result;
    }
    /**
     * Output follows the order of gguids, not of the reply: found items are reused, missing gguids
     * get a placeholder, items for gguids not requested are dropped, and a gguid listed twice
     * yields the same object twice.
     */
    private JSONArray transform(Gguid[] gguids, JSONArray jsonItems, List<DatabaseField> databaseFieldNamesShortWithIdAndGguid) throws JSONException {
        // Objects are changed in place before the lookup map is built, so converted dates reach
        // both the cursor and the cache.
        transformDateFields(jsonItems, databaseFieldNamesShortWithIdAndGguid);
        Map<Gguid, JSONObject> gguidToJsonMap = createGguidToJsonMap(jsonItems);
        JSONArray result = new JSONArray();
        for(int i = 0; i< gguids.length; i++) {
            Gguid gguid = gguids[i];
            JSONObject item = gguidToJsonMap.get(gguid);
            if (item == null) {
                item = new JSONObject();
                // The placeholder holds only GGUID, so putToDb caches it with every FIELDn column
                // null.
                item.put(GGUID.name, gguid.idAsText);
            }
            result.put(item);
        }
        return result;
    }
    /**
     * getString throws when an item has no GGUID, which the caller turns into a ServerException; a
     * gguid that occurs twice keeps the later item.
     */
    private Map<Gguid, JSONObject> createGguidToJsonMap(JSONArray jsonItems) throws JSONException {
        Map<Gguid, JSONObject> result = new HashMap<Gguid, JSONObject>();
        for (int i = 0; i< jsonItems.length(); i++) {
            JSONObject jsonObject = jsonItems.getJSONObject(i);
            result.put(new Gguid(jsonObject.getString(GGUID.name)), jsonObject);
        }
        return result;
    }
    /**
     * Only DATEINT fields that are present and non-empty are replaced by DateConverter's
     * millisecond value; absent keys and empty strings stay as they are.
     */
    private void transformDateFields(JSONArray jsonItems, List<DatabaseField> databaseFieldNamesShortWithIdAndGguid) throws JSONException {
        for(int i = 0; i< jsonItems.length(); i++) {
            JSONObject jsonObject = jsonItems.getJSONObject(i);
            for (DatabaseField databaseField : databaseFieldNamesShortWithIdAndGguid) {
                if (jsonObject.has(databaseField.name) && databaseField.type.equals("DATEINT")) {
                    String value = jsonObject.optString(databaseField.name, null);
                    if(Utility.isNotEmpty(value) )
                        jsonObject.put(databaseField.name, DateConverter.getTimeMillisFromString(value));
                }
            }
        }
    }
    /**
     * Each cursor row's _id is its position as a string (0, 1, 2 and so on), following the gguid
     * order.
     */
    private void copy(JSONArray jsonItems, MatrixCursor result) throws JSONException {
        for(int i = 0; i< jsonItems.length(); i++) {
            JSONObject jsonObject =jsonItems.getJSONObject(i);
            addRow(jsonObject, result, ""+i);
        }
    }
    /**
     * Columns absent from the JSON object, such as underscore fields, get null rather than an
     * empty string.
     */
    private void addRow(JSONObject jsonObject, MatrixCursor result, String id) throws JSONException {
        String[] row = new String[result.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            if (result.getColumnName(i).equals(BaseColumns._ID))
                row[i] = id;
            else
                row[i] = jsonObject.optString(result.getColumnName(i), null);
        }
        result.addRow(row);
    }
    /**
     * Keeps only fields whose name does not start with an underscore, in a new list; a field with
     * an empty name would make charAt(0) throw.
     */
    private List<DatabaseField> removeFakeFields(List<DatabaseField> databaseFieldNamesShortWithIdAndGguid) {
        List<DatabaseField> result = new ArrayList<DatabaseField>();
        Iterator<DatabaseField> iterator = databaseFieldNamesShortWithIdAndGguid.iterator();
        while (iterator.hasNext()){
            DatabaseField databaseField = iterator.next();
            if (databaseField.name.charAt(0)!='_') {
                result.add(databaseField);
            }
        }
        return result;
    }
    /**
     * Server form: each id gets a 0x prefix, so AB and CD become 0xAB,0xCD; an empty array gives
     * an empty string.
     */
    private String commaSeparatedList(Gguid[] gguids) {
        StringBuilder builder = new StringBuilder();
        String delim = "";
        for (Gguid gguid: gguids) {
            builder.append(delim);
            delim = ",";
            builder.append("0x");
            builder.append(gguid.idAsText);
        }
        return builder.toString();
    }
    /**
     * Local SQLite form: each id is single-quoted, so AB and CD become 'AB','CD'.
     */
    private String commaSeparatedList2(Gguid[] gguids) {
        StringBuilder builder = new StringBuilder();
        String delim = "";
        for (Gguid gguid: gguids) {
            builder.append(delim);
            delim = ",";
            builder.append("'");
            builder.append(gguid.idAsText);
            builder.append("'");
        }
        return builder.toString();
    }
    /**
     * Joins names with commas and no spaces, for example GGUID,NAME.
     */
    private String commaSeparatedList(List<DatabaseField> databaseFieldNamesShortWithIdAndGguid) {
        StringBuilder builder = new StringBuilder();
        String delim = "";
        for (DatabaseField databaseField: databaseFieldNamesShortWithIdAndGguid) {
            builder.append(delim);
            delim = ",";
            builder.append(databaseField.name);
        }
        return builder.toString();
    }



    /**
     * Builds the same cursor shape as queryListNet from the local table alone. Rows appear only
     * for gguids cached under this object type, in the order given; unlike the net path, missing
     * gguids produce no placeholder row.
     */
    public Cursor queryListCache(ObjectType objectType, Gguid[] gguids, List<DatabaseField> databaseFieldNamesShortWithIdAndGguid, Context context) {
        // This preparation must match the net path exactly, so createFieldMap yields the same
        // FIELDn slots that were written.
        List<DatabaseField> databaseFields = removeFakeFields(databaseFieldNamesShortWithIdAndGguid);
        if (!hasKeywordInDescription(objectType))
            removeKeyword(databaseFields);

        SQLiteDatabase database = getDBHelper(context).getReadableDatabase();
        // Selects rows whose gguid is in the list and whose OBJECT_TYPE equals this type's text.
        Cursor databaseCursor = database.query(getTableName(), getFieldNamesShortWithId(), " gguid IN ("+commaSeparatedList2(gguids)+") and "+OBJECT_TYPE.name+" = '"+objectType.asText+"'", null, null, null, null);
        MatrixCursor result = new MatrixCursor(toStringArray(databaseFieldNamesShortWithIdAndGguid));

        Map<String, String> databaseFieldNameAndDisplayName = createFieldMap(databaseFields);
        // _id maps to itself, so the cursor's _id column carries the local row id rather than a
        // position as on the net path.
        databaseFieldNameAndDisplayName.put(BaseColumns._ID, BaseColumns._ID);
        Map<Gguid, String[]> gguidRow = new HashMap<Gguid, String[]>();
        if (databaseCursor.moveToFirst()) {
            do {
                String[] row = new String[result.getColumnCount()];
                for (int j = 0; j < row.length; j++) {
                    // Columns with no map entry, the underscore fields and a dropped KEYWORD, stay
                    // null.
                    String fieldNameInDatabase = databaseFieldNameAndDisplayName.get(result.getColumnName(j));
                    if (fieldNameInDatabase != null) {
                        row[j] = databaseCursor.getString(databaseCursor.getColumnIndex(fieldNameInDatabase));
                        XrmLogger.logger().d("result.getColumnName(j): " + result.getColumnName(j) + "; fieldNameInDatabase: " + fieldNameInDatabase + "; value: " + row[j]);
                    }
                }
                // Rows are keyed by gguid so they can be emitted in request order; if two cached
                // rows share a gguid, the later one wins.
                gguidRow.put(new Gguid(CursorUtility.getString(databaseCursor, GGUID.name)), row);
            } while (databaseCursor.moveToNext());
        }
        // All values are already copied into arrays, so the database cursor can be closed before
        // the result is assembled.
        databaseCursor.close();

        // A gguid listed twice yields its row twice.
        for (int i=0; i<gguids.length; i++) {
            String[] row = gguidRow.get(gguids[i]);
            if(row != null)
                result.addRow(row);
        }

        return result;
    }

}
