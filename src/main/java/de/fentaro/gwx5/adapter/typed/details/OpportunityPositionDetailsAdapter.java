/*
 * Drives the edit form for one position of an opportunity: reading extra state from the cursor,
 * building and locking controls, picking or clearing a product, and deleting the position. When a
 * price-related field changes, the whole position goes to a server calculation in an AsyncTask,
 * and the results are written back into the form. That calculation is started in three ways: by a
 * touch outside the focused row, before save, or by choosing a product. A product whose currency
 * differs from the parent's inherited currency adds an extra read-only price row. Instance fields
 * such as productGguid, hasProduct, hasCurrencyConflict, priceFromProductIndex and
 * recalculateBasedOnProductChange are shared by these paths. setFragment subscribes to the
 * activity's touch events and onDestroy unsubscribes.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.adapter.control.ButtonControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.ListControl;
import de.fentaro.gwx5.adapter.control.RedButtonControl;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TitleValueControl;
import de.fentaro.gwx5.adapter.control.TitleValueEditControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.CommandWithEventLock;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.OpportunityPositionGroupObjectType;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.fragment.contentloaders.ProductsContentLoader;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;
import de.fentaro.gwx5.fragment.separate.GwObjectFragment;
import de.fentaro.gwx5.notifier.ParametrizedNotifiable;
import de.fentaro.gwx5.notifier.ParametrizedNotifier;
import de.fentaro.gwx5.orm.builders.OpportunityPositionBuilder;
import de.fentaro.gwx5.orm.builders.ProductBuilder;
import de.fentaro.gwx5.orm.entities.OpportunityORM;
import de.fentaro.gwx5.orm.entities.OpportunityPositionORM;
import de.fentaro.gwx5.orm.entities.ProductORM;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.OpportunityPosition;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Details adapter für details form opportunitypositions.
 * 
 */
public class OpportunityPositionDetailsAdapter extends BaseDetailsAdapter
{
	/**
	 * Marker for priceFromProductIndex meaning no extra product-price row is currently inserted
	 * into controls.
	 */
	public static final int INVALID_DATA_INDEX = -1;
	/**
	 * Fields that trigger a server recalculation when changed. The same set decides which controls
	 * get a loader while it runs and which are enabled again afterwards. getValuesForField
	 * replaces their empty values with "0".
	 */
	private static Set<String> recalculateFieldNames = new
			HashSet<String>();
	/**
	 * Only the total price control gets the currency suffix, and only when it is a
	 * TitleValueControl.
	 */
	private static Set<String> fieldNamesWithCurrency = new HashSet<String>();
	/**
	 * Read from ISGROUP only when the cursor holds a value, otherwise false; written back
	 * unchanged by additionalContentValues.
	 */
	private boolean isGroup;
	/**
	 * Control whose change started the latest calculation; a retry recalculates from it and a
	 * cancel resets it to its previous value.
	 */
	private Control lastModifiedControl;
	/**
	 * Snapshot of the product fields taken before selecting or clearing a product, so cancelling
	 * the following calculation can restore them.
	 */
	private ProductORM lastProduct;
	static
	{
		populateRecalculateFieldNames();
		populateFieldNamesWithCurrency();

	}
	/**
	 * Product name edit control captured in getListItemInEditMode; its image button is the clear
	 * button while a product is linked and is removed when the product is cleared.
	 */
	private TitleValueEditControl productData;
	/**
	 * Index in controls where the read-only product-price row was inserted, or INVALID_DATA_INDEX
	 * when none exists.
	 */
	private int priceFromProductIndex = INVALID_DATA_INDEX;
	/**
	 * Currently linked product, nullGguid when none; saved via additionalContentValues and sent
	 * with each calculation.
	 */
	private Gguid productGguid = Gguid.nullGguid;
	/**
	 * Guid of this position, used for the delete URI, the group hierarchy and the entity sent for
	 * calculation.
	 */
	private Gguid gguid = Gguid.nullGguid;
	/**
	 * Makes product-derived fields read-only through disabledField and, on cancel, decides whether
	 * the clear button is shown again.
	 */
	private boolean hasProduct = false;
	/**
	 * Start from the cursor values and are replaced by each successful calculation result, then
	 * saved as they stand.
	 */
	private double marginalReturn = 0;
	private double marginalReturnRelative = 0;
	/**
	 * Set at the start of calculateFields so getDoubleValueForRecalculation can send this field's
	 * value from before the last change.
	 */
	private String changedFieldName;
	/**
	 * True while the selected product's currency differs from the inherited currency; then the
	 * price field stays editable.
	 */
	private boolean hasCurrencyConflict = false;
	private final OpportunityPositionGroupObjectType objectType;
	/**
	 * Product guid as first loaded from the cursor; later product selection does not touch it.
	 */
	private Gguid originalProductGguid = Gguid.nullGguid;

	/**
	 * Receives touch events from the activity after setFragment subscribes it, so leaving a row by
	 * tapping elsewhere can start a recalculation.
	 */
	private ParametrizedNotifiable<MotionEvent> touchHandler =
			new ParametrizedNotifiable<MotionEvent>()
	{
		@Override
		public void deliver(MotionEvent event)
		{
			onTouch(event);
		}

	};
	/**
	 * Currency value of the currency control when it was built; it sets the total price suffix and
	 * the currency of the empty product used when clearing.
	 */
	private String currencyNat;
	/**
	 * Set when a product is chosen so the calculation runs even if no calculation field changed;
	 * cleared on success or cancel. Atomic because doInBackground reads it on a worker thread.
	 */
	private AtomicBoolean recalculateBasedOnProductChange = new AtomicBoolean
			(false);

