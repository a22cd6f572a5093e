/*
 * Defines the "TASK" object type: it picks the fragment builders, string and icon resources, list
 * sort order and list subtext for job entries. It also builds the form schema and the view, edit
 * and new adapters that display that schema. The details entity comes from the inherited entities
 * holder, and its permission value decides whether new jobs may be created. When the details
 * loader delivers a cursor, the note format check runs, and every loader id is reported back as
 * false.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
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
import de.fentaro.gwx5.field.RadioGroupField;
import de.fentaro.gwx5.fragment.separate.GwObjectFragment;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Job;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.XRMDateFormatter;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Job type that adds no fields of its own; all state is inherited from ObjectType, so parcelling
 * only has to rebuild that state.
 */
public class JobObjectType extends ObjectType
{

    private static final long serialVersionUID = 7212826073049940017L;

    /**
     * Creator needed by Parcelable so that an unparcelled object is rebuilt as a JobObjectType
     * rather than the base type.
     */
    public static final Parcelable.Creator<JobObjectType> CREATOR = new Parcelable.Creator<JobObjectType>()
    {
        public JobObjectType createFromParcel(Parcel in)
        {
            return new JobObjectType(in);
        }

        public JobObjectType[] newArray(int size)
        {
            return new JobObjectType[size];
        }
    };

    /**
     * Reads back only what ObjectType wrote, because this subclass keeps no extra state.
     */
    private JobObjectType(Parcel in)
    {
        super(in);
    }

    public JobObjectType()
    {
        // Passes the type key "TASK" to the base class, so jobs are identified under that key.
        super("TASK");
    }

    @Override
    public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid gguid, boolean isAllDayEvent, int foreignedit, Long longDate, Long longEndDate)
    {
        return FragmentFactory.jobDetails(gguid);
    }

    @Override
    public NewFragmentBuilderSyntax createNewDetailsFragmentBuilder()
    {
        return FragmentFactory.jobNewDetails();
    }

    @Override
    public LinkedContactHelper createLinkedContactHelper(GwObjectFragment fragment)
    {
        // The helper is built from the inherited entities holder and gets its list link attribute
        // before it is returned, so callers receive it fully set up.
        LinkedContactHelper linkedContactHelper = new LinkedContactHelper(fragment, entities);
        linkedContactHelper.setListLinkAttribute("phonecall");
        return linkedContactHelper;
    }

    @Override
    public int getNameResourceId()
    {
        return R.string.job;
    }

    @Override
    public int getNamePluralResourceId()
    {
        return R.string.jobs;
    }

    @Override
    public int getNewDetailsResourceId()
    {
        return R.string.new_job;
    }

    @Override
    public int getIconResourceId()
    {
        return R.drawable.objtype_job;
    }

    @Override
    public int getUnknownResourceId()
    {
        return R.string.unknown_job;
    }

    @Override
    public boolean canCreateNewEntity(Controller controller)
    {
        // Allows creation when the details entity permission is at least 128, e.g. 128 gives true
        // and 127 gives false; the controller argument is not consulted.
        return getDetailsEntity().getEntityPermission() >= 128;
    }

    @Override
    public String getListOrder()
    {
        // Sorts by start date, newest first, and breaks ties by GGUID ascending so that rows with
        // equal dates keep a fixed order.
        return Job.START_DT.name + " DESC, " + Job.GGUID.name + " ASC";
    }

    @Override
    public BaseDetailsEntity getDetailsEntity()
    {
        return entities.job;
    }

    @Override
    public String getFragmentTitle(Cursor cursor)
    {

        return CursorUtility.getString(cursor, Job.KEYWORD.name);
    }

    @Override
    public int getTabIconResourceId()
    {
        return R.drawable.app_jobs;
    }

    @Override
    public String getListItemSubText(Cursor cursor, Context context)
    {
        String result = "";

        // Both a missing value (null) and -1 count as no start date, and then the empty string is
        // returned.
        Long startDtTimestamp = CursorUtility.getLong(cursor, Job.START_DT.name);
        if (startDtTimestamp != null && startDtTimestamp != -1)
        {
            result = XRMDateFormatter.getDateTimeWithDash(startDtTimestamp);
        }

        return result;
    }

    @Override
    public FormSchema createFormSchema(Context context)
    {
        // Five categories appear in this order, and the schema is stored under getFormSchemaKey().
        // The permission radio group takes two parallel array resources and starts with "65535"
        // selected.
        return new FormSchema(getFormSchemaKey(), new ArrayList<FieldCategory>(Arrays.asList( //
                new FieldCategory(R.string.job_details, Arrays.asList( //
                        new Field(Job.KEYWORD, 16, true, true) //
                ), null), //
                new FieldCategory(R.string.date_and_time, Arrays.asList( //
                        new Field(Job.START_DT, 5, true, true), //
                        new Field(Job.END_DT, 5, true, true) //
                ), null), //
                new FieldCategory(R.string.keywords, Arrays.asList( //
                        new Field(Job.NOTES, 1, true, true) //
                ), null), //
                new FieldCategory(R.string.permission, Arrays.asList( //
                        new RadioGroupField(ProviderEntity.FOREIGNEDITPERMISSION.name, true, true, R.array.permissions_full_rights_and_private_array, R.array.permissions_full_rights_and_private_strings_array) //
                                .setDefaultValue("65535")), null), //
                new FieldCategory(R.string.notes, Arrays.asList( //
                        new Field(Job.NOTES2, 1, true, true) //
                ), null)) //
        ));
    }

    @Override
    public BaseDetailsAdapter createViewGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid)
    {
        // Read-only adapter keyed by the entry's id text, with the permission array shown as
        // participants.
        BaseDetailsAdapter result = new BaseDetailsAdapter(context, formSchema, gguid.idAsText, null);
        result.setShouldShowPermissionArrayAsParticipants(true);
        return result;
    }

    @Override
    public BaseDetailsAdapter createEditGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid)
    {
        // Same as the view adapter, except that edit mode is switched on.
        BaseDetailsAdapter result = new BaseDetailsAdapter(context, formSchema, gguid.idAsText, null);
        result.setEditMode(true);
        result.setShouldShowPermissionArrayAsParticipants(true);
        return result;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public BaseDetailsAdapter createNewGwObjectAdapter(Context context, FormSchema formSchema)
    {
        // "KEY_NEW" stands in as the key because a new entry has no gguid yet; new mode and edit
        // mode are both enabled.
        BaseDetailsAdapter result = new BaseDetailsAdapter(context, formSchema, "KEY_NEW", null);
        result.setNewMode(true);
        result.setEditMode(true);
        result.setShouldShowPermissionArrayAsParticipants(true);

        return result;
    }

    @Override
    public EditFragmentBuilderSyntax createEditDetailsFragmentBuilder(Gguid gguid)
    {
        return FragmentFactory.jobEditDetails(gguid);
    }

    @Override
    public boolean needCheckDates()
    {
        return true;
    }

    @Override
    public boolean doProcessCursor(int loaderID, Cursor cursor, BaseDetailsAdapter adapter)
    {
        // Only the details loader triggers the note format check; false is returned for every
        // loader id, including that one.
        switch (loaderID)
        {

        case Constants.LOADER_ID_DETAILS:

            checkForNoteFormatAndAppropriateServerVersion(loaderID, cursor, adapter);

            return false;
        }
        return false;
    }
}
