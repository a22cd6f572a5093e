package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.Calendar;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.widget.calendar.BlockView;
import de.fentaro.gwx5.widget.calendar.weekly.WeeklyAllDayBlocksLayout;
import de.fentaro.gwx5.widget.calendar.weekly.WeeklyBlocksLayout;
import stub.server.Store;

/** The calendar app. */
public class CalendarTest extends CalendarJobBase {

	/** On a tablet, which offers both the week and the day view. */
	@Test
	@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
	public void weekAndDayWithAllDayEntriesHolidaysPhoneCallsDatePickerAndRefresh() {
		loginAsDemo();
		device.click("Settings");
		device.click("setting_show_phonecalls_in_calendar");
		device.click("btnHome");
		device.click("Calendar");
		waitShows("Kick-off CRM rollout");
		pause();

		// week view: timed blocks by weekday column and time, the all-day area, phone calls
		int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
		BlockView kickoff = block("Kick-off CRM rollout");
		assertEquals(today, kickoff.getColumn());
		device.find("9:00 - 10:30");
		WeeklyBlocksLayout grid = (WeeklyBlocksLayout) kickoff.getParent();
		assertEquals("9:00 is one full hour below the half-height early hours", 5 * grid.getHourHeight(), kickoff.getTop());
		assertNotNull(block("Sales team meeting"));
		assertTrue(block("Trade fair").getParent() instanceof WeeklyAllDayBlocksLayout);
		until("the phone call shows", () -> block("Question about the offer") != null);
		assertNull("Anna's own appointment", block("Customer visit Cedar"));

		// day view, and the date picker jumps to another day and loads its appointments
		device.click("calendar_day_or_week_btn");
		device.click("calendar_date_picker_btn");
		pick(day(1, 0));
		pause();
		assertNotNull(block("Lunch with Laura Weber"));
		assertNull("today's", block("Kick-off CRM rollout"));

		// a week later: the user's vacation, a holiday, in the all-day area
		device.click("calendar_day_or_week_btn");
		device.click("calendar_date_picker_btn");
		pick(day(7, 0));
		pause();
		assertTrue(block("Vacation").getParent() instanceof WeeklyAllDayBlocksLayout);
		assertTrue(block("Vacation").isHoliday());

		// refresh reloads from the server
		server.store().get("holiday", Store.seedId("hol-demo")).fields.addProperty("KEYWORD", "Vacation in the mountains");
		device.click("calendar_refresh_btn");
		pause();
		assertNotNull(block("Vacation in the mountains"));
	}

	/** On a phone: the team dialog chooses one calendar at a time. */
	@Test
	public void teamCalendarShowsOthersAppointmentsAndMyCalendarReturns() {
		openCalendar();
		device.click("calendar_team_btn");
		waitShows("Anna Berg");
		device.click("btn_groups");
		waitShows("Sales team");
		device.click("btn_resources");
		waitShows("Meeting room Rhine");
		device.find("Projector");
		device.click("btn_users");
		device.click("Anna Berg");
		pause();
		assertEquals("Anna Berg", text(device.find("header_title")));
		assertNotNull("Anna takes part", block("Kick-off CRM rollout"));
		assertNull("the demo user's own", block("Call Blue Ocean about hardware"));
		device.click("calendar_date_picker_btn");
		pick(day(2, 0));
		pause();
		assertNotNull("Anna's own", block("Customer visit Cedar"));

		device.click("right_image_button");
		pause();
		assertEquals("My calendar", text(device.find("header_title")));
		assertNull(block("Customer visit Cedar"));
		device.click("calendar_date_picker_btn");
		device.click("btnToday");
		pause();
		assertNotNull(block("Call Blue Ocean about hardware"));
	}

	/** The colour of a block's body, the part a one-row block (a phone call) shows alone. */
	private static int bodyColour(BlockView block) {
		LayerDrawable background = (LayerDrawable) block.findViewById(R.id.appointment_layout).getBackground();
		return ((GradientDrawable) background.getDrawable(1)).getColor().getDefaultColor();
	}

	/** A phone call and the user's own appointment on the same day each keep their own colours. */
	@Test
	public void phoneCallAndOwnAppointmentKeepTheirColours() {
		loginAsDemo();
		device.click("left_image_button");
		device.click("Settings");
		device.click("setting_show_phonecalls_in_calendar");
		device.click("left_image_button");
		device.click("Calendar");
		until("the phone call shows", () -> block("Question about the offer") != null);
		pause();

		BlockView kickoff = block("Kick-off CRM rollout");
		assertEquals(kickoff.getResources().getColor(R.color.calendar_appointment_only_me_body_bg), bodyColour(kickoff));
		assertEquals(kickoff.getResources().getColor(R.color.calendar_appointment_phone_calls_header_bg), bodyColour(block("Question about the offer")));
	}
}
