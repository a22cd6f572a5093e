/*
 * Abstract base for fragments that live inside a layer of a tab controller: it runs loaders
 * through the support LoaderManager, passes each finished cursor to the subclass hook
 * processCursor, and shows the darkener, loader and message overlays of the shared base layout.
 * Loader ids are tracked from onCreateLoader until onLoadFinished. An error cursor sets
 * seriousErrorOccured, destroys the running loaders and shows a connection error, and the flag is
 * cleared once no tracked loader remains. All instances share the static animating flag and a
 * Notifier: while a transition animation runs, cursors are held back, and setAnimating(false)
 * makes every subscribed fragment flush them. setLayer must be called before onActivityCreated,
 * because getLayer finishes the activity when no layer is set.
 */
package de.fentaro.gwx5.fragment;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.adapterlayer.multistepprocess.AndroidProcessResolver;
import de.fentaro.gwx5.cache.MemoryCache;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.NavigationController;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.core.multistepprocess.refactor.PhotoUploadProcess;
import de.fentaro.gwx5.core.multistepprocess.refactor.QuestionnaireGenerateProcess;
import de.fentaro.gwx5.core.multistepprocess.refactor.ReportGenerateProcess;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.HomeDialogFragment;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.layer.SaveToLayerCommand;
import de.fentaro.gwx5.notifier.Notifiable;
import de.fentaro.gwx5.notifier.Notifier;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.provider.DatabaseHelper;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.ServerProvider;
import de.fentaro.gwx5.provider.entity.ErrorLog;
import de.fentaro.gwx5.util.Compatibility;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.OrderedIntegerUniqueIdGenerator;
import de.fentaro.gwx5.util.TimeInterval;
import de.fentaro.gwx5.util.UniqueIdGenerator;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import roboguice.fragment.RoboFragment;
import roboguice.inject.InjectExtra;

/**
 * onCreateLoader and onLoadFinished are final so the id tracking and error handling always run;
 * subclasses plug in through handleCreateLoader and processCursor.
 */
