/*
 * Builds contact ORM entities. Callers set a name, christian name, company and up to ten phone
 * numbers, then build writes them onto a fresh ContactORM tagged with the address object type.
 * Only the base gguid check applies, so every contact field may stay null.
 */
package de.fentaro.gwx5.orm.builders;

import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.orm.entities.ContactORM;

public class ContactBuilder extends BaseEntityBuilder<ContactORM> {
    /**
     * Each field starts null and is copied to the entity as it is, so a setter that is never
     * called leaves that entity field null.
     */
    private String name;
    private String christianName;
    private String companyName;
    private String phoneNumber1;
    private String phoneNumber2;
    private String phoneNumber3;
    private String phoneNumber4;
    private String phoneNumber5;
    private String phoneNumber6;
    private String phoneNumber7;
    private String phoneNumber8;
    private String phoneNumber9;
    private String phoneNumber10;



    public void setName(String name) {
        this.name = name;
    }

    public void setChristianName(String christianName) {
        this.christianName = christianName;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    /**
     * The ten phone slots are independent: setting slot 3 without slots 1 and 2 leaves those two
     * null on the entity.
     */
    public void setPhoneNumber1(String phoneNumber1) {
        this.phoneNumber1 = phoneNumber1;
    }

    public void setPhoneNumber2(String phoneNumber2) {
        this.phoneNumber2 = phoneNumber2;
    }

    public void setPhoneNumber3(String phoneNumber3) {
        this.phoneNumber3 = phoneNumber3;
    }

    public void setPhoneNumber4(String phoneNumber4) {
        this.phoneNumber4 = phoneNumber4;
    }

    public void setPhoneNumber5(String phoneNumber5) {
        this.phoneNumber5 = phoneNumber5;
    }

    public void setPhoneNumber6(String phoneNumber6) {
        this.phoneNumber6 = phoneNumber6;
    }

    public void setPhoneNumber7(String phoneNumber7) {
        this.phoneNumber7 = phoneNumber7;
    }

    public void setPhoneNumber8(String phoneNumber8) {
        this.phoneNumber8 = phoneNumber8;
    }

    public void setPhoneNumber9(String phoneNumber9) {
        this.phoneNumber9 = phoneNumber9;
    }

    public void setPhoneNumber10(String phoneNumber10) {
        this.phoneNumber10 = phoneNumber10;
    }

    @Override
    protected ObjectType getObjectType() {
        // Contacts carry the address object type; no separate contact type is used.
        return ObjectType.objectTypeAddress;
    }

    @Override
    protected void setSpecifics(ContactORM entity) {
        // Called by build after the shared fields are set. It writes the three name fields and
        // then all ten phone slots, with no null or empty checks.
        entity.setChristianName(christianName);
        entity.setCompanyName(companyName);
        entity.setName(name);
        entity.setPhoneNumber1(phoneNumber1);
        entity.setPhoneNumber2(phoneNumber2);
        entity.setPhoneNumber3(phoneNumber3);
        entity.setPhoneNumber4(phoneNumber4);
        entity.setPhoneNumber5(phoneNumber5);
        entity.setPhoneNumber6(phoneNumber6);
        entity.setPhoneNumber7(phoneNumber7);
        entity.setPhoneNumber8(phoneNumber8);
        entity.setPhoneNumber9(phoneNumber9);
        entity.setPhoneNumber10(phoneNumber10);
    }

    @Override
    protected ContactORM createNewEntity() {
        // build asks for a fresh instance each time, so one builder can produce several contacts
        // that share the values set so far.
        return new ContactORM();
    }

    /**
     * Nothing beyond the base gguid check is required, so a contact with every specific field null
     * still builds.
     */
    @Override
    protected void checkConcreteEntity(BaseEntityORM entity) {
        // nothing to check
    }
}
