/*
 * Callbacks for a selected dialog position and for reaching the participant maximum, with a remove
 * flag.
 */
package de.fentaro.gwx5.interfaces;

public interface ParticipantDialogAdapterListener {
	
	public void onDialogItemSelected(int position);
	
	public void onReachMaximumParticipants(boolean remove);
}
