/*
 * Carries the two stop flags that TreeNode.executeOnAllDescendants reads during a walk; subclasses
 * raise them from execute. The abort flag is never reset, so an aborted command visits nothing
 * when reused.
 */
package de.fentaro.gwx5.core.entity.productpositionlist;

import de.fentaro.gwx5.command.ParametrizedCommand;

public abstract class TreeNodeIteratorCommand extends ParametrizedCommand<TreeNode> {

	private boolean cancelled = false;
	private boolean cancelledOnDescendants = false;

	protected void abort() {

		this.cancelled = true;
	}

	protected void skipDescendants() {

		this.cancelledOnDescendants = true;
	}

	boolean isCancelled() {

		return cancelled;
	}

	boolean isCancelledOnDescendants() {

		return cancelledOnDescendants;
	}

	void restoreCancelledOnDescendants() {

		this.cancelledOnDescendants = false;
	}
}
