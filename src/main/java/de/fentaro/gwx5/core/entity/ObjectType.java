/*
 * Describes each kind of business object the app handles and supplies the per-type behaviour that
 * list, detail, edit and save screens ask for, with defaults that concrete types override. Every
 * type is identified by its text asText. Known types are created once as static constants and
 * added to a private registry, and fromString maps a type string back to the registered instance.
 * Saving goes through buildEntityFromContainedObject, which fills a builder with common values
 * before the type's own values and then builds it. Several fragment and message hooks throw Defect
 * here, so a type that is asked for them has to override them.
 */
package de.fentaro.gwx5.core.entity;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;
import android.view.View;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.gwtypes.AddressObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.AppointmentObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.CampusAppointmentObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.CampusCampchronologyObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.CampusCourseStructureObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.CampusEventObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.CampusExamObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.CampusModuleObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.DocumentObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.EmailObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.HVProductObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.HVReceiptObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.HVReportObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.HVShorthandObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.HVTransactionVolumeObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.HolidayObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.JobObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.OpportunityObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.OpportunityPositionGroupObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.OpportunityPositionObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.OtherObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.PhonecallObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.ProductObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.ProjectObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.QuestionaireObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.ReportObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.TaskObjectType;
import de.fentaro.gwx5.core.entity.gwtypes.VoucherObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.builder.LayerBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.EditFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentBuilderSyntax;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.separate.GwObjectFragment;
import de.fentaro.gwx5.fragment.separate.ViewGwObjectFragment;
import de.fentaro.gwx5.orm.builders.BaseEntityBuilder;
import de.fentaro.gwx5.orm.builders.DummyEntityBuilder;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.provider.entity.PositionEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Job;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;

public abstract class ObjectType implements Serializable, Parcelable {

	/**
	 * The three thresholds together form the server version (product 13, major 0, minor 8) that
	 * checkForNoteFormatAndAppropriateServerVersion hands to Utility.checkServerVersion.
	 */
	private static final int NOTESFORMAT_TRESHOLD_MINORVERSION = 8;

	private static final int NOTESFORMAT_TRESHOLD_MAJORVERSION = 0;

	private static final int NOTESFORMAT_TRESHOLD_PRODUCTVERSION = 13;

	public static final int SECTION_TITLE_FROM_FIRST_FIELD_TITLE = -1;

	public abstract int getNameResourceId();

	public abstract int getNamePluralResourceId();

	/**
	 * List item texts
	 */
	public String getListItemText(Cursor cursor, Context context) {
		return CursorUtility.getString(cursor, BaseDetailsEntity.KEYWORD.name);
	}

	public String getListItemSubText(Cursor cursor, Context context) {
		// A missing value and -1 both count as no start date, and then null is returned; any other
		// timestamp is formatted with XRMDateFormatter.getDateTimeWithDash.
		Long startDtTimestamp = CursorUtility.getLong(cursor,
				BaseDetailsEntity.START_DT.name);
		if (startDtTimestamp != null && startDtTimestamp != -1) {
			return XRMDateFormatter.getDateTimeWithDash(startDtTimestamp);
		}
		return null;
	}

	public Drawable getListItemIcon(Cursor cursor, Context context) {
		// Only a positive icon id is resolved, so with the base getIconResourceId of -1 the list
		// item gets no icon.
		Drawable drawable = getIconResourceId() > 0 ? context.getResources()
				.getDrawable(getIconResourceId()) : null;
		return drawable;
	}

	public String getListItemUnknownTitle(Cursor cursor, Context context) {
		// The string id comes from getUnknownResourceId, so the concrete type decides which text
		// is shown.
		return context.getResources().getString(getUnknownResourceId());
	}

	public void setListItemPlusInfo(BaseListViewHolder holder, Cursor cursor) {
		// Default for types without extra list info: the plus-info view is hidden.
		holder.plusInfo.setVisibility(View.GONE);
	}

	/**
	 * Shows a percentage such as 75 as "75 %", coloured by Utility.setProgressColor, or hides the
	 * view when percent is null. Nothing happens when the holder has no plus-info view.
	 */
	protected void setPercentPlusInfo(BaseListViewHolder holder, Integer percent) {
		if (holder.plusInfo != null) {
			if (percent != null) {
				holder.plusInfo.setText(percent + " %");
				Utility.setProgressColor(holder.plusInfo, percent);
				holder.plusInfo.setVisibility(View.VISIBLE);
			} else {
				holder.plusInfo.setVisibility(View.GONE);
			}
		}
	}

	public void setListItemDecisionFlag(BaseListViewHolder holder, Cursor cursor) {

	}

