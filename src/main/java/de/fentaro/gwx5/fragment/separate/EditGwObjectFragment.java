/*
 * Edits an existing object of the type given at creation. newInstance stores the object's id and
 * type, onActivityCreated starts the loaders, and the details and permission cursors fill the form
 * adapter. A save adds the adapter's ETag and the object's id to the values, updates the object's
 * row through the content resolver, then processes linked contacts. Success or failure is reported
 * back to this fragment as a message. Delete results arrive through onHandleMessage, which either
 * refreshes all layers and goes back, or shows an error dialog.
 */
package de.fentaro.gwx5.fragment.separate;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.provider.ProviderEntity;

public class EditGwObjectFragment extends EditableGwObjectFragment {

	/*
	 * For handling different occasions for messages
	 */
	@Override
	public void onHandleMessage(final Message msg) {
		switch (msg.what) {
		// delete succeeded
		case Constants.TASK_ID_DELETE_SUCCESS:
			handleDeleteSuccess(msg);
			break;
		// delete failed
		case Constants.TASK_ID_DELETE_ERROR:
			handleDeleteError(msg);
			break;
		}

		// Runs for every message, including the two delete cases above, so the base class still
		// sees them.
		super.onHandleMessage(msg);
	}

	private void handleDeleteSuccess(final Message msg) {
		forceDossierRefreshOnAllLayers();
		createShowPreviousLayerCommand().execute();
	}

	private void handleDeleteError(final Message msg) {
		// Switches the loader darkener off before the error dialog appears.
		setLoaderWithDarkenerOn(false);
		final String errorMessage = getDeleteErrorMessage(msg);
		showAlertDialog(getString(R.string.data_object_not_deleted, getString(gwObjectType.getNameResourceId())),
				errorMessage);
	}

	private String getDeleteErrorMessage(final Message msg) {
		// -1 is kept when the message has no data or no delete_error_code entry, and then the
		// generic not-deleted text is used. Only code 100 selects the permission text.
		int errCode = -1;

		Bundle data = msg.getData();
		if (data != null) {
			errCode = data.getInt("delete_error_code", -1);
		}

		// error code 100 means missing write permission
		String errorMessage = getString(
				errCode == 100 ? R.string.server_error_permission_denied_no_writing_permission
						: R.string.data_object_not_deleted, getString(gwObjectType.getNameResourceId()));

		return errorMessage;
	}

	/*
	 * Abstract unimplemented methods
	 */
	@Override
	protected Gguid getGguidForViewAfterSave(Message msg) {
		// Without a parent, the edited object itself is shown after saving. Otherwise the parent's
		// id is returned.
		return dontHaveParent() ? gguid : parent.getGguid();
	}

	@Override
	protected String getDefaultSaveErrorMessage() {
		return getString(R.string.data_object_not_saved);
	}

	@Override
	protected String getSaveErrorDialogTitle() {
		return getString(gwObjectType.getNameResourceId());
	}

	public static EditGwObjectFragment newInstance(Gguid gguid, ObjectType gwObjectType) {
		EditGwObjectFragment editView = new EditGwObjectFragment();
		editView.initFragment(gguid, gwObjectType);

		return editView;
	}

	@Override
	public Command createCancelCommand() {
		// With a parent, cancel goes back one layer. Without a parent, the details view of this
		// object is reloaded.
		return hasParent() ? createShowPreviousLayerCommand() : createReloadDetailsCommand();
	}

