/*
 * Layer whose panels come from fragment builders supplied at creation. Each panel hook that
 * AbstractLayer calls builds from the matching builder, and the link item and parent are returned
 * as given. The reload overloads swap in a new builder, rebuild the affected panel through
 * AbstractLayer's replace helpers, adjust edit mode, and then return the base class reload result.
 * The builders, link item, object type, gbt flag and tab icon id go into a Parcel and are read
 * back in the same order. The object type is also mirrored in a static field on FragmentFactory.
 */
package de.fentaro.gwx5.layer;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.builder.FragmentBuilder;
import de.fentaro.gwx5.dsl.layer.builder.FragmentFactory;
import de.fentaro.gwx5.dsl.layer.syntax.CalendarFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.DossierFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.EditFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.FragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;

public class DslLayer extends AbstractLayer {

    /**
     * Android's Parcelable creator. createFromParcel goes through the private Parcel constructor,
     * which must read fields in the order writeToParcel wrote them.
     */
    public static final Parcelable.Creator<DslLayer> CREATOR = new Parcelable.Creator<DslLayer>() {
        @Override
        public DslLayer createFromParcel(Parcel in) {
            return new DslLayer(in);
        }

        @Override
        public DslLayer[] newArray(int size) {
            return new DslLayer[size];
        }
    };

    /**
     * The onSet hooks call build() on these builders without null checks, so each builder must be
     * present whenever its hook runs. AbstractLayer always consults the calendar builder first
     * and, if it yields null, the dashboard builder.
     */
    private FragmentBuilderSyntax mainFragmentBuilder;
    private FragmentBuilderSyntax leftFragmentBuilder;
    private FragmentBuilderSyntax dossierFragmentBuilder;
    private FragmentBuilderSyntax calendarFragmentBuilder;
    private FragmentBuilderSyntax dashboardFragmentBuilder;
    private GwObject linkTo;
    private ObjectType gwObjectType;
    private BaseEntityORM parent;

    /**
     * Stores the builders, link item, parent and gbt flag. layerName takes the phone or the tablet
     * name according to isPhone.
     */
    public DslLayer(TabController tabController, Context context, FragmentBuilderSyntax mainFragmentBuilder,
                    FragmentBuilderSyntax leftFragmentBuilder,
                    FragmentBuilderSyntax dossierFragmentBuilder,
                    FragmentBuilderSyntax calendarFragmentBuilder,
                    FragmentBuilderSyntax dashboardFragmentBuilder,
                    String onPhoneLayerName,
                    String onTabletLayerName,
                    GwObject linkTo, boolean openedFromGbtFile,
                    BaseEntityORM parent) {
        super(tabController, context);
        this.mainFragmentBuilder = mainFragmentBuilder;
        this.leftFragmentBuilder = leftFragmentBuilder;
        this.dossierFragmentBuilder = dossierFragmentBuilder;
        this.calendarFragmentBuilder = calendarFragmentBuilder;
        this.dashboardFragmentBuilder = dashboardFragmentBuilder;
        this.linkTo = linkTo;
        this.parent = parent;
        this.openedFromGbtFile = openedFromGbtFile;
        // The object type is a snapshot of the static FragmentFactory value at construction; set()
        // later updates both this field and that static value.
        gwObjectType = FragmentFactory.gwObjectTypeForFragmentFactory;

        layerName = isPhone ? onPhoneLayerName : onTabletLayerName;
    }

    /**
     * Static factory that takes the same arguments as the public constructor and passes them
     * straight to it.
     */
    public static DslLayer fromFragmentBuilders(TabController tabController, Context context, FragmentBuilderSyntax mainFragmentBuilder,
                                                FragmentBuilderSyntax leftFragmentBuilder,
                                                FragmentBuilderSyntax dossierFragmentBuilder,
                                                FragmentBuilderSyntax calendarFragmentBuilder,
                                                FragmentBuilderSyntax dashboardFragmentBuilder,
                                                String onPhoneLayerName,
                                                String onTabletLayerName,
                                                GwObject linkTo, boolean openedFromGbtFile,
                                                BaseEntityORM parent) {
        return new DslLayer(tabController, context, mainFragmentBuilder, leftFragmentBuilder,
                dossierFragmentBuilder, calendarFragmentBuilder, dashboardFragmentBuilder,
                onPhoneLayerName, onTabletLayerName, linkTo, openedFromGbtFile, parent);
    }

    /**
     * Writes after the base state in this order: the main, left, dossier, calendar and dashboard
     * builders, then the link item, the object type, the gbt flag as a one-element boolean array,
     * and the tab icon id.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        out.writeParcelable(mainFragmentBuilder, flags);
        out.writeParcelable(leftFragmentBuilder, flags);
        out.writeParcelable(dossierFragmentBuilder, flags);
        out.writeParcelable(calendarFragmentBuilder, flags);
        out.writeParcelable(dashboardFragmentBuilder, flags);
        out.writeParcelable(linkTo, flags);
        out.writeParcelable(gwObjectType, flags);
        out.writeBooleanArray(new boolean[]{openedFromGbtFile});
        out.writeInt(tabIconResourceId);
    }

    /**
     * Reads back in exactly the writeToParcel order. All builders load with FragmentBuilder's
     * class loader.
     */
    private DslLayer(Parcel in) {
        super(in);
        mainFragmentBuilder = in.readParcelable(FragmentBuilder.class.getClassLoader());
        leftFragmentBuilder = in.readParcelable(FragmentBuilder.class.getClassLoader());
        dossierFragmentBuilder = in.readParcelable(FragmentBuilder.class.getClassLoader());
        calendarFragmentBuilder = in.readParcelable(FragmentBuilder.class.getClassLoader());
        dashboardFragmentBuilder = in.readParcelable(FragmentBuilder.class.getClassLoader());
        linkTo = in.readParcelable(GwObject.class.getClassLoader());
        gwObjectType = in.readParcelable(ObjectType.class.getClassLoader());
        // The flag was written as a one-element boolean array, so it is read back into an array of
        // length one.
        boolean[] booleanArray = new boolean[1];
        in.readBooleanArray(booleanArray);
        openedFromGbtFile = booleanArray[0];
        tabIconResourceId = in.readInt();
    }


