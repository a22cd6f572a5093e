/*
 * Keeps the logged-in user's account settings, license flags, app permissions, a participant list
 * and per-object-type descriptions in one object. Descriptions are fetched through ServerCalls on
 * the calling thread. They are then passed as a message either to the local main-looper Handler or
 * to messageHandler, which was built with this object as its callback. That step parses each JSON
 * entry into a PreloadedDescription keyed by upper-cased object type and then delivers
 * hintTextSubscribtions. The participant list is queried from Entities after a login check and
 * stored with a filtered companion list. The Exchange sync license is checked in an AsyncTask
 * whose result delivers licenseCheck.
 */
package de.fentaro.gwx5;

import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.inject.Singleton;

import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.core.entity.PreloadedDescription;
import de.fentaro.gwx5.handler.MessageHandler;
import de.fentaro.gwx5.handler.MessageHandlerCallback;
import de.fentaro.gwx5.notifier.Notifier;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.Description;
import de.fentaro.gwx5.provider.entity.Ugr;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Instances obtained through the injector are shared, but XRMApplication.getAppUserProfile creates
 * its own instance with new when none has been stored there.
 */
@Singleton
public class UserProfile implements MessageHandlerCallback {
	
	public static final int USER_SENSITIVE = 0;

	/**
	 * Taken once at construction from the ServerCalls singleton and used for the login check and
	 * both description fetches.
	 */
	private final ServerCalls serverCalls = ServerCalls.getInstance();

	/**
	 * Starts as Gguid.nullGguid rather than null, so getUserAsParticipantData passes a non-null
	 * value until a caller sets something else.
	 */
	private Gguid gguidOfAddressRecord = Gguid.nullGguid;

	private String userName;

	private String password;

	private String gguid;

	private String displayName;

	private String description;

	private String client;

	/**
	 * Together with gguid, host forms getUniqueAccountId and therefore every key built by
	 * getUniquePrefKey.
	 */
	private String host;
	private int    port;
	private String path;

	private boolean autoLogin;

	private boolean SSL;

	/**
	 * The full participant list as last passed to setUgrList; it is null until then, and the
	 * getters report that as null or empty.
	 */
	private ArrayList<ParticipantData> ugr_list;

	/**
	 * Rebuilt only by setUgrList from ugr_list: the same ParticipantData objects minus type-1
	 * entries with no members, and null whenever ugr_list is null.
	 */
	private ArrayList<ParticipantData> ugr_list_has_members;

	/**
	 * One-way flags: the setters below only set them to true, and nothing in this class resets
	 * them.
	 */
	private boolean rowsPerPageChanged   = false;
	private boolean connectionTimeoutChanged = false;

	private String emailAddress;

	/**
	 * Created lazily by addAppPermission, so getAppsPermissions returns null until the first
	 * permission is added.
	 */
	private HashMap<String, Integer> appsPermissions;

	private boolean isExchangeConnectTaskLicensed        = false;
	private boolean isExchangeConnectAppointmentLicensed = false;
	private boolean isExchangeSyncLicensed               = false;

	/**
	 * Gates isExchangeSyncLicensed(): that method reads false until this is true, whatever
	 * isExchangeSyncLicensed holds.
	 */
	private boolean exchangeSyncLicenseLoaded = false;

	private boolean isPremiumLicensed;

	/**
	 * Delivered after every description message has been parsed into descriptions, whichever of
	 * the two handler paths received it, and even when the fetched list was null.
	 */
	public Notifier hintTextSubscribtions = new Notifier();

	/**
	 * Every put and get upper-cases the object type first, so callers may pass any case; for
	 * example "task" and "TASK" reach the same entry.
	 */
	private final HashMap<String, PreloadedDescription> descriptions = new HashMap<String, PreloadedDescription>();

	/**
	 * Fallbacks used both when an object type has no stored description and when a JSON field is
	 * absent.
	 */
	private static final String DEFAULT_SEARCH_HINT_TEXT     = "";
	private static final int    DEFAULT_TYPE_PERMISSION      = 0;
	private static final boolean DEFAULT_USER_SENSITIVITY    = false;

	private String domainName;

