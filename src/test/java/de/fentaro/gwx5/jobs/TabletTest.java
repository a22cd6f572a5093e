package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.widget.TabView;

/** The tablet screens (longer side >= 900 dp): tabs, and a left list, main pane and dossier pane. */
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class TabletTest extends JobTestBase {

	/** On a tablet: the dashboard on the left, the cockpit in the main pane, one tab. */
	@Test
	public void loginShowsTheDashboardWithTheCockpitInTheMainPane() {
		loginAsDemo();
		assertTrue(shows("leftFrame", "Questionnaires"));
		assertTrue(shows("middleFrame", "Kick-off CRM rollout"));
		assertEquals(Arrays.asList("Cockpit"), tabs());
		device.find("btnLogout");
	}

	/** On a tablet: apps open in the main pane and name the tab; tabs open up to the limit, switch, close; home; logout. */
	@Test
	public void tabsOpenSwitchCloseGoHomeAndLogOut() {
		loginAsDemo();
		device.click(in("leftFrame", "Contacts"));
		assertTrue(shows("middleFrame", "All addresses"));
		assertEquals(Arrays.asList("Contacts"), tabs());

		device.click(in("middleFrame", "All addresses"));
		assertTrue(shows("middleFrame", "Mustermann, Max"));
		assertEquals(Arrays.asList("All addresses"), tabs());
		device.click("btnHome");
		assertTrue(shows("leftFrame", "Questionnaires"));
		assertTrue(shows("middleFrame", "All addresses"));
		assertEquals(Arrays.asList("Contacts"), tabs());

		// min(5, (1280 - 280) / 230) = 4 tabs; the add button goes at the limit
		for (int n = 2; n <= 4; n++) {
			device.click("btnAddTab");
			assertTrue(shows("middleFrame", "Kick-off CRM rollout"));
			assertEquals(n, tabs().size());
		}
		assertEquals(View.INVISIBLE, device.current().findViewById(de.fentaro.gwx5.R.id.btnAddTab).getVisibility());
		device.click(in("leftFrame", "Tasks"));
		assertTrue(shows("middleFrame", "All tasks"));
		assertEquals(Arrays.asList("Cockpit", "Cockpit", "Contacts", "Tasks"), tabs());

		device.click(tab("Contacts"));
		assertTrue(shows("middleFrame", "All addresses"));
		assertFalse(has(device.find("middleFrame"), "All tasks"));
		device.click(tab("Tasks"));
		assertTrue(shows("middleFrame", "All tasks"));

		device.click(tab("Tasks").findViewById(de.fentaro.gwx5.R.id.imageTabClose));
		assertTrue(device.waitFor(() -> tabs().size() == 3, 5000));
		assertEquals(Arrays.asList("Cockpit", "Cockpit", "Contacts"), tabs());
		assertTrue(shows("middleFrame", "Kick-off CRM rollout"));
		assertEquals(View.VISIBLE, device.current().findViewById(de.fentaro.gwx5.R.id.btnAddTab).getVisibility());

		device.click("btnLogout");
		assertTrue(device.current() instanceof Login);
	}

	/** A record opened from a list: the list on the left, its details in the middle, its dossier on the right. */
	@Test
	public void aRecordFromAListShowsListDetailsAndDossier() {
		loginAsDemo();
		device.click(in("leftFrame", "Contacts"));
		device.click(in("middleFrame", "All addresses"));
		device.click(in("middleFrame", "Smith, John"));
		assertTrue(shows("leftFrame", "Weber, Laura"));
		assertTrue(shows("middleFrame", "Mr John Smith"));
		assertTrue(shows("rightFrame", "Missed call Blue Ocean"));

		// another record of the list replaces details and dossier in place
		device.click(in("leftFrame", "Weber, Laura"));
		assertTrue(shows("middleFrame", "Laura Weber"));
		assertTrue(shows("rightFrame", "Lunch with Laura Weber"));
		assertFalse(has(device.find("rightFrame"), "Missed call Blue Ocean"));
		assertTrue(has(device.find("leftFrame"), "Smith, John"));
	}

	// ---------------------------------------------------------------------------------------------

	/** Waits until the pane shows the text. */
	private boolean shows(String pane, String text) {
		return device.waitFor(() -> has(device.find(pane), text), 10000);
	}

	private TextView in(String pane, String text) {
		assertTrue(shows(pane, text));
		return find(device.find(pane), text);
	}

	private static boolean has(View view, String text) {
		return find(view, text) != null;
	}

	private static TextView find(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof TextView && ((TextView) view).getText().toString().contains(text))
			return (TextView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The tab titles, sorted (the strip reorders its children to draw the active tab on top). */
	private List<String> tabs() {
		List<String> titles = new ArrayList<>();
		ViewGroup strip = (ViewGroup) device.find("layoutTabs");
		for (int i = 0; i < strip.getChildCount(); i++)
			titles.add(((TabView) strip.getChildAt(i)).getLabel().trim());
		Collections.sort(titles);
		return titles;
	}

	private TabView tab(String title) {
		ViewGroup strip = (ViewGroup) device.find("layoutTabs");
		for (int i = 0; i < strip.getChildCount(); i++)
			if (((TabView) strip.getChildAt(i)).getLabel().trim().equals(title))
				return (TabView) strip.getChildAt(i);
		throw new AssertionError("no tab " + title + " in " + tabs());
	}
}
