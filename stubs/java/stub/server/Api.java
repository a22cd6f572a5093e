// Stand-in for the CRM server: not the real product. Routes of the stand-in CRM server.
package stub.server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import stub.server.Store.Link;
import stub.server.Store.Permission;
import stub.server.Store.Record;
import stub.server.Store.TypeInfo;
import stub.server.Store.User;

/** Every route under /genesisrest.svc (see the design notes, server-protocol.md §2). */
final class Api implements HttpHandler {

	static final String BASE = "/genesisrest.svc";
	private static final Gson GSON = new Gson();
	private static final Set<String> OWNER_ROLES = new HashSet<>(Arrays.asList("PERSON_IN_CHARGE", "PHC_USER", ""));

	/** An error answer: {"error": code, "message": ...}. */
	static final class Fail extends RuntimeException {
		final int status;
		final String code;

		Fail(int status, String code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private static final class Reply {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] body = new byte[0];
		final Map<String, String> headers = new LinkedHashMap<>();

		static Reply json(int status, JsonElement e) {
			Reply r = new Reply();
			r.status = status;
			r.body = GSON.toJson(e).getBytes(StandardCharsets.UTF_8);
			return r;
		}

		static Reply bytes(String type, byte[] body) {
			Reply r = new Reply();
			r.type = type;
			r.body = body;
			return r;
		}
	}

	private static final class Request {
		String method;
		List<String> segs;
		final Map<String, String> params = new LinkedHashMap<>();
		byte[] body;
		HttpExchange ex;
		User user;

		String param(String name) {
			String v = params.get(name);
			return v == null || v.isEmpty() ? null : v;
		}

		JsonObject json() {
			JsonElement e = JsonParser.parseString(new String(body, StandardCharsets.UTF_8));
			if (!e.isJsonObject())
				throw new Fail(400, "bad-request", "JSON object expected");
			return e.getAsJsonObject();
		}

		String header(String name) {
			return ex.getRequestHeaders().getFirst(name);
		}
	}

	private final Store store;
	private final CrmServer server;

