/*
 * Shows and edits a single contact record, either a person or a company. The contact type comes
 * from the arguments, from a sentinel GGUID for new records, or from the ISORGANISATION column of
 * the loaded row, and it selects which form schema, header text, titles and image placeholder are
 * used. Loading runs as a chain: the schema loader's result loads both schemas and then starts the
 * details loader, and a company's details start a second loader for its contact persons.
 * checkHideLoader merges that contact-person cursor with the details cursor for the adapter. A
 * background save thread and the image loader report back as messages to one handler, and the
 * button lock taken by save or cancel is released either by the command itself or by the handler
 * that receives the result.
 */
package de.fentaro.gwx5.fragment.details;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MergeCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Address;
import android.location.Geocoder;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.adapter.control.CheckboxControl;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.typed.details.ContactDetailsAdapter;
import de.fentaro.gwx5.adapterlayer.multistepprocess.ChangeContactImageUseCaseSolver;
import de.fentaro.gwx5.cache.FileCache;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.multistepprocess.ChangeContactImageUseCase;
import de.fentaro.gwx5.core.multistepprocess.ChangeContactImageUseCaseListener;
import de.fentaro.gwx5.core.multistepprocess.ChangeContactImageUseCaseNotifier;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.dialog.DateTimeSelectorDialogFragment;
import de.fentaro.gwx5.fragment.dialog.DialogListItem;
import de.fentaro.gwx5.fragment.dialog.flexible.ContactImageDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.ImageDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.MapDialog;
import de.fentaro.gwx5.fragment.separate.NewGwObjectFragment;
import de.fentaro.gwx5.interfaces.TypedAdapterListener;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.HackEntity;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.ContactImageLoader;
import de.fentaro.gwx5.util.ContactPrefillData;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.ExternalAppHandler;
import de.fentaro.gwx5.util.Graphics;
import de.fentaro.gwx5.util.SimpleDownloadQueue;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;

import org.apache.http.client.ClientProtocolException;

import roboguice.RoboGuice;

/**
 * Listens for taps on the contact image, for date and checkbox events from the adapter's typed
 * controls, and for results from the date picker dialog.
 */
