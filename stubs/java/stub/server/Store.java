// Stand-in for the CRM server: not the real product. In-memory data of the stand-in CRM server.
package stub.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

/**
 * The stand-in's data, held in memory and seeded from the data file (stubs/data/seed.json). Tests
 * read it through {@link CrmServer#store()}: {@link #get}, {@link #all}, {@link #find},
 * {@link #links()}, {@link #linked}, {@link #user}. Seed ids ("$acme" in the file) become
 * GGUIDs by {@link #seedId}.
 */
public final class Store {

	public static final class User {
		public final String gguid, username, password, client;
		/** GGUID, DISPLAYNAME, DOMAINNAME, DOMAINGUID, EMAILADDRESS, DESCRIPTION, GGUIDOFADDRESSRECORD. */
		public final JsonObject fields = new JsonObject();
		/** Access right per type name (lowercase), e.g. address=32768. */
		public final Map<String, Integer> rights = new LinkedHashMap<>();

		User(String gguid, String username, String password, String client) {
			this.gguid = gguid;
			this.username = username;
			this.password = password;
			this.client = client;
		}

		public String displayName() {
			return Json.str(fields, "DISPLAYNAME");
		}
	}

	/** A group or a resource (resources have no members). */
	public static final class Group {
		public final String gguid;
		public final JsonObject fields = new JsonObject();
		public final List<String> members = new ArrayList<>();

		Group(String gguid) {
			this.gguid = gguid;
		}
	}

	public static final class Permission {
		public final String owner;
		public final int right;
		/** PARTICIPANT, PERSON_IN_CHARGE, PHC_USER or null. */
		public final String role;

		public Permission(String owner, int right, String role) {
			this.owner = owner;
			this.right = right;
			this.role = role;
		}
	}

	public static final class Record {
		public final String type, gguid;
		/** UPPERCASE keys; GGUID and _ETAG are added on output. */
		public final JsonObject fields = new JsonObject();
		public int etag = 1;
		public List<Permission> permissions = new ArrayList<>();
		/** foreignEditPermissionRestriction: the right of users without a permission entry (0 confidential, -1 private). */
		public int foreignRight = 65535;
		public String owner;
		public byte[] file, image;
		public String fileMime, imageMime;

		Record(String type, String gguid) {
			this.type = type;
			this.gguid = gguid;
		}

		public String get(String field) {
			return Json.str(fields, field);
		}
	}

	public static final class Link {
		public final String gguid, gguid1, type1, gguid2, type2, attribute, inserted;

		Link(String gguid, String gguid1, String type1, String gguid2, String type2, String attribute) {
			this.gguid = gguid;
			this.gguid1 = gguid1;
			this.type1 = type1;
			this.gguid2 = gguid2;
			this.type2 = type2;
			this.attribute = attribute == null ? "" : attribute;
			this.inserted = Dates.now();
		}

		boolean joins(String a, String b) {
			return gguid1.equals(a) && gguid2.equals(b) || gguid1.equals(b) && gguid2.equals(a);
		}

		String other(String g) {
			return gguid1.equals(g) ? gguid2 : gguid2.equals(g) ? gguid1 : null;
		}
	}

	static final class TypeInfo {
		String name, text, searchTitle, parentType, parentField;
		/** The fieldGroup elements of the type's additional fields (mobileAppsTypeDefinition), or null. */
		String additionalFields;
		List<String> fields = new ArrayList<>(), search = new ArrayList<>(), parents = new ArrayList<>();
		List<String[]> views = new ArrayList<>(); // {VIEWID, VIEWNAME, where}
		JsonObject defaults = new JsonObject();
	}

	static final class Template {
		String gguid, keyword;
		List<String> objectTypes = new ArrayList<>();
		JsonObject fields = new JsonObject();
	}

	final Map<String, TypeInfo> types = new LinkedHashMap<>();
	final Map<String, Map<String, Record>> objects = new LinkedHashMap<>();
	final List<Link> links = new ArrayList<>();
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Group> groups = new LinkedHashMap<>();
	final Map<String, Group> resources = new LinkedHashMap<>();
	final List<Template> templates = new ArrayList<>();
	JsonObject fieldTypes = new JsonObject(), suggestions = new JsonObject(), displayNames = new JsonObject();

	// === for tests ===

	/** The GGUID the seed file's "$name" stands for. */
	public static String seedId(String name) {
		return UUID.nameUUIDFromBytes(("stub:" + name).getBytes(StandardCharsets.UTF_8)).toString().replace("-", "").toUpperCase(Locale.ROOT);
	}

