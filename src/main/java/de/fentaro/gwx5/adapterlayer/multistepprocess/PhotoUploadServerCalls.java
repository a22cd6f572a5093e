/*
 * Uploads a picture file to the server as a document, names it and links it to a parent object.
 * createAndUploadImage reads the session's base path into a field and posts the file. It then
 * fetches the new document's ETag, sets the KEYWORD field to the title with that ETag, and returns
 * the object with a new ETag. The private helpers build URLs from that field, so they only work
 * after it has been set. Server, network and JSON failures are printed and become a null result or
 * a skipped link instead of an exception.
 */
package de.fentaro.gwx5.adapterlayer.multistepprocess;

import android.content.ContentResolver;

import com.google.inject.Inject;

import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.exceptions.NotLoggedInException;
import de.fentaro.gwx5.provider.exceptions.ServerException;
import de.fentaro.gwx5.util.ImplicitLinkingHelper;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.json.JSONException;
import de.fentaro.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;

public class PhotoUploadServerCalls {
	@Inject
	private Controller controller;
	@Inject
	protected ContentResolver contentResolver;
	
	private ServerCalls serverCalls;
	private String base_path;

	public PhotoUploadServerCalls () {
		serverCalls = ServerCalls.getInstance();
	}

	public GwObject createAndUploadImage(int pid, String title, String imagePath) {
		GwObject resultObject;
		try {
			base_path = serverCalls.getSession(pid).getBasePath();
			resultObject = uploadImageAsDocument(pid, imagePath);
			// upload failed (missing file or unsuccessful response)
			if (resultObject == null) {
				return null;
			}
			// The title update sends the current ETag, and the ETag is read again afterwards, so
			// the returned object carries the value read after the title change.
			String eTag = getETag(pid, resultObject.gguid);
			updateTitleOfDocument(pid, resultObject.gguid,  title, eTag);
			return resultObject.with(getETag(pid, resultObject.gguid));
		} catch (NotLoggedInException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (ServerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	private GwObject uploadImageAsDocument(int pid, String imagePath)  throws NotLoggedInException, ClientProtocolException, IOException, ServerException, JSONException {
		GwObject resultdata = null;
		// The file is posted to the document type's file endpoint; a missing file or an
		// unsuccessful status gives null instead of an exception.
		String url = base_path + "/type/document/file";
		File imageFile = new File(imagePath);
		XrmLogger.logger().d("IMAGE PATH: " + imagePath);
	    if(!imageFile.exists()) {
	    	XrmLogger.logger().e("file does not exists: " + imagePath);
	    } else {
			HttpResponse response = serverCalls.httpPostImageCall(pid,url, imageFile);
			if (!serverCalls.responseStatusSuccesfull(response)) {
			    XrmLogger.logger().e("response:" + response.getStatusLine().getStatusCode() + " , " + url);
	    	} else {
	    		// The parsed response is tagged with the document object type before it is
	    		// returned.
	    		resultdata = serverCalls.toResultObjectData(response).with(ObjectType.objectTypeDocument);
	    	}
	    }
		return resultdata;
	}

	private String getETag(int pid, Gguid resultGGUID) throws IllegalStateException, IOException, JSONException, ServerException {
		String url = base_path + "/type/document/" + resultGGUID.idAsText;
		HttpResponse response = serverCalls.httpGetCall(pid,url);
		JSONObject json = serverCalls.toJSONObject(response);
		JSONObject fields = json.getJSONObject("fields");
		// The ETag is read from the document's fields object under the key name held by
		// ProviderEntity.ETAG.
		return fields.getString(ProviderEntity.ETAG.name);
	}

	private void updateTitleOfDocument(int pid, Gguid resultGGUID, String imageName, String eTag) throws IllegalStateException, ServerException, IOException, JSONException {
		JSONObject jsonFields = new JSONObject();
		jsonFields.put("KEYWORD",imageName);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("fields", jsonFields);
		// Unlike the other URLs, this path is built without base_path and passed as is to
		// updateDataObject.
		String path = "document/" + resultGGUID.idAsText;
		serverCalls.updateDataObject(pid, path, jsonObject, eTag);
	}
	
	public void linkObjectsOnService(GwObject resultItem, GwObject parentItem) {
		// With no parent there is nothing to link, so the call does nothing; linking failures are
		// only printed.
		if (parentItem != null) {
			try {
				ImplicitLinkingHelper linkingHelper = new ImplicitLinkingHelper(controller, contentResolver);
				linkingHelper.createImplicitLink(resultItem, parentItem);

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (ServerException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
}
