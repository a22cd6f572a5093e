/*
 * Checks both ways out of a session: Back from the Dashboard asks before logging out, and the
 * Dashboard's right button logs out at once.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.activity.XRMBrowser;

/** Back at the root layer asks before logging out; the dashboard's right button logs out. */
public class LogoutTest extends SessionJobTestBase {
	@Test
	public void backAtTheRootAsksAndTheDashboardButtonLogsOut() {
		loginAsDemo();
		device.back();
		assertEquals("Dashboard", text("header_title"));
		// The Dashboard is the root layer here, so this Back asks instead of leaving.
		device.back();
		device.find("Do you really want to log out?");
		device.click("No");
		assertTrue(device.current() instanceof XRMBrowser);
		device.back();
		device.click("Yes");
		// Answering Yes finishes the last activity, so no screen is current until the app is
		// launched again.
		assertNull("the app closes", device.current());
		relaunch();
		assertTrue(device.current() instanceof Login);
		device.find("login_btn");

		loginAsDemo();
		device.click("left_image_button");
		device.click("right_button");
		assertTrue(device.current() instanceof Login);
		device.find("login_btn");
		// This relaunch shows that logging out ended the session and not only the screen.
		relaunch();
		assertTrue("no silent login after a log-out", device.current() instanceof Login);
	}
}
