/*
 * Holds one participant entry with its display texts, type, member count and calendar colours.
 * Equality and hashing use only the gguid, ignoring case, while sorting uses a weight first and
 * the main text second. Weight and access right are set through chaining methods that change this
 * instance and return it.
 */
package de.fentaro.gwx5.core.entity;

import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.widget.calendar.BlockView;

import java.io.Serializable;

public class ParticipantData implements Comparable<ParticipantData>, Serializable {

	private static final long serialVersionUID = 8768766079254724325L;

	public int getType() {
		return type;
	}

	private final String gguid;
	private final String name;
	private final String domainName;
	private final String subtext;
	private final int type;
	private final int members;
	private BlockView.AppointmentType colorType = null;
	private BlockView.AppointmentType initColorType = null;
	private Integer accessRight = -1;
	private Gguid gguidOfAddressRecord = null;

	public String getGguid() {
		return gguid;
	}

	public String getName() {
		return name;
	}

	public String getDomainName() {
		return domainName;
	}

	public String getMaintext() {
		return getMaintext(false);
	}

	/**
	 * When the domain is requested and present, the text is domain, backslash, name: domain D and
	 * name N give "D\N". Otherwise the text is just the name.
	 */
	public String getMaintext(boolean needToPrefixWithDomain) {
		String mainText;
		if (!needToPrefixWithDomain) {
			mainText = getName();
		} else {
			String domainName = getDomainName();
			if (domainName == null || !Utility.isNotEmpty(domainName)) {
				mainText = getName();
			} else {
				mainText = getDomainName() + "\\" + getName();
			}
		}
		return mainText;
	}

	public String getSubtext() {
		return subtext;
	}

	public int getMembers() {
		return members;
	}

	public ParticipantData(String id, String domainName, String name, String subtext, int participantType, int members, Gguid gguidOfAddressRecord) {
		this.gguid = id;
		this.domainName = domainName;
		this.name = name;
		this.subtext = subtext;
		this.type = participantType;
		this.members = members;
		this.gguidOfAddressRecord = gguidOfAddressRecord;
	}

	public BlockView.AppointmentType getColorType() {
		return colorType;
	}

	public void setColorType(BlockView.AppointmentType colorType) {
		this.colorType = colorType;
	}

	public BlockView.AppointmentType getInitColorType() {
		return initColorType;
	}

	public void setInitColorType(BlockView.AppointmentType initColorType) {
		this.initColorType = initColorType;
	}

	// for sorting only:
	private int weight = 1000;

	/**
	 * Lower weights sort first, so weights 10 and 1000 give a negative result. Equal weights fall
	 * back to the main text without the domain, compared ignoring case.
	 */
	@Override
	public int compareTo(ParticipantData another) {
		return this.weight != another.weight ? this.weight - another.weight : getMaintext().compareToIgnoreCase(another.getMaintext());
	}

	public ParticipantData withWeight(int weight) {
		this.weight = weight;
		return this;
	}

	@Override
	public boolean equals(Object participantData) {
		if (!(participantData instanceof ParticipantData)) {
			return false;
		}
		return this.getGguid().equalsIgnoreCase(((ParticipantData) participantData).getGguid());
	}

	/**
	 * Each character is lower-cased, so gguids that differ only in case, which equals treats as
	 * equal, get the same hash.
	 */
	@Override
	public int hashCode() {
		if (gguid == null) {
			return 0;
		}
		int hash = 0;
		for (int i = 0; i < gguid.length(); i++) {
			hash = 31 * hash + Character.toLowerCase(Character.toUpperCase(gguid.charAt(i)));
		}
		return hash;
	}

	/**
	 * Copies only the constructor values. Colour types, access right and weight start again at
	 * their defaults (null, -1 and 1000).
	 */
	public ParticipantData copy() {
		return new ParticipantData(this.gguid, this.domainName, this.name, this.subtext, this.type, this.members, this.gguidOfAddressRecord);
	}

	public Integer getAccessRight() {
		return accessRight;
	}

	public ParticipantData withAccessRight(Integer accessRight) {
		this.accessRight = accessRight;
		return this;
	}

	public void setAccessRight(Integer accessRight) {
		this.accessRight = accessRight;
	}

	public Gguid getGguidOfAddressRecord() {
		return gguidOfAddressRecord;
	}

}
