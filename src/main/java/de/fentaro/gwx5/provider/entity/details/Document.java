/*
 * Defines the document details entity over the "document" table. Nine column constants declared
 * here and inherited ones such as DELETE_MARK, SERVER_ID, ACCOUNT_ID, GGUID, KEYWORD, NOTES2,
 * GWNOTESFORMAT, FOREIGNEDITPERMISSION and ETAG go to the base constructor. The getters wire in
 * document-specific last-five, search and category entities from getEntities(), and
 * hasEditPermission returns false.
 */
package de.fentaro.gwx5.provider.entity.details;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.Set;

public class Document extends BaseDetailsEntity {

	public static final String OPEN_BUTTON = "Open_Button";

	public static final DatabaseField GWDOCUMENTSIZE = new DatabaseField("GWDOCUMENTSIZE", "INTEGER");
	public static final DatabaseField GWFILETYPE = new DatabaseField("GWFILETYPE", "TEXT");
	public static final DatabaseField EXTERNALLINK = new DatabaseField("EXTERNALLINK", "TEXT");
	public static final DatabaseField TYPE = new DatabaseField("TYPE", "TEXT");
	/**
	 * Contact uses INSERTTIMESTAMP and UPDATETIMESTAMP without declaring them, so they are also
	 * inherited. These declarations hide the inherited ones inside Document, so the column array
	 * below picks up these two.
	 */
	public static final DatabaseField INSERTTIMESTAMP = new DatabaseField("INSERTTIMESTAMP", "TEXT");
	public static final DatabaseField INSERTUSER = new DatabaseField("INSERTUSER", "TEXT");
	public static final DatabaseField UPDATETIMESTAMP = new DatabaseField("UPDATETIMESTAMP", "TEXT");
	public static final DatabaseField UPDATEUSER = new DatabaseField("UPDATEUSER", "TEXT");
	public static final DatabaseField NOTES = new DatabaseField("NOTES", "TEXT");

	public Document() {
		super("document", //$NON-NLS-1$
				false,
				new DatabaseField[] { DELETE_MARK, SERVER_ID, ACCOUNT_ID, GGUID, KEYWORD, GWDOCUMENTSIZE, GWFILETYPE, TYPE,
						EXTERNALLINK,
						INSERTTIMESTAMP, INSERTUSER, UPDATETIMESTAMP, UPDATEUSER, NOTES, NOTES2, GWNOTESFORMAT,
                        FOREIGNEDITPERMISSION, ETAG},
				new Set[] { newSet(new DatabaseField[] { SERVER_ID, GGUID }) },
				new DatabaseField[] { GGUID, KEYWORD, TYPE, GWFILETYPE, UPDATETIMESTAMP });
	}

	@Override
	public BaseLastFiveEntity getLastFiveForDetails() {
		return getEntities().documentLastFive;
	}

	@Override
	public BaseSearchEntity getSearchForDetails() {
		return getEntities().documentSearch;
	}

	@Override
	public BaseCategoryEntity getCategoryForDetails() {
		return getEntities().documentCategory;
	}

	/**
	 * Logs the inherited entityPermission value and then returns false, whatever that value is.
	 */
	@Override
	public boolean hasEditPermission() {

		XrmLogger.logger().i("document entityPermission: " + entityPermission);

		return false;
	}
}
