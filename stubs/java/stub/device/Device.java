/*
 * Stand-in for the Android device (not part of the app): it does the host's part and no more. It
 * launches the manifest's launcher activity through Robolectric as Android would, follows the
 * activities the app starts, idles the main looper so that the app's work completes, and lets a
 * person or a test look at the screen and act on it. Intents the app sends outward (dial, mail,
 * view, market, camera, gallery) are recorded and printed; a camera or gallery request can be
 * answered with an image file. Swipes and double taps are touch events through the window, with the
 * device's time passing between them and frames drawn as on a device.
 */
package stub.device;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

public class Device {
	private static final AtomicInteger running = new AtomicInteger();
	private static final ExecutorService pool = Executors.newCachedThreadPool();

	private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
	/** Activities that finished in their onCreate: never started nor resumed. */
	private final Set<ActivityController<? extends Activity>> createdOnly = new HashSet<>();
	private final List<Intent> outward = new ArrayList<>();
	private final PrintStream log;
	private Activity requester;
	private ShadowActivity.IntentForResult request;

	private Device(PrintStream log) {
		this.log = log;
	}

	/** Launches the manifest's launcher activity, as a tap on the app's icon does. */
	public static Device launch(PrintStream log) {
		ShadowPausedAsyncTask.overrideExecutor(command -> {
			running.incrementAndGet();
			pool.execute(() -> {
				try {
					command.run();
				} finally {
					running.decrementAndGet();
				}
			});
		});
		Device device = new Device(log);
		// A touch screen: windows are in touch mode, as after a tap, so lists hold no key selection.
		((android.app.ActivityThread) RuntimeEnvironment.getActivityThread()).getInstrumentation().setInTouchMode(true);
		Application app = RuntimeEnvironment.getApplication();
		phone(app.getPackageManager());
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
		ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
		main.setComponent(new ComponentName(app.getPackageName(), info.activityInfo.name));
		device.open(main);
		device.settle();
		return device;
	}

	/** A phone: it has telephony, a camera and a dialer app that takes tel: numbers. */
	private static void phone(PackageManager packageManager) {
		ShadowPackageManager pm = shadowOf(packageManager);
		pm.setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		pm.setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ComponentName dialer = new ComponentName("stub.dialer", "stub.dialer.Dialer");
		pm.addActivityIfNotPresent(dialer);
		IntentFilter dial = new IntentFilter(Intent.ACTION_DIAL);
		dial.addCategory(Intent.CATEGORY_DEFAULT);
		dial.addDataScheme("tel");
		pm.addIntentFilterForActivity(dialer, dial);
	}

