/*
 * Shows the entries of one object type as a list with a search field, switching between two data
 * sources. With no search expression the list shows a merged adapter made of a "last opened"
 * section and a categories section. With an expression it shows a paged search adapter instead.
 * Loaders drive everything: startInitialLoaders starts the last-opened loader (or the cached
 * search), and processCursor chains the categories loader from the last-opened result. Clicks
 * either reload panels of the current layer or open a new layer, depending on panel count. The
 * search expression, selected view id and position survive a rebuild through a Bundle.
 */
package de.fentaro.gwx5.fragment.categories;

import static de.fentaro.gwx5.Configuration.LOGGING_EVENT_HANDLING;
import static de.fentaro.gwx5.Configuration.LOGGING_FRAGMENTS_DATA_FLOW;
import static de.fentaro.gwx5.Configuration.LOGGING_LIFECYCLE_CALLBACKS;
import static de.fentaro.gwx5.dsl.layer.builder.FragmentFactory.categories;
import static de.fentaro.gwx5.dsl.layer.builder.FragmentFactory.category;
import static de.fentaro.gwx5.dsl.layer.builder.FragmentFactory.details;
import static de.fentaro.gwx5.dsl.layer.builder.FragmentFactory.dossier;
import static de.fentaro.gwx5.dsl.layer.builder.LayerBuilder.aNewLayer;
import static de.fentaro.gwx5.util.Utility.isEmpty;
import static de.fentaro.gwx5.util.Utility.isNotEmpty;

import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.UserProfile;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.CategoriesCursorAdapter;
import de.fentaro.gwx5.adapter.CategoryCursorAdapter;
import de.fentaro.gwx5.adapter.CursorAdapterBase;
import de.fentaro.gwx5.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx5.adapter.LazyLoaderListener;
import de.fentaro.gwx5.adapter.MergeAdapter;
import de.fentaro.gwx5.adapter.SectionTitleAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.layer.SaveToLayerCommand;
import de.fentaro.gwx5.notifier.Notifiable;
import de.fentaro.gwx5.provider.entity.Dossier;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx5.util.OrderedIntegerUniqueIdGenerator;
import de.fentaro.gwx5.util.SpecialOnClickListener;
import de.fentaro.gwx5.util.UniqueIdGenerator;
import de.fentaro.gwx5.util.log.XrmLogger;

import roboguice.inject.InjectView;

/**
 * Also receives list item clicks, page requests from the lazy-loading search adapter, and
 * hint-text notifications through deliver.
 */
public class BaseCategoriesFragment extends FragmentBase implements OnItemClickListener, LazyLoaderListener, Notifiable {

	// Section ids within the merge adapter
	static private final UniqueIdGenerator uniqueIds = new OrderedIntegerUniqueIdGenerator();

	/**
	 * Keys for the sections inside mergeAdapter; each section has a title adapter and a data
	 * adapter stored under its own pair of ids via replaceAdapter.
	 */
	private static final Integer LASTFIVE_TITLE_POSITION = uniqueIds.next(); 
	private static final Integer LASTFIVE_DATA_POSITION = uniqueIds.next(); 

	private static final Integer CATEGORIES_TITLE_POSITION = uniqueIds.next();
	private static final Integer CATEGORIES_DATA_POSITION = uniqueIds.next();

	private static final Integer DOSSIER_CATEGORIES_TITLE_POSITION = uniqueIds.next();
	private static final Integer DOSSIER_CATEGORIES_DATA_POSITION = uniqueIds.next();

	/**
	 * Projection used by both category loaders; createFakeCursor supplies only four of these
	 * columns.
	 */
	private static final String[] SELECT_COLUMNS = {BaseColumns._ID, BaseCategoryEntity.VIEWID.name, BaseCategoryEntity.VIEWNAME.name, BaseCategoryEntity.VIEWTYPE.name, BaseCategoryEntity.VIEWURI.name, BaseCategoryEntity.PUBLICVIEW.name, BaseCategoryEntity.DELETABLE.name, BaseCategoryEntity.SYSTEMDEFAULT.name, BaseCategoryEntity.SERVER_SORT_ORDER.name};
	@InjectView(R.id.header_search_btn) protected ImageButton searchBtn;
	protected ImageButton clearBtn;
	protected EditText search;

