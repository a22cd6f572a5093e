/*
 * Drives the Login screen through three attempts in turn: an emptied server address, a wrong
 * password, then the demo credentials, checking each outcome before the next starts.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import org.junit.Test;

import de.fentaro.gwx5.activity.Login;

/** Logging in from the Login screen. */
public class LoginTest extends JobTestBase {
	@Test
	public void wrongAddressOrPasswordStaysOnLoginThenTheRightOnesOpenTheDashboard() {
		device.click("pref_btn");
		// Typing an empty string clears the address in the preferences dialog, so the next login
		// fails on the address before any credentials count.
		device.type("server_tv", "");
		device.click("prefOk_btn");
		device.type("username_tv", "demo");
		device.type("password_tv", "demo");
		device.click("login_btn");
		// The address check may take up to 30 s to show its message.
		assertTrue(device.waitFor(() -> onScreen("The server address is not valid."), 30000));
		device.click("OK");

		login("demo", "wrong");
		assertTrue(device.current() instanceof Login);
		device.find("User name or password is wrong");
		device.click("OK");

		loginAsDemo();
		// The right credentials open the Cockpit first; its left image button leads on to the
		// Dashboard.
		assertEquals("Cockpit", ((TextView) device.find("header_title")).getText().toString());
		device.click("left_image_button");
		assertEquals("Dashboard", ((TextView) device.find("header_title")).getText().toString());
		device.find("Contacts");
		device.find("Tasks");
	}
}
