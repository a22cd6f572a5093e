/*
 * Holds an immutable list entry made of a value, a display label, a nesting level and an active
 * flag; its string form is the value.
 */
package de.fentaro.gwx5.adapter.dialog;

public class ListItem {
    public final String value;
    public final String label;
    public final int level;
    public final boolean active;

    /**
     * Defaults to level 0 and active.
     */
    public ListItem(String aValue, String aLabel) {
        this(aValue, aLabel, 0, true);
    }

    public ListItem(String aValue, String aLabel, int aLevel, boolean aActive) {
        value = aValue;
        label = aLabel;
        level = aLevel;
        active = aActive;
    }

    @Override
    public String toString() {
        // Returns the value rather than the label, so code that prints the item shows the value.
        return getValue();
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    public int getLevel() {
        return level;
    }
}
