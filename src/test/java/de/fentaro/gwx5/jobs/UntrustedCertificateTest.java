/*
 * Starts a server with a TLS port whose certificate the app cannot verify and logs in with SSL.
 * The warning must appear, Cancel must return to Login with no login request sent, and Connect
 * anyway must reach the browser and keep the SSL setting.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.BeforeClass;
import org.junit.Test;

import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.activity.XRMBrowser;
import stub.server.CrmServer;
import stub.server.Settings;

/** SSL against a self-signed certificate asks, and "Connect anyway" logs in. */
public class UntrustedCertificateTest extends SessionJobTestBase {
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 for both lets the system pick free ports, which the test reads back through
		// port() and tlsPort().
		server = CrmServer.start(new Settings().port(0).tlsPort(0));
	}

	@Test
	public void anUntrustedCertificateAsksAndConnectAnywayLogsIn() {
		fillIn("127.0.0.1", String.valueOf(server.tlsPort()), true);
		device.click("login_btn");
		device.find("Unverified certificate");
		device.find("The certificate of 127.0.0.1 could not be verified.");
		device.click("Cancel");
		assertFalse(onScreen("Unverified certificate"));
		assertTrue(device.current() instanceof Login);
		assertEquals(0, logins());

		device.click("login_btn");
		device.click("Connect anyway");
		assertTrue(device.waitFor(() -> device.current() instanceof XRMBrowser, 20000));
		assertTrue(logins() > 0);

		device.click("left_image_button");
		device.click("right_button"); // log out: Login shows the kept SSL setting
		device.click("pref_btn");
		assertTrue(((CheckBox) device.find("ssl_cb")).isChecked());
		assertEquals(String.valueOf(server.tlsPort()), text("port_tv"));
	}
}
