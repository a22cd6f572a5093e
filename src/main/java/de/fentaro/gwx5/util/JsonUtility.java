/*
 * Converts a JSON array of server records into JsonDataHolder objects, taking KEYWORD and GGUID
 * from each element's "fields" object. The sorted variant orders the holders by keyword and, after
 * logging, returns null if any element cannot be converted.
 */
package de.fentaro.gwx5.util;

import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class JsonUtility {


    public static List jsonArrayToSortedList(JSONArray input){
        List<JsonDataHolder> resultList = null;
        try {
            // A failure in any element aborts the whole conversion, so no partial list is
            // returned.
            resultList = (List<JsonDataHolder>) jsonArrayToList(input);
            Collections.sort(resultList);
        } catch (JSONException e) {
            XrmLogger.logger().e(e.getMessage());
        }

        return resultList;
    }

    public static List jsonArrayToList(JSONArray input) throws JSONException {

        List<JsonDataHolder> resultList = new ArrayList<JsonDataHolder>();
        // Elements that are not JSON objects make getJSONObject throw, ending the loop.
        for(int i=0; i< input.length(); i++) {

            JSONObject object = input.getJSONObject(i);
            JsonDataHolder holder = jsonObjectToJsonDataHolder(object);
            resultList.add(holder);
        }

        return resultList;
    }

    public static JsonDataHolder  jsonObjectToJsonDataHolder(JSONObject input) throws JSONException {
        JsonDataHolder holder;

        JSONObject fieldObject = input.optJSONObject("fields");
        // An element without "fields" is treated as unparseable rather than skipped.
        if (fieldObject == null) {
            throw new JSONException("The JSON object dont have fields, so it can not be parsed!");
        }

        String keyword =  fieldObject.optString("KEYWORD");
        String gguid = fieldObject.optString("GGUID");
        holder = new JsonDataHolder(new Gguid(gguid),keyword);
        return holder;
    }




}
