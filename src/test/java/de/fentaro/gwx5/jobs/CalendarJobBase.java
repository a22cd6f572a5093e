package de.fentaro.gwx5.jobs;

import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;

import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.function.BooleanSupplier;

import de.fentaro.gwx5.widget.calendar.BlockView;
import de.fentaro.gwx5.widget.calendar.weekly.WeeklyBlocksLayout;
import de.fentaro.gwx5.widget.picker.DatePicker;
import de.fentaro.gwx5.widget.picker.TimePicker;
import stub.server.CrmServer;
import stub.server.Settings;

/** Steps the calendar jobs share: opening the calendar, reading its blocks, filling the appointment form. */
public abstract class CalendarJobBase extends JobTestBase {

	/** Each job starts from the seed data: the jobs here change and delete appointments. */
	@Before
	public void freshServer() throws Exception {
		server.stop();
		server = CrmServer.start(new Settings().port(0));
	}

	/** Logs in as demo and opens the calendar from the dashboard (on a phone the dashboard is one layer back). */
	protected void openCalendar() {
		loginAsDemo();
		if (!onScreen("Calendar"))
			device.click("left_image_button");
		device.click("Calendar");
		waitShows("Kick-off CRM rollout");
		pause();
	}

	/** Waits until a shown text view inside the view with this id name has this text. */
	protected boolean showsIn(String container, String text) {
		return device.waitFor(() -> onScreen(container) && hasText(device.find(container), text), 15000);
	}

	private static boolean hasText(View view, String text) {
		if (view.getVisibility() != View.VISIBLE)
			return false;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return true;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				if (hasText(((ViewGroup) view).getChildAt(i), text))
					return true;
		return false;
	}

	/** Waits (the app saves on threads of its own) until the condition holds. */
	protected void until(String what, BooleanSupplier condition) {
		assertTrue(what, device.waitFor(condition, 15000));
	}

	protected void waitShows(String target) {
		assertTrue("shows " + target, device.waitFor(() -> onScreen(target), 15000));
	}

	/**
	 * Lets the screen's loaders, animations and scrolls (the pager's page change) finish, as the
	 * device's settle does, for 700 ms of real time: the calendar drops taps for half a second (of
	 * real time) after its pages moved.
	 */
	protected void pause() {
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

	/** The time grid of the visible calendar page. */
	protected WeeklyBlocksLayout grid() {
		for (BlockView b : blocks())
			if (b.getParent() instanceof WeeklyBlocksLayout)
				return (WeeklyBlocksLayout) b.getParent();
		throw new AssertionError("no appointment in the visible time grid");
	}

	/** A finger's tap on the middle of the view: through the window, at the view's place on screen. */
	protected void tap(View view) {
		touch(view, view.getWidth() / 2f, view.getHeight() / 2f, 0);
	}

	/** Two quick taps at this point of the view, as a finger gives them. */
	protected void doubleTap(View view, float x, float y) {
		touch(view, x, y, 0, 160);
	}

	/**
	 * Taps (down, then up 60 ms later) starting at these offsets in time, through the activity's
	 * window, once the point is scrolled on screen as a finger would.
	 */
	private void touch(View view, float x, float y, int... downs) {
		view.requestRectangleOnScreen(new Rect((int) x - 1, (int) y - 1, (int) x + 1, (int) y + 1), true);
		device.settle();
		int[] at = new int[2];
		view.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		for (int down : downs) {
			for (int[] tap : new int[][] { { MotionEvent.ACTION_DOWN, down }, { MotionEvent.ACTION_UP, down + 60 } }) {
				MotionEvent event = MotionEvent.obtain(t, t + tap[1], tap[0], at[0] + x, at[1] + y, 0);
				device.current().dispatchTouchEvent(event);
				event.recycle();
			}
		}
		device.settle();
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
			if (onScreen(text))
				return device.find(text);
		}
		throw new AssertionError("the details list has no " + text);
	}

	/** The first shown text view with this text below the shown text view with the anchor text (in the details list). */
	protected View below(String anchor, String text) {
		ListView list = (ListView) device.find("listDetails");
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			device.settle();
			if (!onScreen(anchor))
				continue;
			int top = location(device.find(anchor))[1];
			List<TextView> found = new ArrayList<>();
			for (View root : device.windows())
				collectTexts(root, text, found);
			for (TextView view : found)
				if (location(view)[1] > top)
					return view;
		}
		throw new AssertionError("no " + text + " below " + anchor);
	}

	private static int[] location(View view) {
		int[] at = new int[2];
		view.getLocationOnScreen(at);
		return at;
	}

	private static void collectTexts(View view, String text, List<TextView> found) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			found.add((TextView) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				collectTexts(((ViewGroup) view).getChildAt(i), text, found);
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

	/**
	 * Answers the open date picker: the date, then (when it asks) the time. The day and the hour are
	 * typed over another spun value, and OK follows while the typed field has the focus.
	 */
	protected void pick(Calendar when) {
		int day = when.get(Calendar.DAY_OF_MONTH);
		((DatePicker) device.find("datePicker")).updateDate(when.get(Calendar.YEAR), when.get(Calendar.MONTH), day == 15 ? 16 : 15);
		typeNumber("datePicker", "day", day);
		device.click("dialogAccept_btn");
		if (onScreen("timePicker")) {
			TimePicker time = (TimePicker) device.find("timePicker");
			int hour = when.get(Calendar.HOUR_OF_DAY);
			time.setCurrentHour(hour == 12 ? 13 : 12);
			time.setCurrentMinute(when.get(Calendar.MINUTE));
			typeNumber("timePicker", "hour", hour);
			device.click("dialogAccept_btn");
		}
	}

	/** Types into the field of a picker's number spinner (e.g. the date picker's "day"). */
	private void typeNumber(String picker, String spinner, int number) {
		ViewGroup numberPicker = device.find(picker).findViewById(Resources.getSystem().getIdentifier(spinner, "id", "android"));
		for (int i = 0; i < numberPicker.getChildCount(); i++)
			if (numberPicker.getChildAt(i) instanceof EditText) {
				numberPicker.getChildAt(i).requestFocus();
				((EditText) numberPicker.getChildAt(i)).setText(String.valueOf(number));
			}
	}

	/** The time as the stand-in stores it. */
	protected static String stored(Calendar when) {
		return DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC).format(when.toInstant());
	}

	/** Today (or days from today) at this hour. */
	protected static Calendar day(int days, int hour) {
		return day(days, hour, 0);
	}

	protected static Calendar day(int days, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		c.add(Calendar.DATE, days);
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, minute);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c;
	}
}