	/**
	 * Reset in onCreate and set once the initial loaders start, so a recreated view of the same
	 * instance does not restart them.
	 */
	private boolean initialized;
	protected ListView list;
	/**
	 * Holds search results (server or cached) and is put on the list only when a non-empty
	 * expression has results.
	 */
	private CategoryCursorAdapter searchAdapter;

	/**
	 * Set by requestPageLoad and cleared in processCursor, so only the next search delivery is
	 * treated as an extra page.
	 */
	private boolean newPageRequested;
	private boolean leftFragment;
	public String hintText = "";
	public String searchExp = "";
	public String viewID = null;
	/**
	 * Page number sent as the third selection argument of the server search; every new search
	 * resets it to 1.
	 */
	private int visiblePage = 1;
	private MergeAdapter mergeAdapter = new MergeAdapter();
	/**
	 * A value of -1 disables the scroll-to-selection step at the end of processCursor.
	 */
	public int selectedPosition =-1;
	private String selectedItem;
	private GguidOrAll selectedViewID;
	/**
	 * When true, no initial loaders run and clearing the search does not reload the last-opened
	 * section.
	 */
	public boolean hasToEmpty = false;
	/**
	 * Single "all records" row shown in place of an empty category result; closed in onDestroy.
	 */
	private Cursor fakeCategoryCursor;
	@InjectView(R.id.btnNew) protected ImageButton newBtn;
	@Inject private UserProfile userProfile;

	/**
	 * Sets the object type first, then stores selection and search state and marks the fragment
	 * active.
	 */
	public static BaseCategoriesFragment newInstance(boolean leftFragment, GguidOrAll selectedViewId, String hintText, String searchExp, String selectedGGUID, int selectedPosition, ObjectType gwObjectType) {
		BaseCategoriesFragment newFragment;
		newFragment = new BaseCategoriesFragment();
		newFragment.gwObjectType=gwObjectType;
		newFragment.initFragment(leftFragment, selectedViewId, hintText, searchExp, selectedGGUID, selectedPosition);
		return newFragment;
	}

	/**
	 * When hasToEmpty is false, initFragment is skipped, so leftFragment stays false and setActive
	 * is not called here.
	 */
	public static BaseCategoriesFragment newInstance(boolean leftFragment, boolean hasToEmpty, ObjectType gwObjectType) {
		BaseCategoriesFragment newFragment;
		newFragment = new BaseCategoriesFragment();
		newFragment.gwObjectType=gwObjectType;
		if (hasToEmpty) 
			newFragment.initFragment(leftFragment, hasToEmpty);
		return newFragment;
	}
	

	/**
	 * selectedGGUID is kept in selectedItem, which onCreateView uses as a fallback selection and
	 * processCursor uses to choose the cached categories loader.
	 */
	protected void initFragment(boolean leftFragment,GguidOrAll selectedViewId,String hintText, String searchExp, String selectedGGUID, int selectedPosition) {
		XrmLogger.logger().d(LOGGING_FRAGMENTS_DATA_FLOW, "selectedViewId:"+selectedViewId);
		this.leftFragment = leftFragment;
		selectedViewID = selectedViewId;
		this.hintText = hintText;
		this.searchExp = searchExp;
		selectedItem = selectedGGUID;
		this.selectedPosition = selectedPosition;
		setActive(true);
	}

	protected void initFragment(boolean leftFragment,boolean hasToEmpty) {
		XrmLogger.logger().d(LOGGING_FRAGMENTS_DATA_FLOW, "hasToEmpty:"+hasToEmpty);
		this.leftFragment = leftFragment;
		this.hasToEmpty = hasToEmpty;
		setActive(true);
	}
	
	/**
	 * Restarts loading from page 1 with the current search expression.
	 */
	@Override
	public void refresh() {
		startInitialLoaders();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		XrmLogger.logger().d(LOGGING_LIFECYCLE_CALLBACKS, "");
		initialized = false;

		// Needs gwObjectType to be set already, as both factories do, because getDetailsEntity
		// dereferences it.
		fakeCategoryCursor = createFakeCursor();
		
		XrmLogger.logger().d(LOGGING_FRAGMENTS_DATA_FLOW,"left:"+leftFragment+" selected viewID:"+selectedViewID+" search expression:"+searchExp);		
	}

	/**
	 * The category, search and last-five entities all come from the object type's details entity.
	 */
	private BaseCategoryEntity getCategoryEntity() {
		return getDetailsEntity().getCategoryForDetails();
	}
	
