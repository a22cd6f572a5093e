/*
 * Shows a grid of applications from a DashboardAdapter and starts the tapped app in the parent tab
 * controller. The highlighted app id comes from newInstance or from the rebuild bundle, and it
 * reaches the adapter only on tablets, since phones pass -1. A permission subscriber registered in
 * onCreate and removed in onDestroy rebuilds the adapter while the grid view exists. The right
 * navigation button logs out.
 */
package de.fentaro.gwx5.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.adapter.DashboardAdapter;
import de.fentaro.gwx5.application.Application;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.wrapper.EventLockWrapperCommand;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.notifier.Notifiable;
import de.fentaro.gwx5.util.log.XrmLogger;

import roboguice.inject.InjectView;

public class DashboardFragment extends FragmentBase {

	private static final String ONSAVE_APPID_FORHIGHTLIGHT = "appIdForHighlight";

	@Inject
	private SmartDesignProduct smartDesignProduct;

	@InjectView(R.id.dashboard_gridview)
	protected GridView gridview;
	private DashboardAdapter mAdapter;
	
	/**
	 * Starts at the default app id until newInstance or onRestoreAtRebuild replaces it, and is
	 * overwritten by each tap on the grid.
	 */
	private int appIdForHighlight = SmartDesignProduct.getDefaultAppId();

	/**
	 * The id is kept only in a field, not in fragment arguments.
	 */
	public static DashboardFragment newInstance(int appIdForHighlight) {
		DashboardFragment newFragment = new DashboardFragment();
		newFragment.appIdForHighlight = appIdForHighlight;
		newFragment.setActive(true);
		return newFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		smartDesignProduct.subscribeToPermissionChecking(licenseSubscriber);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		View v = inflater.inflate(R.layout.fragment_dashboard, container, false);

		// noinspection ConstantConditions
		View header = v.findViewById(R.id.dashboard_header);
		if (isPhone) {
			header.setVisibility(View.GONE);
			setupPhoneNavigationBar();
		}

		// Phones pass -1 instead of the highlight id; the header is also hidden on phones above.
		mAdapter = new DashboardAdapter(getActivity(), smartDesignProduct, isPhone ? -1 : appIdForHighlight);

		// noinspection ConstantConditions
		((TextView) v.findViewById(R.id.textFragmentName)).setText(R.string.dashboard);
		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// On tablets the columns are fixed at 100 dp converted to pixels, so a density of 2.0
		// gives 200 px.
		if (!isPhone)
			gridview.setColumnWidth((int) (100 * resources.getDisplayMetrics().density));

		gridview.setAdapter(mAdapter);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Taps are ignored when the event lock can't be taken, and both return paths after
				// taking it free it again.
				if (!controller.getEventLock(2))
					return;

				// The item id doubles as the app id. appIdForHighlight is updated even when the
				// tapped app is already selected, in which case nothing is started.
				int appId = (int) id;
				appIdForHighlight = appId;
				if (notAlreadySelected(appId)) {
					TabController tabController = getParentTabController();
					if (tabController == null) {
						controller.freeEventLock();
						return;
					}
					Application app = (Application) parent.getItemAtPosition(position);
					app.startAppRunnerCommand(tabController, context);
					// On tablets the adapter's selection moves to the tapped app, except for app
					// id 2.
					if (!isPhone && appId != 2)
						mAdapter.setSelectedAppId(appId);

				}
				controller.freeEventLock();
			}

		});
	}

	/**
	 * Compares against the adapter's selection, not against appIdForHighlight, which the click
	 * handler has just overwritten.
	 */
	private boolean notAlreadySelected(int selectedAppId) {
		return mAdapter.getSelectedAppId() != selectedAppId;
	}

	private Notifiable licenseSubscriber = new Notifiable() {

		@Override
		public void deliver() {
			// Delivery can arrive before a view exists or after onDestroyView has nulled gridview;
			// in either case it returns, and the next onCreateView builds a fresh adapter.
			if (getActivity() == null || contentResolver == null || gridview == null)
				return;
			mAdapter = new DashboardAdapter(getActivity(), smartDesignProduct, isPhone ? -1 : appIdForHighlight);
			gridview.setAdapter(mAdapter);
		}

	};

	/**
	 * Marks the browser as stopping before asking the current activity, cast to XRMBrowser, to log
	 * out; the whole command is wrapped with the controller's event lock.
	 */
	private Command createLogoutCommand() {
		return new EventLockWrapperCommand(new Command() {

			@Override
			public void execute() {
				XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "LOGOUT PRESSED");
				controller.setBrowserStopping();

				Activity activity = controller.getCurrentActivity();
				((XRMBrowser) activity).logout();
			}

		}, controller);
	}

	@Override
	public Command createNavigationBarRightCommand() {
		return createLogoutCommand();
	}

	@Override
	public String getLeftButtonName() {
		return null;
	}

	@Override
	public String getRightButtonName() {
		return getString(R.string.logout);
	}

	@Override
	protected Layer getNewEntityLayer(TabController tabController, GwObject linkTo) {
		throw new Defect();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());

		// Nulling the grid makes licenseSubscriber skip its work until a new view is created.
		gridview = null;

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		smartDesignProduct.unsubscribeToPermissionChecking(licenseSubscriber);
	}

	/*
	 * PHONE SAVE
	 */

	@Override
	public void onSaveForRebuild(Bundle saveDataForRebuild) {
		super.onSaveForRebuild(saveDataForRebuild);
		// Saves the adapter's selection rather than appIdForHighlight, and saves nothing if no
		// view was ever built.
		if (mAdapter != null)
			saveDataForRebuild.putInt(ONSAVE_APPID_FORHIGHTLIGHT, mAdapter.getSelectedAppId());
	}
	

	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		super.onRestoreAtRebuild(saveDataForRebuild);
		// An absent key leaves the current highlight id unchanged.
		if (saveDataForRebuild.containsKey(ONSAVE_APPID_FORHIGHTLIGHT))
			appIdForHighlight =saveDataForRebuild.getInt(ONSAVE_APPID_FORHIGHTLIGHT);
	}
	
	private XRMBrowser getXrmBrowser() {
		Activity a = this.getActivity();
		if (a != null && a instanceof XRMBrowser) {
			a = (XRMBrowser) a;
		} else {
			a = null;
		}

		return (XRMBrowser) a;
	}

}
