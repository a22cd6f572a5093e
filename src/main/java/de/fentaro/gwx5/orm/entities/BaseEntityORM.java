/*
 * Holds the identity and metadata shared by all ORM entities: object type, gguid, keyword, eTag
 * and an external access right. Object type and gguid can be set only once, and a second set
 * throws Defect. The protected helpers let subclasses raise Defect in the same way for invalid
 * values.
 */
package de.fentaro.gwx5.orm.entities;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;

public class BaseEntityORM {

	protected ObjectType objectType;
	protected Gguid gguid;
	protected String keyword;
	protected String eTag;
	protected int externalAccessRight;

	public void setObjectType(ObjectType objectType) {
		// Only a non-null value counts as set: setObjectType(null) followed by setObjectType(t)
		// succeeds, but setObjectType(t) twice throws, even with the same value.
		if (this.objectType != null) {
			throwAlreadySetException("objectType");
		}
		this.objectType = objectType;
	}

	public void setGguid(Gguid gguid) {
		if (this.gguid != null) {
			throwAlreadySetException("gguid");
		}
		this.gguid = gguid;
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}

	public ObjectType getObjectType() {
		return objectType;
	}

	public Gguid getGguid() {
		return gguid;
	}

	public String getKeyword() {
		return keyword;
	}

	public String geteTag() {
		return eTag;
	}

	public void seteTag(String eTag) {
		this.eTag = eTag;
	}

	/**
	 * Bundles gguid, object type and eTag into a GwObject, so all three should be set before
	 * linking.
	 */
	public GwObject convertToLinkItem() {
		return new GwObject(gguid, objectType, eTag);
	}

	protected void throwAlreadySetException(String attributeName) {
		throw new Defect("Attribute " + attributeName
				+ " is already set, and can not be modified!");
	}

	protected void throwInvalidException(String attributeName, Object value) {
		throw new Defect("Value " + value + " for attribute " + attributeName
				+ " is invalid!");
	}

	public void setExternalAccessRight(int i) {
		this.externalAccessRight = i;
	}

	/**
	 * The value is auto-boxed from a primitive int, so it is never null and is 0 until set.
	 */
	public Integer getExternalAccessRight() {
		return externalAccessRight;
	}
}
