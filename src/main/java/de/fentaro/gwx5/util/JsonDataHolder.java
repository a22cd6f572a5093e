/*
 * Pairs a Gguid with its keyword; the natural order compares keywords only, case-sensitively, and
 * a null keyword makes compareTo throw a NullPointerException.
 */
package de.fentaro.gwx5.util;

import de.fentaro.gwx5.core.entity.Gguid;

public class JsonDataHolder implements Comparable<JsonDataHolder> {

    private final Gguid gguid;

    private final String keyword;

    public JsonDataHolder(Gguid gguid, String keyword) {
        this.gguid=gguid;

        this.keyword=keyword;
    }

    public Gguid getGguid() {
        return gguid;
    }

    public String getKeyword() {
        return keyword;
    }

    @Override
    public int compareTo(JsonDataHolder jsonDataHolder) {
        return this.keyword.compareTo(jsonDataHolder.getKeyword());
    }
}
