package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import stub.server.Store;

/** The dashboard and the cockpit (phone screen). */
public class DashboardCockpitTest extends DashboardTestBase {

	@Test
	public void dashboardShowsTheAppsTheRightsAllowAndATileOpensItsApp() {
		loginAsDemo();
		openDashboard();
		// The seed gives demo no right on reports: no Reports tile.
		assertEquals(Arrays.asList("Cockpit", "Contacts", "Calendar", "Documents", "Opportunities", "Tasks", "Projects", "Jobs",
				"Phone calls", "Vouchers", "Questionnaires", "Settings"), tiles());

		openApp("Contacts");
		assertEquals("Contacts", title());
		assertTrue(device.waitFor(() -> onScreenAfterScrolling("All addresses"), 20000));
	}

	@Test
	public void cockpitShowsTheDaysItemsAsChosenInSettingsPagesByDayAndOpensARecord() {
		loginAsDemo();
		openSettings();
		for (String box : new String[] { "setting_display_tasks", "setting_display_jobs", "setting_display_opportunities", "setting_display_phonecalls" })
			device.click(box);
		openCockpitFromApp();

		Map<String, List<String>> today = sections(day(0));
		assertTrue(today.get("Appointments").containsAll(Arrays.asList("Kick-off CRM rollout", "Call Blue Ocean about hardware")));
		assertFalse(today.get("Appointments").contains("Lunch with Laura Weber"));
		assertTrue(today.get("Linked contacts").containsAll(Arrays.asList("Acme Machines GmbH", "Mustermann, Max", "Blue Ocean Shipping Ltd", "Smith, John")));
		assertTrue(today.get("Tasks").containsAll(Arrays.asList("Prepare offer for Acme", "Call back Max Mustermann")));
		assertTrue(today.get("Opportunities").containsAll(Arrays.asList("CRM rollout Acme", "Hardware refresh Blue Ocean")));
		assertEquals(Arrays.asList("Question about the offer"), today.get("Phone calls"));

		tapRow(day(0), "Prepare offer for Acme");
		assertEquals("Task", title());
		String notes = server.store().find("todo", "KEYWORD", "Prepare offer for Acme").get("NOTES2");
		assertTrue("the task's own notes", device.waitFor(() -> onScreenAfterScrolling(notes), 20000));
		device.back();
		assertEquals("Cockpit", title());
		waitForCockpit();

		page(1);
		Map<String, List<String>> tomorrow = sections(day(1));
		assertTrue(tomorrow.get("Appointments").contains("Lunch with Laura Weber"));
		assertFalse(tomorrow.get("Appointments").contains("Kick-off CRM rollout"));
		assertEquals(Arrays.asList("Weber, Laura"), tomorrow.get("Linked contacts"));
		assertTrue(tomorrow.get("Jobs").contains("Install servers at Acme"));
		// Anna's task: readable by demo, but not in demo's team filter.
		assertFalse(tomorrow.get("Tasks").contains("Update the price list"));
		assertEquals(Arrays.asList("Call back Laura Weber"), tomorrow.get("Phone calls"));

		page(6);
		assertEquals(Arrays.asList("Vacation"), sections(day(7)).get("Holidays"));
	}

	@Test
	public void aHolidayWithoutPermissionStatusIsListedInTheCockpit() {
		JsonObject fields = server.store().get("holiday", Store.seedId("hol-company")).fields;
		JsonElement status = fields.remove("CASTWPERMISSIONSTATUS");
		try {
			loginAsDemo();
			waitForCockpit();
			page(14);
			Map<String, List<String>> day = sections(day(14));
			assertEquals(Arrays.asList("Company holiday (not approved)"), day.get("Holidays"));
		} finally {
			fields.add("CASTWPERMISSIONSTATUS", status);
		}
	}
}
