package de.fentaro.gwx5.util;

import de.fentaro.gwx5.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class IconMapBuilder {

    /**
     * Builds a new map on each call. It cannot be modified, so put throws
     * UnsupportedOperationException. Lookups are case-sensitive and use the uppercase type names
     * below.
     */
    public Map<String, Integer> getIconMap() {

        Map<String, Integer> tempMap = new HashMap<String, Integer>();

        tempMap.put("APPOINTMENT", R.drawable.objtype_appointment);
        tempMap.put("HOLIDAY", R.drawable.objtype_holiday);

        tempMap.put("ADDRESS", R.drawable.objtype_address);

        tempMap.put("DOCUMENT", R.drawable.objtype_document);

        tempMap.put("GWOPPORTUNITY", R.drawable.objtype_opportunity);

        tempMap.put("GWDISTRIBUTION", R.drawable.objtype_distribution);

        tempMap.put("PROJECT", R.drawable.objtype_project);
        tempMap.put("TASK", R.drawable.objtype_job);

        tempMap.put("EMAILSTORE", R.drawable.objtype_email);

        tempMap.put("GWCMCAMPAIGN", R.drawable.objtype_campaign);

        tempMap.put("GWPHONECALL", R.drawable.objtype_phonecall);

        tempMap.put("GWREPORT", R.drawable.objtype_report);

        tempMap.put("TODO", R.drawable.objtype_task);

        tempMap.put("BSPRODUCT", R.drawable.objtype_product);
        tempMap.put("BSPRODUCTGROUP", R.drawable.objtype_productgroup);
        tempMap.put("GWSLLEAD", R.drawable.objtype_sllead);
        tempMap.put("BSVOUCHER", R.drawable.objtype_voucher);
        // Shares the report icon with GWREPORT.
        tempMap.put("BESUCHSBERICHT", R.drawable.objtype_report);

        tempMap.put("GWQUESTIONAIRE", R.drawable.objtype_questionnaire);

        tempMap.put("PRODUCT", R.drawable.objtype_hv_product);
        tempMap.put("REPORTTEXT", R.drawable.objtype_hv_report_text);
        tempMap.put("TRANSACTION_VOLUME", R.drawable.objtype_hv_transaction_volume);
        tempMap.put("SHORTHANDTEXT", R.drawable.objtype_hv_shorthandtext);
        tempMap.put("RECEIPT", R.drawable.objtype_hv_receipt);

        return Collections.unmodifiableMap(tempMap);
    }

}
