/*
 * Drives the contacts app through the test device against the server behind it. Each test logs in,
 * opens Contacts, then either pages through a view and opens a record, or searches. The server's
 * store is also changed behind the app's back. Lists fill from loaders, so checks poll for up to
 * 10 seconds rather than reading the screen once.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;

import stub.server.Store;

/** Browsing an app's views and searching, shown for contacts. */
public class BrowseSearchTest extends JobTestBase {

	/** Waits for the text: lists fill from loaders that settle() does not wait for. */
	private void see(String text) {
		assertTrue(text, device.waitFor(() -> onScreen(text), 10000));
	}

	private boolean shownText(String text) {
		// The view found for the text must also be a text view whose trimmed text equals the name
		// exactly.
		return onScreen(text) && ((TextView) device.find(text)).getText().toString().trim().equals(text);
	}

	private void openContacts() {
		loginAsDemo();
		device.click("left_image_button");
		device.click("Contacts");
		see("All addresses");
	}

	private String heading(ListView list, int child) {
		// The index counts laid-out rows, not adapter positions, so child 0 is the first visible
		// row.
		return ((TextView) list.getChildAt(child).findViewById(de.fentaro.gwx5.R.id.list_item_two_rows_heading)).getText().toString();
	}

	@Test
	public void viewsListTheirRecordsPageByPageAndARecordOpens() {
		openContacts();
		device.find("Categories");
		device.find("Companies");
		device.find("Addresses in Berlin");
		device.click("Trade fair guests");
		see("Zander");
		ListView list = (ListView) device.find("list");
		assertEquals(50, list.getCount());

		list.setSelection(49);
		// Selecting the last loaded row (49) fetches the next page; this view holds 60 records, so
		// the count goes from 50 to 60.
		assertTrue("scrolling past 50 loads the next page", device.waitFor(() -> list.getCount() == 60, 10000));
		list.setSelection(59);
		device.settle();
		String last = heading(list, list.getChildCount() - 1);
		assertTrue(last, last.startsWith("Zander, Guest "));
		device.click(last);
		// A heading such as "Zander, Guest 7" turns into "Guest 7 Zander", the order the record's
		// header uses.
		String name = last.substring("Zander, ".length()) + " Zander";
		assertTrue("the record opens", device.waitFor(() -> shownText(name), 10000));

		device.back();
		// Two Backs leave the record and the view and return to the contacts start page, which
		// lists the record under Last opened.
		device.back();
		see("Last opened");
		see(last);
		device.find("All addresses");
	}

	@Test
	public void searchFindsTheServersMatchesTheCacheAndNothing() {
		openContacts();
		assertEquals("Name, first name, company, town", ((TextView) device.find("header_search")).getHint().toString());
		device.type("header_search", "muster");
		device.click("header_search_btn");
		see("Mustermann, Max");
		device.find("Musterfrau, Erika");
		assertEquals(2, ((ListView) device.find("list")).getCount());

		// Max is renamed on the server while he is open: back on the list the cached search still
		// finds him, the server's search no longer does.
		device.click("Mustermann, Max");
		see("Mr Max Mustermann");
		// The name is changed in the server's store only, so the app is not told and keeps its
		// cached result.
		server.store().get("address", Store.seedId("max")).fields.addProperty("NAME", "Meister");
		device.back();
		assertTrue("the cached search", device.waitFor(() -> onScreen("Mustermann, Max"), 10000));
		// A new search asks the server again, which now matches only Erika.
		device.click("header_search_btn");
		assertTrue(device.waitFor(() -> onScreen("Musterfrau, Erika") && !onScreen("Mustermann, Max"), 10000));

		device.type("header_search", "no such name");
		device.click("header_search_btn");
		see("No data found.");
		assertEquals(0, ((ListView) device.find("list")).getCount());
	}
}
