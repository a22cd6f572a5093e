/*
 * Bundles a chosen report, the dialog it came from, its name and the parent item it belongs to.
 */
package de.fentaro.gwx5.core.entity;

import de.fentaro.gwx5.fragment.dialog.flexible.FlexibleDialog;

public class ReportTemplate {
	public final GwObject selectedReport;
	public final FlexibleDialog<?> dialog;
	public final String name;
	public final GwObject parentItem;

	public ReportTemplate(GwObject selectedReport,
			FlexibleDialog<?> flexibleDialog, String name, GwObject parentItem) {
		this.selectedReport = selectedReport;
		this.dialog = flexibleDialog;
		this.name = name;
		this.parentItem = parentItem;
	}
	
	/**
	 * Joins the parent and report ids with a slash: parent id P and report id R give "P/R".
	 */
	public String getLinkGuid() {
		return parentItem.gguid.idAsText + "/" + selectedReport.gguid.idAsText;
	}

	@Override
	public String toString() {
		return "ReportTemplate [selectedReport=" + selectedReport + "]";
	}

}
