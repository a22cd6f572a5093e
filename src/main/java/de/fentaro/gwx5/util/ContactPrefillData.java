/*
 * Immutable holder for a contact's id, display name and optional phone number; the two-argument
 * constructor leaves the phone number null.
 */
package de.fentaro.gwx5.util;

public class ContactPrefillData {

    public final String gguid;
    public final String visibleName;
    public final String phoneNumber;

    public ContactPrefillData(String gguid, String visibleName) {
        this(gguid, visibleName, null);
    }

    public ContactPrefillData(String gguid, String visibleName, String phoneNumber) {
        this.gguid = gguid;
        this.visibleName = visibleName;
        this.phoneNumber = phoneNumber;
    }
}
