/*
 * Builds the configured fragment builders that screens are assembled from. Each factory method
 * creates a concrete builder, stores its arguments under one of the KEY_ constants, and returns it
 * as one of the syntax interfaces (main, left, new, edit, cockpit, dashboard), which limits what a
 * caller can chain next. Some methods let the static gwObjectTypeForFragmentFactory decide or
 * parameterise the builder, so that field must be assigned before they run. Other methods pass a
 * fixed ObjectType constant and ignore the field. The KEY_ strings come from one shared generator,
 * in declaration order, during class initialisation.
 */
package de.fentaro.gwx5.dsl.layer.builder;

import de.fentaro.gwx5.Defect;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GguidOrAll;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.AppointmentDetailsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.AppointmentDetailsNewFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CalendarFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CalendarListLeftFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CampusCampchronologyDetailsFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CampusCampchronologyListFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CampusEventDetailsLeftFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CampusExamDetailsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CampusModuleDetailsFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CampusModuleListFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CampusStudyDetailsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CategoriesFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CategoryFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.CockpitLeftFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.ContactDetailsFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.DashboardtFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.DossierDetailsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.DossierFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.DossierLeftFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.EditGwObjectEditFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.EmailDetailsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.EmptyFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.FakeCategoryFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.GbtListFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.HVReceiptDetailsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.HVReportDetailsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.HVShortHandDetailsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.HVTransactionVolumeDetailsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.NewGwObjectNewFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.NoDossierFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.ProductDetailsMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.fragmentbuilders.ViewGwObjectMainFragmentBuilder;
import de.fentaro.gwx5.dsl.layer.syntax.CockpitFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.DashboardFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.EditFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.LeftFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.MainFragmentBuilderSyntax;
import de.fentaro.gwx5.dsl.layer.syntax.NewFragmentBuilderSyntax;
import de.fentaro.gwx5.util.OrderedIntegerUniqueIdGenerator;
import de.fentaro.gwx5.util.TimeInterval;
import de.fentaro.gwx5.util.UniqueIdGenerator;

import java.util.ArrayList;
import java.util.Date;

public class FragmentFactory {

	// static entry points for special fragments

	public static ObjectType gwObjectTypeForFragmentFactory;

	/**
	 * Must stay above every KEY_ field, because static initialisers run in textual order and each
	 * key calls nextString on this generator. The string a key receives depends on its position in
	 * that call sequence. Inserting or reordering keys therefore changes the strings of all keys
	 * after it, which matters if those strings were stored anywhere.
	 */
	private final static UniqueIdGenerator uniqueIds = new OrderedIntegerUniqueIdGenerator();

	/**
	 * Holds an ObjectType reference. Storing the static field's current value means reassigning
	 * the field later does not change what an already built fragment carries.
	 */
	public static final String KEY_OBJECTTYPE = uniqueIds.nextString();

	public static final String KEY_FRAGMENTNAME = uniqueIds.nextString();

	public static final String KEY_CATEGORYNAME = uniqueIds.nextString();

	public static final String KEY_SELECTEDPOS = uniqueIds.nextString();

	public static final String KEY_SELECTEDGGUID = uniqueIds.nextString();

	public static final String KEY_VIEWID = uniqueIds.nextString();

	/**
	 * Shared by several fragments for a java.util.Date: cockpit, calendar, calendarList and
	 * appointmentNewDetails.
	 */
	public static final String KEY_DATE = uniqueIds.nextString();

	/**
	 * Its nextString call still advances the generator, so removing this declaration would shift
	 * the strings of every key after it.
	 */
	public static final String KEY_FIRST = uniqueIds.nextString();

	public static final String KEY_GGUID = uniqueIds.nextString();

	public static final String KEY_PARENTGGUID = uniqueIds.nextString();

	public static final String KEY_VISIBLEPAGE = uniqueIds.nextString();

	public static final String KEY_PARENTTYPE = uniqueIds.nextString();

	public static final String KEY_SEARCHEXP = uniqueIds.nextString();

	public static final String KEY_VIEWNAME = uniqueIds.nextString();

	/**
	 * Written only by the eight-argument category overload, next to KEY_VISIBLEPAGE.
	 */
	public static final String KEY_VISIBLEPAGE2 = uniqueIds.nextString();

	public static final String KEY_ISHOLIDAY = uniqueIds.nextString();

	public static final String KEY_HINTTEXT = uniqueIds.nextString();

	public static final String KEY_USERGGUID = uniqueIds.nextString();

	public static final String KEY_EXAMGGUID = uniqueIds.nextString();

	public static final String KEY_ALLPARTICIPANTS = uniqueIds.nextString();

	/**
	 * Holds the selected or new participant list. KEY_ALLPARTICIPANTS holds the full list, and
	 * only the five-argument calendar overload writes it.
	 */
	public static final String KEY_PARTICIPANTS = uniqueIds.nextString();

	public static final String KEY_GGUIDS = uniqueIds.nextString();

	public static final String KEY_SELECTEDNAME = uniqueIds.nextString();

	public static final String KEY_LEFT = uniqueIds.nextString();

	public static final String KEY_APPID_HIGHLIGHT = uniqueIds.nextString();

	/**
	 * Filled with putList from dossier's ArrayList of filter strings.
	 */
	public static final String KEY_DOSSIERFILTER = uniqueIds.nextString();

