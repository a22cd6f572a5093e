/*
 * Shows one opportunity record as a sectioned list, lets the user edit it, and saves it back
 * through the content resolver on a worker thread. onCreateView builds the list, buttons and
 * adapter and starts the first loader. processCursor then puts the details cursor into the adapter
 * and restarts the linked-contacts loader, and that loader's result leads on to the positions. The
 * save thread reports back only by posting messages to the handler, which ends new mode, closes
 * edit mode, shows error dialogs and reloads the top layer's fragments. The edit, save and cancel
 * commands share a button lock, which is freed either by the command itself or by the handler once
 * it has processed the result.
 */
package de.fentaro.gwx5.fragment.details;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.adapter.control.ColleagueControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.typed.details.OpportunityDetailsAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.OpenNewProductPositionLayerCommand;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.DossierFragment;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx5.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx5.interfaces.TypedAdapterListener;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.layer.SaveToLayerCommand;
import de.fentaro.gwx5.orm.builders.OpportunityBuilder;
import de.fentaro.gwx5.orm.entities.OpportunityORM;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.PositionEntity;
import de.fentaro.gwx5.provider.entity.details.Opportunity;
import de.fentaro.gwx5.util.ContactPrefillData;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

/**
 * The fragment is its own listener for list clicks, adapter callbacks, the date dialog, the
 * participant dialog and the linked-contact helper.
 */