	/**
	 * objectType decides whether the product search button appears, supplies the delete texts and
	 * performs the unlink after a delete.
	 */
	public OpportunityPositionDetailsAdapter(Context context, FormSchema
			schema, String selectedGGUID, OpportunityPositionGroupObjectType
			objectType)
	{
		super(context, schema, selectedGGUID);
		this.objectType = objectType;
	}

	private static void populateRecalculateFieldNames()
	{
		recalculateFieldNames.add(OpportunityPosition.QUANTITY.name);
		recalculateFieldNames.add(OpportunityPosition.PRODUCTPRICE.name);
		recalculateFieldNames.add(OpportunityPosition.DISCOUNT.name);
		recalculateFieldNames.add(OpportunityPosition.DISCOUNTABSOLUT.name);
		recalculateFieldNames.add(OpportunityPosition.ADJUSTEDPRICE.name);
		recalculateFieldNames.add(OpportunityPosition.TOTALPRICE.name);

	}

	private static void populateFieldNamesWithCurrency()
	{
		fieldNamesWithCurrency.add(OpportunityPosition.TOTALPRICE.name);
	}

	/**
	 * The touch notifier is reached through the fragment's activity, so subscribing has to wait
	 * until the fragment is set.
	 */
	@Override
	public void setFragment(FragmentBase fragment)
	{
		super.setFragment(fragment);
		this.getOnTouchEventNotifier().subscribe(this.touchHandler);
	}

	/**
	 * Casting the activity means the hosting activity must be an XRMBrowser, otherwise a
	 * ClassCastException is thrown.
	 */
	private ParametrizedNotifier<MotionEvent> getOnTouchEventNotifier()
	{
		return ((XRMBrowser) this.fragment.getActivity()).onTouchEventNotifier;
	}

	@Override
	public OpportunityORM getParentEntity()
	{
		return (OpportunityORM) this.parentEntity;
	}

	/**
	 * Always passes null as convertView, so the base class is never handed a recycled row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return super.getView(position, null, parent);
	}

	/**
	 * Adds values that no form control holds: the linked product, the marginal returns from the
	 * last calculation, the parent opportunity guid and the group flag.
	 */
	@Override
	protected void additionalContentValues(ContentValues cv)
	{
		super.additionalContentValues(cv);
		cv.put(OpportunityPosition.PRODUCTGUID.name, this.productGguid
				.idAsText);
		cv.put(OpportunityPosition.MARGINALRETURN.name, this.marginalReturn);
		cv.put(OpportunityPosition.MARGINALRETURNRELATIVE.name, this
				.marginalReturnRelative);
		cv.put(OpportunityPosition.OPPORTUNITYGUID.name, this.parentEntity
				.getGguid().idAsText);
		cv.put(OpportunityPosition.ISGROUP.name, this.isGroup);
	}

	/**
	 * Add hier noch den GroupGguid zu.
	 */
	@Override
	public void putDataToContentValues(Control control, ContentValues cv,
									   boolean bChanged)
	{
		// A group choice is written separately only when the changed control is the
		// GROUP_SELECTION list; every other control takes the normal path.
		boolean mustInsertGroupSelection = bChanged && control.hasField
				("GROUP_SELECTION") && control
				instanceof ListControl;
		if (mustInsertGroupSelection)
		{
			insertGroupGguid(control, cv);
		}
		else
		{
			// In new mode each control written here puts the same Integer.MAX_VALUE into
			// POSITIONINGROUP, so the repeated puts leave one value.
			if (this.newMode)
			{
				cv.put(OpportunityPosition.POSITIONINGROUP.name, Integer
						.MAX_VALUE);
			}

			// Because && binds tighter than ||, a total price control is always passed on as
			// changed, and a currency control only in new mode.
			boolean mustInsertCurrency = this.newMode && control.hasField
					(OpportunityPosition.CURRENCYNAT) || control.hasField
					(OpportunityPosition.TOTALPRICE);
			super.putDataToContentValues(control, cv, mustInsertCurrency ||
					bChanged);
		}
	}

	/**
	 * A custom typed value is not a group guid, so nothing is written; hasNewGroup and
	 * getNewGroupName expose that text instead.
	 */
	protected void insertGroupGguid(Control control, ContentValues cv)
	{
		if (!((ListControl)control).isCustomValue())
		{
			cv.put(OpportunityPosition.GROUPGUID.name, control.getValue());
			cv.put(OpportunityPosition.POSITIONINGROUP.name, Integer
					.MAX_VALUE);
		}
	}

	/**
	 * Reads the cursor-backed state first and then lets the base class build the controls. In edit
	 * mode, and only when not new, it appends a spacer and delete button, then attaches the
	 * product search button and refreshes the list.
	 */
	@Override
	public synchronized void setData(Cursor cursor,
									 ArrayList<TwoRowsControl> controls)
	{
		storeProductGguid(cursor);
		storeMarginalReturns(cursor);
		storeOwnGguid(cursor);
		storeIsGroup(cursor);
		super.setData(cursor, controls);
		if (this.notNewButEditMode())
		{
			appendDeleteButton();
		}
		this.addSelectProductButton();
		notifyDataSetChanged();
	}

	/**
	 * An empty ISGROUP value leaves the flag as it was.
	 */
	private void storeIsGroup(Cursor cursor)
	{
		String value = CursorUtility.getString(cursor, OpportunityPosition
				.ISGROUP.name);
		if (Utility.isNotEmpty(value))
		{
			this.isGroup = CursorUtility.getBoolean(cursor, OpportunityPosition
					.ISGROUP.name);
		}
	}

