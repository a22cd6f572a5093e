package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import de.fentaro.gwx5.widget.calendar.BlockView;
import de.fentaro.gwx5.widget.picker.DatePicker;
import de.fentaro.gwx5.widget.picker.TimePicker;

/** Steps the calendar jobs share: opening the calendar, reading its blocks, filling the appointment form. */
public abstract class CalendarJobBase extends JobTestBase {

	/** Logs in as demo and opens the calendar from the dashboard (on a phone the dashboard is one layer back). */
	protected void openCalendar() {
		loginAsDemo();
		if (!shows("Calendar"))
			device.click("left_image_button");
		device.click("Calendar");
		waitShows("Kick-off CRM rollout");
	}

	protected boolean shows(String target) {
		try {
			device.find(target);
			return true;
		} catch (IllegalArgumentException e) {
			return false;
		}
	}

	protected void waitShows(String target) {
		assertTrue("shows " + target, device.waitFor(() -> shows(target), 15000));
	}

	/**
	 * Lets the screen's loaders, animations and scrolls (the pager's page change) finish: the
	 * device stand-in runs the app's work but draws no frames, so frames are drawn here. The
	 * calendar drops taps for half a second (of real time) after its pages moved.
	 */
	protected void pause() {
		Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 12; i++) {
			for (View window : device.windows())
				window.draw(canvas);
			device.settle();
		}
		device.waitFor(() -> false, 700);
	}

	/** The appointment blocks on the visible calendar page (the pager keeps its neighbours laid out beside it). */
	protected List<BlockView> blocks() {
		List<BlockView> blocks = new ArrayList<>();
		for (View root : device.windows())
			collectBlocks(root, blocks);
		return blocks;
	}

	private void collectBlocks(View view, List<BlockView> blocks) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof BlockView) {
			int[] at = new int[2];
			view.getLocationOnScreen(at);
			if (at[0] >= 0 && at[0] < view.getRootView().getWidth())
				blocks.add((BlockView) view);
			return;
		}
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectBlocks(((ViewGroup) view).getChildAt(i), blocks);
	}

	/** The visible block with this title, or null. */
	protected BlockView block(String title) {
		for (BlockView b : blocks())
			if (title.equals(b.getTitle()))
				return b;
		return null;
	}

	/** Scrolls the details list until the text shows. */
	protected View scrollTo(String text) {
		ListView list = (ListView) device.find("listDetails");
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			device.settle();
			if (shows(text))
				return device.find(text);
		}
		throw new AssertionError("the details list has no " + text);
	}

	/** The value view of the form row with this title. */
	protected View value(String title) {
		View row = scrollTo(title);
		while (!(row.getParent() instanceof ListView))
			row = (View) row.getParent();
		return row.findViewById(row.getResources().getIdentifier("value", "id", row.getContext().getPackageName()));
	}

	protected String text(View view) {
		return ((TextView) view).getText().toString();
	}

	/** Answers the open date picker: the date, then (when it asks) the time. */
	protected void pick(Calendar when) {
		((DatePicker) device.find("datePicker")).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), when.get(Calendar.DAY_OF_MONTH));
		device.click("dialogAccept_btn");
		if (shows("timePicker")) {
			TimePicker time = (TimePicker) device.find("timePicker");
			time.setCurrentHour(when.get(Calendar.HOUR_OF_DAY));
			time.setCurrentMinute(when.get(Calendar.MINUTE));
			device.click("dialogAccept_btn");
		}
	}

	/** Today (or days from today) at this hour. */
	protected static Calendar day(int days, int hour) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
