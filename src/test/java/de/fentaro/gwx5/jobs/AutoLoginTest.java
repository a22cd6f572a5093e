package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.GridView;

import org.junit.Test;

import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.activity.XRMBrowser;
import stub.server.CrmServer;
import stub.server.Settings;

/** With auto-login set, Back at the root closes the app, and its next start logs in by itself. */
public class AutoLoginTest extends SessionJobTestBase {
	@Test
	public void withAutoLoginTheNextStartLogsInByItself() {
		setAutoLoginAndClose();

		int logins = logins();
		relaunch();
		assertTrue(device.current() instanceof XRMBrowser);
		assertTrue("logged in again, silently", logins() > logins);
		assertEquals("Cockpit", text("header_title"));
	}

	@Test
	public void withAutoLoginAStartWhoseLoginFailsShowsTheLogin() throws Exception {
		setAutoLoginAndClose();

		int port = server.port();
		server.stop(); // the server is down when the app starts again
		try {
			relaunch();
			assertTrue(device.current() instanceof Login);
			device.find("login_btn");
		} finally {
			server = CrmServer.start(new Settings().port(port));
		}
	}

	private void setAutoLoginAndClose() {
		loginAsDemo();
		device.click("left_image_button");
		GridView apps = (GridView) device.find("dashboard_gridview");
		apps.setSelection(apps.getCount() - 1); // scrolls down to Settings
		device.settle();
		device.click("Settings");
		device.click("setting_auto_login");
		device.back();
		assertEquals("Dashboard", text("header_title"));
		device.back(); // at the root: the app closes without asking
		assertNull(device.current());
	}
}