	public static final String KEY_TITLE = uniqueIds.nextString();

	public static final String KEY_CONTACTTYPE = uniqueIds.nextString();

	/**
	 * With KEY_END_DATE, set only by the four-argument appointmentDetails, and holds boxed Long
	 * timestamps that the caller may pass as null.
	 */
	public static final String KEY_START_DATE = uniqueIds.nextString();

	public static final String KEY_END_DATE = uniqueIds.nextString();

	/**
	 * Written with the generic put, so the int is autoboxed rather than stored through putInt.
	 */
	public static final String KEY_DISPLAYED_DAYS = uniqueIds.nextString();

	public static final String KEY_INTERVAL = uniqueIds.nextString();

	/**
	 * The list builder stores the flag for every listFromGguids overload. The left-only overload
	 * without the flag stores false.
	 */
	public static final String KEY_OPEN_FROM_GBT = uniqueIds.nextString();

	/** details, main fragments */

	public static MainFragmentBuilderSyntax details(Gguid gguid) {
		// Defaults to not a holiday and contact type 1. The call goes down the overload chain to
		// the five-argument form with both timestamps null. Example: details(g) → details(g,
		// false, 1) → details(g, false, 1, null, null).
		return details(gguid, false, 1);
	}

	public static MainFragmentBuilderSyntax details(Gguid gguid, boolean isHoliday) {
		// Keeps contact type 1 and only forwards the holiday flag.
		return details(gguid, isHoliday, 1);
	}

	public static MainFragmentBuilderSyntax details(Gguid gguid, int contactType) {
		// Keeps isHoliday false and only forwards the contact type.
		return details(gguid, false, contactType);
	}

	public static MainFragmentBuilderSyntax details(Gguid gguid, boolean isHoliday, int contactType) {
		// Leaves both timestamps null, so callers that do not need a time range go through the
		// same path.
		return details(gguid, isHoliday, contactType, null, null);
	}

	public static MainFragmentBuilderSyntax details(Gguid gguid, boolean isHoliday, int contactType, Long startTimestamp,
			Long endTimestamp) {
		// The concrete builder is chosen by the current object type, not by this class. If
		// gwObjectTypeForFragmentFactory is still null, this dereference throws a
		// NullPointerException. Every details overload ends here, so all of them need the field
		// set.
		return gwObjectTypeForFragmentFactory.createDetailFragmentBuilder(gguid, isHoliday, contactType, startTimestamp, endTimestamp);
	}

	public static MainFragmentBuilderSyntax appointmentDetails(Gguid gguid) {
		// Stores only the gguid. Unlike the four-argument overload, it sets no holiday flag and no
		// time range.
		AppointmentDetailsMainFragmentBuilder appointmentDetailsMainFragmentBuilder = new AppointmentDetailsMainFragmentBuilder();
		appointmentDetailsMainFragmentBuilder.put(KEY_GGUID, gguid);
		return appointmentDetailsMainFragmentBuilder;
	}

	public static MainFragmentBuilderSyntax appointmentDetails(Gguid gguid, boolean isHoliday, Long startTimestamp,
			Long endTimestamp) {
		// Holiday goes through putBoolean. The two timestamps go through the generic put as boxed
		// Longs, which callers may pass as null.
		AppointmentDetailsMainFragmentBuilder appointmentDetailsMainFragmentBuilder = new AppointmentDetailsMainFragmentBuilder();
		appointmentDetailsMainFragmentBuilder.put(KEY_GGUID, gguid);
		appointmentDetailsMainFragmentBuilder.putBoolean(KEY_ISHOLIDAY, isHoliday);
		appointmentDetailsMainFragmentBuilder.put(KEY_START_DATE, startTimestamp);
		appointmentDetailsMainFragmentBuilder.put(KEY_END_DATE, endTimestamp);
		return appointmentDetailsMainFragmentBuilder;
	}

	// new

	public static NewFragmentBuilderSyntax newEntityDetails() {
		// The current object type decides which builder represents a new entity. The static field
		// must be set, or this call fails.
		return gwObjectTypeForFragmentFactory.createNewDetailsFragmentBuilder();
	}

	public static NewFragmentBuilderSyntax appointmentNewDetails(Date date, ArrayList<ParticipantData> participants,
			TimeInterval defaultInterval) {
		// Stores the initial date, the participant list and the default interval. Nothing is
		// copied here: the list reference itself is put.
		AppointmentDetailsNewFragmentBuilder appointmentDetailsNewFragmentBuilder = new AppointmentDetailsNewFragmentBuilder();
		appointmentDetailsNewFragmentBuilder.put(KEY_DATE, date);
		appointmentDetailsNewFragmentBuilder.put(KEY_PARTICIPANTS, participants);
		appointmentDetailsNewFragmentBuilder.put(KEY_INTERVAL, defaultInterval);
		return appointmentDetailsNewFragmentBuilder;
	}

	public static NewFragmentBuilderSyntax appointmentNewDetails(ArrayList<ParticipantData> participants) {
		// Only participants are set. The date and interval keys are never written by this
		// overload.
		AppointmentDetailsNewFragmentBuilder appointmentDetailsNewFragmentBuilder = new AppointmentDetailsNewFragmentBuilder();
		appointmentDetailsNewFragmentBuilder.put(KEY_PARTICIPANTS, participants);
		return appointmentDetailsNewFragmentBuilder;
	}

