/*
 * Describes voucher records with type, status, number, date, consignee, totals and notes. The
 * constructor hands BaseDetailsEntity the column list, a field group of ACCOUNT_ID and GGUID, and
 * a short list of GGUID, KEYWORD, CURRENCYNAT, TOTALNETTOAMOUNT and UPDATETIMESTAMP. It also
 * passes the extra argument "erpconnect". There is no markNullDate override, and the getters route
 * detail lookups to the voucher last-five, search and category entities.
 */
package de.fentaro.gwx5.provider.entity.details;

import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.category.BaseCategoryEntity;
import de.fentaro.gwx5.provider.entity.lastfive.BaseLastFiveEntity;
import de.fentaro.gwx5.provider.entity.search.BaseSearchEntity;

import java.util.Set;

public class Voucher extends BaseDetailsEntity {

    public static final DatabaseField VOUCHERTYPE = new DatabaseField("VOUCHERTYPE", "TEXT");
    public static final DatabaseField STATUS = new DatabaseField("STATUS", "TEXT");
    /**
     * BVRNUMBER and CONSIGNEE are INTEGER and VOUCHERDATE is DATEINT, while the three totals are
     * stored as TEXT.
     */
    public static final DatabaseField BVRNUMBER = new DatabaseField("BVRNUMBER", "INTEGER");
    public static final DatabaseField VOUCHERDATE = new DatabaseField("VOUCHERDATE", "DATEINT");
    public static final DatabaseField CONSIGNEE = new DatabaseField("CONSIGNEE", "INTEGER");
    public static final DatabaseField TOTALNETTOAMOUNT = new DatabaseField("TOTALNETTOAMOUNT", "TEXT");
    public static final DatabaseField TOTALDISCOUNT = new DatabaseField("TOTALDISCOUNT", "TEXT");
    public static final DatabaseField TOTALAMOUNT = new DatabaseField("TOTALAMOUNT", "TEXT");
    public static final DatabaseField NOTES = new DatabaseField("NOTES", "TEXT");
    /**
     * UPDATETIMESTAMP is declared in this class and appears in both the column list and the short
     * list.
     */
    public static final DatabaseField UPDATETIMESTAMP = new DatabaseField("UPDATETIMESTAMP", "TEXT");

    public Voucher() {
        // CURRENCYNAT, GWNOTESFORMAT, NOTES2 and ETAG are not declared in this class. WRITABLE and
        // FOREIGNEDITPERMISSION, which Task and Job list, are not part of these columns.
        super("bsvoucher", false,
                new DatabaseField[]{
                        DELETE_MARK,
                        ACCOUNT_ID,
                        GGUID,
                        CURRENCYNAT,
                        KEYWORD,
                        VOUCHERTYPE,
                        STATUS,
                        BVRNUMBER,
                        VOUCHERDATE,
                        CONSIGNEE,
                        TOTALNETTOAMOUNT,
                        TOTALDISCOUNT,
                        TOTALAMOUNT,
                        NOTES,
                        GWNOTESFORMAT,
                        NOTES2,
                        UPDATETIMESTAMP,
                        ETAG
                }, new Set[]{newSet(new DatabaseField[]{
                ACCOUNT_ID,
                GGUID
        })}, new DatabaseField[]{
                GGUID,
                KEYWORD,
                CURRENCYNAT,
                TOTALNETTOAMOUNT,
                UPDATETIMESTAMP
        }, "erpconnect");
    }

    @Override
    public BaseLastFiveEntity getLastFiveForDetails() {
        return getEntities().voucherLastFive;
    }

    @Override
    public BaseSearchEntity getSearchForDetails() {
        return getEntities().voucherSearch;
    }

    @Override
    public BaseCategoryEntity getCategoryForDetails() {
        return getEntities().voucherCategory;
    }

}
