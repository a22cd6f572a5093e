/*
 * Shows one email record as a form list and lets the user fetch and open its attachments.
 * onCreateView builds the list and the EmailDetailsAdapter and starts a loader. The email cursor
 * then sets the form-email flag, the header title and the adapter rows. Tapping a ButtonControl
 * row starts a DownloadTask, stored in the shared DownloadQueue, with this fragment as its
 * listener. onFinished parses the downloaded file into attachment rows, and tapping a
 * FileLinkControl opens that file in an external app. The darkener covers the view while the email
 * loads and while a download runs.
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
import de.fentaro.gwx5.adapter.control.ButtonControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.FileLinkControl;
import de.fentaro.gwx5.adapter.typed.details.EmailDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.interfaces.DownloadEventListener;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.details.Email;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DownloadQueue;
import de.fentaro.gwx5.util.ExternalAppHandler;
import de.fentaro.gwx5.util.MailAttachmentParser;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * It shows the Email Details data
 *
 */

public class EmailDetailsFragment extends BaseDetailsFragment implements AdapterView.OnItemClickListener, LoaderManager.LoaderCallbacks<Cursor>, DownloadEventListener
{
	/**
	 * True only when the ISFORMEMAIL column holds exactly "true". It is set for each processed
	 * cursor and passed to the adapter.
	 */
	private boolean isFormEmail;
	
	public static EmailDetailsFragment newInstance(String gguid)
	{
		EmailDetailsFragment newFragment = new EmailDetailsFragment();
		// initFragment in the base class stores the GGUID that is later used for the URI, the
		// adapter and the download queue key.
		newFragment.initFragment(gguid);
		return newFragment;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
	
		View view = super.onCreateView(inflater, container, savedInstanceState);
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");
		View v = inflater.inflate(R.layout.fragment_details, container, false);

		initButtons(v);								// initialize the Buttons  
		ListView list = (ListView)v.findViewById(R.id.listDetails);
		// Row taps drive the attachment download and the opening of downloaded files in
		// onItemClick.
		list.setOnItemClickListener(this);
		
		/* A blank view is used as footer. */
		View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);
		crashFixOnKitKatInit(inflater, container, list);

		// Phones replace the header with the navigation bar and add a footer button that opens the
		// parent tab's drawer.
		if(isPhone){
			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			setupPhoneNavigationBar();
			
			View footer = inflater.inflate(R.layout.include_dossier_button, null);
			TabController tabCtrlr = getParentTabController();
			Button btnOpenDossier = (Button)footer.findViewById(R.id.dossierOpen);
			btnOpenDossier.setTextColor(resources.getColor(R.color.white));
			btnOpenDossier.setText(R.string.dossier);
			btnOpenDossier.setOnClickListener(new View.OnClickListener()
			{
				
				@Override
				public void onClick(View v)
				{
					tabCtrlr.requestDrawerOpenWithAnimation();					
				}
			});
			list.addFooterView(footer);
		}
		
		mAdapter = new EmailDetailsAdapter(getActivity(), getFormSchema(), gguid);
		list.setAdapter(mAdapter);

		// The loader is started only once per fragment. The darkener below, however, is switched
		// on at every view creation and is hidden only when a non-empty email cursor is processed.
		if (!initialized) {
			// 19 loads the email itself
			int i = isFormSchemaLoaded() ? 19 : 16;
			getLoaderManager().initLoader(i, null, this);
			initialized = true;
		}
		setLoaderWithDarkenerOn(true);

