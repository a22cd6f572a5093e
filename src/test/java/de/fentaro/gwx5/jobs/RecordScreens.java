package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import de.fentaro.gwx5.R;

/** Ways through the record screens (apps 4..8) that the record jobs share. */
public abstract class RecordScreens extends JobTestBase {

	protected void loaded() {
		assertTrue("the screen finishes loading", device.waitFor(() -> !onScreen("textProgress"), 20000));
	}

	/** From any screen back to the dashboard, then the app's tile. */
	protected void openApp(String app) {
		for (int i = 0; i < 8 && !onScreen("dashboard_gridview"); i++)
			device.click(onScreen("left_image_button") ? "left_image_button" : "left_button");
		device.scrollTo(app);
		device.click(app);
		loaded();
	}

	protected void openRecord(String app, String view, String record) {
		openApp(app);
		device.click(view);
		loaded();
		device.scrollTo(record);
		device.click(record);
		loaded();
	}

	/** The navigation bar's right button: the record's overflow, the list's new button, the editor's save. */
	protected void rightButton() {
		device.click("right_image_button");
		loaded();
	}

	protected void overflow(String item) {
		device.click("right_image_button");
		device.scrollTo(item);
		device.click(item);
		loaded();
	}

	/** Every row of the list, its shown texts joined by " | ", scrolling through it. */
	protected static List<String> rows(AdapterView<?> list, Runnable settle) {
		TreeMap<Integer, String> rows = new TreeMap<>();
		for (int p = 0; p < list.getCount(); p++) {
			if (rows.containsKey(p))
				continue;
			list.setSelection(p);
			settle.run();
			for (int c = 0; c < list.getChildCount(); c++) {
				StringBuilder text = new StringBuilder();
				texts(list.getChildAt(c), text);
				rows.put(list.getFirstVisiblePosition() + c, text.toString());
			}
		}
		return new ArrayList<>(rows.values());
	}

	/** The rows of the record screen. */
	protected List<String> details() {
		return rows((ListView) device.find("listDetails"), device::settle);
	}

	/** The rows of the topmost dialog's list. */
	protected List<String> dialogRows() {
		ListView list = listIn(device.windows().get(0));
		assertNotNull("a dialog with a list", list);
		return rows(list, device::settle);
	}

	private static ListView listIn(View view) {
		if (view instanceof ListView)
			return (ListView) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ListView list = listIn(((ViewGroup) view).getChildAt(i));
				if (list != null)
					return list;
			}
		return null;
	}

	private static void texts(View view, StringBuilder into) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0)
			into.append(into.length() == 0 ? "" : " | ").append(((TextView) view).getText().toString().replace('\n', ' '));
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				texts(((ViewGroup) view).getChildAt(i), into);
	}

	/** The input of the record screen's row titled so, scrolled to. */
	protected EditText input(String title) {
		ListView list = (ListView) device.find("listDetails");
		for (int p = 0; p < list.getCount(); p++) {
			list.setSelection(p);
			device.settle();
			for (int c = 0; c < list.getChildCount(); c++) {
				View row = list.getChildAt(c);
				TextView rowTitle = row.findViewById(R.id.title);
				EditText input = inputIn(row);
				if (rowTitle != null && input != null && title.contentEquals(rowTitle.getText()))
					return input;
			}
		}
		throw new IllegalArgumentException("no input '" + title + "'");
	}

	private static EditText inputIn(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				EditText input = inputIn(((ViewGroup) view).getChildAt(i));
				if (input != null)
					return input;
			}
		return null;
	}

	/** Types into the row's input as the keyboard does: the field takes the focus, then the text. */
	protected void enter(String title, String text) {
		EditText input = input(title);
		input.requestFocus();
		input.setText(text);
		device.settle();
	}

	/** Picks an address in the open contact search dialog. */
	protected void pickContact(String search, String name) {
		device.type("searchText", search);
		device.click("startSearchButton");
		loaded();
		device.click(name);
	}
}
