/*
 * Stand-in for the Android device (not part of the app): the command that starts the app on the
 * device stand-in, optionally with the stand-in CRM server in the same process.
 *
 *   DeviceMain [--tablet] [--start-server [--port N] [--tls-port N] [--version V]]
 *
 * Then type commands on standard input (see DeviceSession.HELP).
 */
package stub.device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import stub.server.CrmServer;
import stub.server.Settings;

public class DeviceMain {
	public static void main(String[] args) throws Exception {
		List<String> rest = new ArrayList<>(Arrays.asList(args));
		boolean tablet = rest.remove("--tablet");
		CrmServer server = null;
		if (rest.remove("--start-server")) {
			server = CrmServer.start(Settings.parse(rest.toArray(new String[0])));
			System.out.println("stand-in CRM server: " + server.baseUrl() + (server.tlsPort() > 0 ? " (TLS port " + server.tlsPort() + ")" : ""));
		}
		if (System.getProperty("robolectric.usePreinstrumentedJars") == null)
			System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = new JUnitCore().run(tablet ? TabletSession.class : DeviceSession.class);
		for (Failure failure : result.getFailures())
			System.out.println(failure.getTrace());
		if (server != null)
			server.stop();
		System.exit(result.wasSuccessful() ? 0 : 1);
	}
}