	private BaseSearchEntity getSearchEntity() {
		return getDetailsEntity().getSearchForDetails();
	}
	
	private BaseLastFiveEntity getLastFiveEntity() {
		return getDetailsEntity().getLastFiveForDetails();
	}
	
	@Override
	public View onCreateView(android.view.LayoutInflater inflater, android.view.ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		XrmLogger.logger().d(LOGGING_LIFECYCLE_CALLBACKS, "");
		
		View v = inflater.inflate(R.layout.layout_list_wide_search, container, false);
		// On phones the search widgets sit in the header and the in-layout search row is hidden.
		// On tablets the in-layout widgets are used, together with the new button and the title
		// text.
		if (isPhone) {
			View header = v.findViewById(R.id.header);
			search = (EditText) header.findViewById(R.id.header_search);
			searchBtn = (ImageButton) header.findViewById(R.id.header_search_btn);
			clearBtn = (ImageButton) header.findViewById(R.id.header_clear_btn);
			search.setVisibility(View.VISIBLE);
			searchBtn.setVisibility(View.VISIBLE);
			clearBtn.setVisibility(View.VISIBLE);
			
			v.findViewById(R.id.search_rl).setVisibility(View.GONE);
			v.findViewById(R.id.search_placeholder).setVisibility(View.GONE);
			if (isPhone)
				setupPhoneNavigationBar();
		} else {
			search = (EditText) v.findViewById(R.id.search);
			searchBtn = (ImageButton) v.findViewById(R.id.search_btn);
			clearBtn = (ImageButton) v.findViewById(R.id.clear_btn);
			newBtn = (ImageButton) v.findViewById(R.id.btnNew);
			TextView tv = (TextView) v.findViewById(R.id.textFragmentName);

			// The new button is shown only if the object type allows creating an entity for this
			// controller.
			if (canCreateNewEntity()) {
				newBtn.setVisibility(View.VISIBLE);
				newBtn.setOnClickListener(new CommandWrapperClickListener(createNewButtonCommand()));
			}
			else
				newBtn.setVisibility(View.GONE);
			tv.setText(getFragmentTitle());
		}
		// Must run after search has been assigned above, since it sets the hint on that field.
		updateSearchField();
		list = (ListView) v.findViewById(R.id.list);
		list.setOnItemClickListener(this);
		searchAdapter = instantiateCategoryAdapter();
		searchAdapter.setLazyLoaderListener(this);
		// Without an explicit view id, the selected GGUID passed to the factory becomes the
		// selection.
		if (selectedViewID == null) 
			selectedViewID = GguidOrAll.fromString(selectedItem);
		// The same selection is highlighted in both adapters, whichever one ends up on the list.
		if (selectedViewID != null) {
			mergeAdapter.setSelectedGGUID(selectedViewID.idAsText());
			searchAdapter.setSelectedGGUID(selectedViewID.idAsText());
		}
		list.setAdapter(mergeAdapter);
		list.setVisibility(View.VISIBLE);
		// Restores the expression, for example after onRestoreAtRebuild set searchExp.
		search.setText(searchExp);
		

		// Loads only once per instance, and never for a fragment created to stay empty.
		if (!initialized && !hasToEmpty) {
			startInitialLoaders();
			initialized=true;
		}

		// Enter or Search on key-down runs doSearch only if the controller grants the event lock,
		// which is freed right after. Returning false lets the field still process the key.
		search.setOnKeyListener(new OnKeyListener() {
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// If the event is a key-down event on the "enter" or "search" button
				if (event.getAction() == KeyEvent.ACTION_DOWN) 
					switch (keyCode) {
					case KeyEvent.KEYCODE_ENTER: 
					case KeyEvent.KEYCODE_SEARCH:
						if (controller.getEventLock(2)) {
							doSearch();
							controller.freeEventLock();
						}
						break;
					default:
						break;
					}
				return false; // To indicate the event has not been consumed
			}

		});

		searchBtn.setOnClickListener(new SpecialOnClickListener(){
			@Override
			public void onClickPreventBrowserEventAnd(View v) {
				doSearch();
			}
		});
		clearBtn.setOnClickListener(new SpecialOnClickListener(){
			@Override
			public void onClickPreventBrowserEventAnd(View v) {
				clearSearch();
			}
		});
		setNoDataFound(false);
		// Lets deliver update the hint; onDestroyView removes this subscription.
		userProfile.hintTextSubscribtions.subscribe(this);
		
