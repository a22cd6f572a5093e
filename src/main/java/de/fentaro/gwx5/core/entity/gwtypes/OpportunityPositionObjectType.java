/*
 * Handles single product positions of an opportunity, reusing the group type's group creation and
 * product-link helpers. Its form covers product, quantities, price with currency, discounts, a
 * read-only total, group selection and description, stored under a schema key with an "_item"
 * suffix. Before saving a new position, beforeDoSave copies the position's currency onto the
 * parent opportunity and aborts on failure before running the group handling. After a save,
 * additionalLinking links the position's product to the opportunity and, when editing, unlinks the
 * previous product if no other position still uses it.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.adapter.typed.details.OpportunityPositionDetailsAdapter;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.EditFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentBuilderSyntax;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.separate.SaveException;
import de.fentaro.gwx5.provider.entity.OpportunityPosition;
import de.fentaro.gwx5.provider.entity.details.Opportunity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Currency;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class OpportunityPositionObjectType extends OpportunityPositionGroupObjectType {

	private static final long serialVersionUID = -5671852091304492300L;

	public static final Parcelable.Creator<OpportunityPositionObjectType> CREATOR = new Creator<OpportunityPositionObjectType>() {
		@Override
		public OpportunityPositionObjectType createFromParcel(Parcel source) {
			return new OpportunityPositionObjectType(source);
		}

		@Override
		public OpportunityPositionObjectType[] newArray(int size) {
			return new OpportunityPositionObjectType[size];
		}
	};
	
	/**
	 * Used only by CREATOR to rebuild the type from a parcel.
	 */
	private OpportunityPositionObjectType(Parcel in) {
		super(in);
	}
	
	public OpportunityPositionObjectType() {
		super();
	}
	
	@Override
	public int getNameResourceId() {
		return R.string.product_position;
	}

    @Override
    public int getNamePluralResourceId() {
        return R.string.product_positions;
    }

	@Override
	public int getNewDetailsResourceId() {
		return R.string.new_product_position;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_product_position;
	}

	@Override
	public int getDeleteConfirmationMessageId() {
		return R.string.product_position_delete_question;
	}

	@Override
	public NewFragmentBuilderSyntax createNewDetailsFragmentBuilder() {
		return FragmentFactory.opportunityPositionNewDetails();
	}

	@Override
	public EditFragmentBuilderSyntax createEditDetailsFragmentBuilder(Gguid gguid) {
		return FragmentFactory.opportunityPositionEditDetails(gguid);
	}

	@Override
	public FormSchema createFormSchema(Context context) {
		// Quantity defaults to 1, must be non-negative and has 3 decimals; the amounts have 2
		// decimals; currency is mandatory, defaults to "EUR" and offers the list from
		// getAllCurrencies; the total is read-only.
		return new FormSchema(getFormSchemaKey(), 
			new ArrayList<FieldCategory>(Arrays.asList(
				new FieldCategory(R.string.cform_cat_opportunitypos_pruduct, Arrays.asList(new Field(OpportunityPosition.PRODUCTNAME, 0, true, true), new Field(OpportunityPosition.PRODUCTNUMBER, 0, true, true)), null),
				new FieldCategory(R.string.cform_cat_opportunitypos_quantities, Arrays.asList(new Field(OpportunityPosition.QUANTITY, 19, true, true).setDefaultValue("1").setNonNegative().setScale(3), new Field(OpportunityPosition.QUANTITYUNIT, 0, true, true)), null),
				new FieldCategory(R.string.cform_cat_opportunitypos_price, Arrays.asList(new Field(OpportunityPosition.PRODUCTPRICE, 15, true, true).setScale(2), new Field(OpportunityPosition.CURRENCYNAT, 14, true, true).setPossibleValues(getAllCurrencies()).setDefaultValue("EUR").setMandatory(true)), null),
				new FieldCategory(R.string.cform_cat_opportunitypos_discount, Arrays.asList(new Field(OpportunityPosition.ADJUSTEDPRICE, 15, true, true).setScale(2), new Field(OpportunityPosition.DISCOUNT, 23, true, true).setScale(2), new Field(OpportunityPosition.DISCOUNTABSOLUT, 15, true, true).setScale(2)), null),
				new FieldCategory(R.string.cform_cat_opportunitypos_total_sum, Arrays.asList(new Field(OpportunityPosition.TOTALPRICE, 15, true, true).setReadOnly()), null),
				new FieldCategory(R.string.cform_cat_opportunitypos_group_select, Arrays.asList(new Field("GROUP_SELECTION", 22, true, true).setCustomValueAllowed(true).setPossibleValues(new ArrayList<ListItem>()).setTitle(context.getString(R.string.product_position_group))), null),
				new FieldCategory(R.string.cform_cat_opportunitypos_description, Arrays.asList(new Field(OpportunityPosition.PRODUCTDESCRIPTION, 1, true, true)), null)
			))
		);
	}

	@Override
	public String getFormSchemaKey() {
		// Appending "_item" keeps this form separate from the group form, which uses the inherited
		// key unchanged.
		return super.getFormSchemaKey() + "_item";
	}	
	
	/**
	 * Each entry keeps the currency code as value; the label is the code alone when the symbol
	 * equals it, otherwise the code with the symbol in brackets, e.g. "USD   [ $ ] " when the
	 * symbol is "$". Order follows the HashSet, so it is unsorted.
	 */
	private ArrayList<ListItem> getAllCurrencies() {
		ArrayList<ListItem> currencyList = new ArrayList<ListItem>();
		for (Currency currency: getAllAvailableCurrencies()) {
			String label = currency.getCurrencyCode();
			if (!label.equals(currency.getSymbol())) {
				label += "   [ " + currency.getSymbol() + " ] ";
			}
			currencyList.add(new ListItem(currency.getCurrencyCode(), label));
		}
		return currencyList;
	}

	/**
	 * Collects the currency of every available locale; the HashSet drops currencies shared by
	 * several locales, and locales whose country is not a supported ISO 3166 code throw
	 * IllegalArgumentException, which is printed and skipped.
	 */
	public static Set<Currency> getAllAvailableCurrencies() {
		Set<Currency> currencies = new HashSet<Currency>();
		Locale[] locs = Locale.getAvailableLocales();
		for (Locale loc : locs) {
			try {
				currencies.add(Currency.getInstance(loc));
			}
			catch (IllegalArgumentException exc) {
				exc.printStackTrace();
			}
		}
		return currencies;
	}
	
	@Override
	public void beforeDoSave(BaseDetailsAdapter adapter, ContentResolver contentProvider, ContentValues contentValues) {
		try {
			// Only new positions push their currency to the opportunity; edits go straight to the
			// group handling.
			if (adapter.isNewMode()) {
				updateParentOpportunityCurrency(adapter, contentProvider);
			}
		} catch (SaveException exc) {
			stopSavingProcess = true;
			// Returning here skips super.beforeDoSave, so no new group is created and the stop
			// flag is not reset.
			return;
		}
		super.beforeDoSave(adapter, contentProvider, contentValues);
		
	}
	
	/**
	 * Writes the position's currency and the parent's eTag into the opportunity's row; the URI is
	 * the opportunity content URI with the opportunity guid appended.
	 */
	private void updateParentOpportunityCurrency(BaseDetailsAdapter adapter, ContentResolver contentProvider) {
		ContentValues valuesOfPosition = adapter.getContentValues();
		ContentValues valuesForOpportunity = new ContentValues();
		valuesForOpportunity.put(Opportunity.CURRENCYNAT.name, valuesOfPosition.getAsString(OpportunityPosition.CURRENCYNAT.name));
		valuesForOpportunity.put(Opportunity.ETAG.name, adapter.getParentEntity().geteTag());
		int resultCode = contentProvider.update(Uri.withAppendedPath(entities.opportunity.getContentUri(), valuesOfPosition.getAsString(OpportunityPosition.OPPORTUNITYGUID.name)), valuesForOpportunity, null, null);
		// Any result other than exactly one updated row is kept in saveErrorCode and aborts the
		// save; an update of 0 rows leaves saveErrorCode at 0.
		if (resultCode != 1) {
			saveErrorCode = resultCode;
			throw new SaveException();
		}
	}
	
	@Override
	public void additionalLinking(BaseDetailsAdapter adapter, Gguid gguid) {
		super.additionalLinking(adapter, gguid);
		ContentValues valuesOfPosition = adapter.getContentValues();
		// The current product is linked in both modes; only an edited position has an earlier
		// product that may need unlinking.
		linkProductAndOpportunity(valuesOfPosition);
		if (!adapter.isNewMode()) {
			unlinkProductAndOpportunity(valuesOfPosition, (OpportunityPositionDetailsAdapter) adapter, gguid);
		}
	}
	
	private void linkProductAndOpportunity(ContentValues valuesOfPosition) {
		// optionalGguid tolerates a missing product guid, in which case no link is made.
		Gguid productGguid = Gguid.optionalGguid(valuesOfPosition.getAsString(OpportunityPosition.PRODUCTGUID.name));
		if (!productGguid.isNull()) {
			Gguid opportunityGguid = new Gguid(valuesOfPosition.getAsString(OpportunityPosition.OPPORTUNITYGUID.name));
			linkProductAndOpportunity(opportunityGguid, productGguid);
		}
	}
	
	// Produkt nur unlinken wenn es nicht anderweitig noch von der Position abhängig ist
	protected void unlinkProductAndOpportunity(ContentValues valuesOfPosition, OpportunityPositionDetailsAdapter adapter, Gguid gguid){
		// Unlinks the product the position had before editing, not the one now in its values.
		if (needUnlink(valuesOfPosition, adapter, gguid)) {
			Gguid originalProductGguid = adapter.getOriginalProductGguid();
			
				Gguid opportunityGguid = new Gguid(valuesOfPosition.getAsString(OpportunityPosition.OPPORTUNITYGUID.name));
				unlinkProductAndOpportunity(opportunityGguid, originalProductGguid);
			
		} 	
	}

	/**
	 * Returns false when the product is unchanged; otherwise the tree search decides. Example:
	 * original product P changed to Q while another position still holds P gives false, so P stays
	 * linked.
	 */
	protected boolean needUnlink(ContentValues valuesOfPosition, OpportunityPositionDetailsAdapter adapter, Gguid gguid) {
		Gguid originalProductGguid = adapter.getOriginalProductGguid();
		Gguid productGguid = Gguid.optionalGguid(valuesOfPosition.getAsString(OpportunityPosition.PRODUCTGUID.name));
		if (productGguid.equals(originalProductGguid)) {
			return false;
		} 
		return needUnlink(adapter, gguid, originalProductGguid);
	}

}