	public static NewFragmentBuilderSyntax appointmentNewDetails() {
		AppointmentDetailsNewFragmentBuilder appointmentDetailsNewFragmentBuilder = new AppointmentDetailsNewFragmentBuilder();
		// A fresh empty list is stored, so the participants key holds a list instead of being left
		// unset as in the other overloads' missing keys.
		appointmentDetailsNewFragmentBuilder.put(KEY_PARTICIPANTS, new ArrayList<ParticipantData>());
		return appointmentDetailsNewFragmentBuilder;
	}

	public static NewFragmentBuilderSyntax addressNewCompanyDetails() {
		ContactDetailsFragmentBuilder contactDetailsFragmentBuilder = new ContactDetailsFragmentBuilder();
		// addressNewCompanyDetails stores contact type 2 and addressNewPersonDetails stores 1.
		// Neither stores a gguid. The same builder class is returned as a new-fragment syntax here
		// and as a main-fragment syntax by contactDetails, so it implements both interfaces.
		contactDetailsFragmentBuilder.putInt(KEY_CONTACTTYPE, 2);
		return contactDetailsFragmentBuilder;
	}

	public static NewFragmentBuilderSyntax addressNewPersonDetails() {
		ContactDetailsFragmentBuilder contactDetailsFragmentBuilder = new ContactDetailsFragmentBuilder();
		// Same builder as the company variant. Only the contact type value differs.
		contactDetailsFragmentBuilder.putInt(KEY_CONTACTTYPE, 1);
		return contactDetailsFragmentBuilder;
	}

	// edit

	public static EditFragmentBuilderSyntax editEntityDetails(Gguid gguid) {
		// The current object type picks the edit builder for this gguid. Without that field set,
		// the call fails before any builder exists.
		return gwObjectTypeForFragmentFactory.createEditDetailsFragmentBuilder(gguid);
	}

	// category, main fragments

	public static MainFragmentBuilderSyntax category(GguidOrAll viewId, String layerName, String hintText) {
		// Main-fragment category view. The layer name is stored under KEY_VIEWNAME, so it shares a
		// key with the viewName argument of the left-fragment category overload. The object type
		// put is the static field's value at this moment.
		CategoryFragmentBuilder categoryFragmentBuilder = new CategoryFragmentBuilder();
		categoryFragmentBuilder.put(KEY_VIEWID, viewId);
		categoryFragmentBuilder.putString(KEY_HINTTEXT, hintText);
		categoryFragmentBuilder.putString(KEY_VIEWNAME, layerName);
		categoryFragmentBuilder.put(KEY_OBJECTTYPE, gwObjectTypeForFragmentFactory);
		return categoryFragmentBuilder;
	}

	// list from gguids

	public static MainFragmentBuilderSyntax listFromGguids(Gguid[] gguids, boolean openedFromGbt) {
		// Main-fragment list with no preselected entry: the selected gguid is passed as null.
		return createGbtListFragmentBuilder(gguids, null, openedFromGbt);
	}

	public static LeftFragmentBuilderSyntax listFromGguids(Gguid[] gguids, Gguid selectedGguid) {
		// Left-fragment list with a selection, marked as not opened from the list origin, since
		// openedFromGbt is fixed to false.
		return createGbtListFragmentBuilder(gguids, selectedGguid, false);
	}

	public static LeftFragmentBuilderSyntax listFromGguids(Gguid[] gguids, Gguid selectedGguid, boolean openedFromGbt) {
		// Same builder as the other overloads, with every value supplied by the caller.
		return createGbtListFragmentBuilder(gguids, selectedGguid, openedFromGbt);
	}

	private static GbtListFragmentBuilder createGbtListFragmentBuilder(Gguid[] gguids, Gguid selectedGguid,
			boolean openedFromGbt) {
		// One builder class serves every listFromGguids overload. The declared return type of each
		// public overload only controls which syntax a caller sees. All four keys are written each
		// time, including a possibly null selection and the current object type.
		GbtListFragmentBuilder gbtListFragmentBuilder = new GbtListFragmentBuilder();
		gbtListFragmentBuilder.putGguids(KEY_GGUIDS, gguids);
		gbtListFragmentBuilder.put(KEY_SELECTEDGGUID, selectedGguid);
		// Uses the generic put, so the boolean is stored boxed instead of through putBoolean.
		gbtListFragmentBuilder.put(KEY_OPEN_FROM_GBT, openedFromGbt);
		gbtListFragmentBuilder.put(KEY_OBJECTTYPE, gwObjectTypeForFragmentFactory);
		return gbtListFragmentBuilder;
	}

	// categories, left

	public static LeftFragmentBuilderSyntax categories(GguidOrAll viewId, int selectedPosition) {
		// The public left-fragment entry fixes the left flag to true and goes through the private
		// three-argument overload.
		return categories(viewId, selectedPosition, true);
	}