	public synchronized Record get(String type, String gguid) {
		Map<String, Record> m = objects.get(typeName(type));
		return m == null || gguid == null ? null : m.get(Json.gguid(gguid));
	}

	public synchronized List<Record> all(String type) {
		Map<String, Record> m = objects.get(typeName(type));
		return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
	}

	/** First record of the type whose field equals value (ignoring case), or null. */
	public synchronized Record find(String type, String field, String value) {
		for (Record r : all(type))
			if (value.equalsIgnoreCase(r.get(field)))
				return r;
		return null;
	}

	public synchronized List<Link> links() {
		return new ArrayList<>(links);
	}

	public synchronized boolean linked(String gguid1, String gguid2) {
		for (Link l : links)
			if (l.joins(Json.gguid(gguid1), Json.gguid(gguid2)))
				return true;
		return false;
	}

	public synchronized User user(String username) {
		for (User u : users.values())
			if (u.username.equalsIgnoreCase(username))
				return u;
		return null;
	}

	// === inside the server ===

	TypeInfo type(String name) {
		if (name == null)
			return null;
		TypeInfo t = types.get(name.toLowerCase(Locale.ROOT));
		if (t == null)
			for (TypeInfo i : types.values())
				if (i.text.equalsIgnoreCase(name))
					return i;
		return t;
	}

	String typeName(String name) {
		TypeInfo t = type(name);
		return t == null ? String.valueOf(name).toLowerCase(Locale.ROOT) : t.name;
	}

	Record lookup(String gguid) {
		for (Map<String, Record> m : objects.values())
			if (m.containsKey(gguid))
				return m.get(gguid);
		return null;
	}

	Map<String, Record> table(String type) {
		return objects.computeIfAbsent(type, k -> new LinkedHashMap<>());
	}

	static String newGguid() {
		return UUID.randomUUID().toString().replace("-", "").toUpperCase(Locale.ROOT);
	}

	/** Groups the user belongs to, and the user itself. */
	List<String> identities(User u) {
		List<String> ids = new ArrayList<>();
		ids.add(u.gguid);
		for (Group g : groups.values())
			if (g.members.contains(u.gguid))
				ids.add(g.gguid);
		return ids;
	}

	// === seed ===

