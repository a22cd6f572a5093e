/*
 * Integer codes shared by the list controls: field kinds, a row's position within a group, and the
 * data type of each control. Data also maps each data type to the layout resource its row
 * inflates. Several types share one layout; for example PERCENT_EDIT, DATE_EDIT, LIST_EDIT,
 * COLLEAGUE and USER_WITH_DOMAIN all use list_item_title_value.
 */
package de.fentaro.gwx5.adapter.control;

import de.fentaro.gwx5.R;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class Types {

    public static class Field {
        public final static int UNKNOWN = 0;
        public final static int SIMPLE = 1;
        public final static int ADDRESS = 2;
        public final static int EMAIL = 3;
        public final static int PHONE = 4;
        public final static int URL = 5;
    }

    /**
     * Position of a row within a visual group; TwoRowsEditControl.removeItem rewrites these when a
     * row in a group is removed.
     */
    public static class Item {
        public final static int NONE = 0;   // no item row
        public final static int ONE = 1;    // one and only
        public final static int TOP = 2;    // first of a group
        public final static int MIDDLE = 3; // center of a group
        public final static int BOTTOM = 4;
        public final static int ONE_RED = 5;
    }

    public static class Data {

        public final static int UNKNOWN             = 0;

        public final static int TITLE               = 1;
        public final static int TWO_ROWS            = 2;
        public final static int TITLE_VALUE         = 3;
        public final static int TITLE_VALUE_EDIT    = 4;
        public final static int SPACER              = 5;
        public final static int ADDRESS_ROW         = 6;
        public final static int ADDRESS_BUTTON_ROW  = 7;
        public final static int CHECKBOX            = 8;
        public final static int TWO_ROWS_EDIT       = 9;
        public final static int ADD_MORE_BUTTON     = 10;
        public final static int PHONECALL_ADDRESS   = 11;
        public final static int RADIO_GROUP         = 12;
        public final static int PROJECT_STATUS      = 13;
        public final static int TASK_STATUS_EDIT    = 14;
        public final static int PERCENT_EDIT        = 15;
        public final static int DATE_EDIT           = 16;
        public final static int LIST_EDIT           = 17;
        public final static int COMPANY_BUTTON      = 18;
        public final static int BUTTON              = 19;
        public final static int COLLEAGUE           = 20;
        public static final int WEBVIEW             = 21;
        public static final int PERCENT_SLIDER      = 22;
        public static final int POSITION            = 23;
        public static final int OPEN_QUESTIONNAIRE  = 24;
        public static final int PROJECT_STATUS_EDIT = 25;
        public static final int TITLE_VALUE_WITH_ARROW = 26;
        public static final int HV_SHORTHAND_TEXT_STATUS = 27;
        public static final int OPEN = 28;
        public static final int POSITION_GROUP = 29;
        public static final int POSITION_SUM = 30;
        public static final int DOUBLE_PERCENT_SLIDER=31;
        public static final int USER_WITH_DOMAIN = 32;
        public static final int OPEN_DOCUMENT_BUTTON = 33;

        /**
         * One more than the highest data type code, which is 33.
         */
        public final static int COUNT               = 34;


        /**
         * Built once in the static block and wrapped unmodifiable, so it cannot change after class
         * load.
         */
        private static final Map<Integer, Integer> LAYOUT;
        static {
            final Map<Integer, Integer> tmpMap = new HashMap<>();
            tmpMap.put(TITLE,                R.layout.list_item_title);
            tmpMap.put(TWO_ROWS,             R.layout.list_item_two_rows);
            tmpMap.put(TITLE_VALUE,          R.layout.list_item_title_value);
            tmpMap.put(TITLE_VALUE_WITH_ARROW,  R.layout.list_item_title_value_with_arrow);
            tmpMap.put(TITLE_VALUE_EDIT,     R.layout.list_item_title_value_edit);
            tmpMap.put(SPACER,               R.layout.list_item_spacer);
            tmpMap.put(ADDRESS_ROW,          R.layout.list_item_address_row);
            tmpMap.put(ADDRESS_BUTTON_ROW,   R.layout.list_item_address_button_row);
            tmpMap.put(CHECKBOX,             R.layout.list_item_checkbox);
            tmpMap.put(TWO_ROWS_EDIT,        R.layout.list_item_two_rows_edit);
            tmpMap.put(ADD_MORE_BUTTON,      R.layout.list_item_add_more_button);
            tmpMap.put(PHONECALL_ADDRESS,    R.layout.list_item_phoncall_address);
            tmpMap.put(RADIO_GROUP,          R.layout.list_item_radio_group);
            tmpMap.put(PROJECT_STATUS,       R.layout.list_item_projectstatus);
            tmpMap.put(PROJECT_STATUS_EDIT,  R.layout.list_item_projectstatus);
            tmpMap.put(HV_SHORTHAND_TEXT_STATUS,   R.layout.list_item_status);
            tmpMap.put(PERCENT_EDIT,         R.layout.list_item_title_value);
            tmpMap.put(DATE_EDIT,            R.layout.list_item_title_value);
            tmpMap.put(LIST_EDIT,            R.layout.list_item_title_value);
            tmpMap.put(COMPANY_BUTTON,       R.layout.list_item_jump_to_company_button);
            tmpMap.put(BUTTON,               R.layout.list_item_button);
            tmpMap.put(COLLEAGUE,            R.layout.list_item_title_value);
            tmpMap.put(USER_WITH_DOMAIN ,    R.layout.list_item_title_value);
            tmpMap.put(WEBVIEW,              R.layout.list_item_webview);
            tmpMap.put(PERCENT_SLIDER,       R.layout.list_item_probability_value);
            tmpMap.put(DOUBLE_PERCENT_SLIDER,R.layout.list_item_probability_value);
            tmpMap.put(POSITION,             R.layout.list_item_position);
            tmpMap.put(OPEN_QUESTIONNAIRE,   R.layout.list_item_open_object);
            tmpMap.put(OPEN,                 R.layout.list_item_open_object);
            tmpMap.put(POSITION_GROUP,       R.layout.list_item_position_group);
            tmpMap.put(POSITION_SUM,         R.layout.list_item_position_sum);
            tmpMap.put(OPEN_DOCUMENT_BUTTON, R.layout.list_item_open_document_button);


            LAYOUT = Collections.unmodifiableMap(tmpMap);
        }

        /**
         * The stored Integer is unboxed, so a code with no entry, such as UNKNOWN or
         * TASK_STATUS_EDIT, makes the unboxing throw NullPointerException.
         */
        public static int getLayoutFor(int dataType) {
            return LAYOUT.get(dataType);
        }

    }


}
