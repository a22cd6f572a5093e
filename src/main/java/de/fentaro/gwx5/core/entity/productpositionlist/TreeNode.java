/*
 * Models a position list as a tree built from a flat cursor of rows, in which each row names its
 * parent group by id. buildFrom attaches matching rows as children, sorts siblings and recurses,
 * and copies the root's parentObject to every node. Once built, the tree can be rendered into
 * controls, totalled, searched, counted or walked with a TreeNodeIteratorCommand.
 */
package de.fentaro.gwx5.core.entity.productpositionlist;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.core.adapter.XrmCursor;
import de.fentaro.gwx5.core.adapter.XrmCursorRow;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.interfaces.IResources;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.OpportunityPosition;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public abstract class TreeNode implements Comparable<TreeNode> {

	public enum MovePosition { BEFORE, INSIDE, AFTER };

	protected static final int ROOT_LEVEL = 0; 

	/**
	 * Shared field handed to every control built from this tree.
	 */
	protected static final Field POSITION = new Field("_BSPOSITION", 0, false, true);

	private final List<TreeNode> children = new ArrayList<TreeNode>();

	protected BaseEntityORM parentObject;

	protected Gguid gguid = Gguid.nullGguid;

	protected int positionInGroup;

	private TreeNode parent = null;

    protected final String defaultCurrencyNat;

    protected final IResources resources;

	public TreeNode(String defaultCurrencyNat, IResources resources) {

        this.defaultCurrencyNat = defaultCurrencyNat;
        this.resources = resources;
	}

	private Iterator<TreeNode> getChildrenIterator() {

		return children.iterator();
	}

	/**
	 * @return Whether this node of the tree has children.
	 */
	public boolean hasChild() {

		return !children.isEmpty();
	}

	protected void addChild(final TreeNode child) {

		child.parent = this;
		children.add(child);
	}

	public void delete() {

		parent.removeChild(this);
	}

	private void removeChild(TreeNode treeNode) {

		if (!children.contains(treeNode)) {

			throw new Defect();
		}

		children.remove(treeNode);
	}

	/**
	 * Each call walks the entire cursor to find its own children. So the cursor must be iterable
	 * again for every node, and the work grows with the number of nodes times the number of rows.
	 */
	protected void buildFrom(XrmCursor cursor, TreeNode parent) {

		this.parent = parent;

		for (XrmCursorRow row : cursor) {

			if (this.isChildOfThis(row)) {

				final TreeNode node;
				// Only the row's group flag decides between a group node and an item node. Either
				// kind may later gain children, since the recursion below covers every child.
				if (this.isGroup(row)) {

					node = new PositionGroupNode(defaultCurrencyNat, resources);
				} else {

					node = new PositionItemNode(defaultCurrencyNat, resources);
				}

				node.loadFromCursor(row);

				node.parentObject = parentObject;

				addChild(node);
			}
		}

		// Sorting must happen before recursion so that rendering and test text see siblings in
		// ascending in-group position.
		Collections.sort(children);

		for (TreeNode child : children) {

			child.buildFrom(cursor, this);
		}

	}

	protected void loadFromCursor(XrmCursorRow row) {

		positionInGroup = row.getInt(OpportunityPosition.POSITIONINGROUP.name);

		gguid = new Gguid(row.getString(ProviderEntity.GGUID.name));
	}

	private boolean isGroup(XrmCursorRow row) {

		return row.getBoolean(OpportunityPosition.ISGROUP.name);
	}

	private boolean isChildOfThis(XrmCursorRow row) {

		final Gguid groupGuid = Gguid.optionalGguid(row.getString(OpportunityPosition.GROUPGUID.name, ""));

		return groupGuid.equals(this.gguid);
	}

	/**
	 * Orders nodes by in-group position alone, so 1 comes before 3, and equal positions compare as
	 * equal.
	 */
	public int compareTo(TreeNode another) {

		return this.positionInGroup - another.positionInGroup;
	}

	/**
	 * Joins the children's texts with commas. A root holding group G with items a and b, followed
	 * by item c, gives "G(a,b),c sum".
	 */
	public String getTestText() {

		String result = "";
		boolean first = true;

		Iterator<TreeNode> iterator = getChildrenIterator();
		while (iterator.hasNext()) {

			TreeNode node = iterator.next();
			if (!first) {
				result += ",";
			}

			result += node.getTestText();
			first = false;
		}

		return result;
	}

	public void populate(List<Control> controls) {

		populate(controls, ROOT_LEVEL);
	}

	/**
	 * Children render one level deeper with type 0. The root is at level 0, so top-level positions
	 * render at level 1.
	 */
	protected void populate(List<Control> controls, int level) {

		Iterator<TreeNode> iterator = getChildrenIterator();
		while (iterator.hasNext()) {

			final TreeNode node = iterator.next();
			node.populate(controls, level + 1, 0);
		}
	}

	/**
	 * Per-node hook. This base version adds nothing, so only subclasses that override it produce
	 * controls.
	 */
	protected void populate(List<Control> controls, int level, int type) {
	}

	/**
	 * Adds up the children's totals, and a node with no children gives 0.0. Items count their
	 * price rounded to two decimals, so "1.005" counts as 1.01.
	 */
	protected Double calculateTotalSum() {

		Double result = 0.0d;

		Iterator<TreeNode> iterator = getChildrenIterator();
		while (iterator.hasNext()) {

			final TreeNode node = iterator.next();		
			result += node.calculateTotalSum();
		}

		return result;
	}

	public void move(TreeNode referenceNode, MovePosition where) {
	}

	public List<ListItem> getGroupHierarchy(Gguid currentGguid) {

		return getSubgroups(this, ROOT_LEVEL, currentGguid, true);
	}

	/**
	 * Lists group nodes depth-first with their nesting level. The group whose id equals
	 * currentGguid, and every group below it, is marked inactive; for A containing B containing C
	 * with B current, only A stays active. Item nodes and anything beneath them are skipped.
	 */
	private List<ListItem> getSubgroups(TreeNode parentNode, int level, Gguid currentGguid,
			boolean active) {

		List<ListItem> newList = new ArrayList<ListItem>();

		Iterator<TreeNode> iterator = parentNode.getChildrenIterator();
		while (iterator.hasNext()) {

			final TreeNode next = iterator.next();

			if (next instanceof PositionGroupNode) {

				boolean nextActive = !((PositionNode) next).gguid.equals(currentGguid) && active;

				newList.add(new ListItem(next.gguid.idAsText, ((PositionNode) next).title, level, nextActive));

				if (next.hasChild()) {

					newList.addAll(getSubgroups(next, level + 1, currentGguid, nextActive));
				}
			}
		}

		return newList;
	}

	public boolean hasPositionItem() {

		return hasPositionItem(this);
	}

	private boolean hasPositionItem(TreeNode node) {

		if (node instanceof PositionItemNode) {

			return true;
		}

		Iterator<TreeNode> iterator = node.getChildrenIterator();
		while (iterator.hasNext()) {

			final TreeNode next = iterator.next();

			if (hasPositionItem(next)) {

				return true;
			}
		}

		return false;
	}

	public String getCurrencyNat() {

		return getCurrencyNat(this);
	}

	/**
	 * Returns the currency code of the first item found depth-first, starting with the node
	 * itself. Returns null when the subtree holds no item.
	 */
	private String getCurrencyNat(TreeNode node) {

		if (node instanceof PositionItemNode) {

			return ((PositionItemNode) node).currency.currencyNat;
		}

		Iterator<TreeNode> iterator = node.getChildrenIterator();
		while (iterator.hasNext()) {

			final TreeNode next = iterator.next();

			if (getCurrencyNat(next) != null) {

				return getCurrencyNat(next);
			}
		}

		return null;
	}

	public int countDescendants() {

		return countDescendants(this);
	}

	/**
	 * Counts every node below the given one but not the node itself, so a root with one group
	 * holding two items gives 3.
	 */
	private int countDescendants(TreeNode node) {

		int counter = 0;

		counter += node.children.size();

		Iterator<TreeNode> iterator = node.getChildrenIterator();
		while (iterator.hasNext()) {

			final TreeNode next = iterator.next();

			counter += countDescendants(next);			
		}

		return counter;
	}

	public int getChildCount() {

		return children.size();
	}

	public Gguid getGguid() {

		return gguid;
	}

	/**
	 * Checks this node first, then searches each child's subtree in order, and returns null when
	 * no id matches.
	 */
	public TreeNode findPosition(Gguid gguid) {

		if (this.gguid.equals(gguid)) {

			return this;
		}

		Iterator<TreeNode> iterator = getChildrenIterator();
		while (iterator.hasNext()) {

			final TreeNode next = iterator.next();

			TreeNode child = next.findPosition(gguid);
			if (child != null) {

				return child;
			}
		}

		return null;
	}

	/**
	 * Visits nodes in pre-order, handing each one to the command through set before calling
	 * execute. An abort stops every later visit because each call checks it on entry.
	 * skipDescendants skips only the current subtree and is reset at once, so siblings are still
	 * visited.
	 */
	public void executeOnAllDescendants(TreeNodeIteratorCommand command) {

		if (command.isCancelled()) {

			return;
		}

		command.set(this);
		command.execute();

		if (command.isCancelledOnDescendants()) {

			command.restoreCancelledOnDescendants();
			return;
		}

		Iterator<TreeNode> iterator = getChildrenIterator();
		while (iterator.hasNext()) {

			final TreeNode next = iterator.next();

			next.executeOnAllDescendants(command);
		}
	}

	public boolean isPositionItem() {
		return false;
	}

    public boolean isGroupItem() {
        return false;
    }

    public Gguid getProductGguid() {
        return Gguid.nullGguid;
    }

}
