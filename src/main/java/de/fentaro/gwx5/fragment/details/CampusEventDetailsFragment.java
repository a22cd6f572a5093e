/*
 * Shows a campus event's details and chains further loads from them: after the event row arrives,
 * lecturers and then linked appointments, or appointments alone, are loaded and added to the
 * adapter. The next loader is started only from processCursor once the previous cursor is in, so
 * the steps run in order. The darkening overlay is cleared only when the appointment list arrives,
 * which ends every chain. Taps on appointment or lecturer rows either swap the middle panel of the
 * current layer or open a new layer, depending on leftFragment.
 */
package de.fentaro.gwx5.fragment.details;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.typed.details.CampusEventDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.provider.entity.details.CampusEvent;
import de.fentaro.gwx5.provider.entity.details.CampusLecturer;
import de.fentaro.gwx5.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;

public class CampusEventDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Set from the event's predecessor column when the details cursor arrives; a non-null value
	 * makes the chain load lecturers before appointments.
	 */
	private Gguid 	eventGguid = null;
	/**
	 * Chooses how row taps navigate: true replaces the middle panel of the current layer, false
	 * opens a new layer.
	 */
	private boolean	leftFragment = false;
	
	public static CampusEventDetailsFragment newInstance(Gguid gguid, boolean leftFragment) {
		
		CampusEventDetailsFragment newFragment = new CampusEventDetailsFragment();
		// The text form of the id becomes the gguid used by every loader query and by the new
		// layers opened on click.
		newFragment.initFragment(gguid.idAsText);
		newFragment.leftFragment = leftFragment;
		
		return newFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		View v = inflater.inflate(R.layout.fragment_details, container, false);
		
		initButtons(v);
								
		ListView list = (ListView) v.findViewById(R.id.listDetails);
		
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);

		// The same list set-up as the other details fragments: placeholder footer, then the shared
		// KitKat initialisation.
		crashFixOnKitKatInit(inflater, container, list);

		if (isPhone == true) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
		}
		
		mAdapter = new CampusEventDetailsAdapter(getActivity(), getFormSchema(), gguid);
		list.setAdapter(mAdapter);
		// Row taps go to onItemClick, which ignores them while the overlay is shown.
		list.setOnItemClickListener(this);

		// The loader is started once per fragment instance; later loaders are started from
		// processCursor.
		if (!initialized) {
		
			// load the entity data directly once the form schema is available
			final int loaderId = isFormSchemaLoaded() ? 19 : 16;
			
			getLoaderManager().initLoader(loaderId, null, this);
			
			initialized = true;
		}
		
		this.setLoaderWithDarkenerOn(true);
		
		ViewGroup root = (ViewGroup) view.findViewById(R.id.fragmentContent);
		root.addView(v);
		
		return view;
	}

	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		
		switch(id) {
			
			case Constants.LOADER_ID_DETAILS: {
				
				// The event is fetched by gguid, both appended to its content URI and bound as the
				// selection argument.
				Uri uri = Uri.withAppendedPath(entities.campusEvent.getContentUri(), gguid);

			    final String selClause = ProviderEntity.GGUID.name + " = ?";

			    return new CursorLoader(getActivity(), uri, null, selClause, new String[] { gguid }, null);
			}
			case Constants.LOADER_ID_APPOINTMENT_LIST: {
				// Linked appointments are read from the appointment link table with the newest
				// start time first.
				String sortOrder = Appointment.START_DT.name + " DESC";
				String selClause = BaseLinkedToEntity.LINKEDTO.name + " = ?";
				
				String selObjectType2 = entities.campusEvent.getDataObjectType();
				String selObjectType3 = entities.appointment.getDataObjectType();
				String[] selArgs = new String[]{gguid, selObjectType2, null, selObjectType3};
				return new CursorLoader(getActivity(), entities.appointmentLinkedTo.getContentUri(), null, selClause, selArgs, sortOrder);
			}
			case Constants.LOADER_ID_LECTURER_LIST: {
				// Linked lecturers are read from the contact link table, sorted by christian name
				// ascending.
				String sortOrder = CampusLecturer.CHRISTIANNAME.name + " ASC";
				String selClause = BaseLinkedToEntity.LINKEDTO.name + " = ?";

				String selObjectType2 = entities.campusEvent.getDataObjectType();
				String selObjectType3 = entities.contact.getDataObjectType();
				String[] selArgs = new String[]{gguid, selObjectType2, null, selObjectType3};
				return new CursorLoader(getActivity(), entities.contactLinkedTo.getContentUri(), null, selClause, selArgs, sortOrder);
			}
			default:
				// Any other loader id, including the one chosen in onCreateView, goes to the base
				// class.
				return super.handleCreateLoader(id, args);
		}
	}
	
	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		
		switch(loaderID) {
			
			// The appointment list is the last step of each chain, so the overlay is cleared here.
			case Constants.LOADER_ID_APPOINTMENT_LIST: {
				is_loaded = true;
				((CampusEventDetailsAdapter)mAdapter).addAppointmentList(cursor);
				this.setLoaderWithDarkenerOn(false);
				break;
			}
			case Constants.LOADER_ID_DETAILS: {
				is_loaded = true;
				// The adapter gets the details cursor first; the predecessor is then read after
				// getHeaderInfo has moved the cursor to its first row.
				mAdapter.setData(cursor);
				getHeaderInfo(cursor);
				eventGguid = getPredecessorGguidFromCursor(cursor);
				// lecturers are loaded first when there is a predecessor; appointments follow
				if (eventGguid != null) {
					getLoaderManager().initLoader(Constants.LOADER_ID_LECTURER_LIST, null, this);
				} else {
					getLoaderManager().initLoader(Constants.LOADER_ID_APPOINTMENT_LIST, null, this);
				}
				break;
			}
			// After lecturers are added, the chain continues with the appointment list.
			case Constants.LOADER_ID_LECTURER_LIST: {
				is_loaded = true;
				((CampusEventDetailsAdapter)mAdapter).addLecturerList(cursor);
				getLoaderManager().initLoader(Constants.LOADER_ID_APPOINTMENT_LIST, null, this);
				break;
			}
			default:
				super.processCursor(loaderID, cursor);
				break;
		}
	}
	
	private Gguid getPredecessorGguidFromCursor(Cursor cursor) {
		String gguidString = CursorUtility.getString(cursor, CampusEvent.RWEV_PREDECESSOR.name);
		XrmLogger.logger().d("gguidString: " + gguidString);
		// A null column gives a null Gguid and skips the lecturer step; otherwise the first two
		// characters of the stored value are dropped before the Gguid is built.
		return gguidString != null ? new Gguid(gguidString.substring(2)) : null;
	}
	
	private void getHeaderInfo(Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);

		if (cursor.moveToFirst()) {
			// The fragment title is always the generic details string; on tablets the layer is
			// named after the event's German title instead.
			fragmentTitle =  getString(R.string.details);
			if(isPhone == false) {
				if(this.getLayer() != null) { this.getLayer().setLayerName(CursorUtility.getString(cursor, CampusEvent.RWEV_TITLEGER.name)); }
			} else {
				// On phones the navigation bar is set up again here, now that the record has
				// loaded.
				setupPhoneNavigationBar();
				if(this.getLayer() != null) { this.getLayer().setLayerName(getFragmentTitle()); }				
			}
			mainText.setText(fragmentTitle);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Only the adapter's main data is cleared; lists added by addLecturerList and
		// addAppointmentList are not touched here.
		mAdapter.setData(null);
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.campusEvent;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// A single details category with six event fields, from title through to description.
		return new FormSchema(this.getFormSchemaKey(),
			new ArrayList<FieldCategory>(Arrays.asList(new FieldCategory[] {
				new FieldCategory(R.string.details, Arrays.asList(
					new Field[] {
						new Field(CampusEvent.RWEV_TITLEGER.name, 0, false, true),
						new Field(CampusEvent.RWEV_COURSENUMBER.name, 0, false, true),
						new Field(CampusEvent.RWEV_SWS.name, 0, false, true),
						new Field(CampusEvent.RWEV_ECTS.name, 0, false, true),
						new Field(CampusEvent.RWEV_LANGUAGE.name, 0, false, true),
						new Field(CampusEvent.RWEV_DESCRGER.name, 0, false, true)
					}
				), null)
			}))
		);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Taps are ignored while loading is shown, and a position equal to or above the adapter
		// count is the placeholder footer.
		if (this.hasDarkener() == false && position < mAdapter.getCount()) {
			Control control = (Control)mAdapter.getItem(position);
			// data id 7: appointment row, 6: lecturer row
			if (control.getDataId() == 7) {
				String appointmentGguid = ((TwoRowsControl)control).getGguid();
				if (leftFragment == true) {
					// In the left fragment the appointment replaces the middle panel and its row
					// is marked selected in this list.
					replaceDetailsFragment(AppointmentDetailsFragment.newInstance(false, appointmentGguid, null, false, null, null, null, null));
					mAdapter.setSelectedGGUID(appointmentGguid);
				} else {
					TabController tabController = getParentTabController();
					// Otherwise a new appointment layer opens with the appointment details and
					// this event's details, both built from gguids.
					LayerBuilder.aNewLayer(tabController, context)
						.with(ObjectType.objectTypeAppointment)
						.with(FragmentFactory.details(new Gguid(appointmentGguid)))
						.with(FragmentFactory.campusEventDetails(new Gguid(gguid)))
						.build().create().open();
				}
			} else if (control.getDataId() == 6) {
				String lecturerGguid = ((TwoRowsControl)control).getGguid();
				if (leftFragment == true) {
					replaceDetailsFragment(ContactDetailsFragment.newInstance(lecturerGguid));
					mAdapter.setSelectedGGUID(lecturerGguid);
				} else {
					TabController tabController = getParentTabController();
					// Lecturers open as address-type layers named with the lecturer string, again
					// paired with this event's details.
					LayerBuilder.aNewLayer(tabController, context)
						.with(ObjectType.objectTypeAddress)
						.with(FragmentFactory.details(new Gguid(lecturerGguid)))
						.with(FragmentFactory.campusEventDetails(new Gguid(gguid)))
						.name(R.string.lecturer)
						.build().create().open();
				}
			}
		}
	}
	
	/**
	 * Replaces the current layer's middle panel, tagging the new fragment by its tab controller
	 * and layer position; for example a controller hash of 1234 at position 2 gives the tag
	 * "_tcHash1234_layer2".
	 */
	private void replaceDetailsFragment(FragmentBase detailsFragment) {
		TabController tc = getParentTabController();
		Layer layer = getLayer();
		
		detailsFragment.setFragmentTagFromId("_tcHash" + tc.hashCode() + "_layer" + tc.getCurrentLayerPosition());
		layer.setMiddlePanel(detailsFragment);
		// The replace runs only after the middle panel is set, so the layer shows the new
		// fragment.
		layer.replace(false, true, false);
	}
	
	@Override
	public int getTabIconResourceId() {
		return R.drawable.objtype_campus_event;
	}
}
