/*
 * Immutable value holder: six public final fields set once by the constructor, carrying four
 * strings and two GwObject references, with no behaviour beyond storing them.
 */
package de.fentaro.gwx5.util;

import de.fentaro.gwx5.core.entity.GwObject;

public class DossierItem {
	public final String name;
	public final String plusInfo;
	public final String sortDate;
	public final String fileType;
	public final GwObject linkItem1;
	public final GwObject linkItem2;

	public DossierItem(String name, String plusInfo, String sortDate, String fileType, GwObject linkItem1, GwObject linkItem2) {
		this.name = name;
		this.plusInfo = plusInfo;
		this.sortDate = sortDate;
		this.fileType = fileType;
		this.linkItem1 = linkItem1;
		this.linkItem2 = linkItem2;
	}
}
