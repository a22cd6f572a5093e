/*
 * Describes the "DOCUMENT" object type to the shared ObjectType framework: display resources, list
 * sort order, list row text and icon, the permission check for creating documents, and the detail
 * fragments and adapters. A new document goes through createNewDetailsFragmentBuilder, then
 * createFormSchema (stored under getFormSchemaKey), then createNewGwObjectAdapter. An existing one
 * is shown through createDetailFragmentBuilder and createViewGwObjectAdapter with its Gguid. The
 * Parcel constructor and CREATOR let the type travel inside Android bundles and be restored with
 * its superclass state. Existing documents cannot be edited, because canEdit always returns false.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.adapter.typed.details.DocumentDetailsAdapter;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentBuilderSyntax;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.field.RadioGroupField;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Document;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.XRMDateFormatter;

import java.util.ArrayList;
import java.util.Arrays;

public class DocumentObjectType extends ObjectType {

	private static final long serialVersionUID = 6792072380794277899L;

	/**
	 * Rebuilds instances from a Parcel through the private constructor, so the superclass reads
	 * back the state it wrote when the type was parcelled.
	 */
	public static final Parcelable.Creator<DocumentObjectType> CREATOR = new Parcelable.Creator<DocumentObjectType>() {
		
		@Override
		public DocumentObjectType[] newArray(int size) {
			return new DocumentObjectType[size];
		}
		
		@Override
		public DocumentObjectType createFromParcel(Parcel in) {
			return new DocumentObjectType(in);
		}

	};

	private DocumentObjectType(Parcel in) {
		super(in);
	}

	public DocumentObjectType() {
		super("DOCUMENT");
	}

	/**
	 * Only the primary key is used; the holiday flag, overlap count and start and end times are
	 * ignored for documents.
	 */
	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(
			Gguid pk, boolean isHoliday, int overlapAppointmentCount,
			Long startTimeMillis, Long endTimeMillis) {
		return FragmentFactory.documentDetails(pk);
	}

	@Override
	public NewFragmentBuilderSyntax createNewDetailsFragmentBuilder() {
		return FragmentFactory.documentNewDetails();
	}
	
	@Override
	public int getNameResourceId() {
		return R.string.document;
	}
	
	@Override
	public int getNamePluralResourceId() {
		return R.string.documents;
	}

	@Override
	public int getNewDetailsResourceId() {
		return R.string.new_memo;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_document;
	}
	
	@Override
	public int getIconResourceId() {
		return R.drawable.objtype_document;
	}

	/**
	 * Creation is allowed when the document entity's permission value is 128 or more. The
	 * controller argument is not consulted.
	 */
	@Override
	public boolean canCreateNewEntity(Controller controller) {
		return getDetailsEntity().getEntityPermission() >= 128;
	}
	
	@Override
	public boolean canEdit(Controller controller) {
		return false;
	}
	
	/**
	 * Sorts by last update, newest first, with GGUID ascending as a tiebreaker so that rows with
	 * equal timestamps keep a fixed order between queries.
	 */
	@Override
	public String getListOrder() {
		return Document.UPDATETIMESTAMP.name + " DESC, " + Document.GGUID.name + " ASC";
	}
	
	/**
	 * Reads the document entity from the inherited entities field.
	 */
	@Override
	public BaseDetailsEntity getDetailsEntity() {
		return entities.document;
	}

	@Override
	public String getFragmentTitle(Cursor cursor) {
		return CursorUtility.getString(cursor, Document.KEYWORD.name); 
	}
	
	/**
	 * Ignores context and linkTo and hands the action to the left fragment of the tab's top layer.
	 */
	@Override
	public void doNewButtonCommand(TabController tabController, Context context, GwObject linkTo) {
		tabController.getTopLayer().getLeftFragment().newDocument();
	}
	
	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_documents;
	}

	/**
	 * Appends "_new" to the inherited key, so the schema built in createFormSchema is registered
	 * under a different key than the base one.
	 */
	@Override
	public String getFormSchemaKey() {
		return super.getFormSchemaKey() + "_new";
	}
	
	/**
	 * The update timestamp is held as a string and converted to epoch millis before formatting. A
	 * null column yields an empty string instead of a date.
	 */
	@Override
	public String getListItemSubText(Cursor c, Context context) {
		String value = CursorUtility.getString(c, Document.UPDATETIMESTAMP.name);
		return value != null ? XRMDateFormatter.getDateTimeWithDash(DateConverter.getTimeMillisFromString(value)) : "";
	}
	
	/**
	 * The icon depends on both the TYPE and GWFILETYPE columns of the current row. A fresh
	 * IconBuilder is made on each call from the context's resources.
	 */
	@Override
	public Drawable getListItemIcon(Cursor c, Context context) {
		String type = CursorUtility.getString(c, Document.TYPE.name);
		String gwfileType = CursorUtility.getString(c, Document.GWFILETYPE.name);
		IconBuilder ib = new IconBuilder(context.getResources());
		return ib.buildDocumentIcon(type, gwfileType);
	}

	/**
	 * Builds six categories in display order: an untitled one holding only the open button, then
	 * details (keyword and file type), document metadata (insert and update user and time),
	 * keywords, permission, and notes. The permission radio group wraps its field in a Field array
	 * so that Arrays.asList yields a list of Field, and it defaults to the string "65535" built
	 * from 0xFFFF.
	 */
	@Override
	public FormSchema createFormSchema(Context context) {
		@SuppressWarnings("unchecked")
		FormSchema schema = new FormSchema(getFormSchemaKey(), 
			new ArrayList<FieldCategory>(Arrays.asList(
				new FieldCategory(null, Arrays.asList(
					new Field("Open_Button", 22, false, true, false, false)
				), null),
				
				new FieldCategory(R.string.details, Arrays.asList(
					new Field(Document.KEYWORD, 16, true, true),
					new Field(Document.GWFILETYPE, 0, false, true, false, false)
				), null),
	
				new FieldCategory(R.string.cform_cat_document, Arrays.asList(
					new Field(Document.INSERTUSER, 0, false, true, false, false),
					new Field(Document.INSERTTIMESTAMP, 0, false, true, false, false),
					new Field(Document.UPDATEUSER, 0, false, true, false, false),
					new Field(Document.UPDATETIMESTAMP, 0, false, true, false, false)
				), null),
	
				new FieldCategory(R.string.keywords, Arrays.asList(
					new Field(Document.NOTES, 1, true, true, false, true)
				), null),
	
				new FieldCategory(R.string.permission, Arrays.asList(
					new Field[]{new RadioGroupField(Document.FOREIGNEDITPERMISSION.name, true, true,
							R.array.permissions_full_rights_and_private_array,
							R.array.permissions_full_rights_and_private_strings_array).setDefaultValue("" + 0xFFFF)}
				), null),
	
				new FieldCategory(R.string.cform_cat_notizen, Arrays.asList(
					new Field(Document.NOTES2, 1, true, true)
				), null)

			)));
		return schema;
	}

	/**
	 * Uses the literal id "KEY_NEW" because no Gguid exists yet. It turns on both new mode and
	 * edit mode so that the form opens ready for input.
	 */
	@Override
	public BaseDetailsAdapter createNewGwObjectAdapter(Context context, FormSchema formSchema) {
		BaseDetailsAdapter result = new DocumentDetailsAdapter(context, formSchema, "KEY_NEW");
		result.setNewMode(true);
		result.setEditMode(true);
		return result;
	}
	
	/**
	 * Views an existing document by passing the Gguid's text form as the adapter's id.
	 */
	@Override
	public BaseDetailsAdapter createViewGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
		return new DocumentDetailsAdapter(context, formSchema, gguid.idAsText);
	}
	
	
}
