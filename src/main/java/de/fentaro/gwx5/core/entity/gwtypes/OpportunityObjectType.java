/*
 * Describes the "GWOPPORTUNITY" object type: its resources, list sort order and subtext, and a
 * form schema that includes a positions block and volume fields. Loaders run in a chain. Once the
 * details loader finishes, afterLoaderProcessed restarts the linked-contacts loader and, in a view
 * fragment only, starts the positions loader. onCreateLoader then supplies the linked-contacts
 * cursor loader, and doProcessCursor turns that cursor into a contact block in the adapter. All
 * three adapter factories create an OpportunityDetailsAdapter. When an entry is saved,
 * setSpecificsToEntityBuilder copies that adapter's customer, positions, ETag, margin and currency
 * into an OpportunityBuilder.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.content.Loader;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.adapter.typed.details.OpportunityDetailsAdapter;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.EditFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentBuilderSyntax;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.fragment.separate.GwObjectFragment;
import de.fentaro.gwx5.fragment.separate.ViewGwObjectFragment;
import de.fentaro.gwx5.orm.builders.BaseEntityBuilder;
import de.fentaro.gwx5.orm.builders.OpportunityBuilder;
import de.fentaro.gwx5.provider.entity.PositionEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Opportunity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.XRMDateFormatter;

import java.util.ArrayList;
import java.util.Arrays;

public class OpportunityObjectType extends ObjectType
{

    private static final long serialVersionUID = 2322344435489741733L;

    /**
     * Creator required by Parcelable; it rebuilds the object through the private constructor so
     * the concrete type survives unparcelling.
     */
    public static final Parcelable.Creator<OpportunityObjectType> CREATOR = new Parcelable.Creator<OpportunityObjectType>()
    {
        public OpportunityObjectType createFromParcel(Parcel in)
        {
            return new OpportunityObjectType(in);
        }

        public OpportunityObjectType[] newArray(int size)
        {
            return new OpportunityObjectType[size];
        }
    };

    private OpportunityObjectType(Parcel in)
    {
        super(in);
    }

    public OpportunityObjectType()
    {
        // Registers the type key "GWOPPORTUNITY" with the base class.
        super("GWOPPORTUNITY");
    }

    @Override
    public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid gguid, boolean isAllDayEvent, int foreignedit, Long longDate, Long longEndDate)
    {
        return FragmentFactory.opportunityDetails(gguid);
    }

    @Override
    public NewFragmentBuilderSyntax createNewDetailsFragmentBuilder()
    {
        return FragmentFactory.opportunityNewDetails();
    }

    @Override
    public EditFragmentBuilderSyntax createEditDetailsFragmentBuilder(Gguid gguid)
    {
        return FragmentFactory.opportunityEditDetails(gguid);
    }

    @Override
    public int getNameResourceId()
    {
        return R.string.opportunity;
    }

    @Override
    public int getNamePluralResourceId()
    {
        return R.string.opportunities;
    }

    @Override
    public int getNewDetailsResourceId()
    {
        return R.string.new_opportunity;
    }

    @Override
    public int getIconResourceId()
    {
        return R.drawable.objtype_opportunity;
    }

    @Override
    public int getUnknownResourceId()
    {
        return R.string.unknown_opportunity;
    }

    @Override
    public boolean canCreateNewEntity(Controller controller)
    {
        // Creation is allowed when the entity permission is 128 or more; for example, 64 returns
        // false. The controller is unused.
        return getDetailsEntity().getEntityPermission() >= 128;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseDetailsAdapter createNewGwObjectAdapter(Context context, FormSchema formSchema)
    {
        // Uses the opportunity-specific adapter, which the save step later casts to. The
        // linked-contacts block is switched on only here; view and edit mode leave it at the
        // adapter's default.
        BaseDetailsAdapter result = new OpportunityDetailsAdapter(context, formSchema, "KEY_NEW", null);
        result.setNewMode(true);
        result.setEditMode(true);
        result.setShouldShowLinkedContactsBlock(true);
        return result;
    }

    @Override
    public BaseDetailsAdapter createViewGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid)
    {
        BaseDetailsAdapter result = new OpportunityDetailsAdapter(context, formSchema, gguid.idAsText, null);
        return result;
    }

    @Override
    public BaseDetailsAdapter createEditGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid)
    {

        BaseDetailsAdapter result = new OpportunityDetailsAdapter(context, formSchema, gguid.idAsText, null);
        // Edit adapter: the view adapter plus edit mode, keyed by the entry's id text.
        result.setEditMode(true);
        return result;
    }

    @Override
    public String getListOrder()
    {
        // Newest start date first, with GGUID ascending as a stable tie-break.
        return Opportunity.START_DT.name + " DESC, " + Opportunity.GGUID.name + " ASC";
    }

    @Override
    public BaseDetailsEntity getDetailsEntity()
    {
        return entities.opportunity;
    }

    @Override
    public String getFragmentTitle(Cursor cursor)
    {
        return CursorUtility.getString(cursor, Opportunity.KEYWORD.name);
    }

    @Override
    public String getListItemSubText(Cursor cursor, Context context)
    {
        String result = "";

        Long startDtTimestamp = CursorUtility.getLong(cursor, Opportunity.START_DT.name);
        // A null or -1 start date gives an empty subtext. Otherwise only the full date is shown,
        // without the time part.
        if (startDtTimestamp != null && startDtTimestamp != -1)
        {
            result = XRMDateFormatter.getFullDate(startDtTimestamp);
        }

        return result;
    }

    @Override
    public void setListItemPlusInfo(BaseListViewHolder viewHolder, Cursor cursor)
    {
        // Shows the probability column as a percentage next to the list item.
        setPercentPlusInfo(viewHolder, CursorUtility.getInt(cursor, Opportunity.PROBABILITY.name));
    }

    @Override
    public int getTabIconResourceId()
    {
        return R.drawable.app_opportunities;
    }

    @Override
    public FormSchema createFormSchema(Context context)
    {
        // Eight categories in display order. The positions category takes its title from
        // getPositionTitleResourceId(), and its single field is named by the literal
        // "PositionPlaceholder" instead of an Opportunity column.
        return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList( //
                new FieldCategory(R.string.opportunity_details, Arrays.asList( //
                        new Field(Opportunity.KEYWORD, 16, true, true), //
                        new Field(Opportunity.OPPORTUNITYNUMBER, 0, true, true), //
                        new Field(Opportunity.STATUS, 0, true, true), //
                        new Field(Opportunity.DISTRIBUTIONPHASE, 0, true, true), //
                        new Field(Opportunity.SOURCE, 0, true, true)//
                ), null), //
                new FieldCategory(R.string.opportunity_customer, Arrays.asList( //
                        new Field(Opportunity.ACCOUNTINFORMATION, 0, true, true) //
                ), null), //
                new FieldCategory(R.string.volume, Arrays.asList( //
                        new Field(Opportunity.PROBABILITY, 18, true, true), //
                        new Field(Opportunity.OPPTOTALAMOUNT, 15, false, true), //
                        new Field(Opportunity.RELATIVEAMOUNT, 15, false, true) //
                ), null), //
                new FieldCategory(R.string.date_and_time, Arrays.asList( //
                        new Field(Opportunity.START_DT, 6, true, true), //
                        new Field(Opportunity.END_DT, 6, true, true) //
                ), null), //
                new FieldCategory(R.string.opportunity_personincharge, Arrays.asList( //
                        new Field(Opportunity.PERSONINCHARGE, 0, true, true), //
                        new Field(Opportunity.ATTORNEYINFACT, 0, true, true) //
                ), null), //
                new FieldCategory(R.string.opportunity_vendor, Arrays.asList( //
                        new Field(Opportunity.VENDORINFORMATION, 0, true, true), //
                        new Field(Opportunity.VENDORINFORMATION2, 0, true, true), //
                        new Field(Opportunity.VENDORINFORMATION3, 0, true, true) //
                ), null), //
                new FieldCategory(getPositionTitleResourceId(), Arrays.asList( //
                        new Field("PositionPlaceholder", 22, false, true) //
                ), null), //
                new FieldCategory(R.string.notes, Arrays.asList( //
                        new Field(Opportunity.NOTES2, 1, true, true) //
                ), null)) //
        ));
    }

    @Override
    public boolean needAutoFillDuration()
    {
        // Opportunities do not have their duration filled in automatically.
        return false;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, GwObjectFragment fragment, Bundle args)
    {
        Loader<Cursor> loader = null;
        Gguid entryGguid = (Gguid) args.getSerializable("ENTRY_GGUID");
        // Only the linked-contacts loader id gets a loader here; for any other id, null is
        // returned.
        switch (id)
        {
        case Constants.LOADER_ID_LINKED_CONTACTS_LIST:
            loader = fragment.getLinkedContactHelper().createCursorLoaderToList();
            break;
        default:
            break;
        }
        return loader;
    }

    @Override
    public boolean doProcessCursor(int loaderID, Cursor cursor, BaseDetailsAdapter adapter)
    {
        switch (loaderID)
        {

        case Constants.LOADER_ID_LINKED_CONTACTS_LIST:
            // Adds a contact block titled with the linked-to string, which is resolved through the
            // application context because no fragment is available here. It then notifies the
            // adapter so the new block is drawn; true is returned only for this loader id.
            adapter.getLinkedContactHelper().createAndAddLinkedContactBlock(cursor, XRMApplication.getAppContext().getString(getLinkedToTitleResId()));
            adapter.notifyDataSetChanged();

            return true;
        default:
            return false;
        }

    }

    @Override
    public boolean afterLoaderProcessed(int loaderID, GwObjectFragment fragment)
    {

        switch (loaderID)
        {
        // The details loader goes first. Restarting the linked-contacts loader makes it reload
        // every time the details reload. The positions loader is only initialised, so an existing
        // instance is reused, and only for a view fragment.
        case Constants.LOADER_ID_DETAILS:
            fragment.getLoaderManager().restartLoader(Constants.LOADER_ID_LINKED_CONTACTS_LIST, null, fragment);
            if (fragment instanceof ViewGwObjectFragment)
            {

                fragment.getLoaderManager().initLoader(Constants.LOADER_ID_POSITION_LIST, null, fragment);

            }

            break;

        case Constants.LOADER_ID_CONTACT_LIST:
            // When the contact list has loaded, the loading darkener is switched off and true is
            // returned; every other path returns false.
            fragment.setLoaderWithDarkenerOn(false);

            return true;
        default:
            break;
        }
        return false;
    }

    // ******* methods related to positions ***********

    @Override
    public PositionEntity getPositionEntity()
    {
        // Positions are stored in the opportunity position entity of the shared entities holder.
        return entities.opportunityPosition;
    }

    @Override
    public int getPositionTitleResourceId()
    {
        return R.string.opportunity_positions;
    }

    public int getLinkedToTitleResId()
    {
        return R.string.opportunity_contacts;
    }

    @Override
    public LinkedContactHelper createLinkedContactHelper(GwObjectFragment fragment)
    {
        // Sets up the helper with the participant icon, the linked-to title as contact type, the
        // "CONTACT" link attribute and the add button text, then returns it.
        LinkedContactHelper linkedContactHelper = new LinkedContactHelper(fragment, entities);
        linkedContactHelper.setContactIcon(fragment.getResources().getDrawable(R.drawable.participant_user));
        linkedContactHelper.setListContactType(fragment.getString(getLinkedToTitleResId()));
        linkedContactHelper.setListLinkAttribute("CONTACT");
        linkedContactHelper.setListAddButtonText(fragment.getString(R.string.general_add_button_text));
        return linkedContactHelper;
    }

    @Override
    public void populateViewModeMoreOverFlowItems(ViewGwObjectFragment fragment)
    {
        // Overflow entries are added in this order: appointment, memo, task, photo upload, product
        // position.
        fragment.addMoreOverflowItem(fragment.createNewAppointmentItem());
        fragment.addMoreOverflowItem(fragment.createNewMemoItem());
        fragment.addMoreOverflowItem(fragment.createNewTaskItem());
        fragment.addMoreOverflowItem(fragment.createPhotoUploadItem());
        fragment.addMoreOverflowItem(fragment.createNewProductPositionItem());
    }

    @Override
    protected BaseEntityBuilder createNewEntityBuilder()
    {
        // The builder type created here is the one that setSpecificsToEntityBuilder casts to.
        return new OpportunityBuilder();
    }

    @Override
    protected void setSpecificsToEntityBuilder(BaseEntityBuilder paramBuilder, Gguid gguid, BaseDetailsAdapter paramAdapter)
    {
        // Both casts require the objects built by this class: the builder from
        // createNewEntityBuilder and an OpportunityDetailsAdapter, which all three adapter
        // factories create. Any other type throws ClassCastException.
        OpportunityBuilder builder = (OpportunityBuilder) paramBuilder;
        OpportunityDetailsAdapter adapter = (OpportunityDetailsAdapter) paramAdapter;

        // Copies the chosen customer and the positions tree from the adapter into the builder, so
        // they are saved with the entry.
        builder.setCustomerGguid(adapter.getSavedCustomerGguid());
        builder.setPositionTreeRoot(adapter.getPositionsTree());

        // ETag, marginal return and currency are taken from the adapter's current state as well.
        builder.setETag(adapter.getETag());
        builder.setMarginalReturn(adapter.getMarginalReturn());
        builder.setCurrency(adapter.getCurrency());

    }

    @Override
    public boolean canDeleteDate()
    {
        // Dates on opportunities may be cleared; isDatesDeletable below returns true in the same
        // way.
        return true;
    }

    @Override
    public boolean isDatesDeletable()
    {
        return true;
    }

}
