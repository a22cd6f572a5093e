/*
 * Shows the details of one transaction volume record, followed by its linked customer and partner
 * contacts. The loaders run strictly in a chain: the details result starts the customer loader,
 * and the customer result starts the partner loader. The loading overlay is hidden only after the
 * partner result, so it covers the whole chain. Tapping a row tagged with a
 * TitleValueControlWithArrow that carries a gguid sends a jump-to-contact message to the handler.
 */
package de.fentaro.gwx5.fragment.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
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
import de.fentaro.gwx5.adapter.control.TitleValueControlWithArrow;
import de.fentaro.gwx5.adapter.typed.details.HVTransactionVolumeDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.HVTransactionVolume;
import de.fentaro.gwx5.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment to display the details of a transaction volume.
 */
public class HVTransactionVolumeDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	// response handler
	private BaseDetailsHandler handler = new BaseDetailsHandler();

	/**
	 * Get an instance of {@link HVTransactionVolumeDetailsFragment}.<br>
	 * Preferred way of instantiating an fragment
	 * 
	 * @param gguid
	 * @return the new fragment
	 */
	public static HVTransactionVolumeDetailsFragment newInstance(String gguid) {
		HVTransactionVolumeDetailsFragment newFragment = new HVTransactionVolumeDetailsFragment();
		// initFragment stores the gguid that the loader queries, the adapter and the contact-link
		// rows rely on.
		newFragment.initFragment(gguid);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		View v = inflater.inflate(R.layout.fragment_details, container, false);
		initButtons(v);
		// set up the ListView and the adapter
		ListView list = (ListView) v.findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		// The placeholder footer is added first, so on phones it sits above the dossier footer
		// added below.
		list.addFooterView(placeHolder);

		// hack for 4.4+ crash
		crashFixOnKitKatInit(inflater, container, list);

		if (isPhone) {
			// there's no own fragment header
			v.findViewById(R.id.details_header).setVisibility(View.GONE);

			setupPhoneNavigationBar();

			View footer = inflater.inflate(R.layout.include_dossier_button, null);
			// The click listener keeps this controller reference from view creation rather than
			// fetching it when clicked.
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
			list.addFooterView(footer);
		}

		// The adapter gets the fixed currency code EUR. It is rebuilt on every view creation, and
		// loader results always go to the current mAdapter.
		mAdapter = new HVTransactionVolumeDetailsAdapter(getActivity(), getFormSchema(), gguid, "EUR");
		list.setAdapter(mAdapter);

		// Because of the initialized flag, rebuilding the view does not start the first loader
		// again for the same fragment instance.
		if (!initialized) {
			// load the details directly if the form schema is already there
			int loaderId = isFormSchemaLoaded() ? 19 : 16;
			getLoaderManager().initLoader(loaderId, null, this);
			initialized = true;
		}
		// The overlay stays visible until the last loader in the chain, the partner contacts, has
		// delivered.
		setLoaderWithDarkenerOn(true);
		// add this new view to the views contained in this fragment
		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}

	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		CursorLoader cursorLoader = null;
		switch (id) {
		case Constants.LOADER_ID_DETAILS:
			/*
			 * load data from the provider
			 */
			Uri uri = Uri.withAppendedPath(entities.hvTransactionVolume.getContentUri(), gguid);
			// The gguid is used both in the URI path and as the bound selection argument.
			cursorLoader = new CursorLoader(getActivity(), uri, null, HVTransactionVolume.GGUID.name + " = ?",
					new String[] { gguid }, null);
			break;
		case Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_TRSVOLCUSTOMER:
			// Customer contacts are the contact links stored under the TRSVOLCUSTOMER attribute
			// for this record.
			cursorLoader = new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null, BaseLinkedToEntity.LINKEDTO.name
					+ " = ? AND " + BaseLinkedToEntity.LINKEDTOATTRIBUTE.name + " = 'TRSVOLCUSTOMER'", new String[] { gguid, "TRANSACTION_VOLUME",
					"TRSVOLCUSTOMER" }, null);
			break;
		case Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_TRSVOLPARTNER:
			// Partner contacts use the same query shape as the customer contacts, filtered on
			// TRSVOLPARTNER.
			cursorLoader = new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null, BaseLinkedToEntity.LINKEDTO.name
					+ " = ? AND " + BaseLinkedToEntity.LINKEDTOATTRIBUTE.name + " = 'TRSVOLPARTNER'", new String[] { gguid, "TRANSACTION_VOLUME",
					"TRSVOLPARTNER" }, null);
			break;
		default:
			// all other loaders are handled by the base class
			return super.handleCreateLoader(id, args);
		}
		return cursorLoader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
		case Constants.LOADER_ID_DETAILS:
			// is_loaded is not set here, unlike the shorthand text fragment, so the overlay stays
			// on while the linked contacts load.
			logCursorData(cursor);
			// set header data
			getHeaderInfo(cursor);
			// set the data into the adapter
			mAdapter.setData(cursor);
			// initiate loader for linked transaction volume customer
			getLoaderManager().initLoader(Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_TRSVOLCUSTOMER, null, this);
			break;
		case Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_TRSVOLCUSTOMER:
			((HVTransactionVolumeDetailsAdapter) mAdapter).updateData(cursor, "TRSVOLCUSTOMER");
			// The partner loader starts only after the customer data has been applied, which keeps
			// the two updates in a fixed order.
			getLoaderManager().initLoader(Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_TRSVOLPARTNER, null, this);
			break;
		case Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_TRSVOLPARTNER:
			// The partner result is the end of the chain, so only here is the data marked as
			// loaded and the overlay hidden.
			is_loaded = true;
			((HVTransactionVolumeDetailsAdapter) mAdapter).updateData(cursor, "TRSVOLPARTNER");
			checkHideLoader();
			break;
		default:
			super.processCursor(loaderID, cursor);
			break;
		}

	}

	/**
	 * Hides the loader with darkener once the main data is loaded
	 * ({@link #is_loaded}).
	 */
	private void checkHideLoader() {
		// all loaders have finished
		if (is_loaded) {
			setLoaderWithDarkenerOn(false);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		// clear the data in the adapter
		mAdapter.setData(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only tagged views are handled. gguid stays null for any other tag type, so no message is
		// sent for them.
		if (view.getTag() != null) {
			Message msg = Message.obtain();
			Bundle b = new Bundle();
			String gguid = null;
			if (view.getTag() instanceof TitleValueControlWithArrow) {
				XrmLogger.logger().d("item click titlevaluedata");
				TitleValueControlWithArrow titleValue = (TitleValueControlWithArrow) view.getTag();
				gguid = titleValue.getGguid();
				if (gguid != null) {
					msg.setTarget(handler);
					msg.what = Constants.TASK_ID_JUMP_TO_CONTACT;
					b.putString("openingContact", gguid);
					b.putString("openingContact", gguid);
				} else {
					XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "No gguid for selected item! Probably caused by server-side problem.");
				}
			}
			// The message is only sent when a gguid was found. Without one it is neither filled
			// nor sent.
			if (gguid != null) {
				msg.setData(b);
				if (msg.getTarget() != null) {
					msg.sendToTarget();
				}
			}
		}

	}

	private void getHeaderInfo(Cursor cursor) {
		final TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
		if (cursor.moveToFirst()) {
			// The keyword column becomes the title. On phones an empty value is left as is and the
			// layer name is not touched.
			fragmentTitle = CursorUtility.getString(cursor, HVTransactionVolume.KEYWORD.name);
			if (!isPhone) {
				if (Utility.isEmpty(fragmentTitle)) {
					fragmentTitle = getString(R.string.unknown_transaction_volume);
				}
				if (getLayer() != null) {
					getLayer().setLayerName(fragmentTitle);
				}
			}

			// The header label is always the generic details text once a row exists.
			mainText.setText(R.string.details);
		}
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.hvTransactionVolume;
	}

	/**
	 * Creates the form schema of this fragment locally.
	 */
	@Override
	protected FormSchema instantiateFormSchema() {
		// The schema is built locally as one general category holding seven fields: article,
		// customer, partner, significant, unit price, quantity and total price.
		FormSchema schema = new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(
				Arrays.asList(
						new FieldCategory(R.string.general, Arrays.asList(new Field[] { new Field(HVTransactionVolume.ARTICLE, 0, true, true),
								new Field(HVTransactionVolume.CUSTOMER, 0, true, true), new Field(HVTransactionVolume.PARTNER, 0, true, true),
								new Field(HVTransactionVolume.SIGNIFICANT, 0, true, true),
								new Field(HVTransactionVolume.UNIT_PRICE_NET, 15, true, true),
								new Field(HVTransactionVolume.QUANTITY, 10, true, true),
								new Field(HVTransactionVolume.TOTAL_PRICE_NET, 15, true, true) }), null) )));
		return schema;
	}
}
