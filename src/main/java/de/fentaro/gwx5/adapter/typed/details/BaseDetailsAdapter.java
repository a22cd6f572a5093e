/*
 * Builds the list of controls for a record details screen from a form schema and a cursor, and
 * turns edited controls back into ContentValues for saving. setData walks each schema category and
 * field, filters it by the current mode (preview, edit or new), and asks getListItemInDisplayMode
 * or getListItemInEditMode for a control; it may then add a participants block and a linked
 * contacts block. The participants map rights is shared state: delete commands and
 * setRightsWithCheck change it, replaceParticipantsBlock rebuilds its rows, and
 * additionalContentValues writes it out when needToSaveParticipants is set. addPositionList later
 * swaps a placeholder control for a tree of position controls. The mode flags and
 * setShouldShowPermissionArrayAsParticipants must be set before setData, because they decide which
 * fields appear.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.StaleDataException;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.adapter.control.AddMoreButtonControl;
import de.fentaro.gwx5.adapter.control.BigButtonControl;
import de.fentaro.gwx5.adapter.control.CheckboxControl;
import de.fentaro.gwx5.adapter.control.ColleagueControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.DoublePercentSliderControl;
import de.fentaro.gwx5.adapter.control.DurationEditControl;
import de.fentaro.gwx5.adapter.control.MultiSelectListControl;
import de.fentaro.gwx5.adapter.control.PercentSliderControl;
import de.fentaro.gwx5.adapter.control.RadioGroupControl;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TitleValueControl;
import de.fentaro.gwx5.adapter.control.TitleValueEditControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.control.TwoRowsEditControl;
import de.fentaro.gwx5.adapter.control.UserWithDomainControl;
import de.fentaro.gwx5.adapter.typed.TypedAdapter;
import de.fentaro.gwx5.adapterlayer.AndroidCursorHelper;
import de.fentaro.gwx5.adapterlayer.AndroidResourceHandler;
import de.fentaro.gwx5.cache.ThumbnailLoader;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.NullCommand;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.core.adapter.XrmCursor;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.GwObject;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.core.entity.gwtypes.OpportunityObjectType;
import de.fentaro.gwx5.core.entity.productpositionlist.RootNode;
import de.fentaro.gwx5.core.entity.productpositionlist.TreeNode;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FieldCategory;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.field.RadioGroupField;
import de.fentaro.gwx5.fragment.dialog.flexible.ConfirmationDialog;
import de.fentaro.gwx5.fragment.dialog.flexible.MessageDialog;
import de.fentaro.gwx5.interfaces.IResources;
import de.fentaro.gwx5.orm.entities.BaseEntityORM;
import de.fentaro.gwx5.orm.entities.OpportunityORM;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.provider.entity.PositionEntity;
import de.fentaro.gwx5.provider.entity.details.BaseDetailsEntity;
import de.fentaro.gwx5.provider.entity.details.Job;
import de.fentaro.gwx5.provider.entity.details.Task;
import de.fentaro.gwx5.util.ContactPrefillData;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.DateConverter;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BaseDetailsAdapter extends TypedAdapter implements View.OnClickListener, LinkedContactHelper.LinkedContactListHelperAdapter {

  /**
   * Keys inside the ContentValues that getValuesForField builds for one field: the raw string
   * value and, for date fields, a parsed millisecond timestamp.
   */
  protected static final String CONTENT_TITLE = "title";
  protected static final String CONTENT_VALUE = "value";
  protected static final String CONTENT_TIMESTAMP = "timestamp";
  public final static Field POSITION = new Field("_BSPOSITION", 0, false, true);
  /**
   * One day in milliseconds (86,400,000). In new mode it is added to the start time to get a
   * default whole-day end date.
   */
  protected static final int DAY = 24 * 60 * 60000;
  public static final int HOUR = 3600000;
  /**
   * Indexed by ParticipantData.getType(), so types 0, 1 and 2 pick the user, group and resource
   * placeholder icons; any other type would throw ArrayIndexOutOfBoundsException.
   */
  public static final int[] PARTICIPANT_ICON_RESID = {R.drawable.participant_dialog_user_placeholder,
      R.drawable.participant_dialog_group_placeholder, R.drawable.participant_dialog_resource_placeholder};

  /**
   * Built by constructPositionTree. positionsLoaded becomes true only after addPositionList has
   * put the tree's controls into the list.
   */
  protected TreeNode positionsTree;
  protected boolean positionsLoaded = false;
  protected boolean newMode;
  private boolean editMode;
  /**
   * Read from each cursor row in setData (the last row wins) and always written back by
   * additionalContentValues.
   */
  private String eTag;
  protected BaseEntityORM currentEntity;
  /**
   * Participants keyed by Gguid. setRights and the delegate confirm command replace the whole map;
   * addToRights and setShouldShowPermissionArrayAsParticipants put into it.
   */
  protected Map<Gguid, ParticipantData> rights = new HashMap<>();
  protected String defaultCurrencyNat = null;
  private Handler handler = null;
  private boolean isServerVersionAppropriate = true;
  /**
   * Together with isServerVersionAppropriate, decides in setData whether the NOTES2 field gets an
   * edit control.
   */
  private boolean GWNOTESFORMATIsZero = false;
  protected boolean enableAutomaticDownload = true;
  protected boolean shouldShowPermissionArrayAsParticipants = false;
  protected boolean shouldShowLinkedContactsBlock = false;
  protected BaseEntityORM parentEntity;
  /**
   * When true, additionalContentValues writes the serialized participant list. It is set by new
   * mode, by a participant delete and by replaceParticipantsBlock, and it is never reset here.
   */
  private boolean needToSaveParticipants = false;
  /**
   * setRightsWithCheck clears this while it shows a dialog, so the delete command that triggered
   * the check leaves its row in place; the command sets it back to true afterwards.
   */
  private boolean canRemoveControl = true;
  /**
   * The participant row whose delete command ran last. The delegate confirm command removes it
   * once the user agrees.
   */
  private TwoRowsControl removableControl;

  private FormSchema schema;
  /**
   * Default start time for new records, rounded up to the next full hour when the adapter is
   * created.
   */
  private long start_dt;

  /**
   * start_dt rounds up on the epoch-millisecond hour: created at 10:25:40 it becomes 10:00 and
   * then 11:00, and even at exactly 10:00:00.000 it becomes 11:00. In zones with a non-whole-hour
   * offset the local result is not on the hour.
   */
  public BaseDetailsAdapter(final Context context, final FormSchema schema, final String selectedGGUID) {
    super(context, selectedGGUID);
    this.schema = schema;
    start_dt = System.currentTimeMillis();
    start_dt -= (start_dt % HOUR);
    start_dt += HOUR;
    thumbnailLoader = new ThumbnailLoader(context);

  }

  /**
   * Same setup as the other constructor, but keeps a Handler that is passed to
   * ThumbnailLoader.DisplayImage when participant icons load.
   */
  public BaseDetailsAdapter(final Context context, final FormSchema schema, final String selectedGGUID, final Handler handler) {
    super(context, selectedGGUID);
    this.schema = schema;
    start_dt = System.currentTimeMillis();
    start_dt -= (start_dt % HOUR);
    start_dt += HOUR;
    thumbnailLoader = new ThumbnailLoader(context);
    this.handler = handler;
  }

  /**
   * Only stored here. setData reads it, so it has to be called before the next setData to take
   * effect.
   */
  public void setEditMode(final boolean inEditMode) {
    editMode = inEditMode;
  }

  public void setNewMode(final boolean inNewMode) {
    newMode = inNewMode;
  }

  @Override
  public boolean isNewMode() {
    return newMode;
  }

  @Override
  public boolean isEditMode() {
    return editMode;
  }

  public String getETag() {
    return eTag;
  }

  @Override
  public void setIsServerVersionAppropriate(final boolean isServerVersionAppropriate) {
    this.isServerVersionAppropriate = isServerVersionAppropriate;
  }

  public void setGWNOTESFORMATIsZero(final boolean isZero) {
    GWNOTESFORMATIsZero = isZero;
  }

  public void setDefaultCurrencyNat(final String defaultCurrencyNat) {
    this.defaultCurrencyNat = defaultCurrencyNat;
  }

  public void setFormSchema(final FormSchema formSchema) {
    schema = formSchema;
  }

  public FormSchema getFormSchema() {
    return schema;
  }

  /**
   * Loads participant thumbnails into row icons in loadThumbnailImage. Both constructors create
   * it.
   */
  private ThumbnailLoader thumbnailLoader;

  /**
   * Goes to the two-argument setData with no participant list.
   */
  @Override
  public synchronized void setData(final Cursor aData) {
    setData(aData, null);
  }

  /**
   * Builds the list of controls from the form schema and the given cursor.
   * 
   * @param aData
   * @param participants
   */
  public synchronized void setData(final Cursor aData, final ArrayList<TwoRowsControl> participants) {

    // Every call rebuilds the list from scratch, so the old controls and the static focused
    // control are dropped first; otherwise focus could point at a control that is no longer shown.
    XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "");
    controls.clear();
    Control.focusedControl = null;

    // Wraps the shared controls list. calculateItemTypes runs only after every field, participant
    // and linked contact control has been added.
    final ControlBlock controlBlock = new ControlBlock(controls);

    // New mode goes ahead even with a null cursor. Otherwise an open cursor is needed, and with no
    // usable cursor the list stays empty and is only refreshed.
    if (newMode || (aData != null && !aData.isClosed())) {

      // The default currency is taken once from the first row when no setter supplied it;
      // constructPositionTree later passes it to RootNode.build.
      if (defaultCurrencyNat == null && aData != null && aData.moveToFirst()) {
        defaultCurrencyNat = CursorUtility.getString(aData, BaseDetailsEntity.CURRENCYNAT.name);
      }

      try {

        // In new mode the body runs exactly once and never touches the cursor, which may be null.
        // Otherwise the do-while runs once for each row, moving on with moveToNext.
        if (newMode || (aData.moveToFirst() && aData.getCount() > 0)) {

          do {

            if (!newMode) {
              eTag = CursorUtility.getString(aData, BaseDetailsEntity.ETAG.name);
            }

            // Each category becomes one group: an optional title control and then the field
            // controls. The group reaches controls only if at least one field control was made.
            for (final FieldCategory group : schema.getFieldCategories()) {

              TitleControl header = null;

              boolean is_first = true;

              // Counts only field controls, not the header. A category whose fields were all
              // skipped would otherwise show as a bare title.
              int count = 0;

              final ArrayList<Control> controlGroup = new ArrayList<>();

              for (final Field field : group.getFields()) {

                // Mode filter. New mode lets every field through; edit mode without new mode needs
                // isEditable(); preview needs isAlwaysVisible(). Example: preview with a field
                // that is editable but not always visible is left out.
                if ((!editMode || newMode || field.isEditable()) && (editMode || newMode || field.isAlwaysVisible())) {

                  // The header is made for the first field that passes the filter, before the skip
                  // checks below. A category title of null falls back to that field's title, but
                  // only in edit or new mode.
                  if (is_first) {
                    String groupTitle = group.getTitle(mContext);
                    if (groupTitle == null && (newMode || editMode)) {
                      groupTitle = field.getTitle();
                    }
                    if (groupTitle != null) {
                      header = new TitleControl(groupTitle);
                      header.setField(field);
                      controlGroup.add(header);
                    }
                    is_first = false;
                  }

                  String value = null;

                  // The filter above already requires editability in plain edit mode, so this only
                  // bites when edit and new mode are both on: a field that is neither editable nor
                  // editable in new mode is dropped.
                  if (editMode && !field.isEditable() && (!newMode || !field.isEditableInNewMode())) {
                    continue;
                  }

                  // Outside new mode a date stored as "-1" counts as unset, and the field is
                  // skipped in every mode.
                  if (!newMode) {
                    value = CursorUtility.getString(aData, field.getFieldName());
                    if (value != null && value.equals("-1") && field.getType() == Field.TYPE_DATE) {
                      continue;
                    }
                  }
                  // The value is read back from the ContentValues so both builders see exactly
                  // what getValuesForField stored.
                  final ContentValues values = getValuesForField(field, aData, value);
                  value = values.getAsString(CONTENT_VALUE);

                  // in preview mode empty values are skipped
                  if (!newMode && !editMode
                      && (!Utility.isNotEmpty(value) || ((field.getType() == Field.TYPE_DATE || field.getType() == Field.TYPE_DATE_WHOLEDAY) && value.equals("-1")))
                      && field.getType() != Field.TYPE_CUSTOM) {
                    continue;
                  }

                  boolean isNotes2Field = false;
                  // NOTES2 in edit mode. A value is shown only if GWNOTESFORMATIsZero and either
                  // the server version is appropriate or the text is at most 254 characters; a
                  // null value is shown if the format flag or new mode is set. Example: flag true,
                  // server not appropriate, 300 characters, so the field is skipped.
                  if (editMode && field.getFieldName().equalsIgnoreCase(ProviderEntity.NOTES2.name) && field.isNormalField()) {
                    XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "isServerVersionApproriate: " + isServerVersionAppropriate);
                    XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "gwnotesformat is zero: " + GWNOTESFORMATIsZero);
                    if (value != null) {
                      XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "value length: " + value.length());
                      if (GWNOTESFORMATIsZero && (isServerVersionAppropriate || value.length() <= 254)) {
                        isNotes2Field = true;
                      }
                      else {
                        continue;
                      }
                    }
                    else {
                      XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW, "value length: " + null);
                      if (GWNOTESFORMATIsZero || newMode) {
                        isNotes2Field = true;
                      }
                      else {
                        continue;
                      }
                    }
                  }

                  Control act = null;

                  // The builder depends on the mode, and each also checks the field's
                  // visibleInView or visibleInEdit flag. If that flag is false, act stays null and
                  // nothing is counted.
                  if (!newMode && !editMode) {
                    // preview mode
                    if (field.visibleInView()) {
                      act = getListItemInDisplayMode(0, values, field);
                    }
                  }
                  else if (field.visibleInEdit()) {
                    // edit & new mode
                    act = getListItemInEditMode(0, values, field);

                    // The cast needs getListItemInEditMode to return a TitleValueEditControl for
                    // NOTES2, which happens for any type its branches do not match specially.
                    if (isNotes2Field && header != null) {
                      header.connectControlToTitleControl((TitleValueEditControl) act);
                    }
                  }

                  if (act != null) {
                    count++;

                    // The control adds itself to the category group instead of being appended
                    // directly.
                    act.addToControlArray(controlGroup);
                  }
                }

              }

              if (count != 0) {
                controls.addAll(controlGroup);
              }

            }

          } while (newMode == false && aData.moveToNext());

        }

        // Uses the rights map as it is when setData runs. The block goes in at
        // calculateInsertPointForParticipantList.
        if (shouldShowPermissionArrayAsParticipants) {
          addParticipantsBlock();
        }
        // getLinkedContactHelper returns null in this class, so only a subclass that overrides it
        // may turn this flag on.
        if (shouldShowLinkedContactsBlock) {
          getLinkedContactHelper().createAndAddLinkedContactBlock(aData,
              XRMApplication.getAppContext().getString(((OpportunityObjectType) ObjectType.objectTypeOpportunity).getLinkedToTitleResId()));
        }
        controlBlock.calculateItemTypes();
        notifyDataSetChanged();

      }
      catch (final StaleDataException e) {
        XrmLogger.logger().e("", e);
        controls.clear();
        notifyDataSetChanged();
      }

    }
    else {
      notifyDataSetChanged();
    }
  }

  /**
   * Built only when there are participants or the screen is in edit mode. Order matters: rows are
   * sorted first, then the title goes to index 0 so it is not sorted with them, and the add button
   * goes last in edit mode.
   */
  private ArrayList<Control> buildParticipantsBlock() {
    final ArrayList<Control> participants = new ArrayList<>();
    if (rights.size() != 0 || editMode) {

      ControlBlock controlBlock = new ControlBlock(participants);

      addParticipantRows(participants);
      sort(participants);
      insertParticipantTitle(participants);
      if (editMode) {
        addMoreButton(participants);
      }
      controlBlock.calculateItemTypes();
    }
    return participants;
  }

  /**
   * Rows get data id 0, the title 9 and the add button 8; isParticipantBlockData uses these ids to
   * find the block again. The current user's row gets weight 10 and every other row 1000, which
   * the sort then uses.
   */
  private void addParticipantRows(final ArrayList<Control> participants) {
    for (Gguid gguid : rights.keySet()) {
      final ParticipantData participant = rights.get(gguid);
      TwoRowsControl participantControl;
      if (editMode) {
        // Edit rows carry a delete command bound to that very control, so a delete knows which row
        // to take out of controls.
        final TwoRowsEditControl twoRowsEditControl = new TwoRowsEditControl(ThumbnailLoader.addBackground(mContext,
            PARTICIPANT_ICON_RESID[participant.getType()]), participant.getMaintext(), participant.getSubtext(), gguid.idAsText, participant.getType(), 0,
            false);
        twoRowsEditControl.withDeleteCommand(createDeleteParticipantCommand(twoRowsEditControl)).withGguidOfAddressRecord(participant.getGguidOfAddressRecord())
            .withDataId(0).withWeight(gguid.idAsText.equals(getCurrentUser().getGGUID()) ? 10 : 1000);
        participantControl = twoRowsEditControl;
      }
      else {
        participantControl = new TwoRowsControl(ThumbnailLoader.addBackground(mContext, PARTICIPANT_ICON_RESID[participant.getType()]), participant.getMaintext(),
            participant.getSubtext(), gguid.idAsText, participant.getType(), participant.getType() == 0, 0);
        participantControl.withGguidOfAddressRecord(participant.getGguidOfAddressRecord()).withDataId(0)
            .withWeight(gguid.idAsText.equals(getCurrentUser().getGGUID()) ? 10 : 1000);
      }

      participants.add(participantControl);
    }
  }

  private void sort(final ArrayList<Control> participants) {
    Collections.sort(participants);
  }

  private void insertParticipantTitle(final ArrayList<Control> participants) {
    participants.add(0, new TitleControl(mContext.getString(R.string.participants)).withDataId(9));
  }

  private void addMoreButton(final ArrayList<Control> participants) {
    participants.add(new AddMoreButtonControl(mContext.getString(R.string.general_add_button_text)).withDataId(8));
  }

  /**
   * Order matters here. removeFromRights runs setRightsWithCheck, which may open a dialog and
   * clear canRemoveControl, so the flag is read only after that call. The row is removed at once
   * only if it is still listed and no dialog held it back; the flag is then reset for the next
   * delete.
   */
  private ParametrizedCommand<Gguid> createDeleteParticipantCommand(final TwoRowsControl control) {
    return new ParametrizedCommand<Gguid>() {
      @Override
      public void execute(final Gguid param) {
        XrmLogger.logger().d(" execute command ");
        removeFromRights(param);
        removableControl = control;
        if (isNotRemovedControlPreviously(control) && canRemoveControl) {
          controls.remove(control);
        }
        needToSaveParticipants = true;
        canRemoveControl = true;
        notifyDataSetChanged();

      }
    };
  }

  /**
   * False when the row was already removed, for example by a rebuild of the participants block.
   */
  private boolean isNotRemovedControlPreviously(final TwoRowsControl control) {
    return controls.contains(control);
  }

  /**
   * For date types it stores a timestamp: the parsed value, or 0 when the value is empty or not a
   * number. New mode ignores the cursor and uses start_dt, plus HOUR for end dates or DAY for
   * whole-day end dates. Example: adapter created at 10:25 gives 11:00, an end date 12:00, and a
   * whole-day end date 11:00 the next day.
   */
  public ContentValues getValuesForField(final Field field, final Cursor aData, final String value) {

    final ContentValues values = new ContentValues();

    values.put(CONTENT_VALUE, value);

    if (field.getType() == Field.TYPE_DATE || field.getType() == Field.TYPE_DATE_WHOLEDAY) {

      long timestamp = 0;

      if (Utility.isNotEmpty(value)) {
        // A parse failure is only logged, so the timestamp stays 0.
        try {
          timestamp = Long.parseLong(value);

          if (field.getType() == Field.TYPE_DATE_WHOLEDAY) {
            XRMDateFormatter.getFullDate(timestamp);
          }
          else {
            XRMDateFormatter.getDateTimeWithDash(timestamp);
          }
        }
        catch (final Exception e) {

          XrmLogger.logger().e(e.toString());
        }
      }

      if (newMode) {
        timestamp = start_dt;
        if (field.isEndDate()) {
          if (field.getType() == Field.TYPE_DATE_WHOLEDAY) {
            timestamp += DAY;
          }
          else {
            timestamp += HOUR;
          }
        }
      }

      values.put(CONTENT_TIMESTAMP, timestamp);
    }

    return values;
  }

  /**
   * Chooses the control class from the field type. In new mode an empty value takes the field's
   * default, and setDefaultValue applies it again to the finished control.
   */
  protected Control getListItemInEditMode(final int itemType, final ContentValues values, final Field field) {

    final String title = field.getTitle();

    Control item;

    String value = values.getAsString(CONTENT_VALUE);

    if (newMode && Utility.isEmpty(value)) {
      value = field.getDefaultValue();
    }

    if (field.getType() == Field.TYPE_DATE || field.getType() == Field.TYPE_DATE_WHOLEDAY) {
      // Unboxes the Long; getValuesForField always stores a timestamp for date types, so a value
      // from there is never null.
      long timestamp = values.getAsLong(CONTENT_TIMESTAMP);

      item = new DateEditControl(itemType, title, field, timestamp);

      // In new mode the control built above is replaced by one built with 0. A job start date is
      // set to midnight today and a task end date to midnight tomorrow; other date fields keep the
      // 0 timestamp.
      if (newMode) {

        final Calendar calendar = getStartOfTodayCalendar();

        // job start date has to be set only for new mode
        if (field.getFieldName().equals(Job.START_DT.name)) {
          timestamp = calendar.getTimeInMillis();
          item = new DateEditControl(itemType, title, field, 0);
          ((DateEditControl) item).setTimeStamp(timestamp);
        } // task end date has to be set only for new mode
        else if (field.getFieldName().equals(Task.END_DT.name)) {
          calendar.add(Calendar.DAY_OF_YEAR, 1);
          timestamp = calendar.getTimeInMillis();
          item = new DateEditControl(itemType, title, field, 0);
          ((DateEditControl) item).setTimeStamp(timestamp);
        }
        else {
          item = new DateEditControl(itemType, title, field, 0);
        }

        // Run after the timestamp is set so the control shows it.
        item.invalidate();

      }

    }
    else {

      // List and key-value list fields get their control from the Field itself, which holds the
      // choices.
      if (field.getType() == Field.TYPE_LIST || field.getType() == Field.TYPE_KEY_VALUE_LIST) {
        item = field.getKeyValueListData(itemType, title, value);
      }
      else {
        if (field.getType() == Field.TYPE_MULTIPLE_LIST) {
          item = new MultiSelectListControl(itemType, title, value, field);
        }
        else if (field.getType() == Field.TYPE_PERCENT_SLIDER) {
          item = new PercentSliderControl(itemType, title, value, field, true);
        }
        else if (field.getType() == Field.TYPE_DOUBLE_PERCENT_SLIDER) {
          item = new DoublePercentSliderControl(itemType, title, value, field, true);
        }
        else if (field.getType() == Field.TYPE_CHECKBOX) {
          // Checked only when the value equals "true", ignoring case; null or any other text gives
          // an unchecked box.
          item = new CheckboxControl(itemType, title, "true".equalsIgnoreCase(value), false, field);
        }
        else if (field.getType() == Field.TYPE_DURATION) {
          // ContentValues.getAsDouble parses a string and returns null when it cannot, so an empty
          // or non-numeric duration starts at 0.0.
          final double d = values.getAsDouble(CONTENT_VALUE) != null ? values.getAsDouble(CONTENT_VALUE).doubleValue() : 0.0;
          item = new DurationEditControl(itemType, title, field, d);
        }
        else if (field.getType() == Field.TYPE_RADIO_BTN_GROUP) {
          item = new RadioGroupControl(itemType, title, value, field);
        }
        else if (field.getType() == Field.TYPE_NUMBER_DOUBLE || field.getType() == Field.TYPE_NUMBER_DECIMAL) {
          item = new TitleValueEditControl(itemType, title, value, field);
        }
        else if (field.getType() == Field.TYPE_CURRENCY) {
          item = new TitleValueEditControl(itemType, title, value, field);
        }
        else {
          item = new TitleValueEditControl(itemType, title, value, field);
        }
      }

    }
    if (newMode) {
      setDefaultValue(field, item);
    }

    return item;
  }

  /**
   * Builds read-only controls. Dates are formatted, list keys become labels, radio numbers become
   * titles, and an unchecked checkbox gives null, which setData treats as no control.
   */
  public Control getListItemInDisplayMode(final int type, final ContentValues values, final Field field) {
    Control item;

    String value = values.getAsString(CONTENT_VALUE);
    final String title = field.getTitle();

    // Holds the place where positions will appear and shows a loading label; appendPositionsToData
    // later finds it by this field name and removes it.
    if (field.getFieldName().equals("PositionPlaceholder")) {
      item = new BigButtonControl(XRMApplication.getAppContext().getResources().getString(R.string.loading_data));
      item.setField(field);
    }
    else if (field.getType() == Field.TYPE_DATE) {
      String datetime = value;
      long timestamp = 0;
      // When the value is not a number the raw text is shown instead of a formatted date.
      try {
        timestamp = Long.parseLong(value);
        datetime = XRMDateFormatter.getDateTimeWithDash(timestamp);
      }
      catch (final NumberFormatException e) {
        XrmLogger.logger().w("", e);
      }

      item = new TitleValueControl(type, title, datetime, field);
    }
    else if (field.getType() == Field.TYPE_DATE_WHOLEDAY) {
      String date = value;
      long timestamp = 0;
      try {
        timestamp = Long.parseLong(value);
        date = XRMDateFormatter.getFullDate(timestamp);
      }
      catch (final NumberFormatException e) {
        XrmLogger.logger().w("", e);
      }

      item = new TitleValueControl(type, title, date, field);
    }
    else if (field.getType() == Field.TYPE_PHONENUMBER) {
      // 4 is the same value that onClick handles as a phone number.
      item = new TitleValueControl(type, title, value, field, 4);
    }
    else if (field.getType() == Field.TYPE_PERCENT_SLIDER) {
      item = new PercentSliderControl(type, title, value, field, false);
    }
    else if (field.getType() == Field.TYPE_DOUBLE_PERCENT_SLIDER) {
      item = new DoublePercentSliderControl(type, title, value, field, false);
    }
    else if (field.getType() == Field.TYPE_CHECKBOX) {

      // Only a value that trims to "true" (any case) gives a control. Unchecked boxes are left out
      // of preview entirely.
      boolean checkBoxValue = false;

      if (value != null) {
        if (value.trim().equalsIgnoreCase("true")) {
          checkBoxValue = true;
        }
      }

      if (checkBoxValue) {
        item = new CheckboxControl(type, title, checkBoxValue, true, field);
      }
      else {
        item = null;
      }
    }
    else if (field.getType() == Field.TYPE_LIST || field.getType() == Field.TYPE_KEY_VALUE_LIST) {

      // Falls back to the raw value when the list has no label for it.
      final String labelFromList = field.getLabelFromList(value);

      item = new TitleValueControl(type, title, labelFromList != null ? labelFromList : value, field);
    }
    else if (field.getType() == Field.TYPE_RADIO_BTN_GROUP) {

      // The value is matched against the parallel value and title arrays from resources. Example:
      // value "2" with values [0,1,2] shows titles[2]. With no match or a non-number, the raw
      // value stays; the control gets no title.
      if (value != null && field instanceof RadioGroupField) {

        final RadioGroupField radioField = (RadioGroupField) field;
        final String[] radioTitles = mContext.getResources().getStringArray(radioField.getTitleArrayResId());
        final int[] radioValues = mContext.getResources().getIntArray(radioField.getValueArrayResId());

        int state = -1;

        try {
          state = Integer.parseInt(value);
        }
        catch (final NumberFormatException e) {
          XrmLogger.logger().e("" + e);
        }

        for (int i = 0; i < radioValues.length; i++) {
          if (radioValues[i] == state) {
            value = radioTitles[i];
            break;
          }
        }
      }

      item = new TitleValueControl(type, null, value, field);
    }
    else if (field.getType() == Field.TYPE_DURATION) {
      // The stored duration is shown as readable text from DateConverter.
      value = DateConverter.getStringFromDuration(value);
      item = new TitleValueControl(type, title, value, field);
    }

    else {
      item = new TitleValueControl(type, title, value, field);
    }
    return item;
  }

  /**
   * True only when the status sits at position 3 in the field's value list.
   */
  public boolean checkIsWorkingCommentNeeded(final String status, final Field field) {
    final int index = field.getValuePositionInList(status);
    final int deferred_index = 3;
    return index == deferred_index;
  }

  /**
   * Every control whose field name equals forField must be a ColleagueControl, or the cast throws
   * ClassCastException.
   */
  public void refreshColleague(final String teamId, final String forField) {

    for (final Control d : controls) {

      if (d.getField() != null) {

        if (d.getField().getFieldName().equals(forField)) {
          d.setValue(teamId);
          ((ColleagueControl) d).refresh();
        }
      }
    }
  }

  @Override
  public void customLinkify(final TextView tv, final int type) {
    tv.setTextColor(mContext.getResources().getColor(R.color.clickable_blue));

    tv.setTag(type);

    tv.setOnClickListener(this);
  }

  @Override
  public void clearLinkify(final TextView tv) {
    tv.setTextColor(mContext.getResources().getColor(R.color.text_color_right));

    tv.setTag(null);

    tv.setOnClickListener(null);
  }

  /**
   * Writes one control's value under its field name, chosen by control type. Sliders go through
   * Double.parseDouble or Integer.parseInt and throw on non-numeric text; an invalid date is
   * written as null. Radio groups ignore canPutToContentValues and write whenever the field is
   * editable, or editable in new mode.
   */
  public void putDataToContentValues(final Control d, final ContentValues values, final boolean canPutToContentValues) {

    if (canPutToContentValues && d instanceof DurationEditControl) {
      values.put(d.getField().getFieldName(), ((DurationEditControl) d).getAsDay());
    }
    else if (d instanceof DateEditControl && canPutToContentValues) {

      final DateEditControl tdved = ((DateEditControl) d);
      values.put(tdved.getField().getFieldName(),
          tdved.isValidTimeStamp() ? DateConverter.getTimestampInGenWorldFormat(true, tdved.getTimeStamp()) : null);
    }
    else if (d instanceof DoublePercentSliderControl && canPutToContentValues) {

      values.put(d.getField().getFieldName(), Double.parseDouble(d.getValue()));

    }
    else if (d instanceof PercentSliderControl && canPutToContentValues) {

      values.put(d.getField().getFieldName(), Integer.parseInt(d.getValue()));

    }
    else if (canPutToContentValues && (d instanceof TitleValueControl || d instanceof ColleagueControl)) {

      // Title-value and colleague controls go to the two-argument overload from the superclass.
      putDataToContentValues(d, values);
    }

    else if (canPutToContentValues && d instanceof CheckboxControl) {
      final CheckboxControl cbd = ((CheckboxControl) d);

      values.put(d.getField().getFieldName(), cbd.isChecked());
    }
    else if (d instanceof RadioGroupControl) {
      final RadioGroupControl rgd = ((RadioGroupControl) d);

      if (!rgd.isChangedSinceLoadedFromServer()) {}

      if (rgd.getField().isEditable() || newMode && rgd.getField().isEditableInNewMode()) {

        values.put(rgd.getField().getFieldName(), rgd.getValue());
      }
    }
    else if (canPutToContentValues && d instanceof UserWithDomainControl) {
      values.put(d.getField().getFieldName(), d.getValue());
    }
  }

  /**
   * Appends "gguid,right" and joins pairs with ";". Example: null then A then B with full rights
   * gives "A,R" and then "A,R;B,R", where R is RIGHTS_FULL.
   */
  private String addToParticipants(String rightsList, final String gguid) {
    final int accessRight = getAccessRight(gguid);
    final String gguidRightPair = gguid + "," + accessRight;
    rightsList = (Utility.isEmpty(rightsList) ? gguidRightPair : rightsList + ";" + gguidRightPair);
    return rightsList;
  }

  /**
   * Falls back to RIGHTS_FULL when the gguid is not in rights; from additionalContentValues every
   * key comes from rights itself.
   */
  private Integer getAccessRight(final String gguid) {
    return rights.keySet().contains(new Gguid(gguid)) ? rights.get(new Gguid(gguid)).getAccessRight() : Integer.valueOf(ProviderEntity.RIGHTS_FULL);
  }

  @Override
  public ContentValues getContentValues() {

    if (newMode) {
      needToSaveParticipants = true; // in new mode the participant list is always saved
    }
    beforeGetContentValues();
    final ContentValues values = new ContentValues();

    for (final Control d : controls) {
      putDataToContentValues(d, values, d.isChangedSinceLoadedFromServer()
          && (d.getField().isEditable() || newMode && d.getField().isEditableInNewMode()));
    }

    additionalContentValues(values);
    return values;
  }

  protected void beforeGetContentValues() {}

  protected void additionalContentValues(final ContentValues values) {
    // When participants are saved and rights is empty, the list is written as null.
    values.put(ProviderEntity.ETAG.name, getETag());
    if (needToSaveParticipants) { // if control is removed from participants block then list needs to be saved
      String permission = null;
      for (Gguid user : rights.keySet()) {
        permission = addToParticipants(permission, user.idAsText);
        XrmLogger.logger().d(" majom rights size:" + rights.size());
      }
      values.put("_participants_with_accessright", permission);
    }
  }

  /**
   * Order matters: the tree is built before its controls replace the placeholder, and the entity
   * gets the tree before the list refreshes. The scroll target is the index just before the old
   * placeholder.
   */
  public void addPositionList(final Cursor cursor, final PositionEntity pe) {
    constructPositionTree(cursor, pe);
    int scrollToPosition = appendPositionsToData();

    addTreeToCurrentEntity();

    notifyDataSetChanged();
    positionsLoaded = true;
    fragment.scrollTo(scrollToPosition);
  }

  /**
   * The returned index (placeholder minus one) is the row just before the placeholder, taken to be
   * its title. With an empty tree that row is removed as well; otherwise the position controls are
   * inserted where the placeholder was.
   */
  protected int appendPositionsToData() {
    final Control placeholderControl = getNoTitleDataByFieldName("PositionPlaceholder");
    final int placeholderPosition = controls.indexOf(placeholderControl);
    final List<Control> positionsControls = new ArrayList<>();
    final ControlBlock controlBlock = new ControlBlock(positionsControls);
    positionsTree.populate(positionsControls);
    controlBlock.calculateItemTypes();
    controls.remove(placeholderControl);
    if (!positionsTree.hasChild()) {
      handleEmptyPositionList(placeholderPosition, positionsControls);
    }
    else {
      handleNotEmptyPositionList(placeholderPosition, positionsControls);
    }
    return placeholderPosition - 1;
  }

  protected void handleEmptyPositionList(final int placeholderPosition, final List<Control> positionsControls) {
    controls.remove(placeholderPosition - 1);
  }

  protected void handleNotEmptyPositionList(final int placeholderPosition, final List<Control> positionsControls) {
    controls.addAll(placeholderPosition, positionsControls);
  }

  /**
   * Copies the Android cursor into the entity's XrmCursor and builds the tree with localized error
   * and sum labels, the default currency and the current entity.
   */
  protected void constructPositionTree(final Cursor cursor, final PositionEntity pe) {
    XrmCursor xrmCursor = pe.initiateCursor();
    new AndroidCursorHelper(cursor, xrmCursor, pe).copy();
    IResources resourceHandler = new AndroidResourceHandler(mContext.getResources());
    positionsTree = RootNode.build(xrmCursor, mContext.getString(R.string.error), mContext.getString(R.string.sum), defaultCurrencyNat, resourceHandler,
        currentEntity);
  }

  /**
   * Only opportunity entities keep the tree, through setPositionTreeRoot.
   */
  private void addTreeToCurrentEntity() {
    if (currentEntity instanceof OpportunityORM) {
      ((OpportunityORM) currentEntity).setPositionTreeRoot(positionsTree);
    }
  }

  @Override
  public void onClick(final View v) {

    if (controller.isBrowserRunning()) {

      if (v instanceof TextView) {
        if (v.getTag() instanceof Integer) {

          final TextView tv = (TextView) v;

          String value = tv.getText().toString();

          switch ((Integer) v.getTag()) {

            // WEB ADR

            case 1:
              try {
                value = value.trim();
                if (value.toLowerCase().startsWith("http://") == false && value.toLowerCase().startsWith("https://") == false) {
                  value = "http://" + value;
                }
                final Uri uri = Uri.parse(value).normalizeScheme();

                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(intent);

              }
              catch (final Exception e) {
                // Any failure, such as no app for the intent, is logged and shown to the user as a
                // toast.
                XrmLogger.logger().e("Error starting activity: " + e.toString());
                Toast.makeText(mContext, mContext.getResources().getString(R.string.failed_to_start_activity), Toast.LENGTH_LONG).show();
              }

              break;

            // E-MAIL

            case 2:
              try {

                final Intent intent = new Intent(Intent.ACTION_SEND);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                // The message/rfc822 type limits the chooser to e-mail apps; recipient is the
                // clicked text, with subject and body empty.
                intent.setType("message/rfc822");
                intent.putExtra(Intent.EXTRA_EMAIL, new String[] {value});
                intent.putExtra(Intent.EXTRA_SUBJECT, "");
                intent.putExtra(Intent.EXTRA_TEXT, "");

                mContext.startActivity(intent);

              }
              catch (final Exception e) {
                XrmLogger.logger().e("Error starting activity: " + e.toString());

                Toast.makeText(mContext, mContext.getResources().getString(R.string.failed_to_start_activity), Toast.LENGTH_LONG).show();
              }

              break;

            // PHONE NUMBER

            case 4:
              try {
                // ACTION_DIAL with a tel: URI opens the dialer with the number filled in but does
                // not place the call.
                final Intent intent = new Intent(Intent.ACTION_DIAL);

                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.parse("tel:" + value));
                mContext.startActivity(intent);
              }
              catch (final Exception e) {
                XrmLogger.logger().e("Error starting activity: " + e.toString());
                Toast.makeText(mContext, mContext.getResources().getString(R.string.failed_to_start_activity), Toast.LENGTH_LONG).show();
              }
              break;

            default:
              XrmLogger.logger().e("Something else (which shouldn't have been linkified)");
              break;

          }
        }
      }
    }
  }

  @Override
  public View getView(final int position, View convertView, final ViewGroup parent) {
    final View view = super.getView(position, convertView, parent);

    loadThumbnail(view);

    setTestingInformation(position, view);
    return view;
  }

  public void loadThumbnail(final View convertView) {
    loadThumbnailImage(convertView);
  }

  // sets an id and the field name as content description for UI tests
  private void setTestingInformation(final int position, final View convertView) {
    // The content description is the control's field name, and all non-title rows share the same
    // view id.
    final Control controlAtPosition = controls.get(position);
    if (!(controlAtPosition instanceof TitleControl)) {
      convertView.setId(R.id.detailsDataId);
      convertView.setContentDescription(controlAtPosition.getFieldName());
    }
  }

  private void loadThumbnailImage(final View convertView) {
    // Only TwoRowsControl rows with flag 0 load an image. Participant rows (data id 0) load by
    // their address record gguid; other rows load by their own gguid.
    if (convertView.getTag() instanceof TwoRowsControl) {
      final TwoRowsControl trd = (TwoRowsControl) convertView.getTag();
      if (trd.getFlag() == 0) {

        String gguid = trd.getGguid();
        Gguid gguidForLoad = trd.getDataId() == 0 ? trd.getGguidOfAddressRecord() : Gguid.optionalGguid(trd.getGguid());

        final ImageView image = trd.getIcon();
        thumbnailLoader.DisplayImage(gguid, gguidForLoad, image, handler);
      }
    }
  }

  @Override
  public int getLinkedContactListInsertPosition() {
    return 0;
  }

  @Override
  public LinkedContactHelper getLinkedContactHelper() {
    // Returns null here; setData calls it when shouldShowLinkedContactsBlock is set.
    return null;
  }

  @Override
  public void controlChanged(final int position, final Bundle extraInfo) {

  }

  @Override
  public void setLinkedContactHelper(final LinkedContactHelper linkedContactHelper) {

  }

  public void setPrefillableContact(final ContactPrefillData contactPrefillData) {

  }

  public void setParentEntity(final BaseEntityORM parentEntity) {
    this.parentEntity = parentEntity;

  }

  public void setEnableAutomaticDownload(final boolean enableAutomaticDownload) {
    this.enableAutomaticDownload = enableAutomaticDownload;
  }

  /**
   * Passes destruction on to each control so each can release what it holds.
   */
  public void onDestroy() {
    for (Control current : controls) {
      current.onDestroy();
    }
  }

  public void setCurrentEntity(final BaseEntityORM currentEntity) {
    this.currentEntity = currentEntity;
  }

  /**
   * Returns false in every case here.
   */
  protected boolean needCorrectDatesBeforeSave(final Control d) {
    if (d.getField() != null) {
      d.getField().getFieldName();
    }
    return false;
  }

  public Command createBeforeSaveCommand() {
    return new NullCommand();
  }

  /**
   * Midnight today in the default time zone; used for new job start and task end dates.
   */
  protected Calendar getStartOfTodayCalendar() {
    final Calendar c = Calendar.getInstance();
    c.set(Calendar.HOUR_OF_DAY, 0);
    c.set(Calendar.MINUTE, 0);
    c.set(Calendar.SECOND, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  /**
   * An empty or null default leaves the control's value unchanged.
   */
  protected void setDefaultValue(final Field field, final Control item) {
    final String defaultValue = field.getDefaultValue();
    if (Utility.isNotEmpty(defaultValue)) {
      item.setValue(defaultValue);
    }
  }

  /**
   * Empty by default.
   */
  public List<GwObject> getLinkToPrimaryItems() {
    return new ArrayList<>();
  }

  public TreeNode getPositionsTree() {
    return positionsTree;
  }

  public BaseEntityORM getParentEntity() {
    return parentEntity;
  }

  /**
   * Keeps the given map itself and does not rebuild the participant rows.
   */
  public void setRights(final Map<Gguid, ParticipantData> rightsArray) {
    this.rights = rightsArray;
  }

  /**
   * Three outcomes. If no non-resource participant would keep full access, an error dialog appears
   * and rights stays the same. If the current user would leave, rights changes only when the user
   * confirms. Otherwise rights is replaced at once. In both dialog cases canRemoveControl is
   * cleared so the deleted row stays for now.
   */
  public void setRightsWithCheck(final Map<Gguid, ParticipantData> newRights) {
    if (hasParticipantWithFullAccess(newRights)) {
      if (isDelegateConfirmCriteriaMatched(newRights)) {
        canRemoveControl = false;
        final ConfirmationDialog dialog = new ConfirmationDialog();
        dialog.setMessage(mContext.getString(R.string.do_you_want_to_delegate_this_record_question));
        dialog.setConfirmCommand(createDelegateConfirmCommand(newRights));
        dialog.show(getFragment().getFragmentManager());
      }
      else {
        setRights(newRights);
      }
    }
    else {
      canRemoveControl = false;
      MessageDialog.createMessageOnlyDialog(mContext.getString(R.string.error), mContext.getString(R.string.cannot_remove_last_participant_with_full_access_message))
          .show(getFragment().getFragmentManager());
    }
  }

  /**
   * On confirmation the pending row is removed, the new map is applied and the participants block
   * is rebuilt from it.
   */
  private Command createDelegateConfirmCommand(final Map<Gguid, ParticipantData> newRights) {
    return new Command() {
      @Override
      public void execute() {
        controls.remove(removableControl);
        rights = newRights;
        replaceParticipantsBlock();
        notifyDataSetChanged();
      }
    };
  }

  /**
   * True only when the current user is a participant now but not in the new map, so removing
   * oneself asks for confirmation.
   */
  private boolean isDelegateConfirmCriteriaMatched(final Map<Gguid, ParticipantData> newRights) {
    return newRights.containsKey(new Gguid(getCurrentUser().getGGUID())) == false && rights.containsKey(new Gguid(getCurrentUser().getGGUID()));
  }

  /**
   * A participant counts only with RIGHTS_FULL and a type other than 2, the resource type.
   */
  private boolean hasParticipantWithFullAccess(final Map<Gguid, ParticipantData> newRights) {
    // resource participants do not count as having full access
    boolean hasFullAccess = false;
    for (ParticipantData participant : newRights.values()) {
      if (participant.getAccessRight().intValue() == ProviderEntity.RIGHTS_FULL && participant.getType() != 2) {
        hasFullAccess = true;
        break;
      }
    }
    return hasFullAccess;
  }

  /**
   * A participant with the same gguid is replaced. The rows are not rebuilt;
   * replaceParticipantsBlock does that.
   */
  public void addToRights(final ParticipantData user) {
    rights.put(new Gguid(user.getGguid()), user);
  }

  /**
   * Works on a copy, so rights only changes if setRightsWithCheck accepts the removal.
   */
  public void removeFromRights(final Gguid userGguid) {
    final Map<Gguid, ParticipantData> tempMap = new HashMap<>();
    tempMap.putAll(rights);
    tempMap.remove(userGguid);
    setRightsWithCheck(tempMap);
  }

  public Map<Gguid, ParticipantData> getRights() {
    return rights;
  }

  /**
   * In new mode the current user is added with full rights, so call this after setNewMode(true)
   * and before setData.
   */
  public void setShouldShowPermissionArrayAsParticipants(boolean shouldShowPermissionArrayAsParticipants) {
    if (newMode) {
      ParticipantData userAsParticipantData = getCurrentUser().getUserAsParticipantData();
      userAsParticipantData.setAccessRight(ProviderEntity.RIGHTS_FULL);
      rights.put(new Gguid(getCurrentUser().getGGUID()), userAsParticipantData);
    }
    this.shouldShowPermissionArrayAsParticipants = shouldShowPermissionArrayAsParticipants;
  }

  public void setShouldShowLinkedContactsBlock(boolean shouldShowLinkedContactsBlock) {
    this.shouldShowLinkedContactsBlock = shouldShowLinkedContactsBlock;
  }

  /**
   * Marks the list for saving, then swaps the old rows for ones rebuilt from the current rights
   * map.
   */
  public void replaceParticipantsBlock() {
    needToSaveParticipants = true;
    removeParticipantsBlock();
    addParticipantsBlock();
  }

  public void addParticipantsBlock() {
    controls.addAll(calculateInsertPointForParticipantList(), buildParticipantsBlock());
  }

  /**
   * Inserts one index before the control for FOREIGNEDITPERMISSION; the last such control wins,
   * and 0 is used when none exists. Example: that control at index 7 gives 6.
   */
  private int calculateInsertPointForParticipantList() {
    int index = 0;
    for (Control d : controls) {
      Field field = d.getField();
      if (field != null && field.getFieldName().equals(ProviderEntity.FOREIGNEDITPERMISSION.name)) {
        index = controls.indexOf(d) - 1;
      }
    }
    return index;
  }

  /**
   * Matches are gathered first and removed afterwards, so controls is never changed while it is
   * being iterated.
   */
  protected void removeParticipantsBlock() {
    ArrayList<Control> datasToRemove = new ArrayList<>();
    for (Iterator<Control> iterator = controls.iterator(); iterator.hasNext();) {
      Control currentControl = iterator.next();

      if (isParticipantBlockData(currentControl)) {
        datasToRemove.add(currentControl);
      }
    }

    for (Iterator<Control> iterator = datasToRemove.iterator(); iterator.hasNext();) {
      Control currentControl = iterator.next();
      controls.remove(currentControl);
    }
  }

  /**
   * Any control with data id 0, 8 or 9 counts, so these ids are reserved for participant rows, the
   * add button and the title.
   */
  protected boolean isParticipantBlockData(final Control currentControl) {
    return currentControl.getDataId() == 0 || currentControl.getDataId() == 8 || currentControl.getDataId() == 9;
  }

  /**
   * Returns -1 when the logged-in user is not among the participants, otherwise that user's access
   * right.
   */
  public Integer getExternalAccessForCurrentUser() {
    ParticipantData currentUserData = getRights().get(new Gguid(controller.getUserProfile().getGGUID()));
    return currentUserData == null ? Integer.valueOf(-1) : currentUserData.getAccessRight();
  }
}
