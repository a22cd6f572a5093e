/*
 * Forwards each click on the view it is attached to into the settings fragment, which opens its
 * semester selection dialog.
 */
package de.fentaro.gwx5.fragment;

import android.view.View;

class SemesterSelectorClickListener implements View.OnClickListener
{
	final SettingsFragment settingsFragment;
	
	SemesterSelectorClickListener(SettingsFragment fragment)
	{
		this.settingsFragment = fragment;
	}
	
	@Override
	public void onClick(View v)
	{
		settingsFragment.showSemesterSelectorDialog();
	}
}
