// Stand-in for the CRM server: not the real product. Product-position calculation of the stand-in CRM server.
package stub.server;

import com.google.gson.JsonObject;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Opportunity product positions: P=PRODUCTPRICE, Q=QUANTITY, D=DISCOUNT (%), A=DISCOUNTABSOLUT (per
 * unit), U=ADJUSTEDPRICE, T=TOTALPRICE. A=P*D/100, U=P-A, T=U*Q, MARGINALRETURN=T-Q*cost.
 */
final class Positions {

	private Positions() {
	}

	/** Fills the product's name, number, price, unit and currency where the position has none. */
	static void fromProduct(JsonObject pos, Store.Record product) {
		if (product == null)
			return;
		String[][] map = { { "PRODUCTNAME", "KEYWORD" }, { "PRODUCTNUMBER", "BPRNUMBER" }, { "PRODUCTPRICE", "PRICE" },
				{ "PRODUCTDESCRIPTION", "DESCRIPTION" }, { "QUANTITYUNIT", "QUANTITYUNIT" }, { "CURRENCYNAT", "CURRENCYNAT" } };
		for (String[] m : map)
			if (Json.blank(pos.get(m[0])) && product.fields.has(m[1]))
				pos.add(m[0], product.fields.get(m[1]));
	}

	/** Purchase price of the position's product, 0 if unknown. */
	static double cost(Store store, JsonObject pos) {
		Store.Record p = store.get("bsproduct", Json.str(pos, "PRODUCTGUID"));
		return p == null ? 0 : Json.num(p.fields.get("PURCHASEPRICE"), 0);
	}

	/** Recomputes the position after {@code changed} (QUANTITY, PRICE, DISCOUNT, DISCOUNTABSOLUT, ADJUSTEDPRICE, TOTALPRICE) was set in f. */
	static void calculate(JsonObject f, String changed, double cost) {
		double p = Json.num(f.get("PRODUCTPRICE"), 0), q = Json.num(f.get("QUANTITY"), 0), d = Json.num(f.get("DISCOUNT"), 0);
		double a = Json.num(f.get("DISCOUNTABSOLUT"), 0), u = Json.num(f.get("ADJUSTEDPRICE"), p), t = Json.num(f.get("TOTALPRICE"), 0);
		switch (changed) {
		case "QUANTITY":
		case "PRICE":
		case "PRODUCTPRICE":
		case "DISCOUNT":
			a = p * d / 100;
			u = p - a;
			t = u * q;
			break;
		case "DISCOUNTABSOLUT":
			d = p == 0 ? 0 : a / p * 100;
			u = p - a;
			t = u * q;
			break;
		case "ADJUSTEDPRICE":
			a = p - u;
			d = p == 0 ? 0 : a / p * 100;
			t = u * q;
			break;
		case "TOTALPRICE":
			if (q != 0)
				u = t / q;
			a = p - u;
			d = p == 0 ? 0 : a / p * 100;
			break;
		default:
			throw new IllegalArgumentException(changed);
		}
		double mr = t - q * cost;
		f.addProperty("PRODUCTPRICE", round(p));
		f.addProperty("QUANTITY", q);
		f.addProperty("DISCOUNT", round(d));
		f.addProperty("DISCOUNTABSOLUT", round(a));
		f.addProperty("ADJUSTEDPRICE", round(u));
		f.addProperty("TOTALPRICE", round(t));
		f.addProperty("MARGINALRETURN", round(mr));
		f.addProperty("MARGINALRETURNRELATIVE", t == 0 ? 0 : round(mr / t * 100));
	}

	/** OPPTOTALAMOUNT and MARGINALRETURN of the opportunity = sums over its positions. */
	static void updateTotal(Store store, String opportunity) {
		Store.Record opp = store.get("gwopportunity", opportunity);
		if (opp == null)
			return;
		double total = 0, margin = 0;
		for (Store.Record pos : store.all("gwopportunitypos"))
			if (opportunity.equals(pos.get("OPPORTUNITYGUID")) && !"true".equals(pos.get("ISGROUP"))) {
				total += Json.num(pos.fields.get("TOTALPRICE"), 0);
				margin += Json.num(pos.fields.get("MARGINALRETURN"), 0);
			}
		opp.fields.addProperty("OPPTOTALAMOUNT", round(total));
		opp.fields.addProperty("MARGINALRETURN", round(margin));
	}

	static double round(double v) {
		return BigDecimal.valueOf(v).setScale(2, RoundingMode.HALF_UP).doubleValue();
	}
}