	private static LeftFragmentBuilderSyntax categories(GguidOrAll viewId, int selectedPosition, boolean left) {
		// Shares its fill step with categoriesMain and categoriesCockpit, so all three store
		// exactly the same four keys. They differ only in the syntax interface they return.
		CategoriesFragmentBuilder categoriesFragmentBuilder = new CategoriesFragmentBuilder();
		categoriesFillBundle(viewId, selectedPosition, left, categoriesFragmentBuilder);
		return categoriesFragmentBuilder;
	}

	public static LeftFragmentBuilderSyntax categories(Gguid gguid, String searchExp, int selectedPosition) {
		// Search-driven variant. It stores a gguid and search expression instead of a view id, and
		// sets no KEY_LEFT flag.
		CategoriesFragmentBuilder categoriesFragmentBuilder = new CategoriesFragmentBuilder();
		categoriesFragmentBuilder.put(KEY_GGUID, gguid);
		categoriesFragmentBuilder.putString(KEY_SEARCHEXP, searchExp);
		categoriesFragmentBuilder.putInt(KEY_SELECTEDPOS, selectedPosition);
		categoriesFragmentBuilder.put(KEY_OBJECTTYPE, gwObjectTypeForFragmentFactory);
		return categoriesFragmentBuilder;
	}

	// categories, main

	public static MainFragmentBuilderSyntax categoriesMain(GguidOrAll viewId, int selectedPosition, boolean left) {
		// Same builder and keys as the left and cockpit variants. Here the caller chooses the left
		// flag.
		CategoriesFragmentBuilder categoriesFragmentBuilder = new CategoriesFragmentBuilder();
		categoriesFillBundle(viewId, selectedPosition, left, categoriesFragmentBuilder);
		return categoriesFragmentBuilder;
	}

	// cockpit categories

	public static CockpitFragmentBuilderSyntax categoriesCockpit(GguidOrAll viewId, int selectedPosition, boolean left) {
		// Cockpit view of the same categories builder, so CategoriesFragmentBuilder also
		// implements the cockpit syntax.
		CategoriesFragmentBuilder categoriesFragmentBuilder = new CategoriesFragmentBuilder();
		categoriesFillBundle(viewId, selectedPosition, left, categoriesFragmentBuilder);
		return categoriesFragmentBuilder;
	}

	private static void categoriesFillBundle(GguidOrAll viewId, int selectedPosition, boolean left,
			CategoriesFragmentBuilder categoriesFragmentBuilder) {
		// The object type written last is the static field's current value, which may be null if
		// it was never assigned.
		categoriesFragmentBuilder.put(KEY_VIEWID, viewId);
		categoriesFragmentBuilder.putInt(KEY_SELECTEDPOS, selectedPosition);
		categoriesFragmentBuilder.putBoolean(KEY_LEFT, left);
		categoriesFragmentBuilder.put(KEY_OBJECTTYPE, gwObjectTypeForFragmentFactory);
	}

	public static LeftFragmentBuilderSyntax category(Gguid gguid, String hintText, String searchExp, int selectedPosition,
			GguidOrAll viewID, String viewName, int visiblePage, int visiblePage2) {
		// Left-fragment category with the full paging state: two visible page numbers, the
		// selection, search text, view id and view name. Together with the current object type,
		// that makes nine keys.
		CategoryFragmentBuilder categoryFragmentBuilder = new CategoryFragmentBuilder();
		categoryFragmentBuilder.put(KEY_GGUID, gguid);
		categoryFragmentBuilder.putString(KEY_HINTTEXT, hintText);
		categoryFragmentBuilder.putString(KEY_SEARCHEXP, searchExp);
		categoryFragmentBuilder.putInt(KEY_SELECTEDPOS, selectedPosition);
		categoryFragmentBuilder.put(KEY_VIEWID, viewID);
		categoryFragmentBuilder.putString(KEY_VIEWNAME, viewName);
		categoryFragmentBuilder.putInt(KEY_VISIBLEPAGE, visiblePage);
		categoryFragmentBuilder.putInt(KEY_VISIBLEPAGE2, visiblePage2);
		categoryFragmentBuilder.put(KEY_OBJECTTYPE, gwObjectTypeForFragmentFactory);
		return categoryFragmentBuilder;
	}

	// contact search, left

	public static LeftFragmentBuilderSyntax contactSearch(String searchTag) {
		throw new Defect();
	}

	// document search, left

	public static LeftFragmentBuilderSyntax documentSearch(String searchTag) {
		throw new Defect();
	}

	// contact category, left

	public static LeftFragmentBuilderSyntax contactCategory() {
		throw new Defect();
	}

	/**
	 * dashboard
	 */
	public static DashboardFragmentBuilderSyntax dashboard(int appIdForHighlight) {
		// Only the app id to highlight is stored. The builder's class name is used as it stands.
		DashboardtFragmentBuilder dashboarFragmentBuilder = new DashboardtFragmentBuilder();
		dashboarFragmentBuilder.putInt(KEY_APPID_HIGHLIGHT, appIdForHighlight);
		return dashboarFragmentBuilder;
	}

	// cockpit, left

	public static LeftFragmentBuilderSyntax cockpit(Gguid gguid, Date date) {
		// Stores the date and the gguid only. No object type is attached, unlike the category and
		// list fragments.
		CockpitLeftFragmentBuilder cockpitLeftFragmentBuilder = new CockpitLeftFragmentBuilder();
		cockpitLeftFragmentBuilder.put(KEY_DATE, date);
		cockpitLeftFragmentBuilder.put(KEY_GGUID, gguid);
		return cockpitLeftFragmentBuilder;
	}