	/**
	 * Delivered when the background Exchange sync license check has stored its result.
	 */
	public Notifier licenseCheck = new Notifier();

	/**
	 * loadDescriptions posts fetched lists through this; onHandleMessage below handles the task id
	 * it uses.
	 */
	private final MessageHandler messageHandler = new MessageHandler(this);
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getGGUID() {
		return gguid;
	}

	public void setGGUID(String gguid) {
		this.gguid = gguid;
	}

	public Gguid getGgiudOfAddressRecord() {
		return gguidOfAddressRecord;
	}

	public void setGgiudOfAddressRecord(Gguid gguidOfAddressRecord) {
		this.gguidOfAddressRecord = gguidOfAddressRecord;
	}

	public String getDisplayName() {
		return displayName;
	}
	public void setDomainName(String domainName) {
		this.domainName =domainName ;
		
	}

	public void setDisplayName(String display_name) {
		this.displayName = display_name;
	}

	public String getEmailAddress() {
		return emailAddress;
	}


	public void setEmailAddress(String emailAddress) {
		this.emailAddress = emailAddress;
	}


	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public boolean isAutoLogin() {
		return autoLogin;
	}

	public void setAutoLogin(boolean autoLogin) {
		this.autoLogin = autoLogin;
	}

	public boolean isSSL() {
		return SSL;
	}

	public void setSSL(boolean isSSL) {
		SSL = isSSL;
	}

	public String getClient() {
		return client;
	}

