/*
 * Provides the shared frame for the app's dialogs, inflated from fragment_dialog_base: a title,
 * accept, cancel, clear and calendar buttons, and a content area, along with injected app
 * services. Subclasses call super.onCreateView first, add their own view to the content area and
 * wire buttons through the setters, each of which also makes its button visible. Showing registers
 * the dialog with FlexibleDialog as the foreground dialog, and dismissing or destroying the view
 * unregisters it. showDialog adds checks against showing while the activity is hidden or while a
 * fragment with the same tag exists.
 */
package de.fentaro.gwx5.fragment.dialog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.NavigationController;
import de.fentaro.gwx5.fragment.dialog.flexible.FlexibleDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;
import de.fentaro.gwx5.provider.DatabaseHelper;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.util.log.XrmLogger;

import roboguice.fragment.RoboDialogFragment;
import roboguice.inject.InjectExtra;

public abstract class DialogFragmentBase extends RoboDialogFragment {
	/**
	 * Tag that showDialog uses to find an instance already shown; subclasses set it when they
	 * create the fragment.
	 */
	private String fragmentTag;
	@InjectExtra("IS_PHONE")
	protected boolean isPhone;

	@Inject
	protected Resources resources;
	@Inject
	protected NavigationController navigationController;
	@Inject
	protected FragmentManager fragmentManager;
	@Inject
	protected Context context;
	@Inject
	protected ContentResolver contentResolver;
	@Inject
	protected Entities entities;
	@Inject
	protected DatabaseHelper databaseHelper;
	@Inject
	protected Controller controller;
	/**
	 * Taken from the singleton when the fragment is constructed rather than injected.
	 */
	protected ServerCalls serverCalls = ServerCalls.getInstance();

	public String getFragmentTag() {
		return fragmentTag;
	}

	public void setFragmentTag(String fragmentTag) {
		this.fragmentTag = fragmentTag;
	}

	protected TextView dialogTitle;
	protected ImageButton dialogAccept;
	protected ImageButton dialogCancel;
	protected ImageButton dialogClear;
	protected ImageButton dialogCalendar;
	protected FrameLayout dialogContent;

	public void setDialogTitle(String dialogTitle) {
		this.dialogTitle.setText(dialogTitle);
	}

	public void setDialogTitle(int dialogTitleRes) {
		dialogTitle.setText(dialogTitleRes);
	}

	public String getDialogTitle() {
		return (String) dialogTitle.getText();
	}

	public void setAcceptIconResource(int resId) {
		dialogAccept.setImageResource(resId);
	}

	/**
	 * The button setters work only between onCreateView and onDestroyView, since the button fields
	 * are null outside that span.
	 */
	public void setAcceptOnClickListener(OnClickListener listener) {
		dialogAccept.setVisibility(View.VISIBLE);
		dialogAccept.setOnClickListener(listener);
	}

	public void setCancelOnClickListener(OnClickListener listener) {
		dialogCancel.setVisibility(View.VISIBLE);
		dialogCancel.setOnClickListener(listener);
	}

	/**
	 * Default cancel behaviour: dismiss only, with no callback.
	 */
	public void setCancelOnClickListener() {
		dialogCancel.setVisibility(View.VISIBLE);
		dialogCancel.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dismiss();
			}
		});
	}

	public void setClearOnClickListener(OnClickListener listener) {
		dialogClear.setVisibility(View.VISIBLE);
		dialogClear.setOnClickListener(listener);
	}

	/**
	 * A null listener hides the calendar button instead of clearing its handler.
	 */
	public void setCalendarOnClickListener(OnClickListener listener) {
		if (listener != null) {
			dialogCalendar.setVisibility(View.VISIBLE);
			dialogCalendar.setOnClickListener(listener);
		} else {
			dialogCalendar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The platform title is turned off because the layout has its own title view; a subclass
		// may call setStyle again after this to change the theme.
		setStyle(STYLE_NO_TITLE, R.style.DialogHoloLight);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		View v = inflater.inflate(R.layout.fragment_dialog_base, container,
				false);

		dialogTitle = (TextView) v.findViewById(R.id.dialogTitle_tv);

		dialogAccept = (ImageButton) v.findViewById(R.id.dialogAccept_btn);
		dialogCancel = (ImageButton) v.findViewById(R.id.dialogCancel_btn);
		dialogClear = (ImageButton) v.findViewById(R.id.dialogClear_btn);
		dialogCalendar = (ImageButton) v.findViewById(R.id.dialogCalendar_btn);
		dialogContent = (FrameLayout) v.findViewById(R.id.dialogContent_fl);

		return v;
	}

	/**
	 * Shows nothing and logs a warning when the activity is not visible. Nothing is shown either
	 * when a fragment already exists under fragmentTag, so repeated calls do not stack the same
	 * dialog. The transaction goes on the back stack, so back removes the dialog.
	 */
	public void showDialog(Controller controller,
			FragmentManager fragmentManager) {
		XRMBrowser activity = (XRMBrowser) getActivity();
		if (!XRMBrowser.isActivityVisible()) {
			XrmLogger.logger().w("Prevent dialog show()");
		} else {
			FragmentTransaction fragmentTransaction = fragmentManager
					.beginTransaction();
			Fragment prev = fragmentManager.findFragmentByTag(fragmentTag);
			if (prev == null) {
				fragmentTransaction.addToBackStack(null);
				show(fragmentTransaction, fragmentTag);
			}
		}
	}

	@Override
	public void show(FragmentManager manager, String tag) {
		// Both show overloads register the dialog before showing it, so showDialog's transaction
		// path is covered as well.
		FlexibleDialog.registerForegroundDialog(this);
		super.show(manager, tag);
	}

	@Override
	public int show(FragmentTransaction transaction, String tag) {
		FlexibleDialog.registerForegroundDialog(this);
		return super.show(transaction, tag);
	}

	public void showAlertDialog(String title, String message) {
		MessageDialog dialog = MessageDialog.createMessageOnlyDialog(title,
				message);
		dialog.show(getFragmentManager());
	}

	@Override
	public void onDestroyView() {
		// Unregisters before the view is torn down, then drops the view references so the fragment
		// does not keep the old views alive.
		FlexibleDialog.unregisterForegroundDialog(this);
		super.onDestroyView();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,
				getFragmentTag());

		dialogTitle = null;
		dialogAccept = null;
		dialogCancel = null;
		dialogClear = null;
		dialogCalendar = null;
		dialogContent = null;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Unregistering happens on dismiss as well as in onDestroyView, whichever runs first.
		FlexibleDialog.unregisterForegroundDialog(this);
		super.onDismiss(dialog);
	}
}
