/*
 * Document search that keeps all inherited behaviour and uses the parent table name plus
 * "_search".
 */
package de.fentaro.gwx5.provider.entity.search;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

/**
 * Standard Document search routine
 */
public class DocumentSearch extends BaseSearchEntity {

    public DocumentSearch(BaseDetailsEntity parent) {
        super(parent);
    }

}