	/**
	 * Only a non-empty product guid links a product; it also records originalProductGguid, so an
	 * empty value keeps nullGguid and hasProduct false.
	 */
	private void storeProductGguid(Cursor cursor)
	{
		String value = CursorUtility.getString(cursor, OpportunityPosition
				.PRODUCTGUID.name);
		if (Utility.isNotEmpty(value))
		{
			this.productGguid = new Gguid(CursorUtility.getString(cursor,
					OpportunityPosition.PRODUCTGUID.name));
			this.hasProduct = true;
			this.originalProductGguid = this.productGguid;
		}
	}

	/**
	 * Empty values keep the current numbers; non-numeric text makes Double.parseDouble throw
	 * NumberFormatException.
	 */
	private void storeMarginalReturns(Cursor cursor)
	{
		if (Utility.isNotEmpty(CursorUtility.getString(cursor,
				OpportunityPosition.MARGINALRETURN.name)))
		{
			this.marginalReturn = Double.parseDouble(CursorUtility
					.getString(cursor, OpportunityPosition.MARGINALRETURN.name));
		}
		if (Utility.isNotEmpty(CursorUtility.getString(cursor,
				OpportunityPosition.MARGINALRETURNRELATIVE.name)))
		{
			this.marginalReturnRelative = Double.parseDouble(CursorUtility
					.getString(cursor, OpportunityPosition
							.MARGINALRETURNRELATIVE.name));
		}
	}

	private boolean notNewButEditMode()
	{
		return !this.isNewMode() && this.isEditMode();
	}

	private void storeOwnGguid(Cursor cursor)
	{
		String value = CursorUtility.getString(cursor,
				OpportunityPosition.GGUID.name);
		if (Utility.isNotEmpty(value))
		{
			this.gguid = new Gguid(value);
		}
	}

	/**
	 * Only the plain opportunity position type gets the search button; other group object types
	 * show the product name without it.
	 */
	private void addSelectProductButton()
	{
		TitleControl productData =
				this.getTitleDataByFieldName
						(OpportunityPosition.PRODUCTNAME.name);
		if (this.objectType.equals(ObjectType.objectTypeOpportunityPosition))
		{
			productData.setImageButton(R.drawable.blue_search, this
					.createProductSelectCommand());
		}
	}

	/**
	 * The spacer and delete button are appended after all form controls, so they end up at the
	 * bottom of the list.
	 */
	private void appendDeleteButton()
	{
		this.controls.add(Utility.createStandardSpacerControl());
		this.controls.add(this.createDeleteButton());
	}

	/**
	 * The button label and confirm message come from objectType resources, and the confirm message
	 * means a click asks before the command runs.
	 */
	private ButtonControl createDeleteButton()
	{
		ButtonControl deleteButton = new RedButtonControl(this.mContext
				.getString(R.string.data_object_delete, this.mContext
				.getString(this.objectType.getNameResourceId())));
		deleteButton.setConfirmMessage(this.mContext.getString(this.objectType
				.getDeleteConfirmationMessageId()));
		deleteButton.setClickCommand(this.createDeletePositionCommand());
		return deleteButton;
	}

	/**
	 * Destroys the details loader before starting the delete, then hands over to deletePosition.
	 */
	private CommandWithEventLock createDeletePositionCommand()
	{
		return new CommandWithEventLock(this.controller)
		{
			@Override
			public void executePreventBrowserEvent()
			{
				OpportunityPositionDetailsAdapter.this.fragment.getLoaderManager()
						.destroyLoader(Constants.LOADER_ID_DETAILS);
				OpportunityPositionDetailsAdapter.this.deletePosition();
			}
		};
	}

	/**
	 * Darkens the screen with a delete loader on the calling thread, then runs the delete on a new
	 * thread that reports back to the fragment by message.
	 */
	public void deletePosition()
	{
		this.showDeleteLoader();
		this.createPositionDeleteThread().start();
	}

	private void showDeleteLoader()
	{
		this.setLoaderTextToDelete();
		this.fragment.setLoaderWithDarkenerOn(true);
	}

	private void setLoaderTextToDelete()
	{
		((GwObjectFragment)this.fragment).setLoaderText(this.mContext
				.getString(R.string.data_object_delete, this.mContext.getString
				(this.objectType.getNameResourceId())) + "...");
	}

	private void setLoaderToDefault()
	{
		((GwObjectFragment)this.fragment).setLoaderTextToDefault();
	}

	/**
	 * The delete, result handling and loader reset all run on this background thread, in that
	 * order.
	 */
	private Thread createPositionDeleteThread()
	{
		return new Thread()
		{
			@Override
			public void run()
			{
				int returnCode = deleteProductPosition();
				this.handleDeleteResult(returnCode);
				setLoaderToDefault();
			}

			private void handleDeleteResult(int returnCode)
			{
				// A return of 1 means exactly one row was deleted; any other count, including 0,
				// goes to the fragment as delete_error_code in the bundle.
				if (returnCode == 1)
				{
					this.unlinkProduct();
					((GwObjectFragment)fragment).sendMessageToFragment(
							Constants.TASK_ID_DELETE_SUCCESS, null);
				}
				else
				{
					Bundle bundle = new Bundle();
					bundle.putInt("delete_error_code", returnCode);
					((GwObjectFragment)fragment).sendMessageToFragment(
							Constants.TASK_ID_DELETE_ERROR, bundle);
				}
			}

			// Builds the URI from the position content URI under the parent opportunity with this
			// position's guid appended; the selection arguments are the guid and the ETag.
			private int deleteProductPosition()
			{
				return contentResolver.delete(Uri.withAppendedPath(Entities
								.getInstance().opportunityPosition
								.getContentUri(parentEntity.getGguid()),
						gguid.idAsText), OpportunityPosition.GGUID + "=?", new String[]
						{gguid.idAsText, getETag()});
			}

			// Clears the linked product, then passes this adapter and the position guid to
			// objectType.unlinkProductPosition.
			private void unlinkProduct()
			{
				productGguid = Gguid.nullGguid;
				objectType.unlinkProductPosition(OpportunityPositionDetailsAdapter
						.this, gguid);
			}
		};
	}

