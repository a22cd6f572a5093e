/*
 * Covers the record apps other than Contacts: viewing seeded records, creating one in each app,
 * editing with a conflict, the date picker's range, linking contacts and dialling. Each test logs
 * in as demo and reaches records through openApp and openRecord, then checks both the shown rows
 * and what the server's store holds. APPS drives the creation loop by pairing each app tile with a
 * list view and the store type its records land in.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.util.Calendar;
import java.util.List;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.widget.picker.DatePicker;
import stub.server.Store;

/** Opportunities, tasks, jobs, projects and phone calls. */
public class RecordsTest extends RecordScreens {

	/** App, a server view of its type, the stand-in's type. */
	private static final String[][] APPS = {
			{ "Opportunities", "All opportunities", "gwopportunity" },
			{ "Tasks", "All tasks", "todo" },
			{ "Jobs", "All jobs", "task" },
			{ "Projects", "All projects", "project" },
			{ "Phone calls", "All phone calls", "gwphonecall" } };

	/** Fields, linked contacts, positions and overflow as the code builds them. */
	@Test
	public void viewShowsFieldsContactsAndOverflow() {
		loginAsDemo();
		openRecord("Opportunities", "All opportunities", "CRM rollout Acme");
		List<String> rows = details();
		// Rows are matched whole, each being one list row's visible texts joined by " | ".
		for (String row : new String[] { "Keyword | CRM rollout Acme", "Status | open", "Probability | 60 %", "Person in charge | Demo User",
				"Contacts of the opportunity", "Max Mustermann, Acme Machines GmbH | Contacts of the opportunity",
				"Training day | 2 day | 1,520.00 EUR | Discount: 5 % (40.00 EUR)", "Sum | 17,295.00 EUR | Marginal return: 9,095.00 EUR" })
			assertTrue(row + " in " + rows, rows.contains(row));
		device.click("right_image_button");
		// The overflow's items in their order, read from the dialog's list.
		assertEquals("[Edit, Product position, Appointment, Follow-up task, Memo, Questionnaire, Photo]", dialogRows().toString());
		device.back();

		// For each app: tile, view, record, then two rows expected on its detail screen.
		String[][] others = { { "Tasks", "All tasks", "Prepare offer for Acme", "Owner | DEMO\\Demo User", "Demo User | Sales" },
				{ "Jobs", "All jobs", "Install servers at Acme", "Notes", "Two servers, rack 3." },
				{ "Projects", "All projects", "Website relaunch", "Project owner | Demo User", "Green" },
				{ "Phone calls", "All phone calls", "Question about the offer",
						"Mustermann, Max | Acme Machines GmbH, Head of purchasing | answered call | Call: +49 30 1234561", "Duration | 0:15:00" } };
		for (String[] other : others) {
			openRecord(other[0], other[1], other[2]);
			rows = details();
			assertTrue(other[3] + " in " + rows, rows.contains(other[3]));
			assertTrue(other[4] + " in " + rows, rows.contains(other[4]));
			device.click("right_image_button");
			List<String> items = dialogRows();
			// For these apps only the first overflow item, Edit, is checked.
			assertEquals(other[0], "Edit", items.get(0));
			device.back();
		}
	}

	/** The new button; the record is stored with the defaults it showed and shows in the list; a task's owner is the user. */
	@Test
	public void newRecordsAreStoredAndListed() {
		loginAsDemo();
		for (String[] app : APPS) {
			openApp(app[0]);
			device.click(app[1]);
			loaded();
			rightButton();
			enter("Keyword", "New " + app[0]);
			// Projects need a status, so Yellow is clicked in the form.
			if (app[0].equals("Projects"))
				device.click(device.scrollTo("Yellow"));
			rightButton();
			Store.Record stored = server.store().find(app[2], "KEYWORD", "New " + app[0]);
			assertNotNull(app[0], stored);
			if (app[0].equals("Tasks")) // the owner and priority the new task showed
				assertEquals("DEMO\\Demo User A", stored.get("TODOOWNER") + " " + stored.get("PRIORITY"));
			if (app[0].equals("Phone calls"))
				assertEquals("normal pending call", stored.get("URGENCY") + " " + stored.get("STATE"));
			if (app[0].equals("Projects"))
				assertEquals("B", stored.get("GWSTOTALSTATE"));
			assertTrue(app[0], details().contains("Keyword | New " + app[0]));
			// Two left-button presses leave the saved record, and the view is opened again to find
			// the new entry in its list.
			device.click("left_button");
			device.click("left_button");
			loaded();
			device.click(app[1]);
			loaded();
			device.scrollTo("New " + app[0]);
			// Only the project is opened again, to check that its status survives a reload.
			if (app[0].equals("Projects")) {
				device.click("New Projects");
				loaded();
				assertTrue("the chosen status shows", details().contains("Yellow"));
			}
		}
	}

