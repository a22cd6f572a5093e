/*
 * Describes opportunity position groups to the generic object-type machinery: label resources, a
 * form with a group name and a group selection field, and detail adapters for new and edit mode.
 * Before a save, beforeDoSave resets the stop flag and, when the adapter reports a new group,
 * inserts a group row through the content resolver and writes its id into the position's values. A
 * failed insert sets stopSavingProcess, which the caller reads through stopSavingProcess(). The
 * link helpers call ServerCalls to link or unlink a product with an opportunity, and
 * unlinkProductPosition walks a position subtree, unlinking only products that no other position
 * in the opportunity's tree still references.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Binder;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.adapter.typed.details.OpportunityPositionDetailsAdapter;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.productpositionlist.TreeNode;
import de.fentaro.gwx5.core.entity.productpositionlist.TreeNodeIteratorCommand;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.EditFragmentBuilderSyntax;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.separate.SaveException;
import de.fentaro.gwx5.orm.entities.OpportunityORM;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.OpportunityPosition;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;

public class OpportunityPositionGroupObjectType extends DependentObjectType {

	protected static final long serialVersionUID = 5157997234883406704L;
	
	/**
	 * Rebuilds the type from a parcel through the protected Parcel constructor.
	 */
	public static final Parcelable.Creator<OpportunityPositionGroupObjectType> CREATOR = new Creator<OpportunityPositionGroupObjectType>() {
		@Override
		public OpportunityPositionGroupObjectType createFromParcel(Parcel in) {
			return new OpportunityPositionGroupObjectType(in);
		}

		@Override
		public OpportunityPositionGroupObjectType[] newArray(int size) {
			return new OpportunityPositionGroupObjectType[size];
		}
	};

	/**
	 * Set when the save preparation fails; beforeDoSave clears it at its start, so a failure in
	 * one save does not block the next one.
	 */
	protected boolean stopSavingProcess = false;
	protected int saveErrorCode = 0;

	public OpportunityPositionGroupObjectType() {
		// The subclass calls this constructor too, so groups and single positions share the same
		// type identifier.
		super("GWOPPORTUNITYPOS");
	}

	protected OpportunityPositionGroupObjectType(Parcel in) {
		super(in);
	}

	@Override
	public int getNameResourceId() {
		return R.string.product_position_group;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.product_position_groups;
	}

	@Override
	public int getNewDetailsResourceId() {
		return R.string.new_product_position_group;
	}

	@Override
	public String getFragmentTitle(Cursor content) {
		// Groups keep their name in the PRODUCTNAME column (createNewGroup writes it there), so
		// the title comes from that column of the current cursor row.
		return CursorUtility.getString(content, OpportunityPosition.PRODUCTNAME.name);
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_product_position_group;
	}

	@Override
	public int getDeleteConfirmationMessageId() {
		return R.string.product_position_group_delete_question;
	}

	@Override
	public BaseDetailsEntity getDetailsEntity() {
		return entities.opportunityPosition;
	}

	@Override
	public EditFragmentBuilderSyntax createEditDetailsFragmentBuilder(Gguid gguid) {
		return FragmentFactory.opportunityPositionGroupEditDetails(gguid);
	}

	@Override
	public BaseDetailsAdapter createNewGwObjectAdapter(Context ctx, FormSchema formSchema) {
		// No gguid exists yet for a new object, so "KEY_NEW" is used as the key; new and edit mode
		// are both set so the fields start editable.
		BaseDetailsAdapter adapter = new OpportunityPositionDetailsAdapter(ctx, formSchema, "KEY_NEW", this);
		adapter.setNewMode(true);
		adapter.setEditMode(true);
		return adapter;
	}

	@Override
	public BaseDetailsAdapter createEditGwObjectAdapter(Context ctx, FormSchema formSchema, Gguid gguid) {
		BaseDetailsAdapter adapter = new OpportunityPositionDetailsAdapter(ctx, formSchema, gguid.idAsText, this);
		adapter.setEditMode(true);
		return adapter;
	}
	
	@Override
	public FormSchema createFormSchema(Context context) {
		// The group name field is bound to PRODUCTNAME, matching where createNewGroup stores it;
		// the selection field accepts custom values and starts with an empty list of possible
		// values.
		return new FormSchema(getFormSchemaKey(), 
			new ArrayList<FieldCategory>(Arrays.asList(
				new FieldCategory(R.string.cform_cat_opportunitypos_group_name, Arrays.asList(new Field(OpportunityPosition.PRODUCTNAME, 0, true, true).setTitle(context.getString(R.string.cform_cat_opportunitypos_group_name))), null),
				new FieldCategory(R.string.cform_cat_opportunitypos_group_select, Arrays.asList(new Field("GROUP_SELECTION", 22, true, true).setCustomValueAllowed(true).setPossibleValues(new ArrayList<ListItem>()).setTitle(context.getString(R.string.product_position_group))), null)
			))
		);
	}

	@Override
	public boolean stopSavingProcess(){
		return stopSavingProcess;
	}
	
	@Override
	public int getSaveErrorCode() {
		return saveErrorCode;
	}
	
	@Override
	public void beforeDoSave(BaseDetailsAdapter adapter, ContentResolver contentProvider, ContentValues contentValues){
		stopSavingProcess = false;
		try {
			// The cast expects an OpportunityPositionDetailsAdapter; any other adapter raises a
			// ClassCastException, which only the SaveException catch below does not cover.
			OpportunityPositionDetailsAdapter myadapter = (OpportunityPositionDetailsAdapter) adapter;
			if (myadapter.hasNewGroup()) {
				createNewGroup(myadapter, contentProvider, contentValues);
			}
		} catch (SaveException exc) {
			stopSavingProcess = true;
		}
	}
	
	/**
	 * The group row reuses the position's OPPORTUNITYGUID so it belongs to the same opportunity,
	 * and its POSITIONINGROUP is the tree root's current child count; with 3 existing top-level
	 * children the group gets position 3.
	 */
	private void createNewGroup(OpportunityPositionDetailsAdapter adapter, ContentResolver contentProvider, ContentValues contentValues) {
		OpportunityORM opportunity = adapter.getParentEntity();
		ContentValues groupValues = new ContentValues();
		groupValues.put(OpportunityPosition.OPPORTUNITYGUID.name, contentValues.getAsString(OpportunityPosition.OPPORTUNITYGUID.name));
		groupValues.put(OpportunityPosition.ISGROUP.name, true);
		groupValues.put(OpportunityPosition.POSITIONINGROUP.name, opportunity.getPositionTree().getChildCount());
		groupValues.put(OpportunityPosition.PRODUCTNAME.name, adapter.getNewGroupName());
		Uri newUri = contentProvider.insert(getContentUri(opportunity.getGguid()), groupValues);
		// A null URI, or one whose path starts with the error log's content path, is treated as a
		// failed insert and stops the save.
		if (newUri == null || newUri.getPath().startsWith(entities.errorLog.getContentUri().getPath())) {
			throw new SaveException();
		}
		// Mutates the caller's values in place: the new group's id, taken from the last URI
		// segment, becomes the position's GROUPGUID, so the position is saved into the new group.
		contentValues.put(OpportunityPosition.GROUPGUID.name, newUri.getLastPathSegment());
	}
	
	// Produkt nur unlinken wenn es nicht anderweitig noch von der Position abhängig ist
	protected boolean needUnlink(OpportunityPositionDetailsAdapter adapter, Gguid positionGguid, Gguid productGguid) {
		// Searches the whole opportunity tree; the subtree of the position itself is skipped so
		// its own products do not count, and the first other node with the same product clears the
		// flag and aborts the walk. With no such node the method returns true.
		TreeNode treeNode = adapter.getParentEntity().getPositionTree();
		// A mutable holder is needed because the anonymous command can only capture effectively
		// final locals.
		final AtomicBoolean need = new AtomicBoolean(true);
		TreeNodeIteratorCommand productSearchCommand = new TreeNodeIteratorCommand() {
			@Override
			protected void execute(TreeNode treeNode) {
				if (positionGguid.equals(treeNode.getGguid())){
					skipDescendants();
				} else if (productGguid.equals(treeNode.getProductGguid())){
					need.set(false);
					abort();
				}
			}
		};
		treeNode.executeOnAllDescendants(productSearchCommand);
		return need.get();
	}
	
	protected void linkProductAndOpportunity(Gguid opportunityGguid, Gguid productGguid) {
		linkProductAndOpportunity(opportunityGguid, productGguid, true);
	}
	
	protected void unlinkProductAndOpportunity(Gguid opportunityGguid, Gguid productGguid){
		linkProductAndOpportunity(opportunityGguid, productGguid, false);
	}
	
	/**
	 * Both directions build GwObject wrappers for opportunity and product and pass the calling
	 * process id from Binder; any exception is only logged, so a failed server call does not stop
	 * the surrounding save.
	 */
	private void linkProductAndOpportunity(Gguid opportunityGguid, Gguid productGguid, boolean link) {
		ServerCalls serverCalls = ServerCalls.getInstance();
		GwObject opportunity = new GwObject(opportunityGguid, ObjectType.objectTypeOpportunity);
		GwObject product  = new GwObject(productGguid, ObjectType.objectTypeProduct);
		try {
			if (link) {
				serverCalls.linkObjectsOnService(Binder.getCallingPid(), opportunity, product, null);
			} else {
				serverCalls.unlinkObjectsOnService(Binder.getCallingPid(), opportunity, product, null);
			}
		} catch (Exception ex) {
			XrmLogger.logger().e("", ex);
		}
	}
	
	public void unlinkProductPosition(final OpportunityPositionDetailsAdapter adapter, final Gguid gguid) {
		// Produkt Link entfernen
		ContentValues valuesOfPosition = adapter.getContentValues();

		// The opportunity id is read from the adapter's content values, so they must contain
		// OPPORTUNITYGUID.
		final Gguid opportunityGguid = new Gguid(valuesOfPosition.getAsString(OpportunityPosition.OPPORTUNITYGUID.name));

		// Only the subtree below the given position is visited, found by gguid in the parent's
		// position tree.
		TreeNode treeNode = adapter.getParentEntity().getPositionTree().findPosition(gguid);
		TreeNodeIteratorCommand unlinkPositionCommand = new TreeNodeIteratorCommand() {
			@Override
			protected void execute(TreeNode treeNode) {
				// Nodes without a product gguid carry nothing to unlink.
				if (!treeNode.getProductGguid().isNotNull()) {
					return;
				}
				// Each product is checked against the rest of the tree, so a product still used
				// outside this subtree stays linked.
				if (!needUnlink(adapter, gguid, treeNode.getProductGguid())) {
					return;
				}
				unlinkProductAndOpportunity(opportunityGguid, treeNode.getProductGguid());
			}
		};
		treeNode.executeOnAllDescendants(unlinkPositionCommand);
	}

}
