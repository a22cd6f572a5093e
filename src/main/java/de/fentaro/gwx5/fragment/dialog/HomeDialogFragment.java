/*
 * Shows only the dialog_home layout and returns it in place of the base frame, so the base title
 * and button views are never set for this dialog.
 */
package de.fentaro.gwx5.fragment.dialog;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx5.R;

public class HomeDialogFragment extends DialogFragmentBase {
	
	public static HomeDialogFragment newInstance() {
		return new HomeDialogFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Called after the base onCreate, this replaces the base dialog theme.
		setStyle(STYLE_NO_TITLE, R.style.Theme_HomeDialog);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.dialog_home, container, false);
	}
}
