/*
 * Collects the pieces of a layer through a chain of typed steps and hands them to DslLayer in
 * build. Each step stores a fragment builder in one of five slots, tags it with KEY_LEFT and
 * returns this under a narrower syntax interface, so callers can only reach the next allowed step.
 * Slots that no step fills keep a NullFragmentBuilder, whose build returns null. The names default
 * to the object type's name and can be overwritten by the name methods; linkTo, parent and the gbt
 * flag pass through to build unchanged.
 */
package de.fentaro.gwx5.dsl.layer.builder;

import android.content.Context;
import android.content.res.Resources;

import com.google.inject.Inject;

import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.controller.TabController;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.dsl.layer.syntax.CalendarFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.DashboardFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.DossierFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.DossierFragmentSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.EditFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.EditFragmentSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.LayerBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.NameSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.NoDossierFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.ObjectTypeFragmentSyntax;
import de.fentaro.gwx5.layer.DslLayer;
import de.fentaro.gwx5.layer.Layer;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;

import roboguice.RoboGuice;
import roboguice.inject.InjectExtra;

/**
 * Layer builder with actual functionality. Is only made available as
 * ObjectTypeFragmentSyntax.
 * 
 * @see ObjectTypeFragmentSyntax
 * 
 */
public class LayerBuilder implements ObjectTypeFragmentSyntax,
                                     MainFragmentSyntax, LeftFragmentSyntax,
																		 DossierFragmentSyntax, LayerBuilderSyntax,
																		 NameSyntax, NewFragmentSyntax,
																		 CockpitFragmentSyntax, EditFragmentSyntax {

	@InjectExtra("IS_PHONE") protected boolean isPhone;

	/**
	 * Set by injectMembers in the constructor and null before that call.
	 */
	@Inject private Controller controller;

	private final TabController tabController;
	private final Context context;

	private String layerNameOnPhone;

	private String layerNameOnTablet;

	/**
	 * Every slot starts as a NullFragmentBuilder, so build receives a builder object even for a
	 * slot that no step filled.
	 */
	private FragmentBuilder mainFragmentBuilder = new NullFragmentBuilder();
	private FragmentBuilder leftFragmentBuilder = new NullFragmentBuilder();
	private FragmentBuilder dossierFragmentBuilder = new NullFragmentBuilder();
	private FragmentBuilder calendarFragmentBuilder = new NullFragmentBuilder();
	private FragmentBuilder dashboardFragmentBuilder = new NullFragmentBuilder();

	private GwObject linkTo;
	private Resources resources;
	private boolean openedFromGbtFile;
	//Entity to which the Layer is linked
	private BaseEntityORM parent;

	public LayerBuilder(TabController tabController, Context context) {
		this.tabController = tabController;
		this.context = context;

		// Must run before resources is set, since that line reads the injected controller.
		RoboGuice.getInjector(context).injectMembers(this);

		resources = controller.getCurrentActivity().getResources();
	}

	/**
	 * The declared return type limits the caller to the steps ObjectTypeFragmentSyntax offers, so
	 * the first step of a chain is chosen from that interface.
	 */
	public static ObjectTypeFragmentSyntax aNewLayer(TabController tabController, Context context) {
		ObjectTypeFragmentSyntax builder = new LayerBuilder(tabController,
				context);
		return builder;
	}

	@Override
	public ObjectTypeFragmentSyntax openedFromGbtFile() {
		openedFromGbtFile= true;
		return this;
	}

	@Override
	public MainFragmentSyntax with(ObjectType objectType) {
		// Both names take the object type's name; a later name, nameOnPhone or nameOnTablet call
		// overwrites them.
		layerNameOnPhone = resources.getString(objectType.getNameResourceId());
		layerNameOnTablet = resources.getString(objectType.getNameResourceId());
		// Writes a static field of FragmentFactory, so the value is shared across builders and
		// holds the type from the most recent call.
		FragmentFactory.gwObjectTypeForFragmentFactory = objectType;
		return this;
	}

	@Override
	public LeftFragmentSyntax with(MainFragmentBuilderSyntax fragmentBuilder) {
		// The cast throws ClassCastException for an implementation that does not extend
		// FragmentBuilder. The main slot is shared with the edit, cockpit and new builders, and
		// whichever is set last is passed to build.
		mainFragmentBuilder = (FragmentBuilder) fragmentBuilder;
		mainFragmentBuilder.putBoolean(FragmentFactory.KEY_LEFT, false);
		return this;
	}

	@Override
	public EditFragmentSyntax with(EditFragmentBuilderSyntax fragmentBuilder) {
		mainFragmentBuilder = (FragmentBuilder) fragmentBuilder;
		mainFragmentBuilder.putBoolean(FragmentFactory.KEY_LEFT, false);
		return this;
	}

	@Override
	public DossierFragmentSyntax with(LeftFragmentBuilderSyntax fragmentBuilder) {
		leftFragmentBuilder = (FragmentBuilder) fragmentBuilder;
		// Only the left slot is tagged true; the main, dossier, calendar and dashboard builders
		// get false.
		leftFragmentBuilder.putBoolean(FragmentFactory.KEY_LEFT, true);
		return this;
	}

	@Override
	public NameSyntax with(DossierFragmentBuilderSyntax fragmentBuilder) {
		dossierFragmentBuilder = (FragmentBuilder) fragmentBuilder;
		dossierFragmentBuilder.putBoolean(FragmentFactory.KEY_LEFT, false);
		return this;
	}

	@Override
	public NameSyntax without(NoDossierFragmentBuilderSyntax fragmentBuilder) {
		// Ignores its argument and leaves the dossier slot as it was, a NullFragmentBuilder unless
		// withDarkener replaced it.
		return this;
	}

	@Override
	public NameSyntax with(CalendarFragmentBuilderSyntax fragmentBuilder) {
		calendarFragmentBuilder = (FragmentBuilder) fragmentBuilder;
		calendarFragmentBuilder.putBoolean(FragmentFactory.KEY_LEFT, false);
		return this;
	}

	@Override
	public CockpitFragmentSyntax with(DashboardFragmentBuilderSyntax fragmentBuilder) {
		dashboardFragmentBuilder = (FragmentBuilder) fragmentBuilder;
		dashboardFragmentBuilder.putBoolean(FragmentFactory.KEY_LEFT, false);
		return this;
	}

	@Override
	public NameSyntax with(CockpitFragmentBuilderSyntax fragmentBuilder) {
		mainFragmentBuilder = (FragmentBuilder) fragmentBuilder;
		mainFragmentBuilder.putBoolean(FragmentFactory.KEY_LEFT, false);
		return this;
	}

	@Override
	public NewFragmentSyntax with(NewFragmentBuilderSyntax fragmentBuilder) {
		mainFragmentBuilder = (FragmentBuilder) fragmentBuilder;
		mainFragmentBuilder.putBoolean(FragmentFactory.KEY_LEFT, false);
		return this;
	}

	@Override
	public LayerBuilder withDarkener() {
		// Overwrites whatever the left and dossier steps set; neither darkener builder is tagged
		// with KEY_LEFT here.
		leftFragmentBuilder = FragmentFactory.darkener();
		dossierFragmentBuilder = FragmentFactory.darkener();
		return this;
	}

	@Override
	public LayerBuilder name(String name) {
		// Sets both names, so name("Inbox") after with(ObjectType) replaces the type name on phone
		// and on tablet alike.
		nameOnPhone(name);
		nameOnTablet(name);
		return this;
	}

	@Override
	public LayerBuilder name(int nameResourceId) {
		nameOnPhone(nameResourceId);
		nameOnTablet(nameResourceId);
		return this;
	}

	@Override
	public NameSyntax nameOnPhone(String name) {
		this.layerNameOnPhone = name;
		return this;
	}

	@Override
	public NameSyntax nameOnPhone(int nameResourceId) {
		// Resolved at once with the activity's resources, so the field stores the text, not the
		// id.
		this.layerNameOnPhone = resources.getString(nameResourceId);
		return this;
	}

	@Override
	public NameSyntax nameOnTablet(String name) {
		this.layerNameOnTablet = name;
		return this;
	}

	@Override
	public NameSyntax nameOnTablet(int nameResourceId) {
		this.layerNameOnTablet = resources.getString(nameResourceId);
		return this;
	}

	@Override
	public NameSyntax linktTo(GwObject linkTo) {
		this.linkTo = linkTo;
		return this;
	}

	@Override
	public NameSyntax parent(BaseEntityORM parent) {
		this.parent = parent;
		return this;
	}

	@Override
	public Layer build() {
		// Passes all slots, names, link, flag and parent as they stand, without checking them, so
		// a slot left unset arrives as a NullFragmentBuilder.
		return DslLayer.fromFragmentBuilders(tabController, context,
				mainFragmentBuilder, leftFragmentBuilder, dossierFragmentBuilder,
				calendarFragmentBuilder, dashboardFragmentBuilder, layerNameOnPhone,
				layerNameOnTablet, linkTo, openedFromGbtFile, parent);
	}

}
