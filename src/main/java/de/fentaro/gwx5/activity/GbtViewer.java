/*
 * Handles a VIEW intent for a gbt file by reading the file and taking the InitString from its
 * Service section. That string becomes a record or list command, which is put on an intent for the
 * Login activity; Login is then started and this activity closes. Control runs from onCreate to
 * startLoginActivity to putGbtDataToIntent, which calls createIniParser (using tweakGbtContent)
 * and then parseInitString. The result is signalled by a category on the Login intent (record
 * opening, list opening or error in file), with the data under the ON_RUN_COMMAND extra.
 */
package de.fentaro.gwx5.activity;

import android.content.Intent;
import android.os.Bundle;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.core.entity.GbtListData;
import de.fentaro.gwx5.core.entity.GbtRecordData;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.IOException;
import java.io.StringReader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import org.ini4j.Ini;

import roboguice.activity.RoboFragmentActivity;

/**
 * este activity es un intermediario, y lo que hace es chequear si el gbt es v lido, sea este de una lista o de un
 * formulario y por ultimo abrir el Login activity para que este filtre el gbt.
 *
 */
public class GbtViewer extends RoboFragmentActivity {

	
	public static final String GBT_INITSTRING_TABLENAME = "tablename";

	
	public static final String GBT_INITSTRING_GUID = "guid";


	public static final String GBT_INITSTRING_STATICRECORDS = "staticrecords";

