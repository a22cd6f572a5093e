/*
 * Shows the details of one document record, loaded by its gguid through a CursorLoader, with a
 * header row that opens either the document's file or its external link. When the details cursor
 * arrives, processCursor reads title, file type, link, name and size, starts a download through
 * the shared DownloadQueue if a file type is present, and passes the cursor to the adapter. The
 * download task reports back through the DownloadEventListener callbacks, which update the header
 * text and a clip drawable used as a progress bar. Errors are sent as a message to the handler,
 * which hides the header. The queue is keyed by the same gguid, so the open click, onFinished and
 * cancelDownload all find the task through it.
 */
package de.fentaro.gwx5.fragment.details;

import android.database.Cursor;
import android.graphics.drawable.ClipDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.typed.details.DocumentDetailsAdapter;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.interfaces.DownloadEventListener;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.details.Document;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DownloadQueue;
import de.fentaro.gwx5.util.ExternalAppHandler;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Listens for download events, for clicks on the header's open row, and for list item clicks,
 * which it ignores.
 */
public class DocumentDetailsFragment extends BaseDetailsFragment implements DownloadEventListener, View.OnClickListener, AdapterView.OnItemClickListener {

	private TextView openText, sizeText;
	private ImageView typeIcon;
	private int documentIcon;
	/**
	 * Size in kilobytes, not bytes; see getOpenButtonData.
	 */
	private float documentSize;
	/**
	 * A non-null value means the record has a file to download; onClick and onFinished also treat
	 * an empty string as no file.
	 */
	private String fileType;
	private String externalLink;
	private LinearLayout documentOpen;
	/**
	 * Background of openText. Its level is reset to 0 on begin, cancel and finish and grows by 100
	 * per update; a ClipDrawable's level runs from 0 to 10000.
	 */
	private ClipDrawable clipper;
	private String documentName;
	private DocumentDetailsAdapter mAdapter;

	/**
	 * Singleton shared across fragment instances, so a recreated fragment can reuse a download
	 * that is already finished.
	 */
	private final DownloadQueue downloadQueue = DownloadQueue.getInstance();

	/**
	 * Handles messages only while the controller reports the browser running; for every message it
	 * handles, super.handleMessage is called as well, because the break only leaves the switch.
	 */
	private final BaseDetailsHandler handler = new BaseDetailsHandler() {

		public void handleMessage(Message msg) {

			if(controller.isBrowserRunning()) {

				switch(msg.what) {

				case Constants.TASK_ID_DOCUMENT_LOAD_ERROR:

					// exception, gguid
					final Object[] args = (Object[]) msg.obj;

					// documentOpen is null after onDestroyView, so the header is only removed
					// while the view still exists.
					try {
						if (documentOpen != null) {
							documentOpen.setVisibility(View.GONE);
							list.removeHeaderView(header);
						}
						onDownloadTaskError((Exception) args[0], (String) args[1]);
					} catch (Exception e) {
						XrmLogger.logger().e("", e);
					}
					break;
				}
				super.handleMessage(msg);
			}
		}
	};

	/**
	 * Factory that passes the record's gguid to initFragment.
	 */
	public static DocumentDetailsFragment newInstance(String gguid) {
		DocumentDetailsFragment newFragment = new DocumentDetailsFragment();
		newFragment.initFragment(gguid);
		return newFragment;
	}

	@Override
	public void onDestroy() {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		// Cancels any queued download for this gguid before the base class is torn down.
		cancelDownload();
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = super.onCreateView(inflater, container, savedInstanceState);

		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		View v = inflater.inflate(R.layout.fragment_document_details, container, false);

		initButtons(v);

		list = (ListView) v.findViewById(R.id.listDetails);
		list.setOnItemClickListener(this);

		final View placeHolder = View.inflate(context, R.layout.placeholder_for_listview, null);
		list.addFooterView(placeHolder);
		crashFixOnKitKatInit(inflater, container, list);

		footer = inflater.inflate(R.layout.include_dossier_button, null);
		header = inflater.inflate(R.layout.include_document_button, null);

		documentOpen = (LinearLayout) header.findViewById(R.id.documentOpen);
		documentOpen.findViewById(R.id.item_ll).setOnClickListener(this);
		openText 		= (TextView) header.findViewById(R.id.item_text);
		sizeText 		= (TextView) header.findViewById(R.id.item_subtext);
		typeIcon 	= (ImageView) header.findViewById(R.id.item_icon);

		// The item_text background must be a ClipDrawable in the layout, or this cast throws.
		clipper = (ClipDrawable) openText.getBackground();

		// Header and footers are added before setAdapter below, which older platform versions
		// require.
		list.addHeaderView(header);

		ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) list.getLayoutParams();
		list.setLayoutParams(layoutParams);
		// On phones the details header is hidden and a footer button opens the drawer that holds
		// the dossier.
		if (isPhone) {
			openText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);