	/**
	 * Delivers an intent from outside the app (a file manager, a mail app), as Android does: it
	 * resolves through the manifest's intent filters and opens the activity it resolves to (a
	 * singleTop / singleTask activity already running gets it in onNewIntent).
	 */
	public Device deliver(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
		if (info == null || !app.getPackageName().equals(info.activityInfo.packageName))
			throw new IllegalArgumentException("no activity of the app takes " + describe(intent));
		open(new Intent(intent).setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name)));
		settle();
		return this;
	}

	/** A broadcast of the system (e.g. TIME_SET after the clock was set) reaches the app's receivers. */
	public Device broadcast(Intent intent) {
		RuntimeEnvironment.getApplication().sendBroadcast(intent);
		settle();
		return this;
	}

	public Activity current() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	public List<Intent> outwardIntents() {
		return outward;
	}

	// ---------------------------------------------------------------------------------------------
	// Waiting

	/** Runs the app's pending work: main looper tasks (frames drawn as the device's time passes, so a pager settles), background tasks, started activities. */
	public void settle() {
		int quiet = 0, scrolling = 0;
		boolean scrolled = false;
		for (int round = 0; round < 600 && quiet < 3; round++) {
			// 50 ms of the device's time: a frame every 16 ms while a view scrolls (a pager settling), else one
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(scrolled ? 0 : 34));
			scrolled = pass(scrolled ? 50 : 16);
			boolean moved = followActivities();
			if (running.get() > 0 || moved || loadersBusy()) {
				quiet = 0;
				sleep(20);
			} else {
				quiet = scrolled && scrolling++ < 40 ? 0 : quiet + 1; // a pager still settles: at most 2 s more
			}
		}
	}

	/** Whether the support library's loader threads (the app's CursorLoaders) still have work. */
	private static boolean loadersBusy() {
		try {
			Field field = Class.forName("android.support.v4.content.ModernAsyncTask").getField("THREAD_POOL_EXECUTOR");
			field.setAccessible(true); // the class is package-private
			ThreadPoolExecutor pool = (ThreadPoolExecutor) field.get(null);
			return pool.getActiveCount() > 0 || !pool.getQueue().isEmpty();
		} catch (ReflectiveOperationException | ClassCastException e) {
			return false;
		}
	}

	/** Settles until the condition holds, at most maxMillis of real time. */
	public boolean waitFor(BooleanSupplier condition, long maxMillis) {
		long end = System.currentTimeMillis() + maxMillis;
		while (true) {
			settle();
			if (condition.getAsBoolean())
				return true;
			if (System.currentTimeMillis() > end)
				return false;
			sleep(50);
		}
	}

	private static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	// ---------------------------------------------------------------------------------------------
	// Activities

	private boolean followActivities() {
		boolean moved = false;
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		for (int i = stack.size() - 1; i >= 0; i--)
			started.addAll(startedBy(stack.get(i).get()));
		while (true) {
			for (ShadowActivity.IntentForResult s : started) {
				if (isOwn(s.intent)) {
					open(s.intent);
				} else {
					outward.add(s.intent);
					log.println("INTENT " + describe(s.intent));
					if (s.requestCode >= 0) {
						requester = current();
						request = s;
					}
				}
				moved = true;
			}
			// an activity opened here may start the next one from its onCreate; Android destroys a
			// finishing activity wherever it is in the stack, and what it started as it finished
			// (Login starts the browser) opens next
			started = current() == null ? new ArrayList<>() : startedBy(current());
			boolean uncovered = false;
			for (int i = stack.size() - 1; i >= 0; i--) {
				if (stack.get(i).get().isFinishing()) {
					started.addAll(startedBy(stack.get(i).get()));
					uncovered |= i == stack.size() - 1;
					end(stack.remove(i), i == stack.size());
					moved = true;
				}
			}
			if (uncovered && !stack.isEmpty())
				stack.get(stack.size() - 1).restart().resume().windowFocusChanged(true);
			if (started.isEmpty())
				return moved;
		}
	}

	/** The activities this one has started since the last look, the oldest first. */
	private static List<ShadowActivity.IntentForResult> startedBy(Activity activity) {
		List<ShadowActivity.IntentForResult> started = new ArrayList<>();
		ShadowActivity.IntentForResult next;
		while ((next = shadowOf(activity).getNextStartedActivityForResult()) != null) {
			shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			started.add(next);
		}
		Collections.reverse(started);
		return started;
	}

	/** Destroys an activity: one that finished in its onCreate was never started; the top one is paused and stopped first. */
	private void end(ActivityController<? extends Activity> activity, boolean onTop) {
		if (!createdOnly.remove(activity) && onTop)
			activity.pause().stop();
		activity.destroy();
	}

	private boolean isOwn(Intent intent) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName component = intent.getComponent();
		if (component == null) {
			ResolveInfo info = app.getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
			if (info == null || !app.getPackageName().equals(info.activityInfo.packageName))
				return false;
			intent.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
			return true;
		}
		return app.getPackageName().equals(component.getPackageName());
	}

	@SuppressWarnings("unchecked")
	private void open(Intent intent) {
		String name = intent.getComponent().getClassName();
		for (int i = stack.size() - 1; i >= 0; i--) {
			if (stack.get(i).get().getClass().getName().equals(name) && !stack.get(i).get().isFinishing() && reuses(intent, i == stack.size() - 1)) {
				ActivityController<? extends Activity> reused = stack.get(i);
				if (i == stack.size() - 1) {
					reused.pause().newIntent(intent);
				} else {
					for (boolean onTop = true; stack.size() > i + 1; onTop = false)
						end(stack.remove(stack.size() - 1), onTop);
					reused.newIntent(intent).restart(); // it was stopped under the others
				}
				reused.resume().windowFocusChanged(true);
				return;
			}
		}
		if (!stack.isEmpty() && !createdOnly.contains(stack.get(stack.size() - 1)))
			stack.get(stack.size() - 1).windowFocusChanged(false).pause().stop();
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
			ActivityController<? extends Activity> activity = Robolectric.buildActivity(type, intent).create();
			stack.add(activity);
			if (activity.get().isFinishing())
				createdOnly.add(activity); // finished in onCreate: Android calls neither onStart nor onResume
			else
				activity.start().postCreate(null).resume().visible().windowFocusChanged(true);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private boolean reuses(Intent intent, boolean onTop) {
		try {
			ActivityInfo info = RuntimeEnvironment.getApplication().getPackageManager().getActivityInfo(intent.getComponent(), 0);
			return info.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK || (onTop && info.launchMode == ActivityInfo.LAUNCH_SINGLE_TOP);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/** A change of the system's configuration (e.g. another language chosen in the system settings) reaches the running activities. */
	public Device configurationChange(Configuration config) {
		for (ActivityController<? extends Activity> c : new ArrayList<>(stack))
			c.configurationChange(config);
		settle();
		return this;
	}

	static String describe(Intent intent) {
		StringBuilder text = new StringBuilder(String.valueOf(intent.getAction()));
		if (intent.getData() != null)
			text.append(" data=").append(intent.getData());
		if (intent.getType() != null)
			text.append(" type=").append(intent.getType());
		if (intent.getExtras() != null)
			for (String key : intent.getExtras().keySet())
				text.append(' ').append(key).append('=').append(intent.getExtras().get(key));
		return text.toString();
	}

	/** Answers the pending camera or gallery request with an image file (null: cancelled). */
	public void answer(File image) {
		waitFor(() -> request != null, 10000); // the app may ask a moment later, from a thread of its own
		if (request == null)
			throw new IllegalStateException("no camera or gallery request is pending");
		Intent data = null;
		int result = Activity.RESULT_CANCELED;
		if (image != null) {
			result = Activity.RESULT_OK;
			Uri output = request.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
			if (output != null && "file".equals(output.getScheme())) {
				copy(image, new File(output.getPath()));
				data = new Intent();
			} else if (android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(request.intent.getAction())) {
				data = new Intent().putExtra("data", picture(image)); // a camera without an output file returns the picture itself
			} else {
				data = new Intent().setData(Uri.fromFile(image));
			}
		}
		shadowOf(requester).receiveResult(request.intent, result, data);
		request = null;
		settle();
	}

	private static Bitmap picture(File image) {
		try {
			byte[] bytes = java.nio.file.Files.readAllBytes(image.toPath());
			return android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void copy(File from, File to) {
		try {
			to.getParentFile().mkdirs();
			java.nio.file.Files.copy(from.toPath(), to.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// The screen

	/** The windows on screen, the topmost first: shown dialogs, then the activity. */
	public List<View> windows() {
		List<View> roots = new ArrayList<>();
		List<Dialog> dialogs = new ArrayList<>(ShadowDialog.getShownDialogs());
		Collections.reverse(dialogs);
		for (Dialog dialog : dialogs)
			if (dialog.isShowing() && dialog.getWindow() != null)
				roots.add(dialog.getWindow().getDecorView());
		if (current() != null)
			roots.add(current().getWindow().getDecorView());
		return roots;
	}

	/** One line per shown view: depth, id name, class and text. */
	public List<String> views() {
		List<String> lines = new ArrayList<>();
		for (View root : windows()) {
			lines.add("== " + (root == current().getWindow().getDecorView() ? current().getClass().getSimpleName() : "dialog"));
			list(root, 0, lines);
		}
		return lines;
	}

	private void list(View view, int depth, List<String> lines) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		String id = idName(view);
		String text = view instanceof TextView ? ((TextView) view).getText().toString() : null;
		if (id != null || (text != null && text.length() > 0) || view instanceof Checkable) {
			StringBuilder line = new StringBuilder();
			for (int i = 0; i < depth; i++)
				line.append("  ");
			line.append(id == null ? "-" : id).append(' ').append(view.getClass().getSimpleName());
			if (view instanceof Checkable)
				line.append(((Checkable) view).isChecked() ? " [x]" : " [ ]");
			if (!view.isEnabled())
				line.append(" (disabled)");
			if (text != null && text.length() > 0)
				line.append(" \"").append(text.replace('\n', ' ')).append('"');
			lines.add(line.toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				list(group.getChildAt(i), depth + 1, lines);
		}
	}

	private static String idName(View view) {
		if (view.getId() == View.NO_ID || (view.getId() >>> 24) != 0x7f)
			return null;
		try {
			return view.getResources().getResourceEntryName(view.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The shown view with this id name, else with this text (exact, then contained); one on screen before one beside it (a pager's other pages). */
	public View find(String target) {
		List<View> found = new ArrayList<>();
		for (View root : windows()) {
			collect(root, target, 0, found);
			if (found.isEmpty())
				collect(root, target, 1, found);
			if (found.isEmpty())
				collect(root, target, 2, found);
			found.sort(Comparator.comparing(view -> !view.getGlobalVisibleRect(new Rect())));
			if (!found.isEmpty())
				return found.get(0);
		}
		throw new IllegalArgumentException("no view '" + target + "' on screen");
	}

	private void collect(View view, String target, int how, List<View> found) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (how == 0 && target.equals(idName(view)))
			found.add(view);
		if (view instanceof TextView) {
			String text = ((TextView) view).getText().toString();
			if ((how == 1 && text.equalsIgnoreCase(target)) || (how == 2 && text.toLowerCase().contains(target.toLowerCase())))
				found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
				collect(group.getChildAt(i), target, how, found);
		}
	}

	/**
	 * The view with this id name or text, scrolling the shown lists and grids row by row (as a finger
	 * would) until it is on screen; a view found below the fold of a scroll view is scrolled into sight.
	 */
	public View scrollTo(String target) {
		List<AdapterView<?>> lists = new ArrayList<>();
		for (View root : windows())
			adapterViews(root, lists);
		for (int round = -1; round < lists.size(); round++) {
			AdapterView<?> list = round < 0 ? null : lists.get(round);
			for (int i = 0; i < (list == null ? 1 : list.getCount()); i++) {
				if (list != null) {
					list.setSelection(i);
					settle();
				}
				try {
					View view = find(target);
					view.requestRectangleOnScreen(new Rect(0, 0, view.getWidth(), view.getHeight()), true);
					settle();
					return view;
				} catch (IllegalArgumentException e) {
					// not on screen yet
				}
			}
		}
		throw new IllegalArgumentException("no view '" + target + "' in the shown lists");
	}

	private static void adapterViews(View view, List<AdapterView<?>> into) {
		if (view.getVisibility() != View.VISIBLE)
			return;
		if (view instanceof AdapterView)
			into.add((AdapterView<?>) view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				adapterViews(((ViewGroup) view).getChildAt(i), into);
	}

	/** Types into the input with this id name or text, or into a form's field named by its title. */
	public Device type(String target, String text) {
		View view = scrollTo(target);
		if (!(view instanceof EditText))
			view = field(target, view);
		view.requestFocus();
		((TextView) view).setText(text);
		settle();
		return this;
	}

	/**
	 * The field of a form with this title: the first input after the title in its row, else the input
	 * of the next row when that row has no title of its own (the title's row is scrolled to the top
	 * first, as a finger would).
	 */
	private EditText field(String title, View view) {
		for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				list.setSelection(list.getPositionForView(v));
				settle();
				view = find(title);
				break;
			}
		}
		EditText input = null;
		for (View v = view; input == null && v.getParent() instanceof ViewGroup; v = (View) v.getParent()) {
			ViewGroup group = (ViewGroup) v.getParent();
			int next = group.indexOfChild(v) + 1;
			if (group instanceof AdapterView) {
				input = next < group.getChildCount() && !titled(group.getChildAt(next)) ? input(group.getChildAt(next)) : null;
				break;
			}
			for (int i = next; input == null && i < group.getChildCount(); i++)
				input = input(group.getChildAt(i));
		}
		if (input == null)
			throw new IllegalArgumentException("no field '" + title + "' to type into");
		return input;
	}

	/** Whether the view shows a text that is no input. */
	private static boolean titled(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return false;
		if (view instanceof TextView)
			return !(view instanceof EditText) && ((TextView) view).length() > 0;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			if (titled(((ViewGroup) view).getChildAt(i)))
				return true;
		return false;
	}

	/** The first shown input in the view, or null. */
	private static EditText input(View view) {
		if (view.getVisibility() != View.VISIBLE)
			return null;
		if (view instanceof EditText)
			return (EditText) view;
		EditText input = null;
		for (int i = 0; input == null && view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			input = input(((ViewGroup) view).getChildAt(i));
		return input;
	}

	public Device click(String target) {
		return click(scrollTo(target));
	}

	public Device click(View view) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (!v.isEnabled() && v.isClickable())
				break; // a disabled view takes the tap and does nothing
			// a view that takes its own taps (a listener, a check box, an edit field) gets them, also in a list row; else the list does
			if (v.hasOnClickListeners() || (v.isClickable() && (v instanceof Checkable || v instanceof EditText))) {
				v.performClick();
				break;
			}
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				break;
			}
			if (v instanceof Checkable || v instanceof EditText) {
				v.performClick();
				break;
			}
		}
		settle();
		return this;
	}

	/**
	 * A finger tap on the middle of the view: touch down and up through its window, so views that
	 * watch touches see it as well as the view under the finger.
	 */
	public Device tap(String target) {
		View view = find(target);
		Rect at = seen(view);
		touch(view, at, touch(view, at, 0, MotionEvent.ACTION_DOWN, 0.5f), MotionEvent.ACTION_UP, 0.5f);
		settle();
		return this;
	}

	/** Two quick taps on the middle of the view, as a finger gives them; then the device's time passes. */
	public Device doubleTap(String target) {
		View view = find(target);
		Rect at = seen(view);
		for (int i = 0; i < 2; i++) {
			long down = touch(view, at, 0, MotionEvent.ACTION_DOWN, 0.5f);
			pass(60);
			touch(view, at, down, MotionEvent.ACTION_UP, 0.5f);
			pass(100);
		}
		pass(1000);
		settle();
		return this;
	}

	/** A finger swipes across the view to the left (on to the next page) or to the right and lifts; then a second passes. */
	public Device swipe(String target, boolean toLeft) {
		View view = find(target);
		Rect at = seen(view);
		long down = touch(view, at, 0, MotionEvent.ACTION_DOWN, toLeft ? 0.9f : 0.1f);
		for (int i = 1; i <= 10; i++) {
			pass(16);
			touch(view, at, down, i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP, toLeft ? 0.9f - 0.08f * i : 0.1f + 0.08f * i);
		}
		pass(1000);
		settle();
		return this;
	}

	/** The part of the view on screen, in its window. */
	private static Rect seen(View view) {
		Rect seen = new Rect();
		view.getGlobalVisibleRect(seen);
		return seen;
	}

	/**
	 * One touch event now through the view's window (to the activity or the dialog), at the height of
	 * the middle of the view's part on screen and x a fraction of its width; returns the time the finger went down.
	 */
	private static long touch(View view, Rect at, long down, int action, float x) {
		long now = SystemClock.uptimeMillis();
		down = action == MotionEvent.ACTION_DOWN ? now : down;
		MotionEvent event = MotionEvent.obtain(down, now, action, at.left + at.width() * x, at.exactCenterY(), 0);
		view.getRootView().dispatchTouchEvent(event);
		event.recycle();
		return down;
	}

	/** The device's time passes: due work runs and a frame is drawn every 16 ms (so scrolls and pages move on); whether a frame scrolled a view. */
	private boolean pass(long millis) {
		DisplayMetrics screen = RuntimeEnvironment.getApplication().getResources().getDisplayMetrics();
		Canvas canvas = new Canvas(Bitmap.createBitmap(screen.widthPixels, screen.heightPixels, Bitmap.Config.ARGB_8888));
		boolean scrolled = false;
		for (long t = 0; t < millis; t += 16) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(16, millis - t)));
			for (View window : windows()) {
				long at = scrolls(window);
				window.draw(canvas);
				scrolled |= scrolls(window) != at;
			}
		}
		return scrolled;
	}

	/** The scroll positions of the view and the views in it, summed up: a settling pager moves its own frame by frame. */
	private static long scrolls(View view) {
		long sum = view.getScrollX() * 31L + view.getScrollY();
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
			sum = sum * 31 + scrolls(((ViewGroup) view).getChildAt(i));
		return sum;
	}

	public Device longClick(String target) {
		for (View v = scrollTo(target); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				if (list.getOnItemLongClickListener() != null)
					list.getOnItemLongClickListener().onItemLongClick(list, v, position, list.getItemIdAtPosition(position));
				break;
			}
			if (v.isLongClickable()) {
				v.performLongClick();
				break;
			}
		}
		settle();
		return this;
	}

	/** The back key: the topmost dialog gets it first, else the activity. */
	public Device back() {
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing() && windows().get(0) == dialog.getWindow().getDecorView()) {
				dialog.onBackPressed();
				settle();
				return this;
			}
		}
		current().onBackPressed();
		settle();
		return this;
	}

	/** Draws the screen (activity, then the dialogs over it) into a PNG file. */
	public File screenshot(File file) throws IOException {
		View screen = current().getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.WHITE);
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			View window = windows.get(i);
			endHiding(window);
			int save = canvas.save();
			canvas.translate((bitmap.getWidth() - window.getWidth()) / 2f, (bitmap.getHeight() - window.getHeight()) / 2f);
			window.draw(canvas);
			canvas.restoreToCount(save);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return file;
	}

	/**
	 * Frames stop once the device has settled, so a view hidden with a longer animation would still be
	 * drawn (a hidden view with an animation, or a removed one in its parent's disappearing children);
	 * on a device the animation ends and it goes. Ended here before drawing.
	 */
	private static void endHiding(View view) {
		if (view.getVisibility() != View.VISIBLE && view.getAnimation() != null)
			view.clearAnimation();
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			group.clearDisappearingChildren();
			for (int i = 0; i < group.getChildCount(); i++)
				endHiding(group.getChildAt(i));
		}
	}

	/** Ends the app: every activity is finished and destroyed. */
	public void quit() {
		while (!stack.isEmpty()) {
			ActivityController<? extends Activity> top = stack.remove(stack.size() - 1);
			top.get().finish();
			top.pause().stop().destroy();
		}
		ShadowDialog.reset();
	}
}
