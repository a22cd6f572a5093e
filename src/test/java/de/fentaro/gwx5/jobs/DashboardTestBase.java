package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Ways around the dashboard and the cockpit on the phone screen. */
public abstract class DashboardTestBase extends JobTestBase {

	protected String title() {
		return ((TextView) device.find("header_title")).getText().toString();
	}

	/** From the cockpit (the phone's first screen) to the dashboard: the left button. */
	protected void openDashboard() {
		device.click("left_image_button");
		assertEquals("Dashboard", title());
	}

	/** The dashboard's tiles, top to bottom, as a user sees them scrolling the grid. */
	protected List<String> tiles() {
		List<String> tiles = new ArrayList<>();
		for (String row : scrolled((AbsListView) device.find("dashboard_gridview")))
			tiles.add(row);
		return tiles;
	}

	/** Scrolls the dashboard to the tile and taps it. */
	protected void openApp(String name) {
		AbsListView grid = (AbsListView) device.find("dashboard_gridview");
		for (int i = 0; i < grid.getCount() && !onScreenAfterScrolling(name); i++) {
			grid.setSelection(i);
			device.settle();
		}
		device.click(name);
	}

	/** The dashboard's Settings tile, from the cockpit. */
	protected void openSettings() {
		openDashboard();
		openApp("Settings");
		assertEquals("Settings", title());
	}

	/** Back from a screen opened on the dashboard to the dashboard, then its Cockpit tile. */
	protected void openCockpitFromApp() {
		device.click("left_image_button");
		assertEquals("Dashboard", title());
		openApp("Cockpit");
		waitForCockpit();
	}

	protected void waitForCockpit() {
		assertTrue("the cockpit loads", device.waitFor(() -> !onScreenAfterScrolling("Loading Cockpit"), 20000));
	}

	/** The cockpit's pager (its pages are the days). */
	protected ViewPager pager() {
		View view = device.find("textFragmentName");
		while (!(view instanceof ViewPager))
			view = (View) view.getParent();
		return (ViewPager) view;
	}

	/** Swipes the cockpit by that many days. */
	protected void page(int days) {
		ViewPager pager = pager();
		pager.setCurrentItem(pager.getCurrentItem() + days);
		device.settle();
		waitForCockpit();
	}

	/** The page title of the day that many days from today, e.g. "Wednesday, 16. December 2026". */
	protected static String day(int fromToday) {
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_YEAR, fromToday);
		return new SimpleDateFormat("EEEE, d. MMMM yyyy", Locale.ENGLISH).format(day.getTime());
	}

	/** The list of the cockpit page with this title. */
	protected AbsListView dayList(String dayTitle) {
		View view = device.find(dayTitle);
		while (!(view.getParent() instanceof ViewPager))
			view = (View) view.getParent();
		return (AbsListView) view.findViewById(de.fentaro.gwx5.R.id.list);
	}

	private static final List<String> SECTIONS = Arrays.asList("Appointments", "Holidays", "Linked contacts", "Tasks", "Jobs", "Opportunities", "Phone calls");

	/** A cockpit page as a user reads it scrolling down: section title -> the rows' headings. */
	protected Map<String, List<String>> sections(String dayTitle) {
		Map<String, List<String>> sections = new LinkedHashMap<>();
		List<String> current = null;
		for (String row : scrolled(dayList(dayTitle))) {
			if (SECTIONS.contains(row))
				sections.put(row, current = new ArrayList<>());
			else if (current != null)
				current.add(row.split(" \\| ")[0]);
		}
		return sections;
	}

	/** Scrolls the list row by row (as a user does) and gives each row's texts, joined by " | ". */
	protected List<String> scrolled(AbsListView list) {
		List<String> rows = new ArrayList<>();
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			device.settle();
			StringBuilder texts = new StringBuilder();
			texts(list.getChildAt(i - list.getFirstVisiblePosition()), texts);
			rows.add(texts.toString());
		}
		list.setSelection(0);
		device.settle();
		return rows;
	}

	private static void texts(View view, StringBuilder texts) {
		if (view == null || view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			texts.append(texts.length() > 0 ? " | " : "").append(((TextView) view).getText());
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), texts);
	}

	/** Scrolls the cockpit page to the row and taps it. */
	protected void tapRow(String dayTitle, String heading) {
		AbsListView list = dayList(dayTitle);
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			device.settle();
			for (int c = 0; c < list.getChildCount(); c++) {
				StringBuilder texts = new StringBuilder();
				texts(list.getChildAt(c), texts);
				if (texts.toString().startsWith(heading + " | ")) {
					device.click(list.getChildAt(c));
					return;
				}
			}
		}
		throw new AssertionError("no row '" + heading + "' on " + dayTitle);
	}
}
