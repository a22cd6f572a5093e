// Stand-in for the CRM server: not the real product. The custom-query subset of the stand-in CRM server.
package stub.server;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The custom-query subset the app sends: {@code SELECT [DISTINCT] c1,c2|* FROM type [WHERE expr]
 * [TEAMFILTER(...)] [ORDER BY c [ASC|DESC],...]}. expr: {@code col op literal} (op one of = <> != < >
 * <= >=), {@code col [NOT] IN (lit,...)}, {@code col IS [NOT] NULL}, NOT, AND (binds tighter), OR,
 * parentheses. Literals: 'strings', numbers, unquoted ISO dates, 0x GGUIDs, TRUE, FALSE,
 * CURRENT_USER. A missing column value compares false. View filters use the same expressions.
 */
final class MiniSql {

	static final class Query {
		boolean distinct;
		final List<String> columns = new ArrayList<>(); // empty = *
		String type;
		Node where = (r, me) -> true;
		final List<String[]> order = new ArrayList<>(); // {COLUMN, ASC|DESC}
	}

	interface Node {
		boolean test(Store.Record r, String me);
	}

	private final List<String> tokens = new ArrayList<>();
	private int pos;

	private MiniSql(String text) {
		tokenize(text);
	}

	static Query parse(String sql) {
		MiniSql p = new MiniSql(sql);
		Query q = new Query();
		p.expect("SELECT");
		q.distinct = p.accept("DISTINCT");
		do {
			String c = p.next();
			if (!c.equals("*"))
				q.columns.add(c.toUpperCase(Locale.ROOT));
		} while (p.accept(","));
		p.expect("FROM");
		q.type = p.next();
		if (p.accept("WHERE") && !p.peekIs("TEAMFILTER"))
			q.where = p.or();
		while (p.pos < p.tokens.size()) {
			if (p.accept("TEAMFILTER")) {
				p.skipParens(); // visibility is always applied
			} else if (p.accept("ORDER")) {
				p.expect("BY");
				do {
					String c = p.next().toUpperCase(Locale.ROOT);
					String dir = p.accept("DESC") ? "DESC" : "ASC";
					p.accept("ASC");
					q.order.add(new String[] { c, dir });
				} while (p.accept(","));
			} else {
				throw new IllegalArgumentException("unexpected " + p.peek());
			}
		}
		return q;
	}

	static Node where(String expr) {
		MiniSql p = new MiniSql(expr);
		Node n = p.or();
		if (p.pos < p.tokens.size())
			throw new IllegalArgumentException("unexpected " + p.peek());
		return n;
	}

	// === grammar ===

	private Node or() {
		Node left = and();
		while (accept("OR")) {
			Node l = left, r = and();
			left = (rec, me) -> l.test(rec, me) || r.test(rec, me);
		}
		return left;
	}

	private Node and() {
		Node left = not();
		while (accept("AND")) {
			Node l = left, r = not();
			left = (rec, me) -> l.test(rec, me) && r.test(rec, me);
		}
		return left;
	}

	private Node not() {
		if (accept("NOT")) {
			Node n = not();
			return (rec, me) -> !n.test(rec, me);
		}
		if (accept("(")) {
			Node n = or();
			expect(")");
			return n;
		}
		if (accept("TEAMFILTER")) {
			skipParens();
			return (rec, me) -> true;
		}
		String col = next().toUpperCase(Locale.ROOT);
		if (accept("IS")) {
			boolean negate = accept("NOT");
			expect("NULL");
			return (rec, me) -> Json.blank(value(rec, col)) != negate;
		}
		boolean negate = accept("NOT");
		if (accept("IN")) {
			expect("(");
			List<String> lits = new ArrayList<>();
			do
				lits.add(next());
			while (accept(","));
			expect(")");
			return (rec, me) -> {
				JsonElement v = value(rec, col);
				if (Json.blank(v))
					return false;
				boolean in = false;
				for (String l : lits)
					in |= compare(v, l, me) == 0;
				return in != negate;
			};
		}
		String op = next();
		String lit = next();
		if (!op.matches("=|<>|!=|<|>|<=|>="))
			throw new IllegalArgumentException("operator expected: " + op);
		return (rec, me) -> {
			JsonElement v = value(rec, col);
			Integer c = Json.blank(v) ? null : compare(v, lit, me);
			if (c == null)
				return false;
			switch (op) {
			case "=": return c == 0;
			case "<>":
			case "!=": return c != 0;
			case "<": return c < 0;
			case ">": return c > 0;
			case "<=": return c <= 0;
			default: return c >= 0;
			}
		};
	}

