/*
 * Exposes the base class's contact image calls through an entity with no database fields.
 * getInstance lazily creates one shared instance, and getContactImage wraps the fetched bitmap in
 * a Drawable. Every network create, read, update and delete override does nothing and returns null
 * or 0.
 */
package de.fentaro.gwx5.provider.entity;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;

import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.exceptions.ServerException;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Set;

import org.apache.http.client.ClientProtocolException;

public class HackEntity extends ProviderEntity {
	private static HackEntity instance;

	private static HashMap<String, String> userAdressGguidMap;


	public HackEntity() {
		super("hack_entity", false, new DatabaseField[]{},
				new Set[]{newSet()}
			);
		// The map is static, so each new HackEntity replaces the map seen by every instance.
		userAdressGguidMap = new HashMap<String, String>();
	}

	public static HackEntity getInstance (){
		// Created on the first call and reused afterwards; the public constructor still allows
		// further instances.
		if(instance == null){
			instance = new HackEntity();
		}
		return instance;
	}

	public Drawable getContactImage(Context context, String gguid, Handler handler) throws IOException, URISyntaxException, ServerException {
		Bitmap bitmap = getContactImageBitmap(context, gguid, handler);
		// A null bitmap from the base call yields null rather than an empty Drawable; the context
		// resources give the drawable the display density.
		if (bitmap == null) {
			return null;
		} else {
			return new BitmapDrawable(context.getResources(), bitmap);
		}
	}

	@Override
	public Bitmap getContactImageThumbnail(Context context, String gguid, Handler handler) throws IOException, URISyntaxException, ServerException {
		// These overrides forward unchanged to the base implementation.
		return super.getContactImageThumbnail(context, gguid, handler);
	}

	@Override
	public Bitmap getContactImageBitmap(Context context, String gguid, Handler handler) throws IOException, URISyntaxException, ServerException {
		return super.getContactImageBitmap(context, gguid, handler);
	}

	@Override
	public ServerCalls.ContactImageResponse updateContactImage(File imageFile, Gguid gguid, String etag) throws ClientProtocolException, ServerException, IOException {

		return super.updateContactImage(imageFile, gguid, etag);
	}

	@Override
	public Uri insertNet(Context context, Uri uri, ContentValues values) {

		// None of the network operations reach a server: inserts and queries return null, updates
		// and deletes report 0 rows.
		return null;
	}

	@Override
	public Cursor queryNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		return null;
	}

	@Override
	public int updateNet(Context context, Uri uri, ContentValues values, String selection, String[] selectionArgs) {

		return 0;
	}

	@Override
	public int deleteNet(Context context, Uri uri, String selection, String[] selectionArgs) {

		return 0;
	}

	@Override
	public Cursor queryListNet(Context context, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

}
