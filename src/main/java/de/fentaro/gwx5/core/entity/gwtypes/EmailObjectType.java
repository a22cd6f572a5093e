/*
 * Describes the "EMAILSTORE" object type: its display resources, the detail fragment for a given
 * key, and how a list row builds its subject, sender and send date from the cursor.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.provider.Entities;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Email;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.XRMDateFormatter;

public class EmailObjectType extends ObjectType {	

	private static final long serialVersionUID = 7642222956558834327L;

	/**
	 * Recreates the type from a Parcel via the private constructor, which hands the parcel to the
	 * superclass to restore its state.
	 */
	public static final Parcelable.Creator<EmailObjectType> CREATOR = new Parcelable.Creator<EmailObjectType>() {
		
		@Override
		public EmailObjectType[] newArray(int size) {
			return new EmailObjectType[size];
		}
		
		@Override
		public EmailObjectType createFromParcel(Parcel in) {
			return new EmailObjectType(in);
		}

	};

	private EmailObjectType(Parcel in) { super(in); }

	public EmailObjectType() {
		super("EMAILSTORE");
	}
	/**
	 * Only pk reaches the fragment factory; the remaining parameters are ignored.
	 */
	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid pk, boolean isHoliday, int overlapAppointmentCount, Long startTimeMillis, Long endTimeMillis) {
		return FragmentFactory.emailDetails(pk);
	}
	
	@Override
	public int getNameResourceId() {
		return R.string.email;
	}
	
	@Override
	public int getNamePluralResourceId() {
		return R.string.emails;
	}

	@Override
	public int getIconResourceId() {
		return R.drawable.objtype_email;
	}
	
	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_email;
	}

	@Override
	public String getFragmentTitle(Cursor cursor) {
		return CursorUtility.getString(cursor, Email.KEYWORD.name);
	}

	@Override
	public int getTabIconResourceId() {
		return R.drawable.objtype_email;
	}
	
	/**
	 * Looks the entity up on the Entities singleton instead of an inherited field.
	 */
	@Override
	public BaseDetailsEntity getDetailsEntity() {
		return Entities.getInstance().email;
	}

	/**
	 * List rows show SUBJECT, while getFragmentTitle uses KEYWORD.
	 */
	@Override
	public String getListItemText(Cursor c, Context context) {
		return CursorUtility.getString(c, Email.SUBJECT.name);
	}
	
	/**
	 * Joins sender and send date with a newline only when both are present. A sender "x@y" and a
	 * date give "x@y\n" plus the date. A missing sender gives only the date, a null date gives
	 * only the sender, and neither gives "".
	 */
	@Override
	public String getListItemSubText(Cursor c, Context context) {
		String subText;
		String from = CursorUtility.getString(c, Email.XFROM.name, "");
		Long sendDateLong = CursorUtility.getLong(c, Email.SENDDATE.name);
		// The "" fallback passed to getString lets the sender be compared without a null test.
		String separator = !from.equals("") && sendDateLong != null ? "\n" : "";
		String sendDate = sendDateLong != null ? XRMDateFormatter.getDateTimeWithDash(sendDateLong) : "";
		subText = from + separator + sendDate;
		return subText;
	}
}
