/*
 * Holds one named request parameter and turns an array of them into a URL query string, with
 * optional encoding of the values; the constants are the parameter names the program uses.
 */
package de.fentaro.gwx5.provider;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class QueryParameter<T> {
    
    public static final String ENTRIES_PER_PAGE = "entries-per-page";
    public static final String TEAM_FILTER = "team-filter";
	public static final String TEAM_FILTER_POSTFIX_ZEROS = ",00000000000000000000000000000000";
	public static final String TEAM_FILTER_POSTFIX = TEAM_FILTER_POSTFIX_ZEROS + ";'PARTICIPANT'";
    public static final String ORDER_BY = "order-by";
    public static final String PAGE = "page";
    public static final String UPDATED_AFTER = "updated-after";
    public static final String INSERTED_AFTER = "inserted-after";
    public static final String LINKED_TO = "linked-to";
    public static final String LINKED_TO_TYPE = "linked-to-type";
    public static final String LINKED_TO_ATTRIBUTES = "linked-to-attributes";
    public static final String OBJECT_TYPES = "object-types";
    public static final String FIELDS = "fields";
    public static final String SEARCH = "search";
    public static final String MODULEGGUID = "modulegguid";
    public static final String BRICKGGUID = "brickgguid";
    public static final String EVENTGGUID = "eventgguid";
    public static final String INTERVAL_START = "interval-start";
    public static final String INTERVAL_END = "interval-end";


    private String name;
    private T value;

    public QueryParameter(String name, T value) {
        this.name = name;
        this.value = value;
    }

	/**
	 * Parameters with a null value are skipped. The first kept parameter starts the string with
	 * "?", and each later one is joined with "&". If the array is null or every value is null, the
	 * result is "". For example, page=2, search=null and order-by="a b" with enc "UTF-8" give
	 * "?page=2&order-by=a+b".
	 */
	public static String parse(QueryParameter[] queryParameters, String enc) {
		String ret = "";
		if (queryParameters != null) {
			boolean first = true;
			for (QueryParameter p : queryParameters) {
				if (p.value != null) {
					if (first) {
						first = false;
						ret = "?";
					} else {
						ret += "&";
					}
					try {
						// Only the value is URL-encoded; the name is inserted as given, and with a
						// null enc the value's toString is used raw.
						ret += p.name + "=" + (enc != null ? URLEncoder.encode(p.value.toString(), enc) : p.value);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
						ret += p.name + "=" + p.value;
					}
				}
			}
		}
		return ret;
	}
}
