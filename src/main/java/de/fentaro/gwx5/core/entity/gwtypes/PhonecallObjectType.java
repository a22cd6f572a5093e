/*
 * Defines the phone call object type (key "GWPHONECALL"): its names, icons, list sort order, list
 * row text and icon, the form schema and the details adapters for view, edit and new modes.
 * Loading the details screen runs as a chain. When the details loader finishes,
 * afterLoaderProcessed starts the contact-list loader. onCreateLoader builds that loader's query
 * of linked contacts from the entry gguid in the loader args. When it finishes, the darkener is
 * switched off. A cursor delivered under id 68 goes to the PhonecallDetailsAdapter as caller data.
 * All entity lookups go through the inherited entities field.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;

import de.fentaro.gwx5.Constants;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.adapter.typed.details.PhonecallDetailsAdapter;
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
import de.fentaro.gwx5.provider.entity.details.Phonecall;
import de.fentaro.gwx5.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;

import java.util.ArrayList;
import java.util.Arrays;

public class PhonecallObjectType extends ObjectType {

    private static final long serialVersionUID = 7028625189628804944L;

    /**
     * Required by Android's Parcelable contract; rebuilds an instance through the private Parcel
     * constructor, which hands the whole parcel to ObjectType.
     */
    public static final Parcelable.Creator<PhonecallObjectType> CREATOR = new Parcelable.Creator<PhonecallObjectType>() {
        @Override
        public PhonecallObjectType createFromParcel(Parcel in) {
            return new PhonecallObjectType(in);
        }

        @Override
        public PhonecallObjectType[] newArray(int size) {
            return new PhonecallObjectType[size];
        }
    };

    private PhonecallObjectType(Parcel in) {
        super(in);
    }

    /**
     * Public constructor; passes the fixed type key up to ObjectType.
     */
    public PhonecallObjectType() {
        super("GWPHONECALL");
    }

    @Override
    public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid gguid, boolean showDetails, int extraType, Long start, Long end) {
        // Only the gguid matters for phone calls; showDetails, extraType, start and end are
        // ignored.
        return FragmentFactory.phonecallDetails(gguid);
    }

    @Override
    public int getNameResourceId() {
        return R.string.phonecall;
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.phonecalls;
    }

    @Override
    public String getListOrder() {
        // Newest calls first: an ORDER BY clause on the start date column, descending.
        return Phonecall.START_DT.name + " DESC";
    }

    @Override
    public BaseDetailsEntity getDetailsEntity() {
        return entities.phonecall;
    }

    @Override
    public NewFragmentBuilderSyntax createNewDetailsFragmentBuilder() {
        return FragmentFactory.phonecallNewDetails();
    }

    @Override
    public EditFragmentBuilderSyntax createEditDetailsFragmentBuilder(Gguid gguid) {
        return FragmentFactory.phonecallEditDetails(gguid);
    }

    @Override
    public int getNewDetailsResourceId() {
        return R.string.new_phonecall;
    }

    @Override
    public boolean canCreateNewEntity(Controller controller) {
        // The controller is not consulted; creation depends only on the details entity's
        // permission value reaching at least 128.
        return getDetailsEntity().getEntityPermission() >= 128;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.objtype_phonecall;
    }

    @Override
    public FormSchema createFormSchema(Context resources){
        // Priority options for the urgency field: stored values "0" to "3" paired with localized
        // labels. The order of this list fixes the positions that setDefaultValuePosition on the
        // urgency field refers to.
        ArrayList<ListItem> values = new ArrayList<>();
        values.add(new ListItem("0", resources.getString(R.string.phonecall_priority_low)));
        values.add(new ListItem("1", resources.getString(R.string.phonecall_priority_normal)));
        values.add(new ListItem("2", resources.getString(R.string.phonecall_priority_urgent)));
        values.add(new ListItem("3", resources.getString(R.string.phonecall_priority_high_priority)));

        Phonecall.getStatusLabelMap(resources);
        // Five categories in display order: call details, address info, date and time, permission,
        // notes. Urgency and state are mandatory. End date, customer info, dialled number and
        // state are set to Display.EDIT, while ContactBlock (keyed by a literal name, not a
        // column) and duration are set to Display.VIEW. The permission radio group defaults to
        // "65535".
        return new FormSchema(getFormSchemaKey(),
                new ArrayList<FieldCategory>(Arrays.asList(
                        new FieldCategory(R.string.cform_cat_phonecall_details, Arrays.asList(
                                new Field(Phonecall.KEYWORD, 0, true, true),
                                new Field(Phonecall.DIALLEDTOPIC, 0, true, true),
                                new Field(Phonecall.URGENCY, 14, true, true).setMandatory(true).setPossibleValues(values).setDefaultValuePosition(1)),
                                null
                        ),
                        new FieldCategory(R.string.cform_cat_address_info, Arrays.asList(
                                new Field(Phonecall.CUSTOMERSHORTINFO, 0, true, true).setDisplay(Field.Display.EDIT),
                                new Field(Phonecall.DIALLEDNUMBER, 2, true, true).setDisplay(Field.Display.EDIT),
                                new Field(Phonecall.STATE, 9, true, true).setDisplay(Field.Display.EDIT).setMandatory(true).setDefaultValuePosition(4),
                                new Field("ContactBlock", 22, true, true).setDisplay(Field.Display.VIEW)),
                                null
                        ),
                        new FieldCategory(R.string.date_and_time, Arrays.asList(
                                new Field(Phonecall.START_DT, 5, true, true),
                                new Field(Phonecall.END_DT, 5, true, true).setDisplay(Field.Display.EDIT),
                                new Field(Phonecall.DURATION, 17, true, true).setDisplay(Field.Display.VIEW)),
                                null
                        ),
                        new FieldCategory(R.string.permission, Arrays.asList(new RadioGroupField(ProviderEntity.FOREIGNEDITPERMISSION.name, true, true, R.array.permissions_full_rights_and_private_array, R.array.permissions_full_rights_and_private_strings_array).setDefaultValue("65535")),
                                null
                        ),
                        new FieldCategory(R.string.cform_cat_notizen, Arrays.asList(
                                new Field(Phonecall.NOTES2, 1, true, true)),
                                null
                        )
                ))
        );
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, GwObjectFragment fragment, Bundle args) {

        // The entry id must be stored in args under "ENTRY_GGUID"; if it is absent, gguid is null
        // and the contact-list case fails when it reads idAsText.
        Gguid gguid = (Gguid) args.getSerializable("ENTRY_GGUID");
        // Remains null for any id other than LOADER_ID_CONTACT_LIST, so unsupported ids yield a
        // null loader.
        CursorLoader cursorLoader = null;

        switch (id) {
            case Constants.LOADER_ID_CONTACT_LIST:
                FragmentActivity act = fragment.getActivity();
                // Select all contacts linked with the phonecall

                cursorLoader = new CursorLoader(
                        act,
                        entities.contactLinkedTo.getContentUri(),
                        null,
                        BaseLinkedToEntity.LINKEDTO.name + " = ?",
                        new String[]{gguid.idAsText, entities.phonecall.getDataObjectType(), "phonecall", entities.contact.getDataObjectType()},
                        null
                );
                break;
        }

        return cursorLoader;
    }

    @Override
    public boolean doProcessCursor(int id, Cursor data, BaseDetailsAdapter viewAdapterStandard) {
        // Returns true only when the id is 68 and the cursor was handed to the adapter; any other
        // id returns false.
        boolean processed = true;

        switch (id) {
            case 68:
                ((PhonecallDetailsAdapter) viewAdapterStandard).setCallerData(data);
                break;
            default:
                processed = false;
                break;
        }

        return processed;
    }

    @Override
    public boolean afterLoaderProcessed(int id, GwObjectFragment fragment) {
        // Details done: start the contact-list loader and still return false. Contact list done:
        // hide the darkener and return true. Other ids: false.
        boolean processed = false;

        switch (id) {
            case Constants.LOADER_ID_DETAILS:
                // Passes null args and the fragment itself as loader callbacks, so the fragment's
                // callbacks receive the contact-list results.
                fragment.getLoaderManager().initLoader(Constants.LOADER_ID_CONTACT_LIST, null, fragment);
                break;
            case Constants.LOADER_ID_CONTACT_LIST:
                fragment.setLoaderWithDarkenerOn(false);
                processed = true;
                break;
            default:
                break;
        }

        return processed;
    }

    @Override
    public String getFragmentTitle(Cursor data) {
        // The title is the call's keyword column and may be null if the column is empty.
        return CursorUtility.getString(data, Phonecall.KEYWORD.name);
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_phonecall;
    }

    @Override
    public BaseDetailsAdapter createViewGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
        // View mode: the adapter is keyed by the id text and shows the permission array as
        // participants.
        BaseDetailsAdapter adapter = new PhonecallDetailsAdapter(context, formSchema, gguid.idAsText);
        adapter.setShouldShowPermissionArrayAsParticipants(true);
        return adapter;
    }

    @Override
    public BaseDetailsAdapter createEditGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
        // Edit mode: same setup as the view adapter, plus edit mode switched on.
        BaseDetailsAdapter adapter = new PhonecallDetailsAdapter(context, formSchema, gguid.idAsText);
        adapter.setEditMode(true);
        adapter.setShouldShowPermissionArrayAsParticipants(true);
        return adapter;
    }

    @Override
    public BaseDetailsAdapter createNewGwObjectAdapter(Context context, FormSchema formSchema) {
        // A new call has no gguid yet, so the placeholder key "KEY_NEW" is used, with both new and
        // edit modes on.
        BaseDetailsAdapter adapter = new PhonecallDetailsAdapter(context, formSchema, "KEY_NEW");
        adapter.setNewMode(true);
        adapter.setEditMode(true);
        adapter.setShouldShowPermissionArrayAsParticipants(true);
        return adapter;
    }

    @Override
    public LinkedContactHelper createLinkedContactHelper(GwObjectFragment fragment) {
        LinkedContactHelper linkedContactHelper = new LinkedContactHelper(fragment, entities);
        // Uses the same link attribute that getLinkedContactListAttribute returns.
        linkedContactHelper.setListLinkAttribute("phonecall");
        return linkedContactHelper;
    }

    @Override
    public String getLinkedContactListAttribute() {
        return "phonecall";
    }

    @Override
    public String getListItemSubText(Cursor data, Context context) {
        // Builds the list row subtitle from the dialled number and the start time. With number
        // "123" and a valid start, it returns "123", a newline, then the dash-formatted date and
        // time. With no number, it returns the date alone, with no leading newline. With a null or
        // non-positive start, it returns the number alone. With neither, it returns "".
        String mainText = CursorUtility.getString(data, Phonecall.DIALLEDNUMBER.name);
        String subText = null;
        // A start value of zero or less counts as missing, just like null.
        if (CursorUtility.getLong(data, Phonecall.START_DT.name) != null &&
                CursorUtility.getLong(data, Phonecall.START_DT.name) > 0) {
            subText = XRMDateFormatter.getDateTimeWithDash(CursorUtility.getLong(data, Phonecall.START_DT.name));
        }

        mainText = Utility.isNotEmpty(mainText) ? mainText : "";
        subText = subText != null ? (Utility.isEmpty(mainText) ? subText : "\n" + subText) : "";
        return mainText + subText;
    }

    @Override
    public Drawable getListItemIcon(Cursor data, Context context) {
        // The icon is chosen only from the state string; IconBuilder decides how to handle null or
        // unknown states.
        String status = CursorUtility.getString(data, Phonecall.STATE.name);
        IconBuilder iconBuilder = new IconBuilder(context.getResources());
        return iconBuilder.buildPhonecallIcon(status);
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_phonecalls;
    }

}