		((ViewGroup)view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}
	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args)
	{
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");
		Loader<Cursor> loader = null;
	
		switch(id) 
		{
		case Constants.LOADER_ID_DETAILS:
			// The email URI is the email content URI plus the GGUID segment, and the query also
			// filters on GGUID.
			Uri URI = Uri.withAppendedPath(entities.email.getContentUri(), gguid);			
			CursorLoader cursorLoader = new CursorLoader(getActivity(), URI, null, Email.GGUID.name+" = ?", new String[]{gguid}, null);
			loader = cursorLoader;
			break;
		default:
			// Other IDs are built by the base class.
			loader = super.handleCreateLoader(id, args);break;
		
		}
		return loader;	
	}
	
	
	@Override
	protected void processCursor(int loaderID, Cursor cursor)
	{
		switch(loaderID) {
		case Constants.LOADER_ID_DETAILS:
			is_loaded = true;
			// An empty cursor is skipped entirely: the adapter keeps its old rows and the darkener
			// stays on.
			if(cursor.moveToFirst()){
				String str = CursorUtility.getString(cursor, Email.ISFORMEMAIL.name);  
				// Null or any other spelling, such as "TRUE", counts as not a form email.
				if(str!=null && str.equals("true"))
					isFormEmail = true;
				else isFormEmail =false;
				
				((EmailDetailsAdapter)mAdapter).setIsFormEmail(isFormEmail);
				logCursorData(cursor);
				getHeaderInfo(cursor);	      // fill Header's data 
				mAdapter.setData(cursor);    
				checkHideLoader();
			}
			
			break;
		default: super.processCursor(loaderID, cursor);
		
		}
	}
	
	private void checkHideLoader()
	{
		if (is_loaded) {
			setLoaderWithDarkenerOn(false);
		}
	}
	
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader)
	{
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS,"");   
		mAdapter.setData(null);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// The adapter's items are Control objects at the list position. Only ButtonControl and
		// FileLinkControl rows react to a tap.
		Control control = (Control) mAdapter.getItem(position);
		if(control instanceof ButtonControl) {
			
			downloadAttachments();
		}
		else if(control instanceof FileLinkControl) {
			String pathStr = ((FileLinkControl) control).getPath();
			String mimeType = ((FileLinkControl) control).getMimeType();
			String fileType = ((FileLinkControl) control).fileType;
			
			// A FileLinkControl without a path is ignored.
			if(pathStr!=null)
			{
				File file = new File(pathStr);
				ExternalAppHandler externalAppHandler = new ExternalAppHandler(getActivity());
				externalAppHandler.openFile(file, mimeType, fileType); // opening downloaded file using third party apps
			}
		}
		
	}

	
	/**
	 * Takes the title from the SUBJECT column of the first row. On tablets an empty subject is
	 * replaced by the unknown-email text and also names the layer, while on phones the raw subject
	 * is kept. The header text itself is always the generic details label.
	 */
	private void getHeaderInfo(Cursor cursor)
	{
		TextView mainText = (TextView)view.findViewById(R.id.textFragmentName);
		if(cursor.moveToFirst()){
			this.fragmentTitle = CursorUtility.getString(cursor, Email.SUBJECT.name);
			if(!isPhone)
			{	
				if(Utility.isEmpty(fragmentTitle)){						
					this.fragmentTitle = getString(R.string.unknown_email);
				}
				if (getLayer() != null) {
					getLayer().setLayerName(fragmentTitle);
				}				
			}	
			mainText.setText(R.string.details);	
			
			}
		}
	

	@Override
	protected ProviderEntity getProviderEntity()
	{
		return entities.email;
	}

	
	@Override
	public String getFragmentTitle()
	{
		// Returns null while detached, because getString needs an attached host.
		return getActivity() != null ? getString(R.string.email) : null;

	}
	
	
	@Override
	protected FormSchema instantiateFormSchema() {
		// Three categories: an unlabelled header with subject, sender, recipients and send date,
		// then the body, then the attachments row driven by HASATTACHMENTS.
		return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList(
				new FieldCategory("", Arrays.asList(
						new Field(Email.SUBJECT,0,true,true),
						new Field(Email.XFROM,0,true,true),
						new Field(Email.XTO,0,true,true),
						new Field(Email.SENDDATE,5,true,true)  
						),null),
				new FieldCategory(R.string.cform_cat_body, Arrays.asList(
						new Field(Email.BODY,1,true,true)
						),null),
				new FieldCategory(R.string.cform_cat_attachments, Arrays.asList(
						new Field(Email.HASATTACHMENTS,0,true,true)
						),null)
				)));
	}
	/**
	 * Creates a download task for this email and records it in the shared DownloadQueue under the
	 * email GGUID. This fragment is registered as listener before execute starts the task. The
	 * darkener then stays on until onFinished or onCancel hides it.
	 */
	private void downloadAttachments()
	{	
		ServerCalls.DownloadTask dt = new 	ServerCalls.DownloadTask(getActivity() , 5);
		DownloadQueue downloadQueue = DownloadQueue.getInstance();
		downloadQueue.put(gguid, dt);
		dt.setDownloadEventListener(this);
		dt.execute(new String[] { gguid, "", "file" });
		
	    setLoaderWithDarkenerOn(true);	
	}
	
	@Override
	public void onBegin(String gguid)
	{
	}

	@Override
	public void onCancel()
	{
		setLoaderWithDarkenerOn(false);	
	}

	@Override
	public void onUpdate(int progress)
	{
	}

	@Override
	public void onFinished(File file, String gguid)
	{	
		try {    	   
		    // Attachments are parsed relative to the downloaded file's directory. A null or
		    // missing file leaves the rows unchanged.
		    if(file!=null && file.exists()){  
		    	MailAttachmentParser parser = new MailAttachmentParser(file);
		    	((EmailDetailsAdapter)mAdapter).setAttachments(parser.parseOnCompletion(file.getParentFile()));
		    	mAdapter.notifyDataSetChanged();
		    }  		    	
        }
		finally {
			// Runs even when parsing throws, so the darkener is hidden before the exception
			// propagates.
			setLoaderWithDarkenerOn(false);
		}
	}
	
	@Override
	public void onError(Exception e, String gguid)
	{
		// Delegated to the base class's shared download error handler.
		onDownloadTaskError(e, gguid);
	}
	
	@Override
	public int getTabIconResourceId()
	{
		return R.drawable.objtype_email;
	}

}
