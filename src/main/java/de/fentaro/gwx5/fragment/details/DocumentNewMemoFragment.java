/*
 * Builds a form for a new memo document with a keyword, optional notes, a second notes field and a
 * permission choice, and saves it through the content resolver on a background thread. Its layout
 * is inflated into the parent view's fragmentContent holder, and the form schema is loaded once to
 * cap each text field's length. Saving is gated by the base class button lock. The lock passes
 * from the save command to the worker thread and then to the handler, and each stage releases it
 * if it does not hand it on. On success the handler reloads the top layer for the new record; on
 * failure it shows an error dialog.
 */
package de.fentaro.gwx5.fragment.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.Loader;
import android.text.InputFilter;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.Document;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.ExtendedEditText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fragment for creating a new MEMO document
 */
public class DocumentNewMemoFragment extends BaseDetailsFragment implements ExtendedEditText.LayoutListener {

  /**
   * keys used in the message bundles sent to the handler
   */
  public static final String KEY_OPEN = "openingMemo";
  public static final String KEY_ERROR = "errorSavingMemo";
  /**
   * Used for MEMO currently (stores required input information)
   */
  public ContentValues values = new ContentValues();
  private ExtendedEditText keywordEt;
  private ExtendedEditText notesEt;
  private ExtendedEditText notes2Et;
  private RadioGroup permissionRadioGroup;
  private ImageButton timestampBtn;
  private TextView spacer;
  /**
   * Receives the save thread's results on the UI thread and ignores every message while the
   * browser is not running; unknown task ids go to the base handler.
   */
  private BaseDetailsHandler handler = new BaseDetailsHandler() {
    @Override
    public void handleMessage(Message msg) {
      if (controller.isBrowserRunning()) {
        switch (msg.what) {
        case Constants.TASK_ID_OPEN_DETAILS:
          boolean fragmentChanged = false;
          try {
            Bundle b = msg.getData();
            if (b != null) {
              if (b.containsKey(KEY_OPEN)) {
                // Switches the loader text back from the sending message before the new record is
                // shown.
                setSendToServerText(false);
                Gguid gguid = new Gguid(b.getString(KEY_OPEN));
                
                final TabController tabController = getParentTabController();
                // The new gguid drives three reloads on the top layer of the parent tab: the
                // details, the categories for the current searchExp with -1 as the third argument,
                // and the dossier.
                FragmentBase.theTopLayerOf(tabController)
                    .reload(FragmentFactory.details(gguid))
                    .reload(FragmentFactory.categories(gguid, searchExp, -1))
                    .reload(FragmentFactory.dossier(gguid));
              }
            }
          } finally {
            // The lock taken by the save command is released here after the open request, whether
            // or not the bundle held a gguid.
            if (!fragmentChanged) {
              freeButtonLock();
            }
          }
          break;
        case Constants.TASK_ID_DISPLAY_ERROR:
          try {
            if (fragmentManager != null) {
              // darkener must be stopped here
              setLoaderWithDarkenerOn(false);
              
              // Any dialog still tagged alertDialog is removed in a fresh transaction before the
              // new message is shown.
              FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
              Fragment prev = fragmentManager.findFragmentByTag("alertDialog");
              if (prev != null) {
                fragmentTransaction.remove(prev);
              }
              fragmentTransaction.addToBackStack(null);
              
              // With no bundle or no KEY_ERROR, the generic error text is used. KEY_ERROR false
              // gives the create hint. KEY_ERROR true with code 200 gives the no-connection text,
              // and true with any other code or none gives the create error. The save thread sets
              // 200 only for timeout or connect failures.
              String error_msg = getString(R.string.error);
              Bundle b = msg.getData();
              if (b != null) {
                if (b.containsKey(KEY_ERROR)) {
                  if (!b.getBoolean(KEY_ERROR)) {
                    error_msg = getString(R.string.doc_create_hint);
                  } else {
                    int error_code = 0;
                    if (b.containsKey("KEY_ERROR_CODE")) {
                      error_code = b.getInt("KEY_ERROR_CODE");
                    }
                    
                    error_msg = (error_code == 200)
                        ? getString(R.string.error_cant_save_no_connection_to_server) : getString(R.string.doc_create_error);
                  }
                }
              }
              
              showErrorDialog(error_msg);
            }
          } finally {
            // Released even if showing the dialog throws, so the save button works again.
            freeButtonLock();
          }
          break;
        default:
          super.handleMessage(msg);
          break;
        }
      }
    }
  };
  
