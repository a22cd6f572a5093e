/*
 * Shows the records of one object type for a fixed array of ids, loaded in the background from a
 * local cache or from the network, and opens the details of a clicked record. newInstance sets the
 * fields directly, and onActivityCreated attaches the adapter and starts the first load once per
 * instance. GbtAsyncTask runs the query off the main thread and hands back a QueryResult: its
 * cursor is swapped into the adapter, or its exception code is kept in errorCode and shown as an
 * error state. errorCode, selectedGGUID and openFromGbt are saved and restored across rebuilds, so
 * a later cache load shows a stored error again instead of querying.
 */
package de.fentaro.gwx5.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.CategoryCursorAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.OtherObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GbtListFragment extends FragmentBase implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Id of the highlighted record. It is handed to the adapter as text, replaced on click in the
	 * master role, and saved under "selectedGguid".
	 */
	private Gguid selectedGGUID;

	private Gguid[] gguids;
	private ObjectType objectType;
	/**
	 * True for the master pane. It picks the narrow layout, makes clicks reload details in the
	 * same layer, and suppresses the not-exists dialog.
	 */
	private boolean leftFragment;
	/**
	 * Forces the first load to use the network even in the master role. It is cleared after that
	 * load.
	 */
	private boolean openFromGbt;
	/**
	 * onActivityCreated can run again for the same instance, so this flag keeps the initial load
	 * from repeating on each view rebuild.
	 */
	private boolean initialized;

	private CategoryCursorAdapter adapter;
	/**
	 * Error code of the last failed query. While it is set, startLoadFromCache shows the error
	 * again instead of querying.
	 */
	private String errorCode;

	/**
	 * Fields are assigned directly rather than through an arguments Bundle. State that must
	 * survive a rebuild therefore goes through onSaveForRebuild. The fragment is marked active
	 * here so clicks are handled from the start.
	 */
	public static GbtListFragment newInstance(Gguid[] gguids, ObjectType objectType, Gguid selectedGgguid, boolean isMaster, boolean openedFromGbt) {
		GbtListFragment newFragment = new GbtListFragment();

		newFragment.gguids = gguids;
		newFragment.objectType = objectType;
		newFragment.selectedGGUID = selectedGgguid;
		newFragment.leftFragment = isMaster;
		newFragment.openFromGbt = openedFromGbt;
		newFragment.setActive(true);

		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		if (savedInstanceState != null) {
			XrmLogger.logger().d("Saved instance state is not null");
		}

		View innerView = inflater.inflate(leftFragment ? R.layout.layout_list_narrow_search : R.layout.layout_list_wide_search, container, false);

		// Both branches hide the search row. A phone gets a navigation bar, while other devices
		// set the title text in the header.
		if (isPhone) {
			innerView.findViewById(R.id.header);

			innerView.findViewById(R.id.search_rl).setVisibility(View.GONE);
			innerView.findViewById(R.id.search_placeholder).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		} else {
			innerView.findViewById(R.id.search_rl).setVisibility(View.GONE);
			innerView.findViewById(R.id.search_placeholder).setVisibility(View.GONE);
			TextView tv = (TextView) innerView.findViewById(R.id.textFragmentName);

			tv.setText(createGbtFragmentTitle(context, objectType));
		}

		ViewGroup fragmentContent = (ViewGroup) view.findViewById(R.id.fragmentContent);
		fragmentContent.addView(innerView);
		return view;
	}

	/**
	 * OtherObjectType supplies its own text, and every other type uses its plural name resource.
	 * Either text is inserted into the list caption format string.
	 */
	public static String createGbtFragmentTitle(Context context, ObjectType objectType) {
		String objectTypeText;
		if (objectType instanceof OtherObjectType) {
			objectTypeText = objectType.asText;
		} else {
			objectTypeText = context.getString(objectType.getNamePluralResourceId());
		}
		return context.getString(R.string.gbt_file_opening_list_caption, objectTypeText);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		String selectedGGUIDString = selectedGGUID != null ? selectedGGUID.idAsText : null;
		// The adapter starts with no cursor, and GbtAsyncTask swaps the rows in. The selected id
		// is null when nothing is selected.
		adapter = new CategoryCursorAdapter(selectedGGUIDString, context, null, objectType);

		ListView list = (ListView) getView().findViewById(R.id.list);
		list.setOnItemClickListener(this);
		list.setAdapter(adapter);
		list.setVisibility(View.VISIBLE);

		if (!initialized) {
			// Master or layer-recreated fragments read the cache unless opened from gbt, and all
			// others query the network. For example, a master opened with openFromGbt true loads
			// from the network.
			if ((leftFragment || recreatedFromLayer) && !openFromGbt) {
				startLoadFromCache();
			} else {
				startLoad();
			}
			// Cleared so that a saved rebuild state records false and a rebuilt fragment reads the
			// cache.
			openFromGbt = false;
			initialized = true;
		}
	}

	@Override
	public void refresh() {
		// A refresh never queries the network. It either reads the cache or re-shows a stored
		// error.
		startLoadFromCache();
	}

	private void startLoad() {
		GbtAsyncTask task = new GbtAsyncTask();
		// The argument false selects the network query. The darkener stays on until onPostExecute
		// turns it off.
		task.execute(false);
		setLoaderWithDarkenerOn(true);
	}

	private void startLoadFromCache() {

		// A stored "bad-request" code maps to the record-not-exists state, and any other code maps
		// to a connection error.
		if (Utility.isNotEmpty(errorCode)) {
			if (errorCode.equals("bad-request")) {
				setDataRecordNotExistsError(true);
			} else {
				setConnectionError(true);
			}
		} else {
			GbtAsyncTask task = new GbtAsyncTask();
			task.execute(true);
			setLoaderWithDarkenerOn(true);
		}
	}

	/**
	 * @return the short fields of the object type, with the GGUID field first if it was missing
	 */
	private List<DatabaseField> getFieldNamesShortWithIdAndGguid() {
		// Arrays.asList returns a fixed-size list, so a new list is built instead of inserting
		// into it. For example, fields [NAME, CITY] become [GGUID, NAME, CITY].
		List<DatabaseField> shortDatabaseFields = Arrays.asList(objectType.getFieldsShort());
		if (!shortDatabaseFields.contains(BaseDetailsEntity.GGUID)) {
			List<DatabaseField> shortFieldsTemp = new ArrayList<DatabaseField>();
			shortFieldsTemp.add(0, BaseDetailsEntity.GGUID);
			shortFieldsTemp.addAll(shortDatabaseFields);
			shortDatabaseFields = shortFieldsTemp;
		}
		return shortDatabaseFields;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Returns at once if the controller's event lock cannot be taken. Every later exit frees
		// the lock so it is not left held.
		if (!controller.getEventLock(2)) {
			return;
		}

		if (!active) {
			XrmLogger.logger().e("onItemClick - event not handled because the fragment is not active");
			controller.freeEventLock();
			return;
		}

		TabController tabController = getParentTabController();
		if (tabController == null) {
			controller.freeEventLock();
			return;
		}
		controller.hideKeyboard();
		// getItem returns the adapter's cursor moved to the clicked row, and the id is read from
		// its GGUID column.
		Cursor cur = (Cursor) adapter.getItem(position);
		Gguid selectedGGUID = new Gguid(CursorUtility.getString(cur, BaseCategoryEntity.GGUID.name));
		// In the master role the list stays and the selection is highlighted. In the detail role a
		// new layer opens.
		if (leftFragment) {
			this.selectedGGUID = selectedGGUID;
			adapter.setSelectedGGUID(selectedGGUID.idAsText);
			replaceDetailsFragment(tabController, selectedGGUID);
		} else {
			openDetailsOnNewLayer(tabController, selectedGGUID);
		}
		controller.freeEventLock();
	}

	private void replaceDetailsFragment(TabController tabController, Gguid gguid) {
		this.selectedGGUID = gguid;
		adapter.setSelectedGGUID(gguid.idAsText);
		// Reloads the details and dossier fragments of the layer that holds this fragment, using
		// the new id.
		layerOf(this)
				.reload(FragmentFactory.details(gguid))
				.reload(FragmentFactory.dossier(gguid));

	}

	private void openDetailsOnNewLayer(TabController tabController, Gguid gguid) {
		// The new layer holds details, a list built from the same ids with the clicked one
		// selected, and the dossier.
		LayerBuilder
				.aNewLayer(tabController, context)
				.with(objectType)
				.with(FragmentFactory.details(gguid))
				.with(FragmentFactory.listFromGguids(gguids, gguid))
				.with(FragmentFactory.dossier(gguid))
				.build()
				.create()
				.open();
	}

	@Override
	public void onSaveForRebuild(Bundle saveDataForRebuild) {
		super.onSaveForRebuild(saveDataForRebuild);
		// These keys must match the ones read in onRestoreAtRebuild.
		saveDataForRebuild.putSerializable("selectedGguid", selectedGGUID);
		saveDataForRebuild.putBoolean("openedFromGbt", openFromGbt);
		saveDataForRebuild.putString("errorCode", errorCode);
	}

	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		super.onRestoreAtRebuild(saveDataForRebuild);
		if (saveDataForRebuild.containsKey("selectedGguid")) {
			selectedGGUID = (Gguid) saveDataForRebuild.getSerializable("selectedGguid");
		}
		// openFromGbt defaults to false when the key is absent, and errorCode becomes null when
		// none was saved.
		openFromGbt = saveDataForRebuild.getBoolean("openedFromGbt", false);
		errorCode = saveDataForRebuild.getString("errorCode");
	}

	@Override
	public int getTabIconResourceId() {
		return objectType.getIconResourceId();
	}

	private class GbtAsyncTask extends AsyncTask<Boolean, Void, QueryResult> {

		@Override
		protected QueryResult doInBackground(Boolean... params) {
			// Exactly one Boolean is expected: true for a cache query and false for a network
			// query.
			if (params.length != 1) {
				// Dear developer, you forgot something
				throw new Defect();
			}
			boolean cached = params[0];

			QueryResult result = new QueryResult();

			// Only ServerException is caught. It is carried back to the main thread in the result
			// instead of being thrown.
			try {
				if (cached) {
					result.cursor = Entities.getInstance().gbtItem.queryListCache(objectType, gguids, getFieldNamesShortWithIdAndGguid(), context);
				} else {
					result.cursor = Entities.getInstance().gbtItem.queryListNet(objectType, gguids, getFieldNamesShortWithIdAndGguid(), context);
				}
			} catch (ServerException e) {
				result.exception = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(QueryResult result) {
			// On failure the adapter keeps its previous cursor and rows.
			if (result.exception != null) {

				errorCode = result.exception.getErrorCode();
				if (result.exception.getErrorCode().equals("bad-request")) {
					setDataRecordNotExistsError(true);
					if (!leftFragment) {
						showNotExistsDialog();
					}
				} else {
					setConnectionError(true);
				}
			} else {
				// swapCursor returns the cursor the adapter used before. It is closed here because
				// nothing else still refers to it.
				Cursor oldCursor = adapter.swapCursor(result.cursor);
				if (oldCursor != null) {
					oldCursor.close();
				}
				adapter.notifyDataSetChanged();
				scrollToSelectedItem();
			}
			// The darkener is turned off on both the success and the error path.
			setLoaderWithDarkenerOn(false);
		}

		protected void scrollToSelectedItem() {
			// The view can be gone if it was destroyed while the query was running.
			if (getView() != null) {
				final ListView list = (ListView) GbtListFragment.this.getView().findViewById(R.id.list);

				if (list != null) {
					// Posted so it runs after the list has laid out the new rows. The half-height
					// offset places the selected row near the middle: with a height of 800 its top
					// sits at 400 px.
					list.post(new Runnable() {
						@Override
						public void run() {
							list.setSelectionFromTop(adapter.getSelectedPosition(), list.getHeight() / 2);
						}
					});
				}
			}
		}
	}

	/**
	 * A non-null exception means the query failed. Otherwise cursor holds the rows.
	 */
	private class QueryResult {
		Cursor cursor = null;
		ServerException exception = null;
	}

}