	private static JsonElement value(Store.Record r, String col) {
		return col.equals("GGUID") ? new com.google.gson.JsonPrimitive(r.gguid) : r.fields.get(col);
	}

	/** Compares a field value with a literal token; null when they cannot be compared. */
	private static Integer compare(JsonElement v, String lit, String me) {
		String s = v.getAsString();
		String u = lit.toUpperCase(Locale.ROOT);
		if (lit.startsWith("'"))
			return Integer.signum(s.compareToIgnoreCase(lit.substring(1)));
		if (u.startsWith("0X") || u.equals("CURRENT_USER")) {
			String g = u.equals("CURRENT_USER") ? me : Json.gguid(lit);
			return Json.gguid(s).equals(g) ? 0 : 1;
		}
		if (u.equals("TRUE") || u.equals("FALSE"))
			return s.equalsIgnoreCase(u) ? 0 : 1;
		Long date = Dates.parse(lit);
		if (date != null) {
			Long d = Dates.parse(s);
			return d == null ? null : Long.compare(d, date);
		}
		try {
			return Double.compare(Double.parseDouble(s), Double.parseDouble(lit));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	// === tokens ===

	private void tokenize(String t) {
		int i = 0;
		while (i < t.length()) {
			char c = t.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '\'') { // string literal, kept as ' + text ('' = ')
				StringBuilder b = new StringBuilder("'");
				i++;
				while (i < t.length()) {
					if (t.charAt(i) == '\'') {
						if (i + 1 < t.length() && t.charAt(i + 1) == '\'') {
							b.append('\'');
							i += 2;
							continue;
						}
						break;
					}
					b.append(t.charAt(i++));
				}
				i++;
				tokens.add(b.toString());
			} else if (Character.isLetterOrDigit(c) || c == '_' || c == '-' && i + 1 < t.length() && Character.isDigit(t.charAt(i + 1)) && operatorBefore()) {
				// words: identifiers, numbers, 0x GGUIDs and unquoted dates (2016-05-01T00:00:00.000Z)
				boolean numeric = !Character.isLetter(c);
				int j = i + 1;
				while (j < t.length() && (Character.isLetterOrDigit(t.charAt(j)) || t.charAt(j) == '_' || numeric && ".:-+".indexOf(t.charAt(j)) >= 0))
					j++;
				tokens.add(t.substring(i, j));
				i = j;
			} else if ((c == '<' || c == '>' || c == '!') && i + 1 < t.length() && (t.charAt(i + 1) == '=' || c == '<' && t.charAt(i + 1) == '>')) {
				tokens.add(t.substring(i, i + 2));
				i += 2;
			} else {
				tokens.add(String.valueOf(c));
				i++;
			}
		}
	}

	private boolean operatorBefore() {
		return tokens.isEmpty() || tokens.get(tokens.size() - 1).matches("=|<>|!=|<|>|<=|>=|\\(|,");
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : "end of query";
	}

	private boolean peekIs(String word) {
		return pos < tokens.size() && tokens.get(pos).equalsIgnoreCase(word);
	}

	private String next() {
		if (pos >= tokens.size())
			throw new IllegalArgumentException("query ends too early");
		return tokens.get(pos++);
	}

	private boolean accept(String word) {
		if (peekIs(word)) {
			pos++;
			return true;
		}
		return false;
	}

	private void expect(String word) {
		if (!accept(word))
			throw new IllegalArgumentException(word + " expected at " + peek());
	}

	private void skipParens() {
		expect("(");
		int depth = 1;
		while (depth > 0) {
			String t = next();
			if (t.equals("("))
				depth++;
			else if (t.equals(")"))
				depth--;
		}
	}
}
