/*
 * Hosts three search list fragments (event, contact and appointment search) in a ViewPager beneath
 * one shared search field. Search and clear actions fan out to all three pages and store the
 * expression in every layer under the same key used for rebuilds. The current page and expression
 * are saved for a rebuild and restored into initialPageIndex and searchExp before the view is
 * built. On phones the search controls sit in the header; otherwise the in-body search row is
 * used. The page fragments are removed from the fragment manager when the view is destroyed.
 */
package de.fentaro.gwx5.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.layer.SaveToLayerCommand;
import de.fentaro.gwx5.viewpagerindicator.UnderlinePageIndicator;

import roboguice.inject.InjectView;

public class CampusSearchPagerFragment extends FragmentBase{

	private static final String ONSAVE_CURRENT_PAGE = "currentPage";
	/**
	 * Key for the expression both in the rebuild bundle and in saveToAllLayers.
	 */
	private static final String ONSAVE_SEARCHEXP = "searchExp_CampusSearchPager";

	/**
	 * Size of the pages array and page count; getItem handles exactly indexes 0 to 2.
	 */
	private static final int NUM_ITEMS = 3;

	private SearchPagerAdapter mAdapter;
	private boolean leftFragment;
	
	private ViewPager mPager;

	private int initialPageIndex;
	
	@InjectView(R.id.header_search_btn) protected ImageButton searchBtn;
	protected ImageButton clearBtn;

	protected EditText search;

	@Override
	protected Layer getNewEntityLayer(final TabController layer, GwObject linkTo) {
		return null;
	}

	/**
	 * Values are set as plain fields, not arguments, so onSaveForRebuild and onRestoreAtRebuild
	 * are what carry them across a rebuild.
	 */
	public static CampusSearchPagerFragment newInstance(boolean leftFragment, String searchExp, int initialPageIndex){
		CampusSearchPagerFragment newFragment = new CampusSearchPagerFragment();
		newFragment.initFragment();
		newFragment.searchExp = searchExp;
		newFragment.leftFragment = leftFragment;
		newFragment.initialPageIndex = initialPageIndex;		
		return newFragment;
	}

	protected void initFragment(){
		setActive(true);
	}
	
	

	@Override
	public void onDestroyView(){
		super.onDestroyView();

        FragmentManager manager = getFragmentManager();
        FragmentTransaction trans = manager.beginTransaction();
        trans.remove(mAdapter.pages[0]);
        trans.remove(mAdapter.pages[1]);
        trans.remove(mAdapter.pages[2]);
        trans.commitAllowingStateLoss();

		searchBtn = null;
		clearBtn = null;
		search = null;
		mPager = null;
	}
	
	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
		// The base view is the outer frame; the pager layout is added into its fragmentContent at
		// the end.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.layout_pager_campus_search, container,false);

