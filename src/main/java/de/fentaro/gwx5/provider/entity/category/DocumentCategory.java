/*
 * Category views of the parent entity, cached in table document_category and loaded from
 * document/view.
 */
package de.fentaro.gwx5.provider.entity.category;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

public class DocumentCategory extends BaseCategoryEntity {
	public DocumentCategory(final BaseDetailsEntity parent) {
		super(parent, "document", "document/view");
	}
}
