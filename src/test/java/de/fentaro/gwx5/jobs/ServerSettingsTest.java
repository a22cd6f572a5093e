/*
 * Drives the login screen's preferences dialog, logs in once against the test server, then
 * relaunches the app and checks that host, port, tenant and the SSL choice come back as entered.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;

import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.activity.XRMBrowser;

/** The server settings behind the pref button are kept and shown at the next start. */
public class ServerSettingsTest extends SessionJobTestBase {
	@Test
	public void serverSettingsAreKeptAndShownAtTheNextStart() {
		device.click("pref_btn");
		assertFalse(onScreen("login_btn"));
		// Ticking SSL sets the port field to 443 and unticking it sets 80, so the port typed later
		// comes from fillIn and not from this toggle.
		device.click("ssl_cb");
		assertEquals("SSL picks the SSL port", "443", text("port_tv"));
		device.click("ssl_cb");
		assertEquals("80", text("port_tv"));
		device.click("prefOk_btn");

		fillIn("127.0.0.1", String.valueOf(server.port()), false);
		device.click("login_btn");
		assertTrue(device.waitFor(() -> device.current() instanceof XRMBrowser, 20000));
		device.click("left_image_button");
		device.click("right_button"); // log out, else the next start logs in by itself

		// relaunch clears the logged-in flag and builds a new device, so only what the app stored
		// survives to the checks below.
		relaunch();
		assertTrue(device.current() instanceof Login);
		assertEquals("demo", text("username_tv"));
		device.click("pref_btn");
		assertEquals("127.0.0.1", text("server_tv"));
		assertEquals(String.valueOf(server.port()), text("port_tv"));
		assertEquals("demo", text(TENANT));
		assertFalse(((CheckBox) device.find("ssl_cb")).isChecked());
	}
}