	/**
	 * Empty calculation fields become "0" so they display and calculate as numbers.
	 * GROUP_SELECTION takes the cursor's GROUPGUID so the list preselects the current group.
	 */
	@Override
	public ContentValues getValuesForField(Field field, Cursor cursor, String whereClause)
	{
		ContentValues cv = super.getValuesForField(field, cursor, whereClause);
		String fieldName = field.getFieldName();
		if (recalculateFieldNames.contains(field.getFieldName()) && Utility
				.isEmpty(cv.getAsString("value")))
		{
			cv.put("value", "0");
		}

		if (fieldName.equals("GROUP_SELECTION"))
		{
			cv.put("value", CursorUtility.getString
					(cursor, OpportunityPosition.GROUPGUID.name));
		}
		return cv;
	}

	/**
	 * Picks the special handling by field name; the last branch, the currency suffix, applies only
	 * to fields none of the earlier branches matched. The read-only check below runs for every
	 * field.
	 */
	@Override
	public Control getListItemInEditMode(int itemId, ContentValues cv, Field
			field)
	{
		Control data = super.getListItemInEditMode(itemId, cv, field);
		String fieldName = field.getFieldName();
		if (fieldName.equals(OpportunityPosition.CURRENCYNAT.name))
		{
			setSpecialsOnCurrencyField(data);
		}
		else
			if (fieldName.equals(OpportunityPosition.PRODUCTNAME.name))
			{
				// Keeps the product name control so product selection can swap its button later;
				// the clear button appears only when a product was loaded.
				this.productData = (TitleValueEditControl) data;
				if (this.hasProduct)
				{
					addXToProductData();
				}
			}
			else
				if (fieldName.equals("GROUP_SELECTION"))
				{
					// Replaces the control built by the base class with a list of the parent's
					// groups.
					data = createGroupSelectionData(itemId, cv, field);
				}
				else
					if (this.needAppendCurrencyToValue(data))
					{
						((TitleValueControl) data).setCurrency(this.currencyNat);
					}
		if (this.disabledField(fieldName))
		{
			data.setReadOnly(true);
		}
		return data;
	}

	private void addXToProductData()
	{
		productData.setImageButton(R.drawable.data_clear,
				this.createUnselectProductCommand());
	}

	/**
	 * The value is read after disableCurrencyIfNeed, so an inherited currency overrides the stored
	 * one.
	 */
	private void setSpecialsOnCurrencyField(Control data)
	{
		this.disableCurrencyIfNeed(data);
		this.currencyNat = data.getValue();
	}

	/**
	 * When the parent opportunity already has position items, their currency is forced onto the
	 * control and the control is locked.
	 */
	private void disableCurrencyIfNeed(Control data)
	{
		String currency = this.getInheritedCurrency();
		if (currency != null)
		{
			data.setValue(currency);
			data.setReadOnly(true);
		}
	}

	/**
	 * Null when the parent has no position items, which places no limit on the currency.
	 */
	private String getInheritedCurrency()
	{
		String currency = null;
		if(this.getParentEntity().hasPositionItem())
		{
			currency = this.getParentEntity().getPositionTree().getCurrencyNat();
		}
		return currency;
	}

	private Command createUnselectProductCommand()
	{
		return new Command()
		{
			@Override
			public void execute()
			{
				unselectProduct();
			}
		};
	}

	/**
	 * The current product fields are snapshotted before the dialog opens so a cancelled
	 * recalculation can restore them.
	 */
	private Command createProductSelectCommand()
	{
		return new CommandWithEventLock(this.controller)
		{
			@Override
			public void executePreventBrowserEvent()
			{
				storeLastProduct();
				showProductSelectDialog();
			}
		};
	}

	/**
	 * Builds a product from the current form values; an empty price becomes null through
	 * getDoubleValueFromData.
	 */
	private void storeLastProduct()
	{
		ProductBuilder productBuilder = new ProductBuilder();
		productBuilder.setGguid(this.productGguid);
		productBuilder.setNumber(this.getNoTitleDataByFieldName
				(OpportunityPosition.PRODUCTNUMBER.name).getValue());
		productBuilder.setKeyword(this.getNoTitleDataByFieldName(
				OpportunityPosition.PRODUCTNAME.name).getValue());
		productBuilder.setUnit(this.getNoTitleDataByFieldName(
				OpportunityPosition.QUANTITYUNIT.name).getValue());
		productBuilder.setPrice(this.getDoubleValueFromData(
				OpportunityPosition.PRODUCTPRICE.name));
		productBuilder.setCurrency(this.getNoTitleDataByFieldName(
				OpportunityPosition.CURRENCYNAT.name).getValue());
		productBuilder.setDescription(this.getNoTitleDataByFieldName(
				OpportunityPosition.PRODUCTDESCRIPTION.name).getValue());
		this.lastProduct = productBuilder.build();
	}

	private void showProductSelectDialog()
	{
		ListDialog dialog = this.createProductSelectDialog();
		dialog.show(this.fragment.getFragmentManager());
	}

	/**
	 * Searchable list that closes on selection; its content loader receives the select,
	 * product-not-found and connection-error callbacks.
	 */
	private ListDialog createProductSelectDialog()
	{
		ListDialog dialog = new ListDialog();
		dialog.setTitle(this.mContext.getString(R.string.products));
		dialog.addSearchBar();
		dialog.dismissOnSelect();
		dialog.setContentLoader(new ProductsContentLoader(this
				.createOnProductSelectCommand(), this
				.createOnProductNotExistsCommand(), this
				.createOnConnectionErrorCommand()));
		return dialog;
	}

