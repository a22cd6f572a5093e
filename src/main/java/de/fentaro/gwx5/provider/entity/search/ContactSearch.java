/*
 * Contact search that keeps all inherited behaviour and uses the parent table name plus "_search".
 */
package de.fentaro.gwx5.provider.entity.search;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

/**
 * Standard Contact search routine
 */
public class ContactSearch extends BaseSearchEntity {

    public ContactSearch(BaseDetailsEntity parent) {
        super(parent);
    }

}
