/*
 * Reports a fragment's load outcome: failure with an error code, or success with a request code.
 */
package de.fentaro.gwx5.interfaces;

import de.fentaro.gwx5.fragment.FragmentBase;

public interface OnLoadErrorListener {
	
	public void onLoadError(FragmentBase fragment, int errorCode);
	
	public void onLoadSuccess(FragmentBase fragment, int requestCode);
}