		// Phones use the header's search field and buttons and hide the in-body search row and
		// placeholder; other devices use the in-body controls.
		if(isPhone){
			View header = v.findViewById(R.id.header);
			search = (EditText)header.findViewById(R.id.header_search);
			searchBtn = (ImageButton)header.findViewById(R.id.header_search_btn);
			clearBtn = (ImageButton)header.findViewById(R.id.header_clear_btn);
			search.setVisibility(View.VISIBLE);
			searchBtn.setVisibility(View.VISIBLE);
			clearBtn.setVisibility(View.VISIBLE);

			v.findViewById(R.id.search_rl).setVisibility(View.GONE);
			v.findViewById(R.id.search_placeholder).setVisibility(View.GONE);
		}else{
			search = (EditText)v.findViewById(R.id.search);
			searchBtn = (ImageButton)v.findViewById(R.id.search_btn);
			clearBtn = (ImageButton)v.findViewById(R.id.clear_btn);
			((TextView)v.findViewById(R.id.textFragmentName)).setText(R.string.search);
		}
		search.setText(searchExp);
		// Search or Enter triggers a search on key down, under the event lock. Returning false
		// leaves the event unconsumed, so default handling still runs.
		search.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(final View v, final int keyCode, final KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					case KeyEvent.KEYCODE_SEARCH:
					case KeyEvent.KEYCODE_ENTER:
						if(controller.getEventLock(2)) {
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
			public void onClick(final View v) {
				if(controller.getEventLock(2)) {
					doSearch();
					controller.freeEventLock();
                }
			}
		});
		clearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				if(controller.getEventLock(2)) {
					clearSearch();
					controller.freeEventLock();
                }
			}
		});

		mPager = (ViewPager) v.findViewById(R.id.pager);
		// A generated id keeps this pager distinct from other pagers, because FragmentPagerAdapter
		// names its page fragments by the container's view id.
		mPager.setId(generateId());
		// A limit of 2 keeps all three pages alive, whichever page is current.
		mPager.setOffscreenPageLimit(2);
		mAdapter = new SearchPagerAdapter(getActivity().getSupportFragmentManager(), getLayer(), searchExp, getFragmentTag());
		mPager.setAdapter(mAdapter);

		if(isPhone){
			setupPhoneNavigationBar();
		}

		UnderlinePageIndicator indicator = (UnderlinePageIndicator) v.findViewById(R.id.underlineIndicator);
		indicator.setFades(false);
		indicator.setViewPager(mPager);

		v.findViewById(R.id.search_cat1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mPager.setCurrentItem(0);
			}
		});
		v.findViewById(R.id.search_cat2).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mPager.setCurrentItem(1);
			}
		});
		v.findViewById(R.id.search_cat3).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				mPager.setCurrentItem(2);
			}
		});

		((ViewGroup)view.findViewById(R.id.fragmentContent)).addView(v);
		// Called after the adapter is set, so a restored page index takes effect.
		mPager.setCurrentItem(initialPageIndex);
		return view;
	}

	/**
	 * Needs the view (search is null after onDestroyView). Each page restarts its own server query
	 * with the new expression.
	 */
	public void doSearch(){		
		controller.hideKeyboard();
		searchExp = search.getText().toString();
		saveToAllLayers(new SaveToLayerCommand<>(ONSAVE_SEARCHEXP, searchExp));
		mAdapter.pages[0].doSearch(searchExp);
		mAdapter.pages[1].doSearch(searchExp);
		mAdapter.pages[2].doSearch(searchExp);
	}

	/**
	 * Pages only reset their stored expression and no-data flag; their current results stay in the
	 * list.
	 */
	public void clearSearch(){
		controller.hideKeyboard();
		searchExp ="";
		search.setText(searchExp);
		saveToAllLayers(new SaveToLayerCommand<>(ONSAVE_SEARCHEXP, searchExp));
		mAdapter.pages[0].clearSearch();
		mAdapter.pages[1].clearSearch();
		mAdapter.pages[2].clearSearch();
	}
	
	@Override
    public String getFragmentTitle() {
        // Returns null while detached, because getString needs an attached activity.
        return (getActivity() == null) ? null : getString(R.string.search);
    }

	@Override
	public void onSaveForRebuild(Bundle saveDataForRebuild){
		super.onSaveForRebuild(saveDataForRebuild);
		if(mPager!=null){
			saveDataForRebuild.putInt(ONSAVE_CURRENT_PAGE, mPager.getCurrentItem());	
		}
		saveDataForRebuild.putString(ONSAVE_SEARCHEXP, searchExp);
	}

	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild){
		super.onRestoreAtRebuild(saveDataForRebuild);
		if(saveDataForRebuild.containsKey(ONSAVE_CURRENT_PAGE)){
			initialPageIndex = saveDataForRebuild.getInt(ONSAVE_CURRENT_PAGE);
		}
		if(saveDataForRebuild.containsKey(ONSAVE_SEARCHEXP)){
			searchExp = saveDataForRebuild.getString(ONSAVE_SEARCHEXP);
		}
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_search;
	}

	@Override
	protected void hideButtons() {
		super.hideButtons();
		hideButton(searchBtn);
		hideButton(clearBtn);

	}

	/**
	 * Builds all three pages in the constructor. Each page gets the layer, the tag containerTag
	 * plus "_0", "_1" or "_2", its own index as initialPageIndex, page 1 and no selection. getItem
	 * only hands out these instances.
	 */
	public class SearchPagerAdapter extends FragmentPagerAdapter {
		CampusSearchFragment[] pages = new CampusSearchFragment[NUM_ITEMS];
		Layer layer;

		public SearchPagerAdapter(FragmentManager fm, Layer layer, String searchExp, String containerTag) {
			super(fm);
			this.layer = layer;
			pages[0] = CampusEventSearchFragment.newInstance(leftFragment, null, searchExp, 1, -1, 0);
			pages[0].setLayer(this.layer);
			pages[0].setFragmentTagFromId(containerTag+"_0");
			pages[1] = CampusContactSearchFragment.newInstance(leftFragment, null, searchExp, 1, -1, 1);
			pages[1].setLayer(this.layer);
			pages[1].setFragmentTagFromId(containerTag+"_1");
			pages[2] = CampusAppointmentSearchFragment.newInstance(leftFragment, null, searchExp, 1, -1, 2);
			pages[2].setLayer(this.layer);
			pages[2].setFragmentTagFromId(containerTag+"_2");
		}
	
		@Override
		public int getCount() {
			return NUM_ITEMS;
		}
	
		/**
		 * An index outside 0 to 2 yields null.
		 */
		@Override
		public Fragment getItem(int position) {
			switch (position) {
			case 0:
				return pages[0];
			case 1:
				return pages[1];
			case 2:
				return pages[2];
			default:
				return null;
			}
		}
	}
}