		// The inflated list layout is placed inside the fragmentContent container of the base
		// view.
		ViewGroup fragmentContent = (ViewGroup) view.findViewById(R.id.fragmentContent);
		fragmentContent.addView(v);
		return view;
	}

	/**
	 * A blank hint leaves the field's current hint unchanged.
	 */
	protected void updateSearchField() {
		if (isNotEmpty(hintText)) {
			search.setHint(hintText);
		}
	}

	@Override
	protected void clearAdapters() {
		this.mergeAdapter.clear();
		this.searchAdapter.swapCursor(null);
		this.searchAdapter.notifyDataSetChanged();
	}

	@Override
	protected void hideButtons() {
		super.hideButtons();
		hideButton(newBtn);
		hideButton(searchBtn);
		hideButton(clearBtn);
	}

	/**
	 * Resets paging, then picks the first loader. For example, an empty searchExp starts
	 * LOADER_ID_LAST_FIVE, whose result then chains the categories loader, while "smith" starts
	 * the cached search. restartLoader discards any earlier result for that id.
	 */
	private void startInitialLoaders() {
		visiblePage=1;
		searchAdapter.setLoaded(false);
		searchAdapter.unsetLoadedPages();
		setLoaderOn(true);
		if (isEmpty(searchExp)) 
			getLoaderManager().restartLoader(Constants.LOADER_ID_LAST_FIVE, null, this);
		else
			getLoaderManager().restartLoader(Constants.LOADER_ID_CACHED_SEARCH, null, this);
	} 

	

	/**
	 * Reads the expression from the field. A left fragment shares it with all layers of the tab,
	 * and with no tab controller the method stops before touching the list.
	 */
	public void doSearch() {
		setNoDataFound(false);
		visiblePage=1;
		searchAdapter.setLoaded(false);
		searchAdapter.unsetLoadedPages();
		controller.hideKeyboard();
		searchExp = search.getText().toString();
		if (leftFragment) {
			TabController tc = getParentTabController();
			if (tc==null) return;
			tc.saveToAllLayers(new SaveToLayerCommand<String>(ONSAVE_SEARCHEXP,searchExp));
		}

		selectedPosition = 0;

		// An empty search just restores the standard view
		if (searchExp.equals("")) { 
			list.setAdapter(mergeAdapter);
			return;
		}
		// Destroying the cached-search loader keeps it from delivering into searchAdapter
		// alongside the server search started next.
		getLoaderManager().destroyLoader(Constants.LOADER_ID_CACHED_SEARCH);
		getLoaderManager().restartLoader(Constants.LOADER_ID_SEARCH, null, this);
		setLoaderWithDarkenerOn(true);
	}

	/**
	 * Sets the expression from outside, without hiding the keyboard or showing the darkener. An
	 * empty value returns to the merged list, and initLoader reuses existing last-opened data
	 * instead of reloading. A non-empty value resets paging and restarts the server search.
	 */
	public void updateSearchExp(String exp) {
		setNoDataFound(false);
		XrmLogger.logger().d(LOGGING_FRAGMENTS_DATA_FLOW, "updateSearchExp: " + exp);
		if (exp==null || exp.equals("")) {
			searchExp="";
			search.setText(searchExp);
			list.setAdapter(mergeAdapter);
			if (!hasToEmpty) {
				getLoaderManager().initLoader(Constants.LOADER_ID_LAST_FIVE, null, this);
			}

		} else {
			searchExp=exp;
			search.setText(searchExp);
			visiblePage=1;
			searchAdapter.setLoaded(false);
			searchAdapter.unsetLoadedPages();
			getLoaderManager().destroyLoader(Constants.LOADER_ID_CACHED_SEARCH);
			getLoaderManager().restartLoader(Constants.LOADER_ID_SEARCH, null, this);
		}
	}

	/**
	 * Goes through updateSearchExp(""), then a left fragment that is not meant to stay empty
	 * stores the empty expression in all layers of its tab.
	 */
	public void clearSearch() {
		setNoDataFound(false);
		controller.hideKeyboard();
		updateSearchExp("");
		if (leftFragment) {
			if (!hasToEmpty) {
				TabController tc = getParentTabController();
				if (tc==null) return;
				tc.saveToAllLayers(new SaveToLayerCommand<String>(ONSAVE_SEARCHEXP,searchExp));
			}
		}
	}

	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		XrmLogger.logger().d(LOGGING_LIFECYCLE_CALLBACKS, "");
		
		CursorLoader cursorLoader = null;
		switch (id) {
		case Constants.LOADER_ID_CATEGORIES: // categories from the server
			cursorLoader = new CursorLoader(getActivity(), getCategoryEntity().getContentUri(), SELECT_COLUMNS, null, null, Dossier.SERVER_SORT_ORDER.name+" ASC");
			break;
		case Constants.LOADER_ID_CACHED_CATEGORIES: // categories from the cache
			cursorLoader = new CursorLoader(getActivity(), getCategoryEntity().getContentUriCache(), SELECT_COLUMNS, null, null, Dossier.SERVER_SORT_ORDER.name+" ASC");
			break;
		case Constants.LOADER_ID_SEARCH: // search on the server
			cursorLoader = new CursorLoader(getActivity(), 
					Uri.withAppendedPath(getSearchEntity().getContentUri(), searchSafeString(searchExp)), 
					null, 
					BaseSearchEntity.SEARCHEXPRESSION.name+" = ?", 
					new String[] {searchExp, "_gs", visiblePage+""}, 
					getListOrder());
			break;
		case Constants.LOADER_ID_CACHED_SEARCH: // search in the cache
			cursorLoader = new CursorLoader(getActivity(), 
					Uri.withAppendedPath(getSearchEntity().getContentUriCache(), searchSafeString(searchExp)), 
					null, 
					BaseSearchEntity.SEARCHEXPRESSION.name+" = ?", 
					new String[] {searchExp}, 
					getListOrder());
			break;
		// Last-opened entries are filtered by the session host and session GGUID for the calling
		// process id, newest first.
		case Constants.LOADER_ID_LAST_FIVE: // last opened entries
			cursorLoader =  new CursorLoader(getActivity(),
					getLastFiveEntity().getContentUri(),
					null,
					BaseLastFiveEntity.SESSION_HOST.name+" = ? AND "+BaseLastFiveEntity.SESSION_GGUID.name+" = ?",
					new String[] {serverCalls.getSessionHostWithoutProtocol(android.os.Binder.getCallingPid()),serverCalls.getSessionGGUIDAsText(android.os.Binder.getCallingPid())},
					BaseLastFiveEntity.SESSION_TIMESTAMP.name +" DESC");
			break;
		default:
			break;
		}

		return cursorLoader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		boolean scrollTo = true;
		setConnectionError(false);
		if (loaderID != Constants.LOADER_ID_LAST_FIVE) setLoaderWithDarkenerOn(false);
		XrmLogger.logger().d(LOGGING_FRAGMENTS_DATA_FLOW,"Id:"+loaderID+" cursor row count:"+cursor.getCount()+ " thread:"+Thread.currentThread().getName());
		logCursorData(cursor);
		switch (loaderID) {

		case Constants.LOADER_ID_SEARCH:
		case Constants.LOADER_ID_CACHED_SEARCH:
			// The "no data" state is shown only for a non-empty expression with zero rows.
			int count = cursor.getCount();
			setNoDataFound(isNotEmpty(searchExp) && count == 0);
			// For an extra page the list keeps its scroll position, and the adapter compares the
			// row count to decide whether more pages remain.
			if (newPageRequested) {
				scrollTo = false;
				searchAdapter.checkAndSetIfLoaded(count);
				newPageRequested = false;

			}

			searchAdapter.swapCursor(cursor);

			// The list switches to search results only while an expression is set, so a result
			// arriving after the search was cleared stays off screen.
			if (searchExp != null && !searchExp.equals("") && (list.getAdapter() != searchAdapter))
				list.setAdapter(searchAdapter);

			break;
		case Constants.LOADER_ID_CATEGORIES:
		case Constants.LOADER_ID_CACHED_CATEGORIES:
			// An empty category result shows the single fake "all records" row instead, so the
			// section is never empty.
			Cursor cursorToShow = cursor.getCount() == 0? fakeCategoryCursor : cursor;
			setNoDataFound(false);
			// A new adapter is built on every delivery and replaces the previous one under the
			// same section ids.
			CursorAdapterBase adapter = new CategoriesCursorAdapter(null, context, null, gwObjectType);
			adapter.swapCursor(cursorToShow);

			mergeAdapter.replaceAdapter(
					CATEGORIES_TITLE_POSITION, 
					new SectionTitleAdapter(context, getString(R.string.categories)));
			mergeAdapter.replaceAdapter(CATEGORIES_DATA_POSITION, adapter);
			mergeAdapter.notifyDataSetChanged();
			break;
		case Constants.LOADER_ID_LAST_FIVE:
			// The section is added only when rows exist; an empty result leaves any earlier
			// section in place.
			boolean hasResult = (cursor.getCount() > 0);
			if (hasResult) {
				setDarkenerOn(false);
				CursorAdapterBase adapter2 = instantiateCategoryAdapter();
				adapter2.swapCursor(cursor);
				mergeAdapter.replaceAdapter(
						LASTFIVE_TITLE_POSITION, 
						new SectionTitleAdapter(context, getString(R.string.last_opened)));
				mergeAdapter.replaceAdapter(LASTFIVE_DATA_POSITION, adapter2);
				mergeAdapter.notifyDataSetChanged();
			}
			// With no selection and no rebuild from a layer the categories come from the server;
			// otherwise from the cache. initLoader keeps a running categories loader from being
			// restarted by repeated deliveries.
			if (selectedViewID==null && selectedItem==null && !recreatedFromLayer) 
				getLoaderManager().initLoader(Constants.LOADER_ID_CATEGORIES, null,this);
			else
				getLoaderManager().initLoader(Constants.LOADER_ID_CACHED_CATEGORIES, null,this);
			break;
		default:
			break;

		}
		
		// On everything but the setup done by the last opened loader, we scroll
		if (loaderID != Constants.LOADER_ID_LAST_FIVE && selectedPosition != -1 && scrollTo) 
			list.post(new Runnable() {
				public void run() { 
					if (list != null)
						list.setSelectionFromTop(selectedPosition, list.getHeight() / 2);
					}
			});
	}


	/**
	 * Builds a one-row cursor with id 1, the upper-cased data object type as view type, "_all" as
	 * view id and the localized all-records name as view name.
	 */
	private Cursor createFakeCursor() {
		String[] columns = {
				BaseColumns._ID,
				BaseCategoryEntity.VIEWTYPE.name,
				BaseCategoryEntity.VIEWID.name,
				BaseCategoryEntity.VIEWNAME.name
		};
		
		String[] fakeCursorValues = new String[] {
				"1", // row index
				getDetailsEntity().getDataObjectType().toUpperCase(), // view type
				"_all", // view GGUID
				getString(R.string.all_records) // view name
		};
		
		MatrixCursor allItemsCursor = new MatrixCursor(columns);
		allItemsCursor.addRow(fakeCursorValues);
		
		return allItemsCursor;
	}
	
	/**
	 * A reset of any section loader clears the whole merged list. The search adapter drops its
	 * cursor on every reset.
	 */
	@Override 
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(LOGGING_LIFECYCLE_CALLBACKS, "");
		if (loader.getId() == Constants.LOADER_ID_LAST_FIVE || loader.getId() == Constants.LOADER_ID_CATEGORIES || loader.getId() == Constants.LOADER_ID_CACHED_CATEGORIES) {
			mergeAdapter.clear();
			mergeAdapter.notifyDataSetChanged();
		}
		searchAdapter.swapCursor(null);
	}

	/**
	 * Ignored while the darkener is shown or the event lock is held, and the lock is freed on
	 * every path after it is taken. Search rows and merged view type 0 open details, view type 1
	 * opens a category. Only search clicks pass searchAdapter, so the selection highlight lands in
	 * the adapter that was clicked.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (!hasDarkener()) {
			if (controller.getEventLock(2)) {
				if (active) {
					XrmLogger.logger().d(LOGGING_EVENT_HANDLING, "");
					TabController tc = getParentTabController();
					if (tc == null) {
						controller.freeEventLock();
						return;
					}
					controller.hideKeyboard(); 
					if (parent.getAdapter().equals(searchAdapter)) {
						BaseListViewHolder holder = (BaseListViewHolder)view.getTag();
						handleDetailClick(tc,holder.gguid,position,holder.name,searchAdapter);
					}	else if (mergeAdapter.getItemViewType(position) == 0) {
						BaseListViewHolder holder = (BaseListViewHolder)view.getTag();
						handleDetailClick(tc,holder.gguid,position,holder.name,null);
					} else if (mergeAdapter.getItemViewType(position) == 1) {
						BaseListViewHolder holder = (BaseListViewHolder) view.getTag();
						handleCategoryClick(tc,holder.gguid,position,holder.name,null);
					} else if (mergeAdapter.getItemViewType(position) == 2) {
						// No action on empty elements
					} else if (mergeAdapter.getItemViewType(position) == 3) {
						// Titles are not clickable
					}
				} else {
					XrmLogger.logger().e("onItemClick - event not handled because the fragment is not active");
				}
				controller.freeEventLock();
			}
		}
	}

	/**
	 * A left fragment in a two-panel layer swaps the category panel in place; any other case opens
	 * a new layer.
	 */
	private void handleCategoryClick(TabController tc, GguidOrAll newSelectedViewID, int newSelectedPosition, String selectedViewName, CursorAdapterBase adapter) {
		if (leftFragment && tc.getTopLayer().getNumberOfPanels()==2) {
			rememberSelection(newSelectedViewID, newSelectedPosition, adapter);
			replaceCategoryFragment(tc, selectedViewName, newSelectedViewID, newSelectedPosition);
		} else {
			openCategoryOnNewLayer(tc, selectedViewName, newSelectedViewID, newSelectedPosition);
		}
	}

	/**
	 * Same as handleCategoryClick, but the in-place swap needs a three-panel layer.
	 */
	private void handleDetailClick(TabController tc, GguidOrAll newSelectedViewID, int newSelectedPosition, String selectedViewName, CursorAdapterBase adapter) {
		if (leftFragment && tc.getTopLayer().getNumberOfPanels()==3) {
			rememberSelection(newSelectedViewID, newSelectedPosition, adapter);
			replaceDetailsFragment(tc, selectedViewName, newSelectedViewID, newSelectedPosition);
		} else {
			openDetailsOnNewLayer(tc, selectedViewName, newSelectedViewID, newSelectedPosition);
		}
	}

	/**
	 * A null adapter means the click came from the merged list, so the highlight goes to
	 * mergeAdapter.
	 */
	private void rememberSelection(GguidOrAll newSelectedViewID, int newSelectedPosition, CursorAdapterBase adapter) {
		this.selectedViewID = newSelectedViewID;
		if (adapter!=null)
			adapter.setSelectedGGUID(newSelectedViewID.idAsText());
		else 
			mergeAdapter.setSelectedGGUID(newSelectedViewID.idAsText());
		this.selectedPosition = newSelectedPosition;
	}

	/**
	 * The new layer shows the chosen category next to a categories list with that selection, has
	 * no dossier, and is named after the clicked entry.
	 */
	private void openCategoryOnNewLayer(TabController tabController, String name, GguidOrAll newSelectedViewID, int newSelectedPosition) {
		aNewLayer(tabController, context)
		.with(gwObjectType)
		.with(category(newSelectedViewID, name, hintText))
		.with(categories(newSelectedViewID, newSelectedPosition))
		.without(dossier())
		.name(name)
		.build()
		.create()
		.open();
	}


	/**
	 * Reloads only the category panel of this fragment's layer and renames the layer.
	 */
	private void replaceCategoryFragment(TabController tabController, String layerName, GguidOrAll newSelectedViewID, int newSelectedPosition) {
		layerOf(this)
		.reload(category(newSelectedViewID, layerName, hintText))
		.setLayerName(layerName);
	}

	/**
	 * The new layer's categories list carries the current search expression and position, so it
	 * reopens on the same results.
	 */
	private void openDetailsOnNewLayer(TabController tabController, String name, GguidOrAll newSelectedViewID, int newSelectedPosition) {
		Gguid gguid = newSelectedViewID.gguid;
		aNewLayer(tabController, context)
		.with(gwObjectType)
		.with(details(gguid))
		.with(categories(gguid, searchExp, newSelectedPosition))
		.with(dossier(gguid))
		.name(name)
		.build()
		.create()
		.open();
	}


	/**
	 * Reloads the details and dossier panels for the clicked entry; the layer keeps its name.
	 */
	private void replaceDetailsFragment(TabController tabController, String name, GguidOrAll newSelectedViewID, int newSelectedPosition) {
		Gguid gguid = newSelectedViewID.gguid; 
		layerOf(this)
		.reload(details(gguid))
		.reload(dossier(gguid));
	}


	/**
	 * Called by the lazy adapter when it needs another page. For example, page 2 sets visiblePage
	 * to 2 and restarts the server search, and processCursor then treats that result as an extra
	 * page. Returning true accepts the request.
	 */
	@Override
	public boolean requestPageLoad(LazyLoaderCursorAdapter src, int page) {
		XrmLogger.logger().d(LOGGING_FRAGMENTS_DATA_FLOW, "Loading page " + page + " ...");
		newPageRequested = true;
		visiblePage = page;
		getLoaderManager().restartLoader(Constants.LOADER_ID_SEARCH, null, this);	
		setLoaderOn(true);
		return true;
	}



	@Override
	public OnLongClickListener getNavigationBarLeftOnLongClickListener() {
		return null;
	}


	@Override
	public Command createNavigationBarRightCommand() {
		return canCreateNewEntity() ? createNewButtonCommand() : super.createNavigationBarRightCommand();
	}

	@Override
	public Drawable getRightButtonDrawable() {
		return canCreateNewEntity() ? resources.getDrawable(R.drawable.toolbar_add) : null;
	}

	@Override
	protected String getLoaderText() {
		return getString(R.string.loading_with_param_plural, getFragmentTitle());
	}


	@Override
	public void onDestroy() {
		fakeCategoryCursor.close();
		super.onDestroy();
	}

	@Override
	public void onDestroyView() {
		userProfile.hintTextSubscribtions.unsubscribe(this);
		super.onDestroyView();
		XrmLogger.logger().d(LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());

		newBtn = null;
		searchBtn = null;
		clearBtn = null;
		search = null;
		list = null;
	}

	/**
	 * Bundle keys for the rebuild data; the search key is also used when the expression is saved
	 * to all layers.
	 */
	private static final String 
	ONSAVE_SEARCHEXP 				= "searchExp_Categories";
	private static final String 
	ONSAVE_SELECTEDVIEWID 		= "selectedViewId_Categories";
	private static final String 
	ONSAVE_SELECTEDPOSITION 	= "selectedPosition_Categories";


	@Override
	public void onSaveForRebuild(Bundle saveDataForRebuild) {
		super.onSaveForRebuild(saveDataForRebuild);
		saveDataForRebuild.putString(ONSAVE_SEARCHEXP, searchExp);
		saveDataForRebuild.putSerializable(ONSAVE_SELECTEDVIEWID, selectedViewID);
		saveDataForRebuild.putInt(ONSAVE_SELECTEDPOSITION, selectedPosition);
	}

	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		super.onRestoreAtRebuild(saveDataForRebuild);
		if (saveDataForRebuild.containsKey(ONSAVE_SEARCHEXP))
			searchExp = saveDataForRebuild.getString(ONSAVE_SEARCHEXP);
		if (saveDataForRebuild.containsKey(ONSAVE_SELECTEDVIEWID))
			selectedViewID = (GguidOrAll) saveDataForRebuild.getSerializable(ONSAVE_SELECTEDVIEWID);
		if (saveDataForRebuild.containsKey(ONSAVE_SELECTEDPOSITION))
			selectedPosition = saveDataForRebuild.getInt(ONSAVE_SELECTEDPOSITION);

	}

	@Override
	protected ObjectType getGwObjectType() {
		return this.gwObjectType;
	}

	@Override
	protected boolean canCreateNewEntity() {
		return gwObjectType.canCreateNewEntity(controller);
	}

	/**
	 * Set by both factories before any lifecycle callback; most data sources derive from it.
	 */
	protected ObjectType gwObjectType;
	protected Boolean showDossierViews;


	@Override
	public String getFragmentTitle() {
		return getActivity() == null ? null : getString(gwObjectType.getNamePluralResourceId());
	}

	protected String getDossierObjectType() {
		return gwObjectType.getDossierObjectType();
	}

	protected String getListOrder() {
		return gwObjectType.getListOrder();
	}

	protected BaseDetailsEntity getDetailsEntity() {
		return gwObjectType.getDetailsEntity();
	}

	/**
	 * Each call gives a new adapter; it is used for the search list and for each last-opened
	 * section.
	 */
	protected CategoryCursorAdapter instantiateCategoryAdapter() {
		return new CategoryCursorAdapter(null, context, null,gwObjectType);
	}

	@Override
	public int getTabIconResourceId() {
		return gwObjectType.getTabIconResourceId();
	}

	@Override
	public void deliver() {
		hintText = userProfile.getSearchFieldsTitle(gwObjectType.getDetailsEntity().getDataObjectType());
		updateSearchField();
	}

}