	// dossier list, left

	public static LeftFragmentBuilderSyntax dossier(Gguid gguid, String parentType, Gguid parentGguid, int visiblePage,
			int selectedPosition, ArrayList<String> filter) {
		// The parent is identified by a type string plus a gguid. The filter list goes through
		// putList, and the page and selection go through putInt.
		DossierLeftFragmentBuilder dossierLeftFragmentBuilder = new DossierLeftFragmentBuilder();
		dossierLeftFragmentBuilder.put(KEY_GGUID, gguid);
		dossierLeftFragmentBuilder.putString(KEY_PARENTTYPE, parentType);
		dossierLeftFragmentBuilder.put(KEY_PARENTGGUID, parentGguid);
		dossierLeftFragmentBuilder.putInt(KEY_VISIBLEPAGE, visiblePage);
		dossierLeftFragmentBuilder.putInt(KEY_SELECTEDPOS, selectedPosition);
		dossierLeftFragmentBuilder.putList(KEY_DOSSIERFILTER, filter);
		return dossierLeftFragmentBuilder;
	}

	// calendar list, left

	public static LeftFragmentBuilderSyntax calendarList(Date date, Gguid gguid, boolean isHoliday,
			ArrayList<ParticipantData> participants, Gguid userGguid) {
		// Stores the participants, the item gguid, the user gguid, the holiday flag and the date.
		// The participant list reference is put, not copied.
		CalendarListLeftFragmentBuilder calendarListLeftFragmentBuilder = new CalendarListLeftFragmentBuilder();
		calendarListLeftFragmentBuilder.put(KEY_PARTICIPANTS, participants);
		calendarListLeftFragmentBuilder.put(KEY_GGUID, gguid);
		calendarListLeftFragmentBuilder.put(KEY_USERGGUID, userGguid);
		calendarListLeftFragmentBuilder.putBoolean(KEY_ISHOLIDAY, isHoliday);
		calendarListLeftFragmentBuilder.put(KEY_DATE, date);
		return calendarListLeftFragmentBuilder;
	}

	// dossier list

	public static DossierFragmentBuilder dossier(Gguid gguid) {
		// Returns the concrete DossierFragmentBuilder rather than a syntax interface, so callers
		// get that class's full API. The current object type is attached.
		DossierFragmentBuilder dossierFragmentBuilder = new DossierFragmentBuilder();
		dossierFragmentBuilder.put(KEY_GGUID, gguid);
		dossierFragmentBuilder.put(KEY_OBJECTTYPE, gwObjectTypeForFragmentFactory);
		return dossierFragmentBuilder;
	}

	public static NoDossierFragmentBuilder dossier() {
		// The no-argument overload returns a different class, NoDossierFragmentBuilder, and writes
		// no keys.
		NoDossierFragmentBuilder dossierFragmentBuilder = new NoDossierFragmentBuilder();
		return dossierFragmentBuilder;
	}

	public static LeftFragmentBuilderSyntax campusEventDetails(Gguid gguid) {
		// Left-fragment details keyed only by the gguid.
		CampusEventDetailsLeftFragmentBuilder campusEventDetailsLeftFragmentBuilder = new CampusEventDetailsLeftFragmentBuilder();
		campusEventDetailsLeftFragmentBuilder.put(KEY_GGUID, gguid);
		return campusEventDetailsLeftFragmentBuilder;
	}

	public static LeftFragmentBuilderSyntax campusModuleDetails(Gguid gguid, Gguid examGguid) {
		// The left overload also stores the exam gguid under KEY_EXAMGGUID. The single-argument
		// overload below returns the same class as a main fragment without it.
		CampusModuleDetailsFragmentBuilder fragment = new CampusModuleDetailsFragmentBuilder();
		fragment.put(KEY_GGUID, gguid);
		fragment.put(KEY_EXAMGGUID, examGguid);
		return fragment;
	}

