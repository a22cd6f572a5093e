/*
 * Describes how contact records of entity ADDRESS are shown and created. List rows are built from
 * cursor columns (surname, first name, company, function, town), and detail screens come from
 * FragmentFactory.contactDetails. The list icon first tries a cached thumbnail looked up by the
 * row's GGUID through a lazily created ThumbnailLoader, and otherwise picks a company or person
 * icon. The same isOrganisation test also chooses the unknown-title string. New entries start
 * through the tab controller's left fragment, and only when the contact details entity reports a
 * permission of at least 128.
 */
package de.fentaro.gwx5.core.entity.gwtypes;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.cache.ThumbnailLoader;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.Utility;

/**
 * ObjectType for entity ADDRESS.
 */
public class AddressObjectType extends ObjectType {
    private static final long serialVersionUID = 3026533233002065909L;

    public AddressObjectType() {
        super("ADDRESS");
    }

    /**
     * Rebuilds an instance from a Parcel; the CREATOR below is its only caller.
     */
    private AddressObjectType(Parcel in) {
        super(in);
    }

    public static final Parcelable.Creator<AddressObjectType> CREATOR = new Parcelable.Creator<AddressObjectType>() {
        @Override
        public AddressObjectType createFromParcel(Parcel in) {
            return new AddressObjectType(in);
        }

        @Override
        public AddressObjectType[] newArray(int size) {
            return new AddressObjectType[size];
        }
    };

    /**
     * Only the GGUID and contact type reach the contact details builder; the holiday flag and both
     * timestamps are ignored for this type.
     */
    @Override
    public MainFragmentBuilderSyntax createDetailFragmentBuilder(Gguid gguid,
            boolean isHoliday, int contactType, Long startTimestamp, Long endTimestamp) {
        return FragmentFactory.contactDetails(gguid, contactType);
    }

    @Override
    public int getNameResourceId() {
        return R.string.contact;
    }

    @Override
    public int getNamePluralResourceId() {
        return R.string.contacts;
    }

    @Override
    public int getNewDetailsResourceId() {
        return R.string.new_contact_dialog_person;
    }

    @Override
    public int getIconResourceId() {
        return R.drawable.objtype_address;
    }

    @Override
    public int getUnknownResourceId() {
        return R.string.unknown_contact;
    }

    @Override
    public boolean canCreateNewEntity(Controller controller) {
        // Returns false whenever the contact entity's permission value is below 128, so 127 gives
        // false and 128 gives true.
        return getDetailsEntity().getEntityPermission() >= 128;
    }

    /**
     * Builds the row title. A non-empty surname gets the first name appended after a comma: NAME
     * "A" and CHRISTIANNAME "B" give "A, B". Without a surname, the company is used, then the
     * first name, else an empty string. The first name is only checked for null, so an empty first
     * name still yields "A, ".
     */
    @Override
    public String getListItemText(Cursor cursor, Context context) {
        String name = CursorUtility.getString(cursor, Contact.NAME.name);
        String christianName = CursorUtility.getString(cursor, Contact.CHRISTIANNAME.name);
        String company = CursorUtility.getString(cursor, Contact.COMPNAME.name);
        if (Utility.isNotEmpty(name)) {
            if (christianName != null) {
                name += ", " + christianName;
            }
        } else {
            if (Utility.isNotEmpty(company)) {
                name = company;
            } else if (christianName != null) {
                name = christianName;
            } else {
                name = "";
            }
        }
        return name;
    }

    /**
     * Builds the second row line. With a surname it shows company and function joined by a comma,
     * either one alone, or an empty string. Without a surname but with a company, the title
     * already shows the company, so TOWN1 is returned as CursorUtility delivers it. With neither,
     * the result is empty.
     */
    @Override
    public String getListItemSubText(Cursor cursor, Context context) {
        String city1 = CursorUtility.getString(cursor, Contact.TOWN1.name);
        String name = CursorUtility.getString(cursor, Contact.NAME.name);
        String company = CursorUtility.getString(cursor, Contact.COMPNAME.name);
        String function = CursorUtility.getString(cursor, Contact.FUNCTION.name);

        String address = "";
        if (Utility.isNotEmpty(name)) {
            if (Utility.isNotEmpty(company)) {
                address = company;
                if (Utility.isNotEmpty(function)) {
                    address += ", " + function;
                }
            } else if (Utility.isNotEmpty(function)) {
                address = function;
            }
        } else if (Utility.isNotEmpty(company)) {
            address = city1;
        }

        return address;
    }

    /**
     * Prefers the cached thumbnail for the row's GGUID and wraps it in a BitmapDrawable. On a
     * cache miss it falls back to the company or person type icon, decided by isOrganisation.
     */
    @Override
    public Drawable getListItemIcon(Cursor cursor, Context context) {
        String gguid = CursorUtility.getString(cursor, Contact.GGUID.name);
        Bitmap addresBitmap = getAddressImageLoader(context).getCachedImage(gguid);
        if (addresBitmap == null) {
            return context
                    .getResources()
                    .getDrawable(
                            isOrganisation(cursor) ? R.drawable.objtype_address_company
                                    : R.drawable.objtype_address);
        } else {
            return new BitmapDrawable(context.getResources(), addresBitmap);
        }
    }

    /**
     * Transient, so Java serialization skips it; after restore it is null and the getter creates
     * it again.
     */
    private transient ThumbnailLoader addressImageLoader;

    /**
     * Creates the loader on first use with the first Context passed in and reuses it for every
     * later call, whatever context those calls bring.
     */
    private ThumbnailLoader getAddressImageLoader(Context context) {
        if (this.addressImageLoader == null) {
            this.addressImageLoader = new ThumbnailLoader(context);
        }

        return this.addressImageLoader;
    }

    @Override
    public String getListItemUnknownTitle(Cursor cursor, Context context) {
        return isOrganisation(cursor) ? context.getString(R.string.unknown_company) : context
                .getString(R.string.unknown_contact);
    }

    /**
     * True when the GWISCONTACT column is null or equals "false" in any letter case. Any other
     * value, such as "true", marks the row as a person.
     */
    private boolean isOrganisation(Cursor cursor) {
        String organisationColumn = Contact.GWISCONTACT.name;
        String organisation = CursorUtility.getString(cursor, organisationColumn);
        boolean is_organisation = organisation == null || organisation.equalsIgnoreCase("false");
        return is_organisation;
    }

    /**
     * Sorts by surname, then company, then GGUID as a final tiebreaker, all ascending, so rows
     * with equal names keep a stable order.
     */
    @Override
    public String getListOrder() {
        return Contact.NAME.name + " ASC, " + Contact.COMPNAME.name + " ASC, "
                + Contact.GGUID.name + " ASC";
    }

    @Override
    public BaseDetailsEntity getDetailsEntity() {
        return entities.contact;
    }

    @Override
    public String getFragmentTitle(Cursor cursor) {
        return CursorUtility.getString(cursor, Contact.KEYWORD.name);
    }

    /**
     * Context and linkTo are not used; the top layer's left fragment starts the new contact.
     */
    @Override
    public void doNewButtonCommand(TabController tabController, Context context, GwObject linkTo) {
        tabController.getTopLayer().getLeftFragment().newContact();
    }

    @Override
    public int getTabIconResourceId() {
        return R.drawable.app_contacts;
    }

}
