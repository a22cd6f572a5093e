/*
 * Shows the details of one shorthand text record as a list and then loads the objects linked to
 * it. onCreateView builds the list and adapter and starts the first loader once per fragment
 * instance. processCursor handles the details row: it fills the header and adapter, hides the
 * loading overlay and starts the linked-object loaders. The primary-object loader starts only when
 * the details row names a primary object type, which is kept in a field for that loader's result.
 * Tapping an object link opens a new layer, and tapping a contact row sends a jump-to-contact
 * message to the handler.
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
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.ObjectDetailsLinkControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.typed.details.HVShortHandTextDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.HVShorthandText;
import de.fentaro.gwx5.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Fragment to display the details of a shorthand text.
 */
public class HVShortHandTextDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener,
		LoaderManager.LoaderCallbacks<Cursor> {

	// response handler
	private BaseDetailsHandler handler = new BaseDetailsHandler();
	/**
	 * Set from the first details row in processCursor. It is read again when the primary-object
	 * loader is created and when its result is handed to the adapter, and it stays null until a
	 * details row with that column arrives.
	 */
	private String primaryObjectType;

	/**
	 * Get an instance of {@link HVShortHandTextDetailsFragment}.<br>
	 * Preferred way of instantiating an fragment
	 * 
	 * @param gguid
	 * @return the new fragment
	 */
	public static HVShortHandTextDetailsFragment newInstance(String gguid) {
		HVShortHandTextDetailsFragment newFragment = new HVShortHandTextDetailsFragment();
		// initFragment stores the gguid that every loader query, the adapter and the click
		// handling rely on later.
		newFragment.initFragment(gguid);
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class supplies the outer view. The details layout inflated next holds the list
		// and is added into the outer view's fragmentContent container at the end.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		View v = inflater.inflate(R.layout.fragment_details, container, false);
		initButtons(v);
		// set up the ListView and the adapter
		ListView list = (ListView) v.findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		// This placeholder footer is added before the optional dossier footer, so on phones it
		// sits above the dossier button.
		list.addFooterView(placeHolder);

		// hack for 4.4+ crash
		crashFixOnKitKatInit(inflater, container, list);

		if (isPhone) {
			// there's no own fragment header
			v.findViewById(R.id.details_header).setVisibility(View.GONE);

			setupPhoneNavigationBar();

			View footer = inflater.inflate(R.layout.include_dossier_button, null);
			// The controller is captured while the view is built, and the click listener uses this
			// reference rather than looking it up again at click time.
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

		// A new adapter is created each time the view is built. Later loader results go to
		// whichever adapter mAdapter holds at that moment.
		mAdapter = new HVShortHandTextDetailsAdapter(getActivity(), getFormSchema(), gguid);
		list.setAdapter(mAdapter);

		// The initialized flag keeps a rebuilt view from starting the initial loader a second time
		// for the same fragment instance.
		if (!initialized) {
			// load the details directly if the form schema is already there
			int loaderId = isFormSchemaLoaded() ? 19 : 16;
			getLoaderManager().initLoader(loaderId, null, this);
			initialized = true;
		}
		// The overlay stays on until checkHideLoader runs after the details cursor arrives.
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
			Uri uri = Uri.withAppendedPath(entities.hvShorthandText.getContentUri(), gguid);
			// The gguid is appended to the content URI and also bound as the selection argument.
			cursorLoader = new CursorLoader(getActivity(), uri, null, HVShorthandText.GGUID.name + " = ?",
					new String[] { gguid }, null);
			break;
		// This loader only starts after a details row gave a non-null primaryObjectType, and that
		// value is among its arguments.
		case Constants.LOADER_ID_LINKED_ENTITY_LIST_TYPE_SHORTPRIMOBJ:
			cursorLoader = new CursorLoader(getActivity(), entities.baseLinkedTo.getContentUri(), null,
					BaseLinkedToEntity.LINKEDTO.name + " = ? AND " + BaseLinkedToEntity.LINKEDTOATTRIBUTE.name + " = 'SHORTPRIMOBJ'",
					new String[] { gguid, "shorthandtext", "SHORTPRIMOBJ", primaryObjectType }, null);
			break;
		case Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_SHORTREFOBJECTS:
			// Loads the contacts linked to this record under the SHORTREFOBJECTS attribute.
			cursorLoader = new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null, BaseLinkedToEntity.LINKEDTO.name
					+ " = ? AND " + BaseLinkedToEntity.LINKEDTOATTRIBUTE.name + " = 'SHORTREFOBJECTS'", new String[] { gguid,
					"shorthandtext", "SHORTREFOBJECTS" }, null);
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
			{
				// is_loaded is set before checkHideLoader, so the overlay hides as soon as the
				// details arrive, without waiting for the linked-object loaders.
				is_loaded = true;
				logCursorData(cursor);
	
				// set header data
				getHeaderInfo(cursor);
	
				// set the data into the adapter
				mAdapter.setData(cursor);
	
				checkHideLoader();
	
				// On an empty cursor moveToFirst returns false, so primaryObjectType is not set
				// and the primary-object loader is not started. The contacts loader below still
				// starts.
				if (cursor.moveToFirst()) {
					primaryObjectType = CursorUtility.getString(cursor, HVShorthandText.PRIMARYOBJECTTYPE.name);
					if (primaryObjectType != null) {
						// initLoader reuses an existing loader with the same id, so a repeated
						// details result does not create a second one.
						getLoaderManager().initLoader(Constants.LOADER_ID_LINKED_ENTITY_LIST_TYPE_SHORTPRIMOBJ, null, this);
					}
				}
	
				// initiate loader for linked objects
				getLoaderManager().initLoader(Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_SHORTREFOBJECTS, null, this);
	
				break;
			}
		case Constants.LOADER_ID_LINKED_ENTITY_LIST_TYPE_SHORTPRIMOBJ:
			// Only the first row is used. Its GGUID becomes the primary object's gguid and is
			// paired with the type stored from the details row.
			if (cursor.moveToFirst()) {
				String primaryObjectGguid = CursorUtility.getString(cursor, HVShorthandText.GGUID.name);
				((HVShortHandTextDetailsAdapter) mAdapter).setPrimaryObject(primaryObjectGguid, primaryObjectType);
				// The adapter's primary object changed outside setData, so the list is told to
				// redraw.
				mAdapter.notifyDataSetChanged();
			}
			break;
		case Constants.LOADER_ID_LINKED_CONTACTS_LIST_TYPE_SHORTREFOBJECTS:
			((HVShortHandTextDetailsAdapter) mAdapter).addLinkedToList(cursor);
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
		Control control = (Control) mAdapter.getItem(position);
		// Object link rows open a new layer for the linked record. Every other row falls back to
		// the tag on the clicked view.
		if (control instanceof ObjectDetailsLinkControl) {
			TabController tabController = getParentTabController();
			if (tabController != null) {
				// detail fragment for object links
				String objectType = ((ObjectDetailsLinkControl) control).getObjectType();
				Gguid ownGguid = new Gguid(gguid);
				Gguid linkedGguid = new Gguid(((ObjectDetailsLinkControl) control).getGguid());
				ObjectType gwObjectType = ObjectType.fromString(objectType);
				// The layer shows the linked record's details and dossier with a darkener between
				// them. On phones it is named by this record's gguid text, and on tablets by the
				// row's title.
				LayerBuilder.aNewLayer(tabController, context).with(gwObjectType)
						.with(FragmentFactory.details(linkedGguid))
						.with((LeftFragmentBuilderSyntax) FragmentFactory.darkener())
						.with(FragmentFactory.dossier(linkedGguid)).nameOnPhone(ownGguid.idAsText)
						.nameOnTablet(control.getTitle())
						.build().create().open();
			}
		} else {
			// Untagged rows are ignored. A tagged row that is not a TwoRowsControl gets a message
			// with no target, so nothing is sent.
			if (view.getTag() != null) {
				Message msg = Message.obtain();
				Bundle b = new Bundle();
				if (view.getTag() instanceof TwoRowsControl) {
					TwoRowsControl twoRows = (TwoRowsControl) view.getTag();
					String gguid = twoRows.getGguid();
					msg.setTarget(handler);
					msg.what = Constants.TASK_ID_JUMP_TO_CONTACT;
					b.putString("openingContact", gguid);
					b.putString("openingContact", gguid);
				}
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
			// The title comes from the text column. On phones an empty title is not replaced and
			// the layer name is not set.
			fragmentTitle = CursorUtility.getString(cursor, HVShorthandText.FIELD_TEXT.name);
			if (!isPhone) {
				if (Utility.isEmpty(fragmentTitle)) {
					fragmentTitle = getString(R.string.unknown_shorthand_text);
				}
				if (getLayer() != null) {
					getLayer().setLayerName(fragmentTitle);
				}
			}

			// Once a row exists the header label is always the generic details string. The
			// record's own title only goes to the layer name.
			mainText.setText(R.string.details);
		}
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.hvShorthandText;
	}

	/**
	 * Creates the form schema of this fragment locally.
	 */
	@Override
	protected FormSchema instantiateFormSchema() {
		// The schema is built locally with four categories: text, general (date), report status
		// and primary object. Each holds a single field.
		FormSchema schema = new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(
				Arrays.asList(new FieldCategory[] { new FieldCategory(R.string.text, Arrays.asList(new Field[] {new Field("TEXT", 1, true, true) }), null),
										new FieldCategory(R.string.general, Arrays.asList(new Field[] {new Field(HVShorthandText.DATE, 5, true, true) }), null),
										new FieldCategory(R.string.status_of_report, Arrays.asList(new Field[] { new Field(HVShorthandText.STATUS, 10, true, true) }), null),
										new FieldCategory(R.string.primary_object, Arrays.asList(new Field[] {new Field(HVShorthandText.PRIMARYOBJECT, 0, true, true) }), null) })));
		return schema;
	}

}
