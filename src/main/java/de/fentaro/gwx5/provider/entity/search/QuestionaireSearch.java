/*
 * Questionnaire search that keeps all inherited behaviour and uses the parent table name plus
 * "_search".
 */
package de.fentaro.gwx5.provider.entity.search;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

/**
 * Standard Questionaire search routine
 */
public class QuestionaireSearch extends BaseSearchEntity {

    public QuestionaireSearch(BaseDetailsEntity parent) {
        super(parent);
    }

}
