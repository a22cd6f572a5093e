/*
 * Holds a contact's name parts and ten phone-number slots. It derives two values from them:
 * getText builds a display string from the name and company parts, skipping nulls.
 * getPreferredPhoneNumber walks the preference order in Contact.phoneNumberPreferenceOrder and
 * returns the first non-empty slot. It finds each slot through getMemberForFiled, which maps a
 * Contact field name to the matching phoneNumberN getter.
 */
package de.fentaro.gwx5.orm.entities;

import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.util.Utility;

/**
 * 
 * This entity is merely a container representing all the details of a contact.
 * 
 */
public class ContactORM extends BaseEntityORM {

	/**
	 * Name parts may be null, and getText handles each combination.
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

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getChristianName() {
		return christianName;
	}

	public void setChristianName(String christianName) {
		this.christianName = christianName;
	}

	public String getCompanyName() {
		return companyName;
	}

	public void setCompanyName(String companyName) {
		this.companyName = companyName;
	}

	public String getPhoneNumber1() {
		return phoneNumber1;
	}

	public void setPhoneNumber1(String phoneNumber1) {
		this.phoneNumber1 = phoneNumber1;
	}

	public String getPhoneNumber2() {
		return phoneNumber2;
	}

	public void setPhoneNumber2(String phoneNumber2) {
		this.phoneNumber2 = phoneNumber2;
	}

	public String getPhoneNumber3() {
		return phoneNumber3;
	}

	public void setPhoneNumber3(String phoneNumber3) {
		this.phoneNumber3 = phoneNumber3;
	}

	public String getPhoneNumber4() {
		return phoneNumber4;
	}

	public void setPhoneNumber4(String phoneNumber4) {
		this.phoneNumber4 = phoneNumber4;
	}

	public String getPhoneNumber5() {
		return phoneNumber5;
	}

	public void setPhoneNumber5(String phoneNumber5) {
		this.phoneNumber5 = phoneNumber5;
	}

	public String getPhoneNumber6() {
		return phoneNumber6;
	}

	public void setPhoneNumber6(String phoneNumber6) {
		this.phoneNumber6 = phoneNumber6;
	}

	public String getPhoneNumber7() {
		return phoneNumber7;
	}

	public void setPhoneNumber7(String phoneNumber7) {
		this.phoneNumber7 = phoneNumber7;
	}

	public String getPhoneNumber8() {
		return phoneNumber8;
	}

	public void setPhoneNumber8(String phoneNumber8) {
		this.phoneNumber8 = phoneNumber8;
	}

	public String getPhoneNumber9() {
		return phoneNumber9;
	}

	public void setPhoneNumber9(String phoneNumber9) {
		this.phoneNumber9 = phoneNumber9;
	}

	public String getPhoneNumber10() {
		return phoneNumber10;
	}

	public void setPhoneNumber10(String phoneNumber10) {
		this.phoneNumber10 = phoneNumber10;
	}

	/**
	 * Worked cases, with christianName A, name B and company C: all three give "A B, C"; A and C
	 * give "A, C"; only C gives "C"; only B gives " B", with a leading space, because the space is
	 * prepended to name whatever christianName is.
	 */
	public String getText() {
		// Ensure we have a valid text to display
		return (christianName != null ? christianName : "")
				+ (name != null ? " " + name : "")
				+ (companyName != null ? ((christianName == null && name == null) ? companyName
						: ", " + companyName)
						: "");
	}

	/**
	 * Returns the preferred phone number from all provided.
	 * 
	 * @return null if no preferred phone number, otherwise the phone number.
	 */
	public String getPreferredPhoneNumber() {
		String ret = null;
		// The preference list, not the slot numbering, decides the winner: if the list names slot
		// 3 before slot 1, a filled slot 3 wins even when slot 1 is also filled.
		for (final String phoneField : Contact.phoneNumberPreferenceOrder) {
			if (Utility.isNotEmpty(getMemberForFiled(phoneField))) {
				// Looks the slot up a second time rather than reusing the tested value. Both calls
				// read the same field, so they agree.
				ret = getMemberForFiled(phoneField);
				break;
			}
		}
		return ret;
	}

	private String getMemberForFiled(String phoneField) {
		// Matches by exact string equality against each PHONEFIELDSTRn name, and a name matching
		// none of the ten yields null.
		return phoneField.equals(Contact.PHONEFIELDSTR1.name) ? getPhoneNumber1()
				: phoneField.equals(Contact.PHONEFIELDSTR2.name) ? getPhoneNumber2()
						: phoneField.equals(Contact.PHONEFIELDSTR3.name) ? getPhoneNumber3()
								: phoneField.equals(Contact.PHONEFIELDSTR4.name) ? getPhoneNumber4()
										: phoneField.equals(Contact.PHONEFIELDSTR5.name) ? getPhoneNumber5()
												: phoneField.equals(Contact.PHONEFIELDSTR6.name) ? getPhoneNumber6()
														: phoneField.equals(Contact.PHONEFIELDSTR7.name) ? getPhoneNumber7()
																: phoneField.equals(Contact.PHONEFIELDSTR8.name) ? getPhoneNumber8()
																		: phoneField.equals(Contact.PHONEFIELDSTR9.name) ? getPhoneNumber9()
																				: phoneField.equals(Contact.PHONEFIELDSTR10.name) ? getPhoneNumber10()
																						: null;
	}
}
