/*
 * Groups a type's search field title, type permission, user sensitivity and primary link parents
 * in fields fixed at construction; the set is stored as passed, not copied.
 */
package de.fentaro.gwx5.core.entity;

import java.util.HashSet;

public class PreloadedDescription {
	public final Integer typePermission;
	public final Boolean userSensitivity;
	public final String searchFieldsTitle;
	public final HashSet<String> primaryLinkParents;

	public PreloadedDescription(String searchFieldsTitle,
			Integer typePermission, Boolean userSensitivity, HashSet<String> primaryLinkParents) {
		this.searchFieldsTitle = searchFieldsTitle;
		this.typePermission = typePermission;
		this.userSensitivity = userSensitivity;
		this.primaryLinkParents = primaryLinkParents;
	}

}
