/*
 * Shows a paged list of entities from one view of an object type, plus a second list that holds
 * search results and replaces it while a search expression is set. initFragment packs the
 * constructor values into the arguments bundle, and onCreate reads them back. onCreateView
 * inflates the layout, wires both adapters and starts either the cached or the network loaders.
 * handleCreateLoader builds the CursorLoaders, and processCursor sends each cursor to the category
 * or search adapter. Item clicks either reload details and dossier on the current layer or open a
 * new layer, and the lazy adapters ask for further pages through requestPageLoad.
 */
package de.fentaro.gwx5.fragment.category;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.UserProfile;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.CategoryCursorAdapter;
import de.fentaro.gwx5.adapter.LazyLoaderCursorAdapter;
import de.fentaro.gwx5.adapter.LazyLoaderListener;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.layer.SaveToLayerCommand;
import de.fentaro.gwx5.notifier.Notifiable;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

/**
 * Acts as its own item-click listener for both lists, as the loader callback for all four loader
 * ids, and as the lazy-page listener for both adapters. As a Notifiable it receives deliver()
 * calls from the user profile's hint text subscription.
 */
public class BaseCategoryFragment extends FragmentBase implements AdapterView.OnItemClickListener,
    LoaderManager.LoaderCallbacks<Cursor>, LazyLoaderListener,Notifiable {

  /**
   * Key for the search expression in the rebuild bundle; doSearch and clearSearch also push it to
   * all layers through SaveToLayerCommand.
   */
  private static final String ONSAVE_SEARCHEXP = "searchExp_Category";
  private static final String ONSAVE_SELECTEDPOSITION = "selectedPosition_Category";

  public InputMethodManager inputMethodManager;
  private ImageButton btnNew;

  private CategoryCursorAdapter catAdapter;
  private CategoryCursorAdapter searchAdapter;
  private boolean initialized;
  private boolean leftFragment;
  private String viewName;
  ImageButton searchBtn;
  private EditText search;
  private ListView list;
  private ListView searchList;
  private ListView listTemp;
  /**
   * Page of the category list, starting at 1; the LOADER_ID_CATEGORY query sends it as its last
   * selection argument.
   */
  private int visiblePage = 1;
  /**
   * Page of the search list, starting at 1; the LOADER_ID_SEARCH query sends it as its last
   * selection argument, and each new search resets it to 1.
   */
  private int visiblePage2 = 1;
  /**
   * Set by requestPageLoad and cleared by the next network-loader result in processCursor, so that
   * result counts as a page append and does not scroll the list.
   */
  private boolean newPageRequested;
  private String selectedGGUID;
  private GguidOrAll viewId;
  private ImageButton clearBtn;
  /**
   * When true, onCreateView skips adapter creation, loader start and the search listeners.
   */
  private boolean newMode = false;
  /**
   * Row to scroll to after data arrives; -1 turns the scroll off.
   */
  public int selectedPosition = -1;
  @Inject
  private UserProfile userProfile;

  protected ObjectType gwObjectType;

  /**
   * Sets gwObjectType before initFragment, because initFragment reads it through getGwObjectType
   * and stores it in the arguments under ENTRY_GW_OBJECTTYPE.
   */
  public static BaseCategoryFragment newInstance(boolean leftFragment, GguidOrAll viewId, String viewName,
           String hintText, String searchExp, String selectedGGUID, int visiblePage,
          int visiblePage2, int selectedPosition,ObjectType gwObjectType) {
    BaseCategoryFragment newFragment = new BaseCategoryFragment();
    newFragment.gwObjectType=gwObjectType;
    newFragment.initFragment(leftFragment, viewId, viewName, hintText, searchExp, selectedGGUID,
        visiblePage, visiblePage2, selectedPosition);
    return newFragment;
  }

 
  @Override
  protected boolean canCreateNewEntity() {
    return gwObjectType.canCreateNewEntity(controller);
  }

  protected FragmentBase instantiateDetailsFragment(GguidOrAll selectedViewID,BaseListViewHolder holder) {
    final boolean EMPTY_FILTER = false;
    // Maps the holder's decision flag to a type: 2 when set, 1 otherwise. replaceDetailsFragment
    // uses the same mapping.
    int decisionType=holder.decisionFlag?2:1;
    return gwObjectType.createDetailFragmentBuilder(selectedViewID.gguid,EMPTY_FILTER,decisionType,null,null).build();
  }

  
  protected String getListOrder(){
    return gwObjectType.getListOrder();
  }

  protected BaseDetailsEntity getDetailsEntity() {
    return gwObjectType.getDetailsEntity();
  }

  protected String getDossierObjectType() {
    return gwObjectType.getDossierObjectType();
  }
  
  
  private BaseCategoryEntity getCategoryEntity() {
    return getDetailsEntity().getCategoryForDetails();
  }
  
  private BaseSearchEntity getSearchEntity(){
    return getDetailsEntity().getSearchForDetails();
  }

  public String getSelectedGGUID() {
    return selectedGGUID;
  }

  protected void setNewMode(boolean newMode) {
    this.newMode = newMode;
  }

  /**
   * Resets only the search paging back to page 1, then restarts the network category loader, and
   * also the search loader when a search expression is set.
   */
  @Override
  public void refresh() {
    this.visiblePage2 = 1;
    searchAdapter.setLoaded(false);
    searchAdapter.unsetLoadedPages();
    startNotCachedLoaders();
  }

  protected void initFragment(boolean leftFragment, GguidOrAll viewId, String viewName, String hintText, String searchExp,
      String selectedGGUID, int visiblePage, int visiblePage2, int selectedPosition) {
    // Empty search expressions are stored as "" rather than left out, because startCachedLoaders,
    // startNotCachedLoaders and doSearch call searchExp.equals("") and need a non-null value.
    XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
            "viewId:" + viewId + " viewName:" + viewName + " searchExp:" + searchExp + " selectedGGUID:"
                    + selectedGGUID + " visiblePage:" + visiblePage + " selectedPosition:"
                    + selectedPosition);
    
    // In this class getGwObjectType returns the field itself, so the value assigned in newInstance
    // is kept unless a subclass overrides the getter.
    gwObjectType = getGwObjectType();
    
    Bundle args = new Bundle();
    if (viewId != null) {
      args.putSerializable("viewid", viewId);
    }
    if (viewName != null) {
      args.putString("viewname", viewName);
    }
    if (hintText != null) {
      args.putString("hint_text", hintText);
    }
    if (searchExp != null) {
      args.putString("search_expression", searchExp);
    } else {
      args.putString("search_expression", "");
    }
    if (selectedGGUID != null) {
      args.putString("selected_gguid", selectedGGUID);
    }
    args.putBoolean("left_fragment", leftFragment);
    args.putInt("visible_page", visiblePage);
    args.putInt("visible_page2", visiblePage2);
    args.putInt("selected_position", selectedPosition);
    args.putParcelable("ENTRY_GW_OBJECTTYPE", gwObjectType);
    setArguments(args);
    setActive(true);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    initialized = false;
    inputMethodManager =
        (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    // Arguments take priority; the saved state is read only when the fragment has no arguments.
    // Both use the same keys, but onSaveInstanceState does not write ENTRY_GW_OBJECTTYPE.
    Bundle bundle = getArguments();
    if (bundle == null) {
      bundle = savedInstanceState;
    }
    if (bundle != null) {
      XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
          "Recovering saved instance state");
      leftFragment = bundle.getBoolean("left_fragment", false);
      selectedGGUID = bundle.getString("selected_gguid");
      viewId = (GguidOrAll) bundle.getSerializable("viewid");
      viewName = bundle.getString("viewname");
      hintText = bundle.getString("hint_text");
      searchExp = bundle.getString("search_expression");
      visiblePage = bundle.getInt("visible_page");
      visiblePage2 = bundle.getInt("visible_page2");
      selectedPosition = bundle.getInt("selected_position");
      gwObjectType = bundle.getParcelable("ENTRY_GW_OBJECTTYPE");
    }
    XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
        "left:" + leftFragment + " sGGUID:" + selectedGGUID + " vID:" + viewId + " vName:"
            + viewName + " sExp:" + searchExp + " page:" + visiblePage + " selectedPosition:"
            + selectedPosition);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Writes the same keys that initFragment puts into the arguments, so onCreate can read either
    // bundle the same way.
    outState.putBoolean("left_fragment", leftFragment);
    outState.putString("selected_gguid", selectedGGUID);
    outState.putSerializable("viewid", viewId);
    outState.putString("viewname", viewName);
    outState.putString("hint_text", hintText);
    outState.putString("search_expression", searchExp);
    outState.putInt("visible_page", visiblePage);
    outState.putInt("visible_page2", visiblePage2);
    outState.putInt("selected_position", selectedPosition);
    XrmLogger.logger().d(
        Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
        "selected GGUID:" + selectedGGUID + " viewID:" + viewId + " vName:" + viewName + " page:"
            + visiblePage + " page2:" + visiblePage2);
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
    XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
    if (savedInstanceState != null) {
      XrmLogger
          .logger()
          .d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Saved instance state is not null");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
  {
    View view = super.onCreateView(inflater, container, savedInstanceState);
    if (savedInstanceState != null) {
      XrmLogger
          .logger()
          .d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Saved instance state is not null");
    }
    // @formatter:off
    View v =
        inflater.inflate(leftFragment ? R.layout.layout_list_narrow_search
            : R.layout.layout_list_wide_search, container, false);
    // @formatter:on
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
      setupPhoneNavigationBar();
    } else {
      search = (EditText) v.findViewById(R.id.search);
      searchBtn = (ImageButton) v.findViewById(R.id.search_btn);
      clearBtn = (ImageButton) v.findViewById(R.id.clear_btn);
      btnNew = (ImageButton) v.findViewById(R.id.btnNew);
      TextView tv = (TextView) v.findViewById(R.id.textFragmentName);
      if (canCreateNewEntity()) {
        btnNew.setVisibility(View.VISIBLE);
        btnNew.setOnClickListener(new CommandWrapperClickListener(createNewButtonCommand()));
      } else {
        btnNew.setVisibility(View.GONE);
      }
      tv.setText(viewName);
    }
    updateSearchField();
    list = (ListView) v.findViewById(R.id.list);
    list.setOnItemClickListener(this);
    searchList = (ListView) v.findViewById(R.id.listSearch);
    searchList.setOnItemClickListener(this);
    search.setText(searchExp);
    // Both lists get their own CategoryCursorAdapter; the category adapter also gets selectedGGUID
    // in its constructor, the search adapter only through the setter. The category list starts
    // visible, and the start*Loaders calls switch to the search list when a search expression
    // exists.
    if (!newMode) {
      catAdapter = new CategoryCursorAdapter(selectedGGUID, context, null, gwObjectType);
      catAdapter.setLazyLoaderListener(this);
      catAdapter.setSelectedGGUID(selectedGGUID);
      searchAdapter = new CategoryCursorAdapter(null, context, null, gwObjectType);
      searchAdapter.setLazyLoaderListener(this);
      searchAdapter.setSelectedGGUID(selectedGGUID);
      list.setAdapter(catAdapter);
      searchList.setAdapter(searchAdapter);
      list.setVisibility(View.VISIBLE);
      searchList.setVisibility(View.GONE);
      // initialized is set back to false in each onCreate, so loaders start once per fragment
      // creation even if the view is rebuilt. Left fragments and fragments rebuilt from a layer
      // read the cache; all others query the network.
      if (!initialized) {
        if (!leftFragment && !recreatedFromLayer) {
          startNotCachedLoaders();
        } else {
          startCachedLoaders();
        }
        initialized = true;
      }
      search.setOnKeyListener(new View.OnKeyListener() {
        @Override
        public boolean onKey(View v, int keyCode, KeyEvent event) {
          if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
              case KeyEvent.KEYCODE_SEARCH:
              case KeyEvent.KEYCODE_ENTER:
                // Search runs only if event lock 2 is free, and the lock is released only when it
                // was taken. Returning false lets the key event go on to the default handling.
                if (controller.getEventLock(2)) {
                  doSearch();
                  controller.freeEventLock();
                }
                break;
            }
          }
          return false;
        }
      });
      searchBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (controller.getEventLock(2)) {
            doSearch();
            controller.freeEventLock();
          }
        }
      });
      clearBtn.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (controller.getEventLock(2)) {
            clearSearch();
            controller.freeEventLock();
          }
        }
      });
      setNoDataFound(false);
    }
    // Subscribes to hint text updates, which arrive through deliver(); onDestroyView unsubscribes
    // again.
    userProfile.hintTextSubscribtions.subscribe(this);
    ((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
    return view;
  }
  
  protected void updateSearchField(){
    if (Utility.isNotEmpty(hintText)) {
      search.setHint(hintText);
    }
    
  }

  /**
   * Always restarts the cached category loader; the cached search loader runs, and the search list
   * is shown, only when the search expression is non-empty.
   */
  private void startCachedLoaders() {
    getLoaderManager().restartLoader(Constants.LOADER_ID_CACHED_CATEGORY, null, this);
    if (!searchExp.equals("")) {
      list.setVisibility(View.GONE);
      searchList.setVisibility(View.VISIBLE);
      getLoaderManager().restartLoader(Constants.LOADER_ID_CACHED_SEARCH, null, this);
    }
  }

  /**
   * Same choice as startCachedLoaders, but with the network loader ids, and the darkening loader
   * overlay is turned on.
   */
  private void startNotCachedLoaders() {
    getLoaderManager().restartLoader(Constants.LOADER_ID_CATEGORY, null, this);
    setLoaderWithDarkenerOn(true);
    if (!searchExp.equals("")) {
      list.setVisibility(View.GONE);
      searchList.setVisibility(View.VISIBLE);
      getLoaderManager().restartLoader(Constants.LOADER_ID_SEARCH, null, this);
      setLoaderWithDarkenerOn(true);
    }
  }

  public void doSearch() {
    setNoDataFound(false);
    // Resets search paging so the new query starts at page 1 with no pages marked as loaded.
    visiblePage2 = 1;
    searchAdapter.setLoaded(false);
    searchAdapter.unsetLoadedPages();
    controller.hideKeyboard();
    searchExp = search.getText().toString();
    // Only the left fragment shares its search expression with all layers.
    if(leftFragment)
      saveToAllLayers(new SaveToLayerCommand<String>(ONSAVE_SEARCHEXP, searchExp));
    // Position 0 makes the next processCursor scroll the result list back to its first row.
    selectedPosition=0;
    // if search empty
    if (searchExp.equals("")) {
      list.setVisibility(View.VISIBLE);
      searchList.setVisibility(View.GONE);
      getLayer().setLayerName(viewName);
    } else {
      list.setVisibility(View.GONE);
      searchList.setVisibility(View.VISIBLE);
      // The cached search loader is destroyed so that its older result cannot be delivered over
      // the new network result.
      getLoaderManager().destroyLoader(Constants.LOADER_ID_CACHED_SEARCH);
      getLoaderManager().restartLoader(Constants.LOADER_ID_SEARCH, null, this);
      setLoaderWithDarkenerOn(true);
    }
  }

  /**
   * Applies an expression set from outside. Unlike doSearch, it leaves the layers and
   * selectedPosition unchanged and does not turn on the darkener; null or "" just switches back to
   * the category list.
   */
  public void updateSearchExp(String exp) {
    setNoDataFound(false);
    XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, exp);
    if ((exp != null) && !exp.equals("")) {
      visiblePage2 = 1;
      searchAdapter.setLoaded(false);
      searchAdapter.unsetLoadedPages();
      searchExp = exp;
      search.setText(searchExp);
      getLoaderManager().destroyLoader(Constants.LOADER_ID_CACHED_SEARCH);
      getLoaderManager().restartLoader(Constants.LOADER_ID_SEARCH, null, this);
      list.setVisibility(View.GONE);
      searchList.setVisibility(View.VISIBLE);
    } else {
      searchExp = "";
      search.setText(searchExp);
      list.setVisibility(View.VISIBLE);
      searchList.setVisibility(View.GONE);
    }
  }

  /**
   * Clears the search expression and shows the full category list again.
   */
  public void clearSearch() {
    // The no-data message is hidden only when the category list has rows; otherwise it stays as it
    // was.
    if (list.getCount() > 0) {
      setNoDataFound(false);
    }

    controller.hideKeyboard();
    searchExp = "";
    search.setText(searchExp);
    // Unlike doSearch, the cleared expression is saved to all layers whether or not this is the
    // left fragment.
    saveToAllLayers(new SaveToLayerCommand<String>(ONSAVE_SEARCHEXP, searchExp));
    list.setVisibility(View.VISIBLE);
    searchList.setVisibility(View.GONE);
  }

  /**
   * Each URI is the entity's content or cache URI with the view id appended, and the search URIs
   * also append the escaped search expression. The category selection arguments are view id and
   * page, for example {id, "3"} for page 3. The search arguments are the expression, view id and
   * page; the cached variants leave out the page. An unknown id returns null.
   */
  @Override
  protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
    Loader<Cursor> loader = null;
    switch (id) {
      case Constants.LOADER_ID_CATEGORY:
        XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
            "LOADER_ID_CATEGORY visible page: " + visiblePage);
        loader =
            new CursorLoader(getActivity(), Uri.withAppendedPath(getCategoryEntity().getContentUri(),
                viewId.idAsText()), getDetailsEntity().getFieldNamesShortWithId(),
                null, new String[] { viewId.idAsText(), visiblePage+ "" },getListOrder() );
        break;
      case Constants.LOADER_ID_CACHED_CATEGORY:
        loader =
            new CursorLoader(getActivity(), Uri.withAppendedPath(getCategoryEntity()
                .getContentUriCache(), viewId.idAsText()), getDetailsEntity().getFieldNamesShortWithId(),
                null, new String[] { viewId.idAsText() },getListOrder());
        break;
      case Constants.LOADER_ID_SEARCH:
        Uri catURI2 =
            Uri.withAppendedPath(getSearchEntity().getContentUri(), viewId.idAsText());
        Uri searchURI = Uri.withAppendedPath(catURI2, searchSafeString(searchExp));
        XrmLogger.logger().d("searchURI" + searchURI.toString());
        loader =
            new CursorLoader(getActivity(), searchURI, null, BaseSearchEntity.SEARCHEXPRESSION.name
                + " = ?", new String[] { searchExp, viewId.idAsText(), visiblePage2 + "" },getListOrder());
        break;
      case Constants.LOADER_ID_CACHED_SEARCH:
        catURI2 = Uri.withAppendedPath(getSearchEntity().getContentUriCache(), viewId.idAsText());
        searchURI = Uri.withAppendedPath(catURI2, searchSafeString(searchExp));
        XrmLogger.logger().d("searchURI" + searchURI.toString());
        loader =
            new CursorLoader(getActivity(), searchURI, null, BaseSearchEntity.SEARCHEXPRESSION.name
                + " = ?", new String[] { searchExp, viewId.idAsText() },getListOrder());
        break;
      default:
        break;
    }
    return loader;
  }

  @Override
  protected void processCursor(int loaderId, Cursor cursor) {
    // Only network-loader results show or hide the no-data message, and only while the matching
    // adapter is not fully loaded yet. A result that answers requestPageLoad lets the adapter
    // decide from the row count whether more pages exist, and turns off the scroll.
    boolean scrollTo = true;
    setConnectionError(false);
    setLoaderWithDarkenerOn(false);
    final int rowsCount = cursor.getCount();

    XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
        "Id:" + loaderId + " cursor row count:" + rowsCount);

    if (loaderId == Constants.LOADER_ID_CATEGORY) {
      if (!catAdapter.isLoaded()) {
        // Show or hide the "no data found" message depending on row count.
        if (newPageRequested) {
          scrollTo = false;
          catAdapter.checkAndSetIfLoaded(rowsCount);
          newPageRequested = false;
        }

        setNoDataFound(rowsCount == 0);
      }
    } else if (loaderId == Constants.LOADER_ID_SEARCH) {
      if (!searchAdapter.isLoaded()) {
        // Show or hide the "no data found" message depending on row count.
        if (newPageRequested) {
          scrollTo = false;

          searchAdapter.checkAndSetIfLoaded(rowsCount);
          newPageRequested = false;
        }

        setNoDataFound(Utility.isNotEmpty(searchExp) && rowsCount == 0);
      }
    }

    // Cached
    if (loaderId == Constants.LOADER_ID_CACHED_CATEGORY && !catAdapter.isLoaded()) {
      catAdapter.checkAndSetIfLoaded(rowsCount);
    }

    if (loaderId == Constants.LOADER_ID_CACHED_SEARCH && !searchAdapter.isLoaded()) {
      searchAdapter.checkAndSetIfLoaded(rowsCount);
    }

    logCursorData(cursor);

    // Search loaders feed the search adapter, all others the category adapter.
    if ((loaderId == Constants.LOADER_ID_SEARCH) || (loaderId == Constants.LOADER_ID_CACHED_SEARCH)) {
      searchAdapter.swapCursor(cursor);
    } else {
      catAdapter.swapCursor(cursor);
    }
     // Scrolls whichever list is visible. If neither is visible, listTemp keeps its earlier value.
     if ((selectedPosition != -1) && scrollTo) {
       if(list.getVisibility()==View.VISIBLE){
         listTemp=list;
       }else if (searchList.getVisibility()==View.VISIBLE){
         listTemp=searchList;
       }
       // Posted so that it runs after layout, when getHeight is known. The row is placed at half
       // the list height, for example 400 px from the top in an 800 px list; the null check covers
       // the view being destroyed before the runnable runs.
       listTemp.post(new Runnable() {
        @Override
        public void run() {
          if(listTemp!=null)
            listTemp.setSelectionFromTop(selectedPosition, listTemp.getHeight() / 2);
        }
      });
    }

  }

  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
    // Both adapters drop their cursors whichever loader was reset.
    searchAdapter.swapCursor(null);
    catAdapter.swapCursor(null);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
  {
    // Clicks are ignored while the darkener covers the list or event lock 2 is taken. Every path
    // that took the lock releases it, including the early return when there is no parent tab
    // controller.
    if (!hasDarkener() && controller.getEventLock(2)) {
      if (active) {
        XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "");
        TabController tabController = getParentTabController();
        if (tabController == null) {
          controller.freeEventLock();
          return;
        }
        controller.hideKeyboard();
        BaseListViewHolder holder = (BaseListViewHolder) view.getTag();
        selectedPosition = position;
       
        // In the left fragment the clicked row becomes the selection in both adapters, gives the
        // layer its title, and replaces the details and dossier fragments in the same layer.
        // Otherwise a new layer opens with details, a copy of this category list carrying the
        // current search and paging state, and a dossier.
        if (leftFragment) {
          
          selectedGGUID = holder.gguid.idAsText();
          catAdapter.setSelectedGGUID(selectedGGUID);
          searchAdapter.setSelectedGGUID(selectedGGUID);
          getLayer().setLayerName(holder.name);
          final Gguid gguid =new Gguid(selectedGGUID);            
          replaceDetailsFragment(tabController, holder, gguid);          
         }else {
          openDetailsOnNewLayer(tabController, holder.name, holder.gguid.gguid);
        }
       
      } else {
        XrmLogger.logger().e("event not handled because the fragment is not active");
      }
      controller.freeEventLock();
    }
  }

  private void replaceDetailsFragment( TabController tabController, final BaseListViewHolder holder,
      final Gguid gguid) {
    // Passes 2 to the details fragment when the row's decision flag is set, and 1 otherwise, then
    // reloads the dossier for the same gguid.
    final int hasPermissionDetailsObject= holder.decisionFlag?2:1;  
      layerOf(this).
      reload(FragmentFactory.details(gguid,hasPermissionDetailsObject))
      .reload(FragmentFactory.dossier(gguid));
   }

  private void openDetailsOnNewLayer(TabController tabController, String name, Gguid gguid) {
    ObjectType gwObjectType = getGwObjectType();
    // A new layer cannot be built without an object type, so a missing one raises Defect.
    if (gwObjectType == null) {
      throw new Defect();
    }
     LayerBuilder.aNewLayer(tabController, context).with(gwObjectType)
    .with(FragmentFactory.details(gguid))
    .with(FragmentFactory.category(gguid,hintText,searchExp,selectedPosition,viewId,viewName,visiblePage,visiblePage2))
    .with(FragmentFactory.dossier(gguid))
    .build().create().open();
  }

  @Override
  public boolean requestPageLoad(LazyLoaderCursorAdapter src, int newPage) {
    XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Loading page " + newPage + " ...");
    newPageRequested = true;
    if (src == searchAdapter) {
      visiblePage2 = newPage;
      getLoaderManager().restartLoader(Constants.LOADER_ID_SEARCH, null, this);
    } else {
      visiblePage = newPage;
      getLoaderManager().restartLoader(Constants.LOADER_ID_CATEGORY, null, this);
    }
    setLoaderOn(true);
    return true;
  }

  @Override
  public Command createNavigationBarRightCommand() {
    // When creation is allowed, the navigation bar's right button runs the same command that the
    // tablet btnNew runs.
    return canCreateNewEntity() ? createNewButtonCommand() : super.createNavigationBarRightCommand();
  }
  
  @Override
  public Drawable getRightButtonDrawable(){
    return canCreateNewEntity()?resources.getDrawable(R.drawable.toolbar_add):null;
  } 

  @Override
  protected String getLoaderText() {
    return getString(R.string.loading_with_param_plural, getFragmentTitle());
  }

  @Override
  public void onDestroyView() {
   // Unsubscribes first, so deliver cannot call updateSearchField after the search field below is
   // set to null.
   userProfile.hintTextSubscribtions.unsubscribe(this);
   super.onDestroyView();
   XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());
    search = null;
    list = null;
    searchList = null;
    listTemp = null;
    btnNew = null;
    searchBtn = null;
    clearBtn = null;
  }

  /**
   * The selected gguid is saved under "selectedGguid", which is a different key from the
   * "selected_gguid" argument key.
   */
  @Override
  public void onSaveForRebuild(Bundle saveDataForRebuild) {
    super.onSaveForRebuild(saveDataForRebuild);
    saveDataForRebuild.putString(ONSAVE_SEARCHEXP, searchExp);
    saveDataForRebuild.putString("selectedGguid", selectedGGUID);
    saveDataForRebuild.putInt(ONSAVE_SELECTEDPOSITION, selectedPosition);
  }
  
  /**
   * Each restored value is copied into both the field and the arguments bundle; onCreate reads
   * arguments before saved state, so a later recreation picks up the restored values.
   */
  @Override
  public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
    super.onRestoreAtRebuild(saveDataForRebuild);
    if (saveDataForRebuild.containsKey(ONSAVE_SEARCHEXP)) {
      searchExp = saveDataForRebuild.getString(ONSAVE_SEARCHEXP);
      Bundle args = getArguments();
      args.putString("search_expression", searchExp);
      setArguments(args);
    }
    if (saveDataForRebuild.containsKey("selectedGguid")) {
      selectedGGUID = saveDataForRebuild.getString("selectedGguid");
      Bundle args = getArguments();
      args.putString("selected_gguid", selectedGGUID);
      setArguments(args);
    }
    if (saveDataForRebuild.containsKey(ONSAVE_SELECTEDPOSITION)) {
      selectedPosition = saveDataForRebuild.getInt(ONSAVE_SELECTEDPOSITION);
      Bundle args = getArguments();
      args.putInt("selected_position", selectedPosition);
      setArguments(args);
    }
  }

  @Override
  protected ObjectType getGwObjectType() {
    return gwObjectType;
  }

  @Override
  public int getTabIconResourceId() {
    return gwObjectType.getTabIconResourceId();
  }
  
  @Override
  public void deliver() {
    // Takes the hint text from the user profile's search field title for this object type's data
    // type, then applies it to the search field.
    hintText=userProfile.getSearchFieldsTitle(gwObjectType.getDetailsEntity().
        getDataObjectType());
    updateSearchField();
  }
  
  @Override
  protected void clearAdapters(){
    // Empties both lists at once; notifyDataSetChanged tells each ListView to redraw with no rows.
    catAdapter.swapCursor(null);
    catAdapter.notifyDataSetChanged();
    searchAdapter.swapCursor(null);
    searchAdapter.notifyDataSetChanged();    
  }
  
  @Override
  protected void hideButtons() {
    // Also hides this fragment's own new, search and clear buttons.
    super.hideButtons();
    hideButton(btnNew);
    hideButton(searchBtn);
    hideButton(clearBtn);
  }

}
