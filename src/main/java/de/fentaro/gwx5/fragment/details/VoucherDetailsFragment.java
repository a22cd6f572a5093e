/*
 * Shows one voucher record as a detail list that includes its positions, loaded by its gguid.
 * onCreateView builds the list, its footers and the adapter, and starts the first loader once per
 * fragment instance. processCursor takes the details cursor, fills the header and the adapter,
 * hides the darkener and then starts the position-list loader. Building that loader and handling
 * its result are left to the base class. getPositionTitleResId and getPositionEntity give the base
 * class the position title and table for vouchers.
 */
package de.fentaro.gwx5.fragment.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.typed.details.VoucherDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.PositionEntity;
import de.fentaro.gwx5.provider.entity.details.Voucher;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class VoucherDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Factory binding the fragment to one voucher; initFragment keeps the gguid used by the
	 * details query.
	 */
	public static VoucherDetailsFragment newInstance(String gguid) {
		VoucherDetailsFragment newFragment = new VoucherDetailsFragment();
		newFragment.initFragment(gguid);

		return newFragment;
	}
	
	/**
	 * ***********************************************************************************<br>
	 * <br>
	 * Lifecycle Callbacks<br>
	 * <br>
	 * ***********************************************************************************
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Base view first; the details layout below is added into its fragmentContent child before
		// returning.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// Not attached to container, since it is placed into the base frame by hand.
		View v = inflater.inflate(R.layout.fragment_details, container, false);
		initButtons(v);

		ListView list = (ListView) v.findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);

		// Added before the dossier footer, so that button, when present, sits below the
		// placeholder.
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);
		
		crashFixOnKitKatInit(inflater, container, list);
		
		// Phones drop the in-list header and use the navigation bar plus a footer button that
		// opens the dossier drawer.
		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			
			setupPhoneNavigationBar();

			// footer button that opens the dossier drawer
			View footer = inflater.inflate(R.layout.include_dossier_button, null);
			// Captured as final so the anonymous click listener can use it.
			final TabController tabCtrlr = getParentTabController();
			Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
			btnOpenDossier.setTextColor(resources.getColor(R.color.white));
			btnOpenDossier.setText(R.string.dossier);
			btnOpenDossier.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabCtrlr.requestDrawerOpenWithAnimation();
				}
			});
			// All footers go in before setAdapter, which older ListView versions require.
			list.addFooterView(footer);
		}

		// No cursor yet; processCursor fills it when the details arrive.
		mAdapter = new VoucherDetailsAdapter(getActivity(), getFormSchema(), null);
		list.setAdapter(mAdapter);
		
		// Guards against starting the first loader twice when the view is recreated; the id is one
		// of two literals, selected by whether the form schema is already loaded.
		if (!initialized) {
			int i = (isFormSchemaLoaded() ? 19 : 16);
			getLoaderManager().initLoader(i, null, this);
			initialized = true;
		}

		// Removed by checkHideLoader as soon as the details cursor is handled, without waiting for
		// positions.
		setLoaderWithDarkenerOn(true);

		// add view to content-frame
		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

		return view;
	}

	
	@Override
	public int getPositionTitleResId() {
		// Also used as the title of the position category in instantiateFormSchema.
		return R.string.voucher_positions;
	}

	@Override
	public PositionEntity getPositionEntity() {
		// The voucher position table handed to the base class through this getter.
		return entities.voucherPosition;
	}
	
	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		switch (id) {
		case Constants.LOADER_ID_DETAILS: {
			// Same gguid in the URI path and in the GGUID selection.
			Uri URI = Uri.withAppendedPath(entities.voucher.getContentUri(), gguid);
			return new CursorLoader(getActivity(), URI, null, Voucher.GGUID.name + " = ?",
					new String[] { gguid }, null);
		}
		default:
			// Other ids, including the position list started below, get their loaders from the
			// base class.
			return super.handleCreateLoader(id, args);
		}
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
		case Constants.LOADER_ID_DETAILS: {
			// Set first, so checkHideLoader in this same step always hides the darkener.
			is_loaded = true;
			logCursorData(cursor);
			getHeaderInfo(cursor);
			
			mAdapter.setData(cursor);
			
			// The darkener comes off before positions are loaded, so the positions may appear
			// after the list is already usable.
			checkHideLoader();
			
			// Started only once details are shown; calling initLoader again with the same id
			// reuses the loader, and its cursor goes through the default branch to the base class.
			getLoaderManager().initLoader(Constants.LOADER_ID_POSITION_LIST, null, this);
			break;
		}

		default:
			// Position and other cursors not handled here are passed to the base class.
			super.processCursor(loaderID, cursor);
			break;
		}
	}
	
	private void checkHideLoader() {
		if (is_loaded)
		{
			setLoaderWithDarkenerOn(false);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// Any loader reset clears the adapter, so it does not keep a cursor that is about to
		// close.
		mAdapter.setData(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}
	
	/**
	 * ***********************************************************************************<br>
	 * <br>
	 * Helper Methods<br>
	 * <br>
	 * ***********************************************************************************
	 */
	private void getHeaderInfo(Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

		// An empty cursor leaves title and header text as they were.
		if (cursor.moveToFirst()) {
			fragmentTitle = CursorUtility.getString(cursor, Voucher.KEYWORD.name);
			
			// Off phones, an empty keyword falls back to a fixed title that also names the layer;
			// on phones the layer gets the generic voucher title.
			if (isPhone == false)
			{
				if (Utility.isEmpty(fragmentTitle)) {
					fragmentTitle = getString(R.string.unknown_voucher);
				}
				
				if (getLayer() != null)
					getLayer().setLayerName(fragmentTitle);
			}
			else if (getLayer() != null)
				getLayer().setLayerName(getFragmentTitle());
			
			mainText.setText(R.string.details);
		}
	}
	

	/**
	 * ***********************************************************************************<br>
	 * Overrides<br>
	 * BaseFragment<br>
	 * <br>
	 * ***********************************************************************************
	 */
	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.voucher;
	}

	@Override
	public String getFragmentTitle() {
		// Null when detached, because getString needs an attached activity.
		return (getActivity() != null) ? getString(R.string.voucher) : null;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// Five categories in display order: details, amounts, keywords, a position category
		// holding the PositionPlaceholder field under getPositionTitleResId, and notes.
		return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(
				new FieldCategory(R.string.details, Arrays.asList(
						new Field(Voucher.KEYWORD, 16, true, true),
						new Field(Voucher.VOUCHERTYPE, 0, true, true),
						new Field(Voucher.BVRNUMBER, 0, true, true),
						new Field(Voucher.VOUCHERDATE, 6, true, true),
						new Field(Voucher.CONSIGNEE, 0, true, true),
						new Field(Voucher.STATUS, 0, true, true)
						), null),
				new FieldCategory(R.string.amounts, Arrays.asList(
						new Field(Voucher.TOTALNETTOAMOUNT, 15, true, true),
						new Field(Voucher.TOTALDISCOUNT, 15, true, true),
						new Field(Voucher.TOTALAMOUNT, 15, true, true),
						new Field(Voucher.CURRENCYNAT, 0, true, true)
						), null),
				new FieldCategory(R.string.keywords, Arrays.asList(
						new Field(Voucher.NOTES, 1,
								true, true, false, true)
						), null),
				new FieldCategory(getPositionTitleResId(), Arrays.asList(
						new Field("PositionPlaceholder", 22, false, true)
						), null),
				new FieldCategory(R.string.cform_cat_notizen, Arrays.asList(
						new Field(Voucher.NOTES2, 1, true, true)
						), null)
				)));
	}


	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_receipt;
	}
}
