/*
 * Two-row list entry for a file, exposing its path, MIME type and file type as final fields while
 * only the icon and name reach the row.
 */
package de.fentaro.gwx5.adapter.control;

import android.graphics.drawable.Drawable;

public class FileLinkControl extends TwoRowsControl {
	public final String path;
	public final String mimeType;
	public final String fileType;
	
	public FileLinkControl(Drawable icon, String name, String path, String mimeType, String fileType, int type) {
		super(icon, name, "", "", -1, true, type);
		this.mimeType = mimeType;
		this.path = path;
		this.fileType = fileType;
	}
	
	public String getPath() {
		return path;
	}
	
	public String getMimeType() {
		return mimeType;
	}
}