public class OpportunityDetailsFragment extends BaseDetailsFragment implements
		AdapterView.OnItemClickListener, TypedAdapterListener,
		DateTimeSelectorDialogFragment.OnDateSetListener,
		ParticipantDialogFragmentListener,
		LinkedContactHelper.LinkedContactListHelperFragment {

	/**
	 * Key under which the gguid of a position to scroll to is kept across a rebuild;
	 * onRestoreAtRebuild reads it and scrollTo clears it.
	 */
	public static final String ONSAVE_SCROLLTOPOSITIONS_AT_REOPEN = "ScrollToPositions";
	/**
	 * Field names for the three vendor fields in the schema; they are plain strings, not
	 * Opportunity columns.
	 */
	public final static String VENDORINFORMATION = "VENDORINFORMATION";
	public final static String VENDORINFORMATION2 = "VENDORINFORMATION2";
	public final static String VENDORINFORMATION3 = "VENDORINFORMATION3";

	/**
	 * nullGguid means no scroll is pending; scrollTo only acts when this holds a real gguid.
	 */
	private Gguid scrollToPositionGguid = Gguid.nullGguid;
	private LinkedContactHelper linkedContactHelper;
	/**
	 * Read from the details cursor in processCursor and later handed to
	 * buildEntityFromContainedObject.
	 */
	private String currency;
	private String marginalReturn;
	/**
	 * Set from outside via setPrefillableCustomer and written into the customer row each time edit
	 * mode is switched on.
	 */
	private ContactPrefillData prefillableCustomer;
	/**
	 * Latest linked-contacts cursor. It is reset to null whenever a new details cursor arrives and
	 * stays null until the linked-contacts loader delivers again; onSetEditMode rebuilds the
	 * contact block from it.
	 */
	protected Cursor linkedToCursor;
	{
		// Runs on the UI thread and receives the results that the save thread and the click
		// handling post through messageToUIThread or sendToTarget.
		handler = new BaseDetailsHandler() {
			@Override
			public void handleMessage(Message msg) {
				// messages arriving after the browser has stopped are ignored
				if (!controller.isBrowserRunning()) {
					return;
				}

				String gg = null;
				switch (msg.what) {

					// Posted by the save thread after a successful insert, with the new gguid
					// under KEY_OPEN. It shares this path with plain opening: details, categories
					// and dossier of the top layer are reloaded for that gguid, in that order.
					case Constants.TASK_ID_END_NEW_MODE:
					case Constants.TASK_ID_OPEN_DETAILS: {
						boolean fragmentChanged = false;
						try {
							Bundle b = msg.getData();

							if (b != null) {
								if (b.containsKey("KEY_OPEN")) {
									gg = b.getString("KEY_OPEN");
									Gguid gguid = new Gguid(gg);

									TabController tabController = getParentTabController();
									FragmentBase.theTopLayerOf(tabController)
											.reload(FragmentFactory.details(gguid))
											.reload(FragmentFactory.categories(gguid,
													OpportunityDetailsFragment.this.searchExp,
													-1))
											.reload(FragmentFactory.dossier(gguid));

								}
							}
						} finally {
							// The finally block frees the button lock that the save command handed
							// over, even when the reload throws.
							if (!fragmentChanged) {
								freeButtonLock();
							}
						}
						break;
					}
					case Constants.TASK_ID_CLOSE_EDIT: {
						// Turns the "sending" loader text off again; the save command turned it on
						// when it started the thread.
						setSendToServerText(false);
						boolean fragmentChanged = false;
						try {
							Bundle b = msg.getData();
							boolean has_error = false;
							// Clears the parallel-editing flag before this result is evaluated, so
							// that only a new 101 code can set it again.
							setParallelEditingError(false);
							if (b != null) {

								// sth. went wrong
								if (b.containsKey("KEY_CREATING_ERROR")
										&& b.getBoolean("KEY_CREATING_ERROR")) {
									has_error = true;
									int error_code = 0;
									if (b.containsKey("KEY_ERROR_CODE")) {
										error_code = b.getInt("KEY_ERROR_CODE");
									}
									showAlertDialog(
											getString(R.string.new_opportunity),
											error_code == 200 ? getString(R.string.error_cant_save_no_connection_to_server)
													: getString(R.string.data_object_not_created));
								} else if (b.containsKey("KEY_SAVING_ERROR")
										&& b.getBoolean("KEY_SAVING_ERROR")) {
									has_error = true;
									int error_code = b.getInt("KEY_ERROR_CODE");
									showAlertDialog(
											getString(R.string.opportunity),
											error_code == 200 ? getString(R.string.error_cant_save_no_connection_to_server)
													: (
													error_code == 101
													? getString(R.string.server_error_parallel_editing)
													: getString(R.string.data_object_not_saved)));
									if (error_code == 101) {
										setParallelEditingError(true);
									}
								}

								// On success edit mode is left. On an error the fragment stays in
								// edit mode and only the darkener is hidden, so the input is kept
								// for another try.
								if (!has_error) {
									setEditMode(false);
								} else {
									setLoaderWithDarkenerOn(false);
								}

								// Reloads when edit mode was left, when there was no error, or
								// after a parallel-editing error. For example, a save error with
								// code 0 keeps edit mode and skips this block, while code 101
								// reloads but skips the dossier.
								if (!editMode || !has_error
										|| isParallelEditingError()) {
									try {

										linkedContactHelper.clearLinks();
										reloadLoader(19);

										if (!isParallelEditingError()) {
											TabController tabController = getParentTabController();
											FragmentBase.theTopLayerOf(tabController)
													.reload(FragmentFactory.dossier(new Gguid(
															gguid)));
										}

									} catch (IllegalStateException e) {
										XrmLogger.logger().e("ERROR", e);
									}

									refreshCockpit();
								}

							}
						} finally {
							if (!fragmentChanged)
								freeButtonLock();
						}
						break;
					}
					// Posted by onItemClick for colleague rows. The list position travels through
					// the dialog so that onOkParticipantDialog can update the same row.
					case Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG: {
						Bundle b = msg.getData();
						if (null != b && b.containsKey("position")) {
							int position = b.getInt("position");

							final ArrayList<ParticipantData> participants = controller
									.getUserProfile().getUgrList();
							// No dialog is shown when the user profile has no participant list.
							if (null != participants) {
								ParticipantDialogFragment dialog = ParticipantDialogFragment
										.newInstance(
												3,
												participants,
												null,
												0,
												false,
												OpportunityDetailsFragment.this,
												position);
								dialog.showDialog(controller, fragmentManager);
							}
						}
						break;
					}

					// Any other task ids are handled by the base handler.
					default:
						super.handleMessage(msg);
						break;
				}
			}

		};
	}

	/**
	 * The instance initializer above assigns this field; since this declaration has no
	 * initializer, it does not reset that value.
	 */
	private OpportunityDetailsFragment.BaseDetailsHandler handler;

	@Override
	public int getPositionTitleResId() {
		return R.string.opportunity_positions;
	}

	public int getLinkedToTitleResId() {
		return R.string.opportunity_contacts;
	}

	/**
	 * Creates the fragment and binds it to the record's gguid via initFragment.
	 */
	public static OpportunityDetailsFragment newInstance(String gguid) {
		OpportunityDetailsFragment newFragment = new OpportunityDetailsFragment();
		newFragment.initFragment(gguid);
		return newFragment;
	}

	/**
	 * The tag is built from the tab controller's hash and the current layer, e.g.
	 * "_tcHash12345_layer2", so it is distinct per tab and layer.
	 */
	private OpportunityDetailsFragment newDetailsFragmentInstance(String gguid) {
		TabController tabController = getParentTabController();
		OpportunityDetailsFragment detailsFragment = OpportunityDetailsFragment
				.newInstance(gguid);
		detailsFragment.setFragmentTagFromId("_tcHash" + tabController.hashCode() + "_layer"
				+ tabController.getCurrentLayerPosition());
		return detailsFragment;
	}

	/**
	 * Uses the same tag scheme as the details fragment and opens the dossier for the
	 * "GWOPPORTUNITY" type with this gguid.
	 */
	private DossierFragment newDossierFragmentInstance(String gguid) {
		TabController tabController = getParentTabController();
		DossierFragment dossierFragment = DossierFragment.newInstance(false,
				null, "GWOPPORTUNITY", gguid,
				1, -1, null);
		dossierFragment.setFragmentTagFromId("_tcHash" + tabController.hashCode() + "_layer"
				+ tabController.getCurrentLayerPosition());
		return dossierFragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// The base view is a wrapper; the inflated details layout is added into its
		// fragmentContent container at the end.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		final View v;
		v = inflater.inflate(R.layout.fragment_details, container, false);
		initButtons(v);
		editButton = (ImageButton) v.findViewById(R.id.btnEdit);
		saveButton = (ImageButton) v.findViewById(R.id.btnEditSave);
		cancelButton = (ImageButton) v.findViewById(R.id.btnEditCancel);
		ListView list = (ListView) v.findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);

		// Footers appear in the order they are added, so on phones this placeholder sits above the
		// dossier button footer.
		View placeHolder = View.inflate(context,
				R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);
		crashFixOnKitKatInit(inflater, container, list);

		// Phones hide the header and get a dossier button that opens the drawer. Tablets wire
		// edit, save and cancel to their commands instead.
		if (isPhone) {
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			footer = inflater.inflate(R.layout.include_dossier_button, null);

			final TabController tabCtrlr = getParentTabController();
			Button btnOpenDossier = (Button) footer
					.findViewById(R.id.dossierOpen);
			btnOpenDossier
					.setTextColor(resources.getColor(R.color.white));
			btnOpenDossier.setText(R.string.dossier);
			btnOpenDossier.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					tabCtrlr.requestDrawerOpenWithAnimation();
				}
			});
			list.addFooterView(footer);

		} else {
			// hasEditPermission also requires positionsLoaded, so the button is hidden until
			// positions are in. processCursor re-checks this after every load.
			editButton.setVisibility(hasEditPermission() ? View.VISIBLE
					: View.GONE);
			editButton
					.setOnClickListener(new CommandWrapperClickListener(
							createEditCommand()));
			saveButton
					.setOnClickListener(new CommandWrapperClickListener(
							createSaveCommand()));
			cancelButton
					.setOnClickListener(new CommandWrapperClickListener(
							createCancelCommand()));
		}

		// The adapter gets the same handler as the fragment; the schema decides which rows it
		// builds.
		mAdapter = new OpportunityDetailsAdapter(getActivity(), getFormSchema(), null,
				handler);

		mAdapter.setTypedAdapterListener(this);

		if (newMode) {
			mAdapter.setNewMode(true);
		}
		XrmLogger.logger().e("Adapter is created.");

		list.setAdapter(mAdapter);

		setLinkedContactHelper();

		// On first creation in view mode the details loader starts at once if the schema is
		// loaded, and otherwise the additional-fields loader runs first. The initialized flag
		// keeps a recreated view from starting the loader again.
		if ((!initialized) && (!newMode)) {
			if (isFormSchemaLoaded())
				getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null, this);
			else
				getLoaderManager().initLoader(Constants.LOADER_ID_ADDITIONAL_FIELDS, null, this);
			setLoaderWithDarkenerOn(true);
			initialized = true;
		}

		// New mode starts by message when the schema is ready; otherwise the fields are loaded
		// first while the darkener shows.
		if (newMode) {
			if (isFormSchemaLoaded()) {
				messageToUIThread(handler, Constants.TASK_ID_START_NEW_MODE, null);
			} else {
				getLoaderManager().initLoader(Constants.LOADER_ID_ADDITIONAL_FIELDS, null, this);
				setLoaderWithDarkenerOn(true);
			}
		}

		// On phones the fragment always starts outside edit mode.
		if (isPhone) {
			setEditMode(false);
			setupPhoneNavigationBar();
		}

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);

		return view;
	}

	/**
	 * Scrolls to the remembered position's row, or to the given section position when the adapter
	 * does not know that gguid (it returns -1).
	 */
	@Override
	public void scrollTo(int positionOfSection) {
		if (!scrollToPositionGguid.isNull()) {
			int positionOfItem = mAdapter
					.getPositionForGguid(scrollToPositionGguid);
			if (positionOfItem == -1)
				positionOfItem = positionOfSection;
			final int positionToScroll = positionOfItem;

			final ListView list = (ListView) getView().findViewById(R.id.listDetails);
			ViewTreeObserver vto = list.getViewTreeObserver();
			// The scroll waits for the next layout so that the list height is known. Height / 2
			// puts the row halfway down: with an 800 px list its top ends 400 px below the list
			// top.
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				@SuppressLint("NewApi")
				public void onGlobalLayout() {
					// smoothScrollToPositionFromTop needs HONEYCOMB or later; older devices jump
					// there instead.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						list.smoothScrollToPositionFromTop(positionToScroll + 1, list.getHeight() / 2);
					} else {
						list.setSelectionFromTop(positionToScroll + 1, list.getHeight() / 2);
					}
					// The listener removes itself after the first layout, so each call scrolls
					// only once.
					list.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
			});
			// The target is reset and the null value is also saved to the layer, so a later
			// rebuild restores no pending scroll.
			scrollToPositionGguid = Gguid.nullGguid;
			// damit ist klar, dass dies nur einmal vorkommen kann
			layer.doSaveCommand(new SaveToLayerCommand<Gguid>(
					ONSAVE_SCROLLTOPOSITIONS_AT_REOPEN, scrollToPositionGguid));
		}
	}

	/**
	 * Builds a new helper on each onCreateView and sets it up for the "CONTACT" link attribute,
	 * with its icon, list title and add-button text.
	 */
	private void setLinkedContactHelper() {
		this.linkedContactHelper = new LinkedContactHelper(this, entities);
		this.linkedContactHelper.setContactIcon(getResources().getDrawable(
				R.drawable.participant_user));
		this.linkedContactHelper
				.setListContactType(getString(getLinkedToTitleResId()));
		this.linkedContactHelper
				.setListLinkAttribute("CONTACT");
		this.linkedContactHelper
				.setListAddButtonText(getString(R.string.general_add_button_text));
	}

	@Override
	public PositionEntity getPositionEntity() {
		return entities.opportunityPosition;
	}

	/**
	 * The details query gives the gguid both in the URI path and as a selection argument. Linked
	 * contacts come from the helper, and any other id is passed to the base class.
	 */
	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		Loader<Cursor> result;
		switch (id) {
			case Constants.LOADER_ID_DETAILS: {
				final Uri URI = Uri.withAppendedPath(
						entities.opportunity.getContentUri(), gguid);
				result = new CursorLoader(getActivity(), URI, null,
						Opportunity.GGUID.name + " = ?",
						new String[] { gguid }, null);

				break;
			}
			case Constants.LOADER_ID_LINKED_CONTACTS_LIST: {
				result = linkedContactHelper.createCursorLoaderToList();

				break;
			}
			default: {
				return super.handleCreateLoader(id, args);
			}
		}

		return result;
	}

	@Override
	protected void processCursor(final int loaderID, Cursor cursor) {

		switch (loaderID) {
			case Constants.LOADER_ID_SCHEMA: {
				super.processCursor(loaderID, cursor);
				break;
			}
			case Constants.LOADER_ID_DETAILS: {
				// The new details cursor replaces the old one, and the contacts cursor is dropped
				// until its loader reloads.
				detailsCursor = cursor;
				linkedToCursor = null;
				
				is_loaded = true;
				logCursorData(cursor);
				getHeaderInfo(cursor);
				// Currency and marginal return must be read before the entity is built below,
				// since the builder uses both fields.
				getCurrency(cursor);
				getMarginalReturn(cursor);
				
				checkNotesFieldEditable(cursor);
				
				mAdapter.setData(cursor);
				mAdapter.setCurrentEntity(buildEntityFromContainedObject());
				// Restarted on every details load, so the contact block always follows the latest
				// record.
				getLoaderManager().restartLoader(Constants.LOADER_ID_LINKED_CONTACTS_LIST, null, this);

				// The writeability check is skipped in edit mode and after a parallel-editing
				// error.
				if(!isParallelEditingError()) {
					if (!editMode)
						checkDetailsIsWriteable(cursor);
				}

				break;
			}
			case Constants.LOADER_ID_LINKED_CONTACTS_LIST: {
				linkedToCursor = cursor;
				linkedContactHelper
						.createAndAddLinkedContactBlock(cursor, getString(getLinkedToTitleResId()));
				mAdapter.notifyDataSetChanged();
				// Outside edit mode a further reload is requested. In edit mode positions are
				// marked as loaded at once, so the loader can be hidden.
				if (!editMode)
					reloadLoader(54);
				else
					positionsLoaded = true;

				break;
			}
			default: {
				super.processCursor(loaderID, cursor);
				break;
			}
		}

		// Runs after every cursor. The loader overlay only goes away once both is_loaded and
		// positionsLoaded are true.
		enableEditButtonIfHasPermission();

		checkHideLoader();
	}

	@Override
	public boolean hasEditPermission() {
		// Edit rights only count once the positions have loaded.
		return super.hasEditPermission() && positionsLoaded;
	}

	private void getCurrency(Cursor cursor) {
		currency = CursorUtility.getString(cursor, Opportunity.CURRENCYNAT.name, null);
	}
	private void getMarginalReturn(Cursor cursor) {
		marginalReturn = CursorUtility.getString(cursor, Opportunity.MARGINALRETURN.name, null);
	}

	private void checkHideLoader() {
		if(is_loaded && positionsLoaded)
			setLoaderWithDarkenerOn(false);
	}

	/**
	 * Any loader reset clears the adapter data.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		mAdapter.setData(null);
	}

	@Override
	protected void onSetEditMode(boolean editMode) {
		this.editMode = editMode;
		crashFixOnKitKatOnSetEditMode(editMode);
		setButtons(editMode);
		TabController tc = getParentTabController();


		// On tablets, edit mode darkens both side panels and hides the action bar. A failure there
		// is logged without stopping the button switch. Without a tab controller the method
		// returns before the adapter is updated.
		if (!isPhone) {
			if (tc == null) {
				return;
			}

			try {
				Layer layer = tc.getTopLayer();
				layer.getLeftPanel().setForcedDarkener(editMode);
				layer.getRightPanel().setForcedDarkener(editMode);
				((XRMBrowser)getActivity()).hideActionBar(editMode);
			} catch (Exception e) {
				e.printStackTrace();
				XrmLogger.logger().e("No underlaying layer found!");
			}

			if (editMode) {
				saveButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.GONE);
			} else {
				editButton.setVisibility(View.VISIBLE);
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
			}

		} else {
			// On phones, edit mode hides every button, the dossier footer and the drawer; leaving
			// it shows the footer and drawer again.
			if (editMode) {
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				getLayer().setDrawerVisibility(View.GONE);
			} else {
				footer.setVisibility(View.VISIBLE);
				getLayer().setDrawerVisibility(View.VISIBLE);
			}
			setupPhoneNavigationBar();
		}

		mAdapter.setEditMode(editMode);
		mAdapter.setNewMode(newMode);

		// The adapter is rebuilt from the cached cursors instead of reloading, and the contact
		// block is added again from linkedToCursor.
		mAdapter.setData(detailsCursor);
		linkedContactHelper.createAndAddLinkedContactBlock(linkedToCursor, getString(getLinkedToTitleResId()));



		// Leaving edit mode after a parallel-editing error reloads the record. Positions are added
		// back from positionsCursor when one exists.
		if (!editMode) {
			if (isParallelEditingError()) {
				reloadLoader(54);

				layerOf(this).reload(
						FragmentFactory.details(new Gguid(gguid)));
			}
			if (positionsCursor != null)
				mAdapter.addPositionList(positionsCursor, getPositionEntity());
		}
		mAdapter.notifyDataSetChanged();

		// The customer prefill is applied each time edit mode is switched on, at the fixed
		// position from getCustomerFieldPosition.
		if (prefillableCustomer != null && editMode) {
			linkedContactHelper.replaceExistingContactData(getCustomerFieldPosition(),
					prefillableCustomer.gguid,
					prefillableCustomer.visibleName);
		}
	}

	/**
	 * Fixed adapter position passed to replaceExistingContactData.
	 */
	private int getCustomerFieldPosition() {
		return 7;
	}

	@Override
	public Command createCancelCommand() {
		// Does nothing unless it gets the button lock. It leaves edit mode, and a new record not
		// started from the left panel goes back to the previous layer, but only when the current
		// layer position is above 0.
		return new Command() {

			@Override
			public void execute() {
				if (getButtonLock()) {
					try {
						controller.hideKeyboard();
						setEditMode(false);
						if (newMode && !newModeFromLeftPanel) {
							TabController tc = getParentTabController();
							if (tc == null) {
								return;
							}
							if (tc.getCurrentLayerPosition() > 0)
								tc.showPreviousLayer();
						}
					} finally {
						if (!newMode)
							freeButtonLock();
					}
				}
			}
		};
	}


	/**
	 * Chooses an action from the row's tag type. Add or edit contact rows go to the helper,
	 * read-only contact rows jump to the contact, and colleague rows open the participant dialog.
	 * A message is sent only when one of the last two set a target.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		if (view.getTag() != null) {
			Message message = Message.obtain();
			Bundle bundle = new Bundle();

			if (linkedContactHelper.isAddNewContactButton((Control) view.getTag())
					|| linkedContactHelper.isContactEditData((Control)view.getTag())) {

				linkedContactHelper.handleAddContactToListClick(view, position);

			} else if (view.getTag() instanceof TwoRowsControl
					&& linkedContactHelper.isNotEditableContactData((Control) view.getTag())) {

				TwoRowsControl trd = (TwoRowsControl) view.getTag();
				String gguid = trd.getGguid();

				message.setTarget(handler);
				message.what = Constants.TASK_ID_JUMP_TO_CONTACT;
				bundle.putString("openingContact", gguid);
				bundle.putString("openingContact", gguid);

			} else if (view.getTag() instanceof ColleagueControl) {
				message.setTarget(handler);
				message.what = Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG;
				bundle.putInt("position", position);
			}

			message.setData(bundle);
			if (null != message.getTarget())
				message.sendToTarget();
		}
	}

	/**
	 * Moves the cursor to its first row and does nothing when it is empty. Tablets use KEYWORD as
	 * the layer name, falling back to the unknown-opportunity text; phones use getFragmentTitle.
	 */
	private void getHeaderInfo(Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
		if (cursor.moveToFirst()) {
			fragmentTitle = CursorUtility.getString(cursor,
					Opportunity.KEYWORD.name);
			if (!isPhone) {

				if (Utility.isEmpty(fragmentTitle))
					fragmentTitle = getString(R.string.unknown_opportunity);
				if (getLayer() != null) {
					getLayer().setLayerName(fragmentTitle);
				}

			} else {
				if (getLayer() != null) {
					getLayer().setLayerName(getFragmentTitle());
				}
			}
			mainText.setText(R.string.details);
		}
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.opportunity;
	}

	@Override
	public void openDatePickerDialogFor(DateEditControl date) {
		// Only one dialog at a time: selected_date stays set until onDateSet or onCancelDate
		// clears it. Months are zero-based, so the range is 1 Jan 1900 to 31 Dec 2040. A stamp of
		// 0 opens at the current time, and normal fields show the date only.
		if (selected_date == null) {
			selected_date = date;
			DateTimeSelectorDialogFragment newFragment = DateTimeSelectorDialogFragment
					.newInstance(date.getTimeStamp() == 0 ? new GregorianCalendar()
													.getTimeInMillis() : date
															.getTimeStamp(), new GregorianCalendar(1900, 0, 1)
																	.getTimeInMillis(),
							new GregorianCalendar(2040, 11, 31).getTimeInMillis(),
							date.getField().isNormalField(),
							date.getField().isNormalField(),
							false, date.getField().isNormalField() ?

									DateTimeSelectorDialogFragment.Show.DATE_ONLY
															:

											DateTimeSelectorDialogFragment.Show.DATE_AND_TIME);

			newFragment.setOnDateSetListener(this);
			newFragment.showDialog(controller, fragmentManager);
		}
	}

	@Override
	public void onDateSet(long timeMillis) {

		String fn = selected_date.getField().getFieldName();

		// For start and end dates, a cleared value (0) or a field whose stamp is -1 is set
		// directly. Any other pick goes through autoSetDateFieldFrom, which is given both field
		// names so it can set the pair together.
		if (fn.equals(Opportunity.START_DT.name)
				|| fn.equals(Opportunity.END_DT.name)) {

			if (timeMillis == 0L || selected_date.getTimeStamp() == -1L) {
				selected_date.setTimeStamp(timeMillis);
				selected_date.refresh();
			} else {
				mAdapter.autoSetDateFieldFrom(fn,
						Opportunity.START_DT.name,
						Opportunity.END_DT.name,
						timeMillis, true, false);
			}

		} else {
			selected_date.setTimeStamp(timeMillis);
			selected_date.refresh();
		}
		selected_date = null;
	}

	@Override
	public void onClearDate() {
		// Clearing a date is handled as picking 0.
		onDateSet(0);
	}

	@Override
	public void onCancelDate() {
		selected_date = null;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		// Eight categories, shown in this order. The positions category holds only the placeholder
		// field, and the vendor category uses the three string constants.
		return new FormSchema(
				getFormSchemaKey(),
			new ArrayList<>(Arrays.asList(

				new FieldCategory(R.string.opportunity_details, Arrays.asList(
						new Field(Opportunity.KEYWORD,
							16, true, true),
						new Field(Opportunity.OPPORTUNITYNUMBER,
							0, true, true),
						new Field(Opportunity.STATUS,
							0, true, true),
						new Field(Opportunity.DISTRIBUTIONPHASE,
							0, true, true),
						new Field(Opportunity.SOURCE, 0,
							true, true)
				), null),

					new FieldCategory(R.string.opportunity_customer,Arrays
						.asList
							(
					new Field(Opportunity.ACCOUNTINFORMATION,
						0, true, true)
					), null),

					new FieldCategory(R.string.volume, Arrays
						.asList(

							new Field(Opportunity.PROBABILITY,
									18, true, true),
							new Field(Opportunity.OPPTOTALAMOUNT,15,false
									,true),
							new Field(Opportunity.RELATIVEAMOUNT,15,false
									,true)
						), null),

					new FieldCategory(R.string.date_and_time, Arrays
						.asList(
							new Field(Opportunity.START_DT,
									6, true, true),
							new Field(Opportunity.END_DT,
									6, true, true)
						), null),

					new FieldCategory(R.string.opportunity_personincharge,
							Arrays
								.asList(
									new Field(
													Opportunity.PERSONINCHARGE,
													0, true,
													true),
									new Field(
													Opportunity.ATTORNEYINFACT,
													0, true,
													true)
								), null),

					new FieldCategory(R.string.opportunity_vendor,Arrays
					.asList(
						new Field(
							VENDORINFORMATION, 0, true, true),
						new Field(
							VENDORINFORMATION2, 0, true, true),
						new Field(
							VENDORINFORMATION3, 0, true, true)
					), null),

					new FieldCategory(getPositionTitleResId(), Arrays
						.asList(
								new Field("PositionPlaceholder",
										22, false, true)),null),

					new FieldCategory(R.string.notes,
							Arrays.asList(
								new Field(Opportunity.NOTES2,
										1, true, true)
							)
									, null)

			)));
	}
	@Override
	public Command createSaveCommand() {
		// Saves only in edit mode, and only online; offline it shows a dialog. The values are read
		// from the adapter on the UI thread before the worker thread starts.
		return new Command() {

			@Override
			public void execute() {
				if (getButtonLock()) {
					boolean threadStarted = false;
					try {
						if (editMode) {

							if (isOnline()) {

								controller.hideKeyboard();

								final ContentValues values = mAdapter.getContentValues();

								setLoaderWithDarkenerOn(true);
								new Thread() {
									@Override
									public void run() {
										boolean handlerCalled = false;
										try {
											if (newMode) {
												Uri newOpportunityUri = contentResolver.insert(
												entities.opportunity.getContentUri(), values);
												// soft-check
												if (newOpportunityUri != null
														&& !newOpportunityUri.getPath()
																.startsWith(
																		entities.errorLog
																				.getContentUri()
																				.getPath())) {
													newMode = false;
													String uri = newOpportunityUri
															.toString();
													// The new gguid is the last path segment of the
													// returned URI, e.g. ".../opportunity/ABC" gives
													// "ABC".
													gguid = uri
													.substring(uri.lastIndexOf('/') + 1);

													linkedContactHelper.processLinks();

													try {
														// After the links are processed the thread waits one
														// second, then does the implicit and primary linking
														// with the new URI.
														sleep(1000);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
													doImplicitLinking(uri);
													doPrimaryLinks(uri);
													Bundle message = new Bundle();
													message.putString(
															"KEY_OPEN", gguid);
													messageToUIThread(
															handler,
															Constants.TASK_ID_END_NEW_MODE,
															message);
													handlerCalled = true;
												} else {
													// Failed insert: the code is set to 200 only for
													// "timeout" or "connect"; the handler maps any other
													// case to the not-created text.
													Bundle error = new Bundle();
													error.putBoolean("KEY_CREATING_ERROR", true);
													if (newOpportunityUri != null) {
														String error_code = getInsertErrorCode(newOpportunityUri);
														XrmLogger.logger().e("INSERT ERROR CODE: "+error_code);
														if (error_code.equals("timeout") || error_code.equals("connect")) {
															error.putInt("KEY_ERROR_CODE", 200);
														}
													}
													messageToUIThread(handler, Constants.TASK_ID_CLOSE_EDIT, error);
													handlerCalled = true;
												}
											} else {
												// Update: a result of exactly 1 counts as success
												// and the links are then processed. Any other count
												// goes to the handler as KEY_SAVING_ERROR with that
												// number as the code.
												values.put(Opportunity.GGUID.name, gguid);
												int error_code = contentResolver.update(
														
												Uri.withAppendedPath(
														
														entities.opportunity.getContentUri(), gguid),
														values, null, null);
												Bundle message = null;
												if (error_code != 1) {
													message = new Bundle();
													message.putBoolean("KEY_SAVING_ERROR",true);
													message.putInt("KEY_ERROR_CODE", error_code);
												} else {
													linkedContactHelper.processLinks();
													try {
														sleep(1000);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
												}
												
												if (null == message)
													message = new Bundle();
												message.putString("KEY_OPEN",gguid);

												messageToUIThread(handler,Constants.TASK_ID_CLOSE_EDIT,message);
												handlerCalled = true;
											}
										} finally {
											// Once a message is posted, the handler owns the lock;
											// it is freed here only when the thread ends without
											// posting.
											if (!handlerCalled)
												freeButtonLock();
										}
									}
								}.start();

								setSendToServerText(true);

								threadStarted = true;
							} else {
								showNoConnectionAlertDialog();
							}
						}
					} finally {
						// When no thread was started (not in edit mode, or offline), the lock is
						// freed at once.
						if (!threadStarted) {
							freeButtonLock();
						}
					}
				}
			}
		};
	}

	@Override
	public void onOkParticipantDialog(ArrayList<ParticipantData> selected,
			int position, int dialogType, boolean hasMultiselect) {
		// The first selected participant's main text is written into the colleague row at the
		// position that came back from the dialog. A null or empty selection changes nothing.
		if (null != selected && !selected.isEmpty()) {
			ParticipantData sp = selected.iterator().next();
			String fullname = sp.getMaintext();
			ColleagueControl old = (ColleagueControl) mAdapter.getItem(position);
			old.setValue(fullname);
			mAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onDismissParticipantDialog() {

	}

	@Override
	public String getFragmentTitle() {
		// Returns null once the fragment is detached from its activity.
		return getActivity() != null ? (newMode ? getString(R.string.new_opportunity)
				: getString(R.string.opportunity)) : null;
	}

	@Override
	protected int getNewRecordTitleResId() {
		return R.string.new_opportunity;
	}

	@Override
	public void onRestoreAtRebuild(Bundle saveDataForRebuild) {
		super.onRestoreAtRebuild(saveDataForRebuild);
		// Restores a pending scroll target saved under the reopen key.
		if (saveDataForRebuild
				.containsKey(ONSAVE_SCROLLTOPOSITIONS_AT_REOPEN)) {
			scrollToPositionGguid = (Gguid) saveDataForRebuild
					.getSerializable(ONSAVE_SCROLLTOPOSITIONS_AT_REOPEN);
		}
	}

	@Override
	public void populateViewModeMoreOverflow() {
		super.populateViewModeMoreOverflow();
		MoreOverFlowItemFactory itemFactory = new MoreOverFlowItemFactory();

		// Adds four common items, and the new-product-position item only when the server reports
		// at least the required version.
		moreOverflowItems.add(itemFactory
				.getCommonItem(2));
		moreOverflowItems.add(itemFactory
				.getCommonItem(0));
		moreOverflowItems.add(itemFactory
				.getCommonItem(1));

		moreOverflowItems.add(itemFactory
				.getCommonItem(4));

		if (serverCalls.isServerVersionAtLeast("15.0.4")) {
			moreOverflowItems.add(createProductPositionMoreOverflowItem());
		}
	}

	private DialogListItem createProductPositionMoreOverflowItem() {
		Command newProductPositionItemCommand = new Command() {
			@Override
			public void execute() {
				// Does nothing until positions have loaded, since the entity it passes on includes
				// the position tree.
				if(positionsLoaded) {
					new OpenNewProductPositionLayerCommand(controller, context,
							buildEntityFromContainedObject()).execute();
				}
			}
		};

		return new DialogListItem(R.string.toolbar_new_product_position,
				R.drawable.toolbar2_product_pos, newProductPositionItemCommand,
				MOREOVERFLOW_WEIGHT_NEWPRODUCT_POSITON);
	}

	private OpportunityORM buildEntityFromContainedObject(){
		// Gathers the gguid, currency, saved customer, position tree, ETag and marginal return
		// into one ORM object.
		OpportunityBuilder builder = new OpportunityBuilder();
		builder.setGguid(new Gguid(gguid));
		builder.setCurrency(currency);
		builder.setCustomerGguid(((OpportunityDetailsAdapter)mAdapter).getSavedCustomerGguid());
		builder.setPositionTreeRoot(mAdapter.getPositionsTree());
		builder.setETag(mAdapter.getETag());
		builder.setMarginalReturn(marginalReturn);
		return builder.build();
	}

	public void setPrefillableCustomer(ContactPrefillData customerData) {
		prefillableCustomer = customerData;
	}

	@Override
	public LinkedContactHelper.LinkedContactListHelperAdapter getAdapter() {
		// The helper expects its own adapter interface, which the opportunity adapter provides.
		return (OpportunityDetailsAdapter) this.mAdapter;
	}

	@Override
	protected String getLoaderText() {
		// While a save is being sent, the loader shows the send-to-server text.
		return send_data_to_server ? getString(R.string.send_data_to_server)
				: super.getLoaderText();
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_opportunities;
	}

}
