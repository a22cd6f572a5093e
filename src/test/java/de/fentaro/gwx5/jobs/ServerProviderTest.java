package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import de.fentaro.gwx5.provider.DatabaseHelper;
import stub.server.Store;

/** Another caller works through the ServerProvider's content URIs. */
public class ServerProviderTest extends JobTestBase {
	private static final String PROVIDER = "content://de.fentaro.gwx5.provider.serverprovider/";

	/** One record by its GGUID, as the app's own loaders ask for it. */
	private static Cursor record(ContentResolver resolver, String path, String gguid) {
		// The GGUID goes both as the last path segment and as the selection argument.
		return resolver.query(Uri.parse(PROVIDER + path + "/" + gguid), null, "GGUID = ?", new String[] { gguid }, null);
	}

	/**
	 * Reads one column from the first row and closes the cursor; an empty cursor fails the
	 * assertion.
	 */
	private static String first(Cursor cursor, String column) {
		assertTrue(cursor.moveToFirst());
		String value = cursor.getString(cursor.getColumnIndexOrThrow(column));
		cursor.close();
		return value;
	}

	@Test
	public void queryInsertUpdateDeleteReachTheServerAndItsCache() {
		loginAsDemo();
		assertTrue("other apps may call it", RuntimeEnvironment.getApplication().getPackageManager()
				.resolveContentProvider("de.fentaro.gwx5.provider.serverprovider", 0).exported);
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		String offer = Store.seedId("todo-offer");

		// The same record is read from the server, then from the cache.
		assertEquals("Prepare offer for Acme", first(record(resolver, "todo", offer), "KEYWORD"));
		assertEquals("Prepare offer for Acme", first(record(resolver, "todo_cache", offer), "KEYWORD"));

		ContentValues values = new ContentValues();
		values.put("KEYWORD", "Asked by a caller");
		Uri made = resolver.insert(Uri.parse(PROVIDER + "todo"), values);
		// The returned URI ends in the new GGUID, and its second segment is the etag used in the
		// update below.
		String gguid = made.getLastPathSegment();
		Store.Record record = server.store().get("todo", gguid);
		assertEquals("Asked by a caller", record.get("KEYWORD"));

		values = new ContentValues();
		values.put("KEYWORD", "Changed by a caller");
		values.put("_ETAG", made.getPathSegments().get(1));
		values.put("GGUID", gguid);
		// 1 means one row changed, and the store's record shows the new keyword at once.
		assertEquals(1, resolver.update(Uri.parse(PROVIDER + "todo/" + gguid), values, null, null));
		assertEquals("Changed by a caller", record.get("KEYWORD"));
		values = new ContentValues();
		values.put("NO_SUCH_FIELD", "Changed by a caller");
		// An unknown column makes the update fail, and the count is 0 rather than a success.
		assertEquals("a failed update is no success", 0, resolver.update(Uri.parse(PROVIDER + "todo_cache/" + gguid), values, "GGUID=?", new String[] { gguid }));

		String eTag = first(record(resolver, "todo", gguid), "_ETAG");
		// The current etag is read back first and passed as a second selection argument after the
		// GGUID.
		assertEquals(1, resolver.delete(Uri.parse(PROVIDER + "todo/" + gguid), "GGUID=?", new String[] { gguid, eTag }));
		assertNull(server.store().get("todo", gguid));
		// The deleted record is gone from the cache as well.
		assertEquals(0, record(resolver, "todo_cache", gguid).getCount());

		assertEquals("15.0.4", first(resolver.query(Uri.parse(PROVIDER + "get_server_version"), null, null, null, null), "serverVersion"));
		resolver.delete(Uri.parse(PROVIDER + "clear_cache"), null, null);
		assertEquals(0, record(resolver, "todo_cache", offer).getCount());

		// An unknown GGUID gives a row carrying an error code rather than an empty cursor.
		assertEquals("not-found", first(record(resolver, "todo", Store.seedId("nothing")), "ERROR_CODE_COLUMN"));
	}

	/** A database left by a newer version of the app cannot be opened; a caller hears so at once. */
	@Test
	public void aDatabaseThatCannotBeOpenedFailsInsteadOfWaitingForever() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// The shared helper is closed so that the file can be opened directly.
		DatabaseHelper.getInstance(app).close();
		SQLiteDatabase newer = SQLiteDatabase.openDatabase(app.getDatabasePath(DatabaseHelper.DATABASE_NAME).getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// A version one above DATABASE_VERSION leaves the file one the helper cannot open.
		newer.setVersion(DatabaseHelper.DATABASE_VERSION + 1);
		newer.close();
		// The query runs on its own daemon thread, so a hang neither blocks the test nor keeps the
		// JVM alive.
		FutureTask<Cursor> query = new FutureTask<>(() -> app.getContentResolver().query(Uri.parse(PROVIDER + "todo_cache"), null, null, null, null));
		Thread caller = new Thread(query);
		caller.setDaemon(true);
		caller.start();
		// get throws TimeoutException after 10 s if the query never returns, failing the test
		// instead of waiting; a null cursor is the expected answer.
		assertNull(query.get(10, TimeUnit.SECONDS));
	}
}
