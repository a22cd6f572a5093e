/*
 * Exposes a content provider that sends each URI through a UriMatcher to a ProviderEntity, and
 * picks that entity's network or local-cache operation by which of its four match ids the URI hit.
 * A few fixed paths instead clear the cache, return the server version, or change settings on the
 * caller's ServerCalls session, keyed by calling process id. The requested_at map keeps one state
 * per URI: changed (-1), refreshed (0) or a millisecond timestamp. Insert, update and delete call
 * notifyDataChanged to mark a URI as changed. A later network query or delete calls
 * notifyDataRefreshed, which, only when that mark is present, resyncs cached dossier links and
 * notifies observers of each affected URI and its "_cache" twin. onCreate hands out the fixed
 * match ids from freeMatchId before passing the provider to the entities' initMatchIds.
 */
package de.fentaro.gwx5.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Binder;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.provider.entity.Account;
import de.fentaro.gwx5.provider.entity.Dossier;
import de.fentaro.gwx5.provider.entity.Participant;
import de.fentaro.gwx5.provider.entity.PositionEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONException;

import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ServerProvider extends ContentProvider {
    public static final String AUTHORITY = "de.fentaro.gwx5.provider.serverprovider";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY);
    public static final String CLEAR_CACHE_PATH = "clear_cache";
    public static final Uri CLEAR_CACHE_URI = Uri.withAppendedPath(
            CONTENT_URI, CLEAR_CACHE_PATH);
    public static final String GET_SERVER_VERSION_PATH = "get_server_version";
    public static final Uri GET_SERVER_VERSION_URI = Uri.withAppendedPath(
            CONTENT_URI, GET_SERVER_VERSION_PATH);
    /**
     * Only gates a log line in query; routing does not read it.
     */
    public static final boolean ONLY_READ_FROM_CACHE_AFTER_MODIFICATION = true;
    /**
     * Milliseconds. query compares it with currentTimeMillis minus the value stored in
     * requested_at; the sentinels -1 and 0 are always far older than 3000 ms, so they never count
     * as fresh.
     */
    public static final int CACHE_EXPIRE_TIMEOUT = 3000; // 3 secs
    /**
     * Each setting below has a path, the ContentValues key insert reads the new value from, and
     * the full URI clients pass to insert.
     */
    public static final String SET_ROWS_PER_PAGE_PATH = "set_rows_per_page";
    public static final String KEY_ROWS_PER_PAGE = "rows_per_page";
    public static final Uri SET_ROWS_PER_PAGE_URI = Uri.withAppendedPath(
            CONTENT_URI, SET_ROWS_PER_PAGE_PATH);
    public static final String SET_TASKS_IN_COCKPIT_PATH = "set_tasks_in_cockpit";
    public static final String KEY_TASKS_IN_COCKPIT = "tasks_in_cockpit";
    public static final Uri SET_TASKS_IN_COCKPIT_URI = Uri.withAppendedPath(
            CONTENT_URI, SET_TASKS_IN_COCKPIT_PATH);
    public static final String SET_ONLY_UNFINISHED_TASKS_IN_COCKPIT_PATH = "set_only_unfinished_tasks_in_cockpit";
    public static final String KEY_ONLY_UNFINISHED_TASKS_IN_COCKPIT = "only_unfinished_tasks_in_cockpit";
    public static final Uri SET_ONLY_UNFINISHED_TASKS_IN_COCKPIT_URI = Uri.withAppendedPath(
            CONTENT_URI, SET_ONLY_UNFINISHED_TASKS_IN_COCKPIT_PATH);
    public static final String SET_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT_PATH = "set_finished_but_open_tasks_in_cockpit";
    public static final String KEY_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT = "finished_but_open_tasks_in_cockpit";
    public static final Uri SET_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT_URI = Uri.withAppendedPath(
            CONTENT_URI, SET_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT_PATH);	
    public static final String SET_JOBS_IN_COCKPIT_PATH = "set_jobs_in_cockpit";
    public static final String KEY_JOBS_IN_COCKPIT = "jobs_in_cockpit";
    public static final Uri SET_JOBS_IN_COCKPIT_URI = Uri.withAppendedPath(
            CONTENT_URI, SET_JOBS_IN_COCKPIT_PATH);
    public static final String SET_OPPORTUNITIES_IN_COCKPIT_PATH = "set_opportunities_in_cockpit";
    public static final String KEY_OPPORTUNITIES_IN_COCKPIT = "opportunities_in_cockpit";
    public static final Uri SET_OPPORTUNITIES_IN_COCKPIT_URI = Uri.withAppendedPath(
            CONTENT_URI, SET_OPPORTUNITIES_IN_COCKPIT_PATH);
    public static final String SET_PHONECALLS_IN_COCKPIT_PATH = "set_phonecalls_in_cockpit";
    public static final String KEY_PHONECALLS_IN_COCKPIT = "phonecalls_in_cockpit";
    public static final Uri SET_PHONECALLS_IN_COCKPIT_URI = Uri.withAppendedPath(
            CONTENT_URI, SET_PHONECALLS_IN_COCKPIT_PATH);
    public static final String SET_CONNECTION_TIMEOUT_PATH = "set_connection_timeout";
    public static final String KEY_CONNECTION_TIMEOUT = "connection_timeout";
    public static final Uri SET_CONNECTION_TIMEOUT_URI = Uri.withAppendedPath(
	    CONTENT_URI, SET_CONNECTION_TIMEOUT_PATH);	
    public static final String SET_SEMESTER_GGUID_PATH = "set_semester_gguid";
    public static final String KEY_SEMESTER_GGUID = "semester_gguid";
    public static final Uri SET_SEMESTER_GGUID_URI = Uri.withAppendedPath(
	    CONTENT_URI, SET_SEMESTER_GGUID_PATH);	
    /**
     * Registry of all provider entities. Every routing loop below walks its list and compares the
     * matched id with each entity's four ids.
     */
    private Entities entities;
    private UriMatcher uriMatcher;
    /**
     * Next id getFreeMatchId hands out; set to 1 in onCreate.
     */
    private int freeMatchId;
    private int matchIdClearCache;
    private int matchIdGetServerVersion;
    private int matchIdSetRowsPerPage;
    private int matchIdSetTasksInCockpit;
    private int matchIdSetOnlyUnfinishedTasksInCockpit;
    private int matchIdSetFinishedButOpenTasksInCockpit;
    private int matchIdSetJobsInCockpit;
    private int matchIdSetOpportunitiesInCockpit;
    private int matchIdSetPhonecallsInCockpit;
    private int matchIdSetConnectionTimeout;
    private int matchIdSetSemesterGguid;	
    /**
     * Holds per-process sessions. Settings and the server version are read from or written to the
     * session of Binder.getCallingPid().
     */
    private ServerCalls serverCalls = ServerCalls.getInstance();
    private DatabaseHelper mDBHelper;
    /**
     * Per-URI refresh state: CHANGED_RECORD after a write, CACHED_RECORD after a refresh, or a
     * time stamped once a changed record has been resynced. Calendar list URIs also get extra keys
     * with "/start/end" appended.
     */
    private ConcurrentHashMap<Uri, Long> requested_at;
    /**
     * Sentinels stored in requested_at. They are compared with equals, not ==, in
     * notifyDataRefreshed.
     */
    private static final Long CHANGED_RECORD = Long.valueOf(-1);
    private static final Long CACHED_RECORD = Long.valueOf(0);

    /**
     * True for the appointment and holiday match ids, and for any id that belongs to a
     * BaseDetailsEntity. notifyDataRefreshed uses it to decide whether the last path segment is a
     * record gguid.
     */
    public boolean isDetailsMatchId(int matchId) {
	return (matchId == entities.appointment.getMatchId() || matchId == entities.holiday.getMatchId() || 
		(entities.getEntityFromMatchId(matchId) instanceof BaseDetailsEntity));
    }
    
    /**
     * Stricter than isDetailsMatchId: a details entity counts only when its cockpit type is not
     * -1. Appointment and holiday always count.
     */
    public boolean isCockpitMatchId(int matchId) {
	return (matchId == entities.appointment.getMatchId() || matchId == entities.holiday.getMatchId() || 
		(entities.getEntityFromMatchId(matchId) instanceof BaseDetailsEntity && 
			((BaseDetailsEntity) entities.getEntityFromMatchId(matchId)).getCockpitType() != -1));
    }
    
    /**
     * Post-increment, so the first call after onCreate's reset returns 1 and leaves 2 behind.
     */
    public int getFreeMatchId() {
	return freeMatchId++;
    }

    /**
     * Returns the network entity's error code for net URIs, or the number of removed rows for
     * cache URIs. A URI that matches nothing returns 1 and still triggers notifications.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
	XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
		"delete thread:" + Thread.currentThread().getName() + " URI:" + uri.toString());
	int error_code = 1;
	int affectedRows = 0;
	int matchId = uriMatcher.match(uri);
	boolean cache_delete = false;
	boolean found = false;
	// Clearing the cache drops the local tables and forgets every refresh state. error_code stays
	// 1 here, so the clear-cache URI itself is then notified.
	if (matchId == matchIdClearCache) {	
	    found = true;
	    SQLiteDatabase db = mDBHelper.getWritableDatabase();
	    mDBHelper.clearTables(db);	    
	    requested_at = new ConcurrentHashMap<Uri, Long>();
	} else {
	    // First match wins. Net ids call deleteNet and keep its code; cached ids call deleteCache
	    // and keep the row count.
	    for (ProviderEntity e : entities.getEntities()) {
		if (matchId == e.getMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "deleteMatchId - " + e.getDataObjectType());
		    error_code = e.deleteNet(getContext(), uri, selection, selectionArgs);
		    break;
		} else if (matchId == e.getListMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "deleteListMatchId - " + e.getDataObjectType());
		    error_code = e.deleteNet(getContext(), uri, selection, selectionArgs);
		    break;
		} else if (matchId == e.getCachedMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "deleteCachedMatchId - " + e.getDataObjectType());
		    affectedRows = e.deleteCache(getContext(), uri, selection, selectionArgs);
		    cache_delete = true;
		    break;
		} else if (matchId == e.getCachedListMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "deleteCachedListMatchId - " + e.getDataObjectType());
		    affectedRows = e.deleteCache(getContext(), uri, selection, selectionArgs);
		    cache_delete = true;
		    break;
		}
	    }
	}
	if (!found) {
	    XrmLogger.logger().e("delete match not found: " + uri);
	}
	// Notifies when a network delete returned 1, or when a cache delete removed at least one row.
	// A cache delete of zero rows stays silent.
	if ( (!cache_delete && error_code == 1) || affectedRows > 0) {
	    // Observers and requested_at are keyed by network URIs, so "_cache" is stripped. For
	    // example, .../task_cache/X becomes .../task/X before it is marked changed and then
	    // refreshed.
	    Uri uri2 = Uri.parse(uri.toString().replace("_cache", ""));
	    notifyDataChanged(uri2);
	    notifyDataRefreshed(uri2, selectionArgs);
	}
	return cache_delete ? affectedRows : error_code;
    }

    @Override
    public String getType(Uri uri) {
	return null;
    }

    /**
     * Order matters: the eleven fixed URIs take ids 1 to 11 from the counter before initMatchIds
     * runs, and their paths are added to the matcher that the entities supply.
     */
    @Override
    public boolean onCreate() {
	entities = Entities.getInstance();
	mDBHelper = DatabaseHelper.getInstance(getContext());
	freeMatchId = 1;
	matchIdClearCache = getFreeMatchId();
	matchIdGetServerVersion = getFreeMatchId();
	matchIdSetRowsPerPage = getFreeMatchId();
	matchIdSetTasksInCockpit = getFreeMatchId();
	matchIdSetOnlyUnfinishedTasksInCockpit = getFreeMatchId();
	matchIdSetFinishedButOpenTasksInCockpit = getFreeMatchId();
	matchIdSetJobsInCockpit = getFreeMatchId();
	matchIdSetOpportunitiesInCockpit = getFreeMatchId();
	matchIdSetPhonecallsInCockpit = getFreeMatchId();
	matchIdSetConnectionTimeout = getFreeMatchId();
	matchIdSetSemesterGguid = getFreeMatchId();		
	entities.initMatchIds(this);
	// The matcher comes from Entities, and the fixed paths are added to that same instance. Any
	// unmatched URI gives UriMatcher.NO_MATCH, which equals none of these ids.
	uriMatcher = entities.getUriMatcher();
	uriMatcher.addURI(AUTHORITY, CLEAR_CACHE_PATH, matchIdClearCache);
	uriMatcher.addURI(AUTHORITY, GET_SERVER_VERSION_PATH, matchIdGetServerVersion);
	uriMatcher.addURI(AUTHORITY, SET_ROWS_PER_PAGE_PATH, matchIdSetRowsPerPage);
	uriMatcher.addURI(AUTHORITY, SET_TASKS_IN_COCKPIT_PATH, matchIdSetTasksInCockpit);
	uriMatcher.addURI(AUTHORITY, SET_ONLY_UNFINISHED_TASKS_IN_COCKPIT_PATH, matchIdSetOnlyUnfinishedTasksInCockpit);
	uriMatcher.addURI(AUTHORITY, SET_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT_PATH, matchIdSetFinishedButOpenTasksInCockpit);	
	uriMatcher.addURI(AUTHORITY, SET_JOBS_IN_COCKPIT_PATH, matchIdSetJobsInCockpit);
	uriMatcher.addURI(AUTHORITY, SET_OPPORTUNITIES_IN_COCKPIT_PATH, matchIdSetOpportunitiesInCockpit);
	uriMatcher.addURI(AUTHORITY, SET_PHONECALLS_IN_COCKPIT_PATH, matchIdSetPhonecallsInCockpit);
	uriMatcher.addURI(AUTHORITY, SET_CONNECTION_TIMEOUT_PATH, matchIdSetConnectionTimeout);
	uriMatcher.addURI(AUTHORITY, SET_SEMESTER_GGUID_PATH, matchIdSetSemesterGguid);	
	requested_at = new ConcurrentHashMap<Uri, Long>();
	return true;
    }

    /**
     * Marks a URI as modified so that the next refresh of it does the resync and notification
     * work. It sends no observer notification itself.
     */
    private void notifyDataChanged(Uri uri) {
	int match_id = uriMatcher.match(uri);
	// For appointment, holiday and cockpit lists, every stored entry whose path starts with this
	// list's path is dropped. That covers the "/start/end" keys that notifyDataRefreshed adds, so
	// no stale date range survives.
	if (match_id == entities.appointment.getListMatchId()
		|| match_id == entities.holiday.getListMatchId()
		|| match_id == entities.cockpit.getListMatchId()) {
	    String path = uri.getPath();
	    ArrayList<Uri> to_remove = new ArrayList<Uri>();
	    for (Map.Entry<Uri, Long> e : requested_at.entrySet()) {
		Uri requested_uri = e.getKey();
		if (requested_uri.getPath().startsWith(path)) {
		    to_remove.add(requested_uri);
		}
	    }
	    for (Uri u : to_remove) {
		requested_at.remove(u);
	    }
	}
	requested_at.put(uri, CHANGED_RECORD);

    }
    /**
     * Maps a network URI to its cache form by suffixing the first path segment with "_cache". A
     * URI already in cache form is returned unchanged.
     */
    private Uri convertToCachedUri(Uri uri) {
	if (uri.getLastPathSegment().equals(entities.dossier.getDataObjectType())
		|| uri.getLastPathSegment().equals(entities.dossier.getDataObjectType())) {
	    String path = uri.getPath();
	    if (!path.endsWith("_cache")) {
		uri = Uri.parse(CONTENT_URI + "/" + path + "_cache");
	    }
	} else {
	    // The path starts with "/", so t[0] is empty, t[1] is the first segment and t[2] the
	    // remainder. For example, "/task/abc/dossier" becomes ".../task_cache/abc/dossier", and
	    // "/task" becomes ".../task_cache".
	    String[] t = uri.getPath().split("/", 3);
	    if (t.length > 2 && !t[1].endsWith("_cache")) {
		uri = Uri.parse(CONTENT_URI + "/" + t[1] + "_cache/" + t[2]);
	    } else if (t.length > 1 && !t[1].endsWith("_cache")) {
		uri = Uri.parse(CONTENT_URI + "/" + t[1] + "_cache");
	    }
	}
	XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
		"converted to cache uri: " + uri);
	return uri;
    }
    
    /**
     * For a details entity other than a PositionEntity, also notifies its own list URI and, where
     * present, its category and search URIs, each in both net and cache form.
     */
    private void notifyListUris(int matchId) {
	ProviderEntity possible_maindetail_entity = entities.getEntityFromMatchId(matchId);
	if (possible_maindetail_entity != null && !(possible_maindetail_entity instanceof PositionEntity)
		&& possible_maindetail_entity instanceof BaseDetailsEntity) {
	    BaseDetailsEntity de = (BaseDetailsEntity) possible_maindetail_entity;
	    notifyUriWithCachedUri(de.getContentUri());
	    ProviderEntity ce = de.getCategoryForDetails();
	    if (ce != null) {
		notifyUriWithCachedUri(ce.getContentUri());
	    }
	    ProviderEntity se = de.getSearchForDetails();
	    if (se != null) {
		notifyUriWithCachedUri(se.getContentUri());
	    }
	}
    }
    
    /**
     * Both forms are notified because cursors returned by query register on whichever URI was
     * queried, net or cache.
     */
    private void notifyUriWithCachedUri(Uri uri) {
	getContext().getContentResolver().notifyChange(uri, null);
	Uri cached_uri = convertToCachedUri(uri);
	getContext().getContentResolver().notifyChange(cached_uri, null);	
    }

    /**
     * Called after a network query or a delete. It records that the URI is now refreshed; if the
     * URI had been marked changed, it also propagates the change to linked dossier records and
     * notifies all related observers.
     */
    private void notifyDataRefreshed(Uri uri, String[] selectionArgs) {
	// The previous state must be read before the put below overwrites it with CACHED_RECORD, or
	// the changed check would never fire.
	Long last_request = requested_at.get(uri);
	int match_id = uriMatcher.match(uri);
	long tic = System.currentTimeMillis();
	requested_at.put(uri, CACHED_RECORD);
	if (match_id == entities.appointment.getListMatchId()
		|| match_id == entities.holiday.getListMatchId()
		|| match_id == entities.cockpit.getListMatchId()) {
	    // Stores the same "/start/end" key that query looks up for calendar lists, using the first
	    // two selection args. With fewer than two args, only the bare URI is recorded.
	    if (selectionArgs != null && selectionArgs.length > 1) {
		String start_dt = selectionArgs[0];
		String end_dt = selectionArgs[1];
		Uri uri2 = Uri.withAppendedPath(uri, start_dt + "/" + end_dt);
		requested_at.put(uri2, CACHED_RECORD);
	    }
	}
	// Resync and notification work happens only when a write marked this URI since its last
	// refresh.
	if (CHANGED_RECORD.equals(last_request)) {
	    ArrayList<Uri> to_notify = new ArrayList<Uri>();
	    if (isDetailsMatchId(match_id)) {
		// For detail URIs, the last segment is taken as the gguid of the modified record.
		String modifieddetail_gguid = uri.getLastPathSegment();
		if (match_id == entities.appointment.getMatchId()) {
		    // For a modified appointment, its participant list is fetched from the network and the
		    // cursor is closed unread, so only the side effects of queryListNet matter here.
		    Cursor participants = entities.participant.queryListNet(
			    getContext(), 
			    Uri.withAppendedPath(uri, entities.participant.getDataObjectType()),
			    new String[] { "_id", Participant.PARTICIPANT_GGUID.name, Participant.TYPE.name, Participant.DISPLAYNAME.name,
				    Participant.DESCRIPTION.name },
			    Participant.PARENTGGUID.name + " = ?", 
			    new String[] { modifieddetail_gguid }, 
			    null);			  
		    if (participants != null) {
			participants.close();
		    }
		}
		// Every dossier selection here is limited to the server id of the dossier entity.
		int server_id = entities.dossier.getServerId();
		// cached dossier links between the modified record and other records
		Cursor c = entities.dossier.queryCache(getContext(), null,
			new String[] { Dossier.GGUID1.name, Dossier.GGUID2.name, Dossier.OBJECTTYPE1.name, Dossier.OBJECTTYPE2.name, Dossier.PARENT_GGUID.name },
			"(" + Dossier.GGUID1.name + " = ? OR " + Dossier.GGUID2.name + " = ?) AND "
				+ Dossier.PARENT_GGUID.name + " != ? AND " + Dossier.SERVER_ID.name + " = " + server_id,
			new String[] { modifieddetail_gguid, modifieddetail_gguid, modifieddetail_gguid }, null);
		if (c != null && c.moveToFirst()) {
		    String gguid1 = CursorUtility.getString(c, Dossier.GGUID1.name);
		    String type = CursorUtility.getString(c, Dossier.OBJECTTYPE1.name);
		    String f_gguid1 = Dossier.GGUID1.name;
		    String f_gguid2 = Dossier.GGUID2.name;
		    String parentgguid = CursorUtility.getString(c, Dossier.PARENT_GGUID.name);
		    String f_parentgguid = Dossier.PARENT_GGUID.name;
		    // A link row may store the modified record on either side. When it is on side 1, the
		    // fields are swapped so that gguid1, type and f_gguid1 always describe the other
		    // record.
		    if (gguid1.equals(modifieddetail_gguid)) {
			gguid1 = CursorUtility.getString(c, Dossier.GGUID2.name);
			type = CursorUtility.getString(c, Dossier.OBJECTTYPE2.name);
			f_gguid1 = Dossier.GGUID2.name;
			f_gguid2 = Dossier.GGUID1.name;
		    }
		    Uri d_uri = Uri.withAppendedPath(CONTENT_URI, type.toLowerCase());
		    d_uri = Uri.withAppendedPath(d_uri, gguid1);
		    d_uri = Uri.withAppendedPath(d_uri, entities.dossier.getDataObjectType());
		    // Fetches from the network the first cached link, as seen from the other record's
		    // dossier list, to get its current keyword and plus info.
		    Cursor c2 = entities.dossier.queryListNet(getContext(), d_uri, 
			    new String[] { Dossier.GGUID1.name, Dossier.GGUID2.name, Dossier.OBJECTTYPE1.name, Dossier.OBJECTTYPE2.name, Dossier.KEYWORD.name, Dossier.PLUSINFO.name },
			    f_gguid1 + " = ? AND "+f_gguid2+" = '"+modifieddetail_gguid+"' AND " + f_parentgguid + " = '"+parentgguid+"' AND " + Dossier.SERVER_ID.name + " = " + server_id, 
			    new String[] { gguid1, "1" }, 
			    null);
		    if (c2 != null && c2.moveToFirst()) {
			String keyword = CursorUtility.getString(c2, Dossier.KEYWORD.name);
			String plusinfo = CursorUtility.getString(c2, Dossier.PLUSINFO.name);
			String gguids = null;
			ArrayList<String> gguidList = new ArrayList<String>();
			// The cached cursor is rewound so that every link row is visited, not just the first.
			// Each other-side gguid gets a "?" placeholder, and a dossier-prefixed URI is queued
			// for notification.
			if (c.moveToFirst()) {
			    do {
				String gguid = CursorUtility.getString(c, Dossier.GGUID1.name);
				String otype = CursorUtility.getString(c, Dossier.OBJECTTYPE1.name);
				if (gguid.equals(modifieddetail_gguid)) {
				    gguid = CursorUtility.getString(c, Dossier.GGUID2.name);
				    otype = CursorUtility.getString(c, Dossier.OBJECTTYPE2.name);
				}
				if (gguids == null) {
				    gguids = "?";
				} else {
				    gguids += ",?";
				}
				gguidList.add(gguid);
				Uri n_uri = Uri.withAppendedPath(CONTENT_URI, entities.dossier.getDossierPrefix() + otype.toLowerCase());
				n_uri = Uri.withAppendedPath(n_uri, gguid);
				n_uri = Uri.withAppendedPath(n_uri, entities.dossier.getDataObjectType());
				to_notify.add(n_uri);
			    } while (c.moveToNext());
			}
			if (gguids != null) {
			    ContentValues values = new ContentValues();
			    values.put(Dossier.KEYWORD.name, keyword);
			    values.put(Dossier.PLUSINFO.name, plusinfo);
			    // Argument order must follow the placeholders: the gguid list, the modified gguid,
			    // the gguid list again, the modified gguid, and the parent exclusion. For example,
			    // with A and B linked to M: [A,B,M,A,B,M,M].
			    ArrayList<String> updateArgs = new ArrayList<String>(gguidList);
			    updateArgs.add(modifieddetail_gguid);
			    updateArgs.addAll(gguidList);
			    updateArgs.add(modifieddetail_gguid);
			    updateArgs.add(modifieddetail_gguid);
			    entities.dossier.updateCache(getContext(), null, values, "((" + Dossier.GGUID1.name + " IN (" + gguids + ") AND "
				    + Dossier.GGUID2.name + "=?)OR (" + Dossier.GGUID2.name + " IN (" + gguids + ") AND "
				    + Dossier.GGUID1.name + "=?)) AND " + Dossier.PARENT_GGUID.name + " != ? AND "
				    + Dossier.SERVER_ID.name + "=" + server_id, updateArgs.toArray(new String[updateArgs.size()]));

			}
		    }
		    if (c2 != null) {
			c2.close();
		    }
		}
		if (c != null) {
		    c.close();
		}
	    }
	    // Stamps every tracked URI with the current time, which also clears other CHANGED_RECORD
	    // marks. query then sees these URIs as requested within the last 3000 ms.
	    for (Uri u : requested_at.keySet()) {
		requested_at.put(u, tic);
	    }
	    for (Uri u : to_notify) {
		notifyUriWithCachedUri(u);
	    }
	    notifyUriWithCachedUri(uri);	
	    // Cockpit-type records also appear in the cockpit list, so that list is notified too.
	    if (isCockpitMatchId(match_id)) {
		notifyUriWithCachedUri(entities.cockpit.getContentUri());
	    }
	    notifyListUris(match_id);
	}
    }

    private int convertToCacheId(int matchId) {
	return entities.convertToCacheId(matchId);
    }

    /**
     * Setting URIs change the caller's session and return null. Entity URIs return the URI from
     * insertNet or insertCache, and only a non-null result is marked changed.
     */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
	Uri returnUri = null;
	XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "");
	// Builds the log text only when logging is enabled, and masks the account password value.
	if (Configuration.LOGGING_CONTENT_PROVIDER.enabled()) {
	    String valuesStr = "";
	    for (Map.Entry<String, Object> e : values.valueSet()) {
		if (!valuesStr.equals("")) {
		    valuesStr += ", ";
		}
		valuesStr += e.getKey() + '=';
		valuesStr += e.getKey().equals(Account.PASSWORD.name) ? "********" : e.getValue();
	    }
	    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "uri:" + uri + " values:" + valuesStr);
	}
	int matchId = uriMatcher.match(uri);
	boolean found = false;
	if (matchId == matchIdSetRowsPerPage) {
	    found = true;
	    int rowsPerPage = values.getAsInteger(KEY_ROWS_PER_PAGE);
	    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "SET_ROWS_PER_PAGE: " + rowsPerPage);
	    // Changing the page size makes every entity refresh its pages.
	    serverCalls.getSession(Binder.getCallingPid()).setRowsPerPage(rowsPerPage);
	    refreshPages();
	} else if (matchId == matchIdSetTasksInCockpit) {
	    found = true;
	    boolean tasksInCockpit = values.getAsBoolean(KEY_TASKS_IN_COCKPIT);
	    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "SET_TASKS_IN_COCKPIT: " + tasksInCockpit);
	    serverCalls.getSession(Binder.getCallingPid()).setTasksInCockpit(tasksInCockpit);
	} else if (matchId == matchIdSetOnlyUnfinishedTasksInCockpit) {
	    found = true;
	    boolean tasksInCockpit = values.getAsBoolean(KEY_ONLY_UNFINISHED_TASKS_IN_COCKPIT);
	    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "KEY_ONLY_UNFINISHED_TASKS_IN_COCKPIT: " + tasksInCockpit);
	    serverCalls.getSession(Binder.getCallingPid()).setOnlyUnfinishedTasksInCockpit(tasksInCockpit);
	} else if (matchId == matchIdSetFinishedButOpenTasksInCockpit) {
	    found = true;
	    boolean tasksInCockpit = values.getAsBoolean(KEY_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT);
	    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "KEY_FINISHED_BUT_OPEN_TASKS_IN_COCKPIT: " + tasksInCockpit);
	    serverCalls.getSession(Binder.getCallingPid()).setFinishedButOpenTasksInCockpit(tasksInCockpit);
	} else if (matchId == matchIdSetJobsInCockpit) {
	    found = true;
	    boolean jobsInCockpit = values.getAsBoolean(KEY_JOBS_IN_COCKPIT);
	    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "SET_JOBS_IN_COCKPIT: " + jobsInCockpit);
	    serverCalls.getSession(Binder.getCallingPid()).setJobsInCockpit(jobsInCockpit);
	} else if (matchId == matchIdSetOpportunitiesInCockpit) {
	    found = true;
	    boolean opportunitiesInCockpit = values.getAsBoolean(KEY_OPPORTUNITIES_IN_COCKPIT);
	    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "SET_OPPORTUNITIES_IN_COCKPIT: " + opportunitiesInCockpit);
	    serverCalls.getSession(Binder.getCallingPid()).setOpportunitiesInCockpit(opportunitiesInCockpit);
	} else if (matchId == matchIdSetPhonecallsInCockpit) {
	    found = true;
	    boolean phonecallsInCockpit = values.getAsBoolean(KEY_PHONECALLS_IN_COCKPIT);
	    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "SET_PHONECALLS_IN_COCKPIT: " + phonecallsInCockpit);
	    serverCalls.getSession(Binder.getCallingPid()).setPhonecallsInCockpit(phonecallsInCockpit);
	} else if (matchId == matchIdSetConnectionTimeout) { 
	    found = true;
	    int connectionTimeout = values.getAsInteger(KEY_CONNECTION_TIMEOUT);
	    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "SET_CONNECTION_TIMEOUT: " + connectionTimeout);
	    try {
		// Unlike the other settings, this one uses createSession, which can throw a JSONException.
		// That exception is logged and the setting is skipped.
		serverCalls.createSession(Binder.getCallingPid()).setConnectionTimeout(connectionTimeout);       
	    } catch (JSONException e) {     
		XrmLogger.logger().e("serverCalls.createSession(): " + e);
	    }
	} else 	if (matchId == matchIdSetSemesterGguid) { 
	    found = true;
	    String semesterGguid = values.getAsString(KEY_SEMESTER_GGUID);
	    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "SET_SEMESTER_GGUID: " + semesterGguid);
	    serverCalls.getSession(Binder.getCallingPid()).setSemesterGguid(new Gguid(semesterGguid));        
	} else {
	    // Same first-match routing as delete: net ids go to insertNet and cached ids go to
	    // insertCache.
	    for (ProviderEntity e : entities.getEntities()) {
		if (matchId == e.getMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "insertMatchId - " + e.getDataObjectType());
		    returnUri = e.insertNet(getContext(), uri, values);
		    break;
		} else if (matchId == e.getListMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "insertListMatchId - " + e.getDataObjectType());
		    returnUri = e.insertNet(getContext(), uri, values);
		    break;
		} else if (matchId == e.getCachedMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "insertCachedMatchId - " + e.getDataObjectType());
		    returnUri = e.insertCache(getContext(), uri, values);
		    break;
		} else if (matchId == e.getCachedListMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "insertCachedListMatchId - " + e.getDataObjectType());
		    returnUri = e.insertCache(getContext(), uri, values);
		    break;
		}
	    }
	}
	if (!found) {
	    XrmLogger.logger().e("query match not found: " + uri);
	}
	// Only marks the inserted URI as changed. Observers are told once that URI is refreshed by a
	// later network query.
	if (returnUri != null) {
	    notifyDataChanged(returnUri);
	}
	return returnUri;
    }

    private void refreshPages() {
	for (ProviderEntity entity : entities.getEntities()) {
	    entity.refreshPages(getContext());
	}
    }

    /**
     * A network query counts as a refresh. A cache query only reads and attaches a notification
     * URI. Any exception is logged and yields a null cursor.
     */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
	XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
		"thread:" + Thread.currentThread().getName() + " URI:" + uri.toString());
	Cursor returnCursor = null;
	boolean dataRefreshed = false;
	boolean found = false;
	try {
	    int matchId = uriMatcher.match(uri);
	    // The server version cursor is returned directly, with no notification URI and no refresh
	    // bookkeeping.
	    if (matchId == matchIdGetServerVersion) {
		found = true;
		returnCursor = serverCalls.getSession(Binder.getCallingPid()).getServerVersion();
		return returnCursor;
	    } 

	    // For calendar lists, freshness is tracked per date range. Those lookups read
	    // selectionArgs[0] and [1], so fewer than two args throw, are logged by the catch below,
	    // and return null.
	    Long last_requested = requested_at.get(uri);
	    if (matchId == entities.appointment.getListMatchId()
		    || matchId == entities.holiday.getListMatchId()
		    || matchId == entities.cockpit.getListMatchId()) {
		String start_dt = selectionArgs[0];
		String end_dt = selectionArgs[1];
		last_requested = requested_at.get(Uri.withAppendedPath(uri, start_dt + "/" + end_dt));
	    }
	    if (last_requested != null) {
		XrmLogger.logger().w(Configuration.LOGGING_CONTENT_PROVIDER,
			"Last requested at: " + new Date(last_requested));
		// Only logs that the entry is younger than CACHE_EXPIRE_TIMEOUT. The entity dispatch below
		// runs regardless. The contact-linked-to match id is excluded from the message.
		if (System.currentTimeMillis() - last_requested < CACHE_EXPIRE_TIMEOUT) {
		    if (ONLY_READ_FROM_CACHE_AFTER_MODIFICATION) {
			if (matchId != entities.contactLinkedTo.getMatchId()) {
			    XrmLogger.logger().d("Should use cache instead of normal: " + uri);
			}
		    }
		}
	    }
	    // Net ids call queryNet or queryListNet and set dataRefreshed. Cached ids call queryCache
	    // or queryListCache and leave the refresh state alone.
	    for (ProviderEntity e : entities.getEntities()) {
		if (matchId == e.getMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "getMatchId - " + e.getDataObjectType());
		    returnCursor = e.queryNet(getContext(), uri, projection, selection, selectionArgs, sortOrder);
		    dataRefreshed = true;
		    break;
		} else if (matchId == e.getListMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "getListMatchId - " + e.getDataObjectType());
		    returnCursor = e.queryListNet(getContext(), uri, projection, selection, selectionArgs, sortOrder);
		    dataRefreshed = true;
		    break;
		} else if (matchId == e.getCachedMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "getCachedMatchId - " + e.getDataObjectType());
		    returnCursor = e.queryCache(getContext(), uri, projection, selection, selectionArgs, sortOrder);
		    break;
		} else if (matchId == e.getCachedListMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "getCachedListMatchId - " + e.getDataObjectType());
		    returnCursor = e.queryListCache(getContext(), uri, projection, selection, selectionArgs, sortOrder);
		    break;
		}
	    }
	} catch (Exception e) {
	    XrmLogger.logger().e("", e);
	}
	if (!found) {
	    XrmLogger.logger().e("query match not found: " + uri);
	}
	if (returnCursor != null) {
	    // A cursor carrying ERROR_CODE_COLUMN is returned before registering a notification URI or
	    // refreshing, so a failed network read leaves a CHANGED_RECORD mark in place.
	    if (returnCursor.getColumnIndex("ERROR_CODE_COLUMN") > -1) {
		return returnCursor;
	    }
	    // Observers of this exact URI, net or cache form, are woken by notifyUriWithCachedUri.
	    returnCursor.setNotificationUri(getContext().getContentResolver(), uri);
	}
	if (dataRefreshed) {
	    notifyDataRefreshed(uri, selectionArgs);
	}
	return returnCursor;
    }

    /**
     * Mirrors delete: it returns the network error code for net URIs or the row count for cache
     * URIs. It marks the URI changed but does not strip "_cache" and does not refresh.
     */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
	XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER, "uri: " + uri + " values:" + values);
	int error_code = 1;
	int affectedRows = 0;
	boolean cache_update = false;
	try {
	    int matchId = uriMatcher.match(uri);
	    boolean found = false;
	    for (ProviderEntity e : entities.getEntities()) {
		if (matchId == e.getMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "updateMatchId - " + e.getDataObjectType());
		    error_code = e.updateNet(getContext(), uri, values, selection, selectionArgs);
		    break;
		} else if (matchId == e.getListMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "updateListMatchId - " + e.getDataObjectType());
		    error_code = e.updateNet(getContext(), uri, values, selection, selectionArgs);
		    break;
		} else if (matchId == e.getCachedMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "updateCachedMatchId - " + e.getDataObjectType());
		    affectedRows = e.updateCache(getContext(), uri, values, selection, selectionArgs);
		    cache_update = true;
		    break;
		} else if (matchId == e.getCachedListMatchId()) {
		    found = true;
		    XrmLogger.logger().d(Configuration.LOGGING_CONTENT_PROVIDER,
			    "updateCachedListMatchId - " + e.getDataObjectType());
		    affectedRows = e.updateCache(getContext(), uri, values, selection, selectionArgs);
		    cache_update = true;
		    break;
		}
	    }
	    if (!found) {
		XrmLogger.logger().e("update match not found: " + uri);
	    }
	    // A cache update of zero rows is not marked. A net update is marked only when its code is
	    // 1.
	    if ( (!cache_update && error_code == 1) || affectedRows > 0) {
		notifyDataChanged(uri);
	    }
	} catch (Exception e) {
	    XrmLogger.logger().e("", e);
	    // If the failure happens after a cache update has already set cache_update, the affected
	    // row count is still what gets returned.
	    error_code = ProviderEntity.UPDATE_ERROR_UNKNOWN;
	}
	return cache_update ? affectedRows : error_code;
    }

}
