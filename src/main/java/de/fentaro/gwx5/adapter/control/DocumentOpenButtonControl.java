/*
 * Shows a list row that downloads a document in the background and lets the user open it, or opens
 * a web link when no file type is set. convertView records the bound row's text view and its
 * ClipDrawable background, fills in size and icon, and then either starts the download or writes
 * the row label. The download task reports through the DownloadEventListener callbacks, which
 * update every recorded text view and clip drawable; detachView drops a recycled row from those
 * sets. Tasks and finished files are looked up in the shared DownloadQueue by the gguid's text id,
 * so setGguid must be called before a row is bound or clicked.
 */
package de.fentaro.gwx5.adapter.control;

import android.graphics.drawable.ClipDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.interfaces.DownloadEventListener;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.DownloadQueue;
import de.fentaro.gwx5.util.ExternalAppHandler;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

public class DocumentOpenButtonControl extends Control implements DownloadEventListener {
	/**
	 * At most two fraction digits and no trailing zeros, so a size of 12.5 shows "12.5 KB" and 3.0
	 * shows "3 KB".
	 */
	private static final DecimalFormat KB_FORMAT = new DecimalFormat("#.##");
	private Gguid gguid;
	private String documentName;
	private String documentType;
	private String documentFileType;
	private float documentSize;
	/**
	 * Sets, because the adapter can bind this one control to several recycled rows; progress
	 * callbacks update all of them, and detachView removes a row once it is reused.
	 */
	private final Set<View> mainViews = new HashSet<View>();
	private final Set<TextView> mainTexts = new HashSet<TextView>();
	private final Set<ClipDrawable> clippers = new HashSet<ClipDrawable>();
	private final DownloadQueue downloadQueue = DownloadQueue.getInstance();
	private boolean enableAutomaticDownload = true;
	/**
	 * These flags keep startDownload from launching a second task when the row is bound again, and
	 * tell onDestroy whether a task still runs.
	 */
	private boolean downloading = false;
	private boolean downloaded = false;
	private String externalLink;
	
