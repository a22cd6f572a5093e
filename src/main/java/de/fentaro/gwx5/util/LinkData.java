/*
 * Immutable record of one pending link or unlink between two objects under a named link attribute.
 * LinkedContactHelper fills its queue with these records and reads them back when it sends the
 * queue to the server.
 */
package de.fentaro.gwx5.util;

import de.fentaro.gwx5.core.entity.GwObject;

public class LinkData {

    /**
     * A null item1 stands for the helper's contained object, which processLinks substitutes when
     * the queue is sent.
     */
    private final GwObject item1;
    private final GwObject item2;
    private final String linkAttribute;

    /**
     * true: the objects will be unlinked
     * false: the objects will be linked
     */
    private final boolean remove;

    public LinkData(GwObject item1, GwObject item2, String linkAttribute, boolean remove) {
        super();
        this.item1 = item1;
        this.item2 = item2;
        this.linkAttribute = linkAttribute;
        this.remove = remove;
    }

    public GwObject getItem1() {
        return item1;
    }

    public GwObject getItem2() {
        return item2;
    }

    public String getLinkAttribute() {
        return linkAttribute;
    }

    public boolean isRemove() {
        return remove;
    }
}
