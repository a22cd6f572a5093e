/*
 * Callbacks for the participant dialog: dismissal, or confirmation carrying the participant list,
 * the list and item positions and a new-item flag.
 */
package de.fentaro.gwx5.interfaces;

import de.fentaro.gwx5.core.entity.ParticipantData;

import java.util.ArrayList;

public interface ParticipantDialogFragmentListener {
	
	public void onDismissParticipantDialog();
	
	public void onOkParticipantDialog(ArrayList<ParticipantData> pData, int listPos, int itemPos,
	                                  boolean newItem);
}
