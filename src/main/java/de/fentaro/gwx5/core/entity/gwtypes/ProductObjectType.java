/*
 * Describes the product object type (key "BSPRODUCT") with only the basics: names, unknown label,
 * icon and details entity. Its detail screen is not a dedicated one; it reuses the dossier details
 * builder and passes this type along so that builder can tell products apart.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;

public class ProductObjectType extends ObjectType {

    private static final long serialVersionUID = -1082209149127216463L;

    public static final Parcelable.Creator<ProductObjectType> CREATOR = new Parcelable.Creator<ProductObjectType>() {
        @Override
        public ProductObjectType createFromParcel(Parcel in) {
            return new ProductObjectType(in);
        }

        @Override
        public ProductObjectType[] newArray(int size) {
            return new ProductObjectType[size];
        }
    };

    private ProductObjectType(Parcel in) {
        super(in);
    }

    public ProductObjectType() {
        super("BSPRODUCT");
    }

    @Override
    public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid gguid, boolean showDetails, int extraType, Long start, Long end) {
        // Forwards showDetails and this type to the dossier builder; extraType, start and end are
        // ignored.
        return FragmentFactory.dossierDetails(gguid, showDetails, this);
    }

    @Override
    public int getNameResourceId() {
        // Singular and plural both return the same R.string.products resource.
        return R.string.products;
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.products;
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_product;
    }

    @Override
    public BaseDetailsEntity getDetailsEntity() {
        return entities.product;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.objtype_product;
    }
}
