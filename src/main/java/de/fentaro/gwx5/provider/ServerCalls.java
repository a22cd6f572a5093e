/*
 * Talks to the CRM server through one process-wide instance that maps calling pids to Session
 * objects, each holding the server address, credentials, user data from login and its own pooled
 * HttpClient. Public calls resolve a session with requireSession, build a URL under the base path
 * (B/type/... through typeUrl, other paths through rawUrl) and go through send, execute and
 * checkStatus. Those read the whole answer and turn every non-2xx status into an exception through
 * toServerException. setServer has to run before any call, and login before calls that need
 * credentials, because prepare adds Basic authentication only while a user name is stored. The two
 * AsyncTask classes at the end download pictures and files with the same session client and error
 * mapping.
 */
package de.fentaro.gwx5.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Handler;
import android.os.Message;
import android.webkit.MimeTypeMap;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.UserProfile;
import de.fentaro.gwx5.cache.FileCache;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.interfaces.DownloadEventListener;
import de.fentaro.gwx5.orm.builders.OpportunityPositionBuilder;
import de.fentaro.gwx5.orm.entities.OpportunityPositionORM;
import de.fentaro.gwx5.provider.exceptions.AbortedRequestException;
import de.fentaro.gwx5.provider.exceptions.InvalidCredentialException;
import de.fentaro.gwx5.provider.exceptions.InvalidLicenceException;
import de.fentaro.gwx5.provider.exceptions.LowServerVersionException;
import de.fentaro.gwx5.provider.exceptions.LowerThanMinSupportedServerVersionException;
import de.fentaro.gwx5.provider.exceptions.NoChangeOwnerPermissionException;
import de.fentaro.gwx5.provider.exceptions.NoWritingPermissionException;
import de.fentaro.gwx5.provider.exceptions.NotLoggedInException;
import de.fentaro.gwx5.provider.exceptions.ParallelEditingException;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.ParticipantRight;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.config.Registry;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.ConnectTimeoutException;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.LayeredConnectionSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.FileEntity;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.execchain.RequestAbortedException;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Client of the CRM server (HTTP + JSON, Apache HttpClient). Every request goes to the session's base
 * path B = {http|https}://host:port/path and carries Basic authentication with the session's
 * credentials and, if a tenant is set, the header X-Client. Error answers {"error":code} become the
 * ServerExceptions of provider.exceptions; network failures propagate as IOExceptions.
 */
public class ServerCalls {

	/**
	 * Used both to encode the Basic credentials and to decode every answer body, so non-ASCII text
	 * and JSON do not depend on the platform default charset.
	 */
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private static final String HEADER_CLIENT = "X-Client";

	/**
	 * Created lazily by getInstance; the AsyncTasks below reach the sessions through it, so
	 * downloads share the same session map as direct calls.
	 */
	private static ServerCalls instance;

	/**
	 * Static and optional; while it is null isOnline reports true, so execute never refuses a
	 * request for lack of network.
	 */
	private static ConnectivityManager connectivityManager;

	/** Sessions by calling pid. */
	private final Map<Integer, Session> sessions = new HashMap<Integer, Session>();

	/** The session created or used last; answers for pids without their own session. */
	private Session currentSession;

	/**
	 * Synchronized on the class so concurrent first calls from worker threads cannot create two
	 * instances with separate session maps.
	 */
	public static synchronized ServerCalls getInstance() {
		if (instance == null) {
			instance = new ServerCalls();
		}
		return instance;
	}

	public static void setConnectivityManager(ConnectivityManager manager) {
		connectivityManager = manager;
	}

