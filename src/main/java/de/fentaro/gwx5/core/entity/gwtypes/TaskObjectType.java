/*
 * Describes task objects: their form, list appearance, adapters, permissions and detail routing.
 * `createFormSchema` builds the categories from server-version and product flags, so the form's
 * field set can differ between installations. View, edit and new screens all use
 * `TaskDetailsAdapter` with participant display on, and only the mode flags differ. List rows show
 * the percentage and status as sub-text, a priority-based icon, and a coloured percent badge. When
 * the details loader delivers a cursor, `doProcessCursor` runs a note-format check.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.adapter.BaseListViewHolder;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.adapter.typed.details.TaskDetailsAdapter;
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
import de.fentaro.gwx5.provider.ServerCalls;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Task;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class TaskObjectType extends ObjectType {

	private static final long serialVersionUID = 2213679332533260138L;

	/**
	 * Android uses this creator to rebuild the type from a Parcel; all reading is done by the
	 * `ObjectType` parcel constructor.
	 */
	public static final Parcelable.Creator<TaskObjectType> CREATOR = new Parcelable.Creator<TaskObjectType>() {
		@Override
		public TaskObjectType createFromParcel(Parcel in) {
			return new TaskObjectType(in);
		}

		@Override
		public TaskObjectType[] newArray(int size) {
			return new TaskObjectType[size];
		}
	};

	private TaskObjectType(Parcel in) {
		super(in);

	}

	public TaskObjectType() {
		// The fixed type key is handed to `ObjectType`.
		super("TODO");
	}

	@Override
	public BaseDetailsAdapter createViewGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
		// The view adapter only turns on participant display; edit and new modes stay at the
		// adapter's defaults.
		BaseDetailsAdapter detailsAdapter = new TaskDetailsAdapter(context, formSchema, gguid.idAsText);
		detailsAdapter.setShouldShowPermissionArrayAsParticipants(true);
		return detailsAdapter;
	}

	@Override
	public BaseDetailsAdapter createEditGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
		// The edit adapter is the view adapter plus edit mode.
		BaseDetailsAdapter detailsAdapter = new TaskDetailsAdapter(context, formSchema, gguid.idAsText);
		detailsAdapter.setEditMode(true);
		detailsAdapter.setShouldShowPermissionArrayAsParticipants(true);
		return detailsAdapter;
	}

	@Override
	public BaseDetailsAdapter createNewGwObjectAdapter(Context context, FormSchema formSchema) {
		// A new task has no id yet, so the "KEY_NEW" marker text is used instead, and the adapter
		// is put in both new and edit mode.
		BaseDetailsAdapter detailsAdapter = new TaskDetailsAdapter(context, formSchema, "KEY_NEW");
		detailsAdapter.setNewMode(true);
		detailsAdapter.setEditMode(true);
		detailsAdapter.setShouldShowPermissionArrayAsParticipants(true);
		return detailsAdapter;
	}

	@Override
	public FormSchema createFormSchema(Context context) {
		return new FormSchema(
				getFormSchemaKey(),
				new ArrayList<FieldCategory>(
						Arrays.asList(
								new FieldCategory[] {
										new FieldCategory(
												R.string.task_details,
												ServerCalls.getInstance().isServerVersionAtLeast("15.0.4") ?
														Arrays.asList(new Field[] {
																new Field(ProviderEntity.KEYWORD, 16, true, true),
																new Field(ProviderEntity.TODOOWNER, 0, true, true)
														}) : Arrays.asList(new Field[] {
																new Field(ProviderEntity.KEYWORD, 16, true, true)
														}),
												null
										),
										new FieldCategory(R.string.status,
												SmartDesignProduct.HAS_WORKINGSTATUS ? Arrays.asList(new Field[] {
														new Field(Task.WORKINGSTATUS, 9, true, true)
																.setDefaultValuePosition(0)
																.setMandatory(true),
														new Field(Task.WORKINGCOMMENT, 0, true, true),
														new Field(Task.WORKINGPERCENT, 18, true, true),
														new Field(Task.PRIORITY, 9, true, true)
																.setDefaultValue("A")
																.setMandatory(true)
																.setPossibleValues(getPriorityValues())
												}) : Arrays.asList(new Field[] {
														new Field(Task.WORKINGPERCENT, 18, true, true),
														new Field(Task.PRIORITY, 9, true, true)
																.setDefaultValue("A")
																.setMandatory(true)
																.setPossibleValues(getPriorityValues())
												}),
												null
										),
										new FieldCategory(R.string.date_and_time,
												Arrays.asList(new Field[] {
														new Field(Task.START_DT, 5, true, true),
														new Field(Task.END_DT, 5, true, true)
												}),
												null
										),
										SmartDesignProduct.HAS_NOTES_FIELD ? new FieldCategory(R.string.keywords,
												Arrays.asList(new Field[] {
														new Field(Task.NOTES, 1, true, true)
												}),
												null
										) : new FieldCategory(-1, Arrays.asList(new Field[] {

										}), null),
										new FieldCategory(R.string.permission,
												Arrays.asList(new Field[] {
														new RadioGroupField(ProviderEntity.FOREIGNEDITPERMISSION.name, true, true,
																R.array.permissions_full_rights_and_private_array,
																R.array.permissions_full_rights_and_private_strings_array)
																.setDefaultValue("65535")
												}),
												null
										),
										new FieldCategory(R.string.notes,
												Arrays.asList(new Field[] {
														new Field(Task.NOTES2, 1, true, true)
												}),
												null
										)
								}
						)
				)
		);
	}

	/**
	 * Builds a fresh list of A, B and C for each call, with key and label identical; the mandatory
	 * priority field defaults to "A".
	 */
	private ArrayList<ListItem> getPriorityValues() {
		ArrayList<ListItem> priorities = new ArrayList<ListItem>();
		priorities.add(new ListItem("A", "A"));
		priorities.add(new ListItem("B", "B"));
		priorities.add(new ListItem("C", "C"));
		return priorities;
	}

	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(
		Gguid objectId, boolean showForeignData,
		int contactIdForForeignData, Long startTime, Long endTime
	) {
		return FragmentFactory.taskDetails(objectId);
	}

	@Override
	public NewFragmentBuilderSyntax createNewDetailsFragmentBuilder() {
		return FragmentFactory.taskNewDetails();
	}

	@Override
	public EditFragmentBuilderSyntax createEditDetailsFragmentBuilder(Gguid gguid) {
		return FragmentFactory.taskEditDetails(gguid);
	}

	@Override
	public int getNameResourceId() {
		return R.string.task;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.tasks;
	}

	@Override
	public int getNewDetailsResourceId() {
		return R.string.new_task;
	}

	@Override
	public int getIconResourceId() {
		return R.drawable.objtype_task;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_task;
	}

	@Override
	public boolean needAutoFillPersonInCharge() {
		return false;
	}

	@Override
	public boolean canCreateNewEntity(Controller controller) {
		// Creation needs both conditions: the user is not licensed for Exchange-connected tasks,
		// and the entity permission is at least 128. For example, permission 64 without that
		// licence still returns false.
		return !controller.getUserProfile().isExchangeConnectTaskLicensed() && getDetailsEntity().getEntityPermission() >= 128;
	}

	@Override
	public String getListOrder() {
		// The newest start date comes first; ties are broken by ascending `GGUID`.
		return Task.START_DT.name + " DESC, " + Task.GGUID.name + " ASC";
	}

	@Override
	public BaseDetailsEntity getDetailsEntity() {
		return entities.task;
	}

	@Override
	public String getFragmentTitle(Cursor cursor) {
		return CursorUtility.getString(cursor, Task.KEYWORD.name);
	}

	@Override
	public String getListItemSubText(Cursor cursor, Context context) {
		String percent = CursorUtility.getString(cursor, Task.WORKINGPERCENT.name);
		String status = CursorUtility.getString(cursor, Task.WORKINGSTATUS.name);
		// The fallback status from the percentage applies only when the column is null; an empty
		// status string is kept as it is.
		if (status == null) {
			status = Utility.getTaskStatusFromPercent(percent, context, null);
		}
		// Worked examples: percent "50" with status "Open" gives "50%, Open"; no percent with
		// "Open" gives "Open"; both empty gives "".
		String str = "";
		if (Utility.isNotEmpty(percent)) {
			str = percent + "%";
		}
		if (Utility.isNotEmpty(status)) {
			str += (str.isEmpty() ? "" : ", ") + status;
		}
		return str;
	}

	@Override
	public Drawable getListItemIcon(Cursor cursor, Context context) {
		// The icon is built from the priority value by `IconBuilder`.
		String prio = CursorUtility.getString(cursor, Task.PRIORITY.name);
		return new IconBuilder(context.getResources()).buildTaskIcon(prio);
	}

	@Override
	public void setListItemPlusInfo(BaseListViewHolder viewHolder, Cursor cursor) {
		setPercentPlusInfo(viewHolder, CursorUtility.getInt(cursor, Task.WORKINGPERCENT.name));
	}

	@Override
	protected void setPercentPlusInfo(BaseListViewHolder viewHolder, Integer percent) {
		// Rows without a `plusInfo` view are skipped; a null percent hides the badge, and 75 shows
		// "75 %" coloured by `Utility.setProgressColor`.
		if (viewHolder.plusInfo != null) {
			if (percent != null) {
				viewHolder.plusInfo.setText(percent + " %");
				Utility.setProgressColor(viewHolder.plusInfo, percent);
				viewHolder.plusInfo.setVisibility(View.VISIBLE);
			}
			else {
				viewHolder.plusInfo.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_tasks;
	}

	@Override
	public boolean doProcessCursor(int loaderId, Cursor cursor, BaseDetailsAdapter detailsAdapter) {
		// Only the details loader triggers the note-format check. The method returns false in
		// every case, including for other loaders.
		if (loaderId == Constants.LOADER_ID_DETAILS) {
			checkForNoteFormatAndAppropriateServerVersion(loaderId, cursor, detailsAdapter);
		}
		return false;
	}

	@Override
	public LinkedContactHelper createLinkedContactHelper(GwObjectFragment f) {
		// The linked-contact helper is given the shared entities and the list link attribute
		// "phonecall".
		LinkedContactHelper helper = new LinkedContactHelper(f, entities);
		helper.setListLinkAttribute("phonecall");
		return helper;
	}
}