  private void showErrorDialog(String message) {
    showAlertDialog(getString(R.string.error), message);
  }
  
  /**
   * Arguments start empty, and the flags set active, edit and new mode before the fragment is
   * attached.
   */
  public static DocumentNewMemoFragment newInstance() {
    DocumentNewMemoFragment newFragment = new DocumentNewMemoFragment();
    
    Bundle args = new Bundle();
    newFragment.setArguments(args);
    newFragment.setActive(true);
    newFragment.editMode = true;
    newFragment.newMode = true;
    
    return newFragment;
  }
  
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
  }
  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    // get the surrounding view from the parent fragment
    View view = super.onCreateView(inflater, container, savedInstanceState);
    
    XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
    
    /** layout for MEMO fragment **/
    View v = inflater.inflate(R.layout.fragment_document_new_memo, container, false);
    
    // mandatory buttons
    initButtons(v);
    
    // These views are looked up in the memo layout rather than the parent view, because the memo
    // layout is only added to the parent at the end of this method.
    keywordEt = (ExtendedEditText) v.findViewById(R.id.keyword_value);
    permissionRadioGroup = (RadioGroup) v.findViewById(R.id.permission_radio_group);
    notesEt = (ExtendedEditText) v.findViewById(R.id.notes_value);
    notes2Et = (ExtendedEditText) v.findViewById(R.id.notes2_value);
    spacer = (TextView) v.findViewById(R.id.spacer);
    
    // Appends a second spacer, half the screen height tall, to the bottom of the listDocument
    // scroll view.
    crashFixOnKitKat(inflater, container, v);
    
    // Phones hide the header, use 16dp text, hide the drawer and use the navigation bar buttons.
    // Tablets hide the action bar and show header cancel and save buttons wired to the same
    // commands as the navigation bar.
    if (isPhone) {
      v.findViewById(R.id.document_details_header).setVisibility(View.GONE);
      keywordEt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
      notesEt.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
      notes2Et.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
      spacer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16.0F);
      
      // there is no navigation drawer required for create memo fragment.
      getLayer().setDrawerVisibility(View.GONE);
      setupPhoneNavigationBar();
    } else {
      ((XRMBrowser) getActivity()).hideActionBar(true);
      
      TextView mainText = (TextView) v.findViewById(R.id.textFragmentName);
      mainText.setText(getString(R.string.new_memo));
      cancelButton = (ImageButton) v.findViewById(R.id.btnCancel);
      cancelButton.setVisibility(View.VISIBLE);
      cancelButton.setOnClickListener(new CommandWrapperClickListener(createCancelCommand()));
      
      saveButton = (ImageButton) v.findViewById(R.id.btnSave);
      saveButton.setVisibility(View.VISIBLE);
      saveButton.setOnClickListener(new CommandWrapperClickListener(createSaveCommand()));
    }
    
    // The notes field and its title stay hidden unless the product flag is set, and only then does
    // the field get the multi-line input type and the keyboard layout listener.
    if (SmartDesignProduct.HAS_NOTES_FIELD) {
      LinearLayout llNotesTitleHolder = (LinearLayout) v.findViewById(R.id.llNotesTitleHolder);
      LinearLayout llNotesValueHolder = (LinearLayout) v.findViewById(R.id.llNotesValueHolder);
      llNotesTitleHolder.setVisibility(View.VISIBLE);
      llNotesValueHolder.setVisibility(View.VISIBLE);
      
      // multi-line text input with sentence capitalization
      notesEt.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
          | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
      // dynamically adjust view to soft keyboard state
      notesEt.setLayoutListener(this);
    }
    
    // multi-line text input with sentence capitalization
    notes2Et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
    
    // timestamp
    timestampBtn = (ImageButton) v.findViewById(R.id.imageButton);
    timestampBtn.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        insertTimestamp();
      }
    });
    
    // dynamically adjust view to soft keyboard state
    keywordEt.setLayoutListener(this);
    notes2Et.setLayoutListener(this);
    
    // load the form schema once; the length filters are set as soon as it is available
    if (!initialized) {
      // The initialized guard keeps a recreated view from restarting the loader. With the schema
      // already loaded, the filters are applied at once. Otherwise the loader's cursor reaches
      // SchemaLoaded through processCursor, which also turns the darkener off.
      if (!isFormSchemaLoaded()) {
        setLoaderWithDarkenerOn(true);
        getLoaderManager().initLoader(Constants.LOADER_ID_SCHEMA, null, this);
      } else {
        SchemaLoaded();
      }
      initialized = true;
    }
    
    // insert this fragment's layout view into the tab view
    ViewGroup holder = (ViewGroup) view.findViewById(R.id.fragmentContent);
    // The memo layout goes into the holder and the parent view is returned, so the base frame
    // stays the fragment's root view.
    holder.addView(v);
    return view;
  }
  
  /**
   * Phones use half the longer screen side and tablets half the shorter. For example, a 1080 by
   * 1920 screen gives 960 on a phone and 540 on a tablet. This spacer is a new view, separate from
   * the spacer field, and gets AbsListView layout params.
   */
  private TextView crashFixOnKitKat(LayoutInflater inflater, ViewGroup container, View v) {
    TextView spacer = (TextView) inflater.inflate(R.layout.list_item_spacer, container, false);
    int halfScreenHeight;
    if (isPhone) {
      halfScreenHeight = Math.max(XRMApplication.screenWidth, XRMApplication.screenHeight) / 2;
    } else {
      halfScreenHeight = Math.min(XRMApplication.screenWidth, XRMApplication.screenHeight) / 2;
    }
    spacer.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, halfScreenHeight));
    ((ScrollView) v.findViewById(R.id.listDocument)).addView(spacer);
    return spacer;
  }
  
  /**
   * set the maximum length for the form fields
   */
  private void setLengths() {
    // Needs a loaded schema; it is only called from SchemaLoaded.
    FormSchema fc = getFormSchema();
    
    for (FieldCategory group : fc.getFieldCategories()) {
      for (Field f : group.getFields()) {
        // InputFilter to limit the text length
        InputFilter[] inputFilters = new InputFilter[] { new InputFilter.LengthFilter(f.getMaxLength()) };
        
        // Fields are matched by name, and schema fields other than keyword, notes and notes2 are
        // ignored. An edit text with no matching field keeps the filters from its layout.
        if (f.getFieldName().equals(Document.KEYWORD.name)) {
          keywordEt.setFilters(inputFilters);
        } else if (f.getFieldName().equals(Document.NOTES.name)) {
          notesEt.setFilters(inputFilters);
        } else if (f.getFieldName().equals(Document.NOTES2.name)) {
          notes2Et.setFilters(inputFilters);
        }
      }
    }
  }
  
  /**
   * Insert timestamp with user name at the first line of the <code>notes2Et</code> textfield
   */
  private void insertTimestamp() {
    // The user name is added to the header only when the profile returns one.
    String currentUser = controller.getUserProfile().getDisplayName();
    DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
    df.setTimeZone(TimeZone.getDefault());
    String currentTimeAndDate = df.format(new Date());
    
    String oldvalue = notes2Et.getText().toString();
    StringBuilder builder = new StringBuilder();
    builder.append("----- ");
    builder.append(currentTimeAndDate);
    if (currentUser != null) {
      builder.append(" (");
      builder.append(currentUser);
      builder.append(")");
    }
    builder.append(" -----");
    builder.append("\n\n");
    // curPos marks the end of the header. With no user, the header is 6 + 16 + 6 + 2 = 30
    // characters, so the cursor is later set at 29, between the two newlines, on the blank line
    // under the header.
    int curPos = builder.length();
    
    // Existing text is kept below the header, so each press stacks a new header on top.
    if ((oldvalue != null) && (!oldvalue.equalsIgnoreCase(""))) {
      builder.append(oldvalue);
    }
    
    notes2Et.setText(builder.toString());
    notes2Et.setSelection(curPos - 1);
    notes2Et.requestFocus();
    
    // show keyboard
    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.showSoftInput(notes2Et, 0);
  }
  
  @Override
  /*
   * put all desired values into ContentValues()'s values and insert the new MEMO
   */
  public Command createSaveCommand() {
    // Nothing happens unless getButtonLock succeeds, so further taps do nothing while a save holds
    // the lock.
    return new CommandWithEventLock(controller) {
      @Override
      public void executePreventBrowserEvent() {
        if (getButtonLock()) {
          // Records whether the lock was handed to the worker thread. If it was not, because the
          // device is offline or something threw before the thread started, the finally block
          // releases the lock.
          boolean threadStarted = false;
          try {
            controller.hideKeyboard();
            
            String keywordEtText = keywordEt.getText().toString();
            String notesEtText = notesEt.getText().toString();
            String notes2EtText = notes2Et.getText().toString();
            
            // Memos are only saved while online; offline, the no-connection dialog is shown and
            // the lock is released.
            if (isOnline()) {
              values.put(Document.KEYWORD.name, keywordEtText);
              // put Foreignpermission into contentvalues map
              
              int selectedId = permissionRadioGroup.getCheckedRadioButtonId();
              int permission = -1;
              // Each child's label is compared with the full-access string. A match gives 65535,
              // any other checked button gives -1, and with nothing checked the value stays -1.
              // Every child is cast to RadioButton.
              for (int i = 0; i < permissionRadioGroup.getChildCount(); i++) {
                RadioButton btn = (RadioButton) permissionRadioGroup.getChildAt(i);
                if (btn.getId() == selectedId) {
                  if (btn.getText().equals(resources.getString(R.string.permission_full_access))) {
                    permission = 65535;
                  } else {
                    permission = -1;
                  }
                }
              }
              values.put(Document.FOREIGNEDITPERMISSION.name, permission);
              // The type is fixed to MEMO for every record this fragment creates.
              values.put(Document.TYPE.name, "MEMO");
              
              values.put(Document.NOTES.name, notesEtText);
              values.put(Document.NOTES2.name, notes2EtText);
              
              // The darkener covers the screen until the handler reports the result.
              setLoaderWithDarkenerOn(true);
              
              new Thread() {
                @Override
                public void run() {
                  // Works like threadStarted: if the insert throws before a message is posted, the
                  // lock is released here rather than by the handler.
                  boolean handlerCalled = false;
                  try {
                    // A null result, or a URI whose path starts with the error log's path, counts
                    // as failure; any other URI is the new document.
                    Uri newMemoUri = contentResolver.insert(entities.document.getContentUri(), values);
                    
                    // make sure to correctly catch an error_log entry
                    if ((newMemoUri != null)
                        && (!newMemoUri.getPath().startsWith(entities.errorLog.getContentUri().getPath()))) {
                      // success
                      String uri = newMemoUri.toString();
                      // The gguid is the last path segment of the URI, so a URI ending in
                      // /document/X gives X.
                      gguid = uri.substring(uri.lastIndexOf('/') + 1);
                      XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "GGUID of the new MEMO: " + gguid);
                      
                      // Called with the full URI before the open message is posted.
                      doImplicitLinking(uri);
                      
                      // open data entry for new MEMO
                      Bundle msg = new Bundle();
                      msg.putString(KEY_OPEN, gguid);
                      messageToUIThread(handler, Constants.TASK_ID_OPEN_DETAILS, msg);
                      handlerCalled = true;
                    } else {
                      // error
                      XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "GGUID of the new MEMO: ERROR!!");
                      
                      Bundle msg = new Bundle();
                      msg.putBoolean(KEY_ERROR, true);
                      
                      // A non-null URI here points into the error log, and its error code decides
                      // whether the handler shows the no-connection text.
                      if (newMemoUri != null) {
                        String error_code = getInsertErrorCode(newMemoUri);
                        XrmLogger.logger().e("INSERT ERROR CODE: " + error_code);
                        
                        if (error_code.equals("timeout")
                            || error_code.equals("connect")) {
                          msg.putInt("KEY_ERROR_CODE", 200);
                        }
                      }
                      
                      messageToUIThread(handler, Constants.TASK_ID_DISPLAY_ERROR, msg);
                      handlerCalled = true;
                    }
                    Looper.prepare();
                  } finally {
                    if (!handlerCalled) {
                      freeButtonLock();
                    }
                  }
                }
              }.start();
              // Switches the loader to the sending text while the insert runs; the handler
              // switches it back on success.
              setSendToServerText(true);
              
              threadStarted = true;
            } else {
              showNoConnectionAlertDialog();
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
  
  /**
   * Command for doing fragment specific cancel actions
   */
  @Override
  public Command createCancelCommand() {
    return new Command() {
      @Override
      public void execute() {
        // Cancel only steps back in navigation; nothing that was typed is saved.
        navigationController.back();
      }
    };
  }
  
  @Override
  public Command createNavigationBarLeftCommand() {
    // The navigation bar reuses the header commands, so phone and tablet buttons behave the same.
    return createCancelCommand();
  }
  
  @Override
  public View.OnLongClickListener getNavigationBarLeftOnLongClickListener() {
    // Null gives the left button no long-press action.
    return null;
  }
  
  @Override
  public Command createNavigationBarRightCommand() {
    return createSaveCommand();
  }
  
  @Override
  public Drawable getLeftButtonDrawable() {
    return resources.getDrawable(R.drawable.toolbar_x);
  }
  
  @Override
  public Drawable getRightButtonDrawable() {
    return resources.getDrawable(R.drawable.toolbar_save);
  }
  
  @Override
  public void onLoaderReset(Loader<Cursor> loader) {
    XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
  }
  
  @Override
  protected void processCursor(int loaderID, Cursor cursor) {
    switch (loaderID) {
    case Constants.LOADER_ID_SCHEMA:
      // instant create the form schema from the cursor
      loadSchemaFromCursor(cursor);
      SchemaLoaded();
      break;
    default:
      super.processCursor(loaderID, cursor);
      break;
    }
  }

  /**
   * Shared end of both schema paths in onCreateView: it sets the filters and then turns the
   * darkener off.
   */
  private void SchemaLoaded() {
    // now that the schema is here set the length filters
    setLengths();
    
    setLoaderWithDarkenerOn(false);
  }
  
  /**
   * Used to adapt screen size to softkeyboard
   */
  @Override
  public void setSpacerHeight(int height) {
    // Called through the edit texts' layout listener as the soft keyboard changes. The height is
    // only set when it differs, which avoids a needless re-layout, and nothing is done after
    // onDestroyView has cleared spacer.
    if ((spacer != null) && (spacer.getHeight() != height)) {
      spacer.setHeight(height);
    }
  }
  
  /**
   * Clear view resources
   */
  @Override
  public void onDestroyView() {
    super.onDestroyView();
    XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());
    
    ((XRMBrowser) getActivity()).hideActionBar(false);
    
    // The view references are dropped here, and setSpacerHeight checks for the resulting null.
    keywordEt = null;
    notesEt = null;
    notes2Et = null;
    timestampBtn = null;
    spacer = null;
  }
  
  @Override
  protected ProviderEntity getProviderEntity() {
    return entities.document;
  }
  
  @Override
  protected FormSchema instantiateFormSchema() {
    // Uses the same schema definition as the document details fragment, keyed by this fragment's
    // schema key.
    return DocumentDetailsFragment.instantiateDocumentFormSchema(getFormSchemaKey());
  }
  
  @Override
  protected String getLoaderText() {
    // While data is being sent, the darkener shows the send text; otherwise it shows the base
    // class text.
    return send_data_to_server ? getString(R.string.send_data_to_server) : super.getLoaderText();
  }
  
  /**
   * Return the icon resource id that should be used for the fragment inside the tab element.
   * 
   * @return resource id for the image associated with this fragment
   */
  @Override
  public int getTabIconResourceId() {
    return R.drawable.app_documents;
  }
  
  @Override
  public String getFragmentTitle() {
    // getString throws IllegalStateException when the fragment is not attached, and the title is
    // then null.
    String s = null;
    try {
      s = getString(R.string.new_memo);
    } catch (IllegalStateException ignored) {
    }
    return s;
  }
}