	/**
	 * True if a network is connected, or if no connectivity manager was given.
	 */
	public boolean isOnline() {
		// Read into a local once so a concurrent setConnectivityManager cannot change it between
		// the null check and the query.
		ConnectivityManager manager = connectivityManager;
		if (manager == null) {
			return true;
		}
		// getActiveNetworkInfo is null when no network is active; that case counts as offline.
		NetworkInfo info = manager.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	// =============================================================================================
	// Sessions

	/**
	 * The session of pid; else the current session; else null.
	 */
	public synchronized Session getSession(int pid) {
		// A pid that never called createSession falls back to currentSession, so a second caller
		// after pid 100 logged in works with pid 100's server and credentials.
		Session session = sessions.get(pid);
		return session != null ? session : currentSession;
	}

	/**
	 * Returns the session of pid (or the current one), creating it if there is none.
	 */
	public synchronized Session createSession(int pid) throws JSONException {
		// The fallback applies here too: a new pid is mapped onto the current session, and a new
		// Session is made only when no session exists at all.
		Session session = getSession(pid);
		if (session == null) {
			session = new Session();
		}
		// Mapping the pid and making the session current happen under the same lock as the lookup,
		// so later getSession calls find it directly.
		sessions.put(pid, session);
		currentSession = session;
		return session;
	}

	public String getSessionGGUIDAsText(int pid) {
		return getSession(pid).getGGUID().idAsText;
	}

	public String getSessionHostWithoutProtocol(int pid) {
		// Only these two lower-case prefixes are stripped; a host with another scheme or in upper
		// case is returned unchanged.
		return getSession(pid).getHost().replace("https://", "").replace("http://", "");
	}

	/**
	 * Points the session of pid at a server and forgets any earlier login. host carries the
	 * protocol ("https://h"); port -1 leaves the port out of the base path.
	 */
	public boolean setServer(int pid, String host, int port, String path, String client, int serverId) throws JSONException {
		// createSession may return a session shared with other pids, so pointing it at a new
		// server changes it for them as well.
		Session session = createSession(pid);
		// Locks the session so login's writes of the user fields cannot interleave with this
		// reset.
		synchronized (session) {
			session.host = host;
			session.port = port;
			session.path = path;
			session.client = client;
			session.serverId = serverId;
			// Example: host H, port 8443 and path "api" give H + ":8443/api"; port -1 and path
			// "/api" give H + "/api"; a null or empty path adds nothing.
			String base = host + (port != -1 ? ":" + port : "");
			if (path != null && path.length() > 0) {
				base += (path.startsWith("/") ? "" : "/") + path;
			}
			session.basePath = base;
			// With the credentials cleared, later requests go out without an Authorization header
			// and checkLogin throws NotLoggedInException until login runs again.
			session.username = null;
			session.password = null;
			session.gguid = Gguid.nullGguid;
			session.gguidOfAddressRecord = null;
			session.displayName = null;
			session.domainName = null;
			session.emailAddress = null;
			session.description = null;
			session.serverVersion = null;
		}
		return true;
	}

	/**
	 * Logs in at B/login, fills the session's user fields and server version, checks the server
	 * version against SmartDesignProduct.SUPPORTED_SERVER_VERSIONS and keeps the credentials for
	 * later calls. With connectToUntrustedServer every certificate and host name is accepted.
	 */
	public void login(int pid, String user, String password, boolean connectToUntrustedServer) throws JSONException, IllegalStateException, ClientProtocolException,
			ServerException, IOException {
		// requireSession throws NotLoggedInException if setServer has not yet given this pid, or
		// the current session, a base path.
		Session session = requireSession(pid);
		// Set before the first request so Session.client() builds or rebuilds the HTTP client with
		// the matching setting already for the login call.
		session.connectToUntrustedServer = connectToUntrustedServer;
		// The credentials go both into the JSON body and into the Basic header; a refused login
		// throws from checkStatus before any session field changes.
		JSONObject result = postLogin(session, user, password);

		// optString with a null default gives null for a missing key; an empty value is treated
		// the same and leads to a separate GET of B/version with the same credentials.
		String version = result.optString("serverVersion", null);
		if (version == null || version.length() == 0) {
			version = new JSONObject(send(session, new HttpGet(session.basePath + "/version"), user, password)).optString("serverVersion", null);
		}
		// The user fields are stored before the version check, so they stay filled even when the
		// check throws; only username and password are withheld then.
		synchronized (session) {
			session.gguid = Gguid.optionalGguid(result.optString("GGUID", null));
			session.displayName = result.optString("DISPLAYNAME", null);
			session.domainName = result.optString("DOMAINNAME", null);
			session.emailAddress = result.optString("EMAILADDRESS", null);
			session.description = result.optString("DESCRIPTION", null);
			session.gguidOfAddressRecord = result.optString("GGUIDOFADDRESSRECORD", null);
			session.serverVersion = version;
		}

		// versionIndex gives the first supported entry the version reaches; -1 throws
		// LowerThanMinSupportedServerVersionException, and a reached entry whose package is not
		// GW_X3_PACKAGE throws LowServerVersionException.
		if (SmartDesignProduct.NEED_CHECK_VERSION) {
			int index = versionIndex(version);
			if (index == -1) {
				throw new LowerThanMinSupportedServerVersionException();
			}
			if (!SmartDesignProduct.GW_X3_PACKAGE.equals(SmartDesignProduct.SUPPORTED_SERVER_VERSIONS[index].packageName)) {
				throw new LowServerVersionException();
			}
		}

		// Credentials are kept only after the version check passed, so after a refused login later
		// calls carry no user and no Authorization header.
		synchronized (session) {
			session.username = user;
			session.password = password;
		}
	}

	/**
	 * Validates the stored credentials again.
	 */
	public void checkLogin(int pid) throws Exception {
		Session session = requireSession(pid);
		// A session that was never logged in, or was reset by setServer, has no user name.
		if (session.username == null) {
			throw new NotLoggedInException();
		}
		// The answer is discarded; only a refusal, thrown by checkStatus as for example
		// InvalidCredentialException, reaches the caller.
		postLogin(session, session.username, session.password);
	}

	private JSONObject postLogin(Session session, String user, String password) throws IOException, ServerException, JSONException {
		JSONObject body = new JSONObject();
		body.put("username", user);
		body.put("password", password);
		// An absent tenant is sent as an empty string, so the client key is always present in the
		// body.
		body.put("client", session.client != null ? session.client : "");
		HttpPost post = new HttpPost(session.basePath + "/login");
		post.setEntity(jsonEntity(body));
		// The whole body is parsed as one JSON object; an answer of another shape fails with
		// JSONException.
		return new JSONObject(send(session, post, user, password));
	}

	// =============================================================================================
	// Server version

	public String getServerVersionString(int pid) {
		// Null before any session exists, and also until login stored a version.
		Session session = getSession(pid);
		return session != null ? session.serverVersion : null;
	}

	/**
	 * Index of the first entry of SmartDesignProduct.SUPPORTED_SERVER_VERSIONS the session's server
	 * version reaches, or -1.
	 */
	public int checkServerVersion(int pid) {
		return versionIndex(getServerVersionString(pid));
	}

	/**
	 * Whether the current session's server has at least the given version ("15.0.4").
	 */
	public boolean isServerVersionAtLeast(String minVersion) {
		// Uses the calling pid's session; outside a binder call getCallingPid returns this
		// process's own pid, which then uses the current session through the fallback.
		int[] version = parseVersion(getServerVersionString(Binder.getCallingPid()));
		int[] min = parseVersion(minVersion);
		// A missing or unparsable version on either side answers false; server "15.1" against
		// "15.0.4" compares {15,1,0,0} with {15,0,4,0} and answers true at the second part.
		return version != null && min != null && compareVersions(version, min) >= 0;
	}

	static int versionIndex(String versionText) {
		int[] version = parseVersion(versionText);
		if (version == null) {
			return -1;
		}
		// The list is scanned in its own order and the first entry whose minimum is reached wins,
		// so the index names the first reachable entry in list order, not necessarily the highest
		// one.
		SmartDesignProduct.AppVersion[] supported = SmartDesignProduct.SUPPORTED_SERVER_VERSIONS;
		for (int i = 0; i < supported.length; i++) {
			// minBuildDateint fills the fourth slot, so a fourth number in the version text is
			// compared against it as a plain integer.
			int[] min = new int[] { supported[i].minProductVersion, supported[i].minMajor, supported[i].minMinor, supported[i].minBuildDateint };
			if (compareVersions(version, min) >= 0) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * "15.0.4" or "15.0.4.20160101" as {product, major, minor, build}; missing parts are 0; null
	 * if the text holds no number.
	 */
	static int[] parseVersion(String versionText) {
		if (versionText == null) {
			return null;
		}
		// Takes runs of digits whatever the separators, so "15.0.4 build 20160101" gives
		// {15,0,4,20160101} and "v15-0-4" gives {15,0,4,0}; runs after the fourth are ignored.
		Matcher matcher = Pattern.compile("\\d+").matcher(versionText);
		int[] version = new int[4];
		int n = 0;
		while (n < version.length && matcher.find()) {
			try {
				version[n] = Integer.parseInt(matcher.group());
			} catch (NumberFormatException e) {
				// A digit run too long for an int becomes Integer.MAX_VALUE, so it compares as at
				// least as large as any other part instead of failing.
				version[n] = Integer.MAX_VALUE;
			}
			n++;
		}
		// Example: "15.2" gives {15,2,0,0}; "beta" gives null because no digits were found.
		return n == 0 ? null : version;
	}

	static int compareVersions(int[] a, int[] b) {
		// Compares part by part up to the shorter length; with the four-slot arrays used here the
		// first differing part decides.
		for (int i = 0; i < Math.min(a.length, b.length); i++) {
			if (a[i] != b[i]) {
				return a[i] < b[i] ? -1 : 1;
			}
		}
		return 0;
	}

	// =============================================================================================
	// Rights, licences, descriptions, schema

	/**
	 * Asks the server whether a licence is activated: a name goes to B/licence/{name} (true iff
	 * the answer says "activated":true), a path starting with "/" is fetched from B (true iff the
	 * server answers it). Any refusal or failure gives false.
	 */
	public boolean checkUserActivated(int pid, String licence) throws Exception {
		try {
			// An empty or null licence answers false before any session lookup, so it needs no
			// session.
			if (licence == null || licence.length() == 0) {
				return false;
			}
			Session session = requireSession(pid);
			// A path such as "/some/path" is fetched relative to B and only success counts; the
			// body is ignored.
			if (licence.startsWith("/")) {
				send(session, new HttpGet(session.basePath + licence), session.username, session.password);
				return true;
			}
			// The licence name is URL-encoded by encode, with spaces as %20, before it goes into
			// the path.
			String body = send(session, new HttpGet(session.basePath + "/licence/" + encode(licence)), session.username, session.password);
			return new JSONObject(body).optBoolean("activated", false);
		} catch (Exception e) {
			// refused (403 invalid-licence) or failed: not licensed
			return false;
		}
	}

	public JSONArray getDataObjectAccessRightsFromWebservice(int pid) throws Exception {
		// The cast only selects the overload; null means no query parameters are passed on to
		// QueryParameter.parse.
		return getArray(pid, "/accessrights", (QueryParameter[]) null);
	}

	public HashMap<String, JSONObject> getDescriptionsFromWebService(int pid) throws Exception {
		JSONObject descriptions = getObject(pid, "/type/description", (QueryParameter[]) null);
		HashMap<String, JSONObject> result = new HashMap<String, JSONObject>();
		Iterator<String> keys = descriptions.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Only keys whose value is a JSON object are kept; entries with string, number or
			// array values are dropped without notice.
			JSONObject description = descriptions.optJSONObject(key);
			if (description != null) {
				result.put(key, description);
			}
		}
		return result;
	}

	public HashMap<String, JSONObject> getObjectTypeListFromWebService(int pid) throws Exception {
		// Same request and same result as getDescriptionsFromWebService.
		return getDescriptionsFromWebService(pid);
	}

	public JSONObject getDataObjectDescription(int pid, String type) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException {
		// typeUrl gives B/type/{type}/description, for example type "address" gives
		// B/type/address/description.
		return new JSONObject(get(pid, typeUrl(pid, type + "/description"), null));
	}

	public JSONObject getDataObjectSchema(int pid, String type) throws ClientProtocolException, IOException, IllegalStateException, JSONException, ServerException {
		return new JSONObject(get(pid, typeUrl(pid, type + "/schema"), null));
	}

	// =============================================================================================
	// Reads

	public JSONArray getFullObjectList(int pid, String typePath, QueryParameter... queryParameters) throws ClientProtocolException, IOException, IllegalStateException, JSONException,
			ServerException {
		// Identical to getObjectList: both GET B/type/{typePath} with the parameters as query
		// string and parse the answer as an array.
		return new JSONArray(get(pid, typeUrl(pid, typePath), queryParameters));
	}

	public JSONArray getObjectList(int pid, String typePath, QueryParameter... queryParameters) throws ClientProtocolException, IOException, IllegalStateException, JSONException,
			ServerException {
		return new JSONArray(get(pid, typeUrl(pid, typePath), queryParameters));
	}

	/**
	 * Runs a custom query ({"query":"SELECT ..."}) at B/query; the answer is a list of flat
	 * objects.
	 */
	public JSONArray getQueryResultObjectList(int pid, JSONObject query, QueryParameter... queryParameters) throws ClientProtocolException, IOException, IllegalStateException,
			JSONException, ServerException {
		Session session = requireSession(pid);
		// The query string from QueryParameter.parse is appended after /query, while the query
		// itself travels in the JSON body.
		HttpPost post = new HttpPost(session.basePath + "/query" + QueryParameter.parse(queryParameters, "UTF-8"));
		post.setEntity(jsonEntity(query));
		return new JSONArray(send(session, post, session.username, session.password));
	}

	public JSONObject getDataObject(int pid, String typePath, QueryParameter[] queryParameters) throws ClientProtocolException, IOException, IllegalStateException, JSONException,
			ServerException {
		return new JSONObject(get(pid, typeUrl(pid, typePath), queryParameters));
	}

	public JSONObject getDataObject(int pid, String type, String gguid, QueryParameter[] queryParameters) throws ClientProtocolException, IOException, IllegalStateException,
			JSONException, ServerException {
		// The gguid is put into the path as given, without URL encoding.
		return new JSONObject(get(pid, typeUrl(pid, type + "/" + gguid), queryParameters));
	}

	/** rawPath is relative to the base path and starts with "/". */
	public JSONObject getObject(int pid, String rawPath, QueryParameter[] queryParameters) throws IOException, IllegalStateException, JSONException, ServerException {
		// rawUrl adds a "/" when rawPath lacks one, so "user/x" and "/user/x" give the same URL.
		return new JSONObject(get(pid, rawUrl(pid, rawPath), queryParameters));
	}

	/** rawPath is relative to the base path and starts with "/". */
	public JSONArray getArray(int pid, String rawPath, QueryParameter[] queryParameters) throws ClientProtocolException, IOException, IllegalStateException, JSONException,
			ServerException {
		return new JSONArray(get(pid, rawUrl(pid, rawPath), queryParameters));
	}

	/** The answer's text (e.g. XML) of a path relative to the base path. */
	public String getString(int pid, String rawPath, QueryParameter[] queryParameters) throws ClientProtocolException, IOException, IllegalStateException, JSONException,
			ServerException {
		// The body is returned as UTF-8 text and not parsed, so any format the server sends passes
		// through.
		return get(pid, rawUrl(pid, rawPath), queryParameters);
	}

	// =============================================================================================
	// Writes

	/**
	 * POSTs a new object to B/type/{typePath}; returns its gguid and eTag.
	 */
	public GwObject createDataObject(int pid, String typePath, JSONObject jsonObject) throws ServerException, IllegalStateException, ClientProtocolException, IOException,
			JSONException {
		Session session = requireSession(pid);
		HttpPost post = new HttpPost(typeUrl(session, typePath));
		post.setEntity(jsonEntity(jsonObject));
		// execute is used instead of send because the ETag header is needed besides the body;
		// checkStatus then applies the same error mapping.
		Response response = execute(session, post, session.username, session.password);
		checkStatus(response);
		// toGwObject prefers an _ETAG field in the answer over the header and reads GGUID from
		// "fields" when that object is present.
		return toGwObject(new JSONObject(response.body), response.eTag);
	}

	/**
	 * PUTs the changes to B/type/{typePath} with eTag as If-Match.
	 */
	public UpdateResult updateDataObject(int pid, String typePath, JSONObject jsonObject, String eTag) throws ServerException, IllegalStateException, ClientProtocolException,
			IOException, JSONException {
		Session session = requireSession(pid);
		HttpPut put = new HttpPut(typeUrl(session, typePath));
		// No If-Match header is sent when eTag is null or empty, so the update then carries no
		// version for the server to compare.
		setIfMatch(put, eTag);
		put.setEntity(jsonEntity(jsonObject));
		String body = send(session, put, session.username, session.password);
		Gguid gguid = Gguid.nullGguid;
		// An empty answer is accepted and yields the null gguid; otherwise GGUID is read from
		// "fields", or from the top level if that object is missing.
		if (body.trim().length() > 0) {
			JSONObject result = new JSONObject(body);
			JSONObject fields = result.optJSONObject("fields");
			gguid = Gguid.optionalGguid((fields != null ? fields : result).optString("GGUID", null));
		}
		// Always reports success; every failure arrives as an exception from send instead.
		return new UpdateResult(true, gguid);
	}

	public boolean deleteDataObject(int pid, String typePath, String eTag) throws ServerException, IllegalStateException, ClientProtocolException, IOException, JSONException {
		Session session = requireSession(pid);
		HttpDelete delete = new HttpDelete(typeUrl(session, typePath));
		setIfMatch(delete, eTag);
		// The answer body is ignored; a 412 or 409 without error code becomes
		// ParallelEditingException through toServerException.
		send(session, delete, session.username, session.password);
		return true;
	}

	public boolean insertParticipantObject(int pid, String parentType, String parentGguid, String childType, String childGguid) throws ServerException, IllegalStateException,
			ClientProtocolException, IOException, JSONException {
		// Participants and external owners use the same child path, so both pairs of public
		// methods differ only in name.
		return putChild(pid, parentType, parentGguid, childType, childGguid);
	}

	public boolean deleteParticipantObject(int pid, String parentType, String parentGguid, String childType, String childGguid) throws ServerException, IllegalStateException,
			ClientProtocolException, IOException, JSONException {
		return deleteChild(pid, parentType, parentGguid, childType, childGguid);
	}

	public boolean insertExternalOwnerObject(int pid, String parentType, String parentGguid, String childType, String childGguid) throws ServerException, IllegalStateException,
			ClientProtocolException, IOException, JSONException {
		return putChild(pid, parentType, parentGguid, childType, childGguid);
	}

	public boolean deleteExternalOwnerObject(int pid, String parentType, String parentGguid, String childType, String childGguid) throws ServerException, IllegalStateException,
			ClientProtocolException, IOException, JSONException {
		return deleteChild(pid, parentType, parentGguid, childType, childGguid);
	}

	private boolean putChild(int pid, String parentType, String parentGguid, String childType, String childGguid) throws IOException, ServerException {
		Session session = requireSession(pid);
		// Builds B/type/{parentType}/{parentGguid}/{childType}/{childGguid}; only the child gguid
		// is URL-encoded.
		HttpPut put = new HttpPut(typeUrl(session, parentType + "/" + parentGguid + "/" + childType + "/" + encode(childGguid)));
		// A PUT without body: the relation is expressed by the URL alone, and the answer body is
		// ignored.
		send(session, put, session.username, session.password);
		return true;
	}

	private boolean deleteChild(int pid, String parentType, String parentGguid, String childType, String childGguid) throws IOException, ServerException {
		Session session = requireSession(pid);
		HttpDelete delete = new HttpDelete(typeUrl(session, parentType + "/" + parentGguid + "/" + childType + "/" + encode(childGguid)));
		send(session, delete, session.username, session.password);
		return true;
	}

	// =============================================================================================
	// Links

	public boolean linkObjectsOnService(int pid, GwObject item1, GwObject item2, String linkAttribute) throws ClientProtocolException, IOException, URISyntaxException,
			ServerException, JSONException {
		Session session = requireSession(pid);
		JSONObject link = new JSONObject();
		// Both ends are named by gguid text and type text in one JSON object; a null attribute is
		// sent as an empty string.
		link.put("GGUID1", item1.gguid.idAsText);
		link.put("OBJECTTYPE1", item1.type.asText);
		link.put("GGUID2", item2.gguid.idAsText);
		link.put("OBJECTTYPE2", item2.type.asText);
		link.put("ATTRIBUTE", linkAttribute != null ? linkAttribute : "");
		HttpPost post = new HttpPost(session.basePath + "/link");
		post.setEntity(jsonEntity(link));
		send(session, post, session.username, session.password);
		return true;
	}

	public boolean unlinkObjectsOnService(int pid, GwObject item1, GwObject item2, String linkAttribute) throws ClientProtocolException, IOException, URISyntaxException,
			ServerException, JSONException {
		Session session = requireSession(pid);
		// Removal is a DELETE with both gguids in the query string; the attribute parameter is
		// added only when non-empty, encoded by encode.
		String url = session.basePath + "/link?gguid1=" + item1.gguid.idAsText + "&gguid2=" + item2.gguid.idAsText;
		if (linkAttribute != null && linkAttribute.length() > 0) {
			url += "&attribute=" + encode(linkAttribute);
		}
		send(session, new HttpDelete(url), session.username, session.password);
		return true;
	}

	/**
	 * Makes parent the primary parent of child where the type pair allows it; otherwise, with
	 * fallback, links the two.
	 */
	public void primaryLinkObjectsOnService(GwObject child, GwObject parent, boolean fallback) throws IOException, URISyntaxException, ServerException, JSONException {
		// Takes the caller's pid from Binder; a pid without its own session uses the current
		// session through getSession.
		int pid = Binder.getCallingPid();
		// UserProfile decides by the two type names whether the pair supports a primary parent; if
		// it does not and fallback is false, nothing is sent.
		if (UserProfile.isPrimaryLinkingPossible(child.type.asText, parent.type.asText)) {
			Session session = requireSession(pid);
			JSONObject body = new JSONObject();
			body.put("objectType", parent.type.asText);
			body.put("GGUID", parent.gguid.idAsText);
			// PUT to B/type/{childType}/{childGguid}/primaryparent with the parent's type and
			// gguid as JSON body.
			HttpPut put = new HttpPut(typeUrl(session, child.type.asText + "/" + child.gguid.idAsText + "/primaryparent"));
			put.setEntity(jsonEntity(body));
			send(session, put, session.username, session.password);
		} else if (fallback) {
			linkObjectsOnService(pid, child, parent, null);
		}
	}

	/** The primary parent of child, or null. */
	public GwObject getPrimaryLinkParentItems(GwObject child) throws IOException, URISyntaxException, ServerException, JSONException {
		return getPrimaryParent(child, null);
	}

	/** The primary parent of child if it is of the given type, else null. */
	public GwObject getPrimaryLinkParentItem(GwObject child, String parentDataObjectType) throws IOException, URISyntaxException, ServerException, JSONException {
		GwObject parent = getPrimaryParent(child, parentDataObjectType);
		// A returned parent whose type differs, ignoring case, from the requested type also yields
		// null.
		if (parent != null && parentDataObjectType != null && !parent.type.asText.equalsIgnoreCase(parentDataObjectType)) {
			return null;
		}
		return parent;
	}

	private GwObject getPrimaryParent(GwObject child, String parentType) throws IOException, ServerException, JSONException {
		int pid = Binder.getCallingPid();
		// The object-type parameter is added only when a parent type is requested; otherwise no
		// parameters are passed.
		QueryParameter[] qp = parentType == null ? null : new QueryParameter[] { new QueryParameter<String>("object-type", parentType) };
		JSONObject answer = new JSONObject(get(pid, typeUrl(pid, child.type.asText + "/" + child.gguid.idAsText + "/primaryparent"), qp));
		JSONObject parent = answer.optJSONObject("parent");
		// A missing "parent" object or an empty GGUID means the child has no primary parent.
		if (parent == null || parent.optString("GGUID", "").length() == 0) {
			return null;
		}
		// getString throws JSONException when the parent has a GGUID but no objectType; _ETAG is
		// optional and may be null.
		return new GwObject(new Gguid(parent.getString("GGUID")), ObjectType.fromString(parent.getString("objectType")), parent.optString("_ETAG", null));
	}

	/**
	 * The rights holders of a project and their access rights.
	 */
	public Collection<ParticipantRight> getPrimaryLinkProjectParticipants(Gguid project, GwObject newItem) throws IOException, URISyntaxException, ServerException,
			JSONException {
		int pid = Binder.getCallingPid();
		// Reads B/type/project/{gguid}/permission; each entry needs RIGHTOWNERGGUID and an integer
		// ACCESSRIGHT, or getString or getInt throws JSONException and no list is returned.
		JSONArray permissions = new JSONArray(get(pid, typeUrl(pid, "project/" + project.idAsText + "/permission"), null));
		Collection<ParticipantRight> result = new ArrayList<ParticipantRight>();
		for (int i = 0; i < permissions.length(); i++) {
			JSONObject permission = permissions.getJSONObject(i);
			result.add(new ParticipantRight(new Gguid(permission.getString("RIGHTOWNERGGUID")), permission.getInt("ACCESSRIGHT")));
		}
		return result;
	}

	// =============================================================================================
	// Contact images, participants

	/**
	 * The picture of a contact, or null if it has none. The download runs as a DownloadImagesTask,
	 * handed to handler (message 64) so that it can be cancelled; an OutOfMemoryError is reported
	 * as message 63.
	 */
	public Bitmap getImageBitmap(String addressGguid, Handler handler) throws IOException, URISyntaxException, ServerException {
		DownloadImagesTask task = new DownloadImagesTask();
		if (handler != null) {
			// The task is handed to the handler before it starts, so the receiver can cancel it
			// while this thread waits in get().
			Message.obtain(handler, Constants.TASK_ID_CONTACT_IMAGE_START_DOWNLOAD, task).sendToTarget();
		}
		// Runs on the thread pool; the caller's pid is passed along because Binder.getCallingPid
		// on the worker thread would give this process's own pid.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, addressGguid, Binder.getCallingPid());
		try {
			// Blocks the calling thread until the download finishes, fails or is cancelled.
			task.get();
		} catch (CancellationException e) {
			// Cancellation by the handler's receiver and interruption of the waiting thread both
			// answer null without logging.
			return null;
		} catch (InterruptedException e) {
			return null;
		} catch (ExecutionException e) {
			// doInBackground catches Exception and OutOfMemoryError itself, so only other
			// throwables from the worker end up here.
			XrmLogger.logger().e("contact image", e);
			return null;
		}
		// An OutOfMemoryError during the download or decoding is reported as a message instead of
		// propagating, and the caller gets null.
		if (task.outOfMemory) {
			if (handler != null) {
				Message.obtain(handler, Constants.TASK_ID_CONTACT_IMAGE_OUT_OF_MEMORY).sendToTarget();
			}
			return null;
		}
		// IOException and ServerException captured on the worker are rethrown here with their
		// original type; any other captured exception leaves bitmap null, so null is returned.
		if (task.error instanceof IOException) {
			throw (IOException) task.error;
		}
		if (task.error instanceof ServerException) {
			throw (ServerException) task.error;
		}
		return task.bitmap;
	}

	private Bitmap downloadImage(int pid, String addressGguid, DownloadImagesTask task) throws IOException, ServerException {
		Session session = requireSession(pid);
		// execute rather than send, so a 404 can be read as "no picture" before checkStatus would
		// turn it into an exception.
		Response response = execute(session, new HttpGet(typeUrl(session, "address/" + addressGguid + "/image")), session.username, session.password);
		if (response.status == 404) {
			return null;
		}
		checkStatus(response);
		// A cancelled task or an empty body gives null without decoding; decodeByteArray itself
		// returns null for bytes it cannot decode as an image.
		if (task.isCancelled() || response.bytes == null || response.bytes.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(response.bytes, 0, response.bytes.length);
	}

	/**
	 * PUTs a jpeg as the contact's picture; the answer carries the contact's new eTag.
	 */
	public ContactImageResponse updateContactImage(File image, Gguid address, int pid, String eTag) throws ClientProtocolException, ServerException, IOException {
		Session session = requireSession(pid);
		HttpPut put = new HttpPut(typeUrl(session, "address/" + address.idAsText + "/image"));
		setIfMatch(put, eTag);
		// The file is streamed as the request body and labelled image/jpeg whatever its actual
		// content.
		put.setEntity(new FileEntity(image, ContentType.create("image/jpeg")));
		Response response = execute(session, put, session.username, session.password);
		checkStatus(response);
		ContactImageResponse result = new ContactImageResponse();
		// The ETag header is the default; an "eTag" field in a JSON answer overrides it, and a
		// body that is not JSON is only logged and keeps the header value.
		result.etag = response.eTag;
		try {
			if (response.body.trim().length() > 0) {
				JSONObject json = new JSONObject(response.body);
				if (json.has("eTag")) {
					result.etag = json.getString("eTag");
				}
			}
		} catch (JSONException e) {
			XrmLogger.logger().e("contact image answer: " + e);
		}
		return result;
	}

	/** The address record of a user (participant). */
	public String getAddressIdFromParticipantId(String participantGguid) throws Exception {
		int pid = Binder.getCallingPid();
		// getObject resolves to B/user/{gguid}; the participant gguid is inserted without
		// encoding.
		JSONObject user = getObject(pid, "/user/" + participantGguid, null);
		JSONObject fields = user.optJSONObject("fields");
		// The address gguid is read from "fields" if present, else from the top level; null when
		// neither has it.
		return (fields != null ? fields : user).optString("GGUIDOFADDRESSRECORD", null);
	}

	// =============================================================================================
	// Pickers, templates, calculation

	public JSONArray getSearchContactList(int pid, String filter) throws Exception {
		return getObjectList(pid, "address", searchParameter(filter));
	}

	public JSONArray getSearchProductList(int pid, String filter) throws Exception {
		return getObjectList(pid, "bsproduct", searchParameter(filter));
	}

	private static QueryParameter[] searchParameter(String filter) {
		// A null or empty filter sends no search parameter, so the list comes back unfiltered.
		if (filter == null || filter.length() == 0) {
			return null;
		}
		return new QueryParameter[] { new QueryParameter<String>(QueryParameter.SEARCH, filter) };
	}

	public JSONObject getProductItem(Gguid product) throws ServerException, Exception {
		// The product's gguid text goes into B/type/bsproduct/{gguid} without query parameters.
		return getDataObject(Binder.getCallingPid(), "bsproduct/" + product.idAsText, null);
	}

	public JSONArray getReportTemplateFromWebservice(int pid, String parentObjectType) throws Exception {
		// Templates are filtered by the parent's object type through the object-type parameter.
		return getObjectList(pid, "report/template", new QueryParameter<String>("object-type", parentObjectType));
	}

	public JSONArray getQuestionnaireTemplateFromWebservice(int pid, GwObject parent) throws Exception {
		// Filters by both the parent's type and its gguid, passed as two query parameters.
		return getObjectList(pid, "gwquestionaire/template", new QueryParameter<String>("object-type", parent.type.asText),
				new QueryParameter<String>("parent", parent.gguid.idAsText));
	}

	/**
	 * Lets the server create a questionnaire from a template for a parent object (not linked to
	 * it).
	 */
	public GwObject createQuestionnaireFromTemplate(int pid, Gguid template, Gguid parent) throws JSONException, IOException, URISyntaxException, ServerException {
		Session session = requireSession(pid);
		JSONObject body = new JSONObject();
		body.put("parentGguid", parent.idAsText);
		// POST to B/type/gwquestionaire/template/{template}/create with the parent's gguid as JSON
		// body.
		HttpPost post = new HttpPost(typeUrl(session, "gwquestionaire/template/" + template.idAsText + "/create"));
		post.setEntity(jsonEntity(body));
		Response response = execute(session, post, session.username, session.password);
		checkStatus(response);
		// The result is passed through with(objectTypeQuestionaire), since toGwObject leaves the
		// type null when the answer has no objectType.
		return toGwObject(new JSONObject(response.body), response.eTag).with(ObjectType.objectTypeQuestionaire);
	}

	/**
	 * Lets the server recalculate a product position after one field changed; null on failure.
	 */
	public OpportunityPositionORM recalculateOpportunityPositionValues(String changedField, double value, OpportunityPositionORM position) {
		try {
			int pid = Binder.getCallingPid();
			Session session = requireSession(pid);
			JSONObject body = new JSONObject();
			body.put("changedField", changedField);
			body.put("value", value);
			// The whole position is sent along with the changed field's name and its new value.
			body.put("position", OpportunityPositionBuilder.writeToJson(position));
			HttpPost post = new HttpPost(typeUrl(session, "gwopportunitypos/calculate"));
			post.setEntity(jsonEntity(body));
			JSONObject result = new JSONObject(send(session, post, session.username, session.password));
			OpportunityPositionBuilder builder = new OpportunityPositionBuilder();
			// The parent opportunity is carried over from the old position to the rebuilt one; the
			// server's answer is read from its "fields" object.
			builder.setParentOpportunity(position.getParentOpportunity());
			return builder.buildFromJSON(result.getJSONObject("fields"));
		} catch (Exception e) {
			// the caller offers a retry
			return null;
		}
	}

	// =============================================================================================
	// Raw calls

	/** GET of an absolute URL; the answer is returned whatever its status, its body buffered. */
	public HttpResponse httpGetCall(int pid, String url) throws IOException {
		// getSession may give null here; executeRaw then throws IllegalStateException rather than
		// NotLoggedInException.
		Session session = getSession(pid);
		// The URL is used as given, not under the base path, yet it still gets the session's
		// credentials, tenant header and timeouts through prepare.
		return executeRaw(session, new HttpGet(url));
	}

	/** POSTs a file as raw body to an absolute URL, its name as parameter filename. */
	public HttpResponse httpPostImageCall(int pid, String url, File file) throws IOException {
		Session session = getSession(pid);
		// The file name is appended as a filename parameter, joined with "&" when the URL already
		// has a query and with "?" otherwise; spaces become %20.
		HttpPost post = new HttpPost(url + (url.contains("?") ? "&" : "?") + "filename=" + encode(file.getName()));
		// guessContentTypeFromName maps the extension to a MIME type; an unknown extension gives
		// null and so application/octet-stream.
		String mimeType = URLConnection.guessContentTypeFromName(file.getName());
		post.setEntity(new FileEntity(file, ContentType.create(mimeType != null ? mimeType : "application/octet-stream")));
		return executeRaw(session, post);
	}

	public boolean responseStatusSuccesfull(HttpResponse response) {
		int status = response.getStatusLine().getStatusCode();
		// Only 2xx counts as success, the same range checkStatus accepts.
		return status >= 200 && status < 300;
	}

	public JSONObject toJSONObject(HttpResponse response) throws IOException, JSONException {
		HttpEntity entity = response.getEntity();
		// The entity is read as UTF-8; executeRaw buffered it, so it can still be read after that
		// response was closed.
		return new JSONObject(entity != null ? EntityUtils.toString(entity, UTF8) : "");
	}

	/** Gguid and eTag of the object in the answer (the caller adds the type). */
	public GwObject toResultObjectData(HttpResponse response) throws IOException, JSONException {
		Header header = response.getFirstHeader("ETag");
		// The header value is unquoted before use and serves only when the body has no _ETAG.
		return toGwObject(toJSONObject(response), header != null ? unquote(header.getValue()) : null);
	}

	private HttpResponse executeRaw(Session session, HttpRequestBase request) throws IOException {
		if (session == null) {
			throw new IllegalStateException("no session");
		}
		// The stored credentials may be null, in which case no Authorization header is set.
		prepare(session, request, session.username, session.password);
		CloseableHttpResponse response = session.client().execute(request);
		try {
			// The entity is buffered in memory before close() in finally releases the connection,
			// so callers can still read the body of the returned response.
			if (response.getEntity() != null) {
				response.setEntity(new BufferedHttpEntity(response.getEntity()));
			}
			return response;
		} finally {
			response.close();
		}
	}

	// =============================================================================================
	// HTTP

	private Session requireSession(int pid) throws NotLoggedInException {
		Session session = getSession(pid);
		// basePath is null until setServer ran, so a session made only by createSession still
		// counts as not logged in.
		if (session == null || session.basePath == null) {
			throw new NotLoggedInException();
		}
		return session;
	}

	private String typeUrl(int pid, String typePath) throws NotLoggedInException {
		return typeUrl(requireSession(pid), typePath);
	}

	/** B/type/{typePath}; typePath may start with "/". */
	private static String typeUrl(Session session, String typePath) {
		// Example: base B with "address/1" or "/address/1" gives B/type/address/1 in both cases.
		return session.basePath + "/type" + (typePath.startsWith("/") ? "" : "/") + typePath;
	}

	private String rawUrl(int pid, String rawPath) throws NotLoggedInException {
		return requireSession(pid).basePath + (rawPath.startsWith("/") ? "" : "/") + rawPath;
	}

	private String get(int pid, String url, QueryParameter[] queryParameters) throws IOException, ServerException {
		Session session = requireSession(pid);
		// The query string from QueryParameter.parse with UTF-8 is appended directly after the
		// URL.
		return send(session, new HttpGet(url + QueryParameter.parse(queryParameters, "UTF-8")), session.username, session.password);
	}

	/** Executes a request and returns the body of a successful answer. */
	private String send(Session session, HttpRequestBase request, String user, String password) throws IOException, ServerException {
		Response response = execute(session, request, user, password);
		// Every non-2xx answer becomes an exception here, so callers only ever see bodies of
		// successful answers.
		checkStatus(response);
		return response.body;
	}

	private Response execute(Session session, HttpRequestBase request, String user, String password) throws IOException, ServerException {
		// Checked before each request: when offline, a ServerException with code
		// no-internet-connection is thrown without touching the network.
		if (!isOnline()) {
			throw new ServerException("no-internet-connection");
		}
		// A URL whose URI has no host part is rejected as MalformedURLException before any
		// connection attempt.
		if (request.getURI().getHost() == null) {
			throw new MalformedURLException("no valid host name in " + request.getURI());
		}
		prepare(session, request, user, password);
		CloseableHttpResponse httpResponse;
		try {
			// HttpClient reports an abort() from another thread as RequestAbortedException, which
			// becomes the app's AbortedRequestException.
			httpResponse = session.client().execute(request);
		} catch (RequestAbortedException e) {
			throw new AbortedRequestException();
		}
		try {
			Response response = new Response();
			response.status = httpResponse.getStatusLine().getStatusCode();
			HttpEntity entity = httpResponse.getEntity();
			// The whole body is read inside the try so close() in finally can release the
			// connection; a missing entity gives an empty array and an empty body string.
			response.bytes = entity != null ? EntityUtils.toByteArray(entity) : new byte[0];
			response.body = new String(response.bytes, UTF8);
			Header eTag = httpResponse.getFirstHeader("ETag");
			// unquote strips a weak marker and the quotes, so W/"abc" is stored as abc, the bare
			// value setIfMatch later sends.
			response.eTag = eTag != null ? unquote(eTag.getValue()) : null;
			return response;
		} finally {
			httpResponse.close();
		}
	}

	private static void prepare(Session session, HttpRequestBase request, String user, String password) {
		// Every request gets the session's timeouts here, as the client is built without a default
		// RequestConfig.
		request.setConfig(session.requestConfig());
		if (user != null) {
			// Example: user "u" with a null password encodes "u:"; NO_WRAP keeps the Base64 text
			// on one line, as a header value needs.
			String credentials = user + ":" + (password != null ? password : "");
			request.setHeader("Authorization", "Basic " + android.util.Base64.encodeToString(credentials.getBytes(UTF8), android.util.Base64.NO_WRAP));
		}
		// The tenant header is omitted for a null or empty client.
		if (session.client != null && session.client.length() > 0) {
			request.setHeader(HEADER_CLIENT, session.client);
		}
	}

	private static void checkStatus(Response response) throws ServerException {
		if (response.status < 200 || response.status >= 300) {
			throw toServerException(response.status, response.body);
		}
	}

	/**
	 * The exception for an error answer: by its code {"error":"..."}, else by its status.
	 */
	static ServerException toServerException(int status, String body) {
		String code = null;
		try {
			// A body that is not a JSON object, such as an HTML error page, leaves code null.
			code = new JSONObject(body).optString("error", null);
		} catch (Exception e) {
			// not a JSON error body: fall back to the status
		}
		// Example: 409 without error code becomes "parellel-editing" and so
		// ParallelEditingException; 500 becomes "unknown" and a plain ServerException.
		if (code == null || code.length() == 0) {
			code = status == 401 ? "invalid-credential"
					: status == 412 || status == 409 ? "parellel-editing"
					: status == 404 ? "not-found"
					: status == 400 ? "bad-request"
					: status == 403 ? "access-denied"
					: "unknown";
		}
		// Codes are compared exactly as the server sends them, case included.
		if (code.equals("invalid-credential")) {
			return new InvalidCredentialException();
		} else if (code.equals("invalid-licence")) {
			return new InvalidLicenceException();
		} else if (code.equals("low-server-version")) {
			return new LowServerVersionException();
		} else if (code.equals("lowe-than-min-supported-server-version")) {
			return new LowerThanMinSupportedServerVersionException();
		} else if (code.equals("parellel-editing")) {
			return new ParallelEditingException();
		} else if (code.equals("no-change-owner-permission")) {
			return new NoChangeOwnerPermissionException();
		} else if (code.equals("no-writing-permission")) {
			return new NoWritingPermissionException();
		} else if (code.equals("not-logged-in")) {
			return new NotLoggedInException();
		} else if (code.equals("aborted-request")) {
			return new AbortedRequestException();
		}
		// Any other code, including "not-found", "bad-request", "access-denied" and "unknown",
		// becomes a plain ServerException carrying that code.
		return new ServerException(code);
	}

	private static GwObject toGwObject(JSONObject object, String headerETag) throws JSONException {
		// Answers come either wrapped as objectType plus a "fields" object or flat; both shapes
		// are read the same way here.
		JSONObject fields = object.optJSONObject("fields");
		if (fields == null) {
			fields = object;
		}
		// An _ETAG field in the body wins over the header value.
		String eTag = fields.has("_ETAG") ? fields.getString("_ETAG") : headerETag;
		String type = object.optString("objectType", null);
		// getString throws JSONException when GGUID is missing; an absent objectType leaves the
		// type null.
		return new GwObject(new Gguid(fields.getString("GGUID")), type != null ? ObjectType.fromString(type) : null, eTag);
	}

	private static void setIfMatch(HttpRequestBase request, String eTag) {
		if (eTag != null && eTag.length() > 0) {
			request.setHeader("If-Match", eTag);
		}
	}

	private static StringEntity jsonEntity(JSONObject json) {
		// Sent as application/json; ContentType.APPLICATION_JSON declares UTF-8 as charset.
		return new StringEntity(json.toString(), ContentType.APPLICATION_JSON);
	}

	private static String unquote(String eTag) {
		// Example: W/"1a2" becomes "1a2" and then 1a2; a value without quotes comes back as it is.
		String value = eTag.startsWith("W/") ? eTag.substring(2) : eTag;
		if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
			value = value.substring(1, value.length() - 1);
		}
		return value;
	}

	private static String encode(String value) {
		try {
			// URLEncoder encodes for forms and writes spaces as "+"; replacing them with %20 makes
			// the result usable in paths, so "a b/c" becomes a%20b%2Fc.
			return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return value;
		}
	}

	/**
	 * The platform's SSL socket factory, or with untrusted one that accepts every certificate.
	 */
	private static SSLSocketFactory sslSocketFactory(boolean untrusted) {
		if (!untrusted) {
			return (SSLSocketFactory) SSLSocketFactory.getDefault();
		}
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			context.init(null, new TrustManager[] { new X509TrustManager() {
				@Override
				public void checkClientTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public void checkServerTrusted(X509Certificate[] chain, String authType) {
				}

				@Override
				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			return context.getSocketFactory();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Connects sockets for HttpClient: plain, or layered with TLS when an SSL socket factory is
	 * given, then checking the host name against the certificate when verifyHost. A refused
	 * certificate or host name fails as SSLException / SSLPeerUnverifiedException, a connect
	 * timeout as ConnectTimeoutException.
	 */
	private static final class Sockets implements LayeredConnectionSocketFactory {
		/**
		 * Null for the plain http registration, in which case connectSocket returns the bare
		 * connected socket.
		 */
		private final SSLSocketFactory ssl;
		private final boolean verifyHost;

		Sockets(SSLSocketFactory ssl, boolean verifyHost) {
			this.ssl = ssl;
			this.verifyHost = verifyHost;
		}

		@Override
		public Socket createSocket(HttpContext context) throws IOException {
			return new Socket();
		}

		@Override
		public Socket connectSocket(int connectTimeout, Socket socket, HttpHost host, InetSocketAddress remoteAddress, InetSocketAddress localAddress,
				HttpContext context) throws IOException {
			// HttpClient may pass a socket from createSocket or null; a missing one is created
			// here.
			Socket sock = socket != null ? socket : createSocket(context);
			if (localAddress != null) {
				sock.bind(localAddress);
			}
			try {
				sock.connect(remoteAddress, connectTimeout);
			} catch (SocketTimeoutException e) {
				// The socket is closed on every connect failure; a timeout is rethrown as
				// HttpClient's ConnectTimeoutException naming the host.
				sock.close();
				throw new ConnectTimeoutException("Connect to " + host.toHostString() + " timed out");
			} catch (IOException e) {
				sock.close();
				throw e;
			}
			if (ssl == null) {
				return sock;
			}
			// The host name rather than the resolved address is passed on, because the host name
			// check in createLayeredSocket compares against it.
			return createLayeredSocket(sock, host.getHostName(), remoteAddress.getPort(), context);
		}

		@Override
		public Socket createLayeredSocket(Socket socket, String target, int port, HttpContext context) throws IOException {
			// autoClose is true, so closing the SSL socket also closes the plain socket beneath
			// it.
			SSLSocket sslSocket = (SSLSocket) ssl.createSocket(socket, target, port, true);
			try {
				// The handshake is started here so certificate failures surface while connecting
				// rather than on the first read.
				sslSocket.startHandshake();
				// The platform's default HostnameVerifier checks the name against the negotiated
				// session; verifyHost is false for the http registration.
				if (verifyHost && !HttpsURLConnection.getDefaultHostnameVerifier().verify(target, sslSocket.getSession())) {
					throw new SSLPeerUnverifiedException("Host name '" + target + "' does not match the certificate");
				}
			} catch (IOException e) {
				// The SSL socket is closed on any failure, which through autoClose also closes the
				// underlying socket.
				sslSocket.close();
				throw e;
			}
			return sslSocket;
		}
	}

	/** Status, body and eTag of an answer, read in full. */
	private static class Response {
		int status;
		/**
		 * The raw body: image downloads decode these bytes, while text callers use body, the same
		 * bytes decoded as UTF-8.
		 */
		byte[] bytes;
		String body;
		String eTag;
	}

	// =============================================================================================
	// Nested types

	/**
	 * Server, user and settings of one client of the server.
	 */
	public static class Session {
		private String host;
		/**
		 * -1 leaves the port out of the base path, as setServer builds it.
		 */
		private int port = -1;
		private String path;
		private String client;
		private int serverId = -1;
		private int accountId = -1;
		/**
		 * Built by setServer from host, port and path; setBasePath and setHost can overwrite their
		 * parts independently of each other.
		 */
		private String basePath;

		/**
		 * Null until login succeeds; prepare sends no Authorization header while it is null.
		 */
		private String username;
		private String password;
		/**
		 * Compared with httpClientUntrusted in client() to decide whether the pooled client must
		 * be rebuilt.
		 */
		private boolean connectToUntrustedServer;

		private Gguid gguid = Gguid.nullGguid;
		private String gguidOfAddressRecord;
		private String displayName;
		private String domainName;
		private String emailAddress;
		private String description;
		private String serverVersion;

		/**
		 * Kept above zero by setRowsPerPage.
		 */
		private int rowsPerPage = 50;
		/**
		 * Milliseconds, used by requestConfig for connecting, reading and waiting for a pooled
		 * connection alike.
		 */
		private int connectionTimeout = 60000;
		private Gguid semesterGguid;

		private boolean tasksInCockpit;
		private boolean onlyUnfinishedTasksInCockpit;
		private boolean finishedButOpenTasksInCockpit;
		private boolean jobsInCockpit;
		private boolean opportunitiesInCockpit;
		private boolean phonecallsInCockpit;

		private CloseableHttpClient httpClient;
		/**
		 * Records the setting the current httpClient was built with.
		 */
		private boolean httpClientUntrusted;

		/**
		 * The HTTP client for the session's trust setting. Its sockets come from
		 * {@link Sockets}: the platform's org.apache.http.conn.ssl classes (older ones, ahead of the
		 * library's on the class path) make HttpClient's own SSL socket factory unusable.
		 */
		synchronized CloseableHttpClient client() {
			// A changed setting rebuilds the client; the old one is closed first, which also shuts
			// down its connection pool.
			if (httpClient == null || httpClientUntrusted != connectToUntrustedServer) {
				if (httpClient != null) {
					try {
						httpClient.close();
					} catch (IOException e) {
						XrmLogger.logger().e("http client close: " + e);
					}
				}
				Registry<ConnectionSocketFactory> registry = RegistryBuilder.<ConnectionSocketFactory> create()
						.register("http", new Sockets(null, false))
						.register("https", new Sockets(sslSocketFactory(connectToUntrustedServer), !connectToUntrustedServer))
						.build();
				PoolingHttpClientConnectionManager manager = new PoolingHttpClientConnectionManager(registry);
				// At most 20 pooled connections in total and 10 to any one route.
				manager.setMaxTotal(20);
				manager.setDefaultMaxPerRoute(10);
				// Cookie management is off, so every request authenticates with the Basic header
				// alone.
				httpClient = HttpClients.custom().setConnectionManager(manager).disableCookieManagement().build();
				httpClientUntrusted = connectToUntrustedServer;
			}
			return httpClient;
		}

		/** Timeouts of every request (set per request, so HttpClient reads no legacy params). */
		RequestConfig requestConfig() {
			// Example: the default 60000 gives 60 s to connect, 60 s of silence while reading and
			// 60 s to obtain a pooled connection.
			return RequestConfig.custom().setConnectTimeout(connectionTimeout).setSocketTimeout(connectionTimeout)
					.setConnectionRequestTimeout(connectionTimeout).build();
		}

		public int getAccountId() {
			return accountId;
		}

		public void setAccountId(int accountId) {
			this.accountId = accountId;
		}

		/** The local server row id; -1 until setServer. */
		public int getServerId() {
			return serverId;
		}

		/** The host with protocol, e.g. "https://crm.example". */
		public String getHost() {
			return host;
		}

		public void setHost(String host) {
			this.host = host;
		}

		/** The base URL of every request, with protocol. */
		public String getBasePath() {
			return basePath;
		}

		public void setBasePath(String basePath) {
			this.basePath = basePath;
		}

		public int getRowsPerPage() {
			return rowsPerPage;
		}

		/** Values below 1 are ignored (callers divide by it). */
		public void setRowsPerPage(int rowsPerPage) {
			if (rowsPerPage > 0) {
				this.rowsPerPage = rowsPerPage;
			}
		}

		public int getConnectionTimeout() {
			return connectionTimeout;
		}

		/**
		 * Takes effect with the next request, since requestConfig() is built anew for each one.
		 */
		public void setConnectionTimeout(int connectionTimeout) {
			this.connectionTimeout = connectionTimeout;
		}

		/** The logged-in user; the null gguid before login. */
		public Gguid getGGUID() {
			return gguid;
		}

		public String getGguidOfAddressRecord() {
			return gguidOfAddressRecord;
		}

		public String getDisplayName() {
			return displayName;
		}

		public String getDomainName() {
			return domainName;
		}

		public String getEmailAddress() {
			return emailAddress;
		}

		public String getDescription() {
			return description;
		}

		/** One row, column serverVersion. */
		public Cursor getServerVersion() {
			// Wraps the version in a single-row cursor; the value is null before login.
			MatrixCursor cursor = new MatrixCursor(new String[] { "serverVersion" });
			cursor.addRow(new Object[] { serverVersion });
			return cursor;
		}

		public Gguid getSemesterGguid() {
			return semesterGguid;
		}

		public void setSemesterGguid(Gguid semesterGguid) {
			this.semesterGguid = semesterGguid;
		}

		public boolean getTasksInCockpit() {
			return tasksInCockpit;
		}

		public void setTasksInCockpit(boolean tasksInCockpit) {
			this.tasksInCockpit = tasksInCockpit;
		}

		public boolean getOnlyUnfinishedTasksInCockpit() {
			return onlyUnfinishedTasksInCockpit;
		}

		public void setOnlyUnfinishedTasksInCockpit(boolean onlyUnfinishedTasksInCockpit) {
			this.onlyUnfinishedTasksInCockpit = onlyUnfinishedTasksInCockpit;
		}

		public boolean getFinishedButOpenTasksInCockpit() {
			return finishedButOpenTasksInCockpit;
		}

		public void setFinishedButOpenTasksInCockpit(boolean finishedButOpenTasksInCockpit) {
			this.finishedButOpenTasksInCockpit = finishedButOpenTasksInCockpit;
		}

		public boolean getJobsInCockpit() {
			return jobsInCockpit;
		}

		public void setJobsInCockpit(boolean jobsInCockpit) {
			this.jobsInCockpit = jobsInCockpit;
		}

		public boolean getOpportunitiesInCockpit() {
			return opportunitiesInCockpit;
		}

		public void setOpportunitiesInCockpit(boolean opportunitiesInCockpit) {
			this.opportunitiesInCockpit = opportunitiesInCockpit;
		}

		public boolean getPhonecallsInCockpit() {
			return phonecallsInCockpit;
		}

		public void setPhonecallsInCockpit(boolean phonecallsInCockpit) {
			this.phonecallsInCockpit = phonecallsInCockpit;
		}
	}

	/**
	 * The answer to a contact picture upload: the contact's new eTag, or null.
	 */
	public static class ContactImageResponse {
		public String etag;
	}

	/**
	 * Downloads one contact picture: execute(addressGguid, pid). getImageBitmap reads its result;
	 * cancelling it makes getImageBitmap answer null.
	 */
	public static class DownloadImagesTask extends AsyncTask<Object, Integer, Object> {
		/**
		 * Written on the worker thread and read by the thread waiting in getImageBitmap; volatile
		 * makes the written values visible there.
		 */
		volatile Bitmap bitmap;
		volatile Exception error;
		volatile boolean outOfMemory;

		@Override
		protected Object doInBackground(Object... params) {
			try {
				// params are (addressGguid, pid) as passed by getImageBitmap; another order fails
				// with a ClassCastException that is stored as error.
				bitmap = getInstance().downloadImage((Integer) params[1], (String) params[0], this);
			} catch (OutOfMemoryError e) {
				// An OutOfMemoryError from a large picture is recorded as a flag instead of ending
				// the worker.
				outOfMemory = true;
			} catch (Exception e) {
				error = e;
			}
			return bitmap;
		}
	}

	/**
	 * Downloads a file into FileCache and reports to its DownloadEventListener on the UI thread:
	 * onBegin(id), onUpdate(percent) for each percent reached, then onFinished(file, id),
	 * onError(exception, id) or onCancel(). execute(id, fileExtension, name[, parentType]) with the
	 * cache type given to the constructor:
	 * 1 document (id = document gguid), 2 report (id = report view id), 3 generated report
	 * (id = "parentGguid/templateGguid", parentType = the parent's object type),
	 * 5 e-mail source (id = e-mail gguid).
	 */
	public static class DownloadTask extends AsyncTask<String, Integer, File> {
		/**
		 * Progress value that stands for onBegin; published percentages run from 1 to 100, so it
		 * cannot collide with them.
		 */
		private static final int BEGIN = -1;

		private final Context context;
		private final int cacheType;
		private final int pid;
		private DownloadEventListener listener;
		/**
		 * Set on the worker in doInBackground and read on the UI thread in onProgressUpdate and
		 * onPostExecute, hence volatile.
		 */
		private volatile String id;
		private volatile String mimeType;
		private volatile File file;
		private volatile Exception error;

		public DownloadTask(Context context, int cacheType) {
			this.context = context;
			this.cacheType = cacheType;
			// The pid is captured at construction on the caller's thread; on the pool thread
			// running doInBackground getCallingPid would give this process's own pid.
			this.pid = Binder.getCallingPid();
		}

		public void setDownloadEventListener(DownloadEventListener listener) {
			this.listener = listener;
		}

		/** The MIME type the server gave the file; null before the download. */
		public String getMimeType() {
			return mimeType;
		}

		/** The downloaded file; null before the download ends. */
		public File getFile() {
			return file;
		}

		@Override
		protected File doInBackground(String... params) {
			id = params[0];
			// Published before any network access, so onBegin(id) reaches the listener even when
			// the request later fails.
			publishProgress(BEGIN);
			File target = null;
			try {
				ServerCalls serverCalls = getInstance();
				Session session = serverCalls.requireSession(pid);
				// A missing extension is taken from the answer below; a missing or empty name
				// becomes "file".
				String extension = params.length > 1 ? params[1] : "";
				String name = params.length > 2 && params[2] != null && params[2].length() > 0 ? params[2] : "file";
				String url;
				// The FileCache type chooses the server path; any type not listed falls back to
				// the document download.
				switch (cacheType) {
				case FileCache.TYPE_REPORT:
					url = typeUrl(session, "report/view/" + id + "/list");
					break;
				case FileCache.TYPE_GENERATED_REPORT:
					// Example: id "P/T" with parentType "address" gives B/type/address/P/report/T;
					// an id without "/" or a missing fourth parameter throws
					// ArrayIndexOutOfBoundsException, delivered through onError.
					String[] parentAndTemplate = id.split("/");
					url = typeUrl(session, params[3] + "/" + parentAndTemplate[0] + "/report/" + parentAndTemplate[1]);
					break;
				case FileCache.TYPE_EMAIL_ATTACHMENT:
					url = typeUrl(session, "emailstore/" + id + "/file");
					break;
				case FileCache.TYPE_DOCUMENT:
				default:
					url = typeUrl(session, "document/" + id + "/file");
					break;
				}

				// The same offline check as execute, repeated here because this path streams the
				// entity instead of using execute.
				if (!serverCalls.isOnline()) {
					throw new ServerException("no-internet-connection");
				}
				HttpGet get = new HttpGet(url);
				// prepare is the enclosing class's static helper and applies credentials, tenant
				// header and timeouts as for every other call.
				prepare(session, get, session.username, session.password);
				CloseableHttpResponse response = session.client().execute(get);
				try {
					int status = response.getStatusLine().getStatusCode();
					HttpEntity entity = response.getEntity();
					if (status < 200 || status >= 300) {
						// Error answers are read as text and mapped by toServerException as send
						// does, and then reach onError.
						throw toServerException(status, entity != null ? EntityUtils.toString(entity, UTF8) : "");
					}
					ContentType contentType = entity != null ? ContentType.get(entity) : null;
					mimeType = contentType != null ? contentType.getMimeType() : null;
					// The extension comes from the caller, else from the Content-Disposition file
					// name, else from the MIME type; the MIME type is guessed from the extension
					// only when the server sent none.
					if (extension == null || extension.length() == 0) {
						extension = extensionOf(response.getFirstHeader("Content-Disposition"));
					}
					if ((extension == null || extension.length() == 0) && mimeType != null) {
						extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
					}
					if (mimeType == null && extension != null) {
						mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
					}
					// Example: name "Offer 1" with extension "pdf" gives "Offer 1.pdf"; without
					// extension the name stays bare.
					String fileName = safeName(name) + (extension != null && extension.length() > 0 ? "." + extension : "");
					// The id is sanitised too, because a generated report's id "parent/template"
					// contains a slash.
					target = FileCache.getFile(cacheType, safeName(id), fileName);

					// getContentLength is -1 when the length is unknown, and then no percentages
					// are published at all.
					long length = entity != null ? entity.getContentLength() : 0;
					InputStream in = entity != null ? entity.getContent() : null;
					OutputStream out = new FileOutputStream(target);
					try {
						if (in != null) {
							byte[] buffer = new byte[8192];
							long done = 0;
							int percent = 0;
							int n;
							// Cancellation is checked once per 8 KiB block; abort() ends the HTTP
							// exchange so the rest of the body is not read.
							while ((n = in.read(buffer)) != -1) {
								if (isCancelled()) {
									get.abort();
									break;
								}
								out.write(buffer, 0, n);
								done += n;
								if (length > 0) {
									// Example: 300 of 1000 bytes gives 30; the inner loop
									// publishes every step from the last value, so a jump from 0
									// to 30 sends 1, 2, up to 30.
									int now = (int) Math.min(100, done * 100 / length);
									while (percent < now) {
										percent++;
										publishProgress(percent);
									}
								}
							}
						}
					} finally {
						// Both streams are closed even on failure; the response is closed after
						// them in the outer finally.
						out.close();
						if (in != null) {
							in.close();
						}
					}
				} finally {
					response.close();
				}
				// A cancelled download leaves no partial file and returns null; AsyncTask then
				// calls onCancelled instead of onPostExecute.
				if (isCancelled()) {
					target.delete();
					return null;
				}
				file = target;
				return target;
			} catch (Exception e) {
				// On failure a partially written file is deleted; the error is kept for
				// onPostExecute to hand to onError.
				if (target != null && !isCancelled()) {
					target.delete();
				}
				error = e;
				return null;
			}
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			// Progress without a listener is dropped, so the listener has to be set before execute
			// to be sure of seeing onBegin.
			if (listener == null) {
				return;
			}
			for (Integer value : values) {
				// value == BEGIN unboxes value and compares numbers, not references.
				if (value == BEGIN) {
					listener.onBegin(id);
				} else {
					listener.onUpdate(value);
				}
			}
		}

		@Override
		protected void onPostExecute(File result) {
			if (listener == null) {
				return;
			}
			// On failure the result is null and onError gets the stored exception with the id;
			// otherwise onFinished gets the file.
			if (error != null) {
				listener.onError(error, id);
			} else {
				listener.onFinished(result, id);
			}
		}

		@Override
		protected void onCancelled() {
			// Called on the UI thread after a cancel instead of onPostExecute, so neither
			// onFinished nor onError is called for that download.
			if (listener != null) {
				listener.onCancel();
			}
		}

		private static String extensionOf(Header contentDisposition) {
			if (contentDisposition == null) {
				return null;
			}
			// Matches filename= and filename*=, quoted or not; attachment; filename="a.b.pdf"
			// gives "a.b.pdf" and so "pdf", and a charset prefix before the name does not change
			// the extension.
			Matcher matcher = Pattern.compile("filename\\*?=\"?([^\";]*)\"?").matcher(contentDisposition.getValue());
			if (matcher.find()) {
				String fileName = matcher.group(1);
				int dot = fileName.lastIndexOf('.');
				// A name without a dot or ending with one gives no extension.
				if (dot >= 0 && dot < fileName.length() - 1) {
					return fileName.substring(dot + 1);
				}
			}
			return null;
		}

		/** A name usable as a file or folder name. */
		private static String safeName(String name) {
			// Replaces backslash, slash, colon, asterisk, question mark, quote, angle brackets,
			// bar and control characters with "_", so "a/b:c" becomes "a_b_c".
			return name.replaceAll("[\\\\/:*?\"<>|\\x00-\\x1f]", "_");
		}
	}
}
