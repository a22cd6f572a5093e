/*
 * Reads recent error-level logcat output in the background and toggles a log panel in a settings
 * view, so each run either fills and shows the panel or hides it. onPreExecute looks up the text
 * view and buttons from the given view on the main thread. doInBackground reads logcat only while
 * the panel is hidden, and onPostExecute sets the text and flips visibility. While the panel is
 * shown, Save writes the displayed text to GWLog/log.txt on external storage, and Send writes the
 * same file and offers it through a share chooser.
 */
package de.fentaro.gwx5.fragment;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Following AsyncTask rules, each instance executes once, so every toggle needs a new task.
 */
class LogAsyncTask extends AsyncTask<Void, Integer, String> {
	Context context;
	TextView logtextview;
	Button saveLogToFile, sendLog, logButton;
	View view;

	public LogAsyncTask(Context con, View view) {
		this.context = con;
		this.view = view;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();

		// View lookups happen here on the main thread, before doInBackground runs.
		logtextview = (TextView) view.findViewById(R.id.settings_log_textview);
		saveLogToFile = (Button) view.findViewById(R.id.setting_log_button_save);
		sendLog = (Button) view.findViewById(R.id.setting_log_button_send_email);
		logButton = (Button) view.findViewById(R.id.setting_log_button);
	}

	@Override
	protected String doInBackground(Void... params) {
		String errorsFromLogcat;

		// A visible panel means this run will hide it, so no log is read and the text becomes
		// empty.
		if (logtextview.getVisibility() == View.VISIBLE) {
			errorsFromLogcat = "";
		} else {
			String[] logcatLines = getLogFromLogcat();
			errorsFromLogcat = tailLastNLines(logcatLines);
		}

		return errorsFromLogcat;
	}

	@Override
	protected void onPostExecute(String errorsFromLogcat) {
		super.onPostExecute(errorsFromLogcat);

		// The text is set before the toggle, so hiding also clears the displayed log.
		logtextview.setText(errorsFromLogcat);

		if (logtextview.getVisibility() == View.VISIBLE) {
			hideLogDetails();
		} else {
			showLogDetails();
		}
	}

	private void showLogDetails() {
		logtextview.setVisibility(View.VISIBLE);
		logButton.setText(XRMApplication.getAppContext().getResources().getString(R.string.setting_log_button_hide));
		saveLogToFile.setVisibility(View.VISIBLE);
		sendLog.setVisibility(View.VISIBLE);

		// The listeners are attached again each time the panel is shown.
		saveLogToFile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				saveLogDisplayedLogToFile(false); // false because we don't want
													// to send log via email
			}
		});
		sendLog.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendLogViaEmail();
			}
		});
	}

	private void hideLogDetails() {
		logtextview.setVisibility(View.GONE);
		logButton.setText(R.string.setting_log_button_show);
		saveLogToFile.setVisibility(View.GONE);
		sendLog.setVisibility(View.GONE);
		saveLogToFile.setOnClickListener(null);
	}

	/**
	 * Returns the written file, or null when opening or writing fails. The email flag only decides
	 * whether the toast appears.
	 */
	private File saveLogDisplayedLogToFile(boolean email) {
		TextView logtextview = (TextView) view.findViewById(R.id.settings_log_textview);
		File logFile = new File(makeDirectory(), "log.txt");
		// The text is split on line breaks and written back with "\n" after every line, so the
		// file always ends with a newline.
		String[] linestToFile = logtextview.getText().toString().split("\n");

		FileOutputStream fileOutputStream = null;
		try {
			// Opening the stream replaces any existing log.txt.
			fileOutputStream = new FileOutputStream(logFile);
			OutputStreamWriter outputStreamWriter = new OutputStreamWriter(fileOutputStream);

			for (int i = 0; i < linestToFile.length; i++) {
				outputStreamWriter.write(linestToFile[i] + "\n");
			}

			outputStreamWriter.flush();
			outputStreamWriter.close();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} finally {
			// Closes the underlying stream even when the writer was never closed because writing
			// failed.
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		if (email == false) { // to show written-to-file Toast only when log is
								// saved via Save button, not when via Send Log
			Toast.makeText(XRMApplication.getAppContext(), "File saved in: GWLog/log.txt", Toast.LENGTH_SHORT).show();
		}
		return logFile;
	}

	/**
	 * Extract the last lines of the given log lines (at most 200)
	 * 
	 * @return String with the last lines
	 */
	private String tailLastNLines(String[] logstring) {
		// Starts one before the first line to keep. With 250 lines actLine is 49, and the loop
		// appends indices 50 to 249, which is 200 lines. With 5 lines it is clamped to -1, so all
		// 5 are appended.
		int actLine = logstring.length - 200 - 1;
		StringBuilder stringBuilder = new StringBuilder();

		if (actLine < 0) {
			actLine = -1;
		}

		while (actLine < logstring.length - 1) {
			actLine++;
			stringBuilder.append(logstring[actLine] + "\n");
		}
		return stringBuilder.toString();
	}

	/**
	 * Extract the error log from Logcat
	 * 
	 * @return String[] with log lines
	 */
	private String[] getLogFromLogcat() {
		
		StringBuilder stringBuilder = new StringBuilder();
		Process process = null;
		BufferedReader bufferedReader = null;
		try {
			// The -d switch dumps the current buffer and exits, and *:E keeps only error-priority
			// entries of every tag.
			process = Runtime.getRuntime().exec("logcat -d *:E");
			bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

			String line;
			while ((line = bufferedReader.readLine()) != null) {

				stringBuilder.append(line + "\n");
			}

		} catch (IOException e) {
			// On a read failure, whatever lines were read so far are still returned.
			e.printStackTrace();
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// The process is destroyed once its output has been read or reading failed.
			if (process != null) {
				process.destroy();
			}
		}
		// Empty output splits into one empty string, which tailLastNLines turns into a single
		// blank line.
		return stringBuilder.toString().split("\n");
	}

	/**
	 * Send the email with log file as an attachment
	 */
	private void sendLogViaEmail() {
		// Reuses the save routine and does nothing if the file could not be written.
		File logfile = saveLogDisplayedLogToFile(true);
		if (logfile == null) {
			return;
		}

		Intent sharingIntent = new Intent(Intent.ACTION_SEND);
		sharingIntent.setType("vnd.android.cursor.dir/email");
		
		// The subject carries the current local time as day, month and year separated by spaces,
		// then hour and minute.
		DateFormat df = new SimpleDateFormat("dd MM yyyy, HH:mm");
		String date = df.format(Calendar.getInstance().getTime());
		sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "GW Log, " + date);
		// The attachment is a file URI pointing at the log on external storage.
		sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(logfile));
		sharingIntent.setType("message/rfc822");
		context.startActivity(Intent.createChooser(sharingIntent, "Send logfile"));
	}

	// make a directory to write log to (if needed)
	private File makeDirectory() {
		
		// mkdirs also creates missing parents and leaves an existing directory as it is.
		File sdCard = Environment.getExternalStorageDirectory();
		File dir = new File(sdCard.getAbsolutePath() + "/GWLog");
		dir.mkdirs();
		return dir;
	}
}
