/*
 * Robolectric tests that drive the calendar's appointment screens against the stub server's Store.
 * Each test logs in or opens the calendar, works the UI through device and the base class's
 * helpers, then checks the stored appointment record or the calendar's blocks. Checks on the store
 * go through until with a condition. The two tablet tests set a large landscape qualifier, and the
 * rest run with the default configuration. The helpers at the end read a record's participants and
 * build sets of owner IDs, so comparisons ignore order.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;

import de.fentaro.gwx5.widget.calendar.weekly.WeeklyAllDayBlocksLayout;
import de.fentaro.gwx5.widget.calendar.weekly.WeeklyBlocksLayout;
import stub.server.Store;

/** An appointment's details, creating, editing, deleting and leaving it. */
public class AppointmentTest extends CalendarJobBase {

	/** On a tablet: the day list on the left, the details in the middle, the dossier on the right. */
	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
	public void appointmentOpensWithDayListAndDossierAndAHolidayReadOnly() {
		loginAsDemo();
		device.click("Calendar");
		waitShows("Kick-off CRM rollout");
		tap(block("Kick-off CRM rollout"));
		pause();
		// On the tablet layout the day list and the dossier appear in the frames with these IDs.
		assertTrue("the day list", showsIn("leftFrame", "Call Blue Ocean about hardware"));
		assertTrue("the dossier", showsIn("rightFrame", "Notes of the kick-off"));
		assertEquals("Kick-off CRM rollout", text(value("Keyword")));
		scrollTo("Anna Berg");
		assertTrue("editable", onScreen("btnEdit"));

		device.click("btnBack");
		pause();
		device.click("calendar_date_picker_btn");
		// The holiday "Vacation" lies on the picked day. As a read-only entry its details must
		// show no btnEdit.
		pick(day(7, 0));
		pause();
		tap(block("Vacation"));
		pause();
		assertTrue(showsIn("leftFrame", "Vacation"));
		scrollTo("Start");
		assertFalse("read-only", onScreen("btnEdit"));
	}

	/** On a tablet: the day list's + button in the same calendar week a year on starts the appointment in that week. */
	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
	public void newFromTheDayListOfTheSameWeekNextYear() {
		// the first Monday (the week view's first day) from 300 days on in the week of the year the
		// next hour lies in
		Calendar now = Calendar.getInstance(), week = Calendar.getInstance();
		now.add(Calendar.HOUR_OF_DAY, 1);
		Calendar monday = day(300, 0);
		// Monday must be the first day of the week, so that setting DAY_OF_WEEK lands on the
		// Monday the week view begins with.
		monday.setFirstDayOfWeek(Calendar.MONDAY);
		monday.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
		// Steps a week at a time until the week-of-year matches that of now. For example, from
		// week 11 of next year to week 20, nine steps are needed. The loop ends within a year, as
		// week numbers cycle.
		for (week.setTime(monday.getTime()); week.get(Calendar.WEEK_OF_YEAR) != now.get(Calendar.WEEK_OF_YEAR); week.setTime(monday.getTime()))
			monday.add(Calendar.DATE, 7);
		// Moves the seeded kick-off in the store to 9:00–10:00 on that Monday before login, so the
		// calendar shows it in the picked week.
		Store.Record kickoff = server.store().get("appointment", Store.seedId("appt-kickoff"));
		Calendar start = (Calendar) monday.clone();
		start.set(Calendar.HOUR_OF_DAY, 9);
		kickoff.fields.addProperty("START_DT", stored(start));
		start.set(Calendar.HOUR_OF_DAY, 10);
		kickoff.fields.addProperty("END_DT", stored(start));

		loginAsDemo();
		device.click("Calendar");
		waitShows("Call Blue Ocean about hardware");
		device.click("calendar_date_picker_btn");
		pick(monday);
		pause();
		tap(block("Kick-off CRM rollout"));
		pause();
		assertTrue("the day list", showsIn("leftFrame", "Kick-off CRM rollout"));
		device.click("btnNew");
		pause();
		// The expected text has the form "<abbreviated month> <day>, <year> - 8:00 AM".
		assertEquals("Monday 8:00 of that week", new SimpleDateFormat("MMM d, yyyy", Locale.ENGLISH).format(monday.getTime()) + " - 8:00 AM",
				text(value("Start")));
	}

