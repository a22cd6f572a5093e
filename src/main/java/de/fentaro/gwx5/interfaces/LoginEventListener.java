/*
 * Login callbacks: begin, text status updates, finish, an error message, or cancel.
 */
package de.fentaro.gwx5.interfaces;

public interface LoginEventListener {
	
	public void onUpdate(String message);
	
	public void onBegin();
	
	public void onFinished();
	
	public void onError(String message);
	
	public void onCancel();
}
