/*
 * Walks from the Cockpit to the Dashboard, Contacts and a contact list, checking the header title
 * at each layer, then uses a long press to return home.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.MotionEvent;

import org.junit.Test;

/** On the phone, opened apps stack layers, Back returns, a long press on the left button goes home. */
public class PhoneNavigationTest extends SessionJobTestBase {
	@Test
	public void appsStackLayersBackReturnsAndALongPressGoesHome() {
		loginAsDemo();
		assertEquals("Cockpit", text("header_title"));
		device.back();
		assertEquals("Dashboard", text("header_title"));
		device.click("Contacts");
		// Lists load in the background, so each step waits up to 10 s for a known entry before
		// reading the title.
		assertTrue(device.waitFor(() -> onScreen("All addresses"), 10000));
		assertEquals("Contacts", text("header_title"));
		device.click("All addresses");
		assertTrue(device.waitFor(() -> onScreen("Berg, Anna"), 10000));
		assertEquals("All addresses", text("header_title"));
		// Back drops one layer and shows the Contacts list again, which is why it is waited for
		// once more.
		device.back();
		assertEquals("Contacts", text("header_title"));
		assertTrue(device.waitFor(() -> onScreen("All addresses"), 10000));
		device.click("All addresses");
		assertEquals("All addresses", text("header_title"));

		device.longClick("left_button");
		// The long press opens a second window above the activity.
		assertEquals("the home dialog", 2, device.windows().size());
		device.find("left_button").dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0)); // the finger lifts
		device.settle();
		// Once the lift has been handled and the looper settled, the dialog is gone and the
		// Dashboard shows.
		assertEquals(1, device.windows().size());
		assertEquals("Dashboard", text("header_title"));
		device.back();
		device.find("Do you really want to log out?");
	}
}
