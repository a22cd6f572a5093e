/*
 * immutable holder pairing a file with the MIME type string given for it.
 */
package de.fentaro.gwx5.core.entity;

import java.io.File;

public class FileWithMimeType
{
	public final File file; 
	public final String mimeType;
	
	public FileWithMimeType(File file, String mimeType) {
		this.file = file;
		this.mimeType = mimeType;
	}
}
