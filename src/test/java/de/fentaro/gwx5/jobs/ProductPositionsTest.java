/*
 * Creates an opportunity, adds a product position from the product search, changes its quantity
 * and discount, then saves, edits and deletes it. At each step it checks both the screen rows and
 * the records the server stores. The server does the pricing, and the test reads back the totals
 * it wrote on the position and on the opportunity.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;

import stub.server.Store;

/** The product positions of an opportunity made in the app, priced by the server. */
public class ProductPositionsTest extends RecordScreens {

	@Test
	public void positionsAreAddedRecalculatedAndDeleted() {
		loginAsDemo();
		openApp("Opportunities");
		device.click("All opportunities");
		loaded();
		rightButton();
		enter("Keyword", "Licences for Nordwind");
		rightButton(); // the new opportunity opens, its creator with full rights on it
		// GGUID of the new opportunity, needed to match positions to it later.
		String opp = server.store().find("gwopportunity", "KEYWORD", "Licences for Nordwind").gguid;
		overflow("Product position");
		device.scrollTo("imageButton");
		device.click("imageButton");
		device.type("searchText", "training");
		device.click("startSearchButton");
		loaded();
		device.click("Training day");
		loaded();
		List<String> rows = details();
		// A fresh position has quantity 1, so the total equals the list price: 1 × 800.00.
		assertTrue(rows.toString(), rows.contains("List price | 800.00") && rows.contains("Total price | 800.00 EUR"));

		enter("Quantity", "3");
		device.tap("header_title"); // a touch beside the field has the server recalculate
		loaded();
		// 3 × 800.00 = 2,400.00.
		assertTrue(details().contains("Total price | 2,400.00 EUR"));
		enter("Discount", "10");
		device.tap("header_title");
		loaded();
		rows = details();
		// 10 % off 800.00 is 80.00 per unit, leaving 720.00; 3 × 720.00 = 2,160.00.
		assertTrue(rows.toString(), rows.contains("Adjusted price | 720.00") && rows.contains("Discount amount | 80.00")
				&& rows.contains("Total price | 2,160.00 EUR"));
		rightButton();
		Store.Record position = null;
		// Picks the position under this opportunity with this product name; if several matched,
		// the last one would win.
		for (Store.Record p : server.store().all("gwopportunitypos"))
			if (opp.equals(p.get("OPPORTUNITYGUID")) && "Training day".equals(p.get("PRODUCTNAME")))
				position = p;
		assertNotNull("the position is stored under the opportunity", position);
		assertEquals(2160, Double.parseDouble(position.get("TOTALPRICE")), 0.001);
		// The opportunity's total holds the same 2,160, as this is its only position.
		assertEquals(2160, Double.parseDouble(server.store().get("gwopportunity", opp).get("OPPTOTALAMOUNT")), 0.001);
		rows = details();
		assertTrue(rows.toString(), rows.contains("Training day | 3 day | 2,160.00 EUR | Discount: 10 % (80.00 EUR)")
				&& rows.contains("Sum | 2,160.00 EUR | Marginal return: 1,110.00 EUR"));

		device.scrollTo("Training day");
		device.click("Training day");
		loaded();
		enter("Quantity", "4");
		rightButton(); // saving recalculates first
		// Read from the record found earlier: 4 × 720.00 = 2,880.00.
		assertEquals(2880, Double.parseDouble(position.get("TOTALPRICE")), 0.001);
		assertTrue(details().contains("Training day | 4 day | 2,880.00 EUR | Discount: 10 % (80.00 EUR)"));

		device.scrollTo("Training day");
		device.click("Training day");
		loaded();
		device.scrollTo("Delete Product position");
		device.click("Delete Product position");
		device.click("Yes");
		loaded();
		// Deleting the only position removes its record and brings the opportunity total back to
		// 0.
		assertNull(server.store().get("gwopportunitypos", position.gguid));
		assertEquals(0, Double.parseDouble(server.store().get("gwopportunity", opp).get("OPPTOTALAMOUNT")), 0.001);
		assertFalse(details().toString().contains("Training day"));
	}
}
