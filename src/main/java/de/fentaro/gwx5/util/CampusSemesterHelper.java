/*
 * Keeps a process-wide static cache of campus terms, loaded from two server paths: all released
 * terms and the current term. Both caches fill lazily on first access, and refreshSemesters
 * reloads the full list. If the current term cannot be fetched, the default falls back to the term
 * with the latest end date in the full list. Sorting and lookups work on the cached list in place
 * and expect it to be loaded already.
 */
package de.fentaro.gwx5.util;

import android.os.Binder;

import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;

public class CampusSemesterHelper {

    private static final String ALL_SEMESTERS_URL_PATH = "/externalservice/campus/getallreleasedterm";
    private static final String CURRENT_SEMESTER_URL_PATH = "/externalservice/campus/getcurrentterm";

    /**
     * Null means not yet loaded; after any query it holds a list, possibly empty, and is never
     * null again.
     */
    private static ArrayList<CampusSemester> semesters = null;
    /**
     * May stay null after a query when neither source yields a term, and getDefaultSemester then
     * queries again on every call.
     */
    private static CampusSemester defaultSemester = null;

    public enum Order {
        ASC,
        DESC
    }

    public static ArrayList<CampusSemester> getSemesters() {
        if (semesters == null) {
            queryAllSemesters();
        }
        return semesters;
    }

    public static CampusSemester getDefaultSemester() {
        if (defaultSemester == null) {
            queryDefaultSemester();
        }
        return defaultSemester;
    }

    public static void refreshSemesters() {
        queryAllSemesters();
    }

    private static void queryAllSemesters() {
        JSONArray semesterArray = getSemesterArrayFromServer(ALL_SEMESTERS_URL_PATH);
        // A failed fetch keeps the existing list instead of clearing it, so a refresh during an
        // outage keeps the earlier terms; only a first load falls back to an empty list.
        if (semesterArray == null) {
            if (semesters == null) {
                semesters = new ArrayList<CampusSemester>();
            }
            return;
        }

        // A new list replaces the old one, so references handed out earlier keep their old
        // contents; entries that fail to parse are skipped.
        semesters = new ArrayList<CampusSemester>();
        for (int i = 0; i < semesterArray.length(); ++i) {
            CampusSemester newSemester = semesterFromJsonObject(semesterArray.optJSONObject(i));
            if (newSemester != null) {
                semesters.add(newSemester);
            }
        }
    }

    private static JSONArray getSemesterArrayFromServer(String restPath) {
        JSONArray semesterArray = null;
        try {
            // getCallingPid gives the process id of the current binder caller, or this process's
            // own id outside a binder call. Any failure is logged and becomes null.
            semesterArray = ServerCalls.getInstance().getArray(Binder.getCallingPid(), restPath, null);
        } catch (Exception e) {
            XrmLogger.logger().w("Handled Server Exception", e);
        }

        return semesterArray;
    }

    private static CampusSemester semesterFromJsonObject(JSONObject semesterObject) {
        CampusSemester semester = null;
        try {
            // Expects a "fields" object holding the name, GGUID, start and end strings; a missing
            // key, a date that cannot be parsed or a null object is caught and yields null.
            JSONObject fields = semesterObject.getJSONObject("fields");
            semester = new CampusSemester(
                    fields.getString("RWTE_NAME"),
                    new Gguid(fields.getString("GGUID")),
                    DateConverter.getTimeMillisFromString(fields.getString("RWTE_START")),
                    DateConverter.getTimeMillisFromString(fields.getString("RWTE_END"))
            );
        } catch (Exception e) {
            XrmLogger.logger().w("Cant create CampusSemester from JSONObject: " + semesterObject, e);
        }
        return semester;
    }

    private static void queryDefaultSemester() {
        JSONArray defaultSemesterArray = getSemesterArrayFromServer(CURRENT_SEMESTER_URL_PATH);

        try {
            // A null array from a failed fetch, or an empty one, throws here and falls back to the
            // full list; a term that fails to parse returns null without throwing, so the default
            // stays null.
            defaultSemester = semesterFromJsonObject(defaultSemesterArray.getJSONObject(0));
        } catch (Exception e) {
            XrmLogger.logger().e("", e);
            defaultSemester = getDefaultSemesterFromAll();
        }
    }

    private static CampusSemester getDefaultSemesterFromAll() {
        if (semesters == null)
            queryAllSemesters();

        // Sorts the shared list in place, so getSemesters callers afterwards also see it in
        // descending end-date order.
        sortSemesters(Order.DESC);
        // Example: terms ending in March and in September leave the September term first, so it
        // becomes the default.
        return semesters.isEmpty() ? null : semesters.get(0);
    }

    public static void sortSemesters(Order order) {
        // Requires the list to be loaded. Natural order is ascending end date, and DESC reverses
        // the list after sorting.
        Collections.sort(semesters);
        if (order == Order.DESC) {
            Collections.reverse(semesters);
        }
    }

    public static CampusSemester getSemesterByGguid(Gguid gguid) {
        // Searches only the cached list without loading it, and returns the first match or null.
        for (CampusSemester campusSemester : semesters) {
            if (campusSemester.gguid.equals(gguid)) {
                return campusSemester;
            }
        }
        return null;
    }

    public static CampusSemester getSemesterByName(String name) {
        for (CampusSemester semester : semesters) {
            // Exact, case-sensitive name match; the first match wins.
            if (semester.name.equals(name)) {
                return semester;
            }
        }
        return null;
    }

}
