/*
 * Describes how opportunity records are stored. Each static DatabaseField pairs a column name with
 * its SQL type, and the constructor merges these with columns not declared in this class into the
 * list passed to BaseDetailsEntity. Job, Task and Project override markNullDate, but this class
 * does not, so it sets no -1 marker for a missing START_DT. Its getters route detail views to the
 * opportunity last-five, search and category entities read from getEntities().
 */
package de.fentaro.gwx5.provider.entity.details;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;

import java.util.Set;

public class Opportunity extends BaseDetailsEntity{

	public static final DatabaseField OPPORTUNITYNUMBER = new DatabaseField("OPPORTUNITYNUMBER", "TEXT");
	public static final DatabaseField PERSONINCHARGE = new DatabaseField("PERSONINCHARGE", "TEXT");
	public static final DatabaseField ATTORNEYINFACT = new DatabaseField("ATTORNEYINFACT", "TEXT");
	public static final DatabaseField ACCOUNTGUID = new DatabaseField("ACCOUNTGUID", "TEXT");
	public static final DatabaseField ACCOUNTINFORMATION = new DatabaseField("ACCOUNTINFORMATION", "TEXT");
	public static final DatabaseField STATUS = new DatabaseField("STATUS", "TEXT");
	public static final DatabaseField DISTRIBUTIONPHASE = new DatabaseField("DISTRIBUTIONPHASE", "TEXT");
	public static final DatabaseField SOURCE = new DatabaseField("SOURCE", "TEXT");
	/**
	 * Probability, amounts and margin are declared TEXT, not numeric; PROBABILITYTYPE is the only
	 * INTEGER column declared in this class.
	 */
	public static final DatabaseField PROBABILITY = new DatabaseField("PROBABILITY", "TEXT");
	public static final DatabaseField PROBABILITYTYPE = new DatabaseField("PROBABILITYTYPE", "INTEGER");
	public static final DatabaseField OPPTOTALAMOUNT = new DatabaseField("OPPTOTALAMOUNT", "TEXT");
	public static final DatabaseField RELATIVEAMOUNT = new DatabaseField("RELATIVEAMOUNT", "TEXT");
	public static final DatabaseField PRODUCTPOSITIONDISPLAY = new DatabaseField("PRODUCTPOSITIONDISPLAY", "TEXT");
	/**
	 * Vendor links use three numbered slots. Each GUID column pairs with the information column
	 * that has the same suffix.
	 */
	public static final DatabaseField VENDORGUID = new DatabaseField("VENDORGUID", "TEXT");
	public static final DatabaseField VENDORGUID2 = new DatabaseField("VENDORGUID2", "TEXT");
	public static final DatabaseField VENDORGUID3 = new DatabaseField("VENDORGUID3", "TEXT");
	public static final DatabaseField VENDORINFORMATION = new DatabaseField("VENDORINFORMATION", "TEXT");
	public static final DatabaseField VENDORINFORMATION2 = new DatabaseField("VENDORINFORMATION2", "TEXT");
	public static final DatabaseField VENDORINFORMATION3 = new DatabaseField("VENDORINFORMATION3", "TEXT");
	public static final DatabaseField MARGINALRETURN = new DatabaseField("MARGINALRETURN", "TEXT");
	
	public Opportunity() {
		// The columns also include DELETE_MARK, ACCOUNT_ID, WRITABLE, GGUID, KEYWORD, CURRENCYNAT,
		// ETAG, START_DT, END_DT, NOTES2 and GWNOTESFORMAT, none declared here. The field group is
		// ACCOUNT_ID with GGUID. The short list is the same as Job's with PROBABILITY added.
		super("gwopportunity", false, new DatabaseField[] {
				DELETE_MARK,
				ACCOUNT_ID,
				WRITABLE,
				GGUID,
				KEYWORD,
				CURRENCYNAT,
				ETAG,
				OPPORTUNITYNUMBER,
				PERSONINCHARGE,
				ATTORNEYINFACT,
				ACCOUNTGUID,
				ACCOUNTINFORMATION,
				STATUS,
				DISTRIBUTIONPHASE,
				SOURCE,
				START_DT,
				END_DT,
				PROBABILITY,
				PROBABILITYTYPE,
				OPPTOTALAMOUNT,
				RELATIVEAMOUNT,
				PRODUCTPOSITIONDISPLAY,
				NOTES2,
				GWNOTESFORMAT,
				VENDORGUID,
				VENDORGUID2,
				VENDORGUID3,
				VENDORINFORMATION,
				VENDORINFORMATION2,
				VENDORINFORMATION3,
				MARGINALRETURN
		}, new Set[] {newSet(new DatabaseField[] {
				ACCOUNT_ID,
				GGUID
		})},new DatabaseField[] {
				GGUID,
				KEYWORD,
				START_DT,
				END_DT,
				PROBABILITY
		});
	}
	
	@Override
	public int getCockpitType() {
		// A fixed code, distinct from the 3, 4 and 6 returned by Task, Job and Phonecall.
		return 5;
	}
	
	@Override
	public BaseLastFiveEntity getLastFiveForDetails() {
		return getEntities().opportunityLastFive;
	}
	
	@Override
	public BaseSearchEntity getSearchForDetails() {
		return getEntities().opportunitySearch;
	}
	
	@Override
	public BaseCategoryEntity getCategoryForDetails() {
		return getEntities().opportunityCategory;
	}

}
