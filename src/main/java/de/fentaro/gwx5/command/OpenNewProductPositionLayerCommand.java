/*
 * Opens a new, unanimated layer for creating an opportunity position under the given opportunity,
 * on whichever tab is active when the command runs. The work happens inside the browser event lock
 * taken by the base class.
 */
package de.fentaro.gwx5.command;

import android.content.Context;

import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.orm.entities.OpportunityORM;

public class OpenNewProductPositionLayerCommand extends CommandWithEventLock {
	
	private Context context;
	private final OpportunityORM parent;

	public OpenNewProductPositionLayerCommand(Controller controller,
			Context context, OpportunityORM parent) {
		super(controller);
		this.context = context;
		this.parent = parent;
	}

	@Override
	public void executePreventBrowserEvent() {
		// The tab controller is looked up at execution time rather than stored, so the layer opens
		// on the tab that is active when the command runs.
		TabController controller = XRMApplication.getAppNavigationController().getActiveTabController();
		LayerBuilder.aNewLayer(controller, context)
		.with(ObjectType.objectTypeOpportunityPosition)
		.with(FragmentFactory.newEntityDetails())
		.parent(parent)
		.name(FragmentFactory.newEntity())
		.build()
		.createWithoutAnimation().open();
	}

}
