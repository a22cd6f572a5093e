package de.fentaro.gwx5.jobs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.TextView;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for jobs that walk through lists and details: the app loads them with loaders the device
 * stand-in does not wait for, so these wait for what a user would wait to see.
 */
abstract class ScreenJobTestBase extends JobTestBase {

	/** Waits (at most 10 s) until the view with this id name or text is on screen. */
	protected View see(String target) {
		if (!device.waitFor(() -> onScreen(target), 10000))
			throw new AssertionError("'" + target + "' is not shown; the screen:\n" + String.join("\n", device.views()));
		return device.find(target);
	}

	/** The title in the phone's navigation bar. */
	protected String title() {
		return ((TextView) device.find("header_title")).getText().toString();
	}

	/** Waits (at most 10 s) until the navigation bar shows this title. */
	protected void assertTitle(String expected) {
		device.waitFor(() -> onScreen("header_title") && expected.equals(title()), 10000);
		assertEquals(expected, title());
	}

	/** Waits (at most 10 s) until no loading indicator is on screen. */
	protected void loaded() {
		device.waitFor(() -> !onScreen("include_loader"), 10000);
	}

	/** Waits for the list with this id name to fill, then scrolls it until the text is shown. */
	protected View seeInList(String list, String text) {
		device.waitFor(() -> onScreen(text) || onScreen(list) && ((AbsListView) device.find(list)).getCount() > 0, 10000);
		AbsListView view = (AbsListView) device.find(list);
		for (int i = 0; i < view.getCount() && !onScreen(text); i++) {
			view.setSelection(i);
			device.settle();
		}
		return device.find(text);
	}

	/** Scrolls the list with this id name to its end until the text shows there (at most 10 s). */
	protected View seeAtEnd(String list, String text) {
		device.waitFor(() -> {
			if (onScreen(list))
				scrollToEnd(list);
			return onScreen(text);
		}, 10000);
		return see(text);
	}

	/** Scrolls the list holding this view (id name or text) to its end, as a swipe up does. */
	protected void scrollToEnd(String target) {
		View v = device.find(target);
		while (!(v instanceof AbsListView))
			v = (View) v.getParent();
		AbsListView list = (AbsListView) v;
		list.setSelection(list.getCount() - 1);
		device.settle();
	}

	/** The text fields shown inside the view with this id name, top to bottom. */
	protected List<EditText> fields(String target) {
		List<EditText> found = new ArrayList<>();
		collect(device.find(target), found);
		return found;
	}

	private static void collect(View view, List<EditText> found) {
		if (view instanceof EditText)
			found.add((EditText) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collect(((ViewGroup) view).getChildAt(i), found);
	}

	/** Goes back (at most six steps) until the phone shows the dashboard. */
	protected void toDashboard() {
		for (int i = 0; i < 6 && !onDashboard(); i++)
			device.back();
	}

	private boolean onDashboard() {
		return onScreen("dashboard_gridview");
	}

	/** From a phone's dashboard, opens an app (scrolling the grid when needed). */
	protected void openApp(String name) {
		if (!onScreen(name))
			scrollToEnd("dashboard_gridview");
		device.click(name);
	}
}
