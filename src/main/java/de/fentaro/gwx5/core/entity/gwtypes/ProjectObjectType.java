/*
 * Defines the project object type (key "PROJECT"): fragment builders for details, new and edit
 * screens, adapters for the three modes, the form schema, and list decoration. Each list row shows
 * the start date as subtext and a status icon in plusInfo. Date handling is set through three
 * overrides. Start/end checking is on and duration auto-fill is off. The start and end field names
 * point at the STARTDATE and ENDDATE columns that the schema also shows. View mode adds four
 * create/upload actions to the overflow menu.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.adapter.typed.details.ProjectDetailsAdapter;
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
import de.fentaro.gwx5.fragment.separate.ViewGwObjectFragment;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Project;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.XRMDateFormatter;

import java.util.ArrayList;
import java.util.Arrays;

public class ProjectObjectType extends ObjectType {

    private static final long serialVersionUID = -7544831825943898766L;

    public static final Parcelable.Creator<ProjectObjectType> CREATOR = new Parcelable.Creator<ProjectObjectType>() {
        @Override
        public ProjectObjectType createFromParcel(Parcel in) {
            return new ProjectObjectType(in);
        }

        @Override
        public ProjectObjectType[] newArray(int size) {
            return new ProjectObjectType[size];
        }
    };

    private ProjectObjectType(Parcel in) {
        super(in);
    }

    public ProjectObjectType() {
        super("PROJECT");
    }

    @Override
    public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid gguid, boolean showDetails, int extraType, Long start, Long end) {
        return FragmentFactory.projectDetails(gguid);
    }

    @Override
    public NewFragmentBuilderSyntax createNewDetailsFragmentBuilder() {
        return FragmentFactory.projectNewDetails();
    }

    @Override
    public EditFragmentBuilderSyntax createEditDetailsFragmentBuilder(Gguid gguid) {
        return FragmentFactory.projectEditDetails(gguid);
    }

    @Override
    public LinkedContactHelper createLinkedContactHelper(GwObjectFragment fragment) {
        LinkedContactHelper linkedContactHelper = new LinkedContactHelper(fragment, entities);
        linkedContactHelper.setListLinkAttribute("phonecall");
        return linkedContactHelper;
    }

    @Override
    public int getNameResourceId() {
        return R.string.project;
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.projects;
    }

    @Override
    public int getNewDetailsResourceId() {
        return R.string.new_project;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.objtype_project;
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_project;
    }

    @Override
    public boolean canCreateNewEntity(Controller controller) {
        // Same rule as for phone calls: the controller is ignored, and creation needs the details
        // entity's permission to be at least 128.
        return getDetailsEntity().getEntityPermission() >= 128;
    }

    @Override
    public String getListOrder() {
        // Newest start date first; rows with equal start dates are ordered by GGUID ascending, so
        // their order stays fixed.
        return Project.STARTDATE.name + " DESC, " + Project.GGUID.name + " ASC";
    }

    @Override
    public BaseDetailsEntity getDetailsEntity() {
        return entities.project;
    }

    @Override
    public String getFragmentTitle(Cursor data) {
        return CursorUtility.getString(data, Project.KEYWORD.name);
    }

    @Override
    public String getListItemSubText(Cursor data, Context context) {
        // Only null and -1 count as missing, so a start of 0 is still formatted. For example, null
        // returns "" and -1 returns "", while any other value returns the full date.
        Long timestamp = CursorUtility.getLong(data, Project.STARTDATE.name);
        String dateString = (timestamp != null && timestamp != -1 ? XRMDateFormatter.getFullDate(timestamp) : "");
        return dateString;
    }

    @Override
    public void setListItemPlusInfo(BaseListViewHolder viewHolder, Cursor data) {
        // An unknown status (index -1) clears the background with resource 0. This also resets any
        // icon left on a recycled view holder.
        String status = CursorUtility.getString(data, Project.STATUS.name);
        if (Project.getStatusIndex(status) != -1) {
            viewHolder.plusInfo.setBackgroundResource(Project.getStatusIconResId(status));
        } else {
            viewHolder.plusInfo.setBackgroundResource(0);
        }

        // The params object is changed in place and then set again, so the view picks up
        // wrap-content sizing.
        ViewGroup.LayoutParams params = viewHolder.plusInfo.getLayoutParams();
        params.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        // Text size 1 keeps any text in plusInfo negligible, so the background status icon is what
        // shows.
        viewHolder.plusInfo.setTextSize(1);
        viewHolder.plusInfo.setLayoutParams(params);
        viewHolder.plusInfo.setVisibility(View.VISIBLE);
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_projects;
    }

    @Override
    public BaseDetailsAdapter createViewGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
        // View mode: the adapter is keyed by the project id text and shows the permission array as
        // participants.
        BaseDetailsAdapter adapter = new ProjectDetailsAdapter(context, formSchema, gguid.idAsText);
        adapter.setShouldShowPermissionArrayAsParticipants(true);
        return adapter;
    }

    @Override
    public BaseDetailsAdapter createEditGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
        BaseDetailsAdapter adapter = new ProjectDetailsAdapter(context, formSchema, gguid.idAsText);
        adapter.setEditMode(true);
        adapter.setShouldShowPermissionArrayAsParticipants(true);
        return adapter;
    }

    @Override
    public BaseDetailsAdapter createNewGwObjectAdapter(Context context, FormSchema formSchema) {
        // A new project uses the placeholder key "KEY_NEW", with both new and edit modes on.
        BaseDetailsAdapter adapter = new ProjectDetailsAdapter(context, formSchema, "KEY_NEW");
        adapter.setNewMode(true);
        adapter.setEditMode(true);
        adapter.setShouldShowPermissionArrayAsParticipants(true);
        return adapter;
    }

    @Override
    public FormSchema createFormSchema(Context resources) {
        // Six categories in display order: details (keyword), general (number, owner, deputy),
        // status, dates, permission (defaulting to "65535") and notes.
        return new FormSchema(getFormSchemaKey(),
                new ArrayList<FieldCategory>(Arrays.asList(
                        new FieldCategory(R.string.project_details, Arrays.asList(
                                new Field(Project.KEYWORD, 16, true, true)
                        ), null),
                        new FieldCategory(R.string.general, Arrays.asList(
                                new Field(Project.NUMBER, 0, true, true),
                                new Field(Project.PROJECTOWNER, 0, true, true),
                                new Field(Project.DEPUTY, 0, true, true)
                        ), null),
                        new FieldCategory(R.string.project_status, Arrays.asList(
                                new Field(Project.STATUS, 0, true, true)
                        ), null),
                        new FieldCategory(R.string.date_and_time, Arrays.asList(
                                new Field(Project.STARTDATE, 6, true, true),
                                new Field(Project.ENDDATE, 6, true, true)
                        ), null),
                        new FieldCategory(R.string.permission, Arrays.asList(
                                new RadioGroupField(ProviderEntity.FOREIGNEDITPERMISSION.name, true, true, R.array.permissions_full_rights_and_private_array, R.array.permissions_full_rights_and_private_strings_array).setDefaultValue("65535")
                                ), null),
                        new FieldCategory(R.string.notes, Arrays.asList(
                                new Field(Project.NOTES2, 1, true, true)
                        ), null)
                ))
        );
    }

    @Override
    public boolean needAutoFillDuration() {
        return false;
    }

    /**
     * Turns date checking on; the field names below give the start and end columns it uses.
     */
    @Override
    public boolean needCheckDates() {
        return true;
    }

    @Override
    public String getStartDateFieldName() {
        return Project.STARTDATE.name;
    }

    @Override
    public String getEndDateFieldName() {
        return Project.ENDDATE.name;
    }

    @Override
    public void populateViewModeMoreOverFlowItems(ViewGwObjectFragment fragment) {
        // Adds four overflow actions to the view screen, in this order: new appointment, new memo,
        // new task, photo upload.
        fragment.addMoreOverflowItem(fragment.createNewAppointmentItem());
        fragment.addMoreOverflowItem(fragment.createNewMemoItem());
        fragment.addMoreOverflowItem(fragment.createNewTaskItem());
        fragment.addMoreOverflowItem(fragment.createPhotoUploadItem());
    }
}
