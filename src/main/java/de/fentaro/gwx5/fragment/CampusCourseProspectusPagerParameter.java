/*
 * Immutable value that carries the parent and selected ids, the selected field name and the pager
 * page to open. The pager and both list pages read it.
 */
package de.fentaro.gwx5.fragment;

import de.fentaro.gwx5.core.entity.Gguid;

public class CampusCourseProspectusPagerParameter {

	public enum SelectedPage {
		STRUCTURE,
		EVENT
	}
	
	public final Gguid parentGguid;
	public final Gguid selectedGguid;
	public final String selectedFieldName;
	public final SelectedPage selectedPage;
	
	public CampusCourseProspectusPagerParameter(Gguid parentGguid, Gguid selectedGguid, SelectedPage selectedPage, String selectedFieldName ) {
		super();
		this.parentGguid = parentGguid;
		this.selectedGguid = selectedGguid;
		this.selectedPage = selectedPage;
		this.selectedFieldName = selectedFieldName;
		
	}	
	
}
