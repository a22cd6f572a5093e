/*
 * Download callbacks: begin with a file name, integer progress, finish with the file and its MIME
 * type, error, or cancel.
 */
package de.fentaro.gwx5.interfaces;

import java.io.File;

public interface DownloadEventListener {
	
	public void onUpdate(int progress);
	
	public void onBegin(String fileName);
	
	public void onFinished(File file, String mimeType);
	
	public void onError(Exception e, String fileName);
	
	public void onCancel();
}
