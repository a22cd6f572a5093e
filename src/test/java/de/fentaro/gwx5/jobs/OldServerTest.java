/*
 * Sets the version the server reports before each login attempt and checks which dialog answers
 * it.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.Test;

import java.util.List;

import de.fentaro.gwx5.activity.Login;

/** A server older than this app offers the app for that server, or names the minimum. */
public class OldServerTest extends SessionJobTestBase {
	@Test
	public void anOldServerOffersTheOtherAppOrNamesTheMinimum() {
		server.setServerVersion("14.0.0");
		login("demo", "demo");
		// For 14.0.0 the message names that version and offers a download of another app.
		assertTrue(text("For server version 14.0.0").endsWith("Do you want to download it?"));
		device.click("Yes");
		// Yes hands exactly one view intent with a store link to the system and leaves the Login
		// screen in place.
		List<Intent> sent = device.outwardIntents();
		assertEquals(1, sent.size());
		assertEquals(Intent.ACTION_VIEW, sent.get(0).getAction());
		assertEquals("market://details?id=de.fentaro.gwx4", sent.get(0).getDataString());
		assertTrue(device.current() instanceof Login);

		// The version changes between attempts; 12.0.0 gets only a message naming the minimum.
		server.setServerVersion("12.0.0");
		device.click("login_btn");
		String message = text("or newer on the server");
		assertFalse(message.contains("another app"));
		device.click("OK");
		assertTrue(device.current() instanceof Login);
		// Still one intent: the OK of this dialog sends nothing.
		assertEquals(1, device.outwardIntents().size());
	}
}