	public int getIconResourceId() {
		return -1;
	}

	public int getTabIconResourceId() {
		return -1;
	}

	/**
	 * Restores what writeToParcel wrote; asText is the only field and is read back exactly as
	 * written, with no case change.
	 */
	protected ObjectType(Parcel in) {
		this.asText = in.readString();

	}

	protected ObjectType(String objectType) {
		// asText is stored upper-cased with a fixed English locale, so the result does not depend
		// on the device language; "job" becomes "JOB".
		asText = objectType.toUpperCase(Locale.ENGLISH);
	}

	public int describeContents() {
		return 0;
	}

	/** Save this object's state to the given Parcel. */
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(asText);
	}

	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Hashes only asText, the same field that equals compares.
		result = prime * result + ((asText == null) ? 0 : asText.hashCode());
		return result;
	}

	public boolean equals(Object obj) {

		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}

		// A plain String is accepted as well and compared to asText ignoring case; fromString
		// relies on this to find a registered type from a raw type string.
		if (String.class == obj.getClass()) {
			String castedObject = (String) obj;
			return castedObject.equalsIgnoreCase(this.asText);
		} else {
			// Two ObjectTypes are equal only when they are of the same concrete class and their
			// texts match ignoring case; two null texts also count as equal.
			if (getClass() != obj.getClass()) {
				return false;
			}
			ObjectType other = (ObjectType) obj;
			if (asText == null) {
				if (other.asText != null) {
					return false;
				}
			} else if (!asText.equalsIgnoreCase(other.asText)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Filled by register through the static constants below. It is declared above them so that it
	 * already exists when their initializers run, because static fields initialize in source
	 * order.
	 */
	private static final ArrayList<ObjectType> types = new ArrayList<ObjectType>();

	/**
	 * Linear search through the registered types. An unknown string gets a new OtherObjectType on
	 * every call, and that instance is never added to the registry, so repeated lookups of the
	 * same unknown text return distinct instances.
	 */
	public static ObjectType fromString(String objectTypeString) {
		// we search, if we know this objectType already

		for (ObjectType objectType : types) {
			if (objectType.equals(objectTypeString)) {
				return objectType;
			}
		}

		final OtherObjectType other = new OtherObjectType(objectTypeString);
		// Not in the list, so let's create a new one.
		return other;
	}

	/**
	 * Private, so only the constants declared in this class enter the registry. It returns its
	 * argument so that a constant can be created and registered in one expression.
	 */
	private static ObjectType register(ObjectType theNewType) {
		ObjectType.types.add(theNewType);
		return theNewType;
	}

	public String getDossierObjectType() {
		return asText;
	}

	public String getListOrder() {
		return null;
	}

	public BaseDetailsEntity getDetailsEntity() {
		return null;
	}

	public Loader<Cursor> onCreateLoader(int id,
			GwObjectFragment fragmentInterface, Bundle args) {
		return null;
	}

	public boolean doProcessCursor(int id, Cursor data,
			BaseDetailsAdapter mAdapter) {
		return false;
	}

	public boolean afterLoaderProcessed(int id,
			GwObjectFragment gwObjectFragment) {
		return false;
	}

	public BaseDetailsAdapter createViewGwObjectAdapter(Context context,
			FormSchema formSchema, Gguid gguid) {
		return null;
	}

	public BaseDetailsAdapter createEditGwObjectAdapter(Context context,
			FormSchema formSchema, Gguid gguid) {
		return null;
	}

	public BaseDetailsAdapter createNewGwObjectAdapter(Context context,
			FormSchema formSchema) {
		return null;
	}

	public String getLinkedContactListAttribute() {
		return "";
	}

	public FormSchema createFormSchema(Context context) {
		return null;
	}

	public int getUnknownResourceId() {
		return -1;
	}

	public String getFragmentTitle(Cursor data) {
		return "";
	}

	public boolean needAutoFillDuration() {
		return true;
	}

	public boolean needAutoFillPersonInCharge() {
		return false;
	}

	public LinkedContactHelper createLinkedContactHelper(GwObjectFragment fragment) {
		return null;
	}

	/**
	 * Reads GWNOTESFORMAT, with 0 as the fallback passed to CursorUtility, and tells the adapter
	 * whether it is zero. The server version is checked against 13.0.8 only for zero; otherwise
	 * the adapter's server-version flag is left untouched.
	 */
	protected void checkForNoteFormatAndAppropriateServerVersion(int id,
			Cursor data, BaseDetailsAdapter mAdapter) {
		int gwNotesFormat = CursorUtility.getInt(data, Job.GWNOTESFORMAT.name,
				0);
		mAdapter.setGWNOTESFORMATIsZero(gwNotesFormat == 0);
		if (gwNotesFormat == 0) {

			mAdapter.setIsServerVersionAppropriate(Utility.checkServerVersion(
					mAdapter.getContext(), NOTESFORMAT_TRESHOLD_PRODUCTVERSION,
					NOTESFORMAT_TRESHOLD_MAJORVERSION,
					NOTESFORMAT_TRESHOLD_MINORVERSION));
		}
	}

	public void beforeDoSave(BaseDetailsAdapter baseDetailsAdapter,
			ContentResolver contentResolver, ContentValues values) {
	}

	public void afterDoSave(BaseDetailsAdapter baseDetailsAdapter,
			ContentResolver contentResolver, ContentValues values) {
	}

	public void additionalLinking(BaseDetailsAdapter mAdapter, final Gguid gguid) {
	}

	public boolean needCheckDates() {
		return false;
	}

	public void populateViewModeMoreOverFlowItems(ViewGwObjectFragment fragment) {
	}

	public boolean stopSavingProcess() {
		return false;
	}

	public boolean isDatesDeletable() {
		return false;
	}
	
	public int getSaveErrorCode() {
		return 0;
	}

	/**
	 * Final entry point for turning the adapter's contents into an ORM entity. The builder from
	 * createNewEntityBuilder first gets the gguid and the current user's external access right,
	 * then the type-specific values, and build() runs last.
	 */
	public final BaseEntityORM buildEntityFromContainedObject(Gguid gguid,
			BaseDetailsAdapter baseAdapter) {
		return buildEntity(createNewEntityBuilder(), gguid, baseAdapter);
	}

	private final BaseEntityORM buildEntity(BaseEntityBuilder entity,
			Gguid gguid, BaseDetailsAdapter adapter) {
		setBasicsToEntityBuilder(entity, gguid, adapter);
		setSpecificsToEntityBuilder(entity, gguid, adapter);
		return entity.build();
	}

	private void setBasicsToEntityBuilder(BaseEntityBuilder entity,
			Gguid gguid, BaseDetailsAdapter adapter) {
		entity.setGguid(gguid);
		entity.setExternalAccessRight(adapter.getExternalAccessForCurrentUser());

	}

	/**
	 * Hook for type-specific builder values. It runs after setBasicsToEntityBuilder, so the gguid
	 * and access right are already set on the builder.
	 */
	protected void setSpecificsToEntityBuilder(BaseEntityBuilder entity,
			Gguid gguid, BaseDetailsAdapter adapter) {

	}

	/**
	 * Types that do not override this get a DummyEntityBuilder.
	 */
	protected BaseEntityBuilder createNewEntityBuilder() {
		return new DummyEntityBuilder();
	}

	/**
	 * Throws Defect in the base class, so each type that shows a delete confirmation has to
	 * override it. The same holds for the three fragment builders and getNewDetailsResourceId
	 * below.
	 */
	public int getDeleteConfirmationMessageId() {
		throw new Defect(
				"Unimplemented in base! If you want use it, than implement it in the proper descendant!");
	}

	public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid gguid,
			boolean acceptMapsAsType, int type, Long longStartDate,
			Long longEndDate) {
		throw new Defect();
	}

	public NewFragmentBuilderSyntax createNewDetailsFragmentBuilder() {
		throw new Defect();
	}

	public EditFragmentBuilderSyntax createEditDetailsFragmentBuilder(
			Gguid gguid) {
		throw new Defect();
	}

	public int getNewDetailsResourceId() {
		throw new Defect();
	}

	/**
	 * Uses the edit permission of the details entity, so it depends on the concrete type returning
	 * one from getDetailsEntity; the controller is not consulted.
	 */
	public boolean canCreateNewEntity(@SuppressWarnings("unused") Controller controller) {
		return this.getDetailsEntity().hasEditPermission();
	}

	/**
	 * Editing is allowed exactly when creating is, through the same permission check.
	 */
	public boolean canEdit(@SuppressWarnings("unused") Controller controller) {
		return canCreateNewEntity(controller);
	}

	/**
	 * Opens a new layer showing the new-entity details fragment for this type, linked to linkTo;
	 * the layer is built, created and opened in that order.
	 */
	public void doNewButtonCommand(TabController tabController,
			Context context, GwObject linkTo) {
		LayerBuilder.aNewLayer(tabController, context).with(this)
				.with(FragmentFactory.newEntityDetails()).linktTo(linkTo)
				.name(FragmentFactory.newEntity()).build().create().open();

	}

	/**
	 * Taken from the details entity, as are the content URIs and permission checks below.
	 */
	public String getDataObjectType() {
		return getDetailsEntity().getDataObjectType();
	}

	/**
	 * With a parent gguid the URI is scoped to that parent; without one the details entity's
	 * general URI is used.
	 */
	public Uri getContentUri(Gguid parentGguid) {
		return parentGguid != null ? getDetailsEntity().getContentUri(
				parentGguid) : getDetailsEntity().getContentUri();
	}

	/**
	 * Each constant is built and registered in declaration order, which is also the order
	 * fromString searches.
	 */
	public static final ObjectType objectTypeAddress = register(new AddressObjectType());
	public static final ObjectType objectTypeAppointment = register(new AppointmentObjectType());
	public static final ObjectType objectTypeHoliday = register(new HolidayObjectType());

	public static final ObjectType objectTypeDocument = register(new DocumentObjectType());

	public static final ObjectType objectTypeJob = register(new JobObjectType());
	public static final ObjectType objectTypeTask = register(new TaskObjectType());
	public static final ObjectType objectTypeOpportunity = register(new OpportunityObjectType());
	public static final ObjectType objectTypeOpportunityPosition = register(new OpportunityPositionObjectType());

	public static final ObjectType objectTypeOpportunityPositionGroup = register(new OpportunityPositionGroupObjectType());

	public static final ObjectType objectTypePhonecall = register(new PhonecallObjectType());
	public static final ObjectType objectTypeProject = register(new ProjectObjectType());
	public static final ObjectType objectTypeQuestionaire = register(new QuestionaireObjectType());
	public static final ObjectType objectTypeReport = register(new ReportObjectType());
	public static final ObjectType objectTypeVoucher = register(new VoucherObjectType());

	public static final ObjectType objectTypeEmail = register(new EmailObjectType());
	public static final ObjectType objectTypeProduct = register(new ProductObjectType());
	public static final ObjectType objectTypeHVProduct = register(new HVProductObjectType());
	public static final ObjectType objectTypeHVReport = register(new HVReportObjectType());
	public static final ObjectType objectTypeHVTransactionVolume = register(new HVTransactionVolumeObjectType());
	public static final ObjectType objectTypeHVReceipt = register(new HVReceiptObjectType());
	public static final ObjectType objectTypeHVShorthand = register(new HVShorthandObjectType());

	public static final ObjectType objectTypeCampusExam = register(new CampusExamObjectType());
	public static final ObjectType objectTypeCampusEvent = register(new CampusEventObjectType());
	public static final ObjectType objectTypeCampusAppointment = register(new CampusAppointmentObjectType());
	public static final ObjectType objectTypeCampusCampchronology = register(new CampusCampchronologyObjectType());
	public static final ObjectType objectTypeCampusCourseStructure = register(new CampusCourseStructureObjectType());
	public static final ObjectType objectTypeCampusModule = register(new CampusModuleObjectType());

	// CHECKSTYLE:OFF
	public static final ObjectType nullObjectType;
	static {
		// Assigned in a static block after every register call above, so this fromString lookup
		// already sees the full registry.
		nullObjectType = ObjectType.fromString("");
	}

	// CHECKSTYLE:ON

	protected static Entities entities = Entities.getInstance();

	/**
	 * Identifying text of the type, set once in a constructor; equals, hashCode, parceling and
	 * getDossierObjectType all use it.
	 */
	public final String asText;

	public int getPositionTitleResourceId() {
		return -1;
	}

	public PositionEntity getPositionEntity() {
		return null;
	}

	/**
	 * Form schemas are keyed by the data object type unless a type overrides this.
	 */
	public String getFormSchemaKey() {return getDataObjectType();}

	public String getFormSchemaXMLParseCondition() {

		return null;
	}

	public Uri getContentUriCache() {
		return getDetailsEntity().getContentUriCache();
	}

	public String getStartDateFieldName() {
		return BaseDetailsEntity.START_DT.name;
	}

	public String getEndDateFieldName() {
		return BaseDetailsEntity.END_DT.name;
	}

	public boolean hasPermission() {
		return getDetailsEntity().hasPermission();
	}

	public boolean hasPermissionUri() {
		return true;
	}

	/**
	 * Falls back to GGUID and KEYWORD when the type has no details entity.
	 */
	public DatabaseField[] getFieldsShort() {
		BaseDetailsEntity description = getDetailsEntity();
		return description != null ? description.getFieldsShort()
				: new DatabaseField[] { ProviderEntity.GGUID,
						ProviderEntity.KEYWORD };
	}

	public String toString() {
		return "ObjectType [" + asText + "]";
	}
	
	public boolean canDeleteDate() {
		return false;
	}

}
