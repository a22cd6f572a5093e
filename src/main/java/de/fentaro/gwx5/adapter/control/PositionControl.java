/*
 * Base for rows that show positions under a parent entity. It holds the hierarchy depth, the
 * position's id and the parent. Subclasses render the row and call isClickable to decide whether
 * to attach createClickListener. A tap then runs a locked command that opens an edit layer for the
 * position, using the object type each subclass supplies through getOpportunityPositionObjectType.
 */
package de.fentaro.gwx5.adapter.control;

import android.view.View;

import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.orm.entities.OpportunityORM;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ServerCalls;

public abstract class PositionControl extends Control {
	
	protected ServerCalls serverCalls = ServerCalls.getInstance();
	
	/**
	 * Nesting depth of the position; subclasses show one indicator bar for each level above the
	 * first.
	 */
	protected int level;
	protected Gguid gguid;
	protected BaseEntityORM parentObject;
	private boolean hasExternalAccessForEdit = false;

	protected PositionControl(int dataType, int aLevel, Gguid gguid, BaseEntityORM parentObject) {
		super(dataType);
		level = aLevel;
		this.gguid = gguid;
		this.parentObject = parentObject;
	}
	
	@Override
	public boolean isClickable() {
		// All four conditions must hold: the server reports version 15.0.4 or newer, the parent is
		// an opportunity, the opportunity entity grants edit permission, and the parent's external
		// access right is at least 2048. A parent that is not an opportunity stops the check
		// before the permission calls.
		return serverVersionEnoughForProductPositions() && parentObject instanceof OpportunityORM && Entities.getInstance().opportunity.hasEditPermission() && parentObject.getExternalAccessRight() >= 2048;
	}

	private boolean serverVersionEnoughForProductPositions() {
		return this.serverCalls.isServerVersionAtLeast("15.0.4");
	}

	protected View.OnClickListener createClickListener() {
		return new CommandWrapperClickListener(createClickCommand());
	}

	private Command createClickCommand() {
		// The command is bound to this control's controller, and the event-lock wrapper is what
		// calls executePreventBrowserEvent. The parent type is checked again when the tap happens.
		return new CommandWithEventLock(this.controller) {
			@Override
			public void executePreventBrowserEvent() {
				if (PositionControl.this.parentObject instanceof OpportunityORM)
					PositionControl.this.openEditLayer();
			}
		};
	}

	private void openEditLayer() {
		TabController tabController = XRMApplication.getAppNavigationController().getActiveTabController();
		// The layer opens without animation in whichever tab is active at tap time, editing the
		// entity with this gguid under parentObject.
		LayerBuilder.aNewLayer(tabController, context)
			.with(getOpportunityPositionObjectType())
			.with(FragmentFactory.editEntityDetails(gguid))
			.parent(parentObject)
			.build()
			.createWithoutAnimation().open();
	}

	protected abstract ObjectType getOpportunityPositionObjectType();

	@Override
	public String getGguid() {
		return gguid.idAsText;
	}

	@Override
	public void detachView(View detachedView) {
	}
	
	public void setHasExternalAccessForEdit(boolean hasExternalAccess) {
		hasExternalAccessForEdit = hasExternalAccess;
		
	}

}