	/**
	 * Possible values come from the parent's position tree hierarchy for this position's guid.
	 */
	private Control createGroupSelectionData(int itemId, ContentValues cv,
											 Field field)
	{
		ListControl data = new ListControl(itemId, field.getTitle(), cv
				.getAsString("value"), field);
		data.setPossibleValues(this.getGroupHierarchyForDisplay());
		return data;
	}

	private List<ListItem> getGroupHierarchyForDisplay()
	{
		return this.getParentEntity().getPositionTree().getGroupHierarchy(this.gguid);
	}

	/**
	 * A control without a field yields a null name, which the set does not contain, so no suffix
	 * is added.
	 */
	private boolean needAppendCurrencyToValue(Control data)
	{
		String fieldName = null;
		if (data.getField() != null)
		{
			fieldName = data.getField().getFieldName();
		}

		return fieldNamesWithCurrency.contains(fieldName) && data instanceof
				TitleValueControl;
	}

	/**
	 * Since && binds tighter than ||, the price is locked only without a currency conflict.
	 * Example: with a product and a conflict, PRODUCTPRICE gives false and stays editable while
	 * PRODUCTNAME gives true. Without a product every field gives false.
	 */
	private boolean disabledField(String fieldName)
	{
		return this.hasProduct && (fieldName.equals
				(OpportunityPosition.PRODUCTNAME.name) ||
				fieldName.equals(OpportunityPosition.PRODUCTNUMBER.name) ||
				fieldName.equals(OpportunityPosition.QUANTITYUNIT.name) ||
				fieldName.equals(OpportunityPosition.PRODUCTPRICE.name) &&
						!this.hasCurrencyConflict || fieldName.equals
				(OpportunityPosition.CURRENCYNAT.name));
	}

	/**
	 * Asynchronous command: it calls done() at once when nothing needs recalculating, otherwise it
	 * passes itself to calculateFields so the task completes it. A pending product change forces
	 * the calculation.
	 */
	private ParametrizedCommand<Control> createRecalculationCommand(Control
			data)
	{
		return new ParametrizedCommand<Control>(data)
		{
			{
				this.asynchron();
			}

			@Override
			protected void execute(Control data)
			{
				if (doNotNeedToRecalculateBasedOn(data) && !
						recalculateBasedOnProductChange.get())
				{
					this.done();
				}
				else
				{
					lastModifiedControl = data;
					calculateFields(data, this);
				}
			}
		};
	}

	/**
	 * True when there is no control, its field is not a calculation field, or its value has not
	 * changed since it got focus.
	 */
	private boolean doNotNeedToRecalculateBasedOn(Control data)
	{
		return data == null || !recalculateFieldNames.contains(data.getField()
				.getFieldName()) || !data.isChangedSinceGetFocus();
	}

	/**
	 * changedFieldName has to be set before buildEntityFromThis, which reads it to choose old
	 * versus current values.
	 */
	private void calculateFields(Control data, Command
			positionCalculationDoneCommand)
	{
		this.changedFieldName = data.getField().getFieldName();
		OpportunityPositionORM entity = this.buildEntityFromThis();
		AsyncTask<Object, Void, OpportunityPositionORM> calculationTask = this
				.createCalculationAsyncTask(positionCalculationDoneCommand);
		calculationTask.execute(data, entity);
	}

	/**
	 * The changed field goes into the entity with its old value, and its new value travels
	 * separately as the task parameter.
	 */
	private OpportunityPositionORM buildEntityFromThis()
	{
		OpportunityPositionBuilder builder = new OpportunityPositionBuilder();
		builder.setGguid(this.gguid);
		builder.setParentOpportunity((OpportunityORM)this.parentEntity);
		builder.setOpportunityGguid(this.parentEntity.getGguid());
		builder.setQuantity(this.getDoubleValueForRecalculation
				(OpportunityPosition.QUANTITY.name));
		builder.setProductPrice(this.getDoubleValueForRecalculation
				(OpportunityPosition.PRODUCTPRICE.name));
		builder.setDiscount(this.getDoubleValueForRecalculation
				(OpportunityPosition.DISCOUNT.name));
		builder.setDiscountAbsolute(this.getDoubleValueForRecalculation
				(OpportunityPosition.DISCOUNTABSOLUT.name));
		builder.setQuotedPrice(this.getDoubleValueForRecalculation
				(OpportunityPosition.ADJUSTEDPRICE.name));
		builder.setTotalPrice(this.getDoubleValueForRecalculation
				(OpportunityPosition.TOTALPRICE.name));
		builder.setProductGguid(this.productGguid);
		builder.setMarginalReturn(this.marginalReturn);
		builder.setMarginalReturnRelative(this.marginalReturnRelative);
		return builder.build();
	}

	/**
	 * Example: quantity edited from 2 to 5 gives an entity quantity of 2, while doInBackground
	 * sends 5 under QUANTITY.
	 */
	private Double getDoubleValueForRecalculation(String fieldName)
	{
		return fieldName.equalsIgnoreCase(this.changedFieldName) ? this
				.getOldDoubleValueFromData(fieldName) : this
				.getDoubleValueFromData(fieldName);
	}

	private Double getOldDoubleValueFromData(String fieldName)
	{
		String value = this.getNoTitleDataByFieldName(fieldName)
				.getValueBeforeLastChange();
		return this.convertToDouble(value);
	}

	private Double getDoubleValueFromData(String fieldName)
	{
		String value = this.getNoTitleDataByFieldName(fieldName).getValue();
		return this.convertToDouble(value);
	}

	/**
	 * Empty text gives null; non-numeric text throws NumberFormatException.
	 */
	private Double convertToDouble(String string)
	{
		return Utility.isNotEmpty(string) ? Double.valueOf(Double.parseDouble(string)) : null;
	}

