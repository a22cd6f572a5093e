/*
 * Shows one task record as an editable list of form fields and drives its view, edit and
 * new-record modes. A CursorLoader queries the task by gguid, and processCursor feeds the cursor
 * to a TaskDetailsAdapter built from the form schema, which defines the categories and fields. The
 * save command takes the button lock, reads the adapter's content values and inserts or updates on
 * a background thread. That thread posts its outcome as a Bundle to the handler, which reports
 * errors, leaves edit mode, reloads the details and frees the lock. Participant and date dialogs
 * call back into the fragment, which writes the chosen values into the adapter's controls.
 */
package de.fentaro.gwx5.fragment.details;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.adapter.control.CheckboxControl;
import de.fentaro.gwx5.adapter.control.ColleagueControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.UserWithDomainControl;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.adapter.typed.details.TaskDetailsAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.field.RadioGroupField;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx5.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx5.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx5.interfaces.TypedAdapterListener;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.Task;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;

public class TaskDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener, TypedAdapterListener, DateTimeSelectorDialogFragment.OnDateSetListener, ParticipantDialogFragmentListener {

	/**
	 * Set to the current user's gguid in onCreateView and replaced whenever the participant dialog
	 * returns a participant with a gguid.
	 */
	private Gguid selectedParticipant;

	/**
	 * Both start as empty strings and change only through setPersonInCharge.
	 */
	private String personInChargeGguid = "";
	private String personInChargeName = "";

