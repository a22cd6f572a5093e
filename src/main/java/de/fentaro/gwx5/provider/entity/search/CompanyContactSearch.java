/*
 * Contact search stored in its own table, named after the parent table plus "_search_company",
 * with otherwise unchanged behaviour.
 */
package de.fentaro.gwx5.provider.entity.search;

import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

/**
 * Company Contact specific search routine
 */
public class CompanyContactSearch extends BaseSearchEntity {

    public CompanyContactSearch(BaseDetailsEntity parent) {
        super(parent, "_company");
    }

}
