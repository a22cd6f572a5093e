/*
 * Logs in as the demo user and exercises the Settings app. The chosen start app must survive a
 * quit and a new launch. A calendar switch must be written to the user's preference key and read
 * back. Clearing the cache must empty the thumbnail caches and the last-opened table. The info
 * screen must report server, SSL, port and versions. The private helpers read views, preferences
 * and row counts straight from the app's singletons, so the checks see stored state and not just
 * the screen.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.fentaro.gwx5.Preferences;
import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.cache.FileCache;
import de.fentaro.gwx5.cache.ThumbnailMemoryCache;
import de.fentaro.gwx5.provider.DatabaseHelper;

/** The Settings app (phone screen). */
public class SettingsTest extends DashboardTestBase {

	@Test
	public void chosenStartAppOpensAtTheNextStart() {
		loginAsDemo();
		assertEquals("Cockpit", title());
		openSettings();
		device.click("setting_startup_application");
		device.click("Contacts");
		assertEquals("Contacts", ((TextView) device.find("setting_startup_application")).getText().toString());

		device.click("left_image_button");
		device.click("Log out");
		// quit destroys every activity and launch starts again from the launcher, so the title
		// after the second login can only come from the stored start app.
		device.quit();
		launch();
		loginAsDemo();
		assertEquals("Contacts", title());
	}

	@Test
	public void phoneCallsInCalendarSwitchIsSavedAndShownAgain() {
		loginAsDemo();
		// The calendar reads the user's key.
		switchIsSavedAndShownAgain("setting_show_phonecalls_in_calendar", Login.getUniquePrefKey("SETTING_SHOW_PHONE_CALLS_IN_CALENDAR"));
	}

	@Test
	public void clearCacheEmptiesTheCacheTablesAndThumbnails() {
		loginAsDemo();
		waitForCockpit();
		tapRow(day(0), "Mustermann, Max");
		// The cached thumbnail is keyed by the contact's gguid, so the same id is checked in
		// memory, on disk and through the address_lastfive row.
		String max = server.store().find("address", "CHRISTIANNAME", "Max").gguid;
		assertTrue("the contact is cached: its thumbnail and a last-opened row", device.waitFor(() -> ThumbnailMemoryCache.getInstance().get(max) != null
				&& FileCache.isFileExist(FileCache.TYPE_THUMBNAIL, max) && rows("address_lastfive") == 1, 20000));

		device.click("left_button");
		openSettings();
		device.click("setting_other_settings_button");
		device.click("setting_clear_cache");
		device.click("Yes");
		assertTrue(device.waitFor(() -> ThumbnailMemoryCache.getInstance().get(max) == null, 10000));
		assertFalse(FileCache.isFileExist(FileCache.TYPE_THUMBNAIL, max));
		assertEquals(0, rows("address_lastfive"));
	}

	@Test
	public void showsServerAndAppInfo() {
		// Restored in finally, so a failed assertion still leaves the server answering 15.0.4 for
		// later logins.
		server.setServerVersion("15.2.1");
		try {
			loginAsDemo();
			openSettings();
			device.click("setting_other_settings_button");
			assertEquals("127.0.0.1", text("setting_server"));
			assertEquals("No", text("setting_ssl"));
			assertEquals(String.valueOf(server.port()), text("setting_port"));
			assertEquals("15.2.1", text("setting_version"));
			assertEquals("1.0 (v1)", text("setting_app_version"));
		} finally {
			server.setServerVersion("15.0.4");
		}
	}

	/** Ticks the box: saved under key; shown ticked when Settings opens again; unticked: saved. */
	private void switchIsSavedAndShownAgain(String box, String key) {
		openSettings();
		assertFalse(((CheckBox) device.find(box)).isChecked());
		device.click(box);
		assertEquals(true, preference(key));

		device.click("left_image_button");
		openApp("Settings");
		assertTrue(((CheckBox) device.find(box)).isChecked());
		device.click(box);
		assertEquals(false, preference(key));
	}

	private String text(String id) {
		return ((TextView) device.find(id)).getText().toString();
	}

	private static Object preference(String key) {
		return Preferences.getInstance(RuntimeEnvironment.getApplication()).getPreference(key, false);
	}

	private static int rows(String table) {
		// COUNT(*) yields exactly one row, so moveToFirst and column 0 give the count even for an
		// empty table; try-with-resources closes the cursor.
		try (Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery("SELECT COUNT(*) FROM " + table, null)) {
			c.moveToFirst();
			return c.getInt(0);
		}
	}
}
