/*
 * Describes how questionnaire objects are shown in the app. The form puts the online link in an
 * untitled first category and the audit, template, status and score fields in a titled details
 * category. Lists are sorted by template and labelled from cursor columns, with the status and
 * score combined into the sub-text. Detail screens go to the questionnaire fragment and
 * `QuestionnaireDetailsAdapter`, and this type never offers creation of new entries. The
 * Parcelable `CREATOR` rebuilds an instance through the private parcel constructor.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.adapter.typed.details.QuestionnaireDetailsAdapter;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Questionaire;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;

import java.util.ArrayList;
import java.util.Arrays;

public class QuestionaireObjectType extends ObjectType {

	private static final long serialVersionUID = -8745443254304682617L;

	/**
	 * Android uses this creator to rebuild the type from a Parcel; each instance is restored by
	 * the private constructor, which leaves all reading to the `ObjectType` parcel constructor.
	 */
	public static final Parcelable.Creator<QuestionaireObjectType> CREATOR = new Parcelable.Creator<QuestionaireObjectType>() {
		@Override
		public QuestionaireObjectType createFromParcel(Parcel in) {
			return new QuestionaireObjectType(in);
		}

		@Override
		public QuestionaireObjectType[] newArray(int size) {
			return new QuestionaireObjectType[size];
		}
	};

	private QuestionaireObjectType(Parcel in) {
		super(in);

	}

	public QuestionaireObjectType() {
		// The only public way to build this type; it passes the fixed type key to `ObjectType`.
		super("GWQUESTIONAIRE");
	}

	@Override
	public FormSchema createFormSchema(Context context) {
		// The first category has a null title, so the online link stands on its own above the
		// titled details block; `TEMPLATE` is the only field given type code 16 instead of 0.
		return new FormSchema(
				getFormSchemaKey(),
				new ArrayList<FieldCategory>(
						Arrays.asList(new FieldCategory[] {
								new FieldCategory(
										null,
										Arrays.asList(new Field[] { new Field(Questionaire.ONLINE_LINK, 0, true, true) }),
										null
								),
								new FieldCategory(
										R.string.questionnaire_details,
										Arrays.asList(new Field[] {
												new Field(Questionaire.INSERTUSER, 0, true, true),
												new Field(Questionaire.INSERTTIMESTAMP, 0, true, true),
												new Field(Questionaire.UPDATEUSER, 0, true, true),
												new Field(Questionaire.UPDATETIMESTAMP, 0, true, true),
												new Field(Questionaire.TEMPLATE, 16, true, true),
												new Field(Questionaire.STATUS, 0, true, true), new Field(Questionaire.SCORE, 0, true, true)
										}),
										null
								)
						})
				)
		);
	}

	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(
		Gguid objectId, boolean showForeignData,
		int contactIdForForeignData, Long startTime, Long endTime
	) {
		// Only the object id reaches the questionnaire fragment; the foreign-data flag, contact id
		// and time range are ignored.
		return FragmentFactory.questionaireDetails(objectId);
	}

	@Override
	public int getNameResourceId() {
		return R.string.questionnaire;
	}

	@Override
	public int getNamePluralResourceId() {
		return R.string.questionnaires;
	}

	@Override
	public int getIconResourceId() {
		return R.drawable.objtype_questionnaire;
	}

	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_questionnaire;
	}

	@Override
	public String getListOrder() {
		// `TEMPLATE` has no direction, so the SQL default ascending order applies; the ascending
		// `GGUID` keeps rows that share a template in a fixed order.
		return Questionaire.TEMPLATE.name + ", " + Questionaire.GGUID.name + " ASC";
	}

	@Override
	public String getFragmentTitle(Cursor cursor) {
		return CursorUtility.getString(cursor, Questionaire.KEYWORD.name);
	}

	@Override
	public BaseDetailsEntity getDetailsEntity() {
		return entities.questionaire;
	}

	@Override
	public String getListItemText(Cursor cursor, Context context) {
		return CursorUtility.getString(cursor, Questionaire.TEMPLATE.name);
	}

	@Override
	public String getListItemSubText(Cursor cursor, Context context) {
		// The status and score are combined into text such as "Done (80)".
		String status = CursorUtility.getString(cursor, Questionaire.STATUS.name);
		String score = CursorUtility.getString(cursor, Questionaire.SCORE.name);
		// A missing score is shown as 0, so status "Done" with no score gives "Done (0)".
		if (Utility.isEmpty(score)) {
			score = "0";
		}
		// Without a status the sub-text is empty even when a score exists; for example, score 80
		// with no status returns "".
		return Utility.isNotEmpty(status) ? status + " (" + score + ")" : "";
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.app_questionnaires;
	}

	@Override
	public boolean canCreateNewEntity(Controller controller) {
		// This type always returns false, so no create action is offered for questionnaires.
		return false;
	}

	@Override
	public BaseDetailsAdapter createViewGwObjectAdapter(Context context, FormSchema formSchema, Gguid gguid) {
		// The adapter receives the text form of the id, not the `Gguid` object.
		return new QuestionnaireDetailsAdapter(context, formSchema, gguid.idAsText);
	}
}
