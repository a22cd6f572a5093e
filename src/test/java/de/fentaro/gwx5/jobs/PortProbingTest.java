/*
 * Checks that a port that is not a number makes the login try a list of ports until one answers,
 * and that Cancel stops a login that hangs. A CrmServer is started on a free list port and the
 * login runs against it; then Silent, which accepts but never replies, keeps a second login
 * pending until Cancel. The probed server's request count before and after Cancel shows that no
 * further port was tried.
 */
package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;

import java.io.IOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.activity.XRMBrowser;
import stub.server.CrmServer;
import stub.server.Settings;

/** A port that is not a number makes the login try the code's port list; Cancel stops a login. */
public class PortProbingTest extends SessionJobTestBase {
	@Test
	public void aWrongPortProbesThePortListAndCancelStopsALogin() throws Exception {
		// If something listened on 80, probing would stop there and never reach the started
		// server, so the test refuses to run on such a host.
		assertFalse("port 80, the list's first, must refuse here", listening(80));
		CrmServer probed = startOnListPort();
		assertTrue("one of 8080, 81, 82, 83 must be free here", probed != null);
		try {
			fillIn("127.0.0.1", "abc", false);
			device.click("login_btn");
			assertTrue(device.waitFor(() -> device.current() instanceof XRMBrowser, 20000));
			assertTrue(probed.requests().contains(LOGIN));
			device.click("left_image_button");
			device.click("right_button");
			device.click("pref_btn");
			assertEquals("the port found is kept", String.valueOf(probed.port()), text("port_tv"));

			// Requests made so far, compared after Cancel.
			int asked = probed.requests().size();
			try (Silent silent = new Silent()) {
				device.type("port_tv", String.valueOf(silent.port()));
				device.click("prefOk_btn");
				device.type("password_tv", "demo");
				// Clicked on the view itself; the main looper is then moved on by hand below.
				device.find("login_btn").performClick();
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15)); // Cancel shows after 15 s
				device.find("cancel_btn").performClick();
			} // the hanging request ends now
			device.settle();
			assertTrue(device.current() instanceof Login);
			assertFalse(onScreen("cancel_btn"));
			assertTrue(device.find("login_btn").isEnabled());
			assertEquals("after Cancel no other port is tried", asked, probed.requests().size());
		} finally {
			probed.stop();
		}
	}

	private static boolean listening(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 1000);
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/** A second stand-in on the first free port of the code's list after 80 (8080 may be taken). */
	private static CrmServer startOnListPort() throws IOException {
		// Tried in order; the first port that binds wins, and null means none could be used.
		for (int port : new int[] { 8080, 81, 82, 83 }) {
			try {
				return CrmServer.start(new Settings().port(port));
			} catch (BindException | SecurityException e) {
				// taken or not allowed: the next one
			}
		}
		return null;
	}

	/** Takes connections and never answers, so a login to it keeps running. */
	private static final class Silent implements AutoCloseable {
		/**
		 * Port 0 asks the system for any free port; bound to loopback with a backlog of 50.
		 */
		private final ServerSocket socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		/**
		 * Accepted sockets are held open here so the client never sees its connection close;
		 * locked because the accept thread and close() both use it.
		 */
		private final List<Socket> taken = new ArrayList<>();

		Silent() throws IOException {
			Thread accept = new Thread(() -> {
				try {
					// Loops until close() closes the server socket, which makes accept throw and
					// ends the thread.
					while (true) {
						Socket s = socket.accept();
						synchronized (taken) {
							taken.add(s);
						}
					}
				} catch (IOException e) {
					// closed
				}
			});
			// As a daemon the thread cannot keep the JVM alive if close() is never reached.
			accept.setDaemon(true);
			accept.start();
		}

		int port() {
			return socket.getLocalPort();
		}

		@Override
		public void close() throws IOException {
			// Closing the server socket first stops new accepts before the held connections are
			// closed.
			socket.close();
			synchronized (taken) {
				for (Socket s : taken)
					s.close();
			}
		}
	}
}