			v.findViewById(R.id.details_header).setVisibility(View.GONE);
			getLayer().setDrawerVisibility(View.VISIBLE);
			setupPhoneNavigationBar();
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

		mAdapter = new DocumentDetailsAdapter(getActivity(), getFormSchema(), null);
		list.setAdapter(mAdapter);

		// If the form schema is not loaded yet, only the additional-fields loader is started here,
		// not the details loader.
		if (!initialized) {
			// init loader only if it hasn't already been initialized
			if (isFormSchemaLoaded())
				getLoaderManager().initLoader(Constants.LOADER_ID_DETAILS, null, this);
			else
			 getLoaderManager().initLoader(Constants.LOADER_ID_ADDITIONAL_FIELDS, null, this);
			initialized = true;
		}
		// The loader stays visible until processCursor sets is_loaded for the details cursor.
		setLoaderWithDarkenerOn(true);

		((ViewGroup) view.findViewById(R.id.fragmentContent)).addView(v);
		return view;
	}

	@Override
	protected Loader<Cursor> handleCreateLoader(int id, Bundle args) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");
		Loader<Cursor> loader = null;
		switch (id) {
		case Constants.LOADER_ID_DETAILS:
			// main fragment query for this class
			final Uri documentURI = Uri.withAppendedPath(entities.document.getContentUri(), gguid);
			loader = new CursorLoader(getActivity(), documentURI, null, Document.GGUID.name + " = ?", new String[] { gguid }, null);
			break;
		default:
			loader = super.handleCreateLoader(id, args);
			break;
		}

		return loader;
	}

	@Override
	protected void processCursor(int loaderID, Cursor cursor) {
		switch (loaderID) {
		case Constants.LOADER_ID_DETAILS:
			is_loaded = true;

			logCursorData(cursor);

			getHeaderInfo(cursor);
			getOpenButtonData(cursor);

			hideUnnecessaryDatas();

			mAdapter.setData(cursor);
			checkHideLoader();

			// A fragment recreated from the layer starts no new download, so onFinished may never
			// run for it and the open text is set here.
			if(fileType != null) {
				if(recreatedFromLayer)
					openText.setText(getActivity().getString(R.string.open_document, documentName));
			}
			break;
		default:
			super.processCursor(loaderID, cursor);
		}
	}


	private void checkHideLoader() {
		if (is_loaded)
			setLoaderWithDarkenerOn(false);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, "");

		// Drops the cursor from the adapter so it no longer holds the one being reset.
		mAdapter.setData(null);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// click is done through header item
	}

	/**
	 * Runs only if event lock 2 can be taken. A file wins over a link when both are set, and the
	 * file opens only once its queued task is FINISHED; before that the click does nothing.
	 */
	public void onClick(View v) {
		if(controller.getEventLock(2)) {

			final ExternalAppHandler externalAppHandler = new ExternalAppHandler(getActivity());

			if(fileType != null && !fileType.equals("")) {
				if(downloadQueue.containsKey(gguid) && downloadQueue.getStatus(gguid) == AsyncTask.Status.FINISHED) {
					final File file = downloadQueue.getFile(gguid);
					externalAppHandler.openFile(file, downloadQueue.getMimeType(gguid), fileType);
				}
			} else if(externalLink != null && !externalLink.equals("")) {
				XrmLogger.logger().d(Configuration.LOGGING_FRAGMENTS_DATA_FLOW, "link");
				if(!externalLink.startsWith("http://")) {
					if(!externalLink.startsWith("https://")) {
						externalLink = "http://" + externalLink;
					}
				}
				externalAppHandler.openUrl(externalLink);
			}

			controller.freeEventLock();
		}
	}

	/**
	 * Reads the first row only; on an empty cursor nothing is set and the header stays as it was.
	 */
	private void getHeaderInfo(Cursor cursor) {

		TextView mainText		= (TextView)	view.findViewById(R.id.textFragmentName);

		if(cursor.moveToFirst()){
			fragmentTitle 					= CursorUtility.getString(cursor, Document.KEYWORD.name);
			mainText.setText(R.string.details);
			// On tablets an empty keyword falls back to the unknown-document title; on phones the
			// layer gets the generic document title.
			if(!isPhone) {
				if(Utility.isEmpty(fragmentTitle))
					fragmentTitle = this.getString(R.string.unknown_document);

				if(getLayer() != null)
					getLayer().setLayerName(fragmentTitle);
			} else {
				if(getLayer() != null)
					getLayer().setLayerName(getFragmentTitle());
			}
			fileType 						= CursorUtility.getString(cursor, Document.GWFILETYPE.name);
			XrmLogger.logger().w("getHeaderInfo fileType =" + fileType);
			externalLink 					= CursorUtility.getString(cursor, Document.EXTERNALLINK.name);
			XrmLogger.logger().w("getHeaderInfo externalLink =" + externalLink);

			if(externalLink != null) {
				documentOpen						.setVisibility(View.VISIBLE);

				openText						.setText(getActivity().getString(R.string.open_url));
			}

			// If a link was also set, the open_url text from above stays until the download's
			// onBegin replaces it.
			if(fileType != null) {
				documentOpen						.setVisibility(View.VISIBLE);

				// The task is put in the queue before execute, so cancelDownload and onClick can
				// find it while it runs.
				if(!recreatedFromLayer) {
					ServerCalls.DownloadTask downloadTask = new ServerCalls.DownloadTask(getActivity(), 1);
					downloadQueue.put(gguid, downloadTask);

					downloadTask.setDownloadEventListener(this);
					downloadTask.execute(new String[] {gguid, fileType, fragmentTitle});
				}
			}

			// With neither a link nor a file there is nothing to open, so the header goes and the
			// list's top margin is cleared.
			if(externalLink == null && fileType == null) {
				list.removeHeaderView(header);
				ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) list.getLayoutParams();
				layoutParams.topMargin = 0;
				list.setLayoutParams(layoutParams);
				XrmLogger.logger().w("header removed");
			}

		}

	}

	/**
	 * Fills the open row's name, size and icon from the first row.
	 */
	private void getOpenButtonData(Cursor cursor) {
		if(cursor.moveToFirst()) {
			String defaultDocumentName = getString(R.string.document);
			documentName 					= CursorUtility.getString(cursor, Document.KEYWORD.name, defaultDocumentName);
			// Only a real keyword is quoted: "Report" becomes "\"Report\"", while the default
			// document label stays bare.
			if (!documentName.equals(defaultDocumentName))
				documentName = '\"' + documentName + '\"';
			Integer documentSizeInBytes 	= CursorUtility.getInt(cursor, Document.GWDOCUMENTSIZE.name);
			// The division is done in float. For example, 1536 bytes
			// gives 1.5, shown as "1.5 KB".
			documentSize = documentSizeInBytes.intValue() / 1024f;
			IconBuilder iconBuilder = new IconBuilder(getResources());
			documentIcon = iconBuilder.getDocumentIconResId(CursorUtility.getString(cursor, Document.TYPE.name), CursorUtility.getString(cursor, Document.GWFILETYPE.name));
			// The float is shown unrounded: 1000 bytes gives 0.9765625, shown as "0.9765625 KB".
			sizeText.setText(documentSize + " KB");
			typeIcon.setImageResource(documentIcon);
		}
	}

	/**
	 * The filetype row is hidden when the icon already shows a known type, the subject when there
	 * is a file, and the size for links.
	 */
	private void hideUnnecessaryDatas() {
		if(documentIcon != R.drawable.filetype_unknown)
			mAdapter.hideFiletype();
		if(fileType != null)
			mAdapter.hideSubject();
		if(externalLink != null)
			sizeText.setVisibility(View.GONE);
	}

	/**
	 * Failures while cancelling are printed, not rethrown.
	 */
	public void cancelDownload() {
		try{
			if (downloadQueue.containsKey(gguid))
				downloadQueue.cancel(gguid, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each callback checks getActivity() because the task may report after the fragment is
	 * detached.
	 */
	public void onBegin(String gguid) {
		try {
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				clipper.setLevel(0);
				openText.setText(activity.getString(R.string.doc_download));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void onCancel() {
		try {
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				clipper.setLevel(0);
				openText.setText(activity.getString(R.string.doc_cancelled));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The clip level rises by 100 per call whatever the progress value is; the text caps at 99, so
	 * "100%" is never shown and onFinished replaces the text.
	 */
	public void onUpdate(int progress) {
		try{
			final FragmentActivity activity = getActivity();
			if (activity != null) {
				clipper.setLevel(clipper.getLevel() + 100);
				openText.setText(activity.getString(R.string.doc_download) + "... " + (progress >= 100 ? 99 : progress) + "%");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	/**
	 * Restores the open text, then opens the file at once if event lock 2 is free. If the activity
	 * is gone it returns early, so nothing opens. The gguid parameter hides the field and is used
	 * for the mime type lookup.
	 */
	public void onFinished(final File file, final String gguid) {
		try {
			final FragmentActivity activity = getActivity();
			if (activity == null)
				return;

			openText.setText(activity.getString(R.string.open_document, documentName));
			clipper.setLevel(0);
		} catch (Exception e) {
			e.printStackTrace();
		}

		if(controller.getEventLock(2)) {
			if(fileType != null && !fileType.equals("")) {
				final ExternalAppHandler externalAppHandler = new ExternalAppHandler(getActivity());
				externalAppHandler.openFile(file, downloadQueue.getMimeType(gguid), fileType);
			}
			controller.freeEventLock();
		}

	}

	/**
	 * Sent to the handler as a TASK_ID_DOCUMENT_LOAD_ERROR message whose object array carries the
	 * exception first and the gguid second.
	 */
	public void onError(Exception e, String gguid) {
		messageToUIThread(handler, Constants.TASK_ID_DOCUMENT_LOAD_ERROR, new Object[] {e, gguid});
	}

	@Override
	protected ProviderEntity getProviderEntity() {
		return entities.document;
	}

	@Override
	public String getFragmentTitle() {
		// getString requires an attached fragment, so null is returned when there is no activity.
		return getActivity() != null ? getString(R.string.document) : null;
	}

	@Override
	protected FormSchema instantiateFormSchema() {
		return instantiateDocumentFormSchema(getFormSchemaKey());
	}

	/**
	 * Builds six categories. The first has id -1 and no title and holds gguid, type and external
	 * link; the others are titled by string resources.
	 */
	public static FormSchema instantiateDocumentFormSchema(String formSchemaName) {
		return new FormSchema(formSchemaName, new ArrayList<FieldCategory>(Arrays.asList(
						// no category name
						new FieldCategory(-1,
								Arrays.asList(
										new Field(Document.GGUID, 0, true, false),
										new Field(Document.TYPE, 0, true, false),
										new Field(Document.EXTERNALLINK,0, true, false)
										), null),
										// "details"
										new FieldCategory(R.string.details,
												Arrays.asList(
														new Field(Document.KEYWORD, 16, true, true),
														new Field(Document.GWFILETYPE, 0, true, true)
														), null),
														// "document"
														new FieldCategory(R.string.cform_cat_document,
																Arrays.asList(
																		new Field(Document.INSERTUSER, 0, true, true),
																		new Field(Document.INSERTTIMESTAMP, 0, true, true),
																		new Field(Document.UPDATEUSER, 0, true, true),
																		new Field(Document.UPDATETIMESTAMP, 0, true, true)
																		), null),
																		// "keywords"
																		new FieldCategory(R.string.keywords,
																				Arrays.asList(
																						new Field(Document.NOTES,1, true, true, false, true)
																						), null),
																						// "permission"
																						new FieldCategory(R.string.permission,
																								Arrays.asList(
																										new Field(Document.FOREIGNEDITPERMISSION, 0, true, true)
																										), null),
																										// "notizen"
																										new FieldCategory(R.string.cform_cat_notizen,
																												Arrays.asList(
																														new Field(Document.NOTES2, 1, true, true)
																														), null)

		)));
	}

	/**
	 * Clears openText and documentOpen; the handler's null check on documentOpen depends on this.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		XrmLogger.logger().d(Configuration.LOGGING_LIFECYCLE_CALLBACKS, getFragmentTag());
		openText = null;
		documentOpen = null;
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_documents;
	}

}