	public void setClient(String client) {
		this.client = client;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	/**
	 * Appends the account id to the prefix. For example, prefix "rows", gguid "G1" and host "srv"
	 * give "rows_G1_srv". A null gguid or host is concatenated as the text "null".
	 */
	public String getUniquePrefKey(String prefix) {
		return prefix + "_" + getUniqueAccountId();
	}
	
	/**
	 * Runs the server call synchronously on the calling thread, then sends the result to the
	 * main-looper handler so parsing and notification happen on the main thread. If the call
	 * throws, the exception is printed and a null list is still sent. extractDescriptionsFrom
	 * skips it, but subscribers are notified anyway.
	 */
	public void loadHintText() {
		HashMap<String, JSONObject> object_type_list = null;
		try {
			object_type_list = serverCalls.getObjectTypeListFromWebService(Binder.getCallingPid());
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Message.obtain takes a pooled message; setTarget followed by sendToTarget queues it on
		// handler's looper.
		Message msg = Message.obtain();
		msg.what = Constants.TASK_ID_DESCRIPTIONS_LOADED;
		msg.obj = object_type_list;
		msg.setTarget(handler);
		msg.sendToTarget();
	}

	
	/**
	 * Follows the same flow as loadHintText but uses the descriptions web call and routes the
	 * result through messageHandler instead of handler.
	 */
	public void loadDescriptions() {
		HashMap<String, JSONObject> object_type_list = null;
		try {
			object_type_list = serverCalls.getDescriptionsFromWebService(Binder.getCallingPid());
		} catch (Exception e) {
			e.printStackTrace();
		}

		messageHandler.post(Constants.TASK_ID_DESCRIPTIONS_LOADED, object_type_list);
	}
	
	/**
	 * A failed login check is only printed: the list query still runs, and its result replaces
	 * both stored lists through setUgrList.
	 */
	public void loadUgrList() {
		try {
			serverCalls.checkLogin(Binder.getCallingPid());
		} catch (Exception e) {
			e.printStackTrace();
		}

		setUgrList(queryUgrListNet());
	}

	/**
	 * Reads every row of the ugr content URI, with no filter or sort, into new ParticipantData
	 * objects. Missing values fall back to the null gguid text, empty strings, and 0 for type and
	 * members. A null, closed or empty cursor yields an empty list, never null. Any non-null
	 * cursor is closed before returning.
	 */
	private ArrayList<ParticipantData> queryUgrListNet() {
		
		String selection = null;
		String[] selectionArgs = null;
		String sortOrder = null;
		Cursor cursor;
		
		cursor = Entities.getInstance().ugr.queryListNet(XRMApplication.getAppContext(),
				Entities.getInstance().ugr.getContentUri(),
				Entities.getInstance().ugr.getFieldNamesShortWithId(),
				selection, selectionArgs, sortOrder);
		
		ArrayList<ParticipantData> ugr_list = new ArrayList<ParticipantData>();
		
		Gguid nullGguid = Gguid.nullGguid;
		if (cursor != null && !cursor.isClosed() && cursor.moveToFirst()) {
			do {
				String gguid = CursorUtility.getString(cursor, Ugr.GGUID.name, Gguid.nullGguid.idAsText);
				String Itemheading = CursorUtility.getString(cursor, Ugr.DISPLAYNAME.name, "");
				String Itemsubtext = CursorUtility.getString(cursor, Ugr.DESCRIPTION.name, "");
				String Itemsubtextdn = CursorUtility.getString(cursor, Ugr.DOMAINNAME.name, "");
				int type = CursorUtility.getInt(cursor, Ugr.USERTYPE.name, 0);
				int members = CursorUtility.getInt(cursor, Ugr.MEMBERS.name, 0);
				Gguid aguid = CursorUtility.getGguid(cursor, Ugr.GGUIDOFADDRESSRECORD.name);
				
				
				// The argument order differs from the reading order: the domain name goes second,
				// ahead of display name and description.
				ugr_list.add(new ParticipantData(gguid,Itemsubtextdn, Itemheading, Itemsubtext, type, members	,aguid));
			} while (cursor.moveToNext());
		}
		if (cursor != null) {
			cursor.close();
		}
		
		return ugr_list;
	}

	/**
	 * A null list and an empty list both count as empty.
	 */
	public boolean isUgrListEmpty() {
		return ugr_list == null || ugr_list.isEmpty();
	}

	public boolean isUgrListNotEmpty() {
		return !isUgrListEmpty();
	}

	/**
	 * Builds a new list of ParticipantData.copy results, so adding to or removing from it leaves
	 * the stored list unchanged; returns null if nothing has been stored.
	 */
	public ArrayList<ParticipantData> getUgrList() {
		return deepcopyUgrList(ugr_list);
	}

	private ArrayList<ParticipantData> deepcopyUgrList(ArrayList<ParticipantData> ugr_list) {
		if (ugr_list == null) {
			return null;

		} else {
			ArrayList<ParticipantData> new_ugr_list = new ArrayList<ParticipantData>();
			for (ParticipantData participantData : ugr_list) {
				new_ugr_list.add(participantData.copy());
			}
			return new_ugr_list;
		}
	}

	/**
	 * Unlike getUgrList, the entries here are the stored objects themselves, not copies. Only
	 * entries whose gguid equals this user's gguid are dropped.
	 */
	public ArrayList<ParticipantData> getUgrListSelfExcluded() {
		if (ugr_list == null) {
			return null;
		} else {
			ArrayList<ParticipantData> ugr_list_se = new ArrayList<ParticipantData>();
			for (ParticipantData p : ugr_list) {
				if (! p.getGguid().equals(gguid)) {
					ugr_list_se.add(p);
				}
			}
			return ugr_list_se;
		}
	}
	/**
	 * A linear search that returns the stored object rather than a copy. The first match wins if
	 * gguids repeat, and the result is null when the list is unset or nothing matches.
	 */
	public ParticipantData getParticipantDataFromUgrList(String gguid) {
		if (ugr_list != null) {
			for (ParticipantData data : ugr_list) {
				if (data.getGguid().equals(gguid)) {
					return data;
				}
			}
		}
		return null;
	}

	/**
	 * Applies the same self-exclusion as getUgrListSelfExcluded, but to the member-filtered list.
	 */
	public ArrayList<ParticipantData> getUgrListWithoutEmptyGroupsSelfExcluded() {
		if (ugr_list_has_members == null) {
			return null;
		} else {
			ArrayList<ParticipantData> ugr_list_se = new ArrayList<ParticipantData>();
			for (ParticipantData p : ugr_list_has_members) {
				if (! p.getGguid().equals(gguid)) {
					ugr_list_se.add(p);
				}
			}
			return ugr_list_se;
		}
	}

	/**
	 * Returns the stored filtered list itself, so any change a caller makes to it changes this
	 * profile.
	 */
	public ArrayList<ParticipantData> getUgrListWithoutEmptyGroups() {
		return ugr_list_has_members;
	}

	/**
	 * Keeps the given list by reference and rebuilds the filtered list from it. Example: entries
	 * (type 1, 0 members), (type 1, 3 members) and (type 0, 0 members) leave the last two. Later
	 * changes to the passed list show in ugr_list but not in ugr_list_has_members.
	 */
	public void setUgrList(ArrayList<ParticipantData> ugr_list) {
		this.ugr_list = ugr_list;
		if (ugr_list != null) {
			ugr_list_has_members = new ArrayList<ParticipantData>();
			for (ParticipantData p : ugr_list) {
				// skip groups (type 1) that have no members
				if (! (p.getType()==1 && p.getMembers() <= 0) ) {
					ugr_list_has_members.add(p);
				}
			}
		} else {
			ugr_list_has_members = null;
		}
	}

	public String getUniqueAccountId() {
		return gguid + "_" + host;
	}

	
	public void setRowsPerPageChanged() {
		rowsPerPageChanged = true;
	}
	
	public boolean isRowsPerPageChanged() {
		return rowsPerPageChanged;
	}

	public boolean isExchangeConnectTaskLicensed() {
		return isExchangeConnectTaskLicensed;
	}

	public void setExchangeConnectTaskLicensed(boolean isExchangeConnectTaskLicensed) {
		this.isExchangeConnectTaskLicensed = isExchangeConnectTaskLicensed;
	}

	public boolean isExchangeConnectAppointmentLicensed() {
		return isExchangeConnectAppointmentLicensed;
	}

	public void setExchangeConnectAppointmentLicensed(boolean isExchangeConnectAppointmentLicensed) {
		this.isExchangeConnectAppointmentLicensed = isExchangeConnectAppointmentLicensed;
	}

	/**
	 * Returns true only when the license is marked loaded and the sync flag is also set.
	 */
	public boolean isExchangeSyncLicensed() {
		return (exchangeSyncLicenseLoaded && isExchangeSyncLicensed);
	}

	public void setExchangeSyncLicensed(boolean isExchangeSyncLicensed) {
		this.isExchangeSyncLicensed = isExchangeSyncLicensed;
	}

	public boolean isExchangeSyncLicenseLoaded() {
		return exchangeSyncLicenseLoaded;
	}

	public void setExchangeSyncLicenseLoaded(boolean exchangeSyncLicenseLoaded) {
		this.exchangeSyncLicenseLoaded = exchangeSyncLicenseLoaded;
	}

	public boolean isPremiumLicensed() {
		return isPremiumLicensed;
	}

	public void setPremiumLicensed(boolean isPremiumLicensed) {
		this.isPremiumLicensed = isPremiumLicensed;
	}

	public void setConnectionTimeoutChanged() {
		connectionTimeoutChanged =true;
	}
	
	public boolean isConnectionTimeoutChanged() {
		return connectionTimeoutChanged;
	}

	/**
	 * Adding the same name again overwrites the earlier permission.
	 */
	public void addAppPermission(String name, int permission) {
		if (appsPermissions==null) {
			this.appsPermissions = new HashMap<String, Integer>();
		}
		appsPermissions.put(name, permission);
	}

	/**
	 * Returns -1 when no permission has been added for this name.
	 */
	public int getAppPermission(String name) {
		// containsKey is checked first because get returns null for an absent name, and unboxing
		// that null into int would throw.
		if (appsPermissions==null || !appsPermissions.containsKey(name)) {
			return -1;
		}
		return appsPermissions.get(name);
	}

	public HashMap<String, Integer> getAppsPermissions() {
		return appsPermissions;
	}

	/**
	 * objectType must be non-null because it is upper-cased before the lookup; unknown types get
	 * the default title.
	 */
	public String getSearchFieldsTitle(String objectType) {
		PreloadedDescription preloadedDesc = this.descriptions.get(objectType.toUpperCase());
		return (preloadedDesc != null) ? preloadedDesc.searchFieldsTitle : DEFAULT_SEARCH_HINT_TEXT;
	}
	
	/**
	 * Unknown types give DEFAULT_TYPE_PERMISSION, boxed to Integer.
	 */
	public Integer getTypePermission(String objectType) {
		PreloadedDescription preloadedDesc = this.descriptions.get(objectType.toUpperCase());
		return (preloadedDesc != null) ? preloadedDesc.typePermission : DEFAULT_TYPE_PERMISSION;
	}
	
	/**
	 * Unknown types give DEFAULT_USER_SENSITIVITY, boxed to Boolean.
	 */
	public Boolean getUserSensitivity(String objectType) {
		PreloadedDescription preloadedDesc = this.descriptions.get(objectType.toUpperCase());
		return (preloadedDesc != null) ? preloadedDesc.userSensitivity : DEFAULT_USER_SENSITIVITY;
	}

	/**
	 * Stores a new description object that changes only the permission. Title, sensitivity and
	 * parent types are carried over from the entry already stored for objectType, or take the
	 * defaults when none is stored.
	 */
	public void setTypePermission(String objectType, Integer permission) {
		// Upper-casing before both get and put keeps the key in the same form that
		// extractDescriptionFields writes.
		objectType = objectType.toUpperCase();
		PreloadedDescription preloadedDescOld = this.descriptions.get(objectType);
		if (preloadedDescOld == null) {
			preloadedDescOld = new PreloadedDescription(DEFAULT_SEARCH_HINT_TEXT, DEFAULT_TYPE_PERMISSION,
					DEFAULT_USER_SENSITIVITY, new HashSet<String>());
		}
		// A new object replaces the old one instead of being changed in place. The old
		// primaryLinkParents set is shared by reference with the new entry.
		PreloadedDescription preloadedDescNew = 
				new PreloadedDescription(preloadedDescOld.searchFieldsTitle, permission,
				preloadedDescOld.userSensitivity, preloadedDescOld.primaryLinkParents);
		this.descriptions.put(objectType, preloadedDescNew);
	}
	
	/**
	 * Type and members are both 0. domainName is whatever setDomainName last stored, and is null
	 * if it was never called.
	 */
	public ParticipantData getUserAsParticipantData() {
		ParticipantData result = new ParticipantData(
				this.gguid, this.domainName, this.displayName, this.description, 
				0, 0, this.gguidOfAddressRecord);
				return result;
	}

	/**
	 * Writes the connection and identity fields plus three of the license flags. autoLogin, SSL,
	 * email, domain, the sync license and app permissions are not included.
	 */
	public JSONObject toJSON() throws JSONException {
		JSONObject result =new JSONObject();
		result.put("userName",      userName);
		result.put("password",      password);
		result.put("gguid",         gguid);
		result.put("displayName",   displayName);
		result.put("description",   description);
		result.put("client",        client);
		result.put("host",          host);
		result.put("port",          port);
		result.put("path",          path);
		
		result.put("isExchangeConnectTaskLicensed", isExchangeConnectTaskLicensed);
		result.put("isExchangeConnectAppointmentLicensed", isExchangeConnectAppointmentLicensed);
		result.put("isPremiumLicensed", isPremiumLicensed);
		
		return result;
	}

	/**
	 * Reads from the profile that XRMApplication holds, not from any particular instance, and
	 * returns null for types without a stored description.
	 */
	public static HashSet<String> getPossiblePrimaryLinkingParentObjectTypes(String objectType) {
		return XRMApplication.getAppUserProfile().getPrimaryLinkParents(objectType);
	}

	/**
	 * Returns the stored set itself. The result is null when the type has no description, and an
	 * empty set when the description had no parent list.
	 */
	public HashSet<String> getPrimaryLinkParents(String objectType) {
		PreloadedDescription preloadedDesc = this.descriptions.get(objectType.toUpperCase());
		return (preloadedDesc != null) ? preloadedDesc.primaryLinkParents : null;
	}
	
	/**
	 * Parent names are compared ignoring case, so "Address" matches a stored "ADDRESS".
	 * parentObjectType must be non-null whenever at least one parent is stored. A type with no
	 * description simply gives false.
	 */
	public static boolean isPrimaryLinkingPossible(String objectType, String parentObjectType) {
		boolean result = false;
		HashSet<String> possibleParentObjectTypes = XRMApplication.getAppUserProfile().getPrimaryLinkParents(objectType);
		if (possibleParentObjectTypes != null) {
			for (String currentPossibleType : possibleParentObjectTypes) {
				if (parentObjectType.equalsIgnoreCase(currentPossibleType)) {
					result = true;
					break;
				}
			}
		}
		return result;
	}
	
	/**
	 * Each call starts a new AsyncTask, and the result arrives later in onPostExecute.
	 */
	public void loadExchangeSyncLicense() {
		new ExchangeSyncLicenseGetter().execute();
	}

	/**
	 * Only TASK_ID_DESCRIPTIONS_LOADED is handled and other ids are ignored. obj is cast unchecked
	 * to the map type that loadDescriptions posts.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void onHandleMessage(int what, Object obj, int arg1, int arg2, Bundle bundle) {
		switch (what) {
		case Constants.TASK_ID_DESCRIPTIONS_LOADED: {
			final HashMap<String, JSONObject> object_type_list = (HashMap<String, JSONObject>) obj;
			extractDescriptionsFrom(object_type_list);
			hintTextSubscribtions.deliver();
		} break;
		}
	}
	
	/**
	 * Entries with a null JSON value are skipped. A type that is already stored is replaced
	 * wholesale, which discards any permission set through setTypePermission.
	 */
	protected void extractDescriptionsFrom(HashMap<String, JSONObject> object_type_list) {
		if (object_type_list != null) {
			for (String object_type : object_type_list.keySet()) {
				JSONObject jsonObj = object_type_list.get(object_type);
				extractDescriptionFields(object_type, jsonObj);
			}
		}
	}

	private void extractDescriptionFields(String objectType, JSONObject jsonObj) {
		if (jsonObj != null) {
			String searchFieldsTitle = extractSearchFieldsTitle(jsonObj);
			Integer typePermission = extractTypePermission(jsonObj);
			Boolean userSensitivity = extractUserSensitivity(jsonObj);
			HashSet<String> primaryLinkParents = extractPrimaryLinkParents(jsonObj);
			this.descriptions.put(objectType.toUpperCase(), new PreloadedDescription(
					searchFieldsTitle, typePermission, userSensitivity, primaryLinkParents));
		}
	}
	
	/**
	 * Prefers the searchFieldsString key whenever it is present and otherwise reads
	 * searchFieldsTitle. The default is the fallback passed to optString for whichever key is
	 * chosen.
	 */
	protected String extractSearchFieldsTitle(JSONObject jsonObj) {
		String searchFieldsTitle = (jsonObj.has("searchFieldsString"))
					? "searchFieldsString"
					: "searchFieldsTitle";
		return jsonObj.optString(searchFieldsTitle, DEFAULT_SEARCH_HINT_TEXT);
	}

	/**
	 * DEFAULT_TYPE_PERMISSION is the fallback passed to optInt.
	 */
	protected Integer extractTypePermission(JSONObject jsonObj) {
		return jsonObj.optInt(Description.OBJECT_TYPE_PERMISSION.name, DEFAULT_TYPE_PERMISSION);
	}
	
	protected Boolean extractUserSensitivity(JSONObject jsonObj) {
		return jsonObj.optBoolean(Description.USER_SENSITIVE.name, DEFAULT_USER_SENSITIVITY);
	}
	
	/**
	 * Expects primaryLinkParents to hold an object whose parentObjectTypes is an array of names;
	 * any missing level gives an empty set. If, for example, the third element cannot be read as a
	 * string, the first two names remain.
	 */
	protected HashSet<String> extractPrimaryLinkParents(JSONObject jsonObj) {
		HashSet<String> result =  new HashSet<String>();
		try {
			if (jsonObj.has("primaryLinkParents")) {
				if (jsonObj.getJSONObject("primaryLinkParents").has("parentObjectTypes")) {
					JSONArray possibleParentObjectTypes = jsonObj
							.getJSONObject("primaryLinkParents")
							.getJSONArray("parentObjectTypes");
					for (int i = 0; i < possibleParentObjectTypes.length(); i++) {
						result.add(possibleParentObjectTypes.getString(i));
					}
				}
			}
		} catch (JSONException e) {
			// malformed parent list: keep what was collected so far
		}
		return result;
	}
	
	/**
	 * Runs the license check off the main thread; onPostExecute then runs on the main thread. It
	 * sets only the sync flag, so isExchangeSyncLicensed() still reads false until
	 * setExchangeSyncLicenseLoaded(true) is called.
	 */
	private class ExchangeSyncLicenseGetter extends AsyncTask<Void, Void, Boolean> {

		@Override
		protected Boolean doInBackground(Void... params) {
			boolean islicense = Utility.checkUserLicenseActivated("/type/APPOINTMENT/syncinfo");
			return islicense;
		}

		@Override
		public void onPostExecute(Boolean islicense) {
			// The result is stored before licenseCheck is delivered, so listeners read the new
			// flag.
			setExchangeSyncLicensed(islicense);
			licenseCheck.deliver();
		}

	}
	
	/**
	 * Bound to the main looper, so handleMessage runs on the main thread whichever thread sent the
	 * message. Its private extract methods mirror the outer ones and write into the same
	 * descriptions map, so both paths produce the same entries.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper()) {
		  
		  @SuppressWarnings("unchecked")
		@Override
		  public void handleMessage (Message msg) {
		      switch (msg.what) {
		      case Constants.TASK_ID_DESCRIPTIONS_LOADED: {
		        final HashMap<String, JSONObject> object_type_list = (HashMap<String, JSONObject>) msg.obj;
		        extractDescriptionsFrom(object_type_list);
		        hintTextSubscribtions.deliver();
		        break;
		      }
		      }
		    }
		  
			// Inside this anonymous class, the calls in handleMessage resolve to these copies
			// rather than to the outer methods of the same names.
			private void extractDescriptionsFrom(HashMap<String, JSONObject> object_type_list) {
				if (object_type_list != null) {
					for (String object_type : object_type_list.keySet()) {
						JSONObject jsonObj = object_type_list.get(object_type);
						extractDescriptionFields(object_type, jsonObj);
					}
				}
			}

			private void extractDescriptionFields(String objectType, JSONObject jsonObj) {
				if (jsonObj != null) {
					String searchFieldsTitle = extractSearchFieldsTitle(jsonObj);
					Integer typePermission = extractTypePermission(jsonObj);
					Boolean userSensitivity = extractUserSensitivity(jsonObj);
					HashSet<String> primaryLinkParents = extractPrimaryLinkParents(jsonObj);
					descriptions.put(objectType.toUpperCase(), new PreloadedDescription(
							searchFieldsTitle, typePermission, userSensitivity, primaryLinkParents));
				}
			}
			
			protected String extractSearchFieldsTitle(JSONObject jsonObj) {
				String searchFieldsTitle = (jsonObj.has("searchFieldsString"))
							? "searchFieldsString"
							: "searchFieldsTitle";
				return jsonObj.optString(searchFieldsTitle, DEFAULT_SEARCH_HINT_TEXT);
			}

			protected Integer extractTypePermission(JSONObject jsonObj) {
				return jsonObj.optInt(Description.OBJECT_TYPE_PERMISSION.name, DEFAULT_TYPE_PERMISSION);
			}
			
			protected Boolean extractUserSensitivity(JSONObject jsonObj) {
				return jsonObj.optBoolean(Description.USER_SENSITIVE.name, DEFAULT_USER_SENSITIVITY);
			}
			
			// As in the outer version, any missing level of the parent list gives an empty set.
			protected HashSet<String> extractPrimaryLinkParents(JSONObject jsonObj) {
				HashSet<String> result =  new HashSet<String>();
				try {
					if (jsonObj.has("primaryLinkParents")) {
						if (jsonObj.getJSONObject("primaryLinkParents").has("parentObjectTypes")) {
							JSONArray possibleParentObjectTypes = jsonObj
									.getJSONObject("primaryLinkParents")
									.getJSONArray("parentObjectTypes");
							for (int i = 0; i < possibleParentObjectTypes.length(); i++) {
								result.add(possibleParentObjectTypes.getString(i));
							}
						}
					}
				} catch (JSONException e) {
					// malformed parent list: keep what was collected so far
				}
				return result;
			}
		  
		};

}
