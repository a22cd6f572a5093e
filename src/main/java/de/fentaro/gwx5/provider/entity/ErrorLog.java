/*
 * Records exceptions as rows of the error_log table and maps them to short code strings.
 * insertException stores the code, the full stack trace, the current time, the inherited pid and
 * the current account, then returns the new row id. Callers such as ExternalOwner.insertNet append
 * that id to the error log content URI. All three query methods read only the local table and
 * return the row whose _id is the URI's last segment.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.exceptions.LowServerVersionException;
import de.fentaro.gwx5.provider.exceptions.LowerThanMinSupportedServerVersionException;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Set;

import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.http.conn.ConnectTimeoutException;

public class ErrorLog extends ProviderEntity {

	public static final DatabaseField CODE = new DatabaseField("CODE", "TEXT");
	public static final DatabaseField EXCEPTION = new DatabaseField("EXCEPTION", "TEXT");
	public static final DatabaseField PID = new DatabaseField("PID", "INTEGER");
	public static final DatabaseField CREATED_AT = new DatabaseField("CREATED_AT", "DATEINT");

	public ErrorLog() {
		// Registers table error_log with the inherited DELETE_MARK and ACCOUNT_ID columns plus the
		// error columns; the single field group built by newSet() is empty.
		super(	"error_log"
			,	false
			,	new DatabaseField[] {
						DELETE_MARK
					,	ACCOUNT_ID
					,	CODE
					,	EXCEPTION
					,	PID
					,	CREATED_AT
			}
			,	new Set[] {
					newSet(
					)
			}
		);
	}

	@Override
	public Cursor queryCache(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		XrmLogger.logger().w(
				Configuration.LOGGING_CONTENT_PROVIDER, "");

		// The last path segment must be a decimal row id, as appended by callers of
		// insertException; a non-numeric segment makes parseLong throw NumberFormatException.
		// Selection, selectionArgs and sortOrder are ignored, so the result holds at most one row.
		long error_id = Long.parseLong(uri.getLastPathSegment());
		SQLiteDatabase db = getDBHelper(context).getReadableDatabase();
		return db.query(getTableName(), projection, "_id=" + error_id, null, null, null, null);
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection,
			String selection, String[] selectionArgs, String sortOrder) {
		// Error rows exist only locally, so both network queries answer from the cache.
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri,
			String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return queryCache(context, uri, projection, selection, selectionArgs, sortOrder);
	}

	// Maps an exception to a short error code string
	public static String getExceptionCode(Exception e) {
		String errorCode;
		if (e instanceof ServerException) {
            ServerException se = (ServerException) e;
            // The code comes from the server error itself, so it is not limited to the strings
            // below.
            errorCode = se.getErrorCode();
        } else {
            // Order matters: ConnectException is a SocketException, so testing it before the
            // SocketException branch keeps a refused connection as "connect" instead of
            // "url-format". SSLPeerUnverifiedException and SSLException share one code, and any
            // unmatched type becomes "unknown".
            errorCode = e instanceof LowServerVersionException ? "low-server-version"
                    : e instanceof LowerThanMinSupportedServerVersionException ? "lowe-than-min-supported-server-version"
                    : e instanceof UnknownHostException ? "unknown-host"
                    : e instanceof SocketTimeoutException || e instanceof ConnectTimeoutException ? "timeout"
                    : e instanceof ConnectException ? "connect"
                    : e instanceof SSLPeerUnverifiedException || e instanceof SSLException ? "ssl-peer-unverified"
                    : e instanceof SocketException || e instanceof IllegalArgumentException || e instanceof MalformedURLException || e instanceof URISyntaxException ? "url-format"
                    : "unknown";
        }
		return errorCode;
	}

	public long insertException(Context context, Exception e) {

		SQLiteDatabase db = getDBHelper(context).getWritableDatabase();

		ContentValues values = new ContentValues();
		values.put(CODE.name, getExceptionCode(e));
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		// printStackTrace into a StringWriter captures the whole trace, causes included, as one
		// text value for the EXCEPTION column.
		e.printStackTrace(pw);
		values.put(EXCEPTION.name, sw.toString());
		values.put(CREATED_AT.name, System.currentTimeMillis());
		values.put(PID.name, pid);

		values.put(ACCOUNT_ID.name, getAccountId());

		// SQLiteDatabase.insert returns -1 instead of throwing when the row cannot be written, and
		// that value is passed back unchanged.
		long rowId = db.insert(getTableName(), null, values);

		return rowId;
	}
}
