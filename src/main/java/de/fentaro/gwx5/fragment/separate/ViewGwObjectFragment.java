/*
 * Shows one stored object in read-only view mode, loading its details, permission rows, position
 * list and type description through cursor loaders keyed by the loader IDs in Constants. The
 * object type gets the first chance to create each loader, and each finished cursor is routed
 * through doProcessCursor and afterLoaderProcessed. Edit rights come from the details row's
 * WRITABLE column or, failing that, from a per-type permission cached in the user profile or
 * loaded from the description. The shared hasEditPermission flag drives the tablet edit button,
 * the phone navigation bar and the overflow menu. That menu also offers report, questionnaire and
 * linked new-object actions, and tapping contact rows opens address layers.
 */
package de.fentaro.gwx5.fragment.separate;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DocumentOpenButtonControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.command.OpenNewProductPositionLayerCommand;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.command.wrapper.EventLockWrapperCommand;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.orm.entities.OpportunityORM;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.entity.Description;
import de.fentaro.gwx5.provider.entity.Permission;
import de.fentaro.gwx5.provider.entity.PositionEntity;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.util.CursorUtility;

public class ViewGwObjectFragment extends GwObjectFragment {
	
	/**
	 * Resource ID of the tablet edit button, which this class also looks up directly by
	 * R.id.btnEdit.
	 */
	public static final int EDIT_BUTTON_ID = R.id.btnEdit;

	/**
	 * Type permission values at or above this count as edit rights; for example 4096 passes, while
	 * 1024 or 2047 hides the edit button.
	 */
	public static final int EDIT_PERMISSION_THRESHOLD = 2048;
	protected static final String GROUP_ALL_GGUID = "00000000000000000000000000000000";

	/**
	 * Starts false and is reset to false on permission errors, so the edit UI stays hidden until a
	 * loader grants rights.
	 */
	private boolean hasEditPermission = false;
	private Integer typePermission = null;
	/**
	 * Set once the position list cursor has been handed to the adapter; the new product position
	 * command does nothing until then.
	 */
	private boolean positionsLoaded = false;