public class ContactDetailsFragment extends BaseDetailsFragment implements android.view.View.OnClickListener,
		TypedAdapterListener, DateTimeSelectorDialogFragment.OnDateSetListener {

	/**
	 * Bundle key whose value is read by the TASK_ID_DISPLAY_MAP case of the handler.
	 */
	public static final String KEY_SELECTED_IMAGE = "selectedImage";
	public static final String KEY_ADDRESS = "address";

	/**
	 * Contact type codes. The field default and the result of getContactType on an empty cursor
	 * are both 0, which counts as unknown.
	 */
	public static final int CONTACT_TYPE_PERSON = 1;
	public static final int CONTACT_TYPE_COMPANY = 2;

	/**
	 * Key under which the contact type is stored, both in the fragment arguments and in the saved
	 * instance state.
	 */
	private static final String ENTRY_CONTACT_TYPE = "contact_type";

	/**
	 * Sentinel GGUIDs for a record that does not exist yet. onCreate and onCreateView compare
	 * against them ignoring case to switch on new mode and to pick the contact type.
	 */
	public static final String NEW_CONTACT_PERSON = "NEW_CONTACT_PERSON";
	public static final String NEW_CONTACT_COMPANY = "NEW_CONTACT_COMPANY";

	/**
	 * Set by onClearDate so that onDateSet keeps a zero timestamp. Without this flag a zero
	 * timestamp is bumped to 1.
	 */
	private boolean isDeleted = false;

	private ImageView contactImageView;

	/**
	 * Last image drawable that came from the loader or from a file. Cancelling an edit restores
	 * it, and a successful image upload sets it to null.
	 */
	private Drawable contactImage;
	/**
	 * True once a real contact image is shown. While it is true, a tap in view mode opens the
	 * image dialog and getHeaderInfo keeps the image instead of showing the default placeholder.
	 */
	private boolean imageLoaded;
	/**
	 * Set when a freshly picked bitmap is shown. After a successful save the thread uploads the
	 * thumbnail only when this flag is set.
	 */
	private boolean imageChanged = false;

	/**
	 * Holds CONTACT_TYPE_PERSON, CONTACT_TYPE_COMPANY or 0. Several overrides read it to choose
	 * the schema key, the XML condition and the schema layout, so the schema-loading helpers
	 * switch it for a while and then restore it.
	 */
	private int contactType = 0;

	/**
	 * While true, getLoaderText shows the image-loading text, unless the contact-person search
	 * message takes priority.
	 */
	private boolean imageLoading = false;

	/**
	 * Once set, the NOT_EXISTS and LOADED image messages no longer change the image or the
	 * spinner.
	 */
	private boolean isOutOfMemory = false;

	/**
	 * Created once in onCreate with this fragment's handler, so that its image results come back
	 * as handler messages.
	 */
	private ContactImageLoader contactImageLoader;
	
	/** Cursor, which represents the person contacts for a company */
	private Cursor company_contact_person_cursor;

	/** Has a cursor result arrive already from a contact persons search? If yes, check, if both cursors are ready to be merged */
	private boolean company_contact_persons_loaded;

	/** Is there any query for a company contacts search result running? */
	private boolean loading_company_contact_persons=false;
	
	/** GGUID of a selected person contact */
	private String selectedContactPersonGGUID;
	
	//Needs a number in case a call is initiated for prefilling
	private String prefillPhoneNumber = null;
	
	/* Queue of the image downloads running in background */
	private final SimpleDownloadQueue downloadQueue = SimpleDownloadQueue
			.getInstance();

	/**
	 * Additional field categories of the person form schema.
	 */
	private List<FieldCategory> personAdditionalFieldCategories;

	/** Used for creating one adapter data cursor out of two different cursors: Company details and company contact person detaisl
	 */
	private Cursor contact_merged_cursor;
	
	/** Column names to display in the company contacts, which are based on contact details */
	private static final String[] COMPANY_CONTACTS_LIST_SELECT_COLUMNS = new String[] {
		Contact.COMPNAME.name, // Company name
		Contact.NAME.name, // Name
		Contact.CHRISTIANNAME.name, // Vorname
		Contact.TOWN1.name, // Ort 
		Contact.GGUID.name, // Sorgt dafür, dass die GGUID in die Cursor-Ergebnisse geschrieben wird
		Contact.PRIMARYORGANISATION.name,
		Contact.DEPARTMENT.name
	};

	private BaseSearchEntity getSearchEntity() {
		return entities.contact.getSearchForDetails();
	}
	
	/**
	 * Runs the messages posted by the save thread, the image loader, the adapter and other
	 * helpers. Nothing happens while the controller reports that the browser is not running. Any
	 * message id not handled here is passed to the base handler.
	 */
	private BaseDetailsHandler handler = new BaseDetailsHandler() {
		@Override
		public void handleMessage(Message msg) {

			// When the controller exists but the browser is not running, the message is dropped
			// without logging. Only a null controller is logged.
			if( controller != null && controller.isBrowserRunning() ) {

				switch (msg.what) {
				case Constants.TASK_ID_DISPLAY_MAP:
					Bundle b = msg.getData();

					// Newlines are replaced with ", " so a multi-line address becomes one
					// geocodable line. For example, "Main St 1\n12345 Town" turns into "Main St 1,
					// 12345 Town".
					String address = "";

					if ( b != null ) {
						address = b.getString(KEY_ADDRESS);
						address = address.replace("\n", ", ");
					}

					showGMapsDialog(address);
					break;

				case Constants.TASK_ID_JUMP_TO_COMPANY:
					b = msg.getData();

					// Opens a new address layer for the GGUID in "openingContact", holding
					// details, categories and dossier fragments. The categories fragment reuses
					// the current searchExp.
					if (b != null && b.containsKey("openingContact")) {
						Gguid gguid = new Gguid(b.getString("openingContact"));

						TabController tabController = getParentTabController();

						LayerBuilder
								.aNewLayer(tabController, context)
									.with(ObjectType.objectTypeAddress)
									.with(FragmentFactory.details(gguid))
									.with(FragmentFactory.categories(gguid, searchExp, -1))
									.with(FragmentFactory.dossier(gguid))
										.name(R.string.contacts).build()
											.create().open();
					}

					break;
	
				// END_NEW_MODE is posted by the save thread after a successful insert, and it
				// shares this code with OPEN_DETAILS. Both reload the top layer's details,
				// categories and dossier fragments for the GGUID in the bundle.
				case Constants.TASK_ID_END_NEW_MODE:
				case Constants.TASK_ID_OPEN_DETAILS:
					
					boolean fragmentChanged = false;
					
					try {
					
						b = msg.getData();
	
						if (b != null && b.containsKey("openingContact")) {
							Gguid gguid = new Gguid(b.getString("openingContact"));

							TabController tabController = getParentTabController();
							
							FragmentBase.theTopLayerOf(tabController)
								.reload(FragmentFactory.details(gguid))
								.reload(FragmentFactory.categories(gguid, searchExp, -1))
								.reload(FragmentFactory.dossier(gguid));
	
						}
						
					}
					finally {
						// Releases the button lock that the save command took. After posting
						// END_NEW_MODE the save thread leaves the lock held on purpose, so this is
						// where it is released.
						if(!fragmentChanged) {
							freeButtonLock();					
						}
					}
					
					break;
	
				case Constants.TASK_ID_CONTACT_IMAGE_START_DOWNLOAD:
	
					// Registers the running download under the current GGUID so that
					// cancelDownload can stop it when the fragment is destroyed.
					downloadQueue.put(gguid,
							(ServerCalls.DownloadImagesTask) msg.obj);
	
					break;
	
				case Constants.TASK_ID_CONTACT_IMAGE_LOADING: // contact image
	
					// Besides turning the spinner on, imageLoading switches the loader text to the
					// image-loading message.
					imageLoading = true;
					setLoaderOn(true);
	
					break;
	
				case Constants.TASK_ID_CONTACT_IMAGE_NOT_EXISTS: // contact image
	
					// After an out-of-memory report the spinner is left as it is here.
					if (!isOutOfMemory) {
						imageLoading = false;
						setLoaderOn(false);
					}
	
					break;
	
				case Constants.TASK_ID_CONTACT_IMAGE_OUT_OF_MEMORY:
					isOutOfMemory = true;
					break;
	
				case Constants.TASK_ID_IMAGE_CREATED:
					// Bitmap produced by the image change flow. Showing it sets imageChanged so
					// that the next save uploads it. imageLoaded is cleared here and in the
					// loader, so a view-mode tap no longer opens the server image.
					Bitmap bmp = (Bitmap) msg.obj;
	
					if (bmp != null) {
						contactImageView.setImageBitmap(bmp);
						imageChanged = true;
						imageLoaded = false;
						contactImageLoader.setImageLoaded(false);
					} else {
						showAlertDialog(getString(R.string.error),
								getString(R.string.error_image_cannot_be_opened));
					}
	
					break;
	
				// Posted by the save thread after every update and after a failed insert. On a
				// successful update the bundle is null, so neither error branch runs.
				case Constants.TASK_ID_CLOSE_EDIT: // save contact
	
					setSendToServerText(false);
	
					boolean has_error = false;
					int error_code;
	
					try {
	
						b = msg.getData();
	
						setParallelEditingError(false);
						
						if (b != null) {
							if (b.containsKey("KEY_CREATING_ERROR")
									&& b.getBoolean("KEY_CREATING_ERROR")) {
								has_error = true;
								
								// A failed insert adds KEY_ERROR_CODE only for timeout or connect
								// failures, which it reports as 200. With no code the value stays
								// 0, and the dialog shows the generic "not created" text.
								error_code = 0; // Standart
								if(b.containsKey("KEY_ERROR_CODE")) {
									error_code = b.getInt("KEY_ERROR_CODE");
								}
								//map error code to error message
								
								showAlertDialog(
										getString(contactType == CONTACT_TYPE_PERSON ? R.string.new_contact_dialog_person
												: R.string.new_contact_dialog_company),
										getString(error_code == 200 ? R.string.error_cant_save_no_connection_to_server: R.string.data_object_not_created));
								
								
							} else if (b.containsKey("KEY_SAVING_ERROR")
									&& b.getBoolean("KEY_SAVING_ERROR")) {
								has_error = true;
								// The update path always puts the code returned by
								// ContentResolver.update here. 200 maps to the no-connection text,
								// 101 to parallel editing, and any other value, such as 0, to "not
								// saved".
								error_code = b.getInt("KEY_ERROR_CODE");
								//map error code to error message
								
								showAlertDialog(
										getString(R.string.contact),
										getString(error_code == 200 ? 
												R.string.error_cant_save_no_connection_to_server: error_code==101? R.string.server_error_parallel_editing : R.string.data_object_not_saved)
										);
								
								// For a parallel-editing conflict, the flag stops processCursor
								// from calling checkDetailsIsWriteable on the next details load.
								// The pending image change is also dropped.
								if(error_code==101) {
									setParallelEditingError(true);
									imageChanged = false;
								}
							}
	
						}
	
						// On success the form leaves edit mode. On error it stays in edit mode
						// with the user's input, and only the darkener is removed.
						if (!has_error) {
							// finish saving
							setEditMode(false);
						} else {
							setLoaderWithDarkenerOn(false);
						}
	
						// refresh data
						if (!has_error || !newMode ) {
							Loader<Cursor> loader = getLoaderManager().getLoader(Constants.LOADER_ID_DETAILS);
							if (loader != null) {
								loader.forceLoad();
							} else {
								getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null, ContactDetailsFragment.this);
							}
						}
						
					} catch (Throwable e) {
						
						if (!newMode || has_error) {
						
							freeButtonLock();
						
						}
						
						throw e;
						
					}
	
					// Frees the lock for updates and for failed inserts. In both cases this
					// message is the save thread's only result, and the thread did not free the
					// lock itself.
					if (!newMode || has_error) {
					
						freeButtonLock();
					
					}
					
					break;
	
				// Posted once the schema is ready for a new record. getHeaderInfo is given no
				// cursor because new mode only sets the "new" title and the default image.
				case Constants.TASK_ID_START_NEW_MODE: // creating new object only
					
					setLoaderWithDarkenerOn(false);
					
					setEditMode(true);
					
					getHeaderInfo(contactType, null); // fixes icon
										
					break;

				// Takes the finished drawable from the loader and keeps it in contactImage so that
				// cancelling an edit can restore it. On tablets, refreshLeftFragment is also
				// called.
				case Constants.TASK_ID_CONTACT_IMAGE_LOADED:
					imageLoading = false;
					imageLoaded = true;

					if (!isOutOfMemory) {
						contactImage = contactImageLoader.getContactImage();

						if (contactImageView != null)
							contactImageView.setImageDrawable(contactImage);
						if (!isPhone) {
							refreshLeftFragment();
						}
						setLoaderOn(false);
					}
					break;
					
				// Wraps the bitmap from msg.obj in a drawable built with the application's
				// resources. It is stored in contactImage the same way as a loaded image.
				case Constants.TASK_ID_CONTACT_IMAGE_REFRESH_FROM_FILE:

					Bitmap bitmap = (Bitmap) msg.obj;
					imageLoading = false;
					imageLoaded = true;
					contactImage = new BitmapDrawable(XRMApplication
							.getAppContext().getResources(), bitmap);

					if (contactImageView != null)
						contactImageView.setImageDrawable(contactImage);
					if (!isPhone) {
						refreshLeftFragment();
					}
					setLoaderOn(false);
					break;
				default:
					super.handleMessage(msg);
				}
			} else if (controller == null) {
				XrmLogger.logger().e("controller IS NULL");
			}

		}
	};

	/**
	 * Creates the fragment with the person contact type.
	 */
	public static ContactDetailsFragment newInstance(String contactGGUID) {
		return newInstance(contactGGUID, CONTACT_TYPE_PERSON);
	}

	/**
	 * Stores the GGUID under "ENTRY_GGUID" and the type under ENTRY_CONTACT_TYPE, and marks the
	 * fragment active before it is attached.
	 */
	public static ContactDetailsFragment newInstance(String contactGGUID,
			int contactType) {
		ContactDetailsFragment newFragment = new ContactDetailsFragment();
		Bundle args = new Bundle();
		args.putString("ENTRY_GGUID", contactGGUID);
		args.putInt(ENTRY_CONTACT_TYPE, contactType);
		newFragment.setArguments(args);
		newFragment.setActive(true);
		return newFragment;
	}

	/**
	 * Stops any pending image download for this contact before the base class tears the fragment
	 * down.
	 */
	@Override
	public void onDestroy() {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		cancelDownload();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// A saved type is restored first, but a type found in the arguments is read afterwards and
		// replaces it.
		if (savedInstanceState != null) {
			// Restore last contact type
			contactType = savedInstanceState.getInt(ENTRY_CONTACT_TYPE);
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
					"Saved instance state recovered - contact GGUID:" + gguid);
		}

		if (getArguments() != null) {
			contactType = getArguments().getInt(ENTRY_CONTACT_TYPE);
		}

		// gguid is dereferenced here, so it must already be set once super.onCreate has run. A
		// sentinel GGUID turns on new mode and grants edit permission, since there is no server
		// record to check yet.
		if( gguid.equalsIgnoreCase(NEW_CONTACT_PERSON) || gguid.equalsIgnoreCase(NEW_CONTACT_COMPANY)) {
			XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "New contact");
			newMode = true;
			setEditPermission(true);
		}

		// Load contact image
		if (contactImageLoader == null) {
			contactImageLoader = new ContactImageLoader(handler, getActivity());
		}

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Save the current contact type in case we need to
		// recreate the fragment
		outState.putInt(ENTRY_CONTACT_TYPE, contactType);
		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "contact GGUID:" + gguid);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = super.onCreateView(inflater, container, savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// The contact layout is inflated on its own and added at the end into the base view's
		// fragmentContent container.
		View v = inflater.inflate(R.layout.fragment_contact_details, container,
				false);

		initButtons(v);

		editButton = (ImageButton) v.findViewById(R.id.btnContactEdit);
		saveButton = (ImageButton) v.findViewById(R.id.btnSave);
		cancelButton = (ImageButton) v.findViewById(R.id.btnCancel);
		contactImageView = (ImageView) v.findViewById(R.id.imgContactImage);
		ListView list = (ListView) v.findViewById(R.id.listContact);
		contactImageView.setOnClickListener(this);

		// A placeholder footer is added before any other footer, so the dossier button on phones
		// comes after it.
		View placeHolder = View.inflate(context,
				R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);

		// Listens for left and right swipes.
		SwipeGestureListener gestureListener = new SwipeGestureListener(
				getActivity());

		list.setOnTouchListener(gestureListener);

		crashFixOnKitKatInit(inflater,container,list);

		// In new mode the sentinel GGUID decides the type and overrides whatever came from the
		// arguments.
		if (newMode) {
			if (gguid.equalsIgnoreCase(NEW_CONTACT_PERSON)) {
				contactType = CONTACT_TYPE_PERSON;
			} else if (gguid.equalsIgnoreCase(NEW_CONTACT_COMPANY)) {
				contactType = CONTACT_TYPE_COMPANY;
			}
		}

		// On phones the edit, save and cancel buttons are hidden. A dossier button is added as a
		// list footer, and it opens the tab's drawer.
		if (isPhone) {

			editButton.setVisibility(View.GONE);
			saveButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);

			footer = inflater.inflate(R.layout.include_dossier_button, null);

			final TabController tabCtrlr = getParentTabController();

			Button btnOpenDossier = (Button) footer
					.findViewById(R.id.dossierOpen);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
			// The bottom margin of 40 is passed through Graphics.convertPixelsToDp before it is
			// applied.
			layoutParams.setMargins(0, 0, 0,
					(int) Graphics.convertPixelsToDp(40));
			btnOpenDossier.setLayoutParams(layoutParams);
			btnOpenDossier.setTextColor(resources.getColor(R.color.white));
			btnOpenDossier.setText(R.string.dossier);
			btnOpenDossier.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					tabCtrlr.requestDrawerOpenWithAnimation();
				}
			});

			list.addFooterView(footer);

		} else {

			// On tablets the edit button shows only with edit permission. All three buttons run
			// their commands through CommandWrapperClickListener.
			boolean haveEdit = hasEditPermission();

			editButton.setVisibility(haveEdit ? View.VISIBLE : View.GONE);
			editButton.setOnClickListener(new CommandWrapperClickListener(createEditCommand()));
			saveButton.setOnClickListener(new CommandWrapperClickListener(createSaveCommand()));
			cancelButton.setOnClickListener(new CommandWrapperClickListener(createCancelCommand()));
		}

		// getFormSchema depends on contactType, which is why the type is settled above before the
		// adapter is built.
		mAdapter = new ContactDetailsAdapter(getActivity(), getFormSchema(),
				gguid, handler);
		mAdapter.setTypedAdapterListener(this);

		if (newMode) {
			mAdapter.setNewMode(true);
			((ContactDetailsAdapter) mAdapter).setNewType(contactType);
		}

		list.setAdapter(mAdapter);

		// Existing records start loading only once per fragment, guarded by initialized. The
		// loader id depends on whether the form schema is already loaded.
		if (!initialized && !newMode) {
			int loaderId = isFormSchemaLoaded() ? 19 : 16;
			getLoaderManager().initLoader(loaderId, null, this);
			initialized = true;
			setLoaderWithDarkenerOn(true);
		}

		// For a new record, a loaded schema leads straight to START_NEW_MODE. Otherwise the
		// additional-fields loader is started and the darkener shown.
		if (newMode) {
			if (isFormSchemaLoaded()) {
				messageToUIThread(handler, Constants.TASK_ID_START_NEW_MODE, null);
			} else {
				getLoaderManager().initLoader(Constants.LOADER_ID_ADDITIONAL_FIELDS, null, this);
				setLoaderWithDarkenerOn(true);
			}
		}

		// Phones always open in view mode, and the navigation bar is set up for that state.
		if (isPhone) {
			// on phone by default edit modus is off
			setEditMode(false);
			setupPhoneNavigationBar();
		}

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;

	}

	/**
	 * Builds the cursor loaders for the contact row and for a company's contact persons. Any other
	 * id is passed to the base class.
	 */
	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		CursorLoader c = null;

		switch (id) {
		case Constants.LOADER_ID_DETAILS:

			// Queries the contact content URI with the GGUID appended, and also filters on the
			// GGUID column.
			Uri contactURI = Uri.withAppendedPath(
					entities.contact.getContentUri(), gguid);
			c = new CursorLoader(getActivity(), contactURI, null,
					Contact.GGUID.name + " = ?", new String[] { gguid }, null);
			break;

		case Constants.LOADER_ID_COMPANY_CONTACTS_LIST:
			
			// Fill the loader infobox to inform about in progress contact person loading

			loading_company_contact_persons = true;
			refreshLoaderText();
			
			// The search expression is fragmentTitle, which getHeaderInfo sets to the company
			// name. So this loader must start after the details have been processed, which is
			// where processCursor starts it. Rows are further limited to PRIMARYORGANISATION equal
			// to this GGUID and sorted by name, company and GGUID.
			c = new CursorLoader(
					getActivity(),
					Uri.withAppendedPath(
							entities.companyContactSearch.getContentUri(),searchSafeString(fragmentTitle)),
							COMPANY_CONTACTS_LIST_SELECT_COLUMNS,
							BaseSearchEntity.SEARCHEXPRESSION.name+" = ?"+" AND "+ Contact.PRIMARYORGANISATION.name + " = '"+gguid+"'", // search query
					new String[] {
							fragmentTitle,
							"_gs",
							"1",
							"0",
							getString(R.string.cform_cat_contact_persons)}, // params
					Contact.NAME.name + " ASC, " + Contact.COMPNAME.name + " ASC, "+Contact.GGUID.name+" ASC");
			break;

		default:
			return super.handleCreateLoader(id, args);
		}
		return c;
	}

	/**
	 * Forces form schema to be loaded twice. Once for person type and once for company type.
	 *
	 * @param cursor The cursor to provide the data to.
	 */
	private void loadBothFormSchemas(Cursor cursor) {
		// The schema overrides read contactType, so it is switched to each type in turn and then
		// restored. For example, a current COMPANY loads the "_cp"/"Contact" schema, then the
		// "_cc"/"Company" schema, and ends as COMPANY again.
		int keepContactType = contactType;

		contactType = CONTACT_TYPE_PERSON;
		loadSchemaFromCursor(cursor);

		contactType = CONTACT_TYPE_COMPANY;
		loadSchemaFromCursor(cursor);

		contactType = keepContactType;
	}

	private void processAdditionalFieldsCursorForBothFormSchemas(Cursor cursor) {
		// The base class keeps additional field categories in one "current" slot. The person run's
		// result is moved into personAdditionalFieldCategories and the slot is cleared before the
		// company run, which leaves the company categories as current.
		int keepContactType = contactType;

		contactType = CONTACT_TYPE_PERSON;
		super.processCursor(16, cursor);
		personAdditionalFieldCategories = getCurrentAdditionalFieldCategories();
		setCurrentAdditionalFieldCategories(null);

		contactType = CONTACT_TYPE_COMPANY;
		super.processCursor(16, cursor);

		contactType = keepContactType;
	}

	/**
	 * Adds the prepared field categories of both the company and the person form schema.
	 *
	 */
	@Override
	protected void addPreparedFieldCategoriesToProviderEntity() {
		// The first call adds the current categories, which are the company ones after
		// processAdditionalFieldsCursorForBothFormSchemas. The person list is then swapped in and
		// added by the second call.
		super.addPreparedFieldCategoriesToProviderEntity();
		setCurrentAdditionalFieldCategories(personAdditionalFieldCategories);
		super.addPreparedFieldCategoriesToProviderEntity();
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {

		switch (loaderID) {
		// Both schemas are needed before anything else. Existing records continue with the details
		// loader, and new records go to START_NEW_MODE.
		case Constants.LOADER_ID_SCHEMA:
			loadBothFormSchemas(cursor);
			addPreparedFieldCategoriesToProviderEntity();

			if (!newMode) {
				getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null, this);
			} else {
				messageToUIThread(handler, Constants.TASK_ID_START_NEW_MODE, null);
			}

			break;

		case Constants.LOADER_ID_ADDITIONAL_FIELDS:
			processAdditionalFieldsCursorForBothFormSchemas(cursor);
			break;
			
		// Handles the contact row: sets the type, the schema, the header and the adapter data, and
		// starts the contact-person search for companies.
		case Constants.LOADER_ID_DETAILS:
			
			is_loaded=true;
			
			logCursorData(cursor);

			// The type must be known before setFormSchema, because getFormSchema picks the person
			// or company schema from it.
			contactType = getContactType(cursor);
			
			mAdapter.setFormSchema(getFormSchema());
			
			checkNotesFieldEditable(cursor);

			// With type 0, from an empty cursor, only an error is logged, and detailsCursor keeps
			// its previous value.
			if (contactType > 0) {
				getHeaderInfo(contactType, cursor);
				((ContactDetailsAdapter) mAdapter).setContactType(contactType);
				detailsCursor = cursor;
				
			} else {
				XrmLogger.logger().e("ERROR! - contact type is 0");
			}
			
			checkHideLoader();

			if (contactType == CONTACT_TYPE_COMPANY) {
				// Load contact persons
				getLoaderManager().initLoader(Constants.LOADER_ID_COMPANY_CONTACTS_LIST, null,
						this);
			}
			
			// Writeability is not rechecked while the user is editing, or right after a
			// parallel-editing conflict.
			if ( ! isParallelEditingError() && !editMode ) {
				checkDetailsIsWriteable(cursor);
			}
			
			storePhoneNumberForPrefill(cursor);
			
			break;
		case Constants.LOADER_ID_COMPANY_CONTACTS_LIST:

			// Clears the search flag for the loader text. The loaded flag lets checkHideLoader
			// switch to the merged cursor.
			loading_company_contact_persons = false;
			
			company_contact_persons_loaded = true;
			
			company_contact_person_cursor = cursor;
			
			((ContactDetailsAdapter)mAdapter).setSelfGGUID(gguid);
			
			checkHideLoader();

			break;

		default:
			super.processCursor(loaderID, cursor);
		}

	}

	/**
	 * Stores the first non-empty phone number of the cursor, in preference order, for prefilling
	 */
	private void storePhoneNumberForPrefill(Cursor cursor) {
		// Walks Contact.phoneNumberPreferenceOrder on the first row and keeps the first non-empty
		// number. If none is found the field is reset to null, so a number from an earlier load is
		// not carried over.
		cursor.moveToFirst();
		for (String fieldName : Contact.phoneNumberPreferenceOrder) {
			String phoneCall = CursorUtility.getString(cursor, fieldName);
			if (Utility.isNotEmpty(phoneCall)) {
				prefillPhoneNumber = phoneCall;
				return;
			}
		}
		prefillPhoneNumber=null;
	}

	/**
	 * Run this when a loader has finished. Once the details are loaded, this
	 * passes the data to the adapter and makes the loader disappear.
	 *
	 */
	private void checkHideLoader() {
		
		// Does nothing until the details have loaded, so it can be called from both loader
		// callbacks in any order. If a company's details arrive first, the adapter gets the
		// details alone, and it is switched to the merged cursor when the contact persons arrive.
		if( is_loaded ) {
			
			if ( company_contact_persons_loaded ) {
				// Either cursor may be null, but a closed one blocks the merge. In that case the
				// adapter keeps its old data, although the darkener is still removed below.
				if ( 
					
						( detailsCursor == null || !detailsCursor.isClosed() ) // Detail cursor is not invalid
							
						&&

						( company_contact_person_cursor == null || !company_contact_person_cursor.isClosed() ) // Contact person cursor is not invalid
						
					) {
					
					// The contact-person rows come before the detail row in the merged cursor. New
					// mode is switched off because merged data only exists for saved companies.
					contact_merged_cursor = new MergeCursor(new Cursor[]{company_contact_person_cursor, detailsCursor});		
					
					mAdapter.setNewMode(false);
					mAdapter.setData(contact_merged_cursor);
				}
			}
			else {
				mAdapter.setData(detailsCursor);
			}
			
			setLoaderWithDarkenerOn(false);
			
		}
	}

	/**
	 * Clears the adapter data for any loader that is reset.
	 */
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		mAdapter.setData(null);
	}

	@Override
	protected int getNewRecordTitleResId() {
		return (contactType == CONTACT_TYPE_COMPANY ? R.string.new_contact_dialog_company
				: R.string.new_contact_dialog_person);
	}

	/**
	 * Reads ISORGANISATION from the first row. A null value or "false" in any case means person,
	 * and any other value, such as "true", means company. An empty cursor returns 0.
	 */
	private int getContactType(Cursor cursor) {

		int returnValue = 0;

		XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW,
				"Contact details cursor size:" + cursor.getCount());

		if (cursor.moveToFirst()) {

			final String organization = CursorUtility.getString(cursor,
					Contact.ISORGANISATION.name);

			if (organization == null || organization.equalsIgnoreCase("false")) {
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Contact type: PERSON");
				returnValue = CONTACT_TYPE_PERSON;
			} else {
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "Contact type: COMPANY");
				returnValue = CONTACT_TYPE_COMPANY;
			}

		} else {
			XrmLogger.logger().e("cursor is empty");
		}
		return returnValue;
	}

	/**
	 * Fills the header texts, the placeholder image and the layer name, and sets fragmentTitle.
	 * For existing records it then starts loading the image. In new mode only the title and the
	 * default image are set, so cursor may be null there.
	 */
	private void getHeaderInfo(int contactType, Cursor cursor) {
		TextView mainText = (TextView) view
				.findViewById(R.id.textContactMainText);
		TextView subText = (TextView) view.findViewById(R.id.textContactSubText);

		if (newMode) {

			switch (contactType) {
			case CONTACT_TYPE_PERSON:
				mainText.setText(getString(R.string.new_contact_dialog_person));
				contactImageView.setImageResource(R.drawable.contact_person_default);
				break;

			case CONTACT_TYPE_COMPANY:
				mainText.setText(getString(R.string.new_contact_dialog_company));
				contactImageView.setImageResource(R.drawable.contact_company_default);
				break;
			}
		} else {

			switch (contactType) {
			case CONTACT_TYPE_PERSON:

				if (!imageLoaded) {
					contactImageView.setImageResource(R.drawable.contact_person_default);
				}

				String compName = CursorUtility.getString(cursor, Contact.COMPNAME.name);
				String compName2 = CursorUtility.getString(cursor, Contact.COMPNAME2.name);
				String addressTerm = CursorUtility.getString(cursor,	Contact.ADDRESSTERM.name);
				String title = CursorUtility.getString(cursor, Contact.TITLE.name);
				String christianName = CursorUtility.getString(cursor, Contact.CHRISTIANNAME.name);
				String name = CursorUtility.getString(cursor, Contact.NAME.name);

				// sb collects address term, title, first name and last name for the main text. tab
				// collects only first and last name for the tablet layer name. Each part adds a
				// trailing space, so term "T", no title, first "F" and last "L" give "T F L " and
				// "F L ".
				final StringBuilder sb = new StringBuilder();
				final StringBuilder tab = new StringBuilder();

				if (addressTerm != null)
					sb.append(addressTerm).append(" ");
				if (title != null)
					sb.append(title).append(" ");
				if (christianName != null)
				{
					sb.append(christianName).append(" ");
					tab.append(christianName).append(" ");
				}
				if (name != null)
				{
					sb.append(name).append(" ");
					tab.append(name).append(" ");
				}

				String subTextStr = null;

				// COMPNAME takes priority over COMPNAME2 as the sub text.
				if (Utility.isNotEmpty(compName)) {
					subTextStr = compName;
				} else if (Utility.isNotEmpty(compName2)) {
					subTextStr = compName2;
				}

				fragmentTitle = sb.toString();

				// If no name part exists, the company name becomes the title and is removed from
				// the sub text so it does not appear twice. Without a company name the
				// unknown-contact string is used.
				if (Utility.isEmpty(fragmentTitle)) {
					if (Utility.isNotEmpty(subTextStr)) {
						fragmentTitle = subTextStr;
						subTextStr = null;
					} else {
						fragmentTitle = getString(R.string.unknown_contact);
					}
				}

				mainText.setText(sb.toString());
				// Tablets name the layer after the short name, or after fragmentTitle when the
				// short name is empty. Phones use the generic label from getFragmentTitle.
				if (!isPhone) {
					String shortName =  tab.toString();
					Layer layer = getLayer();
					if (layer != null) {
						if (Utility.isNotEmpty(shortName)) {
							layer.setLayerName(shortName);
						} else {
							layer.setLayerName(fragmentTitle);
						}
					}
				} else {
					if (getLayer() != null) { 
						getLayer().setLayerName(getFragmentTitle());
					}
				}
				// The sub text is set only when there is one, so otherwise the view keeps its
				// earlier text.
				if (subTextStr != null) {
					subText.setText(subTextStr);
				}

				break;
			case CONTACT_TYPE_COMPANY:

				if (!imageLoaded) {
					contactImageView.setImageResource(R.drawable.contact_company_default);
				}

				compName = CursorUtility.getString(cursor, Contact.COMPNAME.name);
				compName2 = CursorUtility.getString(cursor, Contact.COMPNAME2.name);

				// Uses COMPNAME, then COMPNAME2. With neither, only fragmentTitle gets the
				// unknown-company string, and the main text is not changed.
				if (compName != null && !compName.equalsIgnoreCase("")) {
					fragmentTitle = compName;
					mainText.setText(compName);
				} else if (compName2 != null && !compName2.equalsIgnoreCase("")) {
					fragmentTitle = compName2;
					mainText.setText(compName2);
				} else {
					fragmentTitle = getString(R.string.unknown_company);
				}

				if (!isPhone) {
					if (getLayer() != null) {
						getLayer().setLayerName(fragmentTitle);
					}
				} else {
					if (getLayer() != null) {
						getLayer().setLayerName(getFragmentTitle());
					}
				}

				break;
			}

			// Every header refresh of an existing record with a non-empty GGUID asks the loader
			// for the image again.
			if (gguid != null && !gguid.equalsIgnoreCase("")) {
				contactImageLoader.loadImage(new Gguid(gguid));
			}

		}

		XrmLogger.logger().d("DEFAULT CUSTOMER fragment title: " + fragmentTitle);
	}

	private void showGMapsDialog(final String addressString) {

		// A null address shows nothing. If geocoding fails, the dialog still opens with a null
		// Address, and its maps button uses the original address string.
		if (addressString != null) {

			// Geocoding goes over the network, so it runs off the UI thread. The dialog is shown
			// when the address is back, unless the fragment has been left meanwhile.
			new AsyncTask<Void, Void, Address>() {
				@Override
				protected Address doInBackground(Void... params) {
					return getLatLong(addressString);
				}

				@Override
				protected void onPostExecute(Address address) {
					if (!isAdded()) {
						return;
					}

					MapDialog dialog = new MapDialog();
					dialog.addButtonToTop(R.drawable.dialog_toolbar_map, createOpenGoogleMapsCommand(addressString));
					dialog.addXButtonToTop();
					dialog.setAddress(address);
					dialog.show(fragmentManager);
				}
			}.execute();

		}

	}

	/**
	 * Function opening the external application, if we presently have one.
	 *
	 * @param address The address, which should be searched by the external application.
	 * @return The resulting command.
	 */
	private Command createOpenGoogleMapsCommand(final String address) {
		// Builds the ExternalAppHandler with the activity current at execution time, not at
		// creation time.
		return new Command() {

			@Override
			public void execute() {
				ExternalAppHandler externalAppHandler = new ExternalAppHandler(
						getActivity());
				externalAppHandler.openGoogleMaps(address);
			}
		};
	}

	/**
	 * Asks the Geocoder for at most one match and returns it. No match, or an IOException, which
	 * is logged, gives null.
	 */
	private Address getLatLong(String address) {

		Address res = null;

		Geocoder geocoder = new Geocoder(XRMApplication.getAppContext());

		try {
			List<Address> addresses = geocoder.getFromLocationName(address, 1);

			if (addresses.size() != 0) {

				res = addresses.get(0);

			}

		} catch (IOException e) {
			XrmLogger.logger().e("", e);
		}

		return res;
	}

	/**
	 * Applies edit or view mode to the buttons, to the surrounding panels or phone footer, and to
	 * the adapter, and gives the adapter the right cursor.
	 */
	@Override
	protected void onSetEditMode(boolean editMode) {
		
		crashFixOnKitKatOnSetEditMode(editMode);
		
		this.editMode = editMode;

		setButtons(editMode);

		TabController tc = getParentTabController();
		if(!isPhone) {
			// On tablets a missing tab controller returns here, before the adapter is told about
			// the mode.
			if( tc == null ) {
				return;
			}
			// While editing, the side panels are darkened and the action bar is hidden. A failure
			// to reach the layer is logged, and the buttons are still toggled.
			try {
				Layer layer = tc.getTopLayer();
				layer.getLeftPanel().setForcedDarkener(editMode);
				layer.getRightPanel().setForcedDarkener(editMode);
				((XRMBrowser)getActivity()).hideActionBar(editMode);
			} catch (Exception e) {
				e.printStackTrace();
				XrmLogger.logger().e("No underlaying layer found!");
			}
			
			if( editMode ) {
				saveButton.setVisibility(View.VISIBLE);
				cancelButton.setVisibility(View.VISIBLE);
				editButton.setVisibility(View.GONE);
			}
			else {
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				editButton.setVisibility(View.VISIBLE);
			}
			
			
			
		}
		else {
			
			// On phones all three buttons stay hidden in both modes. Editing hides the dossier
			// footer and the drawer instead, and view mode shows them again.
			if( editMode ) {
				saveButton.setVisibility(View.GONE);
				cancelButton.setVisibility(View.GONE);
				editButton.setVisibility(View.GONE);
				
				footer.setVisibility(View.GONE);
				getLayer().setDrawerVisibility(View.GONE);
			}
			else {
				footer.setVisibility(View.VISIBLE);
				getLayer().setDrawerVisibility(View.VISIBLE);
			}
			
			setupPhoneNavigationBar();
		}
		
		mAdapter.setEditMode(editMode);
		mAdapter.setNewMode(newMode);
		// Uses the merged cursor once a company's contact persons have been merged in, so
		// switching modes does not drop those rows.
		if ( contact_merged_cursor==null ) {
			mAdapter.setData(detailsCursor);
		}
		else {
			mAdapter.setData(contact_merged_cursor);
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public void onClick(View v) {

		// The tap is handled only if the controller's event lock can be taken, and the lock is
		// released afterwards. Otherwise the tap is ignored.
		if( controller.getEventLock(2) ) {

			if (v == contactImageView) {
				// In edit or new mode a tap starts the image change flow. In view mode it opens
				// the large image, but only once a real image is loaded.
				if (editMode || newMode) {
					changeContactImage();
				} else {

					if (imageLoaded) {
						showContactImageDialog();
					}

				}
			}

			controller.freeEventLock();
		}

	}

	private void showContactImageDialog() {

		ImageDialog dialog = ContactImageDialog.newInstance(gguid, controller);
		dialog.setTitle(getFragmentTitle());
		dialog.addXButtonToTop();
		dialog.show(fragmentManager);

	}

	/**
	 * Reads the ETAG column of the row with this GGUID. It returns "" when the cursor is null or
	 * has no rows.
	 */
	private String getEtag(ContentResolver contentResolver, Uri contactUri,
			String gguid) {
		String eTag = "";

		Cursor cursor = contentResolver.query(contactUri, new String[] {
				Contact.ETAG.name, }, Contact.GGUID.name + " = ?",
				new String[] { gguid }, null);
		if (cursor != null) {
			int dataCount = cursor.getCount();
			if (cursor.moveToFirst() && dataCount > 0) {
				eTag = CursorUtility.getString(cursor, Contact.ETAG.name);
			}
		}

		return eTag;
	}

	/**
	 * When set, cancelling a new record does not step back to the previous layer.
	 */
	public void setOpenedFromLeft(boolean fromLeft) {
		newModeFromLeftPanel = fromLeft;
	}

	/**
	 * Gives other components access to this fragment's message handler.
	 */
	public Handler getHandler() {
		return handler;
	}
	// region DateTimeDialog
	@Override
	public void openDatePickerDialogFor(DateEditControl date) {

		// selected_date acts as a guard so that only one picker is open. onDateSet and
		// onCancelDate clear it.
		if( selected_date == null ) {

			selected_date = date;

			// The earliest date is 1 January 1900. The latest is now for BIRTHDAY, and otherwise
			// 31 December 2040, since GregorianCalendar months start at 0. Normal fields show a
			// date-only picker, and other fields show date and time.
			DateTimeSelectorDialogFragment newFragment = DateTimeSelectorDialogFragment.newInstance(
					date.getTimeStamp(),
					new GregorianCalendar(1900,0,1).getTimeInMillis(),
					date.getField().getFieldName().equals(Contact.BIRTHDAY.name) ? new GregorianCalendar().getTimeInMillis():new GregorianCalendar(2040,11,31).getTimeInMillis(), // Last entry is today for birthday
					true,
					date.getField().isNormalField(),
					date.getField().getFieldName().equals(Contact.BIRTHDAY.name),
					false,
					date.getField().isNormalField() ? DateTimeSelectorDialogFragment.Show.DATE_ONLY:DateTimeSelectorDialogFragment.Show.DATE_AND_TIME);

			newFragment.setOnDateSetListener(this);
			newFragment.showDialog(controller, fragmentManager);

		}
	}

	@Override
	public void onDateSet(long timeMillis) {

		// Zero is kept only when the date was cleared. A real pick that gives exactly 0 ms,
		// 1970-01-01 00:00 UTC, is stored as 1 so it stays different from a cleared date.
		if ( timeMillis == 0L ) {
			if (!isDeleted) {
				timeMillis += 1;
			} else {
				isDeleted = false;
			}
		} else {
			isDeleted = false;
		}
		// Writes the value into the control, redraws it and releases the guard for the next
		// picker.
		selected_date.setTimeStamp(timeMillis);
		selected_date.refresh();
		selected_date = null;

	}

	@Override
	public void onClearDate() {

		// The flag must be set before calling onDateSet, so that the zero stays zero there.
		isDeleted = true;
		onDateSet(0L);

	}

	@Override
	public void onCancelDate() {
		// Only releases the guard. The control keeps its old value.
		selected_date = null;
	}

	/**
	 * Checkbox changes need no handling in this fragment.
	 */
	@Override
	public void onCheckboxChange( CheckboxControl cdata, boolean checked ) {

	}
	// endregion

	/**
	 * Creates a command to start editing a contact.
	 *
	 * @return The resulting command.
	 */
	@Override
	public Command createEditCommand() {
		return new Command() {

			@Override
			public void execute() {
                // Editing requires a connection. Any unsaved image from an earlier edit is
                // forgotten before edit mode starts.
                if(isOnline()) {
                    imageChanged = false; // reset image changed
                    
                    setEditMode(true);
                }
                else {
                    showNoConnectionAlertDialog();
                }
			}
		};
	}

	/**
	 * Creates the command to cancel editing a contact.
	 *
	 * @return The resulting command.
	 */
	@Override
	public Command createCancelCommand() {

		return new Command() {

			@Override
			public void execute() {

				// Runs only if the button lock can be taken. Outside new mode the lock is released
				// in the finally below.
				if( getButtonLock() ) {
				
					try {
				
						controller.hideKeyboard();
	
						// Undoes a picked image: the last loaded drawable comes back, or the
						// type's default placeholder if none was loaded.
						if (imageChanged) {
	
							if (contactImage != null) {
								contactImageView.setImageDrawable(contactImage);
								imageLoaded = true;
							} else {
								contactImageView.setImageResource(contactType == CONTACT_TYPE_COMPANY ? R.drawable.contact_company_default: R.drawable.contact_person_default);
							}
	
						}
	
						setEditMode(false);
	
						// A new record opened outside the left panel is abandoned by stepping back
						// one layer, when there is one. A missing tab controller returns early,
						// and the finally still runs.
						if (newMode && !newModeFromLeftPanel) {
	
							TabController tc = getParentTabController();
							if( tc == null ) {
								return;
							}
							if (tc.getCurrentLayerPosition() > 0) {
								tc.showPreviousLayer();
							}					
						} else {
							navigationController.forceLayerToDoAdditionalThings();
						}
						
					}
					finally {
						// In new mode the lock is kept after cancelling.
						if (!newMode) {
							freeButtonLock();
						}
					}
					
				}

			}
		};
	}

	/**
	 * Gives the command to save changes done to a contact.
	 *
	 * @return Resulting command object
	 */
	@Override
    public Command createSaveCommand() {
        return new Command() {

            @Override
            public void execute() {

                // Saving needs the button lock, edit mode and a connection. If any is missing, the
                // finally frees the lock because no thread was started.
                if (getButtonLock()) {
                    boolean threadStarted = false;

                    try {
                        if( editMode) {
                            if (isOnline()) {

                                controller.hideKeyboard();

                                // Form values are read from the adapter here, before the thread
                                // starts, and the thread only uses this snapshot.
                                final ContentValues values = mAdapter
                                        .getContentValues();

                                setLoaderWithDarkenerOn(true);

                                // Saving is done in another thread

                                new Thread() {
                                    @Override
                                    public void run() {
                                        boolean handlerCalled = false;
                                        try {

                                            Bundle msg = null;
                                            boolean has_error = false;
                                            Uri return_uri = null;

                                            if (newMode) {

                                                // A new company record is marked as an organisation.
                                                // Person records leave ISORGANISATION unset.
                                                if (contactType == CONTACT_TYPE_COMPANY) {
                                                    values.put(
                                                            Contact.ISORGANISATION.name,
                                                            true);
                                                }

                                                Uri newContactUri = contentResolver
                                                        .insert(entities.contact
                                                                .getContentUri(),
                                                                values);

                                                // The insert has failed if the URI is null or if its
                                                // path lies under the error-log content URI.
                                                if (newContactUri != null
                                                        && !newContactUri
                                                        .getPath()
                                                        .startsWith(
                                                                entities.errorLog
                                                                        .getContentUri()
                                                                        .getPath())) {

                                                    String uri = newContactUri
                                                            .toString();
                                                    // The new record's GGUID is the last path segment of
                                                    // the returned URI. For example, ".../contact/ABC"
                                                    // gives "ABC".
                                                    gguid = uri.substring(uri
                                                            .lastIndexOf('/') + 1);

                                                    if ( SmartDesignProduct.NEEDS_ETAG_FOR_IMAGE_UPLOAD ) {
                                                        return_uri = newContactUri;
                                                    }

                                                    doImplicitLinking(uri);
                                                    // New mode is switched off before END_NEW_MODE is
                                                    // posted, so the handler and later saves treat the
                                                    // record as existing.
                                                    newMode = false;

                                                    Bundle msg1 = new Bundle();
                                                    msg1.putString(
                                                            "openingContact",
                                                            gguid);

                                                    messageToUIThread(
                                                            handler,
                                                            Constants.TASK_ID_END_NEW_MODE,
                                                            msg1);
                                                    
                                                    handlerCalled = true;
                                                } else {
                                                    msg = new Bundle();
                                                    msg.putBoolean(
                                                            "KEY_CREATING_ERROR",
                                                            true);
                                                    has_error = true;

                                                    if( newContactUri != null ) {
                                                        // Only "timeout" and "connect" are turned into code
                                                        // 200, which the handler shows as the no-connection
                                                        // message.
                                                        String error_code = getInsertErrorCode(newContactUri);
                                                        XrmLogger.logger().e("INSERT ERROR CODE: "+error_code);
                                                        if( error_code.equals("timeout") || error_code.equals("connect") ) {
                                                            msg.putInt("KEY_ERROR_CODE", 200);
                                                        }
                                                    }

                                                    messageToUIThread(
                                                            handler,
                                                            Constants.TASK_ID_CLOSE_EDIT,
                                                            msg);
                                                    handlerCalled = true;
                                                }

                                            } else { // UPDATE

                                                // The GGUID is put into the values and also appended
                                                // to the URI.
                                                values.put(
                                                        Contact.GGUID.name,
                                                        gguid);

                                                Uri uri = Uri
                                                        .withAppendedPath(
                                                                entities.contact
                                                                        .getContentUri(),
                                                                gguid);

                                                int error_code = contentResolver
                                                        .update(uri, values,
                                                                null, null);

                                                XrmLogger.logger().e("UPDATE ERROR CODE: "+error_code);
                                                // update must return exactly 1. Any other value is
                                                // passed to the handler as the error code.
                                                if (error_code != 1) {
                                                    // error updating
                                                    msg = new Bundle();
                                                    msg.putBoolean(
                                                            "KEY_SAVING_ERROR",
                                                            true);
                                                    msg.putInt("KEY_ERROR_CODE",
                                                            error_code);
                                                    has_error = true;
                                                }
                                                else { // Update has been successfull
                                                    return_uri = uri;
                                                }

                                                // The message is posted even on success, when msg is
                                                // still null, because CLOSE_EDIT is what ends edit
                                                // mode and frees the lock.
                                                messageToUIThread(
                                                        handler,
                                                        Constants.TASK_ID_CLOSE_EDIT,
                                                        msg);

                                                handlerCalled = true;

                                            }


                                            // Uploads the cached thumbnail only after a successful
                                            // save with a changed image. When
                                            // NEEDS_ETAG_FOR_IMAGE_UPLOAD is set, the current etag
                                            // is read first from return_uri.
                                            if (!has_error && imageChanged) {

                                                try {

                                                    String s = SmartDesignProduct.NEEDS_ETAG_FOR_IMAGE_UPLOAD?getEtag(
                                                            contentResolver,
                                                            return_uri, gguid):null;

                                                    File thumbnailFile = FileCache
                                                            .getFile(
                                                                    0,
                                                                    "CompressedContactThumbnail");
                                                    ServerCalls.ContactImageResponse resp = HackEntity
                                                            .getInstance()
                                                            .updateContactImage(
                                                                    thumbnailFile,
                                                                    new Gguid(
                                                                            gguid),
                                                                    s);

                                                    // If the upload returns a new etag, it is written
                                                    // into the cached contact row so that later uploads
                                                    // send the current value.
                                                    if (resp.etag != null) {

                                                        // Upload returned a new etag,
                                                        // update database
                                                        ContentValues values1 = new ContentValues();
                                                        values1.put(
                                                                Contact.ETAG.name,
                                                                resp.etag);
                                                        contentResolver
                                                                .update(Uri
                                                                                .withAppendedPath(
                                                                                        entities.contact
                                                                                                .getContentUriCache(),
                                                                                        gguid),
                                                                        values1,
                                                                        Contact.GGUID
                                                                                + "=?",
                                                                        new String[] { gguid });
                                                    }


                                                } catch (ClientProtocolException e) {
                                                    // Upload failures are only printed, and the record
                                                    // save still counts as done.
                                                    e.printStackTrace();
                                                } catch (ServerException e) {
                                                    e.printStackTrace();
                                                } catch (IOException e) {
                                                    e.printStackTrace();
                                                }

                                                // After the upload attempt the cached drawable is
                                                // cleared, so cancelling a later edit shows the
                                                // placeholder until the image is loaded again.
                                                contactImage = null;
                                            }
                                        } finally {
                                            // If the thread ended without posting a message, the
                                            // lock is freed here. Otherwise the handler that gets
                                            // the message frees it.
                                            if( !handlerCalled ) {
                                                freeButtonLock();
                                            }
                                        }

                                    }
                                }.start();

                                setSendToServerText(true);

                                // From here on the thread owns the lock, so the outer finally must
                                // not release it.
                                threadStarted = true;

                            } else {

                                showNoConnectionAlertDialog();

                            }
                        }
                    }
                    finally {
                        if(!threadStarted) {
                            freeButtonLock();
                        }
                    }
                }

            }
        };
    }


	@Override
	public String getFragmentTitle() {
		// Returns the generic label for the type and mode rather than the contact's name. It
		// returns null while the fragment is not attached.
		if (getActivity() != null) {
			if (contactType == CONTACT_TYPE_COMPANY) {
				return getString(newMode ? R.string.new_contact_dialog_company
						: R.string.company);
			} else {
				return getString(newMode ? R.string.new_contact_dialog_person
						: R.string.contact);
			}
		} else {
			return null;
		}
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.contact;
	}

	@Override
	protected String getFormSchemaKey() {
		// Gives each type its own schema key, so a base key "k" becomes "k_cc" for companies and
		// "k_cp" for persons.
		if (contactType == CONTACT_TYPE_COMPANY) {
			return super.getFormSchemaKey() + "_cc";
		} else {
			return super.getFormSchemaKey() + "_cp";
		}
	}

	@Override
	protected String getFormSchemaXMLParseCondition() {
		// Condition passed to the form schema XML parsing for each type.
		if (contactType == CONTACT_TYPE_COMPANY) {
			return "Company";
		} else {
			return "Contact";
		}
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		FormSchema formSchema;
		if (contactType == CONTACT_TYPE_COMPANY) {
			// The company layout lists company details, the main address, an empty contact-persons
			// category, work communication, visit address, bank account, keywords and notes. The
			// address categories also pass the street, ZIP, town, country and state column names.
			formSchema = new FormSchema(getFormSchemaKey(),
					new ArrayList<>(Arrays
							.asList(new FieldCategory[] {

									new FieldCategory(R.string.cform_cat_company_details,
											Arrays.asList(new Field[] {
														new Field(Contact.COMPNAME, 16, true, false),
														new Field(Contact.COMPNAME2, 16, true, false),
														new Field(Contact.GWBRANCH, 0, false, false),
														new Field(Contact.GWPERSONINCHARGE, 0, false, false),
														new Field(Contact.CATEGORY, 0, false, false),
														new Field(Contact.ITDANZAHLMA, 0, false, false)
											}),
											null
									),

									new FieldCategory(
											R.string.cform_cat_company_address,
											Arrays.asList(new Field[] {

												new Field(Contact.STREET1, 16, true, true),
												new Field(Contact.ZIP1, 0, true, true),
												new Field(Contact.TOWN1, 16, true, true),
												new Field(Contact.COUNTRY1, 7, true, true),
												new Field(Contact.SUBURB1, 16, false, false),
												new Field(Contact.POBOX1, 0, false, false),
												new Field(Contact.POBOXZIP1, 0, false, false),
												new Field(Contact.POTOWN1, 16, false, false),
												new Field(Contact.GWSTATE1, 16, false, false)

									}),
									new String[] {
											Contact.STREET1.name,
											Contact.ZIP1.name,
											Contact.TOWN1.name,
											Contact.COUNTRY1.name,
											Contact.GWSTATE1.name
									}
							),

							new FieldCategory(
									R.string.cform_cat_contact_persons,
									Arrays.asList(new Field[] {
								// Separate control on the adapter featuring the contact persons
							}),
									new String[] {
							}
							),

							new FieldCategory(R.string.cform_cat_ci_work,
									Arrays.asList(new Field[] {
											new Field(Contact.PHONEFIELDSTR10, 2, true, true),
											new Field(Contact.FAXFIELDSTR5, 2, true, true),
											new Field( Contact.MAILFIELDSTR5, 3, true, true ),
											new Field(Contact.WWWFIELDSTR1, 4, true, true),
											new Field(Contact.PHONEFIELDSTR4, 2, false, true),
											new Field(Contact.PHONEFIELDSTR2, 2, false, true),
											new Field(Contact.PHONEFIELDSTR7, 2, false, true),
											new Field(Contact.FAXFIELDSTR1, 2, false, true),
											new Field(Contact.MAILFIELDSTR1, 3, false, true),
											new Field(Contact.PHONEFIELDSTR5, 2, false, false),
											new Field(Contact.PHONEFIELDSTR3, 2, false, false),
											new Field(Contact.PHONEFIELDSTR8, 2, false, false),
											new Field(Contact.PHONEFIELDSTR9, 2, false, true),
											new Field(Contact.FAXFIELDSTR4, 2, false, false),
											new Field(Contact.MAILFIELDSTR2, 3, false, false),
											new Field(Contact.MAILFIELDSTR3, 3, false, true),
											new Field(Contact.MAILFIELDSTR4, 3, false, false),
											new Field(Contact.WWWFIELDSTR5, 4, false, true)
									}),
									null),

							new FieldCategory(
									R.string.cform_cat_visit_address,
									Arrays.asList(new Field[] {
											new Field(Contact.STREET2, 16, true, true),
											new Field(Contact.ZIP2, 0, true, true),
											new Field(Contact.TOWN2, 16, true, true),
											new Field(Contact.COUNTRY2, 7, true, true),
											new Field(Contact.SUBURB2, 16, false, false),
											new Field(Contact.POBOX2, 0, false, false),
											new Field(Contact.POBOXZIP2, 0, false, false),
											new Field(Contact.POTOWN2, 16, false, false),
											new Field(Contact.GWSTATE2, 16, false, false),
											new Field(Contact.GWADDITIONALINFO2, 0, false, false)
									}),
									new String[] {
											Contact.STREET2.name,
											Contact.ZIP2.name,
											Contact.TOWN2.name,
											Contact.COUNTRY2.name,
											Contact.GWSTATE2.name
									}
							),

							new FieldCategory(R.string.cform_cat_bankaccount,
									Arrays.asList(new Field[] {
											new Field(Contact.BANKACCOUNTHOLDER, 0, false, false),
											new Field(Contact.BANKACCOUNTNR, 0, false, false),
											new Field(Contact.BANKZIPNR, 0, false, false),
											new Field(Contact.FINANCIALINSTITUTE, 0, false, false)
									}),
									null),

							new FieldCategory(R.string.keywords,
									Arrays.asList(new Field[] {
											new Field(Contact.NOTES, 1, true, true, false, true)
									}),
									null),

							new FieldCategory(R.string.cform_cat_notizen,
									Arrays.asList(new Field[] {
											new Field(Contact.NOTES2, 1, true, true, false, true)
									}),
									null)

					})));
		} else {
			// The person layout lists personal details, work and personal communication, the
			// company address with PRIMARYORGANISATION, instant messaging, personal address, visit
			// address, company details, bank account, keywords and notes.
			formSchema = new FormSchema(getFormSchemaKey(),
					new ArrayList<>(Arrays
							.asList(new FieldCategory[] {

									new FieldCategory(R.string.cform_cat_personal_details,
											Arrays.asList(new Field[] {
														new Field(Contact.ADDRESSTERM, 16, true, false),
														new Field(Contact.TITLE, 16, true, false),
														new Field(Contact.CHRISTIANNAME, 16, true, false),
														new Field(Contact.NAME, 16, true, false),
														new Field(Contact.COMPNAME, 16, false, false, true, true),
														new Field(Contact.DEPARTMENT, 16, true, false),
														new Field(Contact.FUNCTION, 16, true, false),
														new Field(Contact.BIRTHDAY, 6, true, false),
														new Field(Contact.ADDRESSLETTER, 0, false, false)
											}),
											null
									),

									new FieldCategory(
											R.string.cform_cat_ci_work,
											Arrays.asList(new Field[] {
													new Field(Contact.PHONEFIELDSTR4, 2,
															true, true),
													new Field(Contact.FAXFIELDSTR1, 2, true,
															true),
													new Field(Contact.PHONEFIELDSTR9, 2,
															true, true),
													new Field(Contact.MAILFIELDSTR1, 3, true,
															true),
													new Field(Contact.PHONEFIELDSTR5, 2,
															true, true),
													new Field(Contact.PHONEFIELDSTR2, 2,
															true, true),
													new Field(Contact.FAXFIELDSTR2, 2,
															true, true),
													new Field(Contact.FAXFIELDSTR3, 2,
															true, true),
													new Field(Contact.PHONEFIELDSTR1, 2,
															true, true),
													new Field(Contact.PHONEFIELDSTR6, 2,
															true, true),
													new Field(Contact.MAILFIELDSTR2, 3, true,
															true),
													new Field(Contact.WWWFIELDSTR2, 4, true, true),
													new Field(Contact.WWWFIELDSTR3, 4, true, true),
													new Field(Contact.WWWFIELDSTR4, 4, true, true)
											}),
											null),

									new FieldCategory(
											R.string.cform_cat_ci_personal,
											Arrays.asList(new Field[] {
													new Field(Contact.PHONEFIELDSTR7, 2,
															true, true),
													new Field(Contact.MAILFIELDSTR3, 3, true,
															true),
													new Field(Contact.WWWFIELDSTR5, 4, true,
															true),
													new Field(Contact.PHONEFIELDSTR3, 2,
															true, true),
													new Field(Contact.FAXFIELDSTR4, 2,
															true, true),
													new Field(Contact.MAILFIELDSTR4, 3, true,
															true)
											}),
											null),

									new FieldCategory(
											R.string.cform_cat_company_address,
											Arrays.asList(new Field[] {
													new Field(Contact.STREET1, 16, false, true, true, true),
													new Field(Contact.ZIP1, 0, false, true, true, true),
													new Field(Contact.TOWN1, 16, false, true, true, true),
													new Field(Contact.COUNTRY1, 7, false, true, true, true),
														new Field(Contact.PRIMARYORGANISATION, 11, false, true)

									}),
									new String[] {
											Contact.STREET1.name,
											Contact.ZIP1.name,
											Contact.TOWN1.name,
											Contact.COUNTRY1.name,
											Contact.GWSTATE1.name
									}
							),

									new FieldCategory(
											R.string.cform_cat_imessaging,
											Arrays.asList(new Field[] {
													new Field(Contact.IMFIELDSTR1, 0, true, true),
													new Field(Contact.IMFIELDSTR2, 0, true, true),
													new Field(Contact.IMFIELDSTR3, 0, true, true),
													new Field(Contact.IMFIELDSTR4, 0, true, true),
													new Field(Contact.IMFIELDSTR5, 0, true, true)
											}),
											null),

							new FieldCategory(
									R.string.cform_cat_personal_address,
									Arrays.asList(new Field[] {
											new Field(Contact.STREET3, 16, true, true),
											new Field(Contact.ZIP3, 0, true, true),
											new Field(Contact.TOWN3, 16, true, true),
											new Field(Contact.COUNTRY3, 7, true, true),
											new Field(Contact.SUBURB3, 16, false, false),
											new Field(Contact.GWSTATE3, 16, false, false),
											new Field(Contact.GWADDITIONALINFO3, 0, false, false)
									}),
									new String[] {
											Contact.STREET3.name,
											Contact.ZIP3.name,
											Contact.TOWN3.name,
											Contact.COUNTRY3.name,
											Contact.GWSTATE3.name
									}
							),

							new FieldCategory(
									R.string.cform_cat_visit_address,
									Arrays.asList(new Field[] {
											new Field(Contact.STREET2, 16, false, true),
											new Field(Contact.ZIP2, 0, false, true),
											new Field(Contact.TOWN2, 16, false, true),
											new Field(Contact.COUNTRY2, 7, false, true),
											new Field(Contact.SUBURB2, 16, false, false),
											new Field(Contact.POBOX2, 0, false, false),
											new Field(Contact.POBOXZIP2, 0, false, false),
											new Field(Contact.POTOWN2, 16, false, false),
											new Field(Contact.GWSTATE2, 16, false, false),
											new Field(Contact.GWADDITIONALINFO2, 0, false, false)
									}),
									new String[] {
											Contact.STREET2.name,
											Contact.ZIP2.name,
											Contact.TOWN2.name,
											Contact.COUNTRY2.name,
											Contact.GWSTATE2.name
									}
							),

							new FieldCategory(
									R.string.cform_cat_company_details,
									Arrays.asList(new Field[] {
															new Field(Contact.GWBRANCH, 0,
																	false, false),
															new Field(Contact.GWPERSONINCHARGE,
																	0, false, false),
															new Field(Contact.CATEGORY, 0,
																	false, false)
										}),
									null),

							new FieldCategory(R.string.cform_cat_bankaccount,
									Arrays.asList(new Field[] {
										new Field(Contact.BANKACCOUNTHOLDER, 0, false, false),
											new Field(Contact.BANKACCOUNTNR, 0, false, false),
											new Field(Contact.BANKZIPNR, 0, false, false),
											new Field(Contact.FINANCIALINSTITUTE, 0, false, false)
									}),
									null),

							new FieldCategory(R.string.keywords,
									Arrays.asList(new Field[] {
											new Field(Contact.NOTES, 1, true, true, false, true)
									}),
									null),

							new FieldCategory(R.string.cform_cat_notizen,
									Arrays.asList(new Field[] {
											new Field(Contact.NOTES2, 1, true, true, false, true)
									}),
									null)

					})));
		}
		return formSchema;
	}

	@Override
	public void populateViewModeMoreOverflow() {
		// Adds, after the base items, these entries in order: a new opportunity, common item 1, a
		// new appointment, common item 0, a new phone call and common item 4. Each new-object
		// entry needs create permission, and each common item is added only when the factory
		// returns one.
		super.populateViewModeMoreOverflow();

		MoreOverFlowItemFactory itemFactory = new MoreOverFlowItemFactory();

		if( entities.opportunity.hasCreatePermission() ) {

			// Opens a new opportunity layer linked to this contact and prefilled with its GGUID,
			// display title and phone number, then refreshes the dossiers on all layers.
			Command opportunityCommand = new CommandWithEventLock(controller) {

				@Override
				public void executePreventBrowserEvent() {

					TabController tabController = getParentTabController();

					final Layer newLayer = LayerBuilder.aNewLayer(tabController, context)
							.with(ObjectType.objectTypeOpportunity)
							.with(FragmentFactory.newEntityDetails())
							.linktTo(getContainedObject())
							.name(FragmentFactory.newEntity())
							.build()
							.create()
							.open();

					((NewGwObjectFragment)newLayer.getMainFragment()).setPrefillableContact(getContainedContactAsContactPrefillData());
					((NewGwObjectFragment)newLayer.getMainFragment()).setLinkWithSpecialAttribute(true);

					forceDossierRefreshOnAllLayers();

				}
			};

			moreOverflowItems.add(new DialogListItem(R.string.opportunity, R.drawable.toolbar_new_opportunity, opportunityCommand, MOREOVERFLOW_WEIGHT_OPPORTUNITY));

		}

		DialogListItem actualItem = itemFactory.getCommonItem(1);

		if( actualItem != null ) {
			moreOverflowItems.add(actualItem);
		}

		// The appointment entry appears only when the user profile is not licensed for Exchange
		// Connect appointments. Unlike the other two entries, it does not refresh the dossiers.
		if (!controller.getUserProfile()
				.isExchangeConnectAppointmentLicensed()
				&& entities.appointment.hasCreatePermission()) {

			Command appointmentCommand = new CommandWithEventLock(controller) {

				@Override
				public void executePreventBrowserEvent() {

					TabController tabController = getParentTabController();

					final Layer newLayer = LayerBuilder.aNewLayer(tabController, context)
							.with(ObjectType.objectTypeAppointment)
							.with(FragmentFactory.newEntityDetails())
							.linktTo(getContainedObject())
							.name(FragmentFactory.newEntity())
							.build()
							.create()
							.open();

					((AppointmentDetailsFragment)newLayer.getMainFragment()).setPrefillableContact(getContainedContactAsContactPrefillData());
					((AppointmentDetailsFragment)newLayer.getMainFragment()).setLinkWithSpecialAttribute(true);

				}
			};

			moreOverflowItems.add(new DialogListItem(R.string.appointment,
					R.drawable.toolbar_new_appointment, appointmentCommand,
					MOREOVERFLOW_WEIGHT_APPOINTMENT));
		}

		actualItem = itemFactory.getCommonItem(0);

		if( actualItem != null ) {
			moreOverflowItems.add(actualItem);
		}

		if( entities.phonecall.hasCreatePermission() ) {

			// Opens a new phone call layer linked and prefilled like the opportunity entry, then
			// refreshes all dossiers.
			Command phoneCallCommand = new CommandWithEventLock(controller) {

				@Override
				public void executePreventBrowserEvent() {

					TabController tabController = getParentTabController();

					final Layer newLayer = LayerBuilder.aNewLayer(tabController, context)
							.with(ObjectType.objectTypePhonecall)
							.with(FragmentFactory.newEntityDetails())
							.linktTo(getContainedObject())
							.name(FragmentFactory.newEntity())
							.build()
							.create()
							.open();

					((NewGwObjectFragment)newLayer.getMainFragment()).setPrefillableContact(getContainedContactAsContactPrefillData());
					((NewGwObjectFragment)newLayer.getMainFragment()).setLinkWithSpecialAttribute(true);

					forceDossierRefreshOnAllLayers();

				}
			};

			moreOverflowItems.add(new DialogListItem(R.string.phonecall, R.drawable.toolbar_phonecall, phoneCallCommand,	MOREOVERFLOW_WEIGHT_PHONE_CALL));

		}

		actualItem = itemFactory.getCommonItem(4);

		if( actualItem != null ) {
			moreOverflowItems.add(actualItem);
		}

	}

	private void changeContactImage() {
		// The solver gets its members from the RoboGuice injector. The use case is kept in a field
		// so that onActivityResult can hand it the picked bitmap.
		ChangeContactImageUseCaseListener solver = new ChangeContactImageUseCaseSolver(this, handler);
		RoboGuice.getInjector(context).injectMembers(solver);
		changeContactImageUseCase = new ChangeContactImageUseCase(solver);
		changeContactImageUseCase.start();
	}

	private ChangeContactImageUseCaseNotifier changeContactImageUseCase;

	public void cancelDownload() {
		// Cancels only a download registered for this GGUID. Any exception is printed and
		// swallowed so that onDestroy carries on.
		try {
			if (downloadQueue.containsKey(gguid)) {
				downloadQueue.cancel(gguid, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		// Only successful results are used, and only while an image change flow is running.
		if (resultCode == Activity.RESULT_OK) {

			// user is returning from the camera or the image library
			if (changeContactImageUseCase != null) {

				if (requestCode == ChangeContactImageUseCaseSolver.REQUEST_TAKE_PICTURE) {
					// A camera result carries its bitmap in the "data" extra. A gallery result
					// carries a URI, whose file is decoded with sampling for 150 by 150. Both go
					// to doneTakePicture.
					Bitmap bmp = (Bitmap) intent.getExtras().get("data");
					changeContactImageUseCase.doneTakePicture(bmp);
				}

				if (requestCode == ChangeContactImageUseCaseSolver.REQUEST_GET_PICTURE) {
					Uri selectedImage = intent.getData();

					Bitmap bmp = Graphics.decodeSampledBitmapFromFile(
							getPathFor(selectedImage), 150, 150);

					changeContactImageUseCase.doneTakePicture(bmp);
				}

			}
		}
	}

	public ContactPrefillData getContainedContactAsContactPrefillData() {
		// Bundles the GGUID, the display title set by getHeaderInfo and the preferred phone number
		// for prefilling linked new objects.
		final ContactPrefillData contactPrefillData = new ContactPrefillData(gguid, fragmentTitle, prefillPhoneNumber);
		return contactPrefillData;
	}

	/** Returns the loader text for this fragment */
	@Override
	protected String getLoaderText() {
		
		//There needs to be a check, whether the current fragment is on top. If not, no loader text shall be displayed
		FragmentBase actualFragment;
		
		// On phones this fragment is compared with the top layer's left panel, and on tablets with
		// its middle panel.
		if( isPhone ) {
			actualFragment = getParentTabController().getTopLayer().getLeftPanel();
		}
		else {
			actualFragment = getParentTabController().getTopLayer().getMiddlePanel();
		}
		
		
		// Priority order: null when the fragment is not on top, then the contact-person search
		// text, then the image-loading text, then the sending text, and otherwise the base text.
		return actualFragment != this?null:loading_company_contact_persons?getString(R.string.searching_for_linked_contacts):imageLoading?getString(R.string.loading_image):send_data_to_server?getString(R.string.send_data_to_server):super.getLoaderText();
	}

	/** Also sets the contact image view to null */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());

		// Clears the image view so that image messages arriving after the view is gone skip it in
		// the null-checked handler cases.
		contactImageView = null;
	}

	@Override
	public int getTabIconResourceId() {
		// Icon shown for this fragment's tab.
		return R.drawable.app_contacts;
	}
}
