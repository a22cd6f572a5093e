package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.fentaro.gwx5.Preferences;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.activity.XRMBrowser;
import stub.device.Device;
import stub.server.CrmServer;
import stub.server.Settings;

/**
 * Runs a job from the start: the stand-in CRM server on a free local port, the app launched on the
 * device stand-in at its Login activity.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTestBase {
	protected static CrmServer server;
	protected Device device;

	@BeforeClass
	public static void startServer() throws Exception {
		server = CrmServer.start(new Settings().port(0));
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void launch() {
		XRMApplication.loggedIn = false; // a new process
		device = Device.launch(System.out);
	}

	@After
	public void quit() {
		device.quit();
		Preferences.clearInstance(); // the next test's app starts on its own (empty) preferences
	}

	/** Whether a view with this id name or visible text is on screen now. */
	protected boolean onScreen(String target) {
		try {
			device.find(target);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Whether a view with this id name or text is on screen once the shown lists scroll to it. */
	protected boolean onScreenAfterScrolling(String target) {
		try {
			device.scrollTo(target);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	/** Fills in the server settings and the user, and taps Login. */
	protected void login(String user, String password) {
		device.click("pref_btn");
		device.type("server_tv", "127.0.0.1");
		device.type("port_tv", String.valueOf(server.port()));
		device.type(SmartDesignProduct.TENANT_ON_SECOND ? "mandant2" : "mandant1", "demo");
		device.click("prefOk_btn");
		device.type("username_tv", user);
		device.type("password_tv", password);
		device.click("login_btn");
	}

	protected void loginAsDemo() {
		login("demo", "demo");
		assertTrue("the dashboard opens", device.waitFor(() -> device.current() instanceof XRMBrowser, 20000));
	}
}