public abstract class FragmentBase extends RoboFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	public static final String DELETE_ERROR_CODE = "delete_error_code";
	public static final String DRAWER_OPEN = "DRAWER_OPEN";

	protected static final String ENTRY_GW_OBJECTTYPE = "ENTRY_GW_OBJECTTYPE";

	protected ServerCalls serverCalls = ServerCalls.getInstance();

	protected static final String ONSAVE_ERRORCODE = "errorCode";
	protected static final String ONSAVE_SELECTEDGGUID = "selectedGguid";
	protected static final String ONSAVE_OPENED_FROM_GBT = "openedFromGbt";

	protected static final String ENTRY_VISIBLE_PAGE = "visible_page";
	protected static final String ENTRY_VISIBLE_PAGE2 = "visible_page2";
	protected static final String ENTRY_VIEWID = "viewid";
	protected static final String ENTRY_VIEWNAME = "viewname";
	protected static final String ENTRY_VIEWPAGER_PAGE = "page";
	protected static final String ENTRY_OBJECT_TYPE = "object_type";
	protected static final String ENTRY_SELECTED_GGUID = "selected_gguid";
	protected static final String ENTRY_SELECTED_USER_GGUID = "selected_user_gguid";
	protected static final String ENTRY_SELECTED_DATE = "selected_date";
	protected static final String ENTRY_SELECTED_NAME = "selected_name";
	protected static final String ENTRY_SELECTED_POSITION = "selected_position";
	protected static final String ENTRY_SELECTED_PARTICIPANTS = "selected_participants";
	protected static final String ENTRY_INITIALPAGEINDEX = "initialPageIndex";
	protected static final String ENTRY_SELECTED_VIEWID = "selected_viewid";
	protected static final String ENTRY_LEFT_FRAGMENT = "left_fragment";
	protected static final String ENTRY_DISPLAYED_DAYS = "displayed_days";
	protected static final String ENTRY_ALLDAY_VISIBLE = "allday_visible";
	protected static final String ENTRY_ALL_PARTICIPANTS = "all_participants";
	protected static final String ENTRY_HINTTEXT = "hint_text";
	protected static final String ENTRY_SEARCHEXPRESSION = "search_expression";
	protected static final String ENTRY_HAS_TO_EMPTY = "hasToEmpty";
	protected static final String ENTRY_SELECTED_IS_HOLIDAY = "selected_is_holiday";

	/**
	 * The weight constants below each take the next value from this generator during class
	 * initialization, in declaration order, so moving a declaration changes the value that
	 * constant receives.
	 */
	private static final UniqueIdGenerator uniqueIds = new OrderedIntegerUniqueIdGenerator();

	/**
	 * Weights are passed as the last DialogListItem argument when menu entries are built, as
	 * newDocument does with the memo and photo weights.
	 */
	protected static final int MOREOVERFLOW_WEIGHT_EDIT_SAVE = uniqueIds.next();

	protected static final int MOREOVERFLOW_WEIGHT_NEWPRODUCT_POSITON = uniqueIds.next();

	protected static final int MOREOVERFLOW_WEIGHT_APPOINTMENT = uniqueIds.next();
	protected static final int MOREOVERFLOW_WEIGHT_TASK = uniqueIds.next();
	protected static final int MOREOVERFLOW_WEIGHT_MEMO = uniqueIds.next();
	protected static final int MOREOVERFLOW_WEIGHT_OPPORTUNITY = uniqueIds.next();

	protected static final int MOREOVERFLOW_WEIGHT_REPORT = uniqueIds.next();
	protected static final int MOREOVERFLOW_WEIGHT_QUESTIONNAIRE = uniqueIds.next();
	protected static final int MOREOVERFLOW_WEIGHT_PHONE_CALL = uniqueIds.next();
	protected static final int MOREOVERFLOW_WEIGHT_PHOTO = uniqueIds.next();
	protected static final int MOREOVERFLOW_WEIGHT_JUMP_TODAY = uniqueIds.next();

	/**
	 * Both strings start empty and are left for subclasses to fill; nothing in this class reads
	 * them.
	 */
	protected String hintText = "";
	protected String searchExp = "";
	
	@Inject
	protected ContentResolver contentResolver;

	@Inject
	protected Resources resources;

	@Inject
	protected FragmentManager fragmentManager;

	@Inject
	protected Context context;

	@Inject
	protected Entities entities;

	@Inject
	protected Controller controller;
	
	@Inject
	protected NavigationController navigationController;
	
	@Inject
	protected DatabaseHelper databaseHelper;

	/**
	 * Set through setActive; the new-button command does nothing while this is false, even when
	 * online.
	 */
	protected volatile boolean active;
	/**
	 * While true, setDarkenerOn refuses every change; only setForcedDarkener turns it on or off.
	 */
	protected volatile boolean forcedDarkener = false;
	/**
	 * Set by tellRecreated so subclasses can tell whether the fragment was rebuilt from its layer.
	 */
	protected boolean recreatedFromLayer = false;
	/**
	 * True while pendingCursors holds cursors that arrived during an animation; read by
	 * animateLockSubscriber to decide whether to flush.
	 */
	protected volatile boolean pendingCursorProcessing;
	/**
	 * Keyed by loader id, so a second cursor for the same loader that arrives before the flush
	 * replaces the first one.
	 */
	protected Map<Integer, Cursor> pendingCursors = new HashMap<Integer, Cursor>();
	/**
	 * Id of the container view that onCreateAnimation makes visible when an entering transition
	 * starts.
	 */
	public int frameId;

	protected Layer layer;
	protected ArrayList<DialogListItem> moreOverflowItems = new ArrayList<DialogListItem>();
	/**
	 * Static, so one running transition holds back cursors in every fragment; it is toggled by the
	 * listener that onCreateAnimation attaches.
	 */
	protected static volatile boolean animating;

	protected View view;
	protected View loaderView;
	protected View darkenerView;

	protected View messageView;
	protected TextView messageTextView;
	/**
	 * While true, handleLoadFinished drops every cursor; onLoadFinished clears it once no tracked
	 * loader is left running.
	 */
	boolean seriousErrorOccured = false;
	/**
	 * Read only in onCreateView, so removeDarkenerFromLayout must be called before the view is
	 * created to have any effect.
	 */
	private boolean removeDarkenerFromLayout;

	private TextView navigationTitle;
	private ImageButton leftImageButton;
	private Button leftButton;
	private ImageButton rightImageButton;
	private Button rightButton;
	protected ImageButton overflowButton;

	/**
	 * One notifier shared by all instances; setAnimating(false) delivers to every subscriber that
	 * is registered at that moment.
	 */
	private static Notifier animateLockSubscribtions = new Notifier();

	/**
	 * Subscribed in onCreate and unsubscribed in onDestroyView, so deferred cursors are flushed
	 * only while this fragment still has a view.
	 */
	private Notifiable animateLockSubscriber = new Notifiable() {

		@Override
		public void deliver() {
			if (pendingCursorProcessing)
				processPendingCursor();
		}

	};

	/**
	 * Injected by RoboGuice from the activity intent extra "IS_PHONE"; it decides whether
	 * initButtons hides the overflow button.
	 */
	@InjectExtra("IS_PHONE")
	protected boolean isPhone;

	protected boolean enableLongClick = true;
	private String fragmentTag;
	private boolean isLongClick = false;
	private HomeDialogFragment dialog;
	protected ListDialog moreOverflowDialog;
	/**
	 * Re-entrance flag for getButtonLock and freeButtonLock.
	 */
	private boolean buttonPressed = false;

	/**
	 * Filled by onCreateLoader and emptied by onLoadFinished; destroyRunningLoaders reads it but
	 * leaves its contents unchanged.
	 */
	private Set<Integer> runningLoaderIds = new HashSet<Integer>();

	/**
	 * If no schema loader exists yet, one is created and its result arrives through onCreateLoader
	 * and onLoadFinished; otherwise the existing loader is forced to load again.
	 */
	public void reloadSchema() {
		if (this instanceof LoaderManager.LoaderCallbacks) {
			LoaderManager lm = getLoaderManager();
			if (lm != null) {
				Loader<Cursor> loader = lm.getLoader(Constants.LOADER_ID_SCHEMA);
				if (loader == null) {
					lm.initLoader(Constants.LOADER_ID_SCHEMA, null, this);
				} else {
					loader.forceLoad();
				}
			}
		}
	}

	/**
	 * Returns null in two cases: when no layer is set, and when the layer has no tab controller.
	 * In both it marks the browser as stopping and finishes the current activity, so callers must
	 * handle a null result.
	 */
	public TabController getParentTabController() {
		if (layer == null) {
			controller.setBrowserStopping();
			FragmentActivity activity = controller.getCurrentActivity();
			if (activity != null) {
				activity.finish();
			}
			return null;
		}
		TabController tabController = layer.getTabController();
		if (tabController == null) {
			controller.setBrowserStopping();
			FragmentActivity activity = controller.getCurrentActivity();
			if (activity != null) {
				activity.finish();
			}
		}
		return tabController;
	}

	/**
	 * Falls back to "unknown" when the cursor is null, closed or empty; otherwise it reads
	 * ERROR_CODE_COLUMN of the first row, with "unknown" passed to CursorUtility as the default.
	 */
	protected String getErrorCode(Cursor cursor) {
		String errorCode = "unknown";
		if (cursor != null && !cursor.isClosed()) {
			if (cursor.moveToFirst()) {
				errorCode = CursorUtility.getString(cursor, "ERROR_CODE_COLUMN", "unknown");
			}
		}
		return errorCode;
	}

	public String getFragmentTag() {
		return fragmentTag;
	}

	/**
	 * For example, a subclass named ListFragment given id "7" gets tag "ListFragment7"; until this
	 * is called the tag is null, and the lifecycle log lines show null.
	 */
	public void setFragmentTagFromId(String id) {
		fragmentTag = getSimpleName() + id;
	}

	/**
	 * With no layer set, this logs, marks the browser as stopping, finishes the current activity
	 * and returns null, so code after a null result must not touch the layer.
	 */
	protected Layer getLayer() {
		if (layer == null) {
			controller.setBrowserStopping();
			XrmLogger.logger().e("layer is NULL");
			controller.getCurrentActivity().finish();
			return null;
		}
		return layer;
	}

	public void setLayer(Layer layer) {
		this.layer = layer;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, fragmentTag);
	}

	/**
	 * Dismissing this dialog through its cancel command closes the fragment, which goes back to
	 * the previous layer when there is one.
	 */
	protected void showNotExistsDialog() {
		MessageDialog dialog = MessageDialog.createMessageOnlyDialog(
				XRMApplication.getAppContext().getString(R.string.cant_access_data_object), XRMApplication.getAppContext().getString(R.string.data_object_no_longer_exists));
		dialog.setCancelCommand(new Command() {

			@Override
			public void execute() {
				closeFragment();
			}
		});
		dialog.show(getFragmentManager());
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, fragmentTag);
		// Registers for the end-of-animation notification so cursors deferred by
		// handleLoadFinished get processed.
		subscribeToLicenseChecking(animateLockSubscriber);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Informs the layer that this fragment exists; the layer must already be set here, because
		// getLayer() returns null otherwise.
		getLayer().notifyFragmentCreated(this);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, fragmentTag);
	}

	@Override
	public void onStart() {
		super.onStart();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, fragmentTag);
	}

	@Override
	public void onResume() {
		super.onResume();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, fragmentTag);
	}

	@Override
	public void onPause() {
		super.onPause();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, fragmentTag);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, fragmentTag);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The cached view references are dropped so that the next view created will look them up
		// again instead of using views from the destroyed hierarchy. Unsubscribing here stops
		// deferred cursors from being processed without a view.
		view = null;
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, fragmentTag);
		unsubscribeToLicenseChecking(animateLockSubscriber);
		messageView = null;
		messageTextView = null;
		darkenerView = null;
		loaderView = null;
		overflowButton = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, fragmentTag);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, fragmentTag);
	}

	/**
	 * Logs only the column names, and only when data-flow logging is enabled; it leaves the cursor
	 * positioned on its first row.
	 */
	protected void logCursorData(Cursor cursor) {
		if (Configuration.LOGGING_FRAGMENTS_DATA_FLOW.enabled()) {
			if (cursor != null && !cursor.isClosed()) {
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.append("Cursor data:\n");
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					stringBuilder.append(cursor.getColumnName(i)).append(" ");
				}
				stringBuilder.append("\n");
				cursor.moveToFirst();
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, stringBuilder.toString());
			} else {
				XrmLogger.logger().e(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "cursor is null");
			}
		}
	}

	/**
	 * Lazy lookups inside the inflated base layout; this needs view to be set, so it only works
	 * between onCreateView and onDestroyView.
	 */
	protected void checkMessageViews() {
		if (messageView == null) {
			messageView = view.findViewById(R.id.include_message);
		}
		if (messageTextView == null) {
			messageTextView = (TextView) messageView.findViewById(R.id.textMessage);
		}
	}

	/**
	 * Uses the same message area as the error display, but does not touch seriousErrorOccured or
	 * the buttons.
	 */
	protected void setNoDataFound(boolean on) {
		checkMessageViews();
		if (on) {
			messageTextView.setText(R.string.no_data_found);
			messageView.setVisibility(View.VISIBLE);
		} else {
			messageView.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Queries the given error-log URI for its CODE column and returns the code from the first row,
	 * or "unknown" when the URI is null or the query returns no rows.
	 */
	protected String getInsertErrorCode(Uri error_uri){
		String errorCode = "unknown";
		if (error_uri != null) {
			Cursor cursor = contentResolver.query(error_uri, new String[] { ErrorLog.CODE.name }, null, null, null);
			if ((cursor != null) && (cursor.getCount() > 0)) {
				cursor.moveToFirst();
				errorCode = CursorUtility.getString(cursor, ErrorLog.CODE.name, "unknown");
			}
		}
		return errorCode;
	}

	protected void setDataRecordNotExistsError(boolean on) {
		setError(on, R.string.error_data_record_no_longer_exists);
	}

	/**
	 * The flag follows the on value. Turning an error on also hides the right-hand and overflow
	 * buttons and clears the overflow items, and turning it off only hides the message.
	 */
	private void setError(boolean on, int errorMessageId) {
		checkMessageViews();
		seriousErrorOccured = on;
		if (on) {
			messageTextView.setText(errorMessageId);
			messageView.setVisibility(View.VISIBLE);
			hideButtons();
		} else {
			messageView.setVisibility(View.GONE);
		}
	}

	public void setConnectionError(boolean on) {
		setError(on, R.string.connection_error);
	}

	/**
	 * Needs an attached activity, because the connectivity service is taken from its application
	 * context; it returns true only when active network info exists and is both available and
	 * connected.
	 */
	public boolean isOnline() {
		ConnectivityManager connMgr = (ConnectivityManager) getActivity().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		return connMgr != null && connMgr.getActiveNetworkInfo() != null && connMgr.getActiveNetworkInfo().isAvailable() && connMgr.getActiveNetworkInfo().isConnected();
	}

	/**
	 * Overridable id of the darkener overlay, used both when toggling it and when removing it from
	 * the layout.
	 */
	protected int getDarkenerResId() {
		return R.id.include_darkener;
	}

	/**
	 * The order of the two steps matters because setDarkenerOn returns at once while forced. When
	 * locked, the flag is cleared first so that turning off can reach setDarkenerOn. When
	 * unlocked, the darkener is applied first and then locked. Example: forcing on shows the
	 * darkener and locks it, and a later false unlocks it and then hides it. The view's children
	 * are disabled while forced, through Utility.enableView.
	 */
	public void setForcedDarkener(boolean on) {
		Utility.enableView((ViewGroup) view, !on);
		if (forcedDarkener) {
			forcedDarkener = on;
			setDarkenerOn(on);
		} else {
			setDarkenerOn(on);
			forcedDarkener = on;
		}
	}

	/**
	 * The darkener is looked up again from getView() on every call, and the cached darkenerView is
	 * only updated here.
	 */
	public void setDarkenerOn(boolean on) {
		if (forcedDarkener) {
			XrmLogger.logger().e("Error, can't remove darkener, because it is locked!");
			return;
		}
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, view + ", " + this);
		if (getView() == null) {
			XrmLogger.logger().e("Error, couldn't find base view");
			return;
		}
		darkenerView = getView().findViewById(getDarkenerResId());
		if (darkenerView == null) {
			return;
		}

		// a visible darkener swallows touches
		darkenerView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return darkenerView != null && darkenerView.getVisibility() != View.GONE;
			}
		});

		if (darkenerView == null) {
			XrmLogger.logger().e("Error, couldn't find view: include_darkener");
			return;
		}

		if (on) {
			if (darkenerView.getVisibility() == View.VISIBLE) {
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "it is already on");
			} else {
				darkenerView.setVisibility(View.VISIBLE);
				// The fade-in animation from MemoryCache runs only when no fragment transition is
				// running; during a transition the darkener is just made fully opaque.
				if (!animating) {
					XrmLogger.logger().d(Configuration.LOGGING_ANIMATION, "start open animation");
					Compatibility.setAlpha(darkenerView, 1.0f);
					darkenerView.startAnimation(MemoryCache.getAnimation(MemoryCache.ANIMATION_DARKENER_IN));
				} else {
					Compatibility.setAlpha(darkenerView, 1.0f);
				}
			}
		} else {
			if (darkenerView.getVisibility() == View.GONE) {
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "it is already off");
			} else {
				// Visibility changes before the fade-out starts, so the view is already GONE for
				// hasDarkener and the touch listener.
				darkenerView.setVisibility(View.GONE);
				if (!animating) {
					XrmLogger.logger().d(Configuration.LOGGING_ANIMATION, "start close animation");
					darkenerView.startAnimation(MemoryCache.getAnimation(MemoryCache.ANIMATION_DARKENER_OUT));
				} else {
					Compatibility.setAlpha(darkenerView, 1.0f);
				}
			}
		}
	}

	/**
	 * Reports the state of the darkenerView cached by the last setDarkenerOn call, and returns
	 * false if that method never found one.
	 */
	protected boolean hasDarkener() {
		boolean darkenerOn = false;
		if (darkenerView != null) {
			if (darkenerView.getVisibility() == View.VISIBLE)
				darkenerOn = true;
		}
		return darkenerOn;
	}

	/**
	 * Needs view, which only exists between onCreateView and onDestroyView. The loader overlay is
	 * looked up once and cached. When it is already visible and turned on again, only its text is
	 * refreshed.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	protected void setLoaderOn(boolean on) {

		if (view == null) {
			XrmLogger.logger().e("view IS NULL");
			return;
		}
		XrmLogger.logger().d(Configuration.LOGGING_ANIMATION, "" + on);
		if (loaderView == null) {
			loaderView = view.findViewById(R.id.include_loader);
			if (loaderView == null) {
				XrmLogger.logger().e("Error, couldn't find view: include_loader");
				return;
			}
		}

		if (on) {
			if (loaderView.getVisibility() == View.VISIBLE) {
				TextView loaderTv = (TextView) loaderView.findViewById(R.id.textProgress);
				loaderTv.setText(getLoaderText());
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "it is already on");
			} else {
				loaderView.setVisibility(View.VISIBLE);
				TextView loaderTv = (TextView) loaderView.findViewById(R.id.textProgress);
				loaderTv.setText(getLoaderText());
				// During a transition the slide animation is skipped. On API 11 and later the view
				// is instead offset by its own height, downward when shown and upward when hidden.
				if (!animating) {
					XrmLogger.logger().d(Configuration.LOGGING_ANIMATION, "start open animation");
					loaderView.startAnimation(MemoryCache.getAnimation(MemoryCache.ANIMATION_LOADER_IN));
				} else {
					XrmLogger.logger().d(Configuration.LOGGING_ANIMATION, "animation skipped");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						loaderView.setTranslationY(loaderView.getHeight());
					}
				}
			}
		} else {
			if (loaderView.getVisibility() == View.GONE) {
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "it is already off");
			} else {
				loaderView.setVisibility(View.GONE);
				if (!animating) {
					XrmLogger.logger().d(Configuration.LOGGING_ANIMATION, "start close animation");
					loaderView.startAnimation(MemoryCache.getAnimation(MemoryCache.ANIMATION_LOADER_OUT));
				} else {
					XrmLogger.logger().d(Configuration.LOGGING_ANIMATION, "animation skipped");
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						loaderView.setTranslationY(-loaderView.getHeight());
					}
				}
			}
		}
	}

	/**
	 * Updates the text only while the overlay is visible, so an override of getLoaderText takes
	 * effect on the next call here or on the next setLoaderOn(true).
	 */
	protected void refreshLoaderText() {
		if (loaderView == null) {
			if (view == null) {
				XrmLogger.logger().e("Error, refreshLoaderText couldn't find view");
				return;
			}
			loaderView = view.findViewById(R.id.include_loader);
			if (loaderView == null) {
				XrmLogger.logger().e("Error, refreshLoaderText couldn't find view: include_loader");
				return;
			}
		}
		if (loaderView.getVisibility() == View.VISIBLE) {
			TextView loaderTv = (TextView) loaderView.findViewById(R.id.textProgress);
			loaderTv.setText(getLoaderText());
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Text refreshed");
		} else {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "loaderView is not visible");
		}
	}

	/**
	 * Overridable text shown in the loader overlay.
	 */
	protected String getLoaderText() {
		return getString(R.string.loading_data);
	}

	/**
	 * The darkener is switched first; while it is forced only the loader changes.
	 */
	public void setLoaderWithDarkenerOn(boolean on) {
		setDarkenerOn(on);
		setLoaderOn(on);
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	/**
	 * Bundles go into the message data and any other object into obj; with null content only the
	 * what code is sent. The message is handled on the handler's own thread.
	 */
	public void messageToUIThread(Handler handler, int messageID, Object messageContent) {
		Message message = Message.obtain();
		message.setTarget(handler);
		message.what = messageID;

		if (messageContent != null) {
			if (messageContent instanceof Bundle) {
				message.setData((Bundle) messageContent);
			} else {
				message.obj = messageContent;
			}
		}

		message.sendToTarget();
	}

	/**
	 * Static and shared: when animating ends, every subscribed fragment whose
	 * pendingCursorProcessing is set flushes its deferred cursors.
	 */
	public static void setAnimating(boolean animating) {
		FragmentBase.animating = animating;
		if (!animating) {
			animateLockSubscribtions.deliver();
		}
	}

	/**
	 * Does nothing while seriousErrorOccured is set. An error cursor goes to handleCursorError. A
	 * good cursor clears the connection error and is then either processed now or deferred. The
	 * timing is logged only when this runs on the thread named "main".
	 */
	protected void handleLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		long time = System.currentTimeMillis();

		if (!seriousErrorOccured) {
			if (hasErrorInCursor(cursor)) {
				handleCursorError(loader.getId(), cursor);
			} else {
				setConnectionError(false);
				// cursors of loaders below id 100 wait until the running animation has ended
				if (animating && loader.getId() < 100) {
					// Deferred cursors are processed later by processPendingCursor, which the
					// notifier triggers once setAnimating(false) is called.
					pendingCursors.put(loader.getId(), cursor);
					pendingCursorProcessing = true;
				} else {
					processCursor(loader.getId(), cursor);
				}

				if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
					XrmLogger.logger().d(Configuration.LOGGING_UI_TIME, "UI: " + (System.currentTimeMillis() - time) + " ms");
				}
			}
		}
	}

	/**
	 * A null or closed cursor counts as an error. An empty cursor counts as fine. A cursor whose
	 * first row has a non-null ERROR_CODE_COLUMN counts as an error.
	 */
	private boolean hasErrorInCursor(Cursor cursor) {
		boolean result = true;
		if (cursor != null && !cursor.isClosed()) {
			if (cursor.moveToFirst()) {
				String error = CursorUtility.getString(cursor, "ERROR_CODE_COLUMN");
				if (error != null) {
					return result;
				}
			}
			result = false;
		}
		return result;
	}

	/**
	 * The flag is set first so that cursors still arriving are ignored. Then the loaders are
	 * stopped, subclass adapters emptied, the connection error shown (which also hides the
	 * buttons), and the loader and darkener hidden. loaderId and cursor are unused here but
	 * available to overrides.
	 */
	protected void handleCursorError(int loaderId, Cursor cursor) {
		this.seriousErrorOccured = true;
		destroyRunningLoaders();
		clearAdapters();
		setConnectionError(true);
		setLoaderWithDarkenerOn(false);
	}

	/**
	 * Destroys each loader whose id is in the set; ids leave the set only in onLoadFinished.
	 */
	private void destroyRunningLoaders() {
		LoaderManager lm = getLoaderManager();
		for (int idToStop : runningLoaderIds)
			lm.destroyLoader(idToStop);
	}

	protected int runningLoaderCount() {
		return runningLoaderIds.size();
	}

	/**
	 * Subclass hook called when a cursor error is handled; it does nothing by default.
	 */
	protected void clearAdapters() {
	}

	/**
	 * Clearing the items as well makes later createNavigationBarRightCommand calls return null and
	 * getRightButtonDrawable return null.
	 */
	protected void hideButtons() {
		moreOverflowItems.clear();
		hideButton(rightImageButton);
		hideButton(rightButton);
		hideButton(overflowButton);
	}

	protected void hideButton(View button) {
		if (button != null) {
			button.setVisibility(View.GONE);
		}
	}

	/**
	 * Cursors are processed in HashMap iteration order, not in loader id order; the map and the
	 * flag are reset only after all of them have been handled.
	 */
	protected void processPendingCursor() {
		long time = System.currentTimeMillis();
		for (Map.Entry<Integer, Cursor> pendingCursor : pendingCursors.entrySet()) {
			processCursor(pendingCursor.getKey(), pendingCursor.getValue());
		}
		pendingCursors.clear();
		pendingCursorProcessing = false;

		if (Thread.currentThread().getName().equalsIgnoreCase("main")) {
			XrmLogger.logger().d(Configuration.LOGGING_UI_TIME, "UI: " + (System.currentTimeMillis() - time) + " ms");
		}
	}

	/**
	 * Main subclass hook: receives each good cursor with the id of the loader that produced it.
	 */
	protected void processCursor(int loaderID, Cursor cursor) {
	}

	/**
	 * Goes back only when the current layer position is above 0; on the first layer, or without a
	 * tab controller, it does nothing.
	 */
	public void closeFragment() {
		TabController tc = getParentTabController();
		if (tc != null) {
			if (tc.getCurrentLayerPosition() > 0) {
				tc.showPreviousLayer();
			}
		}
	}

	public void cleanUp() {

	}

	protected boolean isForcedDarkener() {
		return forcedDarkener;
	}

	public void showNoConnectionAlertDialog() {
		showAlertDialog(getString(R.string.no_network), getString(R.string.operation_couldnt_be_completed));
	}

	/**
	 * Returns whatever MessageDialog.show returns for this fragment's manager.
	 */
	public boolean showAlertDialog(String title, String message) {
		MessageDialog dialog = MessageDialog.createMessageOnlyDialog(title, message);
		return dialog.show(getFragmentManager());
	}

	/**
	 * The item is rebuilt from its gguid string and type name. The activity must be an XRMBrowser,
	 * or the cast throws ClassCastException.
	 */
	public void showReportDialog(String type, String itemgguid) {
		GwObject object = new GwObject(new Gguid(itemgguid), ObjectType.fromString(type));		
		new ReportGenerateProcess(new AndroidProcessResolver((XRMBrowser) getActivity()), object).execute();
	}
	
	public void showQuestionnaireDialog(GwObject linkTargetItem) {
		new QuestionnaireGenerateProcess(new AndroidProcessResolver((XRMBrowser) getActivity()), linkTargetItem).execute();
	}

	/**
	 * Any exception, including one from a null cursor, turns into the fixed error text instead of
	 * propagating.
	 */
	public String getServerVersion() {
		String version;

		try {
			Cursor cursor = contentResolver.query(ServerProvider.GET_SERVER_VERSION_URI, null, null, null, null);
			cursor.moveToFirst();
			version = CursorUtility.getString(cursor, "serverVersion");
		} catch (Exception e) {
			e.printStackTrace();
			version = "Get server version error";
		}
		return version;
	}

	/**
	 * Duration is stored in days as a fraction: the milliseconds are divided by 86,400,000. For
	 * example, a start of 0 and an end of 43,200,000 gives 0.5. It is written only when
	 * Utility.checkServerVersion with 13, 0, 8 returns true; otherwise values is left unchanged.
	 */
	public void putDuration(ContentValues values, long startTimestamp, long endTimestamp) {
		XrmLogger.logger().d("");
		if (Utility.checkServerVersion(getActivity(), 13, 0, 8)) {
			XrmLogger.logger().d("start: " + startTimestamp + " , end: " + endTimestamp);
			double duration = (endTimestamp - startTimestamp) / (24 * 60 * 60 * 1000.0);
			XrmLogger.logger().d("duration: " + duration);
			values.put(ProviderEntity.DURATION.name, duration);
		} else {
			XrmLogger.logger().d("Server version is too low to calculate duration");
		}

	}

	public void refreshCockpit() {
		navigationController.refreshCockpit();
	}

	/**
	 * Resetting isLongClick keeps the touch listener from also jumping home on a later release
	 * after a plain click.
	 */
	public Command createNavigationBarLeftCommand() {

		return new CommandWithEventLock(controller) {

			@Override
			public void executePreventBrowserEvent() {
				controller.hideKeyboard();
				isLongClick = false;
				closeFragment();
			}
		};
	}

	/**
	 * Returns null when long clicks are disabled. The home dialog opens only if
	 * controller.getEventLock(2) succeeds, and the lock is freed right after. The long click is
	 * always reported as consumed.
	 */
	public View.OnLongClickListener getNavigationBarLeftOnLongClickListener()
	{
		return enableLongClick ? new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View argView) {

				if (controller.getEventLock(2)) {
					isLongClick = true;
					dialog = new HomeDialogFragment();
					dialog.showDialog(controller, fragmentManager);
					controller.freeEventLock();
				}

				return true;
			}

		} : null;
	}

	/**
	 * When the finger lifts after a long click, it dismisses the home dialog, closes the drawer
	 * and shows home. It returns false so normal click handling still receives the event. Returns
	 * null when long clicks are disabled.
	 */
	public View.OnTouchListener getNavigationBarLeftOnTouchListener()
	{
		return enableLongClick ? new View.OnTouchListener() {
			@Override
			public boolean onTouch(View item, MotionEvent event) {
				XrmLogger.logger().e("islongclick:" + isLongClick);
				if (event.getAction() == MotionEvent.ACTION_UP && isLongClick) {
					dialog.dismiss();
					TabController tc = getParentTabController();
					tc.requestDrawerCloseWithAnimation();
					tc.showHome();
				}
				return false;
			}
		} : null;
	}

	/**
	 * Offline, it shows the no-network alert. Online, it acts only while active. getGwObjectType
	 * throws Defect by default, so subclasses that use this command must override it.
	 */
	public Command createNewButtonCommand() {

		return new CommandWithEventLock(controller) {

			@Override
			public void executePreventBrowserEvent() {
				if (!isOnline()) {
					showNoConnectionAlertDialog();
				} else {
					if (active) {
						TabController tabController = getParentTabController();
						getGwObjectType().doNewButtonCommand(tabController, context, null);
					}
				}
			}
		};
	}

	/**
	 * Opens a new-entity layer linked to linkTo when online and a tab controller exists; offline
	 * it shows the no-network alert.
	 */
	private Command createNewObjectCommand(final GwObject linkTo) {
		return new CommandWithEventLock(controller) {

			@Override
			public void executePreventBrowserEvent() {
				if (isOnline()) {
					TabController tc = getParentTabController();
					if (tc != null) {
						getNewEntityLayer(tc, linkTo).create().open();
					}
				} else {
					showNoConnectionAlertDialog();
				}
			}
		};
	}

	/**
	 * Throws Defect unless a subclass overrides canCreateNewEntity to return true; the layer uses
	 * this fragment's object type and the new-entity details fragment.
	 */
	protected Layer getNewEntityLayer(TabController tabController, final GwObject linkTo) {
		if (!canCreateNewEntity()) {
			throw new Defect();
		}
		return LayerBuilder.aNewLayer(tabController, context).with(getGwObjectType()).with(FragmentFactory.newEntityDetails()).linktTo(linkTo).name(FragmentFactory.newEntity()).build();
	}

	protected boolean canCreateNewEntity() {
		return false;
	}

	protected ObjectType getGwObjectType() {
		throw new Defect();
	}

	/**
	 * Final so that, after the subclass hook runs, buttons stay hidden while a serious error is
	 * shown, even if the hook made them visible.
	 */
	protected final void setEditMode(boolean editMode) {
		onSetEditMode(editMode);
		if (seriousErrorOccured) {
			hideButtons();
		}
	}

	public void refresh() {
	}

	/**
	 * Refreshes the layer's left panel only when the layer reports a left fragment.
	 */
	protected void refreshLeftFragment() {
		if (getLayer().getLeftFragment() != null) {
			getLayer().getLeftPanel().refresh();
		}
	}

	protected void showNoContactDialog() {
		showAlertDialog(getString(R.string.cant_access_dialog_title), getString(R.string.no_contact_for_this_user));
	}

	protected void onSetEditMode(@SuppressWarnings("unused") boolean editMode) {
	}

	public String getSimpleName() {
		return getClass().getSimpleName();
	}

	/**
	 * Uses the tab controller without a null check, so this needs a layer that has a tab
	 * controller.
	 */
	private String getUnderlayingLayerName() {
		return getParentTabController().getUnderlayingLayer().getLayerName();
	}

	public String getLeftButtonName() {
		return getUnderlayingLayerName();
	}

	/**
	 * The home icon is used only when the layer underneath is the home layer; null makes
	 * setupPhoneNavigationBar fall back to the text button with the underlying layer's name.
	 */
	public Drawable getLeftButtonDrawable() {
		Drawable drawable;
		if (getParentTabController().isUnderlayingLayerTheHome()) {
			drawable = resources.getDrawable(R.drawable.toolbar_home);
		} else {
			drawable = null;
		}
		return drawable;
	}

	public String getRightButtonName() {

		return null;
	}

	protected void populateMoreOverflow() {
		moreOverflowItems.clear();
	}

	/**
	 * Returns null when no layer is set, and in that case getLayer has already finished the
	 * activity.
	 */
	public String getFragmentTitle() {
		Layer current = getLayer();
		if (current != null) {
			return current.getLayerName();
		} else {
			return null;
		}
	}

	/**
	 * Example: "a/b" becomes "a#SE_PER#b"; every slash is replaced, and null passes through
	 * unchanged.
	 */
	public String searchSafeString(String search) {
		return search != null ? search.replace("/", "#SE_PER#") : null;
	}

	public boolean isEnableLongClick() {
		return enableLongClick;
	}

	/**
	 * Offers two choices in the select dialog: a new document memo layer, or a photo import with
	 * no link target.
	 */
	public void newDocument() {

		ArrayList<DialogListItem> dialogItems = new ArrayList<DialogListItem>();
		
		Command newMemoCommand = new CommandWithEventLock(controller) {

			@Override
			public void executePreventBrowserEvent() {
				TabController tabController = getParentTabController();
				LayerBuilder.aNewLayer(tabController, context).with(ObjectType.objectTypeDocument).with(FragmentFactory.newEntityDetails()).name(FragmentFactory.newEntity()).build().create().open();
			}
		};

		Command addPhotoCommand = new Command() {
			@Override
			public void execute() {
				startUploadPhoto();
			}
		};

		dialogItems.add(new DialogListItem(R.string.memo, R.drawable.toolbar_new_memo, newMemoCommand, MOREOVERFLOW_WEIGHT_MEMO));
		dialogItems.add(new DialogListItem(R.string.import_photo, R.drawable.toolbar_camera, addPhotoCommand, MOREOVERFLOW_WEIGHT_PHOTO));

		showBaseSelectDialog(dialogItems);
	}

	/**
	 * The dialog lists company first and person second, with weights 0 and 1; it is shown through
	 * showBaseSelectDialog.
	 */
	public void newContact() {

		FragmentTransaction ft = fragmentManager.beginTransaction();
		Fragment prev = fragmentManager.findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		ArrayList<DialogListItem> dialogItems = new ArrayList<DialogListItem>();
		
		dialogItems.add(new DialogListItem(R.string.new_contact_dialog_company, R.drawable.toolbar_new_company, createNewCompanyCommand(), 0));
		dialogItems.add(new DialogListItem(R.string.new_contact_dialog_person, R.drawable.toolbar_new_contact, createNewContactPersonCommand(), 1));
		showBaseSelectDialog(dialogItems);

	}

	/**
	 * Does nothing unless the browser is running and a tab controller exists; otherwise it opens a
	 * new address layer with the company details fragment.
	 */
	private Command createNewCompanyCommand() {
		return new Command() {

			@Override
			public void execute() {
				if (controller.isBrowserRunning()) {
					TabController tabController = getParentTabController();
					if (tabController != null) {
						LayerBuilder.aNewLayer(tabController, context).with(ObjectType.objectTypeAddress).with(FragmentFactory.addressNewCompanyDetails())
								.name(R.string.new_contact_dialog_company).build().create().open();
					}
				}
			}
		};
	}

	private Command createNewContactPersonCommand() {
		return new Command() {

			@Override
			public void execute() {
				if (controller.isBrowserRunning()) {
					TabController tabController = getParentTabController();
					if (tabController != null) {
						LayerBuilder.aNewLayer(tabController, context).with(ObjectType.objectTypeAddress).with(FragmentFactory.addressNewPersonDetails())
								.name(R.string.new_contact_dialog_person).build().create().open();
					}
				}
			}
		};
	}

	/**
	 * The activity must be an XRMBrowser for the process resolver; a null target, as passed by the
	 * no-argument overload, uploads without a link.
	 */
	protected void startUploadPhoto(GwObject linkTargetItem) {
		new PhotoUploadProcess(new AndroidProcessResolver((XRMBrowser) getActivity()), linkTargetItem).execute();
	}
	
	protected void startUploadPhoto() {
		startUploadPhoto(null);
	}

	@SuppressWarnings("unused")
	private void showImageCanNotCreatedDialog() {
		showAlertDialog(getString(R.string.error), getString(R.string.error_image_cannot_be_opened));
	}

	/**
	 * A file URI gives its path. A content URI gives the MediaStore DATA column of the first row.
	 * A null URI, another scheme, or an empty result gives "".
	 */
	protected String getPathFor(Uri uri) {

		String path = "";
		if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme.equals("file")) {
				path = uri.getPath();
			}
			if (scheme.equals("content")) {

				String[] imageColumns = { MediaStore.Images.Media.DATA };
				Cursor cursor = getActivity().getContentResolver().query(uri, imageColumns, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					path = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.DATA));
				}

				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return path;
	}

	/**
	 * For file URIs every ".jpg" in the last segment is removed, so "img.jpg" becomes "img";
	 * content URIs give the MediaStore TITLE of the first row.
	 */
	@SuppressWarnings("unused")
	private String getTitleFor(Uri uri) {
		String title = "";
		if (uri != null) {
			String scheme = uri.getScheme();
			if (scheme.equals("file")) {
				title = uri.getLastPathSegment();
				title = title.replace(".jpg", "");
			}
			if (scheme.equals("content")) {
				String[] imageColumns = { MediaStore.Images.Media.TITLE };
				Cursor cursor = getActivity().getContentResolver().query(uri, imageColumns, null, null, null);

				if (cursor != null && cursor.moveToFirst()) {
					title = cursor.getString(cursor.getColumnIndex(MediaStore.Images.Media.TITLE));
				}

				if (cursor != null) {
					cursor.close();
				}
			}
		}
		return title;
	}

	public DatabaseHelper getDatabaseHelper() {
		return databaseHelper;
	}

	public void setParent(@SuppressWarnings("unused") BaseEntityORM parent) {
	}

	public void setLinkTo(@SuppressWarnings("unused") GwObject linkTo) {
	}

	/**
	 * Restarting goes through onCreateLoader again, so the id is added back to the running set.
	 */
	protected void reloadLoader(int listID) {
		getLoaderManager().restartLoader(listID, null, this);
	}

	/**
	 * The id is recorded before the subclass builds the loader, so handleLoadFinished and
	 * destroyRunningLoaders know about it.
	 */
	@Override
	public final Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
		addToRunningLoaderIds(id);
		return handleCreateLoader(id, bundle);
	}
	
	private void addToRunningLoaderIds(int id){
		runningLoaderIds.add(id);
	}

	/**
	 * The default is a plain Loader that never loads anything; subclasses return their real
	 * loaders here.
	 */
	protected Loader<Cursor> handleCreateLoader(@SuppressWarnings("unused") int id, @SuppressWarnings("unused") Bundle bundle) {		
		return new Loader<Cursor>(context);
	}

	/**
	 * Example: with loaders 1 and 2 running, finishing 1 leaves one running and any error flag
	 * stays set; finishing 2 empties the set and clears the flag, so the next round of loads is
	 * processed again.
	 */
	@Override
	public final void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {
		removeToRunningLoaderIds(cursorLoader.getId());		
		handleLoadFinished(cursorLoader, cursor);
		if(runningLoaderCount() == 0){
			seriousErrorOccured = false;
		}
	}
	
	private void removeToRunningLoaderIds(int id){
		runningLoaderIds.remove(id);
	}

	@Override
	public void onLoaderReset(@SuppressWarnings("unused") Loader<Cursor> cursorLoader) {
		// Do nothing.
	}

	/**
	 * With no items there is no command. With one item, that item runs directly; it is looked up
	 * when the command executes. With more items, the select dialog opens.
	 */
	public Command createNavigationBarRightCommand() {

		if (moreOverflowItems.size() == 0) {
			return null;
		} else if (moreOverflowItems.size() == 1) {
			return new Command() {

				@Override
				public void execute() {
					moreOverflowItems.get(0).execute();
				}
			};
		} else {

			return createMoreOverflowCommand();
		}
	}

	/**
	 * Returns true and takes the lock when it is free, and false when it is already taken; callers
	 * must call freeButtonLock after a true result.
	 */
	protected boolean getButtonLock() {
		boolean result = true;
		if (!buttonPressed) {
			XrmLogger.logger().w("Cant get button lock!");
			buttonPressed = true;
		} else {
			result = false;
		}

		return result;
	}

	public void freeButtonLock() {
		buttonPressed = false;
	}

	/**
	 * The lock only guards the synchronous show call and is freed as soon as it returns.
	 */
	public Command createMoreOverflowCommand() {

		return new Command() {

			@Override
			public void execute() {
				if (getButtonLock()) {
					showMoreOverflowDialog();
					freeButtonLock();
				}
			}
		};
	}

	/**
	 * The dialog is kept in moreOverflowDialog so subclasses can reach it after it is shown.
	 */
	protected void showMoreOverflowDialog() {
		moreOverflowDialog = createBaseSelectDialog(moreOverflowItems);
		moreOverflowDialog.show(getFragmentManager());
	}

	protected void showBaseSelectDialog(ArrayList<DialogListItem> items) {
		ListDialog dialog = createBaseSelectDialog(items);
		dialog.show(getFragmentManager());
	}

	/**
	 * Every select dialog shares the same title and closes itself once an item is chosen.
	 */
	private ListDialog createBaseSelectDialog(ArrayList<DialogListItem> items) {
		ListDialog dialog = new ListDialog();
		dialog.setTitle(getString(R.string.base_select_dialog_title));
		dialog.dismissOnSelect();
		dialog.setContent(items);
		return dialog;
	}

	/**
	 * Items are rebuilt first so the counts are current. On phones the button is always hidden.
	 * With one item the button shows that item's icon and runs it directly; with more, it shows
	 * the generic overflow icon and opens the dialog.
	 */
	protected void initButtons(View layout) {

		populateMoreOverflow();
		XrmLogger.logger().i("moreOverflowItems.size() " + moreOverflowItems.size());
		overflowButton = (ImageButton) layout.findViewById(R.id.btnOverflow);
		if (overflowButton != null) {
			if (isPhone) {
				overflowButton.setVisibility(View.GONE);
			} else if (moreOverflowItems.size() == 0) {
				overflowButton.setVisibility(View.GONE);
				overflowButton.setOnClickListener(null);
			} else if (moreOverflowItems.size() == 1) {
				overflowButton.setVisibility(View.VISIBLE);
				View.OnClickListener listener = new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						moreOverflowItems.get(0).execute();
					}
				};
				overflowButton.setOnClickListener(listener);
				overflowButton.setImageDrawable(moreOverflowItems.get(0).getIcon());
			} else {
				overflowButton.setVisibility(View.VISIBLE);
				overflowButton.setOnClickListener(new CommandWrapperClickListener(createMoreOverflowCommand()));
				overflowButton.setImageResource(R.drawable.toolbar_moreoverflow);
			}
		}
	}

	/**
	 * Mirrors the item counts used in createNavigationBarRightCommand; an IllegalStateException
	 * while getting the drawable yields null.
	 */
	public Drawable getRightButtonDrawable() {
		Drawable drawable;
		try {
			if (moreOverflowItems.size() == 0) {
				drawable = null;
			} else if (moreOverflowItems.size() == 1) {
				drawable = moreOverflowItems.get(0).getIcon();
			} else {
				drawable = resources.getDrawable(R.drawable.toolbar_moreoverflow);
			}
		} catch (IllegalStateException e) {
			e.printStackTrace();
			drawable = null;
		}

		return drawable;
	}

	/**
	 * A null container throws Defect. The inflated base layout is kept in view, which the overlay
	 * helpers rely on. It gets the swipe listener, and the darkener is removed from it when
	 * removeDarkenerFromLayout was called earlier.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		XrmLogger.logger().d("");

		if (container == null) {
			throw new Defect();
		}

		View view = inflater.inflate(R.layout.fragment_base, container, false);
		this.view = view;

		SwipeGestureListener gestureListener = new SwipeGestureListener(getActivity());
		view.setOnTouchListener(gestureListener);
		removeDarkenerFrom(view);

		return view;
	}

	/**
	 * Without a custom animation (nextAnim 0) it returns null. Otherwise an entering fragment
	 * first makes its frameId container visible. The start and end of the animation set and clear
	 * the shared animating flag, and the end releases deferred cursors.
	 */
	@Override
	public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
		AnimationSet animSet = null;

		XrmLogger.logger().d("transit: " + transit + " needToHide: " + enter + " nextAnim: " + nextAnim);

		if (nextAnim == 0) {
		} else {
			if (enter) {
				getActivity().findViewById(frameId).setVisibility(View.VISIBLE);
			}

			animSet = new AnimationSet(false);
			Animation anim = AnimationUtils.loadAnimation(context, nextAnim);

			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					setAnimating(true);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					setAnimating(false);
				}
			});

			animSet.addAnimation(anim);
		}

		return animSet;
	}

	/**
	 * Needs a created view. Overflow items are rebuilt first so the right button matches them, and
	 * each side prefers its icon button over its text button. A NullPointerException from a
	 * missing button view is caught and logged, which can leave the bar only partly set up.
	 */
	public void setupPhoneNavigationBar() {
		if (view == null) {
			XrmLogger.logger().e("view IS NULL!");
			return;
		}
		view.findViewById(R.id.include_navigation_bar).setVisibility(View.VISIBLE);
		leftImageButton = (ImageButton) view.findViewById(R.id.left_image_button);
		rightImageButton = (ImageButton) view.findViewById(R.id.right_image_button);
		leftButton = (Button) view.findViewById(R.id.left_button);
		rightButton = (Button) view.findViewById(R.id.right_button);
		navigationTitle = (TextView) view.findViewById(R.id.header_title);
		populateMoreOverflow();
		try{ 
			if (getLeftButtonDrawable() != null) {
				leftImageButton.setImageDrawable(getLeftButtonDrawable());
				leftImageButton.setVisibility(View.VISIBLE);
				leftButton.setVisibility(View.GONE);
			} else {
	
				if (leftImageButton != null) {
					leftImageButton.setVisibility(View.GONE);
				}
	
				if (getLeftButtonName() != null) {
					leftButton.setText(getLeftButtonName());
					leftButton.setVisibility(View.VISIBLE);
				} else {
					if (leftButton != null) {
						leftButton.setVisibility(View.GONE);
					}
				}
			}
			if (getFragmentTitle() != null) {
				navigationTitle.setText(getFragmentTitle());
			}
			if (getRightButtonDrawable() != null) {
				rightImageButton.setImageDrawable(getRightButtonDrawable());
				rightImageButton.setVisibility(View.VISIBLE);
				rightButton.setVisibility(View.GONE);
			} else {
				if (rightImageButton != null) {
					rightImageButton.setVisibility(View.GONE);
				}
	
				if (rightButton != null) {
					if (getRightButtonName() != null) {
						rightButton.setText(getRightButtonName());
						rightButton.setVisibility(View.VISIBLE);
					} else {
						rightButton.setVisibility(View.GONE);
					}
				}
			}
			if (leftImageButton.getVisibility() == View.VISIBLE) {
				leftImageButton.setOnClickListener(new CommandWrapperClickListener(createNavigationBarLeftCommand()));
				leftImageButton.setOnLongClickListener(getNavigationBarLeftOnLongClickListener());
				leftImageButton.setOnTouchListener(getNavigationBarLeftOnTouchListener());
			}
			if (leftButton.getVisibility() == View.VISIBLE) {
				leftButton.setOnClickListener(new CommandWrapperClickListener(createNavigationBarLeftCommand()));
				leftButton.setOnLongClickListener(getNavigationBarLeftOnLongClickListener());
				leftButton.setOnTouchListener(getNavigationBarLeftOnTouchListener());
			}
	
			// With no right command, both right buttons become INVISIBLE rather than GONE, so they
			// keep their space in the bar.
			if (createNavigationBarRightCommand() == null) {
				rightImageButton.setVisibility(View.INVISIBLE);
				rightButton.setVisibility(View.INVISIBLE);
			}
	
			if (rightImageButton.getVisibility() == View.VISIBLE) {
				rightImageButton.setOnClickListener(new CommandWrapperClickListener(createNavigationBarRightCommand()));
			}
			if (rightButton.getVisibility() == View.VISIBLE) {
				rightButton.setOnClickListener(new CommandWrapperClickListener(createNavigationBarRightCommand()));
			}
		}catch(NullPointerException e){
			XrmLogger.logger().e("", e);
		}
	}

	/**
	 * Detects horizontal flings on the base view: a left swipe opens the drawer, and a right swipe
	 * closes it only while it is open.
	 */
	public class SwipeGestureListener extends GestureDetector.SimpleOnGestureListener implements View.OnTouchListener {

		/**
		 * Minimum horizontal travel in pixels, and minimum horizontal fling speed in pixels per
		 * second.
		 */
		static final int SWIPE_X_MIN_DISTANCE = 120;
		static final int SWIPE_THRESHOLD_VELOCITY = 200;
		GestureDetector gDetector;
		Context context;

		public SwipeGestureListener() {
			super();
		}

		public SwipeGestureListener(Context context) {
			this(context, null);
		}

		/**
		 * When no detector is given, one is created with this listener as its callback.
		 */
		public SwipeGestureListener(Context context, GestureDetector gDetector) {
			if (gDetector == null)
				gDetector = new GestureDetector(context, this);

			this.context = context;
			this.gDetector = gDetector;
		}

		/**
		 * Example: start x 400, end x 250, vertical change 30, velocityX -900. That gives 150 >
		 * 120, 900 > 200 and 150 > 30, so the drawer opens. Any exception, such as a null tab
		 * controller or layer, is swallowed, and the result of the superclass fling is returned.
		 */
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			try {
				if ((e1.getX() - e2.getX() > SWIPE_X_MIN_DISTANCE) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
						&& ((e1.getX() - e2.getX()) > Math.abs((e1.getY() - e2.getY())))) {
					getParentTabController().requestDrawerOpenWithAnimation();
				} else if (getLayer().isDrawerOpened() && (e2.getX() - e1.getX() > SWIPE_X_MIN_DISTANCE) && (Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
						&& ((e2.getX() - e1.getX()) > Math.abs((e1.getY() - e2.getY())))) {
					getParentTabController().requestDrawerCloseWithAnimation();
				}
			} catch (Exception e) {
				// nothing
			}
			return super.onFling(e1, e2, velocityX, velocityY);
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Every touch is fed to the detector, and its result decides whether the touch is
			// consumed.
			return gDetector.onTouchEvent(event);
		}

		public GestureDetector getDetector() {
			return gDetector;
		}
	}

	/**
	 * Hooks for subclasses to store and restore state when their layer is rebuilt; both do nothing
	 * here.
	 */
	public void onSaveForRebuild(@SuppressWarnings("unused") Bundle saveDataForRebuild) {
	}

	public void onRestoreAtRebuild(@SuppressWarnings("unused") Bundle saveDataForRebuild) {
	}

	public void tellRecreated(boolean recreated) {
		this.recreatedFromLayer = recreated;
	}

	/**
	 * id = 100000 × tab id + 1000 × layer position + controller unique id. For example, tab 2,
	 * position 3 and unique id 45 give 203045. The parts stay apart only while the unique id is
	 * below 1000 and the position below 100. Without a tab controller the result is 0.
	 */
	protected int generateId() {
		TabController tc = getParentTabController();
		int id;
		if (tc != null) {
			int layerPosition = tc.getCurrentLayerPosition();
			id = 100000 * tc.getId() + 1000 * layerPosition + controller.getUniqueId();
		} else {
			id = 0;
		}
		return id;
	}
	
    /**
     * The new appointment starts at the given epoch millisecond time and uses defaultInterval,
     * with the given participants preset.
     */
    protected void openNewAppointmentLayer(TabController tabController, Context context, ArrayList<ParticipantData> participants, long time, TimeInterval defaultInterval) {      
        LayerBuilder.aNewLayer(tabController, context).with(ObjectType.objectTypeAppointment).with(FragmentFactory.appointmentNewDetails(new Date(time), participants, defaultInterval)).name(FragmentFactory.newEntity()).build().create().open();
    }
    
    /**
     * Passes time 0 together with the appointment details' default interval.
     */
    protected void openNewAppointmentLayer(TabController tabController, Context context, ArrayList<ParticipantData> participants) {
    	openNewAppointmentLayer(tabController, context, participants, 0, AppointmentDetailsFragment.DEFAULT_INTERVAL);
    }
    
	/**
	 * Returns null for null input; otherwise each participant's gguid is wrapped in a new Gguid,
	 * in the same order.
	 */
	private static ArrayList<Gguid> convertGguidsFromParticipants(ArrayList<ParticipantData> participants) {
    	ArrayList<Gguid> participantGguids;
    	
    	if (participants == null) {
    		participantGguids = null;
    	} else {
    		participantGguids = new ArrayList<Gguid>();
    		for (ParticipantData pd : participants) {
    			participantGguids.add(new Gguid(pd.getGguid()));
    		}
    	}
    	
    	return participantGguids;
	}

	/**
	 * Returns the tab controller's top layer, which can differ from any given fragment's own
	 * layer.
	 */
	public static Layer theTopLayerOf(TabController tabController) {
        return tabController.getTopLayer();
    }

    /**
     * Besides returning the fragment's layer, this sets the static
     * FragmentFactory.gwObjectTypeForFragmentFactory to that layer's object type, so later factory
     * calls see it.
     */
    public static Layer layerOf(FragmentBase fragment) {
        FragmentFactory.gwObjectTypeForFragmentFactory = fragment.getLayer().getObjectType();
        return fragment.getLayer();
    }

	/**
	 * Must be called before onCreateView; it has no effect on a view that already exists.
	 */
	public void removeDarkenerFromLayout() {
		removeDarkenerFromLayout = true;
	}
	
	/**
	 * Treats the base view as a ViewGroup and removes the darkener from it, so later setDarkenerOn
	 * calls find no darkener and return early.
	 */
	protected void removeDarkenerFrom(View view) {
		if (removeDarkenerFromLayout) {
			View darkenerView = view.findViewById(getDarkenerResId());
			((ViewGroup) view).removeView(darkenerView);
		}
	}

	/**
	 * Fragment arguments take precedence over the passed bundle, and a new empty Bundle is used
	 * when both are missing.
	 */
	protected Bundle getOnCreateBundle(Bundle bundle) {
		if (getArguments() != null) {
			bundle = getArguments();
		} else if (bundle == null) {
			bundle = new Bundle();
		}
		return bundle;
	}

	/**
	 * Adds the subscriber to the static notifier that setAnimating(false) delivers to.
	 */
	public static void subscribeToLicenseChecking(Notifiable subscriber) {
		animateLockSubscribtions.subscribe(subscriber);
	}

	/**
	 * Removes the subscriber from the same static notifier, so it receives no further
	 * end-of-animation deliveries.
	 */
	public static void unsubscribeToLicenseChecking(Notifiable subscriber) {
		animateLockSubscribtions.unsubscribe(subscriber);
	}

	/**
	 * Returns -1 unless a subclass overrides it.
	 */
	public int getTabIconResourceId() {
		return -1;
	}

	public int getFragmentCount() {
		return 1;
	}

	public ArrayList<String> getFilter() {
		return null;
	}

	/**
	 * True for any non-zero precision on the field.
	 */
	protected boolean getPrecision(Field field) {
		return field.getPrecision() != 0;
	}

	public void setQuestionnaireLoaderText(@SuppressWarnings("unused") boolean b) {
	}

	public void setLoaderText(@SuppressWarnings("unused") String string) {
	}

	public void setLoaderTextToDefault() {
	}
    
    /**
     * Does nothing when there is no tab controller, and in that case getParentTabController has
     * already finished the activity.
     */
    protected void saveToPreviousLayer(SaveToLayerCommand<?> command) {
        TabController tabController = getParentTabController();
        if (tabController != null) {
            tabController.saveToPreviousLayer(command);
        }
    }

    /**
     * Same null handling as saveToPreviousLayer, but the command is applied to every layer of the
     * tab controller.
     */
    protected void saveToAllLayers(SaveToLayerCommand<?> command) {
        TabController tabController = getParentTabController();
        if (tabController != null) {
            tabController.saveToAllLayers(command);
        }
    }

	public void scrollTo(int datePosition) {
		
	}

	public boolean isInEditMode() {
		return false;
	}

	public void cancelEditMode() {
	}
}
