/*
 * Describes voucher objects, which can be viewed but not created here. The form lists the details,
 * the amounts, the keywords, a placeholder category for voucher positions and the notes. In a view
 * fragment, once the details loader has finished, `afterLoaderProcessed` starts the position list
 * loader, so positions load only after the voucher itself. The position data comes from
 * `getPositionEntity`, and the category title from `getPositionTitleResourceId`. List rows are
 * sorted by the latest update and show the net total formatted in the voucher's currency.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.adapter.typed.details.VoucherDetailsAdapter;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.separate.GwObjectFragment;
import de.fentaro.gwx5.fragment.separate.ViewGwObjectFragment;
import de.fentaro.gwx5.provider.entity.PositionEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Voucher;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class VoucherObjectType extends ObjectType {

	private static final long serialVersionUID = -6540213827079164973L;

	/**
	 * Android uses this creator to rebuild the type from a Parcel; all reading is done by the
	 * `ObjectType` parcel constructor.
	 */
	public static final Parcelable.Creator<VoucherObjectType> CREATOR = new Parcelable.Creator<VoucherObjectType>() {
		@Override
		public VoucherObjectType createFromParcel(Parcel in) {
			return new VoucherObjectType(in);
		}

		@Override
		public VoucherObjectType[] newArray(int size) {
			return new VoucherObjectType[size];
		}
	};

	private VoucherObjectType(Parcel in) {
		super(in);

	}

	public VoucherObjectType() {
		// The fixed type key is handed to `ObjectType`.
		super("BSVOUCHER");
	}

	@Override
	public FormSchema createFormSchema(Context context) {
		// All fields use the four-argument `Field` constructor except `NOTES`, which passes two
		// extra flags; `VOUCHERDATE` gets code 6 and the three totals code 15.
		return new FormSchema(
				getFormSchemaKey(),
				new ArrayList<FieldCategory>(
						Arrays.asList(
								new FieldCategory[] {
										new FieldCategory(R.string.details,
												Arrays.asList(new Field[] {
														new Field(Voucher.KEYWORD, 16, true, true),
														new Field(Voucher.VOUCHERTYPE, 0, true, true),
														new Field(Voucher.BVRNUMBER, 0, true, true),
														new Field(Voucher.VOUCHERDATE, 6, true, true),
														new Field(Voucher.CONSIGNEE, 0, true, true),
														new Field(Voucher.STATUS, 0, true, true)
												}),
												null
										),
										new FieldCategory(R.string.amounts,
												Arrays.asList(new Field[] {
														new Field(Voucher.TOTALNETTOAMOUNT, 15, true, true),
														new Field(Voucher.TOTALDISCOUNT, 15, true, true),
														new Field(Voucher.TOTALAMOUNT, 15, true, true),
														new Field(Voucher.CURRENCYNAT, 0, true, true)
												}),
												null
										),
										new FieldCategory(R.string.keywords,
												Arrays.asList(new Field[] {
														new Field(Voucher.NOTES, 1, true, true, false, true),
												}),
												null
										),
										new FieldCategory(getPositionTitleResourceId(),
												Arrays.asList(new Field[] {
														new Field("PositionPlaceholder", 22, false, true)
												}),
												null
										),
										new FieldCategory(R.string.cform_cat_notizen,
												Arrays.asList(new Field[] {
														new Field(Voucher.NOTES2, 1, true, true)
												}),
												null
										)
								}
						)
				)
		);
	}

	@Override
	public boolean afterLoaderProcessed(int loaderId, GwObjectFragment f) {
		// Only the end of the details loader is handled; every other loader id falls through with
		// no action.
		switch (loaderId) {
			case Constants.LOADER_ID_DETAILS:
				// The position list loader is started only in the view fragment, with the fragment
				// itself as the loader callbacks. Other `GwObjectFragment` types never load
				// positions here.
				if (f instanceof ViewGwObjectFragment) {
					f.getLoaderManager().initLoader(Constants.LOADER_ID_POSITION_LIST, null, f);
				}
				break;
			default:
				break;
		}
		// The method returns false in every case, whether or not the position loader was started.
		return false;
	}

	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(
		Gguid objectId, boolean showForeignData,
		int contactIdForForeignData, Long startTime, Long endTime
	) {
		// Only the object id reaches the voucher fragment; the other arguments are ignored.
		return FragmentFactory.voucherDetails(objectId);
	}

	@Override
	public int getNameResourceId() {
		return R.string.voucher;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.vouchers;
	}

	@Override
	public int getIconResourceId() {
		return R.drawable.objtype_voucher;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_voucher;
	}

	@Override
	public String getListOrder() {
		// The most recently updated vouchers are listed first.
		return Voucher.UPDATETIMESTAMP.name + " DESC";
	}

	@Override
	public BaseDetailsEntity getDetailsEntity() {
		return entities.voucher;
	}

	@Override
	public String getFragmentTitle(Cursor cursor) {
		return CursorUtility.getString(cursor, Voucher.KEYWORD.name);
	}

	@Override
	public String getListItemSubText(Cursor cursor, Context context) {
		// The net total, not the gross `TOTALAMOUNT`, is shown. It is formatted with the currency
		// that `Utility.getCurrency` resolves from the `CURRENCYNAT` column.
		String totalNettoAmount = CursorUtility.getString(cursor, Voucher.TOTALNETTOAMOUNT.name);
		String currencyNat = CursorUtility.getString(cursor, Voucher.CURRENCYNAT.name);
		return Utility.formatCurrency(totalNettoAmount, Utility.getCurrency(currencyNat));
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_receipt;
	}

	@Override
	public BaseDetailsAdapter createViewGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
		return new VoucherDetailsAdapter(context, formSchema, gguid.idAsText);
	}

	@Override
	public PositionEntity getPositionEntity() {
		// The voucher position entity supplies the rows for the position list loaded after the
		// details.
		return entities.voucherPosition;
	}

	@Override
	public int getPositionTitleResourceId() {
		return R.string.voucher_positions;
	}

	@Override
	public boolean canCreateNewEntity(Controller controller) {
		// This type always returns false, so no create action is offered for vouchers.
		return false;
	}
}
