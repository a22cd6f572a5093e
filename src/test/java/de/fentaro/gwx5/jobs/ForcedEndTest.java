package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.activity.XRMBrowser;

/** A time or time-zone change brings Login back (which logs in again); a locale change logs out. */
public class ForcedEndTest extends SessionJobTestBase {
	@Test
	public void timeChangesBringLoginBackAndALocaleChangeLogsOut() {
		loginAsDemo();
		for (String action : new String[] { Intent.ACTION_TIME_CHANGED, Intent.ACTION_TIMEZONE_CHANGED }) {
			device.back();
			device.click("Contacts");
			Activity browser = device.current();
			int logins = logins();
			RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
			device.settle();
			assertNotSame(action, browser, device.current());
			assertTrue(device.current() instanceof XRMBrowser);
			assertTrue("Login logs in again", logins() > logins);
			assertEquals("Cockpit", text("header_title"));
		}

		Configuration german = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
		german.setLocale(Locale.GERMANY);
		device.configurationChange(german);
		assertTrue(device.current() instanceof Login);
		device.find("login_btn");
	}
}