	/**
	 * onPreExecute locks the calculation fields and shows their loaders on the UI thread, and
	 * doInBackground makes the server call. On a null result onPostExecute shows the failure
	 * dialog without calling done(), so the command stays pending until retry or cancel. Fields
	 * are enabled again in both cases.
	 */
	private AsyncTask<Object, Void, OpportunityPositionORM>
	createCalculationAsyncTask(final Command calculationDoneCommand)
	{
		return new AsyncTask<Object, Void, OpportunityPositionORM>()
		{
			@Override
			protected void onPreExecute()
			{
				disableCalculatedFields();
				notifyDataSetChanged();
			}

			@Override
			protected OpportunityPositionORM doInBackground(Object... params)
			{
				Control data = (Control) params[0];
				OpportunityPositionORM entity = (OpportunityPositionORM)
						params[1];
				// Empty or unparsable input is sent as 0; parse failures are only logged as a
				// warning.
				double controlData = 0;
				if (Utility.isNotEmpty(data.getValue()))
				{
					try
					{
						controlData = Double.parseDouble(data.getValue());
					}
					catch(NumberFormatException exception)
					{
						XrmLogger.logger().w("NumberFormatException " +
								exception
										.getMessage());
					}
				}
				String fieldName = data.getField().getFieldName();
				// The server expects the product price field under the name PRICE.
				if (fieldName.equalsIgnoreCase(
						OpportunityPosition.PRODUCTPRICE.name))
				{
					fieldName = "PRICE";
				}
				if (recalculateBasedOnProductChange.get())
				{
					entity.setQuantity(controlData + 1);
				}
				return ServerCalls.getInstance()
						.recalculateOpportunityPositionValues(fieldName, controlData, entity);
			}

			@Override
			protected void onPostExecute(OpportunityPositionORM result)
			{
				if (result == null)
				{
					showCalculationFailedDialog(calculationDoneCommand);
				}
				else
				{
					setDataFromEntity(result);
					recalculateBasedOnProductChange.set(false);
					calculationDoneCommand.done();
				}
				enableCalculatedFields();
				notifyDataSetChanged();
			}

		};
	}

	/**
	 * Each calculation control is made read-only and shows a loader with empty text while the
	 * request runs.
	 */
	private void disableCalculatedFields()
	{
		for (String fieldName : recalculateFieldNames)
		{
			Control calculationField = this.getNoTitleDataByFieldName
					(fieldName);
			calculationField.setReadOnly(true);
			calculationField.switchLoaderOn("");
		}
	}

	/**
	 * The dialog offers retry and cancel; retry keeps the original done command so a later success
	 * still completes it.
	 */
	private void showCalculationFailedDialog(Command calculationDoneCommand)
	{
		MessageDialog calculationFailedDialog = new MessageDialog();
		calculationFailedDialog.setTitle(this.mContext.getString(R.string
				.calculation_failed));
		calculationFailedDialog.setMessage(this.mContext.getString(R.string
				.calculation_failed) + "\n" + this.mContext.getString(R
				.string.would_you_retry));
		calculationFailedDialog.addXButtonToTop();
		calculationFailedDialog.addRetryButton(this
				.createRetryCalculationCommand(calculationDoneCommand));
		calculationFailedDialog.addCancelButton();
		calculationFailedDialog.setCancelCommand(this
				.createCancelCalculationCommand());
		calculationFailedDialog.show(this.fragment.getFragmentManager());
	}

	/**
	 * Retries from lastModifiedControl, which is the quantity control when a product change
	 * started the calculation.
	 */
	private CommandWithEventLock createRetryCalculationCommand(final Command
			calculationDoneCommand)
	{
		return new CommandWithEventLock(this.controller)
		{
			@Override
			public void executePreventBrowserEvent()
			{
				calculateFields(lastModifiedControl,
						calculationDoneCommand);
			}

		};
	}

	/**
	 * Resets the changed control and, for a product change, restores the snapshot product and the
	 * matching clear button. The pending command's done() is not called here.
	 */
	private CommandWithEventLock createCancelCalculationCommand()
	{
		return new CommandWithEventLock(this.controller)
		{
			@Override
			public void executePreventBrowserEvent()
			{
				lastModifiedControl.resetToLastValue();
				if (recalculateBasedOnProductChange.get())
				{
					fillProductRelatedData(lastProduct);
					if (hasProduct)
					{
						addXToProductData();
					}
					else
					{
						productData.removeButton();
					}
					recalculateBasedOnProductChange.set(false);
				}
				notifyDataSetChanged();
			}
		};
	}

	/**
	 * Values are turned into text with + "", so they appear in Java's default number format; the
	 * marginal returns are kept for saving.
	 */
	private void setDataFromEntity(OpportunityPositionORM result)
	{
		this.getNoTitleDataByFieldName(OpportunityPosition.QUANTITY.name)
				.setCalculatedValue(result.getQuantity() + "");
		this.getNoTitleDataByFieldName(OpportunityPosition.PRODUCTPRICE.name)
				.setCalculatedValue(result.getProductPrice() + "");
		this.getNoTitleDataByFieldName(OpportunityPosition.DISCOUNT.name)
				.setCalculatedValue(result.getDiscount() + "");
		this.getNoTitleDataByFieldName(OpportunityPosition.DISCOUNTABSOLUT.name)
				.setCalculatedValue(result.getDiscountAbsolute() + "");
		this.getNoTitleDataByFieldName(OpportunityPosition.ADJUSTEDPRICE.name)
				.setCalculatedValue(result.getQuotedPrice() + "");
		this.getNoTitleDataByFieldName(OpportunityPosition.TOTALPRICE.name)
				.setCalculatedValue(result.getTotalPrice() + "");
		this.marginalReturn = result.getMarginalReturn();
		this.marginalReturnRelative = result.getMarginalReturnRelative();
	}