    /**
     * Gguid and type are set through initFragment before the fragment is attached, so later
     * lifecycle methods can rely on them.
     */
    public static ViewGwObjectFragment newInstance(Gguid gguid, ObjectType gwObjectType) {
		ViewGwObjectFragment viewGwObjectFragment = new ViewGwObjectFragment();
		viewGwObjectFragment.initFragment(gguid, gwObjectType);
        return viewGwObjectFragment;
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);
		// Phones get a dossier footer in the details list instead of the edit button; on tablets
		// the edit button is set up only if the layout contains one.
		initButtons(view);
		if (isPhone) {
			addDossierButton(inflater, view);
		} else {
			if (view.findViewById(R.id.btnEdit) != null) {
				setEditButton(view);
			}
		}
		FragmentBase.SwipeGestureListener gestureListener = new FragmentBase.SwipeGestureListener(getActivity());
		View details = view.findViewById(R.id.listDetails);
		// The swipe listener is attached to the details list, so findViewById must find
		// R.id.listDetails in every layout used here.
		details.setOnTouchListener(gestureListener);
		return view;
	}

	private void addDossierButton(LayoutInflater inflater, View view) {
		// Inflated without a parent, because addFooterView attaches it to the list below.
		View dossierButton = inflater.inflate(R.layout.include_dossier_button, null);
		
		Button btnOpenDossier = (Button) dossierButton.findViewById(R.id.dossierOpen);
		btnOpenDossier.setTextColor(resources.getColor(R.color.white));
		btnOpenDossier.setText(R.string.dossier);
		btnOpenDossier.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				getParentTabController().requestDrawerOpen();				
			}
		});
		
		ListView listView = (ListView)view.findViewById(R.id.listDetails);
		listView.addFooterView(dossierButton);
		
		// A second footer follows the dossier button, so the button is never the last list row.
		View placeholderView = inflater.inflate(R.layout.placeholder_for_listview,null);
		listView.addFooterView(placeholderView);
	}

	private void setEditButton(View view) {
		ImageButton editButton = (ImageButton)view.findViewById(R.id.btnEdit);
		// Reflects the flag at view creation; later permission results update it through
		// enableEditButtonIfHasPermission.
		editButton.setVisibility(hasEditPermission ? View.VISIBLE : View.GONE);
		editButton.setOnClickListener(new CommandWrapperClickListener(createEditCommand()));
	}

	public Command createEditCommand() {
		// Offline, the command only shows the no-connection dialog; online, it reloads this
		// fragment's layer with the edit details fragment for the same gguid.
		final Command command = new CommandWithEventLock(controller) {
			@Override
			public void executePreventBrowserEvent() {
				if (isOnline()) {
					FragmentBase.layerOf(ViewGwObjectFragment.this).set(gwObjectType).reload(FragmentFactory.editEntityDetails(gguid));
				} else {
					showNoConnectionAlertDialog();
				}
			}
		};
		return command;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		startInitialLoader();
	}
	
	@Override
	protected BaseDetailsAdapter createAdapter() {
		BaseDetailsAdapter adapter =  gwObjectType.createViewGwObjectAdapter(context, getFormSchema(), gguid);
		// Automatic download is turned off when the fragment was rebuilt from an existing layer.
		adapter.setEnableAutomaticDownload(!recreatedFromLayer);
		return adapter;
	}

	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		// Always passes a Bundle carrying ENTRY_GGUID, so the object type's loader factory can
		// read the gguid even when the caller passed null.
		if(args == null) {
			args = new Bundle();
		}
		args.putSerializable("ENTRY_GGUID", gguid);
		Loader<Cursor> loader = gwObjectType.onCreateLoader(id, this, args);
		// A null from the object type means it has no loader for this ID; position list and
		// description are handled here, and the superclass handles any other ID.
		if (loader == null) {
			switch (id) {
			case Constants.LOADER_ID_POSITION_LIST:
				loader = createPositionListLoader();
				break;
			case Constants.LOADER_ID_DESCRIPTION:
				loader = createDescriptionLoader();
				break;

			default:
				loader = super.handleCreateLoader(id, args);
			}
		}
		return loader;
	}

	private CursorLoader createPositionListLoader() {
		PositionEntity pe = gwObjectType.getPositionEntity();
		return new CursorLoader(getActivity(), 
		                        pe.getListUriFor(gguid.idAsText), 
		                        pe.getFieldNamesShortWithId(), 
				pe.getParentIdField().name + " = ?", 
				new String[] {gguid.idAsText}, 
				pe.getPositionField() != null ? (pe.getPositionField().name + " ASC") : null);
	}

	private Loader<Cursor> createDescriptionLoader() {
		// The data object type is both appended to the description URI and used as the DATA_OBJECT
		// selection argument.
		CursorLoader loader = new CursorLoader(
			                       getActivity(), 
			                       Uri.withAppendedPath(entities.description.getContentUri(), 
			                                            gwObjectType.getDataObjectType()),
			                       null,
		                           Description.DATA_OBJECT.name + "=?",
		                           new String[]{gwObjectType.getDataObjectType()}, 
		                           null);
		return loader;
	}
	
	@Override
	protected void handleCursorError(int id, Cursor cursor) {
		// A failed permission load clears edit rights; if the error code is "not-found", the
		// details loader is still started, so the object can be shown.
		if (id == Constants.LOADER_ID_PERMISSION) {
			hasEditPermission = false;
			if (getErrorCode(cursor).equals("not-found")) {
				getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null, this);
			}
		}
		
		// Runs for every loader ID, including the permission case above.
		super.handleCursorError(id, cursor);
	}
	
	@Override
	protected void handleNotFoundAccessDeniedError(int loaderID, Cursor cursor) {
		hasEditPermission = false;
		super.handleNotFoundAccessDeniedError(loaderID, cursor);
	}
	
	@Override
	protected void doProcessCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
			case Constants.LOADER_ID_PERMISSION:
				processPermission(cursor);
				break;
			case Constants.LOADER_ID_POSITION_LIST:
				processPositionList(cursor);
				break;
			case Constants.LOADER_ID_DESCRIPTION:
				processDescription(cursor);
				break;
	
			default:
				super.doProcessCursor(loaderID, cursor);
				break;
		}
	}

	@Override
	protected void afterLoaderProcessed(int loaderID, Cursor cursor) {
		switch (loaderID) {
			// Writability is checked only after the details row is loaded, and only when the type
			// allows creating entities for this controller.
			case Constants.LOADER_ID_DETAILS:
				if (gwObjectType.canCreateNewEntity(controller)) {
					checkDetailsIsWritable(cursor);
				}
				break;
	
			default:
				super.afterLoaderProcessed(loaderID, cursor);
				break;
		}
	}
	
	private void processPositionList(Cursor cursor) {
		// The position entity tells the adapter how to read the cursor's columns.
		adapter.addPositionList(cursor, gwObjectType.getPositionEntity());
		positionsLoaded = true;
	}

	private void processPermission(Cursor cursor) {
		String self_gguid = controller.getUserProfile().getGGUID();
		if (cursor != null && cursor.getCount() > 0) {
			int dataCount = cursor.getCount();
			if (cursor.moveToFirst() && dataCount > 0) {
				int defaultAccessRight = 0;
				boolean foundSelf = false;
				do {
					String rightowner = CursorUtility.getString(cursor, Permission.RIGHTOWNERGGUID.name);
					int accessright = CursorUtility.getInt(cursor, Permission.ACCESSRIGHT.name, 0);
					if (rightowner.equals(self_gguid)) {
						foundSelf = true;
						break;
					} else if (rightowner.equals(GROUP_ALL_GGUID)) {
						defaultAccessRight = accessright;
					}
				} while (cursor.moveToNext());
			}
		}
		// The cursor is always passed on here, even when it is null or empty.
		prepareAndSetPermissionArray(cursor);
	}

	/**
	 * Sets the flag and immediately pushes it to the button, navigation bar and overflow dialog.
	 */
	private void setEditPermission(boolean b) {
		hasEditPermission = b;
		enableEditButtonIfHasPermission();
	}

	private void processDescription(Cursor cursor) {
		Integer typePermission = null;
		// Only the first description row is read; a value of "false" in USER_SENSITIVE (any case)
		// uses the stored type permission, and anything else, including null, counts as 0.
		if (cursor.moveToFirst()) {
			String userSensitive = CursorUtility.getString(cursor, Description.USER_SENSITIVE.name);
			if (userSensitive != null && userSensitive.equalsIgnoreCase("false")) {
				typePermission = CursorUtility.getInt(cursor, Description.OBJECT_TYPE_PERMISSION.name);
			} else {
				typePermission = 0;
			}
			// The value is cached per data object type, so checkDetailsIsWritable can skip this
			// loader next time.
			controller.getUserProfile().setTypePermission(gwObjectType.getDataObjectType(), typePermission);
		}

		// An empty cursor, a null column or a 0 permission returns here and leaves the current
		// edit state untouched.
		if (typePermission == null || typePermission == 0) {
			return;
		}
		hasEditPermission = (typePermission >= EDIT_PERMISSION_THRESHOLD && gwObjectType.canEdit(controller));
		enableEditButtonIfHasPermission();
	}
	
	private void enableEditButtonIfHasPermission() {
		// Uses the fragment's stored view, so this must run after onCreateView.
		ImageButton editButton = (ImageButton)view.findViewById(R.id.btnEdit);
		if (isPhone) {
			// On phones the navigation bar, which holds the edit action, is rebuilt only when this
			// fragment is the active one in the top layer.
			if (getParentTabController().getTopLayer().getActiveFragment() == this) {
				setupPhoneNavigationBar();
			}
		} else if(editButton != null) {
			// On tablets the buttons are re-initialised before the edit button is enabled and
			// shown or hidden.
			initButtons(view);
			editButton.setEnabled(hasEditPermission);
			editButton.setVisibility(hasEditPermission ? View.VISIBLE : View.GONE);
		}
		
		// An open overflow dialog is refreshed, so its edit item follows the new flag.
		if (moreOverflowDialog != null) {
			moreOverflowDialog.refresh();
		}
	}
	
	/**
	 * Uses WRITABLE from the first details row when present; only a value of 1 grants edit rights,
	 * so 0 or 2 hides the edit button.
	 */
	public void checkDetailsIsWritable(Cursor cursor) {
		if (cursor.moveToFirst()) {
			Integer writable = CursorUtility.getInt(cursor, Contact.WRITABLE.name);
			if (writable != null) {
				setEditPermission(writable == 1);
				return;
			} 
		} 
		
		// Without that column, the cached type permission is used; when none is cached, the
		// description loader is started and its result comes back through processDescription.
		Integer type = controller.getUserProfile().getTypePermission(gwObjectType.getDataObjectType());
		if (type == null) {
			getLoaderManager().initLoader(Constants.LOADER_ID_DESCRIPTION, 
					                      null, this);
		} else { 
			hasEditPermission = (type >= EDIT_PERMISSION_THRESHOLD && gwObjectType.canEdit(controller));
			enableEditButtonIfHasPermission();
		}
	}
	
	@Override
	protected void populateMoreOverflow() {
		super.populateMoreOverflow();

		gwObjectType.populateViewModeMoreOverFlowItems(this);

		// The edit entry is added to the overflow menu only on phones, since tablets show the edit
		// button.
		if(hasEditPermission && isPhone) {
			addMoreOverflowItem(switchToEditModeItem());

		}

		addMoreOverflowItem(generateReportItem());
		addMoreOverflowItem(generateQuestionnaireItem());
	}
	
	/**
	 * Item factories return null when the user lacks create permission, and those items are
	 * skipped here.
	 */
	public void addMoreOverflowItem(DialogListItem item) {
		if(item != null) {
			moreOverflowItems.add(item);
		}
	}
	
	private DialogListItem switchToEditModeItem() {
		return new DialogListItem(R.string.option_dialog_edit, 
				R.drawable.toolbar_edit, createEditCommand(), MOREOVERFLOW_WEIGHT_EDIT_SAVE);
	}

	private boolean hasReport() {
		// Questionnaire objects never offer a report; other types depend on report create
		// permission.
		return gwObjectType.equals(ObjectType.objectTypeQuestionaire) ? false : Entities.getInstance().report.hasCreatePermission();
	}
	
	private DialogListItem generateReportItem() {
		return !hasReport() ? null : new DialogListItem(R.string.report_moreoverflow, 
				R.drawable.toolbar_report, createReportCommand(), MOREOVERFLOW_WEIGHT_REPORT);
	}
	
	private boolean hasQuestionnaire() {
		// Questionnaire objects never offer a new questionnaire either.
		return gwObjectType.equals(ObjectType.objectTypeQuestionaire) ? false : Entities.getInstance().questionaire.hasCreatePermission();
	}
	
	private DialogListItem generateQuestionnaireItem() {
		return !hasQuestionnaire() ? null : new DialogListItem(R.string.questionnaire, 
				R.drawable.toolbar_questionnaire, createQuestionnaireCommand(), MOREOVERFLOW_WEIGHT_QUESTIONNAIRE);
	}
	
	public DialogListItem createNewAppointmentItem() {
		// Returns null when the Exchange Connect appointment license is present or appointment
		// create permission is missing.
		return controller.getUserProfile().isExchangeConnectAppointmentLicensed() || !Entities.getInstance().appointment.hasCreatePermission() ? null :
			new DialogListItem(R.string.appointment, 
					R.drawable.toolbar_new_appointment, createNewObjectLayerCommandWithLink(ObjectType.objectTypeAppointment), MOREOVERFLOW_WEIGHT_APPOINTMENT);
	}

	public DialogListItem createNewTaskItem() {
		return !Entities.getInstance().task.hasCreatePermission() ? null :
			new DialogListItem(R.string.follow_up, 
					R.drawable.toolbar_new_task, createNewObjectLayerCommandWithLink(ObjectType.objectTypeTask), MOREOVERFLOW_WEIGHT_TASK);
	}

	public DialogListItem createNewMemoItem() {
		return !Entities.getInstance().document.hasCreatePermission() ? null :
			new DialogListItem(R.string.memo, 
					R.drawable.toolbar_new_memo, createNewObjectLayerCommandWithLink(ObjectType.objectTypeDocument), MOREOVERFLOW_WEIGHT_MEMO);
	}
	
	public DialogListItem createNewProductPositionItem() {
		DialogListItem newProductPositionItem = null;
		// Requires opportunity edit permission and adapter access of at least 2048; for example,
		// access 1024 yields no item.
		if (Entities.getInstance().opportunity.hasEditPermission() && adapter.getExternalAccessForCurrentUser().intValue() >= EDIT_PERMISSION_THRESHOLD) {
			final Command newProductPositionItemCommand = new Command() {
				@Override
				public void execute() {
					// Taps are ignored until processPositionList has run, so the new position
					// layer is built from an entity that includes its positions.
					if (positionsLoaded) {
						(new OpenNewProductPositionLayerCommand(controller, context, (OpportunityORM)buildEntityFromContainedObject())).execute();
					}
				}
			};
			newProductPositionItem = new DialogListItem(R.string.toolbar_new_product_position, 
					R.drawable.toolbar2_product_pos, newProductPositionItemCommand, MOREOVERFLOW_WEIGHT_NEWPRODUCT_POSITON);
		}
		return newProductPositionItem;
	}
	
	public DialogListItem createNewOpportunityItem() {
		return !Entities.getInstance().opportunity.hasCreatePermission() ? null :
			new DialogListItem(R.string.opportunity, 
					R.drawable.toolbar_new_opportunity, createNewObjectLayerCommandWithLink(ObjectType.objectTypeOpportunity), 
					MOREOVERFLOW_WEIGHT_OPPORTUNITY);
	}

	public DialogListItem createPhotoUploadItem() {
		return !Entities.getInstance().document.hasCreatePermission() ? null :
			new DialogListItem(R.string.import_photo, R.drawable.toolbar_camera, createAddPhotoCommand(), MOREOVERFLOW_WEIGHT_PHOTO);
	}

	private Command createNewObjectLayerCommandWithLink(final ObjectType objectType) {
		// The event lock wrapper runs the layer build through the controller's lock; the new
		// entity layer is linked to this fragment's contained object.
		return new EventLockWrapperCommand(new Command() {
			@Override
			public void execute() {
				LayerBuilder.aNewLayer(getParentTabController(), context)
					.with(objectType)
					.with(FragmentFactory.newEntityDetails()).linktTo(getContainedObject())
					.name(FragmentFactory.newEntity())
					.build()
					.create()
					.open();
			}
		}, controller);
	}
	
	private BaseEntityORM buildEntityFromContainedObject() {
		return gwObjectType.buildEntityFromContainedObject(gguid, adapter);
	}

	private Command createAddPhotoCommand() {
		return new Command() {
			@Override
			public void execute() {
				// Each photo upload or questionnaire run builds a fresh GwObject from the current
				// gguid and type.
				GwObject linkTargetItem = new GwObject(gguid, gwObjectType);
				startUploadPhoto(linkTargetItem);
			}
		};
	}
	
	public Command createReportCommand() {
		return new Command() {
			@Override
			public void execute() {
				showReportDialog(gwObjectType.getDataObjectType(), gguid.idAsText);
			}
		};
	}
	
	public Command createQuestionnaireCommand() {
		return new Command() {
			@Override
			public void execute() {
				GwObject linkTargetItem = new GwObject(gguid, gwObjectType);
				showQuestionnaireDialog(linkTargetItem);
			}
		};
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Only rows tagged with a Control react to clicks.
		if(view.getTag() == null || !(view.getTag() instanceof Control)) {
			return;
		}
		Control control = (Control) view.getTag();
		// The branches are checked in order: data ID 1 opens the control's own gguid, data ID 0
		// opens the address record of a clickable two-row control, and only then does a document
		// open button handle the click.
		if (control.getDataId() == 1) {
			openContactDetails(new Gguid(control.getGguid()));
		} else if (control.getDataId() == 0 && control.isClickable()) {
			openContactDetails(((TwoRowsControl) control).getGguidOfAddressRecord());
		} else if (control instanceof DocumentOpenButtonControl) {
			((DocumentOpenButtonControl) control).handleClick();
		}
	}

	private void openContactDetails(Gguid gguid) {
        // The shared Gguid.nullGguid instance shows the no-contact dialog; any other gguid opens
        // an address layer with details, categories and dossier fragments.
        if (gguid == Gguid.nullGguid) {
            showNoContactDialog();
        } else {
			TabController tabController = getParentTabController();
			LayerBuilder.aNewLayer(tabController, context)
					.with(ObjectType.objectTypeAddress)
					.with(FragmentFactory.details(gguid))
					.with(FragmentFactory.categories(gguid, "", -1))
					.with(FragmentFactory.dossier(gguid)) 
					.build().create().open();
        }
	}
	
	@Override
	protected void hideButtons() {
		super.hideButtons();
		// Also hides the dossier and edit buttons.
		hideButton(getView().findViewById(R.id.dossierOpen));
		hideButton(getView().findViewById(R.id.btnEdit));
	}
}
