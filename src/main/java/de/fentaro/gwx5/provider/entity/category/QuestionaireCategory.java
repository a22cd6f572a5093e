/*
 * Category views of the parent entity, cached in table questionaire_category and loaded from
 * gwquestionaire/view.
 */
package de.fentaro.gwx5.provider.entity.category;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

public class QuestionaireCategory extends BaseCategoryEntity {
	
	public QuestionaireCategory(final BaseDetailsEntity parent) {
		super(parent, "questionaire", "gwquestionaire/view");
	}
}
