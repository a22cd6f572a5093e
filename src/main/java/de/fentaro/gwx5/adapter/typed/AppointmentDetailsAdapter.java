/*
 * Builds and maintains the list of form controls for one appointment, in both read-only display
 * and edit form, and collects appointment-specific values when the form is saved. setData(Cursor,
 * list) walks a cursor in which rows carrying a participant display name become participant rows
 * and the remaining row becomes the grouped form fields. It then inserts a participant block after
 * the date and notes fields and, when editing an existing record, appends a spacer and a
 * delete-or-leave button. Shared state links these steps: newMode, isEditMode, isSyncRecord,
 * selfGguid, startDt and the whole-day flag are read while building, so the setters must run
 * before setData. On save, beforeGetContentValues clears participantsForSave,
 * putDataToContentValues adds each participant control's "gguid,right" pair to it, and
 * additionalContentValues writes the joined string.
 */
package de.fentaro.gwx5.adapter.typed;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.adapter.control.AddMoreButtonControl;
import de.fentaro.gwx5.adapter.control.ButtonControl;
import de.fentaro.gwx5.adapter.control.CheckboxControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.ListControl;
import de.fentaro.gwx5.adapter.control.MultiSelectListControl;
import de.fentaro.gwx5.adapter.control.RadioGroupControl;
import de.fentaro.gwx5.adapter.control.RedButtonControl;
import de.fentaro.gwx5.adapter.control.SpacerControl;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TitleValueControl;
import de.fentaro.gwx5.adapter.control.TitleValueEditControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.control.TwoRowsEditControl;
import de.fentaro.gwx5.adapter.typed.details.BaseDetailsAdapter;
import de.fentaro.gwx5.adapter.typed.details.ControlBlock;
import de.fentaro.gwx5.cache.ThumbnailLoader;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.field.RadioGroupField;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.ExternalOwner;
import de.fentaro.gwx5.provider.entity.Holiday;
import de.fentaro.gwx5.provider.entity.Participant;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.GwCurrency;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.TimeInterval;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * DetailsCursorAdapter for Appointments. Implements custom behaviour of participants
 * and filling of the list from a cursor.
 */