	public static MainFragmentBuilderSyntax campusModuleDetails(Gguid gguid) {
		// Main-fragment form, with no exam gguid.
		CampusModuleDetailsFragmentBuilder fragment = new CampusModuleDetailsFragmentBuilder();
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	public static LeftFragmentBuilderSyntax campusModuleList(Gguid gguid, int visiblePage) {
		// Left form with the visible page. The no-argument overload below returns the same class
		// as a main fragment with no keys.
		CampusModuleListFragmentBuilder fragment = new CampusModuleListFragmentBuilder();
		fragment.put(KEY_GGUID, gguid);
		fragment.putInt(KEY_VISIBLEPAGE, visiblePage);
		return fragment;
	}

	public static MainFragmentBuilderSyntax campusModuleList() {
		// No keys are written, so whatever state the builder needs comes from elsewhere.
		CampusModuleListFragmentBuilder fragment = new CampusModuleListFragmentBuilder();
		return fragment;
	}

	public static LeftFragmentBuilderSyntax campusStudyDetails() {
		// Returns the builder as a left-fragment syntax with no keys set.
		return new CampusStudyDetailsMainFragmentBuilder();
	}

	public static MainFragmentBuilderSyntax campusCampchronologyDetails(Gguid gguid) {
		// Main fragment keyed by the gguid only. The list counterpart below is left-typed and also
		// carries a page.
		CampusCampchronologyDetailsFragmentBuilder fragment = new CampusCampchronologyDetailsFragmentBuilder();
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	public static LeftFragmentBuilderSyntax campusCampchronologyList(Gguid gguid, int visiblePage) {
		// Same key pattern as campusModuleList: a gguid plus the visible page through putInt.
		CampusCampchronologyListFragmentBuilder fragment = new CampusCampchronologyListFragmentBuilder();
		fragment.put(KEY_GGUID, gguid);
		fragment.putInt(KEY_VISIBLEPAGE, visiblePage);
		return fragment;
	}

	// calendar view, main fragment

	public static CalendarFragmentBuilder calendar(Date date) {
		// Returns the concrete CalendarFragmentBuilder. This overload stores only the date.
		CalendarFragmentBuilder calendarFragmentBuilder = new CalendarFragmentBuilder();
		calendarFragmentBuilder.put(KEY_DATE, date);
		return calendarFragmentBuilder;
	}

	public static CalendarFragmentBuilder calendar(Date date, ArrayList<ParticipantData> allParticipants,
			ArrayList<ParticipantData> selectedParticipants, String selectedName, int displayedDays) {
		// The full overload keeps both the whole participant list and the selected subset, under
		// separate keys. It also stores the selected name and the day count, the latter boxed
		// through put.
		CalendarFragmentBuilder calendarFragmentBuilder = new CalendarFragmentBuilder();
		calendarFragmentBuilder.putString(KEY_SELECTEDNAME, selectedName);
		calendarFragmentBuilder.put(KEY_DATE, date);
		calendarFragmentBuilder.put(KEY_ALLPARTICIPANTS, allParticipants);
		calendarFragmentBuilder.put(KEY_PARTICIPANTS, selectedParticipants);
		calendarFragmentBuilder.put(KEY_DISPLAYED_DAYS, displayedDays);
		return calendarFragmentBuilder;
	}

	// empty fragment

	public static FragmentBuilder darkener() {
		// Returns an EmptyFragmentBuilder typed only as the base FragmentBuilder, with no keys.
		return new EmptyFragmentBuilder();
	}

	public static int newEntity() {
		// Returns an int resource id from the current object type, not a builder. It fails if the
		// static field is unset.
		return gwObjectTypeForFragmentFactory.getNewDetailsResourceId();
	}

	public static MainFragmentBuilderSyntax contactDetails(Gguid gguid, int contactType) {
		// Details for an existing contact. Unlike the new-contact methods, it stores a gguid and
		// takes the contact type from the caller.
		ContactDetailsFragmentBuilder contactDetailsFragmentBuilder = new ContactDetailsFragmentBuilder();
		contactDetailsFragmentBuilder.put(KEY_GGUID, gguid);
		contactDetailsFragmentBuilder.putInt(KEY_CONTACTTYPE, contactType);
		return contactDetailsFragmentBuilder;
	}

	// document details view, main

	public static MainFragmentBuilderSyntax documentDetails(Gguid gguid) {
		// Each of these detail methods passes a fixed ObjectType constant to one generic view
		// builder. So, unlike details, they ignore gwObjectTypeForFragmentFactory and work even
		// when it is unset.
		ViewGwObjectMainFragmentBuilder viewGwObjectMainFragmentBuilder = new ViewGwObjectMainFragmentBuilder(
				ObjectType.objectTypeDocument);
		viewGwObjectMainFragmentBuilder.put(KEY_GGUID, gguid);
		return viewGwObjectMainFragmentBuilder;
	}

	// job details view, main

	public static MainFragmentBuilderSyntax jobDetails(Gguid gguid) {
		// Same pattern as documentDetails with the job object type.
		ViewGwObjectMainFragmentBuilder viewGwObjectMainFragmentBuilder = new ViewGwObjectMainFragmentBuilder(
				ObjectType.objectTypeJob);
		viewGwObjectMainFragmentBuilder.put(KEY_GGUID, gguid);
		return viewGwObjectMainFragmentBuilder;
	}

	// opportunity details view, main

	public static MainFragmentBuilderSyntax opportunityDetails(Gguid gguid) {
		// Same pattern with the opportunity object type.
		ViewGwObjectMainFragmentBuilder viewGwObjectMainFragmentBuilder = new ViewGwObjectMainFragmentBuilder(
				ObjectType.objectTypeOpportunity);
		viewGwObjectMainFragmentBuilder.put(KEY_GGUID, gguid);
		return viewGwObjectMainFragmentBuilder;
	}

	// phonecall details view, main

	public static MainFragmentBuilderSyntax phonecallDetails(Gguid gguid) {
		// Same pattern with the phonecall object type.
		ViewGwObjectMainFragmentBuilder viewGwObjectMainFragmentBuilder = new ViewGwObjectMainFragmentBuilder(
				ObjectType.objectTypePhonecall);
		viewGwObjectMainFragmentBuilder.put(KEY_GGUID, gguid);
		return viewGwObjectMainFragmentBuilder;
	}

	// task details view, main

	public static MainFragmentBuilderSyntax taskDetails(Gguid gguid) {
		// Same pattern with the task object type.
		ViewGwObjectMainFragmentBuilder viewGwObjectMainFragmentBuilder = new ViewGwObjectMainFragmentBuilder(
				ObjectType.objectTypeTask);
		viewGwObjectMainFragmentBuilder.put(KEY_GGUID, gguid);
		return viewGwObjectMainFragmentBuilder;
	}

	// project details view, main

	public static MainFragmentBuilderSyntax projectDetails(Gguid gguid) {
		// Same pattern with the project object type.
		ViewGwObjectMainFragmentBuilder viewGwObjectMainFragmentBuilder = new ViewGwObjectMainFragmentBuilder(
				ObjectType.objectTypeProject);
		viewGwObjectMainFragmentBuilder.put(KEY_GGUID, gguid);
		return viewGwObjectMainFragmentBuilder;
	}

	// questionaire details view, main

	public static MainFragmentBuilderSyntax questionaireDetails(Gguid gguid) {
		// Same pattern with the questionaire constant, spelled as in ObjectType.
		ViewGwObjectMainFragmentBuilder viewGwObjectMainFragmentBuilder = new ViewGwObjectMainFragmentBuilder(
				ObjectType.objectTypeQuestionaire);
		viewGwObjectMainFragmentBuilder.put(KEY_GGUID, gguid);
		return viewGwObjectMainFragmentBuilder;
	}

	// voucher details view, main

	public static MainFragmentBuilderSyntax voucherDetails(Gguid gguid) {
		// Same pattern with the voucher object type.
		ViewGwObjectMainFragmentBuilder viewGwObjectMainFragmentBuilder = new ViewGwObjectMainFragmentBuilder(
				ObjectType.objectTypeVoucher);
		viewGwObjectMainFragmentBuilder.put(KEY_GGUID, gguid);
		return viewGwObjectMainFragmentBuilder;
	}

	public static MainFragmentBuilderSyntax emailDetails(Gguid gguid) {
		// Uses its own dedicated builder class rather than the generic view builder. Only the
		// gguid is stored.
		EmailDetailsMainFragmentBuilder fragment = new EmailDetailsMainFragmentBuilder();
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	public static MainFragmentBuilderSyntax productDetails(Gguid gguid) {
		// Dedicated builder class keyed by the gguid only.
		ProductDetailsMainFragmentBuilder fragment = new ProductDetailsMainFragmentBuilder();
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	public static MainFragmentBuilderSyntax hvreportDetails(Gguid gguid) {
		// Like the other HV detail methods, it uses a dedicated builder class and stores only the
		// gguid.
		HVReportDetailsMainFragmentBuilder fragment = new HVReportDetailsMainFragmentBuilder();
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	public static MainFragmentBuilderSyntax hvtransactionvolumeDetails(Gguid gguid) {
		// Dedicated builder class, gguid only.
		HVTransactionVolumeDetailsMainFragmentBuilder fragment = new HVTransactionVolumeDetailsMainFragmentBuilder();
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	public static MainFragmentBuilderSyntax hvreceiptDetails(Gguid gguid) {
		// Dedicated builder class, gguid only.
		HVReceiptDetailsMainFragmentBuilder fragment = new HVReceiptDetailsMainFragmentBuilder();
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	public static MainFragmentBuilderSyntax hvshorthandDetails(Gguid gguid) {
		// Dedicated builder class, gguid only.
		HVShortHandDetailsMainFragmentBuilder fragment = new HVShortHandDetailsMainFragmentBuilder();
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	public static MainFragmentBuilderSyntax campusExamDetails(Gguid examGguid) {
		// The exam id is stored under KEY_GGUID. KEY_EXAMGGUID is written only by the two-argument
		// campusModuleDetails.
		CampusExamDetailsMainFragmentBuilder campusExamDetailsMainFragmentBuilder = new CampusExamDetailsMainFragmentBuilder();
		campusExamDetailsMainFragmentBuilder.put(KEY_GGUID, examGguid);
		return campusExamDetailsMainFragmentBuilder;
	}

	// details view, main

	public static MainFragmentBuilderSyntax dossierDetails(Gguid gguid, boolean isHoliday, ObjectType gwObject) {
		// The object type comes from the argument, not the static field, and is stored with the
		// gguid and the holiday flag.
		DossierDetailsMainFragmentBuilder dossierDetailsMainFragmentBuilder = new DossierDetailsMainFragmentBuilder();
		dossierDetailsMainFragmentBuilder.put(KEY_GGUID, gguid);
		dossierDetailsMainFragmentBuilder.put(KEY_OBJECTTYPE, gwObject);
		dossierDetailsMainFragmentBuilder.putBoolean(KEY_ISHOLIDAY, isHoliday);
		return dossierDetailsMainFragmentBuilder;
	}

	/**
	 * job edit fragment
	 */
	public static EditFragmentBuilderSyntax jobEditDetails(Gguid gguid) {
		// Each edit method passes a fixed ObjectType to one generic edit builder and stores the
		// gguid. None of them reads the static object type.
		EditGwObjectEditFragmentBuilder fragment = new EditGwObjectEditFragmentBuilder(ObjectType.objectTypeJob);
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	/**
	 * task edit fragment
	 */
	public static EditFragmentBuilderSyntax taskEditDetails(Gguid gguid) {
		// Same edit pattern with the task object type.
		EditGwObjectEditFragmentBuilder fragment = new EditGwObjectEditFragmentBuilder(ObjectType.objectTypeTask);
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	/**
	 * opportunity edit fragment
	 */
	public static EditFragmentBuilderSyntax opportunityEditDetails(Gguid gguid) {
		// Same edit pattern with the opportunity object type.
		EditGwObjectEditFragmentBuilder fragment = new EditGwObjectEditFragmentBuilder(ObjectType.objectTypeOpportunity);
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	/**
	 * phonecall edit fragment
	 */
	public static EditFragmentBuilderSyntax phonecallEditDetails(Gguid gguid) {
		// Same edit pattern with the phonecall object type.
		EditGwObjectEditFragmentBuilder fragment = new EditGwObjectEditFragmentBuilder(ObjectType.objectTypePhonecall);
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	/**
	 * project edit fragment
	 */
	public static EditFragmentBuilderSyntax projectEditDetails(Gguid gguid) {
		// Same edit pattern with the project object type.
		EditGwObjectEditFragmentBuilder fragment = new EditGwObjectEditFragmentBuilder(ObjectType.objectTypeProject);
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	/**
	 * opportunity position edit fragment
	 */
	public static EditFragmentBuilderSyntax opportunityPositionEditDetails(Gguid gguid) {
		// Same edit pattern with the opportunity position object type.
		EditGwObjectEditFragmentBuilder fragment = new EditGwObjectEditFragmentBuilder(ObjectType.objectTypeOpportunityPosition);
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	/**
	 * opportunity position group edit fragment
	 */
	public static EditFragmentBuilderSyntax opportunityPositionGroupEditDetails(Gguid gguid) {
		// Same edit pattern with the opportunity position group object type.
		EditGwObjectEditFragmentBuilder fragment = new EditGwObjectEditFragmentBuilder(ObjectType.objectTypeOpportunityPositionGroup);
		fragment.put(KEY_GGUID, gguid);
		return fragment;
	}

	/**
	 * document new fragment
	 */
	public static NewFragmentBuilderSyntax documentNewDetails() {
		// The new-entity methods build the generic builder for a fixed ObjectType and write no
		// keys. All initial state comes from the builder itself.
		NewFragmentBuilderSyntax fragment = new NewGwObjectNewFragmentBuilder(ObjectType.objectTypeDocument);
		return fragment;
	}

	/**
	 * job new fragment
	 */
	public static NewFragmentBuilderSyntax jobNewDetails() {
		// Same new-entity pattern with the job object type.
		NewFragmentBuilderSyntax fragment = new NewGwObjectNewFragmentBuilder(ObjectType.objectTypeJob);
		return fragment;
	}

	/**
	 * opportunity new fragment
	 */
	public static NewFragmentBuilderSyntax opportunityNewDetails() {
		// Same new-entity pattern with the opportunity object type.
		NewFragmentBuilderSyntax fragment = new NewGwObjectNewFragmentBuilder(ObjectType.objectTypeOpportunity);
		return fragment;
	}

	/**
	 * project new fragment
	 */
	public static NewFragmentBuilderSyntax projectNewDetails() {
		// Same new-entity pattern with the project object type.
		NewFragmentBuilderSyntax fragment = new NewGwObjectNewFragmentBuilder(ObjectType.objectTypeProject);
		return fragment;
	}

	/**
	 * phonecall new fragment
	 */
	public static NewFragmentBuilderSyntax phonecallNewDetails() {
		// Same new-entity pattern with the phonecall object type.
		NewFragmentBuilderSyntax fragment = new NewGwObjectNewFragmentBuilder(ObjectType.objectTypePhonecall);
		return fragment;
	}

	/**
	 * task new fragment
	 */
	public static NewFragmentBuilderSyntax taskNewDetails() {
		// Same new-entity pattern with the task object type.
		NewFragmentBuilderSyntax fragment = new NewGwObjectNewFragmentBuilder(ObjectType.objectTypeTask);
		return fragment;
	}

	/**
	 * opportunity position new fragment
	 */
	public static NewFragmentBuilderSyntax opportunityPositionNewDetails() {
		// Same new-entity pattern with the opportunity position object type.
		NewFragmentBuilderSyntax fragment = new NewGwObjectNewFragmentBuilder(ObjectType.objectTypeOpportunityPosition);
		return fragment;
	}

	public static LeftFragmentBuilderSyntax fakeCategoryList(String fragmentTitle, String categoryTitle) {
		// Stores two display titles under their own keys plus the current object type. No gguid or
		// view id is involved.
		FakeCategoryFragmentBuilder fakeCategoryFragmentBuilder = new FakeCategoryFragmentBuilder();
		fakeCategoryFragmentBuilder.putString(KEY_FRAGMENTNAME, fragmentTitle);
		fakeCategoryFragmentBuilder.putString(KEY_CATEGORYNAME, categoryTitle);
		fakeCategoryFragmentBuilder.put(KEY_OBJECTTYPE, gwObjectTypeForFragmentFactory);
		return fakeCategoryFragmentBuilder;
	}
}
