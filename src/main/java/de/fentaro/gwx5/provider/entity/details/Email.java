/*
 * Describes the email details entity over the "emailstore" table, with eight columns declared here
 * plus the inherited DELETE_MARK, ACCOUNT_ID and GGUID. Its field set pairs ACCOUNT_ID with GGUID
 * instead of SERVER_ID, and it overrides none of the last-five, search or category getters.
 */
package de.fentaro.gwx5.provider.entity.details;

import de.fentaro.gwx5.provider.entity.DatabaseField;

import java.util.Set;

public class Email extends BaseDetailsEntity {

	public static final DatabaseField SUBJECT = new DatabaseField("SUBJECT", "TEXT");
	public static final DatabaseField XFROM = new DatabaseField("XFROM", "TEXT");
	public static final DatabaseField XTO = new DatabaseField("XTO", "TEXT");
	/**
	 * SENDDATE is the only DATEINT column here; ATTACHCOUNT is INTEGER, while HASATTACHMENTS is
	 * TEXT.
	 */
	public static final DatabaseField SENDDATE = new DatabaseField("SENDDATE", "DATEINT");
	public static final DatabaseField BODY = new DatabaseField("BODY", "TEXT");
	public static final DatabaseField ATTACHCOUNT = new DatabaseField("ATTACHCOUNT", "INTEGER");
	public static final DatabaseField HASATTACHMENTS = new DatabaseField("HASATTACHMENTS", "TEXT");
	public static final DatabaseField ISFORMEMAIL = new DatabaseField("ISFORMEMAIL", "TEXT");

	public Email() {
		super("emailstore", //$NON-NLS-1$
				false,
				new DatabaseField[] { DELETE_MARK, ACCOUNT_ID, GGUID, SUBJECT, XFROM, XTO, SENDDATE, BODY, ATTACHCOUNT,
						HASATTACHMENTS, ISFORMEMAIL },
				new Set[] { newSet(new DatabaseField[] { ACCOUNT_ID, GGUID }) },
				new DatabaseField[] { GGUID, SUBJECT, XFROM, XTO, SENDDATE });
	}
}
