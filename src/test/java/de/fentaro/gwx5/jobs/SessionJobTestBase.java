package de.fentaro.gwx5.jobs;

import android.widget.TextView;

import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.XRMApplication;
import stub.device.Device;

/**
 * Helpers of the login and session jobs. Each job has its own class: the app keeps its
 * preferences and its server session in static state, which only a fresh JVM forgets.
 */
public abstract class SessionJobTestBase extends JobTestBase {
	protected static final String TENANT = SmartDesignProduct.TENANT_ON_SECOND ? "mandant2" : "mandant1";
	protected static final String LOGIN = "POST /genesisrest.svc/login -> 200";

	protected String text(String target) {
		return ((TextView) device.find(target)).getText().toString();
	}

	/** Ends the app and starts it again from its icon, as a new process would. */
	protected void relaunch() {
		device.quit();
		XRMApplication.loggedIn = false;
		device = Device.launch(System.out);
	}

	/** The logins the stand-in has accepted so far. */
	protected int logins() {
		int n = 0;
		for (String request : server.requests())
			if (request.equals(LOGIN))
				n++;
		return n;
	}

	/** Fills in the server settings behind the pref button and the demo user, without logging in. */
	protected void fillIn(String host, String port, boolean ssl) {
		device.click("pref_btn");
		device.type("server_tv", host);
		if (ssl)
			device.click("ssl_cb");
		device.type("port_tv", port);
		device.type(TENANT, "demo");
		device.click("prefOk_btn");
		device.type("username_tv", "demo");
		device.type("password_tv", "demo");
	}
}