public class AppointmentDetailsAdapter extends BaseDetailsAdapter implements
        LinkedContactHelper.LinkedContactListHelperAdapter {

    /**
     * Loader for participant thumbnails
     */
    private ThumbnailLoader thumbnailLoader;

    /**
     * Handler for thumbnail loader
     */
    private Handler handler;

    /**
     * Only stored and returned through setOnlySelf and getOnlySelf; nothing else here reads it.
     */
    private boolean onlySelf = false;

    private static final int PRIVATE_FOREIGN_PERMISSION = -1;

    /**
     * indicates that current version of server is appropriate
     */
    private boolean isServerVersionAppropriate = true;

    /**
     * indicates if GWNOTESFORMAT of server is zero or not
     */
    private  boolean GWNOTESFORMATIsZero = false;

    /**
     * Control for wholeDay checkbox
     */
    private CheckboxControl wholeDayCheckBox;

    /**
     * Boolean value of whole day checkbox
     */
    private boolean isWholeDay;

    /**
     * Start date of calendar control
     */
    private DateEditControl dateBegin;

    /**
     * Start date long value
     */
    private long startDt;

    /**
     * Endtime date long value
     */
    private long endDt;

    /**
     * End date edit control, held so that setWholeDay can snap it to the end of the day; it stays
     * null until an edit-mode END_DT control has been built.
     */
    private DateEditControl dateEnd;

    /**
     * indicates if record is a ExchangeSync one
     */
    private boolean isSyncRecord;

    /**
     * Pairs of participant gguid and access right, separated by ';'
     */
    private String participantsForSave;

    /**
     * Context of activity
     */
    private Context context;

    /**
     * Form schema for appointment details
     */
    private FormSchema formSchema;

    /**
     * Gguid of current user
     */
    private String selfGguid;

    /**
     * Etag value
     */
    private String eTag;

    /**
     * indicates if Appointment is loaded in edit mode
     */
    private boolean isEditMode;

    /**
     * indicates if we add a completely new appointment or edit existing
     */
    private boolean newMode;

    /**
     * Helper class to deal with linked contacts
     */
    private LinkedContactHelper linkedContactHelper;

    /**
     * Length added to startDt to give the default end of a new appointment in setData(Cursor,
     * list); getListItemInEditMode uses a fixed hour instead.
     */
    private TimeInterval defaultInterval;

    /**
     * Starts with startDt set to the next full hour, so a new appointment built without setStartDt
     * opens on a whole hour.
     */
    public AppointmentDetailsAdapter(Context context, FormSchema formSchema, String selectedGGUID, Handler h, TimeInterval defaultInterval) {
        super(context, formSchema, selectedGGUID);
        this.context = context;
        this.formSchema = formSchema;
        this.startDt = System.currentTimeMillis();
        // Rounds up to the next full hour counted from the epoch: at 10:17:30 the remainder of
        // 17:30 is dropped and an hour is added, giving 11:00:00; at exactly 10:00:00.000 the
        // result is also 11:00:00.
        this.startDt = this.startDt - (this.startDt % TimeInterval.HOUR.getMilliseconds()) + TimeInterval.HOUR.getMilliseconds();
        // One loader per adapter; loadThumbnail passes it the handler given here, which receives
        // the finished images.
        this.thumbnailLoader = new ThumbnailLoader(context);
        this.handler = h;
        this.defaultInterval = defaultInterval;
    }

    /**
     * Must be set before setData, which decides from this flag whether to read values from the
     * cursor or to fill in defaults.
     */
    @Override
    public void setNewMode(boolean newMode) {
        this.newMode = newMode;
    }

    /**
     * Must be set before setData, which chooses between edit controls and read-only controls and
     * filters the fields with this flag.
     */
    @Override
    public void setEditMode(boolean editMode) {
        isEditMode = editMode;
    }

    /**
     * Rounds down to the full hour, unlike the constructor, which rounds up: 10:45 becomes 10:00.
     * It only affects new appointments if called before setData, because that is where startDt
     * becomes the default start.
     */
    public void setStartDt(long startDt) {
        this.startDt = startDt - (startDt % TimeInterval.HOUR.getMilliseconds());
    }

    /**
     * Set whole day mode
     *
     * @param wholeDay boolean value is in whole day mode
     */
    public void setWholeDay(boolean wholeDay) {
        // The flag is always stored, but the date controls are changed only once they exist.
        // Turning whole day on moves the begin to the start of its day and the end to the end of
        // its day. Turning it off changes only how the controls display, and the timestamps are
        // left as they are.
        isWholeDay = wholeDay;
        if (dateBegin != null) {
            if (wholeDay) {
                dateBegin.setTimeStamp(DateConverter.startOfDay(dateBegin.getTimeStamp()));
            }
            dateBegin.setWholeDay(wholeDay);
            dateBegin.refresh();
        }
        if (dateEnd != null) {
            if (wholeDay) {
                dateEnd.setTimeStamp(DateConverter.endOfDay(dateEnd.getTimeStamp()));
            }
            dateEnd.setWholeDay(wholeDay);
            dateEnd.refresh();
        }
    }

    /**
     * Return the wholeDay value
     *
     * @return this.isWholeDay
     */
    public boolean isWholeday() {
        return isWholeDay;
    }

    /**
     * Fills in the picture of a participant row when its view is bound. Other views, whose tag is
     * not a TwoRowsControl, are ignored.
     */
    @Override
    public void loadThumbnail(View convertView) {
        if (convertView.getTag() instanceof TwoRowsControl) {
            TwoRowsControl trd = (TwoRowsControl) convertView.getTag();
            // Looks the participant up in the user profile's ugr list so that its address record
            // gguid is known before the image is requested.
            ParticipantData pd = userProfile.getParticipantDataFromUgrList(trd.getGguid());
            if (pd != null && pd.getGguidOfAddressRecord().isNotNull()) {
                trd.withGguidOfAddressRecord(pd.getGguidOfAddressRecord());
            }

            if (trd.getFlag() == 0) {
                String gguid = trd.getGguid();
                // Participant rows built in setData carry dataId 0 and load the picture of their
                // linked address record. Any other row uses its own gguid as the address gguid.
                Gguid addressGguid = (trd.getDataId() == 0) ? trd.getGguidOfAddressRecord() : new Gguid(trd.getGguid());
                ImageView image = trd.getIcon();

                thumbnailLoader.DisplayImage(gguid, addressGguid, image, trd.getFlag(), handler);
            }
        }
    }

    @Override
    protected void beforeGetContentValues() {
        // Clears the pairs from a previous save so that the putDataToContentValues calls that
        // follow start from an empty string rather than appending to old data.
        participantsForSave = null;
        super.beforeGetContentValues();
    }

    @Override
    public void putDataToContentValues(Control control, ContentValues values, boolean modified) {

        // A participant control (dataId 0) is not saved as a field of its own. Its gguid is only
        // added to the participant string, which additionalContentValues writes later.
        if (isParticipantData(control)) {
            TwoRowsEditControl tred = (TwoRowsEditControl) control;
            Gguid gguid = new Gguid(tred.getGguid());
            addToParticipantsForSave(gguid);

        } else {

            // Values of date controls are always written
            modified = (control instanceof DateEditControl) ? true : modified;
            // Date controls reach the base class with modified forced to true, so their timestamps
            // are written even when the user left them unchanged.
            super.putDataToContentValues(control, values, modified);
        }

    }

    /**
     * Builds a ";"-separated list of "gguid,right" pairs. For example, a first participant G1 with
     * right r1 gives "G1,r1", and a second participant G2 with r2 makes it "G1,r1;G2,r2". The same
     * gguid added twice appears twice.
     */
    protected void addToParticipantsForSave(Gguid gguid) {
        int accessRight = getAccessRight(gguid);
        String gguidRightPair = gguid.idAsText + "," + accessRight;
        if (Utility.isEmpty(participantsForSave)) {
            participantsForSave = gguidRightPair;
        } else {
            participantsForSave = participantsForSave + ";" + gguidRightPair;
        }
    }

    /**
     * Reads the right from the inherited rights map. A participant with no entry there is saved
     * with ProviderEntity.RIGHTS_FULL.
     */
    private Integer getAccessRight(Gguid gguid) {
        return this.rights.containsKey(gguid) ?
                this.rights.get(gguid).getAccessRight() : Integer.valueOf(ProviderEntity.RIGHTS_FULL);
    }

    // Collect Appointment specific data
    @Override
    protected void additionalContentValues(ContentValues values) {
        // The participant string is stored under its own key, and it is null when no participant
        // controls were passed in during this save.
        addParticipantsToContentValues(values);

        // ISSYNCRECORD is added as true only for Exchange-Sync-licensed users and only if no
        // earlier step already put a value, so a value read from the form takes precedence.
        if (XRMApplication.getAppUserProfile().isExchangeSyncLicensed()
                && !values.containsKey(Appointment.ISSYNCRECORD.name)) {
            values.put(Appointment.ISSYNCRECORD.name, true);
        }
    }

    /**
     * Puts list of participants as gguid, rights-string to values
     *
     * @param values data values to save
     */
    private void addParticipantsToContentValues(ContentValues values) {
        // The key is not one of the Appointment columns; it carries the whole participant string,
        // or null if no participant was collected, for the code that stores the record.
        values.put("_participants_with_accessright", participantsForSave);
    }

    @SuppressWarnings("unused")
    private void addCampusSpecificContentValues(ContentValues values) {
        values.put(Appointment.FOREIGNEDITPERMISSION.name, PRIVATE_FOREIGN_PERMISSION);
    }

    /**
     * Set the adapter's data based on the cursor. Also checks if cursor are on a whole Day Event
     *
     * @param newCursor data to set
     */
    @Override
    public synchronized void setData(Cursor newCursor) {
        // Reads WHOLEDAY from the first row before the base class builds the controls, so that
        // handleWholeDayDatesInDisplayMode already sees the right flag. Any value other than
        // "true", ignoring case and outer spaces, and a missing value both count as false.
        if (newCursor != null && newCursor.moveToFirst()) {
            String v = CursorUtility.getString(newCursor, Appointment.WHOLEDAY.name);
            isWholeDay = (v != null) ? v.trim().equalsIgnoreCase("true") : false;
        }
        super.setData(newCursor);
    }


    /**
     * Return in DisplayMode the start- and enddate as wholeday dates
     *
     * @param type  item type
     * @param value item data
     * @param field item field
     * @return control
     */
    @Override
    public Control getListItemInDisplayMode(int type, ContentValues value, Field field) {
        // Rewrites the display text first so that the control built by the base class shows the
        // date-only form.
        handleWholeDayDatesInDisplayMode(value, field);
        return super.getListItemInDisplayMode(type, value, field);
    }

    /**
     * Handle the startdate and enddate if we are in wholeday mode and show start-end Dates as wholeday dates
     *
     * @param value Start-/Enddate
     * @param field start- or enddate field
     */
    private void handleWholeDayDatesInDisplayMode(ContentValues value, Field field) {
        // In whole-day mode START_DT and END_DT replace their "value" text with the full date
        // taken from the "timestamp" entry, so the time of day is not shown. Other fields, and any
        // field when whole day is off, keep the text they had.
        if (field.getFieldName().equals(Appointment.START_DT.name) && isWholeDay) {
            value.put("value", XRMDateFormatter.getFullDate(value.getAsLong("timestamp")));
        } else if (field.getFieldName().equals(Appointment.END_DT.name) && isWholeDay) {
            value.put("value", XRMDateFormatter.getFullDate(value.getAsLong("timestamp")));
        }
    }

    /**
     * Handle the startdate and enddate if we are in wholeday mode
     *
     * @param type  item type
     * @param value item data in content Values
     * @param field item field
     * @return control
     */
    @Override
    protected Control getListItemInEditMode(int type, ContentValues value, Field field) {

        // START_DT and END_DT always become DateEditControls here; all other fields are built by
        // the base class. For an existing record the stored "value" is parsed as epoch
        // milliseconds, and a non-numeric value throws NumberFormatException out of this method.
        Control item;
        String name = field.getTitle();
        String dataFromValues = value.getAsString("value");
        long timestamp;

        if (field.getFieldName().equals(Appointment.END_DT.name)) {
            if (newMode && field.getType() == Field.TYPE_DATE) {
                // A new appointment ends one hour after startDt: with startDt at 11:00 the end is
                // 12:00.
                timestamp = startDt + 3600000L;
            } else {
                timestamp = Long.parseLong(dataFromValues);
            }
            item = new DateEditControl(type, name, field, 0);
            ((DateEditControl) item).setTimeStamp(timestamp);
            // Only normal fields are remembered, so that setWholeDay adjusts the main start and
            // end controls and no other field that shares the name.
            if (field.isNormalField()) {
                dateEnd = (DateEditControl) item;
            }
        } else
            if (field.getFieldName().equals(Appointment.START_DT.name)) {
                if (newMode && field.getType() == Field.TYPE_DATE) {
                    timestamp = startDt;
                } else {
                    timestamp = Long.parseLong(dataFromValues);
                }
                item = new DateEditControl(type, name, field, 0);
                ((DateEditControl) item).setTimeStamp(timestamp);
                if (field.isNormalField()) {
                    dateBegin = (DateEditControl) item;
                }
            } else {
                item = super.getListItemInEditMode(type, value, field);
            }

        // New records get default values; existing records hand the date controls to
        // handleDatesInEditMode, which applies the current whole-day flag to them.
        if (newMode) {
            setNewModeDefaults(value, field);
        } else {
            handleDatesInEditMode(field, item);
        }

        return item;
    }

    /**
     * Puts 65535 as the "value" of the FOREIGNEDITPERMISSION field into the given values and
     * leaves every other field untouched.
     */
    private void setNewModeDefaults(ContentValues value, Field field) {
        if (field.getFieldName().equals(Appointment.FOREIGNEDITPERMISSION.name)) {
            value.put("value", Integer.valueOf(65535));
        }
    }

    /**
     * Handle the enddate, startdate and wholeday control
     *
     * @param field startdate, enddate and wholeday field
     * @param item  Startdate,enddate amd wholeday according to the field data
     */
    private void handleDatesInEditMode(Field field, Control item) {
        // The casts hold because getListItemInEditMode always creates a DateEditControl for END_DT
        // and START_DT. Unlike that method, the controls are remembered here whether or not the
        // field is a normal one.
        if (field.getFieldName().equals(Appointment.END_DT.name)) {
            dateEnd = (DateEditControl) item;
            dateEnd.setWholeDay(isWholeDay);
        } else {
            if (field.getFieldName().equals(Appointment.START_DT.name)) {
                dateBegin = (DateEditControl) item;
                dateBegin.setWholeDay(isWholeDay);
            }
        }
    }

    /**
     * Set gguid of current user
     *
     * @param selfGguid gguid of current user
     */
    public void setSelfGguid(String selfGguid) {
        // Used when sorting participants, to move the current user's row to the top of the
        // participant block.
        this.selfGguid = selfGguid;
    }

    /**
     * Retrieve all participants from adapter
     *
     * @return list of participants
     */
    public ArrayList<TwoRowsControl> getParticipants() {
        // Collects every control marked with dataId 0 in list order, and casts each to
        // TwoRowsControl.
        ArrayList<TwoRowsControl> participants = new ArrayList<TwoRowsControl>();
        for (Control d : controls) {
            if (isParticipantData(d)) {
                participants.add((TwoRowsControl) d);
            }
        }
        return participants;
    }

    /**
     * Sets if server version has NOTES.2 field
     *
     * @param val : if version is low
     */
    public void setIsServerVersionLow(boolean val) {
        // Stores the opposite of the argument: passing true marks the server version as not
        // appropriate. In edit mode this makes NOTES2 values longer than 254 characters be left
        // out.
        this.isServerVersionAppropriate = !val;
    }

    /**
     * Sets if server GWNOTESFORMAT is zero
     */
    @Override
    public void setGWNOTESFORMATIsZero(boolean val) {
        // Read by setData when it decides whether the NOTES2 field is shown in edit mode.
        GWNOTESFORMATIsZero = val;
    }

    /**
     * Checks if a specific participant is already in the adapters list of participants
     *
     * @param gguid gguid of user to check
     * @return true, if participant already exists
     */
    public boolean isInParticipants(String gguid) {
        // Linear search over the participant controls that compares gguid strings exactly, so a
        // gguid that differs only in letter case is not found.
        boolean result = false;
        for (Control d : controls) {
            if (isParticipantData(d)) {
                TwoRowsControl trd = (TwoRowsControl) d;
                if (trd.getGguid().equals(gguid)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Set data using new participant data for new entry.
     *
     * @param newCursor data to put to adapter, might be null
     * @param participants array list of new participants
     */
    @Override
    public synchronized void setData(Cursor newCursor, ArrayList<TwoRowsControl> participants) {
        // Rebuilds the whole control list. The cursor may mix participant rows, which have a
        // DISPLAYNAME, with the appointment row, which has none. When the caller passes
        // participants, that list is used and the participant rows in the cursor are skipped; when
        // it passes null, the list is built from the cursor. In new mode the cursor is not read
        // for values, so it may be null.
        XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "");

        // A null or closed cursor for an existing record leaves the list empty.
        controls.clear();
        // In new mode a null or closed cursor does not stop the build, because new records take
        // their values from defaults rather than from the cursor.
        if (newCursor == null || newCursor.isClosed()) {
            if (!newMode) {
                notifyDataSetChanged();
                return;
            }
        }

        // Wraps the same controls list, so the item types calculated at the end cover every
        // control added during this build.
        final ControlBlock controlBlock = new ControlBlock(controls);

        try {

            final boolean hasParticipants = (participants != null);
            if (!hasParticipants) {
                participants = new ArrayList<TwoRowsControl>();
            }

            // In new mode the cursor is not counted, so it may be null without causing an error
            // here.
            final int dataCount = newMode ? 0 : newCursor.getCount();

            // In new mode the body runs exactly once, because the loop condition below starts with
            // !newMode. For an existing record it runs once per cursor row, and an empty cursor
            // skips it.
            if (newMode || ((newCursor.moveToFirst()) && (dataCount > 0))) {
                do {

                    String name = CursorUtility.getString(newCursor, Participant.DISPLAYNAME.name);
                    // A non-null display name marks a participant row; every other row is treated
                    // as the appointment row that builds the form fields.
                    if (name != null) {
                        if (!hasParticipants) {
                            String description;
                            String participantGguid;
                            // isSyncRecord is read from the appointment row, so participant rows
                            // that come before it in the cursor use the value left by
                            // setIsSyncRecord or by an earlier call.
                            if (isSyncRecord) {
                                description = CursorUtility.getString(newCursor, ExternalOwner.INVITATIONSTATUS.name);
                                participantGguid = CursorUtility.getString(newCursor, ExternalOwner.GUID.name);
                            } else {
                                description = CursorUtility.getString(newCursor, Participant.DESCRIPTION.name);
                                participantGguid = CursorUtility.getString(newCursor, Participant.PARTICIPANT_GGUID.name);
                            }

                            // Maps the participant type to an index into PARTICIPANT_ICON_RESID:
                            // "RESOURCE" gives 2, "GROUP" gives 1, and any other value or a
                            // missing one gives 0. For example, "group" in lower case still gives
                            // 1.
                            int type = 0;
                            String participantType = CursorUtility.getString(newCursor, Participant.TYPE.name);
                            if (participantType != null) {
                                if (participantType.equalsIgnoreCase("RESOURCE")) {
                                    type = 2;
                                } else if (participantType.equalsIgnoreCase("GROUP")) {
                                    type = 1;
                                } else {
                                    type = 0;
                                }
                            }

                            TwoRowsControl d;
                            int dt = 0;

                            // Edit mode builds removable rows, linked to the participant's address
                            // record when the ugr list knows one. Display mode builds plain rows
                            // whose boolean argument is true only for type 0.
                            if (isEditMode) {
                                TwoRowsEditControl twoRowsEditData = new TwoRowsEditControl(
                                        ThumbnailLoader.addBackground(mContext, PARTICIPANT_ICON_RESID[type]),
                                        name, description, participantGguid, type, dt, ObjectType.objectTypeAppointment);
                                ParticipantData pd = userProfile.getParticipantDataFromUgrList(twoRowsEditData.getGguid());
                                if (pd != null && pd.getGguidOfAddressRecord().isNotNull()) {
                                    twoRowsEditData.withGguidOfAddressRecord(pd.getGguidOfAddressRecord());
                                }
                                twoRowsEditData.dontNeedsLinking();
                                d = twoRowsEditData;
                            } else {
                                d = new TwoRowsControl(
                                        ThumbnailLoader.addBackground(mContext, PARTICIPANT_ICON_RESID[type]), name,
                                        description, participantGguid, type,
                                        (type == 0),
                                        dt);
                            }
                            // dataId 0 is the marker that isParticipantData, getParticipants and
                            // putDataToContentValues use to tell participant rows apart.
                            d.setDataId(0);
                            // Rows of type "ADDRESS" are never listed; this comparison is
                            // case-sensitive, unlike the type mapping above. In edit mode rows
                            // without a gguid are dropped as well, since they could not be saved
                            // as "gguid,right" pairs.
                            if (!"ADDRESS".equals(participantType) && (!isEditMode || participantGguid != null)) {
                                participants.add(d);
                            }
                        }
                    } else {
                        // eTag and the sync flag come from the stored row for an existing record.
                        // A new record takes the sync flag from the user's Exchange Sync license
                        // instead.
                        if (!newMode) {
                            eTag = CursorUtility.getString(newCursor, Appointment.ETAG.name);
                            isSyncRecord = CursorUtility.getBoolean(newCursor, Appointment.ISSYNCRECORD.name);
                        }
                        if (newMode) {
                            isSyncRecord = userProfile.isExchangeSyncLicensed();
                        }

                        // This local value shadows the field; setWholeDay below copies it into the
                        // field. A new record always starts as not whole day.
                        boolean isWholeDay = false;
                        if (!newMode && newCursor != null) {
                            String v = CursorUtility.getString(newCursor, Appointment.WHOLEDAY.name);
                            isWholeDay = v != null ? v.trim().equalsIgnoreCase("true") : false;
                        }

                        setWholeDay(isWholeDay);

                        // Each field category becomes one group: a header made on the first field
                        // that passes the filters, followed by that group's controls.
                        for (FieldCategory group : formSchema.getFieldCategories()) {
                            Control tvd = null;
                            boolean has_title = false;
                            String groupTitle = group.getTitle(mContext);
                            ArrayList<Control> controlGroup = new ArrayList<Control>();
                            TitleControl header = null;
                            for (Field field : group.getFields()) {
                                // In pure display mode CASAWAY and WHOLEDAY are hidden when their
                                // stored value is exactly "false", so an unset checkbox adds no
                                // row.
                                if (newCursor != null
                                        && (field.getFieldName().equals(Appointment.CASAWAY.name) ||
                                        field.getFieldName().equals(Appointment.WHOLEDAY.name))) {
                                    String value = CursorUtility.getString(newCursor, field.getFieldName());
                                    if (!isEditMode && !newMode && "false".equals(value)) {
                                        continue;
                                    }
                                }

                                // Display mode shows every field. Edit mode shows only editable
                                // fields, plus fields marked editable in new mode when a new
                                // record is being built.
                                if (!isEditMode || (field.isEditable() || (newMode && field.isEditableInNewMode()))) {
                                    String value = null;
                                    long timestamp = 0;

                                    // A new record has no stored values, so its fields start empty
                                    // unless a default is set below.
                                    if (!newMode) {
                                        value = CursorUtility.getString(newCursor, field.getFieldName());
                                    }

                                    if (value != null) {
                                        if (Utility.isNotEmpty(value)) {
                                            try {
                                                // Date values are stored as epoch milliseconds. For
                                                // the normal start and end fields they also update
                                                // startDt and endDt, and the text becomes a date
                                                // only in whole-day mode or a date and time
                                                // otherwise. If parsing fails, the error is logged
                                                // and the raw text is kept.
                                                if (field.getType() == Field.TYPE_DATE
                                                        || field.getType() == Field.TYPE_DATE_WHOLEDAY) {
                                                    timestamp = Long.parseLong(value);
                                                    if (field.isNormalField() && field.getFieldName().equals(Appointment.START_DT.name)) {
                                                        startDt = timestamp;
                                                    } else if (field.isNormalField() && field.getFieldName().equals(Appointment.END_DT.name)) {
                                                        endDt = timestamp;
                                                    }


                                                    if (isWholeday() && field.isNormalField()) {
                                                        value = XRMDateFormatter.getFullDate(timestamp);
                                                    } else {
                                                        value = XRMDateFormatter.getDateTimeWithDash(timestamp);
                                                    }
                                                }
                                            } catch (Exception ex) {
                                                XrmLogger.logger().e(ex.toString());
                                            }
                                        }
                                    } else if (newMode && field.getFieldName().equals(Appointment.FOREIGNEDITPERMISSION.name)) {
                                        // A new record's foreign edit permission defaults to "64"
                                        // for sync records and to "65535" otherwise.
                                        value = isSyncRecord ? "64" : "65535";
                                    }

                                    // Display mode leaves out fields without a value; edit mode
                                    // keeps them so that they can be filled in.
                                    if (!Utility.isNotEmpty(value) && !isEditMode) {
                                        continue;
                                    }

                                    boolean isNotes2Field = false;

                                    if (isEditMode) {
                                        // Notes2 field is shown only if GWNOTESFORMAT is zero and its value fits the server version
                                        if (field.getFieldName().equalsIgnoreCase(Appointment.NOTES2.name)) {
                                            XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "isServerVersionApproriate: " + isServerVersionAppropriate);
                                            XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "gwnotesformat is zero: " + GWNOTESFORMATIsZero);
                                            if (value != null) {
                                                XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "value length: " + value.length());
                                                // For example, with GWNOTESFORMATIsZero true and the
                                                // server version not appropriate, a 300-character
                                                // note is skipped and a 200-character note is shown.
                                                // With GWNOTESFORMATIsZero false, a note that has a
                                                // value is always skipped.
                                                if (!(GWNOTESFORMATIsZero && (isServerVersionAppropriate || (value.length() <= 254)))) {
                                                    continue;
                                                }
                                            } else {
                                                XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "value length: " + (String) null);
                                                // An empty NOTES2 is kept if GWNOTESFORMATIsZero is
                                                // true, or if a new record is being built.
                                                if (!GWNOTESFORMATIsZero && !newMode) {
                                                    continue;
                                                }
                                            }

                                            // Marks the field so that the default branch below
                                            // connects its edit control to the group header.
                                            isNotes2Field = true;
                                        }
                                    }

                                    // We remove 'header' from control if there's no other control for
                                    // this group header.
                                    String title = field.getTitle();
                                    // The header is created only once, for the first field in the
                                    // group that passes the filters; without a group title, that
                                    // field's title is used.
                                    if (!has_title) {
                                        header = new TitleControl((groupTitle != null) ? groupTitle : title);
                                        if (isEditMode) {
                                            header.setField(field);
                                        }
                                        controlGroup.add(header);
                                        has_title = true;
                                    }
                                    // Every control starts with item type 0; the real item types
                                    // are set later by ControlBlock.calculateItemTypes.
                                    int dt = 0;

                                    if (isEditMode) {
                                        switch (field.getType()) {
                                            case Field.TYPE_DATE:
                                            case Field.TYPE_DATE_WHOLEDAY:
                                                // For an existing record the timestamp parsed above
                                                // is used, or 0 if the value was empty or could not
                                                // be parsed. For a new record of TYPE_DATE, the end
                                                // is startDt plus defaultInterval: with startDt at
                                                // 11:00 and a 30-minute interval, the end is 11:30.
                                                if (field.getFieldName().equals(Appointment.END_DT.name)) {
                                                    if (newMode && field.getType() == Field.TYPE_DATE) {
                                                        timestamp = startDt + defaultInterval.getMilliseconds();
                                                    }
                                                    tvd = new DateEditControl(dt, title, field, timestamp);
                                                    if (field.isNormalField()) {
                                                        dateEnd = (DateEditControl) tvd;
                                                    }
                                                } else {
                                                    if (field.getFieldName().equals(Appointment.START_DT.name)) {
                                                        if (newMode && field.getType() == Field.TYPE_DATE) {
                                                            timestamp = startDt;
                                                        }
                                                        tvd = new DateEditControl(dt, title, field, timestamp);
                                                        if (field.isNormalField()) {
                                                            dateBegin = (DateEditControl) tvd;
                                                        }
                                                    } else {
                                                        tvd = new DateEditControl(dt, title, field, timestamp);
                                                    }
                                                }
                                                break;
                                            // A value counts as checked only if it is "true",
                                            // ignoring case and outer spaces; a null value is
                                            // unchecked.
                                            case Field.TYPE_CHECKBOX: {
                                                boolean checked = false;
                                                if (value != null) {
                                                    checked = value.trim().equalsIgnoreCase("true");
                                                }
                                                CheckboxControl cbd = new CheckboxControl(dt, title, checked,
                                                        false, field);
                                                if (cbd.getField().getType() == Field.TYPE_CHECKBOX &&
                                                        cbd.getField().getFieldName().equals(Appointment.WHOLEDAY.name)
                                                        && field.isNormalField()) {
                                                    // Remembering the normal WHOLEDAY checkbox and
                                                    // applying its state right away adjusts only the
                                                    // date controls that already exist at this point in
                                                    // the group loop.
                                                    wholeDayCheckBox = cbd;
                                                    setWholeDay(wholeDayCheckBox.isChecked());
                                                }

                                                tvd = cbd;
                                                break;
                                            }
                                            case Field.TYPE_LIST:
                                                tvd = new ListControl(dt, title, value, field);
                                                break;
                                            case Field.TYPE_NUMBER_DOUBLE:
                                            case Field.TYPE_NUMBER_DECIMAL:
                                                tvd = new TitleValueEditControl(dt, title, value, field);
                                                break;
                                            case Field.TYPE_MULTIPLE_LIST:
                                                tvd = new MultiSelectListControl(dt, title, value, field);
                                                break;
                                            case Field.TYPE_RADIO_BTN_GROUP: {
                                                tvd = new RadioGroupControl(dt, title, value, field);
                                                break;
                                            }
                                            case Field.TYPE_KEY_VALUE_LIST:
                                                // The field itself builds its key/value list
                                                // control.
                                                tvd = field.getKeyValueListData(dt, title, value);
                                                break;
                                            case Field.TYPE_CURRENCY:
                                                tvd = new TitleValueEditControl(dt, title, value, field);
                                                break;
                                            default:
                                                // Any other field type is edited as plain text.
                                                TitleValueEditControl tvec = new TitleValueEditControl(dt, title, value, field);
                                                tvd = tvec;
                                                if (isNotes2Field && (header != null)) {
                                                    header.connectControlToTitleControl(tvec);
                                                }
                                                break;
                                        }
                                    } else {
                                        // handle dateField for Appointment
                                        if (field.getType() == Field.TYPE_DATE || field.getType() == Field.TYPE_DATE_WHOLEDAY) {
                                            if (field.getFieldName().equals(Appointment.START_DT.name) ||
                                                    field.getFieldName().equals(Appointment.END_DT.name)) {
                                                TitleValueControl tvc = new TitleValueControl(dt, title, value, field);
                                            }
                                        }

                                        // In display mode only a checked box is shown; an
                                        // unchecked box leaves tvd null and no row is added.
                                        if (field.getType() == Field.TYPE_CHECKBOX) {
                                            boolean checked = false;
                                            if (value != null) {
                                                checked = value.trim().equalsIgnoreCase("true");
                                            }
                                            if (checked) {
                                                tvd = new CheckboxControl(dt, title, checked, true, field);
                                            } else {
                                                tvd = null;
                                            }
                                        } else {
                                            if (field.getType() == Field.TYPE_KEY_VALUE_LIST) {
                                                // The stored key is shown as its label from the
                                                // field's list.
                                                tvd = new TitleValueControl(dt, title, field.getLabelFromList(value), field);
                                            } else {
                                                if (field.getType() == Field.TYPE_CURRENCY) {
                                                    tvd = new TitleValueControl(dt, title, Utility.formatCurrency(value, GwCurrency.nullValue), field);
                                                } else {
                                                    if (field.getType() == Field.TYPE_NUMBER_DOUBLE || field.getType() == Field.TYPE_NUMBER_DECIMAL) {
                                                        tvd = new TitleValueControl(dt, title, value, field);
                                                    } else {
                                                        if (field.getType() == Field.TYPE_RADIO_BTN_GROUP) {
                                                            // Finds the position of the numeric value in the
                                                            // value resource array and shows the title at the
                                                            // same position. For sync records, 65535 and 2048
                                                            // are shown as 64, and 0 as -1, before the lookup. A
                                                            // value that is not in the array, or not a number,
                                                            // stays as the raw text.
                                                            if (value != null && field instanceof RadioGroupField) {
                                                                RadioGroupField rgf = (RadioGroupField) field;
                                                                String[] titles = mContext.getResources().getStringArray(rgf.getTitleArrayResId());
                                                                int[] values = mContext.getResources().getIntArray(rgf.getValueArrayResId());

                                                                int state = -1;
                                                                try {
                                                                    if (this.isSyncRecord) {
                                                                        if (value.equals("65535") || value.equals("2048")) {
                                                                            value = "64";
                                                                        } else if (value.equals("0")) {
                                                                            value = "-1";    // it means that the initial value is PRIVATE
                                                                        }
                                                                    }

                                                                    state = Integer.parseInt(value);
                                                                } catch (NumberFormatException nfex) {
                                                                    XrmLogger.logger().e("" + nfex);
                                                                }
                                                                for (int i = 0; i < values.length; i++) {
                                                                    if (values[i] == state) {
                                                                        value = titles[i];
                                                                        break;
                                                                    }
                                                                }
                                                            }
                                                            tvd = new TitleValueControl(dt, null, value, field);
                                                        } else {
                                                            // The CASTWPERMISSIONSTATUS column name from Holiday
                                                            // is matched here too, and its value is turned into
                                                            // display text.
                                                            if (field.getFieldName().equals(Holiday.CASTWPERMISSIONSTATUS.name)) {
                                                                value = Utility.formatCastWPermissionStatus(value, true);
                                                            }

                                                            tvd = new TitleValueControl(dt, title, value, field);
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }

                                    // Null only for an unchecked checkbox in display mode, which
                                    // leaves no row.
                                    if (tvd != null) {
                                        controlGroup.add(tvd);
                                    }
                                }
                            }

                            // Remove empty group header, if any
                            if (controlGroup.size() > 1) {
                                this.controls.addAll(controlGroup);
                            }

                            if (tvd instanceof ButtonControl) {
                                tvd.setItemType(5);
                            }
                        }
                    }
                } while (!newMode && newCursor.moveToNext());
            }
            // Participants list
            replaceParticipantsBlock(participants, false);

            //Add Delete or Leave depending on organizer
            addDeleteOrLeaveButton();

            // Calculate the item types after all data has been added. At last
            // action concerning data change
            controlBlock.calculateItemTypes();

            /**
             * Notify list view
             */
            notifyDataSetChanged();
        } catch (StaleDataException e) {
            // This exception is raised when the cursor is used after being closed or deactivated.
            // The list is left empty.
            XrmLogger.logger().e("", e);
            // Whatever was added before the cursor failed is removed, so a half-built list is
            // never shown.
            controls.clear();
            notifyDataSetChanged();
        }
    }

    /**
     * Add delete or leave button depending on organizer value
     */
    public void addDeleteOrLeaveButton() {
        // Only an existing record in edit mode gets the spacer and button at the end.
        // getLinkedContactListInsertPosition relies on these two trailing controls when it falls
        // back to size minus 2.
        if (isEditMode && !newMode) {
            // Spacer
            List<Control> buttonControlBlock = new ArrayList<Control>();
            buttonControlBlock.add(Utility.createStandardSpacerControl());
            buttonControlBlock.add(createDeleteLeaveAppointmentButton());

            this.controls.addAll(buttonControlBlock);
        }
    }

    /**
     * Sync records get no participant block at all. Otherwise the old block is removed if asked,
     * the new participants are sorted, and the block is inserted at a position worked out after
     * that removal.
     */
    public void replaceParticipantsBlock(ArrayList<TwoRowsControl> newParticipants, boolean removeOld) {
        if (this.isSyncRecord) {
            // ExchangeSync records show no participants
            return;
        }

        if (removeOld) {
            removeParticipantsBlock();
        }

        sortParticipants(newParticipants);

        int insertPosition = calculateInsertPointForParticipantList();

        List<Control> controlBlock = createParticipantControlBlock(newParticipants);

        // Insert behind the date and notes fields
        this.controls.addAll(insertPosition, controlBlock);
    }

    /**
     * Builds the block separately from the form controls, so its item types are calculated for the
     * block alone. For example, display mode with no participants gives an empty block, while edit
     * mode with none gives the title and an add button marked as the block's only item.
     */
    protected List<Control> createParticipantControlBlock(
            List<TwoRowsControl> newParticipants) {
        final List<Control> controlBlock = new ArrayList<Control>();
        final int participantCount = newParticipants.size();

        final ControlBlock participantBlock = new ControlBlock(controlBlock);

        if ((participantCount > 0) || this.isEditMode) {
            controlBlock.add(createParticipantTitleData());
        }

        // Changes the participant controls themselves, so that the remove state is set before they
        // are added to the block.
        setViewRelatedDataToParticipants(newParticipants);

        // Participants
        controlBlock.addAll(newParticipants);
        // Add button to add additional participants
        if (isEditMode) {
            final boolean isSingleBlockItem = (participantCount == 0);
            controlBlock.add(createAddMoreParticipantButton(isSingleBlockItem));
        }

        // Calculate the item types after all data has been added. At last
        // action concerning data change
        participantBlock.calculateItemTypes();

        return controlBlock;
    }

    /**
     * Uses the natural order of TwoRowsControl, then moves the current user to index 0, so the
     * user leads the list and the others keep their sorted order.
     */
    private void sortParticipants(ArrayList<TwoRowsControl> newParticipants) {
        Collections.sort(newParticipants);

        putCurrerntUserFirst(newParticipants);
    }

    /**
     * The loop stops right after changing the list, so the iterator never advances over a list it
     * no longer matches, which would otherwise throw ConcurrentModificationException. If no gguid
     * equals selfGguid, the order stays as it is.
     */
    private void putCurrerntUserFirst(ArrayList<TwoRowsControl> newParticipants) {
        for (TwoRowsControl data : newParticipants) {
            if (data.getGguid().equals(selfGguid)) {
                newParticipants.remove(data);
                newParticipants.add(0, data);
                break;
            }
        }
    }

    /**
     * In edit mode a participant whose gguid is not in the user profile's ugr list cannot be
     * removed; if the ugr list is null, no participant can be removed.
     */
    private void setViewRelatedDataToParticipants(List<TwoRowsControl> participants) {
        final ArrayList<ParticipantData> ugrList = userProfile.getUgrList();

        for (TwoRowsControl p : participants) {
            boolean found = false;
            if (ugrList != null) {
                for (ParticipantData pd : ugrList) {
                    if (p.getGguid().equals(pd.getGguid())) {
                        found = true;
                        break;
                    }
                }
            }

            if (p instanceof TwoRowsEditControl) {
                ((TwoRowsEditControl) p).setDisableRemove(!found);
            }
        }
        if (!isEditMode) {
        }
    }

    /**
     * dataId 0 marks participant rows; the participant title uses 9 and the add-more button uses
     * 8, so neither of them counts as a participant.
     */
    private boolean isParticipantData(Control control) {
        return (control.getDataId() == 0);
    }

    /**
     * Returns whether the specified data control is the add-item control for participants.
     *
     * @param control control to check
     * @return true, if data holds add-more-button data
     */
    @SuppressWarnings("unused")
    private boolean isAddMoreParticipantButton(Control control) {
        final int dataId = control.getDataId();
        return (dataId == 8);
    }

    /**
     * Creates a new add-more data control for participants.
     *
     * @param stayAlone true, if the button is the only item of its block
     * @return new data
     */
    private AddMoreButtonControl createAddMoreParticipantButton(boolean stayAlone) {
        // Item type 1 is used when the button is the block's only item, and 4 when it follows
        // other rows; the block's calculateItemTypes runs afterwards.
        AddMoreButtonControl button = new AddMoreButtonControl(mContext.getString(R.string.general_add_button_text));
        button.setDataId(8);

        if (stayAlone) {
            button.setItemType(1);
        } else {
            button.setItemType(4);
        }

        return button;
    }

    /**
     * Creates a new delete control.
     *
     * @return new data
     */
    private ButtonControl createDeleteLeaveAppointmentButton() {
        // Shows "leave" only for a sync record whose organizator is set and is not the current
        // user; otherwise it shows "delete". After setOrganizator(null) the organizator is "",
        // which differs from the user's GGUID, so a sync record then shows "leave".
        ButtonControl deleteButton = new RedButtonControl(
                mContext.getString(
                        (this.isSyncRecord)
                                && this.organizator != null
                                && !this.organizator.equals(userProfile.getGGUID())
                                ? R.string.appointment_leave
                                : R.string.appointment_delete));

        return deleteButton;
    }

    /**
     * Creates a new participant title data control.
     *
     * @return new data
     */
    private Control createParticipantTitleData() {
        // dataId 9 keeps the title out of the participant set, which is defined by dataId 0.
        Control control = new TitleControl(mContext.getString(R.string.appointment_details_participants));
        return control.withDataId(9);
    }

    private boolean isSpacerData(Control control) {
        return control instanceof SpacerControl;
    }


    /**
     * Holds the ETAG of the last appointment row read by setData; new mode does not change it.
     */
    @Override
    public String getETag() {
        return eTag;
    }

    /**
     * Setter for FormSchema
     *
     * @param formSchema
     */
    @Override
    public void setFormSchema(FormSchema formSchema) {
        this.formSchema = formSchema;
    }

    public boolean getIsSyncRecord() {
        return isSyncRecord;
    }

    /**
     * Set this before setData so that participant rows read ahead of the appointment row, and
     * replaceParticipantsBlock, see the right value.
     */
    public void setIsSyncRecord(boolean isSyncRecord) {
        this.isSyncRecord = isSyncRecord;
    }

    public void setOnlySelf(boolean onlySelf) {
        this.onlySelf = onlySelf;
    }

    public boolean getOnlySelf() {
        return onlySelf;
    }

    /**
     * Returns the index just after the last control whose field is START_DT, END_DT, WHOLEDAY or
     * NOTES, or 0 if there is none. For example, with [header, start, end, header, notes] the
     * notes control is at 4, so participants go in at 5.
     */
    private int calculateInsertPointForParticipantList() {
        int insertPointForLinkedToList = 0;
        Field field;
        for (Control d : controls) {
            field = d.getField();
            if (field != null) {
                String fieldName = field.getFieldName();
                if (fieldName.equals(Appointment.START_DT.name)
                        || fieldName.equals(Appointment.END_DT.name) || fieldName.equals(Appointment.WHOLEDAY.name)
                        || fieldName.equals(Appointment.NOTES.name)) {
                    insertPointForLinkedToList = controls.indexOf(d) + 1;
                }
            }
        }
        return insertPointForLinkedToList;
    }

    /**
     * In edit mode linked contacts go right before the normal FOREIGNEDITPERMISSION control; in
     * display mode they go one place earlier. Without that control, an existing record in edit
     * mode uses size minus 2 to stay ahead of the spacer and the delete button: with 12 controls
     * that is 10. In every other case they go at the end.
     */
    @Override
    public int getLinkedContactListInsertPosition() {
        int insertPossition;
        Field field;
        for (Control d : controls) {
            field = d.getField();
            if (field == null) continue;

            String fieldName = field.getFieldName();
            if (fieldName.equals(Appointment.FOREIGNEDITPERMISSION.name)
                    && field.isNormalField()) {
                insertPossition = isEditMode ? controls.indexOf(d) : (
                        controls.indexOf(d) - 1);
                return insertPossition;
            }
        }
        insertPossition = isEditMode && !this.newMode ? controls.size() - 2 : controls.size();
        return insertPossition;
    }

    @Override
    public boolean isEditMode() {
        return isEditMode;
    }

    @Override
    public boolean isNewMode() {
        return newMode;
    }

    @Override
    public LinkedContactHelper getLinkedContactHelper() {
        return linkedContactHelper;
    }

    @Override
    public void setLinkedContactHelper(LinkedContactHelper linkedContactHelper) {
        this.linkedContactHelper = linkedContactHelper;
    }

    /**
     * Updated by setData from the normal START_DT field; before that it holds the hour worked out
     * in the constructor or in setStartDt.
     */
    public long getStartDt() {
        return startDt;
    }

    /**
     * Set only when setData reads a normal END_DT value, and 0 until then.
     */
    public long getEndDt() {
        return endDt;
    }

    /**
     * Null until setOrganizator is called; createDeleteLeaveAppointmentButton compares it with the
     * current user's GGUID.
     */
    private String organizator;

    /**
     * A null gguid is stored as "", so getOrganizator returns non-null once this setter has run.
     */
    public void setOrganizator(String gguid) {
        organizator = gguid == null ? "" : gguid;
    }

    public String getOrganizator() {
        return organizator;
    }
}