	/** Edit and save; a change made meanwhile on the server gives the parallel-editing message. */
	@Test
	public void editIsStoredAndAParallelChangeIsRefused() {
		loginAsDemo();
		openRecord("Jobs", "All jobs", "Maintenance at Blue Ocean");
		overflow("Edit");
		enter("Keyword", "Maintenance and backup at Blue Ocean");
		rightButton();
		// Read from the store by seeded id rather than keyword, since the keyword changes.
		Store.Record job = server.store().get("task", Store.seedId("job-maintenance"));
		assertEquals("Maintenance and backup at Blue Ocean", job.get("KEYWORD"));
		assertTrue(details().contains("Keyword | Maintenance and backup at Blue Ocean"));

		overflow("Edit");
		enter("Keyword", "Backup at Blue Ocean");
		// Raising the stored etag makes the one the editor holds stale, so the save is refused.
		job.etag++; // someone else saved the job meanwhile
		rightButton();
		device.find("The record has been changed by someone else in the meantime.");
		device.click("OK");
		// The refused save leaves the keyword saved first in the store.
		assertEquals("Maintenance and backup at Blue Ocean", job.get("KEYWORD"));
	}

	/** The date picker of a record form offers 1 Jan 1900 up to 31 Dec 2040. */
	@Test
	public void datePickerSpansJanuary1900ToDecember2040() {
		loginAsDemo();
		openRecord("Tasks", "All tasks", "Prepare offer for Acme");
		overflow("Edit");
		View row = device.scrollTo("Start");
		// Climbs from the label found to its list row, so the value view of that same row is
		// clicked.
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		device.click(row.findViewById(R.id.value));
		DatePicker picker = (DatePicker) device.find("datePicker");
		picker.updateDate(1900, Calendar.JANUARY, 1);
		assertEquals("January 1900", Calendar.JANUARY, picker.getMonth());
		// A date past the upper bound is clamped, so the year stays 2040.
		picker.updateDate(2041, Calendar.JANUARY, 15);
		assertEquals("not past 2040", 2040, picker.getYear());
	}

	/** An opportunity's contacts through the contact search; a phone call's caller. */
	@Test
	public void linkedContactsFollowOnTheServer() {
		loginAsDemo();
		String opp = Store.seedId("opp-blue"), john = Store.seedId("john"), laura = Store.seedId("laura");
		openRecord("Opportunities", "All opportunities", "Hardware refresh Blue Ocean");
		overflow("Edit");
		device.scrollTo("Add");
		device.click("Add");
		pickContact("Weber", "Laura Weber");
		// The remove icon and its confirming button drop a linked contact from the form before
		// saving.
		device.click("remove_icon");
		device.click("remove_button");
		rightButton();
		// The link must carry the CONTACT attribute; linked() accepts the two ids in either order.
		assertTrue(linked(opp, laura, "CONTACT"));
		assertFalse(server.store().linked(opp, john));
		List<String> rows = details();
		assertTrue(rows.contains("Laura Weber | Contacts of the opportunity"));
		assertFalse(rows.toString().contains("John Smith"));

		String call = Store.seedId("call-missed");
		openRecord("Phone calls", "All phone calls", "Missed call Blue Ocean");
		overflow("Edit");
		device.scrollTo("Contact");
		device.click("Contact");
		pickContact("Weber", "Laura Weber");
		// Picking a caller fills in that contact's phone number before the save.
		assertTrue(details().contains("Phone number | +49 171 5550202"));
		rightButton();
		assertTrue(linked(call, laura, "phonecall"));
		assertFalse(server.store().linked(call, john));
		assertTrue(details().contains("Weber, Laura | missed call | Call: +49 171 5550202"));
	}

	/**
	 * True if the store holds a link between the two ids, in either order, with exactly this
	 * attribute.
	 */
	private boolean linked(String a, String b, String attribute) {
		for (Store.Link link : server.store().links())
			if ((link.gguid1.equals(a) && link.gguid2.equals(b) || link.gguid1.equals(b) && link.gguid2.equals(a)) && link.attribute.equals(attribute))
				return true;
		return false;
	}

	/** The number of a phone call dials. */
	@Test
	public void phoneCallNumberDials() {
		loginAsDemo();
		openRecord("Phone calls", "All phone calls", "Question about the offer");
		device.scrollTo("call_button");
		device.click("call_button");
		// The last intent sent is the one from this click.
		Intent dial = device.outwardIntents().get(device.outwardIntents().size() - 1);
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The number goes into a tel: URI as shown, spaces included.
		assertEquals("tel:+49 30 1234561", dial.getData().toString());
	}
}
