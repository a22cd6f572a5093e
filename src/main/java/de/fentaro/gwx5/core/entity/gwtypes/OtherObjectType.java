/*
 * Covers object types that have no dedicated class, built from their type text. Detail views open
 * the dossier detail fragment, the short field list is GGUID and KEYWORD, and the icon is looked
 * up by the type text with a fallback to the unknown icon.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.util.IconMapBuilder;

import java.util.Map;

public class OtherObjectType extends ObjectType {

	private static final long serialVersionUID = 595902966143480240L;
	
	public static final Parcelable.Creator<OtherObjectType> CREATOR = new Creator<OtherObjectType>() {
		@Override
		public OtherObjectType createFromParcel(Parcel source) {
			return new OtherObjectType(source);
		}

		@Override
		public OtherObjectType[] newArray(int size) {
			return new OtherObjectType[size];
		}
	};

	public OtherObjectType(String asText) {
		super(asText);
	}

	private OtherObjectType(Parcel source) {
		super(source);
	}
	
	@Override
	public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid gguid, boolean creationMode, int anntypcode, Long activityStartTime, Long activityEndTime) {
		return FragmentFactory.dossierDetails(gguid, creationMode, this);
	}

	@Override
	public int getNameResourceId() {
		return R.string.details;
	}
	
	/**
	 * Singular and plural use the same string.
	 */
	@Override
	public int getNamePluralResourceId() {
		return R.string.details;
	}

	@Override
	public DatabaseField[] getFieldsShort() {
		return new DatabaseField[]{ProviderEntity.GGUID, ProviderEntity.KEYWORD};
	}
	
	@Override
	public int getUnknownResourceId() {
		return R.string.unknown_other;
	}

	@Override
	public int getIconResourceId() {
		Map<String, Integer> iconmap = new IconMapBuilder().getIconMap();
		// The icon map is rebuilt on each call; a type text missing from it gets objtype_unknown.
		return iconmap.containsKey(asText) ? iconmap.get(asText) : R.drawable.objtype_unknown;
	}
	
}