	/**
	 * Read-only state is recomputed with disabledField, so product-derived fields stay locked
	 * after the loader goes away.
	 */
	public void enableCalculatedFields()
	{
		for (String fieldName : recalculateFieldNames)
		{
			Control calculationField = this.getNoTitleDataByFieldName
					(fieldName);
			calculationField.setReadOnly(this.disabledField(fieldName));
			calculationField.switchLoaderOff();
		}
	}

	/**
	 * Called by the product dialog's content loader when a product is picked; the clear button is
	 * added after the fields are filled.
	 */
	public ParametrizedCommand<ProductORM> createOnProductSelectCommand()
	{
		return new ParametrizedCommand<ProductORM>()
		{
			@Override
			public void execute(ProductORM data)
			{
				selectProduct(data);
				addXToProductData();
			}
		};
	}

	/**
	 * Only a product with a real guid is cached in productLastFive, so the empty product used for
	 * clearing is not. Setting the flag first lets the quantity-based recalculation run even
	 * though quantity did not change.
	 */
	private void selectProduct(ProductORM product)
	{
		if (product.getGguid().isNotNull())
		{
			Entities.getInstance().productLastFive
					.insertCacheWithSpecialRules(this.mContext, product
							.convertToJSONObject(), null, null, true, null);
		}
		this.fillProductRelatedData(product);
		this.recalculateBasedOnProductChange.set(true);
		this.createRecalculationCommand(this.getNoTitleDataByFieldName(
				OpportunityPosition.QUANTITY.name)).execute();
		this.notifyDataSetChanged();
	}

	/**
	 * Any previously inserted price row is removed before the currency check, so at most one such
	 * row exists at a time.
	 */
	public void fillProductRelatedData(ProductORM product)
	{
		this.storeProductGguid(product);
		this.preFillNotPriceRelatedDatas(product);
		this.removePriceFromProductData();
		if (this.doNotHaveCurrencyConflict(product))
		{
			this.hasCurrencyConflict = false;
			this.preFillPriceRelatedData(product);
		}
		else
		{
			this.hasCurrencyConflict = true;
			this.handleProductOpportunityCurrencyConflict(product);
		}
	}

	/**
	 * hasProduct compares against the Gguid.nullGguid instance, which is the instance
	 * unselectProduct puts on its empty product.
	 */
	private void storeProductGguid(ProductORM product)
	{
		this.productGguid = product.getGguid();
		this.hasProduct = this.productGguid != Gguid.nullGguid;
	}

	private void preFillNotPriceRelatedDatas(ProductORM product)
	{
		this.preFillData(OpportunityPosition.PRODUCTNAME.name, product
				.getName());
		this.preFillData(OpportunityPosition.PRODUCTNUMBER.name, product
				.getNumber());
		this.preFillData(OpportunityPosition.QUANTITYUNIT.name, product
				.getUnit());
		this.preFillData(OpportunityPosition.PRODUCTDESCRIPTION.name, product
				.getDescription());
	}

	private void preFillPriceRelatedData(ProductORM product)
	{
		this.preFillData(OpportunityPosition.CURRENCYNAT.name, product
				.getCurrency());
		this.preFillData(OpportunityPosition.PRODUCTPRICE.name, "" + product
				.getPrice());
	}

	/**
	 * A field missing from the form is skipped; read-only is recomputed, and a currency value is
	 * locked again to the inherited currency.
	 */
	private void preFillData(String fieldName, String data)
	{
		Control field = this.getNoTitleDataByFieldName(fieldName);
		if (field != null)
		{
			field.setValue(data);
			field.setReadOnly(this.disabledField(fieldName));
			if(fieldName.equals(OpportunityPosition.CURRENCYNAT.name))
			{
				this.disableCurrencyIfNeed(field);
			}
		}
	}

	/**
	 * The inserted row was created with the original price control's item type, so copying it back
	 * restores that control before the row is removed.
	 */
	private void removePriceFromProductData()
	{
		if (this.priceFromProductIndex != INVALID_DATA_INDEX)
		{
			Control priceFromProduct = this.controls
					.get(this.priceFromProductIndex);
			Control originalPrice = this
					.getNoTitleDataByFieldName(OpportunityPosition
							.PRODUCTPRICE.name);
			originalPrice.setItemType(priceFromProduct.getItemType());
			this.controls.remove(this.priceFromProductIndex);
			this.priceFromProductIndex = INVALID_DATA_INDEX;
		}
	}

	/**
	 * Clears the product by selecting an empty product that keeps the current currency and a price
	 * of 0, which also starts a recalculation.
	 */
	private void unselectProduct()
	{
		this.storeLastProduct();
		ProductORM noProduct = new ProductORM();
		noProduct.setGguid(Gguid.nullGguid);
		noProduct.setKeyword("");
		noProduct.setNumber("");
		noProduct.setUnit("");
		noProduct.setDescription("");
		noProduct.setCurrency(this.currencyNat);
		noProduct.setPrice(0.0);
		noProduct.setObjectType(ObjectType.objectTypeProduct);
		this.selectProduct(noProduct);
		productData.removeButton();
	}

	/**
	 * No conflict when nothing is inherited or the currencies are equal.
	 */
	private boolean doNotHaveCurrencyConflict(ProductORM product)
	{
		return this.getInheritedCurrency() == null || this
				.getInheritedCurrency().equals(product.getCurrency());
	}

