/*
 * Callback that receives the what, obj, arg1, arg2 and data Bundle of each forwarded Message.
 */
package de.fentaro.gwx5.handler;

import android.os.Bundle;

public interface MessageHandlerCallback {
	
	public void onHandleMessage(int what, Object obj, int arg1, int arg2, Bundle bundle);
}