	private Command createReloadDetailsCommand() {
		return new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				controller.hideKeyboard();

				// Reloading needs a connection. When offline, only an alert is shown and the layer
				// stays as it is.
				if (isOnline()) {
					FragmentBase.layerOf(EditGwObjectFragment.this).set(gwObjectType).reload(
							FragmentFactory.details(gguid));
				} else {
					showNoConnectionAlertDialog();
				}
			}
		};
	}

	/*
	 * Methods for saving
	 */
	@Override
	protected void prepareBeforeSave(ContentValues cv) {
		// Adds the adapter's ETag and the object's id before the base class adds its own values.
		cv.put(ProviderEntity.ETAG.name, adapter.getETag());
		cv.put(ProviderEntity.GGUID.name, gguid.idAsText);
		super.prepareBeforeSave(cv);
	}

	@Override
	protected void doSave(ContentValues cv) {
		// The update count serves as the code. Linked contacts are processed only after the main
		// update returned 1, and a linking failure turns the code into 0.
		int errCode = saveDetails(cv);

		// 1 means success, 0 failure
		if (errCode == 1 && linkedContactHelper != null) {
			boolean linkedContactsSaved = linkedContactHelper.processLinks();
			if (!linkedContactsSaved) {
				errCode = 0;
			}
		}

		if (errCode != 1) {
			// The error message is sent before SaveException is thrown, so the save stops without
			// reaching handleSaveSuccess.
			handleSaveError(errCode);
			throw new SaveException();
		}

		handleSaveSuccess();
	}

	private int saveDetails(ContentValues cv) {
		// parent.getGguid() is called without a check, so a parent is required here.
		return contentResolver.update(
				Uri.withAppendedPath(gwObjectType.getContentUri(parent.getGguid()), gguid.idAsText), cv, null,
				null);
	}

	private void handleSaveSuccess() {
		// Type-specific extra links are made only after the update and the contact links
		// succeeded.
		gwObjectType.additionalLinking(adapter, gguid);

		// show the saved data
		sendMessageToFragment(Constants.TASK_ID_SAVE_SUCCESS, null);
	}

	private void handleSaveError(int errCode) {
		if (linkedContactHelper != null) {
			// Clears the linked-contact helper's links before the error is reported.
			linkedContactHelper.clearLinks();
		}

		// Carries the KEY_SAVE_ERROR flag and the raw code, for example 0 when the update touched
		// no row or linking failed.
		Bundle args = new Bundle();
		args.putBoolean("KEY_SAVE_ERROR", true);
		args.putInt("KEY_ERROR_CODE", errCode);

		// report the save error
		sendMessageToFragment(Constants.TASK_ID_SAVE_ERROR, args);
	}

	/*
	 * Lifecycle methods
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Loaders start only after super.onActivityCreated has run.
		startInitialLoader();
		tellOpportunityDetailsToScrollToPositions();
	}

	@Override
	protected BaseDetailsAdapter createAdapter() {
		return gwObjectType.createEditGwObjectAdapter(context, getFormSchema(), gguid);
	}

	/*
	 * Methods for loaders
	 */
	@Override
	protected Loader<Cursor> handleCreateLoader(int loaderID, Bundle args) {
		// A null bundle is replaced so that ENTRY_GGUID can always be added.
		if (args == null) {
			args = new Bundle();
		}
		args.putSerializable("ENTRY_GGUID", gguid);

		// The object type may supply its own loader for any id. Only when it returns null does the
		// details id use createDetailsLoader, while other ids go to the base class.
		Loader<Cursor> loader = gwObjectType.onCreateLoader(loaderID, this, args);
		if (loader == null) {
			switch (loaderID) {
			// details loader
			case Constants.LOADER_ID_DETAILS:
				loader = createDetailsLoader();
				break;
			default:
				loader = super.handleCreateLoader(loaderID, args);
			}
		}

		return loader;
	}

	private Loader<Cursor> createDetailsLoader() {
		// Queries the same row URI that saving updates, filtered again by GGUID.
		return new CursorLoader(getActivity(), Uri.withAppendedPath(
				gwObjectType.getContentUri(parent.getGguid()), gguid.idAsText), null,
				ProviderEntity.GGUID.name + " = ?", new String[] { gguid.idAsText }, null);
	}

	@Override
	protected void doProcessCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
		// permission loader
		case Constants.LOADER_ID_PERMISSION:
			processPermission(cursor);
			break;
		// details loader
		case Constants.LOADER_ID_DETAILS:
			processDetails(cursor);
			break;
		default:
			super.doProcessCursor(loaderID, cursor);
			break;
		}
	}

	private void processPermission(Cursor cursor) {
		prepareAndSetPermissionArray(cursor);
	}

	@Override
	protected void afterLoaderProcessed(int loaderID, Cursor cursor) {
		super.afterLoaderProcessed(loaderID, cursor);
	}

	@Override
	protected int getNotSavedErrorTitleId() {
		return R.string.data_object_not_saved;
	}
}