	/** On a phone: the + button, then a double tap in the time grid. */
	@Test
	public void createWithPlusButtonAndByDoubleTap() {
		openCalendar();
		device.click("right_image_button");
		pause();
		((TextView) value("Keyword")).setText("Budget meeting");
		device.click(value("Start"));
		// Once the start is at 15:00 the end shows 3:30 PM. Picking 14:00 for the end is refused
		// and leaves that value.
		pick(day(1, 15));
		device.click(value("End"));
		pick(day(1, 14));
		assertEquals("an end before the start is refused", "3:30 PM", timeOf(value("End")));
		device.click(value("End"));
		pick(day(1, 16));
		device.click(scrollTo("Add"));
		waitShows("Anna Berg");
		device.click("Anna Berg");
		device.click("dialogAccept_btn");
		device.click("right_image_button");
		pause();

		until("stored", () -> server.store().find("appointment", "KEYWORD", "Budget meeting") != null);
		Store.Record budget = server.store().find("appointment", "KEYWORD", "Budget meeting");
		assertEquals(stored(day(1, 15)), budget.get("START_DT"));
		assertEquals(stored(day(1, 16)), budget.get("END_DT"));
		// Anna is added through the participant dialog, and the demo user takes part as the
		// creator.
		assertEquals(set(demo(), anna()), participants(budget));
		device.back();
		pause();
		device.click("calendar_date_picker_btn");
		pick(day(1, 0));
		pause();
		assertEquals(day(1, 15).getTimeInMillis(), block("Budget meeting").getStartTime());

		// a double tap at 11:30 in the grid (free between two blocks; full-height hours from 8:00,
		// half-height ones before) starts a new appointment at 11:00
		WeeklyBlocksLayout grid = grid();
		// x lands just right of the ruler in the first day column. With eight half-height hours
		// before 8:00 (4 hour heights), 7.5 heights is 3.5 full hours after 8:00, i.e. 11:30. The
		// new appointment starts at the full hour, 11:00.
		doubleTap(grid, grid.getRulerWidth() + 20, 7.5f * grid.getHourHeight());
		pause();
		assertEquals("New appointment", text(device.find("header_title")));
		assertEquals("11:00 AM", timeOf(value("Start")));
		((TextView) value("Keyword")).setText("Workshop");
		device.click(value("All-day event"));
		device.click("right_image_button");
		pause();
		until("stored", () -> server.store().find("appointment", "KEYWORD", "Workshop") != null);
		Store.Record workshop = server.store().find("appointment", "KEYWORD", "Workshop");
		assertEquals("true", workshop.get("WHOLEDAY"));
		assertEquals("the tapped day", stored(day(1, 0)), workshop.get("START_DT"));
		device.back();
		pause();
		// An all-day appointment is drawn in the all-day strip, not in the time grid.
		assertTrue(block("Workshop").getParent() instanceof WeeklyAllDayBlocksLayout);
	}

	/** On a phone: the edit entry of the details' overflow. */
	@Test
	public void editTimesParticipantsRightsLinkedContactsAndWholeDay() {
		openCalendar();
		tap(block("Kick-off CRM rollout"));
		pause();
		edit();
		device.click(value("Start"));
		pick(day(0, 10));
		device.click(scrollTo("Add"));
		waitShows("Anna Berg");
		device.click("btn_resources");
		waitShows("Projector");
		device.click("Projector");
		device.click("dialogAccept_btn");
		device.click(scrollTo("Read only"));
		device.click(below("Linked contacts", "Add"));
		device.type("searchText", "Erika");
		device.click("startSearchButton");
		device.click("Erika Musterfrau, Acme Machines GmbH");
		device.click("right_image_button");
		pause();

		Store.Record kickoff = server.store().get("appointment", Store.seedId("appt-kickoff"));
		until("stored", () -> server.store().linked(kickoff.gguid, Store.seedId("erika")));
		assertEquals(stored(day(0, 10)), kickoff.get("START_DT"));
		// Moving the start to 10:00 moves the end to 11:30, keeping the appointment's length of
		// 1.5 hours.
		assertEquals("the duration kept", stored(day(0, 11, 30)), kickoff.get("END_DT"));
		// The projector comes from the resources tab. The other IDs are the demo user, Anna and
		// the seeded participants.
		assertEquals(set(demo(), anna(), Store.seedId("room-rhine"), Store.seedId("projector"), Store.seedId("max")), participants(kickoff));
		assertEquals("read only", 64, kickoff.foreignRight);

		edit();
		device.click(value("All-day event"));
		device.click("right_image_button");
		// Switching to all-day stores WHOLEDAY as "true" and moves the start to midnight of the
		// same day.
		until("stored as a whole day from midnight", () -> "true".equals(kickoff.get("WHOLEDAY")) && stored(day(0, 0)).equals(kickoff.get("START_DT")));
	}

	/** On a phone: the red button at the end of the edit form. */
	@Test
	public void deleteAnAppointmentAndLeaveAnother() {
		openCalendar();
		tap(block("Call Blue Ocean about hardware"));
		pause();
		edit();
		device.click(scrollTo("Delete appointment"));
		device.click("Delete appointment");
		until("deleted", () -> server.store().get("appointment", Store.seedId("appt-call")) == null);
		pause();
		assertNull(block("Call Blue Ocean about hardware"));

		tap(block("Kick-off CRM rollout"));
		pause();
		edit();
		device.click(scrollTo("Delete appointment"));
		// Leaving removes only the demo user from the participants. The record itself stays, as
		// the check below shows.
		device.click("Leave appointment");
		Store.Record kickoff = server.store().get("appointment", Store.seedId("appt-kickoff"));
		until("left", () -> !participants(kickoff).contains(demo()));
		pause();
		assertFalse("no failure message", onScreen("The appointment could not be left."));
		// After leaving, the app returns to the calendar, and the block is gone because the demo
		// user no longer takes part.
		assertEquals("back in the calendar", "My calendar", text(device.find("header_title")));
		assertEquals(set(anna(), Store.seedId("room-rhine"), Store.seedId("max")), participants(kickoff));
		assertNull(block("Kick-off CRM rollout"));
	}

	private void edit() {
		device.click("right_image_button");
		device.click("Edit");
		pause();
	}

	private String timeOf(View dateValue) {
		String s = text(dateValue);
		// Keeps the text after " - ", e.g. a value ending in " - 3:30 PM" gives "3:30 PM".
		return s.substring(s.indexOf(" - ") + 3);
	}

	private static String demo() {
		return Store.seedId("demo");
	}

	private static String anna() {
		return Store.seedId("anna");
	}

	private static Set<String> participants(Store.Record r) {
		// Only PARTICIPANT permissions count. The TreeSet makes equality independent of order and
		// duplicates.
		Set<String> owners = new TreeSet<>();
		for (Store.Permission p : r.permissions)
			if ("PARTICIPANT".equals(p.role))
				owners.add(p.owner);
		return owners;
	}

	private static Set<String> set(String... gguids) {
		return new TreeSet<>(Arrays.asList(gguids));
	}
}
