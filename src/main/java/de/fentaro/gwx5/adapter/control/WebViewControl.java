/*
 * A TitleValueControl created with the WEBVIEW data type, so its rows inflate list_item_webview.
 */
package de.fentaro.gwx5.adapter.control;

import de.fentaro.gwx5.adapter.control.Types.Data;
import de.fentaro.gwx5.field.Field;

public class WebViewControl extends TitleValueControl {

    public WebViewControl(int itemType, String title, String value, Field field) {
        super(Data.WEBVIEW, itemType, title, value, field);
    }



}
