/*
 * Central registry that builds one instance of each provider entity and exposes the built entities
 * as a fixed set. Base entities are built first and then passed into the entities that depend on
 * them: positions, categories, searches, linked-to, last-five and report history. DatabaseHelper
 * walks this set to create, drop and clear tables, and the lookup methods here scan it by match id
 * or by data-object type. Each lookup is a linear scan that returns the first hit in HashSet
 * order, which is unspecified.
 */
package de.fentaro.gwx5.provider;

import android.content.UriMatcher;

import de.fentaro.gwx5.provider.entity.Account;
import de.fentaro.gwx5.provider.entity.AdditionalFields;
import de.fentaro.gwx5.provider.entity.Cockpit;
import de.fentaro.gwx5.provider.entity.DataObjectAccessRights;
import de.fentaro.gwx5.provider.entity.Description;
import de.fentaro.gwx5.provider.entity.Dossier;
import de.fentaro.gwx5.provider.entity.DossierTemp;
import de.fentaro.gwx5.provider.entity.ErrorLog;
import de.fentaro.gwx5.provider.entity.ExternalOwner;
import de.fentaro.gwx5.provider.entity.Holiday;
import de.fentaro.gwx5.provider.entity.OpportunityPosition;
import de.fentaro.gwx5.provider.entity.Participant;
import de.fentaro.gwx5.provider.entity.Permission;
import de.fentaro.gwx5.provider.entity.PhonecallInCalendar;
import de.fentaro.gwx5.provider.entity.ReportHistoryEntity;
import de.fentaro.gwx5.provider.entity.Schema;
import de.fentaro.gwx5.provider.entity.Server;
import de.fentaro.gwx5.provider.entity.Ugr;
import de.fentaro.gwx5.provider.entity.VoucherPosition;
import de.fentaro.gwx5.provider.entity.category.ContactCategory;
import de.fentaro.gwx5.provider.entity.category.DocumentCategory;
import de.fentaro.gwx5.provider.entity.category.JobCategory;
import de.fentaro.gwx5.provider.entity.category.OpportunityCategory;
import de.fentaro.gwx5.provider.entity.category.PhonecallCategory;
import de.fentaro.gwx5.provider.entity.category.ProjectCategory;
import de.fentaro.gwx5.provider.entity.category.QuestionaireCategory;
import de.fentaro.gwx5.provider.entity.category.ReportCategory;
import de.fentaro.gwx5.provider.entity.category.TaskCategory;
import de.fentaro.gwx5.provider.entity.category.VoucherCategory;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.provider.entity.details.CampusCampchronology;
import de.fentaro.gwx5.provider.entity.details.CampusCourseStructure;
import de.fentaro.gwx5.provider.entity.details.CampusEvent;
import de.fentaro.gwx5.provider.entity.details.CampusExam;
import de.fentaro.gwx5.provider.entity.details.CampusLecturer;
import de.fentaro.gwx5.provider.entity.details.CampusModule;
import de.fentaro.gwx5.provider.entity.details.CampusStudy;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.provider.entity.details.Document;
import de.fentaro.gwx5.provider.entity.details.Email;
import de.fentaro.gwx5.provider.entity.details.GbtItem;
import de.fentaro.gwx5.provider.entity.details.HVProduct;
import de.fentaro.gwx5.provider.entity.details.HVReceipt;
import de.fentaro.gwx5.provider.entity.details.HVReportText;
import de.fentaro.gwx5.provider.entity.details.HVShorthandText;
import de.fentaro.gwx5.provider.entity.details.HVTransactionVolume;
import de.fentaro.gwx5.provider.entity.details.Job;
import de.fentaro.gwx5.provider.entity.details.Opportunity;
import de.fentaro.gwx5.provider.entity.details.Phonecall;
import de.fentaro.gwx5.provider.entity.details.Product;
import de.fentaro.gwx5.provider.entity.details.Project;
import de.fentaro.gwx5.provider.entity.details.Questionaire;
import de.fentaro.gwx5.provider.entity.details.Report;
import de.fentaro.gwx5.provider.entity.details.Task;
import de.fentaro.gwx5.provider.entity.details.Voucher;
import de.fentaro.gwx5.provider.entity.lastfive.ContactLastFive;
import de.fentaro.gwx5.provider.entity.lastfive.DocumentLastFive;
import de.fentaro.gwx5.provider.entity.lastfive.JobLastFive;
import de.fentaro.gwx5.provider.entity.lastfive.OpportunityLastFive;
import de.fentaro.gwx5.provider.entity.lastfive.PhonecallLastFive;
import de.fentaro.gwx5.provider.entity.lastfive.ProductLastFive;
import de.fentaro.gwx5.provider.entity.lastfive.ProjectLastFive;
import de.fentaro.gwx5.provider.entity.lastfive.QuestionaireLastFive;
import de.fentaro.gwx5.provider.entity.lastfive.TaskLastFive;
import de.fentaro.gwx5.provider.entity.lastfive.VoucherLastFive;
import de.fentaro.gwx5.provider.entity.linkedto.BaseLinkedToEntity;
import de.fentaro.gwx5.provider.entity.linkedto.OpportunityLinkedTo;
import de.fentaro.gwx5.provider.entity.search.CampusAppointmentSearch;
import de.fentaro.gwx5.provider.entity.search.CampusContactSearch;
import de.fentaro.gwx5.provider.entity.search.CampusEventSearch;
import de.fentaro.gwx5.provider.entity.search.CompanyContactSearch;
import de.fentaro.gwx5.provider.entity.search.ContactSearch;
import de.fentaro.gwx5.provider.entity.search.DocumentSearch;
import de.fentaro.gwx5.provider.entity.search.JobSearch;
import de.fentaro.gwx5.provider.entity.search.OpportunitySearch;
import de.fentaro.gwx5.provider.entity.search.PhonecallSearch;
import de.fentaro.gwx5.provider.entity.search.ProjectSearch;
import de.fentaro.gwx5.provider.entity.search.QuestionaireSearch;
import de.fentaro.gwx5.provider.entity.search.TaskSearch;
import de.fentaro.gwx5.provider.entity.search.VoucherSearch;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class Entities {

    /**
     * These fields are public and not final, so a caller can replace one, but the entities set
     * keeps the instance that was placed in it during construction.
     */
    public ErrorLog errorLog;
    public Account account;
    public Server server;
    public Appointment appointment;
    public Holiday holiday;
    public PhonecallInCalendar phonecallInCalendar;
    public DataObjectAccessRights dataObjectAccessRights;
    public Cockpit cockpit;
    public GbtItem gbtItem;
    public Dossier dossier;
    public DossierTemp dossierTemp;
    public Permission permission;
    public Participant participant;
    public ExternalOwner externalOwner;
    public Schema schema;
    public AdditionalFields additionalFields;
    public Ugr ugr;
    public Description description;
    public Contact contact;
    public Document document;
    public Task task;
    public Job job;
    public Opportunity opportunity;
    public Project project;
    public Questionaire questionaire;
    public Report report;
    public Voucher voucher;
    public Phonecall phonecall;
    public Email email;
    public Product product;
    public HVProduct hvProduct;
    public HVReportText hvReportText;
    public HVTransactionVolume hvTransactionVolume;
    public HVReceipt hvReceipt;
    public CampusStudy campusStudies;
    public CampusLecturer campusLecturer;
    public CampusEvent campusEvent;
    public CampusExam campusExam;
    public CampusEventSearch campusEventSearch;
    public CampusModule campusModule;
    public CampusCampchronology campusCampchronology;
    public CampusCourseStructure campusCourseStructure;
    public CampusAppointmentSearch campusAppointmentSearch;
    public HVShorthandText hvShorthandText;
    public CampusContactSearch campusContactSearch;

    /**
     * Dependent entities; each one receives, in the constructor, the base entity it belongs to.
     */
    public VoucherPosition voucherPosition;
    public OpportunityPosition opportunityPosition;
    public ContactCategory contactCategory;
    public DocumentCategory documentCategory;
    public TaskCategory taskCategory;
    public JobCategory jobCategory;
    public OpportunityCategory opportunityCategory;
    public ProjectCategory projectCategory;
    public QuestionaireCategory questionaireCategory;
    public ReportCategory reportCategory;
    public VoucherCategory voucherCategory;
    public PhonecallCategory phonecallCategory;
    public ContactSearch contactSearch;
    public CompanyContactSearch companyContactSearch;
    public DocumentSearch documentSearch;
    public TaskSearch taskSearch;
    public JobSearch jobSearch;
    public OpportunitySearch opportunitySearch;
    public ProjectSearch projectSearch;
    public QuestionaireSearch questionaireSearch;
    public VoucherSearch voucherSearch;
    public PhonecallSearch phonecallSearch;

    /**
     * Linked-to entities: baseLinkedTo is built with no base, contactLinkedTo, documentLinkedTo
     * and appointmentLinkedTo wrap their base entity, and opportunityLinkedTo uses its own
     * subclass.
     */
    public BaseLinkedToEntity baseLinkedTo;

    public OpportunityLinkedTo opportunityLinkedTo;

    public BaseLinkedToEntity contactLinkedTo;

    public BaseLinkedToEntity documentLinkedTo;

    public BaseLinkedToEntity appointmentLinkedTo;

    /**
     * Last-five entities, each built around the base entity named in its field.
     */
    public DocumentLastFive documentLastFive;

    public ContactLastFive contactLastFive;

    public TaskLastFive taskLastFive;

    public JobLastFive jobLastFive;

    public ProjectLastFive projectLastFive;

    public QuestionaireLastFive questionaireLastFive;

    public OpportunityLastFive opportunityLastFive;

    public VoucherLastFive voucherLastFive;

    public PhonecallLastFive phonecallLastFive;

    public ProductLastFive productLastFive;

    /**
     * Registered like the other entities, but DatabaseHelper's clearTables skips its table in both
     * modes.
     */
    public ReportHistoryEntity reportHistory;


    /**
     * Unmodifiable view over a HashSet, so callers can iterate it but cannot add or remove
     * entries, and its iteration order is not the order written in the constructor.
     */
    public final Set<ProviderEntity> entities;

    private static Entities instance = null;

    /**
     * Builds the registry on the first call and returns that same object on every later call.
     */
    public static Entities getInstance() {
        if (instance == null) {
            instance = new Entities();
        }
        return instance;
    }

    /**
     * The order of construction matters: each dependent entity takes an already-built base as a
     * constructor argument, so moving a base assignment below its dependents would pass null.
     */
    private Entities() {

        errorLog = new ErrorLog();
        account = new Account();
        server = new Server();
        appointment = new Appointment();
        holiday = new Holiday();
        phonecallInCalendar = new PhonecallInCalendar();
        dataObjectAccessRights = new DataObjectAccessRights();
        cockpit = new Cockpit();
        gbtItem = new GbtItem();
        dossier = new Dossier();
        dossierTemp = new DossierTemp();
        permission = new Permission();
        participant = new Participant();
        externalOwner = new ExternalOwner();
        schema = new Schema();
        additionalFields = new AdditionalFields();
        ugr = new Ugr();
        description = new Description();

        contact = new Contact();
        document = new Document();
        task = new Task();
        job = new Job();
        opportunity = new Opportunity();
        project = new Project();
        questionaire = new Questionaire();
        report = new Report();
        voucher = new Voucher();
        phonecall = new Phonecall();
        email = new Email();
        product = new Product();

        // voucher and opportunity must already be assigned at this point, because their position
        // entities take them as arguments.
        voucherPosition = new VoucherPosition(voucher);
        opportunityPosition = new OpportunityPosition(opportunity);

        contactCategory = new ContactCategory(contact);
        documentCategory = new DocumentCategory(document);
        taskCategory = new TaskCategory(task);
        jobCategory = new JobCategory(job);
        opportunityCategory = new OpportunityCategory(opportunity);
        projectCategory = new ProjectCategory(project);
        questionaireCategory = new QuestionaireCategory(questionaire);
        reportCategory = new ReportCategory(report);
        voucherCategory = new VoucherCategory(voucher);
        phonecallCategory = new PhonecallCategory(phonecall);

        contactSearch=new ContactSearch(contact);
        companyContactSearch=new CompanyContactSearch(contact);
        documentSearch=new DocumentSearch(document);
        taskSearch=new TaskSearch(task);
        jobSearch=new JobSearch(job);
        opportunitySearch=new OpportunitySearch(opportunity);
        projectSearch=new ProjectSearch(project);
        questionaireSearch=new QuestionaireSearch(questionaire);
        voucherSearch=new VoucherSearch(voucher);
        phonecallSearch=new PhonecallSearch(phonecall);

        // The only linked-to entity built without a base entity.
        baseLinkedTo = new BaseLinkedToEntity();
        opportunityLinkedTo = new OpportunityLinkedTo(opportunity);
        contactLinkedTo = new BaseLinkedToEntity(contact);
        documentLinkedTo = new BaseLinkedToEntity(document);
        appointmentLinkedTo= new BaseLinkedToEntity(appointment);

        documentLastFive = new DocumentLastFive(document);
        contactLastFive = new ContactLastFive(contact);
        taskLastFive = new TaskLastFive(task);
        jobLastFive = new JobLastFive(job);
        projectLastFive = new ProjectLastFive(project);
        questionaireLastFive = new QuestionaireLastFive(questionaire);
        opportunityLastFive = new OpportunityLastFive(opportunity);
        voucherLastFive = new VoucherLastFive(voucher);
        phonecallLastFive = new PhonecallLastFive(phonecall);
        productLastFive = new ProductLastFive(product);

        // Depends on report being built above; the two string arguments are passed through
        // unchanged.
        reportHistory = new ReportHistoryEntity(report, "report", "");


        //ADD ALL ITEMS TO THIS COLLECTION AND TO THE CONSTRUCTOR
        Set<ProviderEntity> tmpSet = new HashSet<>(Arrays.asList(
                account,
                server,
                dataObjectAccessRights,
                appointment,
                appointmentLinkedTo,
                holiday,
                phonecallInCalendar,
                cockpit,
                gbtItem,
                baseLinkedTo,
                contact,
                contactCategory,
                contactSearch,
                companyContactSearch,
                contactLinkedTo,
                document,
                documentCategory,
                documentSearch,
                documentLinkedTo,
                task,
                taskCategory,
                taskSearch,
                job,
                jobCategory,
                jobSearch,
                opportunity,
                opportunityPosition,
                opportunityCategory,
                opportunitySearch,
                opportunityLinkedTo,
                project,
                projectCategory,
                projectSearch,
                questionaire,
                questionaireCategory,
                questionaireSearch,
                voucher,
                voucherPosition,
                voucherCategory,
                voucherSearch,
                phonecall,
                phonecallCategory,
                phonecallSearch,
                email,
                product,
                dossier,
                dossierTemp,
                permission,
                errorLog,
                participant,
                externalOwner,
                schema,
                additionalFields,
                ugr,
                description,
                report,
                reportCategory,
                reportHistory,
                documentLastFive,
                contactLastFive,
                taskLastFive,
                jobLastFive,
                projectLastFive,
                questionaireLastFive,
                opportunityLastFive,
                voucherLastFive,
                phonecallLastFive,
                productLastFive
        ));
        // Wrapping the set makes it read-only for the rest of the program while keeping the
        // HashSet's contents and order.
        entities = Collections.unmodifiableSet(tmpSet);
    }

    public Set<ProviderEntity> getEntities() {
        return entities;
    }

    /**
     * Passes the same ServerProvider to each registered entity, one after another in set order.
     */
    public void initMatchIds(ServerProvider sp) {
        for (ProviderEntity e : entities) {
            e.initMatchIds(sp);
        }
    }

    /**
     * Maps a match id to its cached counterpart. For each entity it checks the item id first and
     * then the list id. For example, if an entity had list match id 7 and cached list match id
     * 107, an input of 7 would return 107. An id that no entity claims is returned unchanged, so
     * the caller cannot tell "no mapping" from "maps to itself".
     */
    public int convertToCacheId(int matchId) {
        for (ProviderEntity e : entities) {
            if (e.getMatchId() == matchId) {
                return e.getCachedMatchId();
            }
            if (e.getListMatchId() == matchId) {
                return e.getCachedListMatchId();
            }
        }

        return matchId;
    }

    /**
     * Builds a new UriMatcher on each call, and each entity registers its own URIs on it; a URI no
     * entity registered returns NO_MATCH.
     */
    public UriMatcher getUriMatcher() {
        UriMatcher um = new UriMatcher( UriMatcher.NO_MATCH );
        for (ProviderEntity e : entities) {
            e.addUrisToUriMatcher(um);
        }

        return um;
    }

    /**
     * Accepts any of the four ids an entity reports: item, list, cached item or cached list. It
     * returns null when no entity carries the id.
     */
    public ProviderEntity getEntityFromMatchId(int matchId) {
        for (ProviderEntity e : entities) {
            if (matchId == e.getMatchId() || matchId == e.getListMatchId() || matchId == e.getCachedMatchId() || matchId == e.getCachedListMatchId()) {
                return e;
            }
        }
        return null;
    }

    /**
     * The type comparison ignores case. A null argument matches no entity, because
     * equalsIgnoreCase returns false for null, so the method then returns null.
     */
    public ProviderEntity getEntity(String dataObjectType) {
        for (ProviderEntity e : entities) {
            if (e.getDataObjectType().equalsIgnoreCase(dataObjectType)) {
                return e;
            }
        }
        return null;
    }

    /**
     * Uses the same test as getEntity, so it returns true exactly when getEntity would return a
     * non-null entity.
     */
    public boolean hasEntity(String dataObjectType) {
        for (ProviderEntity e : entities) {
            if (e.getDataObjectType().equalsIgnoreCase(dataObjectType)) {
                return true;
            }
        }
        return false;
    }
}
