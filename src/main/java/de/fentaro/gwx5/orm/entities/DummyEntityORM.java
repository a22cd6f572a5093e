package de.fentaro.gwx5.orm.entities;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;

/**
 * 
 * Placeholder entity that always carries the null gguid and cannot be linked.
 * 
 */
public class DummyEntityORM extends BaseEntityORM {

	/**
	 * The argument is ignored, so the gguid is always nullGguid and repeated calls never throw.
	 */
	@Override
	public void setGguid(Gguid gguid) {
		this.gguid = Gguid.nullGguid;
	}

	@Override
	public GwObject convertToLinkItem() {
		throw new Defect("Dummy entity is not linkable!");
	}
}