	/**
	 * Inserts a read-only row with the product's price in its own currency just before the
	 * original price control. The original is given item type 3, made editable and reset to "0".
	 */
	private void handleProductOpportunityCurrencyConflict(ProductORM product)
	{
		Control originalPriceData = this
				.getNoTitleDataByFieldName(OpportunityPosition.PRODUCTPRICE
						.name);
		TitleValueEditControl productPrice = this
				.createPriceFromProductField(product, originalPriceData
						.getItemType());
		productPrice.setReadOnly(true);
		originalPriceData.setItemType(3);
		originalPriceData.setReadOnly(false);
		originalPriceData.setValue("0");
		this.priceFromProductIndex = this.controls.indexOf(originalPriceData);
		this.controls.add(this.priceFromProductIndex, productPrice);
	}

	/**
	 * The row's title and field name both use the price resource filled with the product currency;
	 * the value is the product price as text.
	 */
	private TitleValueEditControl
	createPriceFromProductField(ProductORM product, int itemType)
	{
		return new TitleValueEditControl(itemType, this.mContext.getString(
				R.string.cform_cat_opportunitypos_price_in, product
						.getCurrency()), "" + product.getPrice(), new Field(
				this.mContext.getString(
						R.string.cform_cat_opportunitypos_price_in, product
								.getCurrency()), 15, true, true));
	}

	/**
	 * Before saving, a calculation pending for the focused control is finished first.
	 */
	@Override
	public Command createBeforeSaveCommand()
	{
		return this.createRecalculationCommand();
	}

	/**
	 * Acts on Control.focusedControl and, unlike the control variant, ignores the product change
	 * flag.
	 */
	private Command createRecalculationCommand()
	{
		return new Command()
		{
			{
				this.asynchron();
			}

			@Override
			public void execute()
			{
				Control data = Control.focusedControl;
				if (doNotNeedToRecalculateBasedOn(data))
				{
					this.done();
				}
				else
				{
					lastModifiedControl = data;
					calculateFields(data, this);
				}
			}
		};
	}

	/**
	 * Shown by the product dialog's loader when the product list cannot be fetched.
	 */
	private Command createOnConnectionErrorCommand()
	{
		return new Command()
		{
			@Override
			public void execute()
			{
				MessageDialog connectionLostDialog = MessageDialog
						.createMessageOnlyDialog(mContext
												 .getString(R.string.connection_error_short),
								mContext.getString(R.string.connection_error));
				connectionLostDialog.show(fragment.getFragmentManager());
			}
		};
	}

	/**
	 * When the chosen product no longer exists, dismissing the message clears the product.
	 */
	private Command createOnProductNotExistsCommand()
	{
		return new Command()
		{
			@Override
			public void execute()
			{
				MessageDialog dialog = MessageDialog.createMessageOnlyDialog(
						mContext.getString(R.string.error),
						mContext.getString(R.string
								.error_data_record_no_longer_exists));
				dialog.setCancelCommand(createOnProductNotExistsCancelCommand());
				dialog.show(fragment.getFragmentManager());
			}
		};
	}

	private Command createOnProductNotExistsCancelCommand()
	{
		return new Command()
		{
			@Override
			public void execute()
			{
				unselectProduct();
			}
		};
	}

	/**
	 * A currency change updates the suffix of every currency-bearing value control with the
	 * bundle's "value" before the base handling runs.
	 */
	@Override
	public void controlChanged(Control changedControl, Bundle bundle)
	{
		if (changedControl.hasField(OpportunityPosition.CURRENCYNAT))
		{
			for (Control data : this.controls)
			{
				if (this.needAppendCurrencyToValue(data))
				{
					((TitleValueControl) data).setCurrency(bundle
							.getString("value"));
				}
			}
		}
		super.controlChanged(changedControl, bundle);
	}

	/**
	 * True only when the group list holds a custom typed value, which marks a group still to be
	 * created.
	 */
	public boolean hasNewGroup()
	{
		ListControl control = (ListControl) this
				.getNoTitleDataByFieldName("GROUP_SELECTION");
		return control != null ? control.isCustomValue() : false;
	}

	public String getNewGroupName()
	{
		ListControl control = (ListControl) this
				.getNoTitleDataByFieldName("GROUP_SELECTION");
		return control != null ? control.getValue() : null;
	}

	public Gguid getOriginalProductGguid()
	{
		return this.originalProductGguid;
	}

	/**
	 * The rect is empty when the focused row is not visible, so any touch then counts as outside.
	 * The command still ends at once when nothing needs recalculating.
	 */
	private void onTouch(MotionEvent event)
	{
		if (this.fragment != null && this.fragment.getView() != null)
		{
			Rect rect = this.getVisibleRectOfFocusedControl();
			if (this.touchOutsideOf(rect, event))
			{
				this.createRecalculationCommand().execute();
			}
		}
	}

	/**
	 * Rows carry their Control as tag, and the match with the focused control is by identity.
	 */
	private Rect getVisibleRectOfFocusedControl()
	{
		ListView list = (ListView) this.fragment.getView().findViewById(
				R.id.listDetails);
		Rect rect = new Rect();
		for (int i = 0; i < list.getChildCount(); i++)
		{
			if (list.getChildAt(i).getTag() == Control.focusedControl)
			{
				list.getChildAt(i).getGlobalVisibleRect(rect);
				break;
			}
		}
		return rect;
	}

	/**
	 * Raw screen coordinates match the global visible rect of the row.
	 */
	private boolean touchOutsideOf(Rect rect, MotionEvent event)
	{
		int x = (int) event.getRawX();
		int y = (int) event.getRawY();
		return !rect.contains(x, y);
	}

	/**
	 * Unsubscribes so the activity stops sending touch events to this adapter.
	 */
	@Override
	public void onDestroy()
	{
		this.getOnTouchEventNotifier().unsubscribe(this.touchHandler);
		super.onDestroy();
	}

	/**
	 * Access rights come from the parent entity rather than the position.
	 */
	@Override
	public Integer getExternalAccessForCurrentUser()
	{
		return this.parentEntity.getExternalAccessRight();
	}

}