	/**
	 * Runs on the UI thread and ignores every message while the browser is not running; codes it
	 * does not handle go to the base handler.
	 */
	private BaseDetailsFragment.BaseDetailsHandler handler = new BaseDetailsFragment.BaseDetailsHandler() {
		@Override
		public void handleMessage(Message msg) {
			if (!controller.isBrowserRunning()) return;

			switch (msg.what) {
			// save finished
			case Constants.TASK_ID_CLOSE_EDIT: {
				// Clearing the flag makes getLoaderText fall back to the base loader text.
				setSendToServerText(false);
				boolean has_error = false;
				try {
					Bundle b = msg.getData();
					// Reset before reading the result so that a parallel-editing state from an
					// earlier save does not carry over.
					setParallelEditingError(false);
					if (b != null) {
						if (b.containsKey("KEY_CREATING_ERROR") && b.getBoolean("KEY_CREATING_ERROR")) {
							has_error = true;
							// The save thread sets 200 only when the insert error code is
							// "timeout" or "connect"; an absent code reads as 0 and shows the
							// generic not-created message.
							int error_code = b.containsKey("KEY_ERROR_CODE") ? b.getInt("KEY_ERROR_CODE") : 0;
							showAlertDialog(getString(R.string.new_task),
									error_code == 200
									? getString(R.string.error_cant_save_no_connection_to_server)
									: getString(R.string.data_object_not_created));
						} else if (b.containsKey("KEY_SAVING_ERROR") && b.getBoolean("KEY_SAVING_ERROR")) {
							has_error = true;
							// For updates the code is the row count returned by update, e.g. 0
							// gives "not saved", 101 the parallel-editing text plus the flag, and
							// 200 the no-connection text.
							int error_code = b.getInt("KEY_ERROR_CODE");
							showAlertDialog(getString(R.string.task),
									error_code == 200
									? getString(R.string.error_cant_save_no_connection_to_server)
									: error_code == 101
									? getString(R.string.server_error_parallel_editing)
									: getString(R.string.data_object_not_saved));
							if (error_code == 101) {
								setParallelEditingError(true);
							}
						}
					}

					if (!has_error) {
						setEditMode(false);
						// initButtons needs a view, so a base layout is inflated if none exists
						// yet.
						if (view == null) {
							LayoutInflater li = LayoutInflater.from(context);
							view = li.inflate(R.layout.fragment_base, null, false);
						}
						initButtons(view);
					} else {
						// On error the fragment stays in edit mode so the user keeps the entered
						// values; only the darkener is removed.
						setLoaderWithDarkenerOn(false);
					}

					// A failed insert in new mode has no record to show, so the reload is skipped;
					// every successful save and every failed update reloads.
					if (!has_error || !newMode) {
						// reload details
						try {
							// An existing loader is forced to reload; a record created in new mode
							// never had one, so it is created here with this fragment as
							// callbacks.
							Loader<Cursor> loader = getLoaderManager().getLoader(Constants.LOADER_ID_DETAILS);
							if (loader != null) {
								loader.forceLoad();
							} else {
								getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null, TaskDetailsFragment.this);
							}
						} catch (IllegalStateException e) {
							XrmLogger.logger().e("ERROR", e);
						}
						refreshCockpit();
					}
				} finally {
					// The save thread clears newMode before posting a successful insert, so this
					// frees the lock for all outcomes except a failed or pending new-mode state
					// handled elsewhere.
					if (!newMode || has_error) {
						freeButtonLock();
					}
				}
				break;
			}
			// open participant dialog
			case Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG: {
				// The position comes from onItemClick and msg.obj carries the dialog type as an
				// Integer, 3 for colleague and 4 for user with domain.
				Bundle b = msg.getData();
				if (b != null && b.containsKey("position")) {
					int position = b.getInt("position");
					ArrayList<ParticipantData> participants = controller.getUserProfile().getUgrList();
					// Without a participant list from the user profile no dialog opens.
					if (participants != null) {
						ParticipantDialogFragment dialog = ParticipantDialogFragment.newInstance((Integer) msg.obj,
								participants, null, 0, false, TaskDetailsFragment.this, position);
						dialog.makeCurrentUserFirst();
						dialog.showDialog(controller, fragmentManager);
					}
				}
				break;
			}
			// open the record given by gguid
			case Constants.TASK_ID_END_NEW_MODE:
			// Reached after a successful insert and when a record is opened; the top layer reloads
			// the details, categories and dossier fragments for the gguid in KEY_OPEN.
			case Constants.TASK_ID_OPEN_DETAILS: {
				// Nothing in this case sets the flag, so the finally block frees the button lock
				// every time.
				boolean fragmentChanged = false;
				try {
					Bundle b = msg.getData();
					if (b != null && b.containsKey("KEY_OPEN")) {
						Gguid gguid = new Gguid(b.getString("KEY_OPEN"));
						TabController tabController = getParentTabController();
						FragmentBase.theTopLayerOf(tabController)
								.reload(FragmentFactory.details(gguid))
								.reload(FragmentFactory.categories(gguid, searchExp, -1))
								.reload(FragmentFactory.dossier(gguid));
					}
				} finally {
					if (!fragmentChanged) {
						freeButtonLock();
					}
				}
				break;
			}
			default:
				super.handleMessage(msg);
				break;
			}
		}
	};
	
	/**
	 * The gguid is handed to initFragment; onCreateView later uses it for the details query.
	 */
	public static TaskDetailsFragment newInstance(String gguid) {
		TaskDetailsFragment newFragment = new TaskDetailsFragment();
		newFragment.initFragment(gguid);
		return newFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base view is the outer frame; the details layout inflated next is placed into its
		// fragmentContent container before returning.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		// NOTE inflate: Do NOT attach to root now. Will be added to fragmentContent below.
		View v = inflater.inflate(R.layout.fragment_details, container, false);
		
		initButtons(v);
		editButton = (ImageButton) v.findViewById(R.id.btnEdit);
		saveButton = (ImageButton) v.findViewById(R.id.btnEditSave);
		cancelButton = (ImageButton) v.findViewById(R.id.btnEditCancel);

		ListView list = (ListView) v.findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);
		
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);
		
		crashFixOnKitKatInit(inflater, container, list);
		
		// On phones the header and edit buttons are hidden and a dossier button is added as a list
		// footer that opens the drawer.
		if(isPhone) {
			//hide header view on phone from this fragment
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			editButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
			footer = inflater.inflate(R.layout.include_dossier_button, null);

			final TabController tabCtrlr = getParentTabController();
			
			Button btnOpenDossier = (Button) footer.findViewById(R.id.dossierOpen);
			btnOpenDossier.setTextColor(resources.getColor(R.color.white));
			btnOpenDossier.setText(R.string.dossier);
			btnOpenDossier.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					tabCtrlr.requestDrawerOpenWithAnimation();
				}
			});
			
			//add footer view for pull out expanded drawer
			list.addFooterView(footer);
		} else {// Not needed on phone
			// Tablets edit in place through wrapped commands; the edit button appears only when
			// hasEditPermission allows it.
			editButton.setOnClickListener(new CommandWrapperClickListener(createEditCommand()));
			editButton.setVisibility(hasEditPermission() ? View.VISIBLE : View.GONE);
			saveButton.setOnClickListener(new CommandWrapperClickListener(createSaveCommand()));
			cancelButton.setOnClickListener(new CommandWrapperClickListener(createCancelCommand()));
		}

		selectedParticipant = new Gguid(controller.getUserProfile().getGGUID());
		
		// The adapter starts without a cursor; rows appear once processCursor hands it the details
		// cursor.
		mAdapter = new TaskDetailsAdapter(getActivity(), getFormSchema(), null);
		mAdapter.setTypedAdapterListener(this);
		
		// newMode
		if (newMode) {
	        mAdapter.setNewMode(true);
		}
		
		list.setAdapter(mAdapter);

		// Loaders start once per fragment and never for a new record, which has no stored row to
		// query yet.
		boolean needs_loader_init = !initialized && !newMode;

		if (needs_loader_init) {
			// Without a loaded form schema the additional-fields loader is started instead of the
			// details loader.
			if (isFormSchemaLoaded()) {
				getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null, this);
			} else {
				getLoaderManager().initLoader(Constants.LOADER_ID_ADDITIONAL_FIELDS, null, this);
			}
			getLoaderManager().initLoader(Constants.LOADER_ID_PERMISSION, null, this);
			initialized = true;
			setLoaderWithDarkenerOn(true);
		}

		// When the schema is ready the new-record setup is posted as TASK_ID_START_NEW_MODE, which
		// falls through to the base handler.
		if (newMode) {
	        if (isFormSchemaLoaded()) {
	            messageToUIThread(handler, Constants.TASK_ID_START_NEW_MODE, null);
	        } else {
	    		getLoaderManager().initLoader(Constants.LOADER_ID_ADDITIONAL_FIELDS, null, this);
				setLoaderWithDarkenerOn(true);
	        }
		}
		
		// Phones always open in view mode.
		if(isPhone) {
			setEditMode(false);
			setupPhoneNavigationBar();
		}
		
		ViewGroup content_root = (ViewGroup) view.findViewById(R.id.fragmentContent);
		content_root.addView(v);
		return view;
	}
	
	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		Loader<Cursor> loader;

		switch (id) {

		// listView query
		case Constants.LOADER_ID_DETAILS:
			// The gguid is both appended to the content URI and bound as the selection argument on
			// the GGUID column.
			Uri taskURI = Uri.withAppendedPath(entities.task.getContentUri(), gguid);
			CursorLoader cursorLoader = new CursorLoader(getActivity(), taskURI, null, Task.GGUID.name + " = ?", new String[] { gguid }, null);
			loader = cursorLoader;
			break;
		default:
			loader = super.handleCreateLoader(id, args);
		}
		return loader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
		case Constants.LOADER_ID_PERMISSION:
			super.processCursor(loaderID, cursor);
			break;
		case Constants.LOADER_ID_DETAILS:
			// Kept so that onSetEditMode can rebind the adapter without a new query.
			detailsCursor = cursor;
			
			is_loaded = true;
			logCursorData(cursor);
			getHeaderInfo(cursor);
			checkNotesFieldEditable(cursor);
			mAdapter.setData(cursor);
			checkHideLoader();
			// not while editing or after a parallel editing error
			if (!isParallelEditingError() && !editMode)
				checkDetailsIsWriteable(cursor);
			break;
		default:
			super.processCursor(loaderID, cursor);
		}
	}

	
	/**
	 * Hides the darkener only after the details cursor has arrived.
	 */
	private void checkHideLoader() {
		if (is_loaded) {
			setLoaderWithDarkenerOn(false);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		// The adapter drops its cursor when the loader is reset.
		mAdapter.setData(null);
	}


	@Override
	protected void onSetEditMode(boolean editMode) {
		crashFixOnKitKatOnSetEditMode(editMode);

		this.editMode = editMode;
		
		// imageButtons
		setButtons(editMode);
		
		TabController tc = getParentTabController();
		
		if(!isPhone) {
			// Without a parent tab controller the method returns before the adapter learns the new
			// mode.
			if (tc == null) return;
			
			// check if editing is allowed
			if (controller.getUserProfile().isExchangeConnectTaskLicensed()) {
				// With Exchange Connect for tasks licensed only the edit button is hidden; the
				// panels and the save and cancel buttons are left as they are.
				editButton.setVisibility(View.GONE);
			} else {
				// A missing layer or an activity that is not an XRMBrowser throws here; the error
				// is logged and the button update below still runs.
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
			}
		} else {
			if (editMode) {
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				footer.setVisibility(View.GONE);
				getLayer().setDrawerVisibility(View.GONE);
			} else {
				// The footer is inflated again if null but is not added to the list here.
				if(footer == null) {
					footer = LayoutInflater.from(context).inflate(R.layout.include_dossier_button, null);
				}
				footer.setVisibility(View.VISIBLE);
				getLayer().setDrawerVisibility(View.VISIBLE);
			}
			
			setupPhoneNavigationBar();
		}
		
		// The adapter gets both modes and is rebound to the stored cursor so every control redraws
		// in the new mode.
		mAdapter.setEditMode(editMode);
		mAdapter.setNewMode(newMode);
		mAdapter.setData(detailsCursor);
		mAdapter.notifyDataSetChanged();
	}
	
	///
	/// controls
	///
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Untagged rows such as the footers are ignored.
		if (view.getTag() == null) return;
		
		Message message = Message.obtain();
		Bundle bundle = new Bundle();
		
		// Only ColleagueControl and UserWithDomainControl rows open a participant dialog; for
		// other tags the obtained message is never sent.
		if (view.getTag() instanceof ColleagueControl) {
			message.setTarget(handler);
			message.what = Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG;// participant dialog
			message.obj = 3;// colleague
			bundle.putInt("position", position);
			message.setData(bundle);
			if (message.getTarget() != null) message.sendToTarget();
			
		} else if (view.getTag() instanceof UserWithDomainControl) {
			message.setTarget(handler);
			message.what = Constants.TASK_ID_DISPLAY_PARTICIPANTS_DIALOG;// participant dialog
			message.obj = 4;// user with domain
			bundle.putInt("position", position);
			message.setData(bundle);
			if (message.getTarget() != null) message.sendToTarget();
		}
	}
	
	/**
	 * With an empty cursor neither the title nor the header text changes.
	 */
	private void getHeaderInfo(Cursor cursor) {
		TextView mainText = (TextView) view.findViewById(R.id.textFragmentName);
		if (cursor.moveToFirst()) {
			// fragment title
			fragmentTitle = CursorUtility.getString(cursor, Task.KEYWORD.name);
			// Tablets use the task keyword as layer name, falling back to the unknown-task text
			// when it is empty; phones use the static title from getFragmentTitle.
			if(!isPhone) {
				if (Utility.isEmpty(fragmentTitle)) fragmentTitle = getString(R.string.unknown_task);
				if(getLayer() != null) {
					getLayer().setLayerName(fragmentTitle);
				}
			} else {// phone layer of 1st level use static layer name
				if(getLayer() != null) {
					getLayer().setLayerName(getFragmentTitle());
				}
			}
			
			// main text
			mainText.setText(R.string.details);
		}
	}
	
	/**
	 * Set flag whether the fragment was opened from the left panel
	 * @param fromLeft True if opened from left
	 */
	public void setOpenedFromLeft(boolean fromLeft) {
		newModeFromLeftPanel = fromLeft;
	}
	
	@Override
	public void onCheckboxChange(CheckboxControl cdata, boolean checked) { }


	@Override
	public void openDatePickerDialogFor(DateEditControl date) {
		// selected_date doubles as a guard so only one date dialog is open at a time; it is
		// cleared in onDateSet and onCancelDate.
		if (selected_date == null) {
			selected_date = date;

			Calendar c = Calendar.getInstance();
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			// A zero timestamp means no date, so the dialog opens at today's midnight; choices are
			// limited to 1900-01-01 through 2040-12-31.
			DateTimeSelectorDialogFragment newFragment = DateTimeSelectorDialogFragment.newInstance(
					date.getTimeStamp() == 0 ? c.getTimeInMillis() : date.getTimeStamp(), 
					new GregorianCalendar(1900, Calendar.JANUARY, 1).getTimeInMillis(),
					new GregorianCalendar(2040, Calendar.DECEMBER, 31).getTimeInMillis(),
					false, false, false, 
					DateTimeSelectorDialogFragment.Show.DATE_AND_TIME);

			newFragment.setOnDateSetListener(this);
			newFragment.showDialog(controller, fragmentManager);
		}
	}

	@Override
	public void onDateSet(long timeMillis) {
		// Start and end dates go through the adapter, which receives both field names; any other
		// date field takes the value directly.
		String fn = selected_date.getField().getFieldName();
		if (fn.equals(Task.START_DT.name) || fn.equals(Task.END_DT.name)) {
			mAdapter.autoSetDateFieldFrom(fn, Task.START_DT.name, Task.END_DT.name, timeMillis, false, false);
		} else {
			selected_date.setTimeStamp(timeMillis);
			selected_date.refresh();
		}
		selected_date = null;
	}

	@Override
	public void onClearDate() {
		// Clearing is a date set with timestamp 0.
		onDateSet(0);
	}

	@Override
	public void onCancelDate() {
		selected_date = null;
	}

	@Override
	public Command createSaveCommand() {
		return new Command() {
			@Override
			public void execute() {
				// The button lock blocks a second save; nothing happens outside edit mode, and
				// offline only a no-connection dialog is shown.
				if (getButtonLock()) {
					boolean threadStarted = false;
					try {
						if (editMode) {
							if (isOnline()) {
								controller.hideKeyboard();
								
								XrmLogger.logger().d("setParticipantRight");
								final ContentValues values = mAdapter.getContentValues();
								// The duration is computed only when both dates are present; empty
								// strings count as 0, and seconds and milliseconds are zeroed, so
								// 10:00:30 to 11:15:45 becomes 10:00 to 11:15.
								if (values.containsKey(Task.START_DT.name) && values.containsKey(Task.END_DT.name)) {
									Calendar startCal = null, endCal = null;
							        if (values.containsKey(Task.START_DT.name)) {
							            String date = values.getAsString(Task.START_DT.name);
							            if (date != null && !date.equals("")) {
							                startCal = DateConverter.getCalendarFromString(date, false);
							                startCal.set(Calendar.SECOND, 0);// default values
							                startCal.set(Calendar.MILLISECOND, 0);
							            }
							        }
							        if (values.containsKey(Task.END_DT.name)) {
							            String date = values.getAsString(Task.END_DT.name);
							            if (date != null && !date.equals("")) {
							                endCal = DateConverter.getCalendarFromString(date, false);
							                endCal.set(Calendar.SECOND, 0);// default values
							                endCal.set(Calendar.MILLISECOND, 0);
							            }
							        }
									putDuration(values, startCal != null ? startCal.getTimeInMillis() : 0, endCal != null ? endCal.getTimeInMillis() : 0);
								}
								
							    setLoaderWithDarkenerOn(true);
							    
								new Thread() {
									@Override
									public void run() {
										boolean handlerCalled = false;
										try {
											Bundle msg = null;
											// New records are inserted and existing ones updated,
											// both off the UI thread.
											if (newMode) {
											    // insert
												Uri newTaskUri = contentResolver.insert(entities.task.getContentUri(), values);
												
												// The provider reports a failed insert by returning
												// a URI under the error-log path, so success means a
												// non-null URI outside that path.
												if (newTaskUri != null && !newTaskUri.getPath().startsWith(entities.errorLog.getContentUri().getPath())) {
													newMode = false;
													
													String uri = newTaskUri.toString();
													// The new gguid is the last path segment, e.g.
													// ".../task/ABC" yields "ABC".
													gguid = uri.substring(uri.lastIndexOf('/') + 1);
													
													doImplicitLinking(uri);
													msg = new Bundle();
													msg.putString("KEY_OPEN", gguid);
													// After a successful insert both END_NEW_MODE and
													// CLOSE_EDIT are posted with the same bundle.
													messageToUIThread(handler, Constants.TASK_ID_END_NEW_MODE, msg);
													handlerCalled = true;
												} else {
													// insert failed
													msg = new Bundle();
													msg.putBoolean("KEY_CREATING_ERROR", true);
													// A null URI produces only the creating-error flag
													// without a code, so the handler shows the generic
													// message.
													if (newTaskUri != null) {
														String error_code = getInsertErrorCode(newTaskUri);
														XrmLogger.logger().e("INSERT ERROR CODE: " + error_code);
														
														if (error_code.equals("timeout") || error_code.equals("connect")) {
															msg.putInt("KEY_ERROR_CODE", 200);// no data connection
														}
													}
												}
											} else {
											    // Exactly one updated row counts as success; any
											    // other count is sent to the handler as
											    // KEY_ERROR_CODE.
											    values.put(Task.GGUID.name, gguid);
											    int error_code = contentResolver.update(Uri.withAppendedPath(entities.task.getContentUri(), gguid), values, null, null);
											    if (error_code != 1) {// something went wrong
													msg = new Bundle();
													msg.putBoolean("KEY_SAVING_ERROR", true);
													msg.putInt("KEY_ERROR_CODE", error_code);
											    }
											}

											// A null bundle means success to the handler.
											messageToUIThread(handler, Constants.TASK_ID_CLOSE_EDIT, msg);
											handlerCalled = true;

										} finally {
											if (!handlerCalled) {
												freeButtonLock();
											}
										}
									}
								}.start();
								// Set after the thread starts so the loader shows the
								// send-to-server text; the handler clears it again.
								setSendToServerText(true);
								threadStarted = true;
							} else {
								showNoConnectionAlertDialog();
							}
						}
					} finally {
						if (!threadStarted) {
							freeButtonLock();
						}
					}
				}
			}
		};
	}
	
	@Override
	public String getFragmentTitle() {
		// getString throws IllegalStateException while the fragment is detached, in which case
		// null is returned.
		String s = null;
		try {
			s = getString(newMode ? R.string.new_task : R.string.task);
		}
		catch(IllegalStateException ise) {}
		return s;
	}
	
	/**
	 * Editing is not allowed when Exchange Connect for tasks is licensed
	 */
	@Override
	public boolean hasEditPermission() {
		// The base permission must hold and Exchange Connect for tasks must not be licensed.
		return super.hasEditPermission() && !controller.getUserProfile().isExchangeConnectTaskLicensed();
	}
	
    @Override
    protected ProviderEntity getProviderEntity() {
        return entities.task;
    }

    @Override
    protected FormSchema instantiateFormSchema() {
        return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(
                new FieldCategory(R.string.task_details, serverCalls.isServerVersionAtLeast("15.0.4")
                        ? Arrays.asList(new Field(ProviderEntity.KEYWORD, 16, true, true),
                                        new Field(ProviderEntity.TODOOWNER, 0, true, true))
                                :  Arrays.asList(new Field(ProviderEntity.KEYWORD, 16, true, true)),
                                 null),
                new FieldCategory(R.string.status, SmartDesignProduct.HAS_WORKINGSTATUS ? Arrays.asList(
                		new Field(Task.WORKINGSTATUS, 9, true, true).setDefaultValuePosition(0).setMandatory(true),
                        new Field(Task.WORKINGCOMMENT, 0, true, true),
                        new Field(Task.WORKINGPERCENT, 18, true, true),
                        new Field(Task.PRIORITY, 9, true, true).setDefaultValue("A").setMandatory(true).setPossibleValues(getPriorityValues()))
                		: Arrays.asList(
                        new Field(Task.WORKINGPERCENT, 18, true, true),
                        new Field(Task.PRIORITY, 9, true, true).setDefaultValue("A").setMandatory(true).setPossibleValues(getPriorityValues())),
                		null),
                new FieldCategory(R.string.date_and_time, Arrays.asList(new Field(Task.START_DT, 5, true, true),
                                                                        new Field(Task.END_DT, 5, true, true)),
                		null),
                SmartDesignProduct.HAS_NOTES_FIELD ? new FieldCategory(R.string.keywords, Arrays.asList(
                		new Field(Task.NOTES, 1, true, true)),
                		null) : new FieldCategory(-1, Arrays.asList(new Field[0]), null),
                new FieldCategory(R.string.permission, Arrays.asList(new Field[] { new RadioGroupField(Task.FOREIGNEDITPERMISSION.name, true, true, 
                														R.array.permissions_full_rights_and_private_array, R.array.permissions_full_rights_and_private_strings_array) }),
                		null),
                new FieldCategory(R.string.notes, Arrays.asList(new Field(Task.NOTES2, 1, true, true)),
                		null)))
                );
    }
    
    /**
     * Priority choices "A", "B" and "C", each with the same key and label; the schema uses "A" as
     * default.
     */
    private ArrayList<ListItem> getPriorityValues() {
        ArrayList<ListItem> priorities = new ArrayList<ListItem>();
        priorities.add(new ListItem("A", "A"));
        priorities.add(new ListItem("B", "B"));
        priorities.add(new ListItem("C", "C"));
        return priorities;
    }
    
    @Override
    protected int getNewRecordTitleResId() {
        return R.string.new_task;
    }
    
    @Override
    protected String getLoaderText() {
    	// send_data_to_server is set by the save command and cleared by the handler.
    	return send_data_to_server ?  getString(R.string.send_data_to_server) : super.getLoaderText();
    }
    
	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_tasks;
	}

	@Override
	public void onOkParticipantDialog(ArrayList<ParticipantData> selected, int position, int dialogType, boolean hasMultiselect) {
		// An empty selection clears the control's text but leaves its gguid unchanged.
		if (selected == null || selected.isEmpty()) {
			Control old = (Control) mAdapter.getItem(position);
			old.setValue("");
			mAdapter.notifyDataSetChanged();
		} else {
			// Only the first selected participant is used, and dialog type 4 asks for the name
			// with domain.
			ParticipantData sp = selected.iterator().next();// single
			String fullname = sp.getMaintext(dialogType == 4);// user with domain
			Control old = (Control) mAdapter.getItem(position);
			old.setValue(fullname);
			// Without a gguid the control gets the null gguid and selectedParticipant keeps its
			// old value.
			if (sp.getGguid() != null) {
				old.setGguid(new Gguid(sp.getGguid()));
				saveSelectedParticipant(new Gguid(sp.getGguid()));
			} else {
				old.setGguid(Gguid.nullGguid);
			}
			mAdapter.notifyDataSetChanged();
		}
	
	}
	
	private void saveSelectedParticipant(Gguid gguid) {
		selectedParticipant = gguid;
	}

	@Override
	public void onDismissParticipantDialog() { }

	
	/**
	 * Values are stored as given; the getters return them unchanged.
	 */
	public void setPersonInCharge(String gguid, String name) {
		personInChargeGguid = gguid;
		personInChargeName = name;
	}
	
	public String getPersonInChargeGguid() {
		return this.personInChargeGguid;
	}
	
	public String getPersonInChargeName() {
		return this.personInChargeName;
	}
}
