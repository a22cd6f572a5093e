package de.fentaro.gwx5.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Process;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import de.fentaro.gwx5.provider.exceptions.InvalidCredentialException;
import de.fentaro.gwx5.provider.exceptions.LowServerVersionException;
import de.fentaro.gwx5.provider.exceptions.LowerThanMinSupportedServerVersionException;
import de.fentaro.gwx5.provider.exceptions.ParallelEditingException;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.json.JSONArray;
import de.fentaro.json.JSONObject;

import stub.server.CrmServer;
import stub.server.Settings;
import stub.server.Store;

/**
 * ServerCalls against the stand-in CRM server, started in-process on a free localhost port.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ServerCallsTest {

	private final int pid = Process.myPid();
	private CrmServer server;
	private ServerCalls calls;

	@Before
	public void startServer() throws Exception {
		server = CrmServer.start(new Settings().port(0));
		calls = ServerCalls.getInstance();
		calls.setServer(pid, "http://127.0.0.1", server.port(), "genesisrest.svc", "", 1);
	}

	@After
	public void stopServer() {
		server.stop();
	}

	@Test
	public void loginMapsErrorsAndGatesTheServerVersion() throws Exception {
		try {
			calls.login(pid, "demo", "wrong", false);
			fail("wrong password accepted");
		} catch (InvalidCredentialException expected) {
		}

		server.setServerVersion("14.0.0");
		try {
			calls.login(pid, "demo", "demo", false);
			fail("14.0.0 accepted");
		} catch (LowServerVersionException expected) {
			assertEquals("de.fentaro.gwx4", de.fentaro.gwx5.SmartDesignProduct.SUPPORTED_SERVER_VERSIONS[calls.checkServerVersion(pid)].packageName);
		}
		server.setServerVersion("13.0.1");
		try {
			calls.login(pid, "demo", "demo", false);
			fail("13.0.1 accepted");
		} catch (LowerThanMinSupportedServerVersionException expected) {
		}
		server.setServerVersion("13.0.2");
		calls.login(pid, "demo", "demo", false);
		assertFalse(calls.isServerVersionAtLeast("15.0.4"));

		server.setServerVersion("15.0.4");
		calls.login(pid, "demo", "demo", false);
		assertTrue(calls.isServerVersionAtLeast("15.0.4"));
		assertEquals(Store.seedId("demo"), calls.getSessionGGUIDAsText(pid));
		assertEquals("Demo User", calls.getSession(pid).getDisplayName());

		try {
			calls.getDataObject(pid, "address/" + Store.seedId("no-such-address"), null);
			fail("missing object found");
		} catch (ServerException e) {
			assertEquals("not-found", e.getErrorCode());
		}
	}

	@Test
	public void updateWithAStaleETagIsParallelEditing() throws Exception {
		calls.login(pid, "demo", "demo", false);
		String path = "/address/" + Store.seedId("laura");
		String eTag = calls.getDataObject(pid, path, null).getJSONObject("fields").getString("_ETAG");

		calls.updateDataObject(pid, path, fields("TOWN1", "Bonn"), eTag);
		try {
			calls.updateDataObject(pid, path, fields("TOWN1", "Essen"), eTag);
			fail("stale eTag accepted");
		} catch (ParallelEditingException expected) {
		}
		assertEquals("Bonn", server.store().get("address", Store.seedId("laura")).get("TOWN1"));
	}

	@Test
	public void licenceChecksAnswerFalseOnRefusalAndFailure() throws Exception {
		calls.login(pid, "demo", "demo", false);
		assertFalse(calls.checkUserActivated(pid, "reportclient"));
		assertFalse(calls.checkUserActivated(pid, "/type/APPOINTMENT/syncinfo"));

		server.stop();
		assertFalse(calls.checkUserActivated(pid, "reportclient"));
		server = CrmServer.start(new Settings().port(0));
	}

	@Test
	public void listParametersArriveAsTheServerReadsThem() throws Exception {
		calls.login(pid, "demo", "demo", false);
		QueryParameter<String> search = new QueryParameter<String>(QueryParameter.SEARCH, "acme machines");
		QueryParameter<String> order = new QueryParameter<String>(QueryParameter.ORDER_BY, "NAME ASC");
		QueryParameter<Integer> perPage = new QueryParameter<Integer>(QueryParameter.ENTRIES_PER_PAGE, 2);

		JSONArray first = calls.getFullObjectList(pid, "address", search, order, new QueryParameter<Integer>(QueryParameter.PAGE, 1), perPage);
		JSONArray second = calls.getFullObjectList(pid, "address", search, order, new QueryParameter<Integer>(QueryParameter.PAGE, 2), perPage);

		assertEquals(2, first.length());
		assertEquals("Musterfrau", first.getJSONObject(0).getJSONObject("fields").getString("NAME"));
		assertEquals("Mustermann", first.getJSONObject(1).getJSONObject("fields").getString("NAME"));
		assertEquals(1, second.length());
		assertEquals("the company, without NAME, last", "Acme Machines GmbH", second.getJSONObject(0).getJSONObject("fields").getString("COMPNAME"));
	}

	private static JSONObject fields(String name, String value) throws Exception {
		JSONObject body = new JSONObject();
		body.put("fields", new JSONObject().put(name, value));
		return body;
	}
}