	static Store load(Path file) throws IOException {
		JsonObject seed = resolve(JsonParser.parseString(Files.readString(file)), LocalDate.now()).getAsJsonObject();
		Path dir = file.toAbsolutePath().getParent();
		Store s = new Store();
		s.fieldTypes = seed.getAsJsonObject("fieldTypes");
		s.suggestions = seed.getAsJsonObject("suggestions");
		s.displayNames = seed.getAsJsonObject("displayNames");
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("types").entrySet())
			s.types.put(e.getKey(), typeInfo(e.getKey(), e.getValue().getAsJsonObject()));
		for (JsonElement e : seed.getAsJsonArray("users")) {
			JsonObject o = e.getAsJsonObject();
			User u = new User(seedId(Json.str(o, "id")), Json.str(o, "username"), Json.str(o, "password"), Json.str(o, "client"));
			copyUpper(o, u.fields);
			u.fields.addProperty("GGUID", u.gguid);
			for (Map.Entry<String, JsonElement> r : o.getAsJsonObject("rights").entrySet())
				u.rights.put(r.getKey(), r.getValue().getAsInt());
			s.users.put(u.gguid, u);
		}
		group(seed.getAsJsonArray("groups"), s.groups);
		group(seed.getAsJsonArray("resources"), s.resources);
		for (Map.Entry<String, JsonElement> e : seed.getAsJsonObject("objects").entrySet()) {
			String type = s.type(e.getKey()).name;
			for (JsonElement el : e.getValue().getAsJsonArray()) {
				JsonObject o = el.getAsJsonObject();
				if (!o.has("repeat"))
					s.seedRecord(type, o, dir);
				for (int i = 1; o.has("repeat") && i <= o.get("repeat").getAsInt(); i++)
					s.seedRecord(type, numbered(o, String.format("%02d", i)), dir);
			}
		}
		for (JsonElement e : seed.getAsJsonArray("links")) {
			JsonArray a = e.getAsJsonArray();
			String g1 = a.get(0).getAsString(), g2 = a.get(1).getAsString();
			s.links.add(new Link(newGguid(), g1, s.textOf(g1), g2, s.textOf(g2), a.size() > 2 ? a.get(2).getAsString() : ""));
		}
		for (JsonElement e : seed.getAsJsonArray("questionnaireTemplates")) {
			JsonObject o = e.getAsJsonObject();
			Template t = new Template();
			t.gguid = seedId(Json.str(o, "id"));
			t.keyword = Json.str(o, "KEYWORD");
			for (JsonElement ot : o.getAsJsonArray("objectTypes"))
				t.objectTypes.add(ot.getAsString().toUpperCase(Locale.ROOT));
			t.fields = o.getAsJsonObject("fields");
			s.templates.add(t);
		}
		for (Record pos : s.all("gwopportunitypos")) {
			Positions.fromProduct(pos.fields, s.get("bsproduct", pos.get("PRODUCTGUID")));
			Positions.calculate(pos.fields, "QUANTITY", Positions.cost(s, pos.fields));
		}
		for (Record pos : s.all("gwopportunitypos"))
			Positions.updateTotal(s, pos.get("OPPORTUNITYGUID"));
		return s;
	}

	private void seedRecord(String type, JsonObject o, Path dir) throws IOException {
		Record r = new Record(type, seedId(Json.str(o, "id")));
		for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("fields").entrySet())
			r.fields.add(e.getKey(), normalize(e.getKey(), e.getValue()));
		r.owner = o.has("owner") ? Json.str(o, "owner") : users.keySet().iterator().next();
		String ownerName = users.get(r.owner).displayName();
		String now = Dates.now();
		for (String[] d : new String[][] { { "INSERTTIMESTAMP", now }, { "UPDATETIMESTAMP", now }, { "INSERTUSER", ownerName }, { "UPDATEUSER", ownerName } })
			if (fieldOf(type, d[0]) && !r.fields.has(d[0]))
				r.fields.addProperty(d[0], d[1]);
		if (o.has("fer"))
			r.foreignRight = o.get("fer").getAsInt();
		if (o.has("permissions"))
			for (JsonElement p : o.getAsJsonArray("permissions")) {
				JsonArray a = p.getAsJsonArray();
				r.permissions.add(new Permission(a.get(0).getAsString(), a.get(1).getAsInt(), a.size() > 2 ? a.get(2).getAsString() : null));
			}
		if (o.has("file")) {
			r.file = Files.readAllBytes(dir.resolve(Json.str(o, "file")));
			r.fileMime = Json.str(o, "mime");
		}
		if (fieldOf(type, "GWDOCUMENTSIZE")) // 0 for a document without a file (memo, link)
			r.fields.addProperty("GWDOCUMENTSIZE", r.file == null ? 0 : r.file.length);
		if (o.has("image")) {
			r.image = Files.readAllBytes(dir.resolve(Json.str(o, "image")));
			r.imageMime = Json.str(o, "imageMime");
		}
		table(type).put(r.gguid, r);
	}

	/** A copy of a repeated seed record: "-nn" after its id, "#" in its field texts replaced by nn. */
	private static JsonObject numbered(JsonObject o, String n) {
		JsonObject copy = o.deepCopy();
		copy.addProperty("id", Json.str(o, "id") + "-" + n);
		for (Map.Entry<String, JsonElement> f : copy.getAsJsonObject("fields").entrySet())
			if (f.getValue().isJsonPrimitive() && f.getValue().getAsJsonPrimitive().isString())
				f.setValue(new JsonPrimitive(f.getValue().getAsString().replace("#", n)));
		return copy;
	}

	/** Schema type of a field: from the seed's fieldTypes, STRINGSUGGEST with suggestions, else by its name. */
	String fieldType(String f) {
		if (fieldTypes.has(f))
			return Json.str(fieldTypes, f);
		if (suggestions.has(f))
			return "STRINGSUGGEST";
		if (f.equals("GGUID") || f.endsWith("GUID"))
			return "GGUID";
		if (f.endsWith("_DT") || f.endsWith("DATE") || f.endsWith("TIMESTAMP") || f.equals("BIRTHDAY"))
			return "DATETIME";
		if (f.startsWith("NOTES") || f.equals("INTNOTES") || f.equals("BODY") || f.endsWith("DESCRIPTION") || f.equals("WORKINGCOMMENT"))
			return "TEXT";
		return "STRING";
	}

	/** A written value in the form lists give back: dates with milliseconds in UTC, JSON booleans and numbers, bare GGUIDs. */
	JsonElement normalize(String field, JsonElement v) {
		if (!v.isJsonPrimitive())
			return v;
		String s = v.getAsString();
		switch (fieldType(field)) {
		case "DATETIME":
			Long d = Dates.parse(s);
			return d == null ? v : new JsonPrimitive(Dates.format(d));
		case "BOOLEAN":
			return new JsonPrimitive(s.equalsIgnoreCase("true") || s.equals("1"));
		case "INT":
		case "LONG":
		case "DECIMAL":
		case "DOUBLE":
		case "CURRENCY":
			try {
				double x = Double.parseDouble(s.replace(',', '.'));
				return x == Math.rint(x) && !s.contains(".") && !s.contains(",") ? new JsonPrimitive((long) x) : new JsonPrimitive(x);
			} catch (NumberFormatException e) {
				return v;
			}
		case "GGUID":
			return Json.isGguid(s) ? new JsonPrimitive(Json.gguid(s)) : v;
		default:
			return v;
		}
	}

	boolean fieldOf(String type, String field) {
		TypeInfo t = type(type);
		return t != null && t.fields.contains(field);
	}

	/** UPPERCASE type text of the record with this GGUID. */
	String textOf(String gguid) {
		Record r = lookup(gguid);
		if (r == null)
			throw new IllegalStateException("seed link to unknown record " + gguid);
		return type(r.type).text;
	}

	private static TypeInfo typeInfo(String name, JsonObject o) {
		TypeInfo t = new TypeInfo();
		t.name = name;
		t.text = o.has("text") ? Json.str(o, "text") : name.toUpperCase(Locale.ROOT);
		t.fields = words(Json.str(o, "fields"));
		t.search = words(Json.str(o, "search"));
		t.searchTitle = Json.str(o, "searchTitle");
		if (o.has("parents"))
			t.parents = words(Json.str(o, "parents"));
		t.parentType = Json.str(o, "parentType");
		t.parentField = Json.str(o, "parentField");
		t.additionalFields = Json.str(o, "additionalFields");
		if (o.has("defaults"))
			t.defaults = o.getAsJsonObject("defaults");
		if (o.has("views"))
			for (JsonElement v : o.getAsJsonArray("views")) {
				JsonObject vo = v.getAsJsonObject();
				t.views.add(new String[] { seedId(Json.str(vo, "id")), Json.str(vo, "VIEWNAME"), Json.str(vo, "where") });
			}
		return t;
	}

	private static void group(JsonArray a, Map<String, Group> into) {
		for (JsonElement e : a) {
			JsonObject o = e.getAsJsonObject();
			Group g = new Group(seedId(Json.str(o, "id")));
			copyUpper(o, g.fields);
			g.fields.addProperty("GGUID", g.gguid);
			if (o.has("members"))
				for (JsonElement m : o.getAsJsonArray("members"))
					g.members.add(m.getAsString());
			into.put(g.gguid, g);
		}
	}

	private static void copyUpper(JsonObject from, JsonObject to) {
		for (Map.Entry<String, JsonElement> e : from.entrySet())
			if (e.getKey().equals(e.getKey().toUpperCase(Locale.ROOT)) && !e.getValue().isJsonNull() && !e.getValue().isJsonObject() && !e.getValue().isJsonArray())
				to.add(e.getKey(), e.getValue());
	}

	static List<String> words(String s) {
		List<String> l = new ArrayList<>();
		if (s != null)
			for (String w : s.trim().split("[\\s,]+"))
				if (!w.isEmpty())
					l.add(w);
		return l;
	}

	/** Replaces "$name" by its GGUID and "@N HH:mm" offsets by dates, everywhere in the seed. */
	private static JsonElement resolve(JsonElement e, LocalDate day) {
		if (e.isJsonObject()) {
			JsonObject o = new JsonObject();
			for (Map.Entry<String, JsonElement> m : e.getAsJsonObject().entrySet())
				o.add(m.getKey(), resolve(m.getValue(), day));
			return o;
		}
		if (e.isJsonArray()) {
			JsonArray a = new JsonArray();
			for (JsonElement x : e.getAsJsonArray())
				a.add(resolve(x, day));
			return a;
		}
		if (e.isJsonPrimitive() && e.getAsJsonPrimitive().isString()) {
			String s = e.getAsString();
			if (s.startsWith("$"))
				return new JsonPrimitive(seedId(s.substring(1)));
			String d = Dates.fromOffset(s, day);
			if (d != null)
				return new JsonPrimitive(d);
		}
		return e;
	}
}