	/**
	 * Drops this control from the adapter after a failed download, but only while the controller
	 * reports the browser as running.
	 */
	private final Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (controller.isBrowserRunning()) {
				switch (msg.what) {
					case Constants.TASK_ID_DOCUMENT_LOAD_ERROR:
						// remove this control from the list after a failed download
						try {
							adapter.getControls().remove(DocumentOpenButtonControl.this);
							adapter.notifyDataSetChanged();
						} catch (Exception e) {
							XrmLogger.logger().e("", e);
						}
						break;
					default:
						break;
				}
			}
		}
	};
	
	public DocumentOpenButtonControl() {
		super(33);
		setItemType(1);
	}
	
	public void setDocumentName(String documentName) {
		this.documentName = documentName;
	}
	
	public void setDocumentSize(float documentSize) {
		this.documentSize = documentSize;
	}
	
	public void setDocumentType(String documentType) {
		this.documentType = documentType;
	}
	
	public void setDocumentFileType(String documentFileType) {
		this.documentFileType = documentFileType;
	}
	
	public void setEnableAutomaticDownload(boolean enableAutomaticDownload) {
		this.enableAutomaticDownload = enableAutomaticDownload;
	}
	
	/**
	 * Use setExternalLink to provide an URL that should be opened, if the
	 * selected row is clicked and no document file type is set.
	 * 
	 * @param webLink the URL to open
	 */
	public void setExternalLink(String webLink) {
		this.externalLink = webLink;
	}
	
	@Override
	public void setGguid(Gguid gguid) {
		super.setGguid(gguid);
		// Kept locally because the download queue, cancelDownload and handleClick all key on
		// gguid.idAsText.
		this.gguid = gguid;
	}
	
	@Override
	public void convertView(View convertView) {
		storeNecessaryViews(convertView);
		populateSize(convertView);
		populateIcon(convertView);
		// A download starts only when a file type is known and automatic download is on; in that
		// case the label is written by the download callbacks instead of populateName.
		if(Utility.isNotEmpty(documentFileType) && enableAutomaticDownload) {
			startDownload();
		} else {
			populateName(convertView);
		}
	}
	
	private void storeNecessaryViews(View convertView) {
		mainViews.add(convertView);
		
		TextView mainText = (TextView) convertView.findViewById(R.id.item_text);
		mainTexts.add(mainText);
		
		// The cast requires item_text's background to be a ClipDrawable; its level is the progress
		// fill that setClipper and increaseClipper change.
		clippers.add((ClipDrawable) mainText.getBackground());
	}
	
	private void populateSize(View convertView) {
		TextView subText = (TextView) convertView.findViewById(R.id.item_subtext);
		
		// For an external link the size line is hidden, though its text is still set.
		if (isExternalLink()) {
			subText.setVisibility(View.GONE);
		} else {
			subText.setVisibility(View.VISIBLE);
		}
		subText.setText(getSizeText());
	}

	private String getSizeText() {
		return KB_FORMAT.format(documentSize) + " KB";
	}
	
	private void populateIcon(View convertView) {
		ImageView typeIcon = (ImageView) convertView.findViewById(R.id.item_icon);
		typeIcon.setImageResource(getIconResId());
	}
	
	private int getIconResId() {
		return new IconBuilder(context.getResources()).getDocumentIconResId(documentType, documentFileType);
	} 

	private void startDownload() {
		if(!downloading && !downloaded) {
			ServerCalls.DownloadTask dt = new ServerCalls.DownloadTask(context, 1);
			// The task is registered under the document id before it runs, so handleClick can find
			// the finished file and cancelDownload can stop it.
			downloadQueue.put(gguid.idAsText, dt);
			dt.setDownloadEventListener(this);
			// Arguments are passed as id, file type, name, in that order.
			dt.execute(new String[] { gguid.idAsText, documentFileType, documentName });
			downloading = true;
			downloaded = false;
		}
	}

	private void populateName(View convertView) {
		TextView mainText = (TextView) convertView.findViewById(R.id.item_text);
		
		if (isExternalLink()) {
			mainText.setText(context.getString(R.string.open_url));
		} else {
			checkDocumentName();
			mainText.setText(context.getString(R.string.open_document, documentName));
		}
	}
	
	private boolean isExternalLink() {
		return (externalLink!=null && !externalLink.equals(""));
	}
	
	private void setMainText(String text) {
		for(TextView mainText : mainTexts) {
			mainText.setText(text);
		}
	}
	
	/**
	 * An empty name becomes the default document string; any other name is wrapped in quotes
	 * unless it already starts with one, so calling this again after onFinished does not add a
	 * second pair. Example: report becomes "report".
	 */
	private void checkDocumentName() {
		String defaultDocumentName = context.getString(R.string.document);
		if (Utility.isEmpty(documentName)) {
			documentName = defaultDocumentName;
		} else if (!documentName.equals(defaultDocumentName)) {
			if(!documentName.startsWith("\"")) {
				documentName = "\""+documentName+"\"";
			}
		} 
	}
	
	@Override
	public void detachView(View view) {
		mainViews.remove(view);
	
		TextView mainText = (TextView) view.findViewById(R.id.item_text);
		mainTexts.remove(mainText);

		// Must use the same item_text view as storeNecessaryViews, or the clip drawable stays in
		// the set and keeps receiving updates.
		clippers.remove(mainText.getBackground());
	}
	
	public void onBegin(String gguid) {
		try {
			setClipper(0);
			setMainText(context.getString(R.string.doc_download));
		} catch(Exception e) {
			XrmLogger.logger().e("Document download error", e);
		}
	}
	
	private void setClipper(int value) {
		for(ClipDrawable clipper : clippers) {
			clipper.setLevel(value);
		}
	}
	
	public void onCancel() {
		try {
			setClipper(0);
			setMainText(context.getString(R.string.doc_cancelled));
		} catch(Exception e) {
			XrmLogger.logger().e("Document download error", e);
		}
	}
	
	public void onUpdate(int progress) {
		try {
			// Each update raises the level by a fixed 100 out of the ClipDrawable range of 0 to
			// 10000, regardless of the reported progress.
			increaseClipper(100);
			// Progress is capped at 99 in the text, so "100%" never shows; onFinished replaces the
			// text once the file is ready.
			setMainText(context.getString(R.string.doc_download)+"... "+(progress>=100 ? 99 : progress)+"%");
		} catch(Exception e) {
			XrmLogger.logger().e("Document download error", e);
		}
	}
	
	private void increaseClipper(int value) {
		for(ClipDrawable clipper : clippers) {
			clipper.setLevel(clipper.getLevel()+value);
		}
	}
	
	public void onFinished(File file, String gguid) {
		// When the fragment is no longer attached, getActivity returns null and neither the row
		// nor the file is touched.
		FragmentActivity activity = fragment.getActivity();
		if (activity!=null) {
			try {
				checkDocumentName();
				setMainText(context.getString(R.string.open_document, documentName));
				setClipper(0);
				downloading = false;
				downloaded = true;
			} catch(Exception e) {
				XrmLogger.logger().e("Document download error", e);
			}
			
			// The downloaded file is opened only if the controller grants the event lock, which is
			// released right after.
			if (controller.getEventLock(2)) {
				if(Utility.isNotEmpty(documentFileType)) {
					ExternalAppHandler externalAppHandler = new ExternalAppHandler(activity);
					externalAppHandler.openFile(file, downloadQueue.getMimeType(gguid), documentFileType);
				}
				
				controller.freeEventLock();
			}
		}
	}
	
	public void onError(Exception exception, String gguid) {
		try {
			// Removal of the row goes through the handler rather than touching the adapter here.
			Message message = Message.obtain();
			message.setTarget(handler);
			message.what = Constants.TASK_ID_DOCUMENT_LOAD_ERROR;
			message.sendToTarget();

			onDownloadTaskError(exception);
		} catch(Exception e) {
			XrmLogger.logger().e("Document download error", e);
		}
	}

	
	protected void onDownloadTaskError(Exception exception) {
		int errorMsgResId;
		// Server code "not-found" (case ignored) selects the not-found text; a
		// FileNotFoundException whose message contains EBUSY selects the busy text, any other one
		// the no-SD-card text; "access-denied" selects the access text; everything else gets the
		// generic request error.
		if (exception instanceof ServerException
				&& ((ServerException) exception).getErrorCode().equalsIgnoreCase(
						"not-found")) {
			errorMsgResId = R.string.server_error_document_not_found;
		} else if (exception instanceof FileNotFoundException) {
			if (exception.getMessage() != null
					&& exception.getMessage().contains("EBUSY")) {
				errorMsgResId = R.string.error_ebusy;
			} else {
				errorMsgResId = R.string.no_sdcard;
			}
		} else if (exception instanceof ServerException
				&& ((ServerException) exception).getErrorCode().equalsIgnoreCase(
						"access-denied")) {
			errorMsgResId = R.string.cant_access_data_object;
		} else {
			errorMsgResId = R.string.server_error_request_not_processed;
		}
		fragment.showAlertDialog(fragment.getString(R.string.error), fragment
				.getString(errorMsgResId));
	}
	
	public void handleClick() {
		if(controller.getEventLock(2)) {
			ExternalAppHandler externalAppHandler = new ExternalAppHandler(fragment.getActivity());
			File file;
			if(Utility.isNotEmpty(documentFileType)) {
				if(downloadQueue.containsKey(gguid.idAsText) && 
						downloadQueue.getStatus(gguid.idAsText)==AsyncTask.Status.FINISHED) {
					file = downloadQueue.getFile(gguid.idAsText);
					externalAppHandler.openFile(file, downloadQueue.getMimeType(gguid.idAsText), documentFileType);
				}
			} else {
				if (isExternalLink()) {
					if (!externalLink.startsWith("http://") && !externalLink.startsWith("https://")) {
						externalLink = "http://"+externalLink;
					}
					externalAppHandler.openUrl(externalLink);
				}
			}
			
			// The lock is freed whether or not anything was opened.
			controller.freeEventLock();
		}
	}
	
	@Override
	public void onDestroy() {
		if(downloading) {
			cancelDownload();
		}
	}
	
	/**
	 * Cancels the queued download of this document, if there is one.
	 */
	public void cancelDownload() {
		try {
			if(downloadQueue.containsKey(gguid.idAsText)) {
				downloadQueue.cancel(gguid.idAsText, true);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	public void addToControlArray(ArrayList<Control> controlArray) {
		// A standard spacer is placed before this control in the list.
		controlArray.add(Utility.createStandardSpacerControl());
		super.addToControlArray(controlArray);
	}
}