	Api(Store store, CrmServer server) {
		this.store = store;
		this.server = server;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			Request q = new Request();
			q.ex = ex;
			q.method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			q.body = ex.getRequestBody().readAllBytes();
			String raw = ex.getRequestURI().getRawQuery();
			if (raw != null)
				for (String p : raw.split("&")) {
					int i = p.indexOf('=');
					String name = i < 0 ? p : p.substring(0, i);
					q.params.put(URLDecoder.decode(name, StandardCharsets.UTF_8).toLowerCase(Locale.ROOT), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), StandardCharsets.UTF_8));
				}
			String path = ex.getRequestURI().getPath();
			if (!path.equals(BASE) && !path.startsWith(BASE + "/"))
				throw new Fail(404, "not-found", "no such path");
			q.segs = new ArrayList<>(Arrays.asList(path.substring(BASE.length()).split("/", -1)));
			while (!q.segs.isEmpty() && q.segs.get(q.segs.size() - 1).isEmpty())
				q.segs.remove(q.segs.size() - 1);
			if (!q.segs.isEmpty())
				q.segs.remove(0);
			synchronized (store) {
				r = route(q);
			}
		} catch (Fail f) {
			r = error(f.status, f.code, f.getMessage());
		} catch (JsonParseException | IllegalArgumentException | IllegalStateException | ClassCastException | UnsupportedOperationException e) {
			r = error(400, "bad-request", String.valueOf(e.getMessage()));
		} catch (RuntimeException e) {
			e.printStackTrace();
			r = error(500, "unknown", String.valueOf(e));
		}
		server.answered(ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + r.status);
		if (server.log)
			System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + r.status);
		ex.getResponseHeaders().set("Content-Type", r.type);
		for (Map.Entry<String, String> h : r.headers.entrySet())
			ex.getResponseHeaders().set(h.getKey(), h.getValue());
		boolean noBody = r.status == 204 || r.body.length == 0;
		ex.sendResponseHeaders(r.status, noBody ? -1 : r.body.length);
		if (!noBody)
			try (OutputStream os = ex.getResponseBody()) {
				os.write(r.body);
			}
		ex.close();
	}

	private static Reply error(int status, String code, String message) {
		JsonObject o = new JsonObject();
		o.addProperty("error", code);
		o.addProperty("message", message);
		return Reply.json(status, o);
	}

	private static Fail notFound(String what) {
		return new Fail(404, "not-found", what + " not found");
	}

	private static void method(Request q, String... allowed) {
		if (!Arrays.asList(allowed).contains(q.method))
			throw new Fail(405, "bad-request", q.method + " not allowed here");
	}

	// === routing ===

	private Reply route(Request q) {
		String first = q.segs.isEmpty() ? "" : q.segs.get(0).toLowerCase(Locale.ROOT);
		if (first.equals("version")) {
			JsonObject o = new JsonObject();
			o.addProperty("serverVersion", server.serverVersion());
			return Reply.json(200, o);
		}
		if (first.equals("login")) {
			method(q, "POST");
			return login(q);
		}
		q.user = authenticate(q.header("Authorization"), q.header("X-Client"));
		List<String> rest = q.segs.subList(1, q.segs.size());
		switch (first) {
		case "accessrights":
			return accessRights(q.user);
		case "user":
		case "group":
		case "resource":
			return ugr(q, first, rest);
		case "link":
			return link(q);
		case "query":
			method(q, "POST");
			return query(q);
		case "licence":
			throw new Fail(403, "invalid-licence", "not licensed");
		case "type":
			List<String> t = new ArrayList<>(rest);
			while (!t.isEmpty() && t.get(0).isEmpty())
				t.remove(0);
			return type(q, t);
		default:
			throw notFound("route");
		}
	}

	private Reply type(Request q, List<String> s) {
		if (s.isEmpty())
			throw notFound("type");
		if (s.size() == 1 && s.get(0).equalsIgnoreCase("description")) {
			JsonObject o = new JsonObject();
			for (TypeInfo t : store.types.values())
				o.add(t.text, description(t, q.user));
			return Reply.json(200, o);
		}
		TypeInfo t = store.type(s.get(0));
		if (t == null)
			throw notFound("type " + s.get(0));
		if (s.size() == 1) {
			method(q, "GET", "POST");
			if (q.method.equals("POST"))
				return created(create(q.user, t, q.json(), null));
			return list(q, t, null, null);
		}
		String second = s.get(1);
		if (s.size() >= 3 && second.isEmpty() && s.get(2).equalsIgnoreCase("saveandreturnsyncrecord"))
			throw new Fail(403, "invalid-licence", "sync records need the Exchange sync licence");
		if (!Json.isGguid(second))
			return typeKeyword(q, t, second.toLowerCase(Locale.ROOT), s.subList(2, s.size()));
		Record r = visible(q.user, t, second);
		if (s.size() == 2)
			return record(q, r);
		String sub = s.get(2).toLowerCase(Locale.ROOT);
		List<String> tail = s.subList(3, s.size());
		switch (sub) {
		case "file":
			method(q, "GET");
			return file(r);
		case "image":
			return image(q, r);
		case "permission":
			return permissions(r);
		case "participant":
			return participants(q, r, tail);
		case "dossier":
			return dossier(q, r, tail);
		case "dependenttype":
			return dependent(q, r, tail);
		case "syncrecordpermissions":
			throw new Fail(403, "invalid-licence", "sync records need the Exchange sync licence");
		default:
			throw notFound(sub);
		}
	}

	private Reply typeKeyword(Request q, TypeInfo t, String keyword, List<String> tail) {
		switch (keyword) {
		case "description":
			return Reply.json(200, description(t, q.user));
		case "schema":
			return Reply.json(200, schema(t));
		case "mobileappstypedefinition":
		case "mobileappsadditionalfields":
			String groups = t.additionalFields == null ? "" : t.additionalFields;
			return Reply.bytes("text/xml; charset=utf-8", ("<?xml version=\"1.0\" encoding=\"utf-8\"?><TypeDefinitions><AdditionalFields>" + groups
					+ "</AdditionalFields></TypeDefinitions>").getBytes(StandardCharsets.UTF_8));
		case "syncinfo":
			throw new Fail(403, "invalid-licence", "not licensed");
		case "view":
			if (tail.isEmpty())
				return views(q.user, t);
			for (String[] v : t.views)
				if (v[0].equalsIgnoreCase(Json.gguid(tail.get(0))))
					return list(q, t, null, v[2]);
			throw notFound("view");
		case "file":
			method(q, "POST");
			return upload(q, t);
		case "calculate":
			method(q, "POST");
			return calculate(q.json());
		case "template":
			return template(q, t, tail);
		default:
			throw notFound(keyword);
		}
	}

	// === session and meta ===

	private User authenticate(String authorization, String client) {
		if (authorization == null || !authorization.regionMatches(true, 0, "Basic ", 0, 6))
			throw new Fail(401, "invalid-credential", "credentials missing");
		String up;
		try {
			up = new String(Base64.getDecoder().decode(authorization.substring(6).trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new Fail(401, "invalid-credential", "bad credentials");
		}
		int i = up.indexOf(':');
		return check(i < 0 ? up : up.substring(0, i), i < 0 ? "" : up.substring(i + 1), client);
	}

	/** The user with this name and password; a non-empty tenant must be the user's. */
	private User check(String username, String password, String client) {
		User u = store.user(username);
		if (u == null || !u.password.equals(password) || client != null && !client.isEmpty() && !client.equalsIgnoreCase(u.client))
			throw new Fail(401, "invalid-credential", "invalid user, password or tenant");
		return u;
	}

	private Reply login(Request q) {
		JsonObject b = q.json();
		User u = check(Json.strCI(b, "username"), String.valueOf(Json.strCI(b, "password")), Json.strCI(b, "client") != null ? Json.strCI(b, "client") : q.header("X-Client"));
		JsonObject o = new JsonObject();
		for (String k : new String[] { "GGUID", "DISPLAYNAME", "DOMAINNAME", "EMAILADDRESS", "DESCRIPTION", "GGUIDOFADDRESSRECORD" })
			if (u.fields.has(k))
				o.add(k, u.fields.get(k));
		o.addProperty("serverVersion", server.serverVersion());
		return Reply.json(200, o);
	}

	private Reply accessRights(User u) {
		JsonArray a = new JsonArray();
		for (Map.Entry<String, Integer> e : u.rights.entrySet()) {
			JsonObject o = new JsonObject();
			o.addProperty("DataObject", e.getKey());
			o.addProperty("Permission", e.getValue());
			a.add(o);
		}
		return Reply.json(200, a);
	}

	private Reply ugr(Request q, String kind, List<String> rest) {
		method(q, "GET");
		Map<String, ? extends Object> m = kind.equals("user") ? store.users : kind.equals("group") ? store.groups : store.resources;
		if (rest.size() == 1 && rest.get(0).equalsIgnoreCase("full")) {
			JsonArray a = new JsonArray();
			for (Object x : m.values())
				a.add(ugrEntry(x));
			return Reply.json(200, a);
		}
		if (rest.size() == 1 && m.containsKey(Json.gguid(rest.get(0))))
			return Reply.json(200, ugrEntry(m.get(Json.gguid(rest.get(0)))));
		throw notFound(kind);
	}

	private static JsonObject ugrEntry(Object x) {
		JsonObject o = new JsonObject();
		if (x instanceof User) {
			o.add("fields", ((User) x).fields.deepCopy());
		} else {
			Store.Group g = (Store.Group) x;
			o.add("fields", g.fields.deepCopy());
			if (!g.members.isEmpty())
				o.add("members", GSON.toJsonTree(g.members));
		}
		return o;
	}

	private JsonObject description(TypeInfo t, User u) {
		JsonObject o = new JsonObject();
		o.addProperty("isUserSensitive", false);
		o.addProperty("dataObjectTypePermission", right(u, t.name));
		if (t.searchTitle != null) {
			o.addProperty("searchFieldsString", t.searchTitle);
			o.addProperty("searchFieldsTitle", t.searchTitle);
		}
		JsonObject p = new JsonObject();
		p.add("parentObjectTypes", GSON.toJsonTree(t.parents));
		o.add("primaryLinkParents", p);
		return o;
	}

	private JsonObject schema(TypeInfo t) {
		JsonObject fields = new JsonObject();
		for (String f : t.fields) {
			String type = store.fieldType(f);
			JsonObject o = new JsonObject();
			o.addProperty("name", f);
			o.addProperty("displayname", store.displayNames.has(f) ? Json.str(store.displayNames, f) : f.charAt(0) + f.substring(1).toLowerCase(Locale.ROOT).replace('_', ' '));
			o.addProperty("type", type);
			o.addProperty("maxLength", type.startsWith("STRING") ? 255 : 0);
			boolean decimal = type.equals("DECIMAL") || type.equals("CURRENCY") || type.equals("DOUBLE");
			o.addProperty("precision", decimal ? 18 : type.equals("INT") ? 10 : 0);
			o.addProperty("scale", type.equals("CURRENCY") ? 4 : decimal ? 2 : 0);
			o.addProperty("cardinality", "ZERO_TO_ONE");
			if (store.suggestions.has(f)) {
				o.add("suggestedValues", store.suggestions.get(f));
				o.addProperty("customValueAllowed", true);
			}
			fields.add(f, o);
		}
		JsonObject props = new JsonObject();
		props.add("fields", fields);
		JsonObject o = new JsonObject();
		o.add("properties", props);
		return o;
	}

	private Reply views(User u, TypeInfo t) {
		need(right(u, t.name) > 0, "access-denied");
		JsonArray a = new JsonArray();
		for (String[] v : t.views) {
			JsonObject o = new JsonObject();
			o.addProperty("VIEWID", v[0]);
			o.addProperty("VIEWNAME", v[1]);
			o.addProperty("VIEWURI", t.name + "/view/" + v[0]);
			o.addProperty("VIEWTYPE", t.text);
			o.addProperty("PUBLICVIEW", true);
			o.addProperty("DELETABLE", false);
			o.addProperty("SYSTEMDEFAULT", a.size() == 0);
			a.add(o);
		}
		return Reply.json(200, a);
	}

	// === rights ===

	private static int right(User u, String type) {
		return u.rights.getOrDefault(type, 0);
	}

	private static void need(boolean ok, String code) {
		if (!ok)
			throw new Fail(403, code, code);
	}

	/** The user's right on the record: its own entries (or its groups'), owner = full, else the foreign right; capped by the type right. */
	int objectRight(User u, Record r) {
		int typeRight = right(u, r.type);
		TypeInfo t = store.type(r.type);
		if (t.parentType != null) {
			Record parent = store.get(t.parentType, r.get(t.parentField));
			return parent == null ? 0 : Math.min(typeRight, objectRight(u, parent));
		}
		int own = u.gguid.equals(r.owner) ? 65535 : r.foreignRight > 0 ? r.foreignRight : r.foreignRight == 0 ? 1 : 0;
		List<String> ids = store.identities(u);
		for (Permission p : r.permissions)
			if (ids.contains(p.owner))
				own = Math.max(own, p.right);
		return Math.min(typeRight, own);
	}

	private Record visible(User u, TypeInfo t, String gguid) {
		Record r = store.get(t.name, gguid);
		if (r == null)
			throw notFound(t.name + " " + gguid);
		need(objectRight(u, r) > 0, "access-denied");
		return r;
	}

	private static void ifMatch(Request q, Record r) {
		String m = q.header("If-Match");
		if (m == null || m.trim().equals("*") || m.trim().isEmpty())
			return;
		if (!m.replace("W/", "").replace("\"", "").trim().equals(String.valueOf(r.etag)))
			throw new Fail(412, "parellel-editing", "the record was changed meanwhile (eTag " + r.etag + ")");
	}

	// === objects ===

	private JsonObject out(Record r, User u, Set<String> only) {
		JsonObject f = new JsonObject();
		f.addProperty("GGUID", r.gguid);
		for (Map.Entry<String, JsonElement> e : r.fields.entrySet())
			if (!Json.blank(e.getValue()) && (only == null || only.contains(e.getKey())))
				f.add(e.getKey(), e.getValue());
		f.addProperty("_ETAG", String.valueOf(r.etag));
		JsonObject o = new JsonObject();
		o.addProperty("objectType", store.type(r.type).text);
		o.add("fields", f);
		o.addProperty("writable", objectRight(u, r) >= 2048);
		o.addProperty("foreignEditPermissionRestriction", r.foreignRight);
		return o;
	}

	private static Set<String> fieldSet(String fields) {
		if (fields == null)
			return null;
		Set<String> s = new HashSet<>();
		for (String f : Store.words(fields))
			s.add(f.toUpperCase(Locale.ROOT));
		return s;
	}

	private static Reply withEtag(Reply r, Record rec) {
		r.headers.put("ETag", String.valueOf(rec.etag));
		return r;
	}

	private Reply created(Record r) {
		return withEtag(Reply.json(201, out(r, userOf(r), null)), r);
	}

	private User userOf(Record r) {
		return store.users.get(r.owner);
	}

	private void stamp(Record r, User u, boolean insert) {
		String now = Dates.now();
		for (String f : insert ? new String[] { "INSERTTIMESTAMP", "UPDATETIMESTAMP" } : new String[] { "UPDATETIMESTAMP" })
			if (store.fieldOf(r.type, f))
				r.fields.addProperty(f, now);
		for (String f : insert ? new String[] { "INSERTUSER", "UPDATEUSER" } : new String[] { "UPDATEUSER" })
			if (store.fieldOf(r.type, f))
				r.fields.addProperty(f, u.displayName());
	}

	/** Writes body fields (UPPERCASE; null or "" clears), permissions and foreignEditPermissionRestriction into r. */
	private void apply(Record r, JsonObject body) {
		JsonObject fields = body.has("fields") && body.get("fields").isJsonObject() ? body.getAsJsonObject("fields") : new JsonObject();
		for (Map.Entry<String, JsonElement> e : fields.entrySet()) {
			String k = e.getKey().toUpperCase(Locale.ROOT);
			if (k.equals("GGUID") || k.startsWith("_"))
				continue;
			if (Json.blank(e.getValue()))
				r.fields.remove(k);
			else
				r.fields.add(k, store.normalize(k, e.getValue()));
		}
		JsonElement fer = Json.get(body, "foreignEditPermissionRestriction");
		if (fer != null && !fer.isJsonNull())
			r.foreignRight = fer.getAsInt();
		JsonElement perms = Json.get(body, "permissions");
		if (perms != null && perms.isJsonArray())
			r.permissions = keepAddressParticipants(r, permissions(perms.getAsJsonArray()));
	}

	/**
	 * Written permissions replace the record's entries, except its participants that are addresses
	 * (contacts): the app lists and sends only users, groups and resources, and adds or removes
	 * contacts through the participant route.
	 */
	private List<Permission> keepAddressParticipants(Record r, List<Permission> written) {
		Set<String> owners = new HashSet<>();
		for (Permission p : written)
			owners.add(p.owner);
		for (Permission p : r.permissions)
			if ("PARTICIPANT".equals(p.role) && store.get("address", p.owner) != null && !owners.contains(p.owner))
				written.add(p);
		return written;
	}

	private static List<Permission> permissions(JsonArray a) {
		List<Permission> l = new ArrayList<>();
		for (JsonElement e : a) {
			JsonObject o = e.getAsJsonObject();
			l.add(new Permission(Json.gguid(Json.strCI(o, "RIGHTOWNERGGUID")), Json.get(o, "ACCESSRIGHT").getAsInt(), Json.strCI(o, "ROLE")));
		}
		return l;
	}

	private Record create(User u, TypeInfo t, JsonObject body, Record parent) {
		if (body.has("DataObject"))
			body = body.getAsJsonObject("DataObject");
		need(right(u, t.name) >= 128, "no-writing-permission");
		if (t.parentType != null && parent == null && body.get("fields") instanceof JsonObject)
			parent = store.get(t.parentType, Json.strCI(body.getAsJsonObject("fields"), t.parentField));
		if (t.parentType != null && parent == null)
			throw new Fail(400, "bad-request", t.parentField + " missing");
		if (parent != null)
			need(objectRight(u, parent) >= 2048, "no-writing-permission");
		Record r = new Record(t.name, Store.newGguid());
		r.owner = u.gguid;
		for (Map.Entry<String, JsonElement> d : t.defaults.entrySet())
			r.fields.add(d.getKey(), d.getValue());
		apply(r, body);
		if (r.permissions.isEmpty() && parent == null) // the creator's full rights, as a CRM server gives them
			r.permissions.add(new Permission(u.gguid, 32768, null));
		// An address is a person (GWISCONTACT) unless it was created as an organisation.
		if (t.name.equals("address") && !r.fields.has("GWISCONTACT"))
			r.fields.addProperty("GWISCONTACT", !"true".equals(r.get("ISORGANISATION")));
		stamp(r, u, true);
		if (parent != null) {
			String p = parent.gguid, number = t.parentField.equals("OPPORTUNITYGUID") ? "POSITION" : "VOUCHERPOS";
			r.fields.addProperty(t.parentField, p);
			if (Json.blank(r.fields.get(number)))
				r.fields.addProperty(number, store.all(t.name).stream().filter(x -> p.equals(x.get(t.parentField))).count() + 1);
		}
		store.table(t.name).put(r.gguid, r);
		changed(r);
		return r;
	}

	private Record update(Request q, Record r, JsonObject body) {
		if (body.has("DataObject"))
			body = body.getAsJsonObject("DataObject");
		int right = objectRight(q.user, r);
		need(right >= 2048, "no-writing-permission");
		ifMatch(q, r);
		JsonElement perms = Json.get(body, "permissions");
		if (perms != null && perms.isJsonArray() && !owners(r.permissions).equals(owners(permissions(perms.getAsJsonArray()))))
			need(right >= 32768, "no-change-owner-permission");
		apply(r, body);
		stamp(r, q.user, false);
		r.etag++;
		changed(r);
		return r;
	}

	private static Set<String> owners(List<Permission> l) {
		Set<String> s = new HashSet<>();
		for (Permission p : l)
			if (OWNER_ROLES.contains(p.role == null ? "" : p.role))
				s.add(p.owner + "/" + p.role);
		return s;
	}

	private void delete(Request q, Record r) {
		need(objectRight(q.user, r) >= 8192, "no-writing-permission");
		ifMatch(q, r);
		remove(r);
		changed(r);
	}

	private void remove(Record r) {
		store.table(r.type).remove(r.gguid);
		store.links.removeIf(l -> l.gguid1.equals(r.gguid) || l.gguid2.equals(r.gguid));
		for (TypeInfo t : store.types.values())
			if (r.type.equals(t.parentType))
				for (Record child : store.all(t.name))
					if (r.gguid.equals(child.get(t.parentField)))
						remove(child);
	}

	/** Server-computed values that depend on the record. */
	private void changed(Record r) {
		if (r.type.equals("gwopportunitypos")) {
			Positions.fromProduct(r.fields, store.get("bsproduct", r.get("PRODUCTGUID")));
			Positions.updateTotal(store, r.get("OPPORTUNITYGUID"));
		}
	}

	private Reply dependent(Request q, Record parent, List<String> tail) {
		if (tail.isEmpty())
			throw notFound("dependent type");
		TypeInfo ct = store.type(tail.get(0));
		if (ct == null || !parent.type.equals(ct.parentType))
			throw notFound("dependent type " + tail.get(0));
		if (tail.size() == 1) {
			method(q, "GET", "POST");
			if (q.method.equals("POST"))
				return created(create(q.user, ct, q.json(), parent));
			return list(q, ct, parent, null);
		}
		Record r = visible(q.user, ct, tail.get(1));
		if (!parent.gguid.equals(r.get(ct.parentField)))
			throw notFound(ct.name + " " + r.gguid + " under " + parent.gguid);
		return record(q, r);
	}

	/** GET, PUT or DELETE of one record. */
	private Reply record(Request q, Record r) {
		method(q, "GET", "PUT", "DELETE");
		if (q.method.equals("GET"))
			return Reply.json(200, out(r, q.user, fieldSet(q.param("fields"))));
		if (q.method.equals("PUT"))
			return withEtag(Reply.json(200, out(update(q, r, q.json()), q.user, null)), r);
		delete(q, r);
		return Reply.json(204, new JsonObject());
	}

	// === lists ===

	/** GET list: view filter, linked-to, interval, team-filter, search, updated/inserted-after, order, paging, projection. */
	private Reply list(Request q, TypeInfo t, Record parent, String viewWhere) {
		User u = q.user;
		need(right(u, t.name) > 0, "access-denied");
		List<Record> rows = new ArrayList<>();
		MiniSql.Node view = viewWhere == null ? null : MiniSql.where(viewWhere);
		for (Record r : store.all(t.name))
			if ((parent == null || parent.gguid.equals(r.get(t.parentField))) && objectRight(u, r) > 0 && (view == null || view.test(r, u.gguid)))
				rows.add(r);
		String linkedTo = q.param("linked-to");
		if (linkedTo != null) {
			Set<String> targets = new HashSet<>();
			for (String g : Store.words(linkedTo))
				targets.add(Json.gguid(g));
			String linkedType = q.param("linked-to-type");
			List<String> attributes = Store.words(q.param("linked-to-attributes"));
			rows.removeIf(r -> {
				for (Link l : store.links) {
					String other = l.other(r.gguid);
					if (other != null && targets.contains(other) && (linkedType == null || store.typeName(linkedType).equals(store.typeName(other.equals(l.gguid1) ? l.type1 : l.type2)))
							&& (attributes.isEmpty() || attributes.stream().anyMatch(a -> a.equalsIgnoreCase(l.attribute))))
						return false;
				}
				return true;
			});
		}
		Long from = Dates.parse(q.param("interval-start")), to = Dates.parse(q.param("interval-end"));
		if (from != null || to != null)
			rows.removeIf(r -> {
				Long s = date(r, "START_DT", "STARTDATE"), e = date(r, "END_DT", "ENDDATE");
				if (s == null)
					return true;
				if (e == null)
					e = s;
				return to != null && s > to || from != null && e < from;
			});
		String team = q.param("team-filter");
		if (team != null) {
			Set<String> ids = new HashSet<>();
			for (String g : Store.words(team.split(";")[0]))
				ids.add(Json.gguid(g));
			rows.removeIf(r -> !inTeam(r, ids));
		}
		String search = q.param("search");
		if (search != null) {
			List<String> words = Store.words(search.toLowerCase(Locale.ROOT));
			List<String> fields = t.search.isEmpty() ? Arrays.asList("KEYWORD") : t.search;
			rows.removeIf(r -> !words.stream().allMatch(w -> fields.stream().anyMatch(f -> r.get(f) != null && r.get(f).toLowerCase(Locale.ROOT).contains(w))));
		}
		for (String[] after : new String[][] { { "updated-after", "UPDATETIMESTAMP" }, { "inserted-after", "INSERTTIMESTAMP" } }) {
			Long a = Dates.parse(q.param(after[0]));
			if (a != null)
				rows.removeIf(r -> {
					Long d = date(r, after[1]);
					return d == null || d <= a;
				});
		}
		String order = q.param("order-by");
		if (order != null)
			rows.sort((a, b) -> {
				for (String part : order.split(",")) {
					List<String> w = Store.words(part);
					if (w.isEmpty())
						continue;
					String col = w.get(0).toUpperCase(Locale.ROOT);
					int c = compare(col.equals("GGUID") ? a.gguid : a.get(col), col.equals("GGUID") ? b.gguid : b.get(col));
					if (c != 0)
						return w.stream().anyMatch(x -> x.equalsIgnoreCase("DESC")) ? -c : c;
				}
				return a.gguid.compareTo(b.gguid);
			});
		rows = page(rows, q);
		JsonArray a = new JsonArray();
		Set<String> only = fieldSet(q.param("fields"));
		for (Record r : rows)
			a.add(out(r, u, only));
		return Reply.json(200, a);
	}

	private static <T> List<T> page(List<T> rows, Request q) {
		String page = q.param("page"), per = q.param("entries-per-page");
		if (page == null || per == null || Integer.parseInt(per) <= 0)
			return rows;
		int n = Integer.parseInt(per), from = Math.max(0, (Integer.parseInt(page) - 1) * n);
		return from >= rows.size() ? new ArrayList<>() : rows.subList(from, Math.min(rows.size(), from + n));
	}

	private static Long date(Record r, String... fields) {
		for (String f : fields)
			if (r.get(f) != null)
				return Dates.parse(r.get(f));
		return null;
	}

	/** Team filter: a permission entry of a listed user (or of a group holding one); 000..0 = records without entries. */
	private boolean inTeam(Record r, Set<String> ids) {
		if (r.permissions.isEmpty())
			return ids.contains("00000000000000000000000000000000");
		for (Permission p : r.permissions) {
			if (ids.contains(p.owner))
				return true;
			Store.Group g = store.groups.get(p.owner);
			if (g != null && g.members.stream().anyMatch(ids::contains))
				return true;
		}
		return false;
	}

	/** Missing values first, as SQL orders them (so last in descending order); numbers by value, else text ignoring case. */
	private static int compare(String a, String b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		try {
			return Double.compare(Double.parseDouble(a), Double.parseDouble(b));
		} catch (NumberFormatException e) {
			return a.compareToIgnoreCase(b);
		}
	}

	// === custom query ===

	private Reply query(Request q) {
		MiniSql.Query sql = MiniSql.parse(Json.strCI(q.json(), "query"));
		TypeInfo t = store.type(sql.type);
		if (t == null)
			throw new Fail(400, "bad-request", "unknown type " + sql.type);
		need(right(q.user, t.name) > 0, "access-denied");
		String team = q.param("team-filter");
		Set<String> ids = new HashSet<>();
		if (team != null)
			for (String g : Store.words(team.split(";")[0]))
				ids.add(Json.gguid(g));
		List<Record> rows = new ArrayList<>();
		for (Record r : store.all(t.name))
			if (objectRight(q.user, r) > 0 && sql.where.test(r, q.user.gguid) && (team == null || inTeam(r, ids)))
				rows.add(r);
		rows.sort((a, b) -> {
			for (String[] o : sql.order) {
				int c = compare(o[0].equals("GGUID") ? a.gguid : a.get(o[0]), o[0].equals("GGUID") ? b.gguid : b.get(o[0]));
				if (c != 0)
					return o[1].equals("DESC") ? -c : c;
			}
			return 0;
		});
		JsonArray a = new JsonArray();
		Set<String> seen = new HashSet<>();
		for (Record r : rows) {
			JsonObject o = new JsonObject();
			List<String> cols = sql.columns.isEmpty() ? new ArrayList<>(r.fields.keySet()) : sql.columns;
			if (sql.columns.isEmpty())
				cols.add(0, "GGUID");
			for (String c : cols) {
				JsonElement v = c.equals("GGUID") ? new com.google.gson.JsonPrimitive(r.gguid) : r.fields.get(c);
				if (!Json.blank(v))
					o.add(c, v);
			}
			if (!sql.distinct || seen.add(o.toString()))
				a.add(o);
		}
		return Reply.json(200, a);
	}

	// === links, dossier ===

	private Reply link(Request q) {
		method(q, "POST", "DELETE");
		if (q.method.equals("DELETE")) {
			String g1 = Json.gguid(q.param("gguid1")), g2 = Json.gguid(q.param("gguid2")), attr = q.param("attribute");
			if (g1 == null || g2 == null)
				throw new Fail(400, "bad-request", "gguid1 and gguid2 needed");
			store.links.removeIf(l -> l.joins(g1, g2) && (attr == null || attr.equalsIgnoreCase(l.attribute)));
			return Reply.json(204, new JsonObject());
		}
		JsonObject b = q.json();
		Record a = linkEnd(q.user, Json.strCI(b, "GGUID1")), c = linkEnd(q.user, Json.strCI(b, "GGUID2"));
		String attr = Json.strCI(b, "ATTRIBUTE") == null ? "" : Json.strCI(b, "ATTRIBUTE");
		Link link = null;
		for (Link l : store.links)
			if (l.joins(a.gguid, c.gguid) && l.attribute.equalsIgnoreCase(attr))
				link = l;
		if (link == null) {
			link = new Link(Store.newGguid(), a.gguid, store.type(a.type).text, c.gguid, store.type(c.type).text, attr);
			store.links.add(link);
		}
		JsonObject o = new JsonObject();
		o.add("fields", linkFields(link));
		return Reply.json(201, o);
	}

	private Record linkEnd(User u, String gguid) {
		Record r = gguid == null ? null : store.lookup(Json.gguid(gguid));
		if (r == null)
			throw notFound("record " + gguid);
		need(objectRight(u, r) > 0, "access-denied");
		return r;
	}

	private static JsonObject linkFields(Link l) {
		JsonObject f = new JsonObject();
		f.addProperty("GGUID", l.gguid);
		f.addProperty("GGUID1", l.gguid1);
		f.addProperty("OBJECTTYPE1", l.type1);
		f.addProperty("GGUID2", l.gguid2);
		f.addProperty("OBJECTTYPE2", l.type2);
		if (!l.attribute.isEmpty())
			f.addProperty("ATTRIBUTE", l.attribute);
		return f;
	}

	private Reply dossier(Request q, Record parent, List<String> tail) {
		method(q, "GET");
		Set<String> types = new HashSet<>();
		for (String s : Store.words(q.param("object-types")))
			types.add(store.typeName(s));
		List<JsonObject> rows = new ArrayList<>();
		for (Link l : store.links) {
			Record other = l.other(parent.gguid) == null ? null : store.lookup(l.other(parent.gguid));
			if (other == null || objectRight(q.user, other) == 0 || !types.isEmpty() && !types.contains(other.type))
				continue;
			JsonObject f = linkFields(l);
			f.addProperty("KEYWORD", title(other));
			put(f, "PLUSINFO", plusInfo(other));
			put(f, "SORTDATE", first(other, "START_DT", "STARTDATE", "SENDDATE", "VOUCHERDATE", "UPDATETIMESTAMP", "INSERTTIMESTAMP") == null ? l.inserted : first(other, "START_DT", "STARTDATE", "SENDDATE", "VOUCHERDATE", "UPDATETIMESTAMP", "INSERTTIMESTAMP"));
			put(f, "DOCEXT", other.get("GWFILETYPE"));
			put(f, "NOTES", other.get("NOTES"));
			put(f, "NOTES2", other.get("NOTES2"));
			JsonObject o = new JsonObject();
			o.add("fields", f);
			if (!tail.isEmpty() && Json.gguid(tail.get(0)).equals(l.gguid))
				return Reply.json(200, o);
			rows.add(o);
		}
		if (!tail.isEmpty())
			throw notFound("dossier entry");
		rows.sort((a, b) -> -compare(Json.str(a.getAsJsonObject("fields"), "SORTDATE"), Json.str(b.getAsJsonObject("fields"), "SORTDATE")));
		JsonArray a = new JsonArray();
		for (JsonObject o : page(rows, q))
			a.add(o);
		return Reply.json(200, a);
	}

	/** A dossier row's line above its date: an address's town, an appointment's times ("9:30:00 AM, 2:05:00 PM"). */
	private static String plusInfo(Record r) {
		if (r.type.equals("address"))
			return r.get("TOWN1");
		if (r.type.equals("appointment") && Dates.parse(r.get("START_DT")) != null && Dates.parse(r.get("END_DT")) != null)
			return Dates.time(r.get("START_DT")) + ", " + Dates.time(r.get("END_DT"));
		return null;
	}

	private static void put(JsonObject o, String k, String v) {
		if (v != null && !v.isEmpty())
			o.addProperty(k, v);
	}

	private static String first(Record r, String... fields) {
		for (String f : fields)
			if (r.get(f) != null)
				return r.get(f);
		return null;
	}

	/** What a list shows for the record: "NAME, CHRISTIANNAME" for persons, COMPNAME for companies, else KEYWORD or SUBJECT. */
	private static String title(Record r) {
		if (r.type.equals("address")) {
			if ("true".equals(r.get("GWISCONTACT")) || r.get("COMPNAME") == null)
				return r.get("CHRISTIANNAME") == null ? r.get("NAME") : r.get("NAME") + ", " + r.get("CHRISTIANNAME");
			return r.get("COMPNAME");
		}
		return first(r, "KEYWORD", "SUBJECT", "KEYWORDMASTERCOPY");
	}

	// === permissions, participants ===

	private Reply permissions(Record r) {
		JsonArray a = new JsonArray();
		for (Permission p : r.permissions) {
			JsonObject o = new JsonObject();
			o.addProperty("RIGHTOWNERGGUID", p.owner);
			o.addProperty("ACCESSRIGHT", p.right);
			if (p.role != null)
				o.addProperty("ROLE", p.role);
			User u = store.users.get(p.owner);
			if (u != null && u.fields.has("GGUIDOFADDRESSRECORD"))
				o.add("GGUIDOFADDRESSRECORD", u.fields.get("GGUIDOFADDRESSRECORD"));
			a.add(o);
		}
		return Reply.json(200, a);
	}

	private Reply participants(Request q, Record r, List<String> tail) {
		if (tail.isEmpty()) {
			method(q, "GET");
			JsonArray a = new JsonArray();
			for (Permission p : r.permissions)
				if ("PARTICIPANT".equals(p.role)) {
					JsonObject o = new JsonObject();
					o.addProperty("PARTICIPANTGGUID", p.owner);
					Object who = store.users.containsKey(p.owner) ? store.users.get(p.owner) : store.groups.containsKey(p.owner) ? store.groups.get(p.owner)
							: store.resources.get(p.owner);
					JsonObject f = who instanceof User ? ((User) who).fields : who != null ? ((Store.Group) who).fields : null;
					Record address = store.get("address", p.owner);
					o.addProperty("TYPE", who instanceof User ? "USER" : store.groups.containsKey(p.owner) ? "GROUP" : who != null ? "RESOURCE" : "ADDRESS");
					put(o, "DISPLAYNAME", f != null ? Json.str(f, "DISPLAYNAME") : address != null ? title(address) : null);
					put(o, "DESCRIPTION", f != null ? Json.str(f, "DESCRIPTION") : address != null ? first(address, "COMPNAME", "TOWN1") : null);
					a.add(o);
				}
			return Reply.json(200, a);
		}
		method(q, "PUT", "DELETE");
		need(objectRight(q.user, r) >= 2048, "no-writing-permission");
		String who = Json.gguid(tail.get(0));
		if (!store.users.containsKey(who) && !store.groups.containsKey(who) && !store.resources.containsKey(who) && store.get("address", who) == null)
			throw notFound("participant " + who);
		r.permissions.removeIf(p -> p.owner.equals(who) && "PARTICIPANT".equals(p.role));
		if (q.method.equals("PUT"))
			r.permissions.add(new Permission(who, 32768, "PARTICIPANT"));
		JsonObject o = new JsonObject();
		o.addProperty("result", true);
		return Reply.json(200, o);
	}

	// === files ===

	private Reply file(Record r) {
		if (r.file == null)
			throw notFound("file of " + r.gguid);
		String ext = r.get("GWFILETYPE");
		String name = (r.type.equals("emailstore") ? "mail" : String.valueOf(title(r))) + (ext == null ? r.type.equals("emailstore") ? ".eml" : "" : "." + ext);
		String mime = r.fileMime != null ? r.fileMime : r.type.equals("emailstore") ? "message/rfc822" : URLConnection.guessContentTypeFromName(name);
		Reply x = Reply.bytes(mime == null ? "application/octet-stream" : mime, r.file);
		x.headers.put("Content-Disposition", "attachment; filename=\"" + name.replace("\"", "") + "\"");
		return x;
	}

	private Reply upload(Request q, TypeInfo t) {
		need(t.name.equals("document") && right(q.user, t.name) >= 128, "no-writing-permission");
		String name = q.param("filename") == null ? "upload" : q.param("filename");
		int dot = name.lastIndexOf('.');
		Record r = new Record(t.name, Store.newGguid());
		r.owner = q.user.gguid;
		r.fields.addProperty("KEYWORD", name);
		if (dot > 0)
			r.fields.addProperty("GWFILETYPE", name.substring(dot + 1).toLowerCase(Locale.ROOT));
		r.fields.addProperty("TYPE", "FILE");
		r.fields.addProperty("GWDOCUMENTSIZE", q.body.length);
		r.file = q.body;
		r.fileMime = q.header("Content-Type");
		stamp(r, q.user, true);
		store.table(t.name).put(r.gguid, r);
		return created(r);
	}

	private Reply image(Request q, Record r) {
		method(q, "GET", "PUT");
		if (q.method.equals("GET")) {
			if (r.image == null)
				throw notFound("image of " + r.gguid);
			return Reply.bytes(r.imageMime == null ? "image/jpeg" : r.imageMime, r.image);
		}
		need(objectRight(q.user, r) >= 2048, "no-writing-permission");
		ifMatch(q, r);
		if (q.body.length == 0)
			throw new Fail(400, "bad-request", "image bytes expected");
		r.image = q.body;
		r.imageMime = q.header("Content-Type") == null ? "image/jpeg" : q.header("Content-Type");
		stamp(r, q.user, false);
		r.etag++;
		JsonObject o = new JsonObject();
		o.addProperty("eTag", String.valueOf(r.etag));
		return withEtag(Reply.json(200, o), r);
	}

	// === templates, calculation ===

	private Reply template(Request q, TypeInfo t, List<String> tail) {
		need(t.name.equals("gwquestionaire") && right(q.user, t.name) > 0, "access-denied");
		if (tail.isEmpty()) {
			method(q, "GET");
			String ot = q.param("object-type");
			TypeInfo parentType = store.type(ot);
			JsonArray a = new JsonArray();
			for (Store.Template tp : store.templates)
				if (ot == null || tp.objectTypes.isEmpty() || parentType != null && tp.objectTypes.contains(parentType.text)) {
					JsonObject f = new JsonObject();
					f.addProperty("GGUID", tp.gguid);
					f.addProperty("KEYWORD", tp.keyword);
					JsonObject o = new JsonObject();
					o.add("fields", f);
					a.add(o);
				}
			return Reply.json(200, a);
		}
		method(q, "POST");
		if (tail.size() != 2 || !tail.get(1).equalsIgnoreCase("create"))
			throw notFound("template route");
		Store.Template tp = null;
		for (Store.Template x : store.templates)
			if (x.gguid.equals(Json.gguid(tail.get(0))))
				tp = x;
		if (tp == null)
			throw notFound("template " + tail.get(0));
		String parent = q.body.length == 0 ? null : Json.strCI(q.json(), "parentGguid");
		if (parent != null && store.lookup(Json.gguid(parent)) == null)
			throw notFound("parent " + parent);
		JsonObject body = new JsonObject();
		JsonObject fields = tp.fields.deepCopy();
		fields.addProperty("KEYWORDMASTERCOPY", tp.keyword);
		body.add("fields", fields);
		Record r = create(q.user, t, body, null);
		if (r.get("GWONLINELINK") != null) // the template's link base; each questionnaire answers at its own link
			r.fields.addProperty("GWONLINELINK", r.get("GWONLINELINK") + r.gguid.toLowerCase(Locale.ROOT));
		return created(r);
	}

	private Reply calculate(JsonObject b) {
		String changed = Json.strCI(b, "changedField");
		JsonElement value = Json.get(b, "value");
		JsonElement position = Json.get(b, "position");
		if (changed == null || value == null || position == null || !position.isJsonObject())
			throw new Fail(400, "bad-request", "changedField, value and position needed");
		JsonObject pos = position.getAsJsonObject();
		JsonObject src = pos.has("fields") ? pos.getAsJsonObject("fields") : pos;
		JsonObject f = new JsonObject();
		for (Map.Entry<String, JsonElement> e : src.entrySet())
			if (!e.getValue().isJsonNull())
				f.add(e.getKey().toUpperCase(Locale.ROOT), e.getValue());
		changed = changed.toUpperCase(Locale.ROOT);
		Positions.fromProduct(f, store.get("bsproduct", Json.str(f, "PRODUCTGUID")));
		f.add(changed.equals("PRICE") ? "PRODUCTPRICE" : changed, value);
		Positions.calculate(f, changed, Positions.cost(store, f));
		JsonObject o = new JsonObject();
		o.addProperty("objectType", "GWOPPORTUNITYPOS");
		o.add("fields", f);
		return Reply.json(200, o);
	}
}
