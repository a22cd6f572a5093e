/*
 * Describes questionnaire records: template, status, score, online link and insert/update audit
 * columns, with ACCOUNT_ID and GGUID as the field group. The constructor passes a fifth argument,
 * "surveyclient", to BaseDetailsEntity. The getters send detail lookups to the questionnaire
 * last-five, search and category entities.
 */
package de.fentaro.gwx5.provider.entity.details;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;

import java.util.Set;

public class Questionaire extends BaseDetailsEntity {
	
	// database fields
	public static final DatabaseField TEMPLATE = new DatabaseField("KEYWORDMASTERCOPY", "TEXT");
	/**
	 * Java names differ from column names here, for example STATUS maps to GWQSTATUS.
	 */
	public static final DatabaseField STATUS = new DatabaseField("GWQSTATUS", "TEXT");
	/**
	 * SCORE is the only INTEGER column; the timestamps that follow are stored as TEXT.
	 */
	public static final DatabaseField SCORE = new DatabaseField("QUESTIONAIRESCORE", "INTEGER");
	public static final DatabaseField ONLINE_LINK = new DatabaseField("GWONLINELINK", "TEXT");
	public static final DatabaseField INSERTTIMESTAMP = new DatabaseField("INSERTTIMESTAMP", "TEXT");
	public static final DatabaseField INSERTUSER = new DatabaseField("INSERTUSER", "TEXT");
	public static final DatabaseField UPDATETIMESTAMP = new DatabaseField("UPDATETIMESTAMP", "TEXT");
	public static final DatabaseField UPDATEUSER = new DatabaseField("UPDATEUSER", "TEXT");

	public Questionaire() {
		// No KEYWORD column is listed, and TEMPLATE takes its place after GGUID in the short field
		// list.
		super("gwquestionaire", false, new DatabaseField[] { DELETE_MARK, ACCOUNT_ID, GGUID, TEMPLATE, INSERTTIMESTAMP,
				INSERTUSER, UPDATETIMESTAMP, UPDATEUSER, STATUS, SCORE, ONLINE_LINK, ETAG }, new Set[] { newSet(new DatabaseField[] {
				ACCOUNT_ID, GGUID }) }, new DatabaseField[] { GGUID, TEMPLATE, STATUS, SCORE }, "surveyclient");
	}

	@Override
	public BaseLastFiveEntity getLastFiveForDetails() {
		return getEntities().questionaireLastFive;
	}

	@Override
	public BaseSearchEntity getSearchForDetails() {
		return getEntities().questionaireSearch;
	}

	@Override
	public BaseCategoryEntity getCategoryForDetails() {
		return getEntities().questionaireCategory;
	}
}
