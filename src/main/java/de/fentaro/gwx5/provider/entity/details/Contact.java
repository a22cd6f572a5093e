/*
 * Describes the contact details entity over the "address" table and passes that layout to
 * BaseDetailsEntity in its constructor. Each public DatabaseField constant pairs a column name
 * with a storage type string. The constructor hands them over together with inherited columns such
 * as WRITABLE, DELETE_MARK, SERVER_ID, ETAG, GGUID and the two timestamps: one full column array,
 * a field set built from SERVER_ID and GGUID, and a shorter field array. The three overridden
 * getters link the entity to contact-specific last-five, search and category entities taken from
 * getEntities(), and getCockpitType reports the fixed value 2.
 */
package de.fentaro.gwx5.provider.entity.details;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;

import java.util.Set;

/**
 * All column knowledge sits in static constants, and no instance fields are declared, so a Contact
 * holds no state beyond what the base class keeps.
 */
public class Contact extends BaseDetailsEntity {

	/**
	 * The five IM slots follow the pattern used by every constant here: a column name identical to
	 * the constant's identifier, a type string, and two $NON-NLS markers that tell the Eclipse
	 * string externalizer to skip both literals. A new constant must also be added to the
	 * constructor's column array, or it is never passed to the base class.
	 */
	public static final DatabaseField IMFIELDSTR1 = new DatabaseField("IMFIELDSTR1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField IMFIELDSTR2 = new DatabaseField("IMFIELDSTR2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField IMFIELDSTR3 = new DatabaseField("IMFIELDSTR3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField IMFIELDSTR4 = new DatabaseField("IMFIELDSTR4", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField IMFIELDSTR5 = new DatabaseField("IMFIELDSTR5", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * ADDRESSCHECKDATE is stored as TEXT, while BIRTHDAY and FIRSTCONTACTDATE use DATEINT, so
	 * date-like columns here do not share one storage type; check the declared type before reading
	 * a value as a date integer.
	 */
	public static final DatabaseField ADDRESSCHECKDATE = new DatabaseField("ADDRESSCHECKDATE", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField ADDRESSLETTER = new DatabaseField("ADDRESSLETTER", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField ADDRESSTERM = new DatabaseField("ADDRESSTERM", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField ADRNUMBER = new DatabaseField("ADRNUMBER", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField BANKACCOUNTHOLDER = new DatabaseField("BANKACCOUNTHOLDER", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField BANKACCOUNTNR = new DatabaseField("BANKACCOUNTNR", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField BANKZIPNR = new DatabaseField("BANKZIPNR", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * One of only two DATEINT columns in this class, the other being FIRSTCONTACTDATE.
	 */
	public static final DatabaseField BIRTHDAY = new DatabaseField("BIRTHDAY", "DATEINT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField BIRTHDAYGREETINGS = new DatabaseField("BIRTHDAYGREETINGS", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * BLOCKED_EMAILS, CBADDRESS, FOREIGNEDITPERMISSION and FUNCTION are the only INTEGER columns
	 * declared here; every other constant is TEXT or DATEINT.
	 */
	public static final DatabaseField BLOCKED_EMAILS = new DatabaseField("BLOCKED_EMAILS", "INTEGER");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField CATEGORY = new DatabaseField("CATEGORY", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * CBADDRESS is the one INTEGER column in the CB group. CBFAX and CBPHONE come in three
	 * numbered TEXT variants each, and CBIM, CBMAIL and CBWEB are single TEXT columns.
	 */
	public static final DatabaseField CBADDRESS = new DatabaseField("CBADDRESS", "INTEGER");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField CBFAX1 = new DatabaseField("CBFAX1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField CBFAX2 = new DatabaseField("CBFAX2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField CBFAX3 = new DatabaseField("CBFAX3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField CBIM = new DatabaseField("CBIM", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField CBMAIL = new DatabaseField("CBMAIL", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField CBPHONE1 = new DatabaseField("CBPHONE1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField CBPHONE2 = new DatabaseField("CBPHONE2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField CBPHONE3 = new DatabaseField("CBPHONE3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField CBWEB = new DatabaseField("CBWEB", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField CHRISTIANNAME = new DatabaseField("CHRISTIANNAME", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField CHRISTMASGREETINGS = new DatabaseField("CHRISTMASGREETINGS", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField COMPNAME = new DatabaseField("COMPNAME", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField COMPNAME2 = new DatabaseField("COMPNAME2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Country has three numbered columns, as do street, suburb, town, zip and GWSTATE, while the
	 * POBOX, POBOXZIP and POTOWN groups further down stop at two.
	 */
	public static final DatabaseField COUNTRY1 = new DatabaseField("COUNTRY1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField COUNTRY2 = new DatabaseField("COUNTRY2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField COUNTRY3 = new DatabaseField("COUNTRY3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField DEPARTMENT = new DatabaseField("DEPARTMENT", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * There are five fax slots, matching the five IM and five mail slots, while phone has ten and
	 * web has six.
	 */
	public static final DatabaseField FAXFIELDSTR1 = new DatabaseField("FAXFIELDSTR1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField FAXFIELDSTR2 = new DatabaseField("FAXFIELDSTR2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField FAXFIELDSTR3 = new DatabaseField("FAXFIELDSTR3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField FAXFIELDSTR4 = new DatabaseField("FAXFIELDSTR4", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField FAXFIELDSTR5 = new DatabaseField("FAXFIELDSTR5", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField FINANCIALINSTITUTE = new DatabaseField("FINANCIALINSTITUTE", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField FIRSTCONTACT = new DatabaseField("FIRSTCONTACT", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField FIRSTCONTACTDATE = new DatabaseField("FIRSTCONTACTDATE", "DATEINT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField FOREIGNEDITPERMISSION = new DatabaseField("FOREIGNEDITPERMISSION", "INTEGER");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * FUNCTION is typed INTEGER and is one of the eleven fields repeated in the constructor's
	 * short field array.
	 */
	public static final DatabaseField FUNCTION = new DatabaseField("FUNCTION", "INTEGER");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWACCESSHELPDESKONLINE = new DatabaseField("GWACCESSHELPDESKONLINE", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWADDITIONALINFO1 = new DatabaseField("GWADDITIONALINFO1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWADDITIONALINFO2 = new DatabaseField("GWADDITIONALINFO2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWADDITIONALINFO3 = new DatabaseField("GWADDITIONALINFO3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWADDRESSFORMAT = new DatabaseField("GWADDRESSFORMAT", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWBRANCH = new DatabaseField("GWBRANCH", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWDEACTIVATED = new DatabaseField("GWDEACTIVATED", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWDUPLICATECHECK = new DatabaseField("GWDUPLICATECHECK", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField ISORGANISATION = new DatabaseField("ISORGANISATION", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField ITDANZAHLMA = new DatabaseField("ITDANZAHLMA", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWISCONTACT = new DatabaseField("GWISCONTACT", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWISEMPLOYEE = new DatabaseField("GWISEMPLOYEE", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWKEEPCONTACTSYNCHRON = new DatabaseField("GWKEEPCONTACTSYNCHRON", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWPERSONINCHARGE = new DatabaseField("GWPERSONINCHARGE", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * The three phonetic columns are plain TEXT, like NAME, CHRISTIANNAME and COMPNAME, and
	 * nothing in this class derives their values from those names.
	 */
	public static final DatabaseField GWPHONETIC_CHRISTIANNAME = new DatabaseField("GWPHONETIC_CHRISTIANNAME", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWPHONETIC_COMPNAME = new DatabaseField("GWPHONETIC_COMPNAME", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWPHONETIC_NAME = new DatabaseField("GWPHONETIC_NAME", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWSALESACTIVITYTYPEALLOWED = new DatabaseField("GWSALESACTIVITYTYPEALLOWED", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWSALESACTIVITYTYPEPREFERRED = new DatabaseField("GWSALESACTIVITYTYPEPREFERRED", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWSTATE1 = new DatabaseField("GWSTATE1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWSTATE2 = new DatabaseField("GWSTATE2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWSTATE3 = new DatabaseField("GWSTATE3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField GWSTYPE = new DatabaseField("GWSTYPE", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField HDBLOCKEDFORSUPPORT = new DatabaseField("HDBLOCKEDFORSUPPORT", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField INSERTUSER = new DatabaseField("INSERTUSER", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField INXMAIL_BOUNCES = new DatabaseField("INXMAIL_BOUNCES", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Mail slots run from 1 to 5 and are all TEXT.
	 */
	public static final DatabaseField MAILFIELDSTR1 = new DatabaseField("MAILFIELDSTR1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField MAILFIELDSTR2 = new DatabaseField("MAILFIELDSTR2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField MAILFIELDSTR3 = new DatabaseField("MAILFIELDSTR3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField MAILFIELDSTR4 = new DatabaseField("MAILFIELDSTR4", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField MAILFIELDSTR5 = new DatabaseField("MAILFIELDSTR5", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * NAME, CHRISTIANNAME, COMPNAME, COMPNAME2 and TOWN1 are the name and place columns that also
	 * appear in the constructor's short field array.
	 */
	public static final DatabaseField NAME = new DatabaseField("NAME", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField NOTES = new DatabaseField("NOTES", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField NOTES2 = new DatabaseField("NOTES2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField OWNERGUID = new DatabaseField("OWNERGUID", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField OWNERNAME = new DatabaseField("OWNERNAME", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField PAYMENT = new DatabaseField("PAYMENT", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * The ten phone slots are declared in numeric order 1 to 10, which differs from the order in
	 * phoneNumberPreferenceOrder.
	 */
	public static final DatabaseField PHONEFIELDSTR1 = new DatabaseField("PHONEFIELDSTR1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField PHONEFIELDSTR2 = new DatabaseField("PHONEFIELDSTR2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField PHONEFIELDSTR3 = new DatabaseField("PHONEFIELDSTR3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField PHONEFIELDSTR4 = new DatabaseField("PHONEFIELDSTR4", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField PHONEFIELDSTR5 = new DatabaseField("PHONEFIELDSTR5", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField PHONEFIELDSTR6 = new DatabaseField("PHONEFIELDSTR6", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField PHONEFIELDSTR7 = new DatabaseField("PHONEFIELDSTR7", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField PHONEFIELDSTR8 = new DatabaseField("PHONEFIELDSTR8", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField PHONEFIELDSTR9 = new DatabaseField("PHONEFIELDSTR9", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField PHONEFIELDSTR10 = new DatabaseField("PHONEFIELDSTR10", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Only two post box slots exist, against three for street, town and zip.
	 */
	public static final DatabaseField POBOX1 = new DatabaseField("POBOX1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField POBOX2 = new DatabaseField("POBOX2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField POBOXZIP1 = new DatabaseField("POBOXZIP1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField POBOXZIP2 = new DatabaseField("POBOXZIP2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField POTOWN1 = new DatabaseField("POTOWN1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField POTOWN2 = new DatabaseField("POTOWN2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField PRIMARYORGANISATION = new DatabaseField("PRIMARYORGANISATION", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField REBATE = new DatabaseField("REBATE", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField SHOWOWNTICKETS = new DatabaseField("SHOWOWNTICKETS", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField STREET1 = new DatabaseField("STREET1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField STREET2 = new DatabaseField("STREET2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField STREET3 = new DatabaseField("STREET3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField SUBURB1 = new DatabaseField("SUBURB1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField SUBURB2 = new DatabaseField("SUBURB2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField SUBURB3 = new DatabaseField("SUBURB3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField TITLE = new DatabaseField("TITLE", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField TOWN1 = new DatabaseField("TOWN1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField TOWN2 = new DatabaseField("TOWN2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField TOWN3 = new DatabaseField("TOWN3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Both turnover columns are TEXT, so this layout imposes no numeric type on them.
	 */
	public static final DatabaseField TURNOVER = new DatabaseField("TURNOVER", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField TURNOVEREURO = new DatabaseField("TURNOVEREURO", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField UPDATEUSER = new DatabaseField("UPDATEUSER", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	/**
	 * Web slots start at 0 rather than 1, giving six columns from WWWFIELDSTR0 to WWWFIELDSTR5;
	 * every other numbered slot group here starts at 1.
	 */
	public static final DatabaseField WWWFIELDSTR0 = new DatabaseField("WWWFIELDSTR0", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField WWWFIELDSTR1 = new DatabaseField("WWWFIELDSTR1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField WWWFIELDSTR2 = new DatabaseField("WWWFIELDSTR2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField WWWFIELDSTR3 = new DatabaseField("WWWFIELDSTR3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField WWWFIELDSTR4 = new DatabaseField("WWWFIELDSTR4", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField WWWFIELDSTR5 = new DatabaseField("WWWFIELDSTR5", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField ZIP1 = new DatabaseField("ZIP1", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField ZIP2 = new DatabaseField("ZIP2", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$
	public static final DatabaseField ZIP3 = new DatabaseField("ZIP3", "TEXT");//$NON-NLS-1$ //$NON-NLS-2$

	/**
	 * Holds column name strings taken from each constant's name field, not DatabaseField objects.
	 * The order is slot 4, 5, 2, 3, 1, then 6 through 10, so slot 4 comes first and slot 1 fifth.
	 * It must stay below the phone constants, because Java rejects a simple-name forward reference
	 * to a static field inside a static initializer.
	 */
	public static final String[] phoneNumberPreferenceOrder = { PHONEFIELDSTR4.name, PHONEFIELDSTR5.name, PHONEFIELDSTR2.name,
			PHONEFIELDSTR3.name, PHONEFIELDSTR1.name, PHONEFIELDSTR6.name,
			PHONEFIELDSTR7.name, PHONEFIELDSTR8.name, PHONEFIELDSTR9.name,
			PHONEFIELDSTR10.name };

	/**
	 * Returns the constant 2 for every contact. Document and Email in this package do not override
	 * it and keep whatever their supertype provides.
	 */
	@Override
	public int getCockpitType() {

		return 2;
	}

	/**
	 * Passes the whole layout in one super call. The column array starts with the inherited
	 * WRITABLE, DELETE_MARK, SERVER_ID and ETAG and also includes the inherited GGUID,
	 * INSERTTIMESTAMP, GWNOTESFORMAT and UPDATETIMESTAMP. Every constant declared above appears in
	 * it once. The set array is created raw as new Set[] because Java forbids creating arrays of a
	 * parameterized type; its single set comes from newSet with SERVER_ID and GGUID. All eleven
	 * fields of the last array, from GGUID through ETAG, also appear in the column array.
	 */
	public Contact() {
		// The table name is "address" rather than one derived from the class name; Document and
		// Email pass "document" and "emailstore" in the same position.
		super("address", //$NON-NLS-1$
				false,
				new DatabaseField[] { WRITABLE, DELETE_MARK, SERVER_ID, ETAG,
						ADDRESSCHECKDATE, ADDRESSLETTER, ADDRESSTERM,
						ADRNUMBER, BANKACCOUNTHOLDER, BANKACCOUNTNR,
						BANKZIPNR, BIRTHDAY, BIRTHDAYGREETINGS, BLOCKED_EMAILS,
						CATEGORY, CBADDRESS, CBFAX1, CBFAX2, CBFAX3, CBIM,
						CBMAIL, CBPHONE1, CBPHONE2, CBPHONE3, CBWEB,
						CHRISTIANNAME, CHRISTMASGREETINGS, COMPNAME, COMPNAME2,
						COUNTRY1, COUNTRY2, COUNTRY3, DEPARTMENT, FAXFIELDSTR1,
						FAXFIELDSTR2, FAXFIELDSTR3, FAXFIELDSTR4, FAXFIELDSTR5,
						FINANCIALINSTITUTE, FIRSTCONTACT, FIRSTCONTACTDATE,
						FOREIGNEDITPERMISSION, FUNCTION, GGUID,
						GWACCESSHELPDESKONLINE, GWADDRESSFORMAT,
						GWADDITIONALINFO1, GWADDITIONALINFO2,
						GWADDITIONALINFO3, GWBRANCH, GWDEACTIVATED,
						GWDUPLICATECHECK, GWISCONTACT, GWISEMPLOYEE,
						GWKEEPCONTACTSYNCHRON, GWPERSONINCHARGE,
						GWPHONETIC_CHRISTIANNAME, GWPHONETIC_COMPNAME,
						GWPHONETIC_NAME, GWSALESACTIVITYTYPEALLOWED,
						GWSALESACTIVITYTYPEPREFERRED, GWSTATE1, GWSTATE2,
						GWSTATE3, GWSTYPE, HDBLOCKEDFORSUPPORT, INSERTTIMESTAMP,
						INSERTUSER, INXMAIL_BOUNCES, ISORGANISATION,
						ITDANZAHLMA, MAILFIELDSTR1, MAILFIELDSTR2,
						MAILFIELDSTR3, MAILFIELDSTR4, MAILFIELDSTR5, NAME,
						NOTES, NOTES2, GWNOTESFORMAT, OWNERGUID, OWNERNAME,
						PAYMENT, PHONEFIELDSTR1, PHONEFIELDSTR2,
						PHONEFIELDSTR3, PHONEFIELDSTR4, PHONEFIELDSTR5,
						PHONEFIELDSTR6, PHONEFIELDSTR7, PHONEFIELDSTR8,
						PHONEFIELDSTR9, PHONEFIELDSTR10, POBOX1, POBOX2,
						POBOXZIP1, POBOXZIP2, POTOWN1, POTOWN2,
						PRIMARYORGANISATION, REBATE, SHOWOWNTICKETS, STREET1,
						STREET2, STREET3, SUBURB1, SUBURB2, SUBURB3, TITLE,
						TOWN1, TOWN2, TOWN3, TURNOVER, TURNOVEREURO,
						UPDATETIMESTAMP, UPDATEUSER, WWWFIELDSTR0,
						WWWFIELDSTR1, WWWFIELDSTR2, WWWFIELDSTR3, WWWFIELDSTR4,
						WWWFIELDSTR5, ZIP1, ZIP2, ZIP3, IMFIELDSTR1,
						IMFIELDSTR2, IMFIELDSTR3, IMFIELDSTR4, IMFIELDSTR5 },
				new Set[] { newSet(new DatabaseField[] { SERVER_ID, GGUID }) },
				new DatabaseField[] { GGUID, NAME, CHRISTIANNAME, COMPNAME, COMPNAME2, TOWN1,
				FUNCTION, FOREIGNEDITPERMISSION, GWISCONTACT, ADDRESSTERM,
				ETAG });
	}

	/**
	 * Each of the three getters returns a contact-specific member of the object from
	 * getEntities(), keeping the details entity paired with its own last-five, search and category
	 * entities. Document mirrors this with its document members, and Email overrides none of them.
	 */
	@Override
	public BaseLastFiveEntity getLastFiveForDetails() {
		return getEntities().contactLastFive;
	}

	@Override
	public BaseSearchEntity getSearchForDetails() {
		return getEntities().contactSearch;
	}

	@Override
	public BaseCategoryEntity getCategoryForDetails() {
		return getEntities().contactCategory;
	}
}