	private static final String GBT_SECTION_SERVICE = "Service";
	private static final String GBT_KEY_SERVICENAME = "ServiceName";
	private static final String GBT_KEY_INITSTRING = "InitString";


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		
		// This activity has no screen of its own. Login is started before finish(), and any parse
		// failure travels on the intent instead of being thrown here.
		startLoginActivity();
		finish();
	}




	private void startLoginActivity() {
		Intent loginIntent = new Intent(this, Login.class);
		putGbtDataToIntent(getIntent(), loginIntent);
		startActivity(loginIntent);
	}

	
	private void putGbtDataToIntent(Intent oldIntent, Intent newIntent) {
		// Only a VIEW action with a data URI is processed; anything else leaves the Login intent
		// without extras or categories.
		if (oldIntent.getAction() != null && oldIntent.getAction().equals(Intent.ACTION_VIEW)) {
			if (oldIntent.getData() == null) {
				return;
			}
			
			try {
				// oldIntent: 
				//  1. obtengo el gbt
				//  2. en base la InitString del gbt armo el los Parcelables ListData / RecordData
				//	3. ahora lo agrego al newIntent y el log in se ejecutara inmediatamente si todo anda bien

				
				Ini gbtFile = createIniParser(oldIntent);
				String serviceName = gbtFile.get(GBT_SECTION_SERVICE,	GBT_KEY_SERVICENAME);
				
				String initString = gbtFile.get(GBT_SECTION_SERVICE, GBT_KEY_INITSTRING);
				XrmLogger.logger().d("gbt file serviceName: " + serviceName);
				XrmLogger.logger().d("gbt file initString: " + initString);
				
				// The exception is caught below and turned into the error category.
				if (initString == null) {
					XrmLogger.logger().e("gbt file initString is null");
					throw new IllegalStateException("gbt file initString is null");
				}
				Map<String, String[]> extendedInitString = parseInitString(initString);
								
				// A missing tablename key, or one with no values (mapped to null), raises a
				// NullPointerException here, which also ends in the error category.
				String tableName = extendedInitString.get(GBT_INITSTRING_TABLENAME)[0].toLowerCase(Locale.ENGLISH);
				ObjectType objectType = ObjectType.fromString(tableName);
				
				Gguid[] guids = new Gguid[0];

				
				// staticrecords wins over guid when both are present. Values may carry a 0x
				// prefix, which is removed before each Gguid is built.
				if (extendedInitString.containsKey(GBT_INITSTRING_STATICRECORDS)) {
					String[] guidStrings = extendedInitString.get(GBT_INITSTRING_STATICRECORDS);
					guids = new Gguid[guidStrings.length];
					for (int i = 0; i < guidStrings.length; i++) {
						if (guidStrings[i].startsWith("0x")) {
							guidStrings[i] = guidStrings[i].substring(2);
						}
						
						guids[i] = new Gguid(guidStrings[i]);
					}
					XrmLogger.logger().d("gbt file open static list (" + tableName + ") with GGUIDs: " + Arrays.toString(guidStrings));

				} else if (extendedInitString.containsKey(GBT_INITSTRING_GUID)) {
					String guidString =  extendedInitString.get(GBT_INITSTRING_GUID)[0];
					
					if (guidString.startsWith("0x")) {
						guidString = guidString.substring(2);
					}
					guids = new Gguid[] {new Gguid(guidString)};
					XrmLogger.logger().d("gbt file open details (" + tableName + ") with GUID: " + guidString);
				} else {
					XrmLogger.logger().e("gbt file: unknown format");
				}
				
				
				// The choice depends on the count, not on the key used: a staticrecords entry with
				// a single GUID opens as a record, and zero GUIDs (unknown format) is reported as
				// an error.
				if (guids.length == 1) {
					newIntent.addCategory("GBT record opening");
					newIntent.putExtra("ON_RUN_COMMAND", new GbtRecordData(objectType, guids[0]));
				} else if (guids.length > 1) {
					newIntent.addCategory("GBT list opening");			
					newIntent.putExtra("ON_RUN_COMMAND", new GbtListData(objectType, guids));
				} else {
					newIntent.addCategory("GBT error in file");	
				}
			} catch (Exception e) {
				newIntent.addCategory("GBT error in file");
				XrmLogger.logger().e("error in GBT file parsing", e);
			}
			
		}
	}
	
	
	/**
	 * Reads the gbt file of the intent, fixes its content so ini4j is able to parse it and returns the parsed ini.
	 */
	protected Ini createIniParser(Intent oldIntent) throws IOException {
		String fileContent = Utility.getStreamContent(getContentResolver().openInputStream(oldIntent.getData()));
		fileContent = tweakGbtContent(fileContent);
		
		Ini gbtFile = new Ini((new StringReader(fileContent)));
		return gbtFile;
	}


	private String tweakGbtContent(String fileContent) {
		// Removes a CRLF or LF directly before /n|F|=TableName, which joins it to the previous
		// line so the InitString value is not split across two ini lines.
		return fileContent.replace("\r\n/n|F|=TableName", "/n|F|=TableName").replace("\n/n|F|=TableName", "/n|F|=TableName");
	}


	private Map<String, String[]> parseInitString(String initString) {
		Map<String, String[]> result = new HashMap<String, String[]>();  
		// Example: |F|=TableName/nCOMPANY|F|=GUID/n0xAB12 splits on the literal |F|= into an empty
		// piece, which the isEmpty check skips, then TableName/nCOMPANY and GUID/n0xAB12. The two
		// literal characters /n (not a newline) then separate each key from its values, giving
		// tablename mapped to [COMPANY] and guid mapped to [0xAB12].
		String[] gwLines = initString.split(Pattern.quote("|F|="));
		for (String gwLine : gwLines) {
			if (!Utility.isEmpty(gwLine)) {
				String[] gwLineParts = gwLine.split(Pattern.quote("/n"));
				if (gwLineParts.length > 1) {
					String[] lineValues = new String[gwLineParts.length - 1];
					System.arraycopy(gwLineParts, 1, lineValues, 0, lineValues.length); 
							
					// Keys are lowercased so they match the lowercase constants whatever the
					// file's casing; a repeated key overwrites the earlier entry.
					result.put(gwLineParts[0].toLowerCase(Locale.ENGLISH), lineValues);
				} else if (gwLineParts.length > 0) {
					result.put(gwLineParts[0].toLowerCase(Locale.ENGLISH),null);
				}
			}
		}
		return result;
	}
	
}