    /**
     * Reached from AbstractLayer's tablet branch and from replaceLeftFragment.
     */
    @Override
    protected FragmentBase onSetLeftFragment() {
        return leftFragmentBuilder.build();
    }

    @Override
    protected FragmentBase onSetMainFragment() {
        return mainFragmentBuilder.build();
    }

    @Override
    protected FragmentBase onSetDossierFragment() {
        return dossierFragmentBuilder.build();
    }

    /**
     * A non-null result makes the calendar the left panel, and AbstractLayer then creates no other
     * panels.
     */
    @Override
    protected FragmentBase onSetCalendarFragment() {
        return calendarFragmentBuilder.build();
    }

    /**
     * Used only when there is no calendar. A non-null result becomes the left panel; on tablets
     * the main fragment then fills the middle panel.
     */
    @Override
    protected FragmentBase onSetDashboardFragment() {
        return dashboardFragmentBuilder.build();
    }

    /**
     * AbstractLayer attaches this to the main fragment through setLinkTo.
     */
    @Override
    protected GwObject onSetLinkItem() {
        return linkTo;
    }

    /**
     * AbstractLayer hands this to the main fragment through setParent.
     */
    @Override
    protected BaseEntityORM onSetParent() {
        return parent;
    }

    /**
     * On phones the left panel holds the main fragment, so the left builder is swapped and the
     * left fragment rebuilt only on tablets. The base reload runs on both.
     */
    @Override
    public Layer reload(LeftFragmentBuilderSyntax leftFragmentBuilder) {
        if (!isPhone) {
            this.leftFragmentBuilder = leftFragmentBuilder;
            replaceLeftFragment();
        }
        return super.reload(leftFragmentBuilder);
    }

    /**
     * The builder must be stored before replaceMainFragment, because that call builds through
     * onSetMainFragment. The method then leaves edit mode and resets tabIconResourceId to -2.
     */
    @Override
    public Layer reload(MainFragmentBuilderSyntax mainFragmentBuilder) {
        this.mainFragmentBuilder = mainFragmentBuilder;
        replaceMainFragment();
        clearEditMode();
        tabIconResourceId = -2;
        return super.reload(mainFragmentBuilder);
    }

    /**
     * A cockpit builder takes the main-builder slot and goes through the same steps as a main
     * reload.
     */
    @Override
    public Layer reload(CockpitFragmentBuilderSyntax cockpitFragmentBuilder) {
        this.mainFragmentBuilder = cockpitFragmentBuilder;
        replaceMainFragment();
        clearEditMode();
        tabIconResourceId = -2;
        return super.reload(cockpitFragmentBuilder);
    }

    /**
     * Rebuilds the dossier panel. On phones, replaceDossierFragment also shows or hides the drawer
     * depending on whether a dossier fragment resulted. Edit mode is not touched.
     */
    @Override
    public Layer reload(DossierFragmentBuilderSyntax dossierFragmentBuilder) {
        this.dossierFragmentBuilder = dossierFragmentBuilder;
        replaceDossierFragment();

        return super.reload(dossierFragmentBuilder);
    }

    /**
     * The edit builder becomes the main builder. Unlike a main reload, the layer enters edit mode
     * and tabIconResourceId is left unchanged.
     */
    @Override
    public Layer reload(EditFragmentBuilderSyntax editFragmentBuilder) {
        mainFragmentBuilder = editFragmentBuilder;
        replaceMainFragment();
        setEditMode();
        return super.reload(editFragmentBuilder);
    }

    /**
     * Rebuilds the left panel from the new calendar builder, on phones and tablets alike.
     */
    @Override
    public Layer reload(CalendarFragmentBuilderSyntax calendarFragmentBuilder) {
        this.calendarFragmentBuilder = calendarFragmentBuilder;
        replaceCalendarFragment();

        return super.reload(calendarFragmentBuilder);
    }

    @Override
    public ObjectType getObjectType() {
        return gwObjectType;
    }

    /**
     * Updates the static FragmentFactory value as well, so any DslLayer constructed afterwards
     * starts with this type.
     */
    @Override
    public Layer set(ObjectType gwObjectType) {
        this.gwObjectType = gwObjectType;
        FragmentFactory.gwObjectTypeForFragmentFactory = gwObjectType;
        return this;
    }

    /**
     * isEditModeChanging records whether this call flips the mode. For example, when already in
     * edit mode, passing true gives false and passing false gives true.
     */
    private void setEditMode(boolean changedMode) {
        isEditModeChanging = (isInEditMode != changedMode);
        isInEditMode = changedMode;
    }

    @Override
    public void setEditMode() {
        setEditMode(true);
    }

    /**
     * Does nothing outside edit mode, so isEditModeChanging keeps its previous value in that case.
     */
    @Override
    public void clearEditMode() {
        if (isInEditMode) {
            setEditMode(false);
        }
    }

    /**
     * Unlike clearEditMode, this always marks the mode as changing, even when the layer was not in
     * edit mode.
     */
    @Override
    public void forceClearEditMode() {
        isEditModeChanging = true;
        isInEditMode = false;
    }
}
