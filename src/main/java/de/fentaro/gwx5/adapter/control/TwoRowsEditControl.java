/*
 * Renders a two-line list row with a remove icon that toggles a remove button, and decides what
 * pressing that button does to the adapter's list of controls. If a delete command is attached,
 * the button runs it with this row's gguid; otherwise the built-in listener removes the row,
 * refuses with a dialog, or, for a permanent field, swaps the row for a blank copy. Appointment
 * cases go through the AppointmentDetailsFragment returned by adapter.getFragment() to read and
 * update its temporary rights map and to show dialogs. Removals can also be queued on a
 * LinkedContactHelper when the adapter provides one. convertView binds the listeners and
 * detachView clears them.
 */
package de.fentaro.gwx5.adapter.control;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Types.Data;
import de.fentaro.gwx5.adapter.control.Types.Item;
import de.fentaro.gwx5.adapter.typed.AppointmentDetailsAdapter;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ObjectType;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.fragment.details.AppointmentDetailsFragment;
import de.fentaro.gwx5.util.LinkedContactHelper;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.RemoveIcon;

import java.util.ArrayList;
import java.util.Map;

public class TwoRowsEditControl extends TwoRowsControl {

    @Inject
    protected FragmentManager fragmentManager;

    /**
     * Defaults to the nullCommand sentinel; convertView compares against it to choose which click
     * handler the remove button gets.
     */
    private ParametrizedCommand<Gguid> deleteCommand = ParametrizedCommand.nullCommand;
    private RemoveIcon remove_icon;
    private Button remove_button;
    /**
     * Only stored here and copied onto the replacement row when a permanent field is cleared.
     */
    private String gguid0;
    private String linkAttribute = null;
    /**
     * When false, removeItem skips queuing the link removal; cleared through dontNeedsLinking.
     */
    private boolean needsLinking = true;
    /**
     * Copied onto the replacement row built for a permanent field.
     */
    private int dialogTitleResId = R.string.contacts;

    /**
     * Does nothing unless controller.isBrowserRunning(); every branch that runs ends with
     * notifyDataSetChanged so the list redraws, refusals included.
     */
    private View.OnClickListener removeButtonListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (controller.isBrowserRunning()) {
                TwoRowsEditControl thisTRED = TwoRowsEditControl.this;
                int position = adapter.getControls().indexOf(thisTRED);
                // isLastItem compares this row's item type with the next row's type to tell
                // whether this row opens the group and the next one closes it.
                Control nextControl = adapter.getControls().get(position + 1);

                // The row is dropped from the temporary rights first, so the edit-rights check
                // below sees the map without it; refusal branches put it back.
                if (objectType != null && (objectType == ObjectType.objectTypeAppointment)) {
                    removeFromTempRights(thisTRED);
                }

                if (permanentField == false) {
                    // Rows with dataId 0 are appointment participants and get the checks below;
                    // any other row is removed directly.
                    if (!isParticipantItem(thisTRED)) {
                        removeItem(thisTRED, position);
                    } else {

                        // Termin Teilnehmer
                        if (isNewMode()) {
                            // For a new appointment the last participant cannot go: the dialog is
                            // shown and putIntoTempRights undoes the earlier removal.
                            if (isLastItem(nextControl)) {
                                showCanNotRemoveDialog();
                                putIntoTempRights(thisTRED);
                            } else {
                                removeItem(thisTRED, position);
                            }

                        } else {
                            // bei bestehenden Terminen

                            if (isLastItem(nextControl)) {

                                // For an existing appointment, removing the last participant shows
                                // the delete dialog instead, and the row is restored to the
                                // temporary rights.
                                showDeleteDialog();
                                putIntoTempRights(thisTRED);

                            } else {
                                // Removal is allowed only if someone left in the temporary rights
                                // map still has edit rights.
                                if (hasParticipantWithEditRights(getTempRights()) == false) {
                                    showCanNotRemoveDialog();
                                    putIntoTempRights(thisTRED);
                                } else {
                                    removeItem(thisTRED, position);
                                }

                            }
                        }
                    }
                } else {

                    // A permanent field is never dropped: it is replaced at the same position by a
                    // copy with empty heading and gguid but the same icon, subtext, flag, item
                    // type, field and object type. Because the gguid is empty, convertView then
                    // shows the add icon in place of the remove icon.
                    adapter.getControls().remove(thisTRED);
                    TwoRowsEditControl tred = new TwoRowsEditControl(thisTRED.getIconDrawable(), "", thisTRED.getSubtext(),
                            "", thisTRED.getFlag(), thisTRED.getItemType(), true, thisTRED.getField(), thisTRED.objectType);
                    tred.setGguid0(thisTRED.getGguid0());
                    tred.setDialogTitleResId(thisTRED.getDialogTitleResId());
                    tred.setDataId(thisTRED.dataId);

                    if (adapter instanceof LinkedContactHelper.LinkedContactListHelperAdapter) {
                        passRemoveToLinkedContactHelper((LinkedContactHelper.LinkedContactListHelperAdapter) adapter);
                    }
                    adapter.getControls().add(position, tred);
                }
                adapter.notifyDataSetChanged();
            }
        }

    };
    /**
     * Toggles show_remove_btn; convertView uses it for the button's visibility and the icon's
     * rotation.
     */
    private View.OnClickListener removeIconListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {

            if (controller.isBrowserRunning()) {
                setShowRemoveBtn(!isShowRemoveBtn());
                adapter.notifyDataSetChanged();
            }
        }

    };
    /**
     * Flags read by convertView and the remove listener; permanentField selects the
     * replace-instead-of-remove branch.
     */
    protected boolean show_remove_btn = false;
    protected boolean disable_remove = false;
    protected boolean permanentField = false;
    private ObjectType objectType;


    /**
     * Non-permanent row with an object type, so the appointment rights handling applies when the
     * type is an appointment.
     */
    public TwoRowsEditControl(Drawable iconDrawbale, String heading, String subtext, String gguid, int flag, int itemType, ObjectType objectType) {
        super(Data.TWO_ROWS_EDIT, iconDrawbale, heading, subtext, gguid, flag, false, itemType);
        this.objectType = objectType;
        initValue(heading);

    }

    /**
     * Leaves objectType null, so the remove listener never touches appointment temporary rights
     * for this row.
     */
    public TwoRowsEditControl(Drawable iconDrawbale, String heading, String subtext, String gguid, int flag, int itemType, boolean permanentField) {
        super(Data.TWO_ROWS_EDIT, iconDrawbale, heading, subtext, gguid, flag, false, itemType);
        this.permanentField = permanentField;
        initValue(heading);
    }

    /**
     * objectType is assigned after initValue, so initValue runs while objectType is still null.
     */
    public TwoRowsEditControl(Drawable iconDrawbale, String heading, String subtext, String gguid, int flag, int itemType, boolean permanentField, Field field, ObjectType objectType) {
        super(Data.TWO_ROWS_EDIT, iconDrawbale, heading, subtext, gguid, flag, false, itemType, field);
        this.permanentField = permanentField;
        initValue(heading);
        this.objectType = objectType;
    }

    public void setLinkAttribute(String linkAttribute) {
        this.linkAttribute = linkAttribute;
    }

    public String getLinkAttribute() {
        return linkAttribute;
    }

    public boolean isDisableRemove() {
        return disable_remove;
    }

    public boolean isShowRemoveBtn() {
        return show_remove_btn;
    }

    public void setDisableRemove(boolean b) {
        disable_remove = b;
    }

    public void setShowRemoveBtn(boolean b) {
        show_remove_btn = b;
    }

    /**
     * Decides by the given row's dataId alone: 0 means participant.
     */
    public boolean isParticipantItem(TwoRowsEditControl data) {
        return (data.getDataId() == 0);
    }

    /**
     * Returns this so the command can be set while building the control.
     */
    public TwoRowsEditControl withDeleteCommand(ParametrizedCommand<Gguid> command) {
        this.deleteCommand = command;
        return this;
    }

    @Override
    public void convertView(View convertView) {
        // Views are looked up on every bind because the same row view can be reused for other
        // controls.
        TextView heading = (TextView) convertView.findViewById(R.id.list_item_two_rows_heading);
        TextView subtext = (TextView) convertView.findViewById(R.id.list_item_two_rows_subtext);
        icon = (ImageView) convertView.findViewById(R.id.item_icon);
        remove_icon = (RemoveIcon) convertView.findViewById(R.id.remove_icon);
        remove_button = (Button) convertView.findViewById(R.id.remove_button);
        ImageView add_icon = (ImageView) convertView.findViewById(R.id.add_icon);

        heading.setText(getTitle());
        subtext.setText(getSubtext());
        icon.setImageDrawable(getIconDrawable());

        // Selected when the adapter's selected gguid matches this row's, ignoring case; either
        // being null means not selected, and selected rows get white text.
        selected = adapter.getSelectedGGUID() != null && getGguid() != null
                && adapter.getSelectedGGUID().equalsIgnoreCase(getGguid());

        int color = selected ? Color.WHITE : Color.BLACK;

        heading.setTextColor(color);
        subtext.setTextColor(color);

        // An attached delete command replaces the default listener completely, so none of the
        // removal rules above run.
        if (!deleteCommand.equals(ParametrizedCommand.nullCommand)) {
            bindCommandToClick(remove_button);
        } else {
            remove_button.setOnClickListener(removeButtonListener);
        }

        remove_button.setVisibility((isShowRemoveBtn())?View.VISIBLE: View.GONE);

        // INVISIBLE keeps the icon's space in the layout while hiding and disabling it.
        if(isDisableRemove()){
            remove_icon.setVisibility(View.INVISIBLE);
            remove_icon.setEnabled(false);
        }else{
            remove_icon.setVisibility(View.VISIBLE);
            remove_icon.setEnabled(true);
            remove_icon.setRotated(isShowRemoveBtn());
            remove_icon.setOnClickListener(removeIconListener);
        }

        // A row without a gguid is a placeholder: it shows the add icon and hides the remove icon
        // even when removal is not disabled.
        if (Utility.isEmpty(gguid)){
            add_icon.setVisibility(View.VISIBLE);
            remove_icon.setVisibility(View.GONE);
        } else {
            add_icon.setVisibility(View.GONE);
        }

    }

    /**
     * The gguid is read at click time, so the command receives the value the row has when clicked.
     */
    private void bindCommandToClick(View convertView) {
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCommand.set(new Gguid(getGguid()));
                deleteCommand.execute();
            }
        });
    }

    public String getGguid0() {
        return gguid0;
    }

    public void setGguid0(String gguid0) {
        this.gguid0 = gguid0;
    }

    /**
     * Clearing both listeners keeps a recycled row view from calling back into this control.
     */
    @Override
    public void detachView(View view) {
        RemoveIcon remove_icon = (RemoveIcon) view.findViewById(R.id.remove_icon);
        Button remove_button = (Button) view.findViewById(R.id.remove_button);
        remove_button.setOnClickListener(null);
        remove_icon.setOnClickListener(null);
    }

    /**
     * Only this helper checks for a missing fragment; the other fragment helpers call it directly.
     */
    private void removeFromTempRights(TwoRowsEditControl removableParticipant) {
        if (getAppoitnmentDetailsFragment() != null) {
            getAppoitnmentDetailsFragment().removeFromTempRights(removableParticipant);
        }

    }

    private void putIntoTempRights(TwoRowsEditControl selectedParticipant) {
        getAppoitnmentDetailsFragment().putIntoTempRights(selectedParticipant);
    }

    private boolean isNewMode() {
        return getAppointmentDetailsAdapter().isNewMode();
    }

    private void showDeleteDialog() {
        getAppoitnmentDetailsFragment().showDeleteDialog();
    }

    private void showCanNotRemoveDialog() {
        getAppoitnmentDetailsFragment().showCanNotRemoveDialog();
    }

    /**
     * Queues the removal of this control's link in the adapter's linked contact helper.
     *
     * @param adapter
     */
    private void passRemoveToLinkedContactHelper(LinkedContactHelper.LinkedContactListHelperAdapter adapter) {

        adapter.getLinkedContactHelper().addLinkToProcessQueue(getGguid(), linkAttribute, true);
    }

    /**
     * True when this row is TOP and the next is BOTTOM, or when this row is not a resource and the
     * appointment has at most one non-resource participant. Example: participants colleague A and
     * a resource R, removing A: the loop counts one non-resource, so A is the last.
     */
    private boolean isLastItem(Control control) {

        return (getItemType() == Item.TOP && control.getItemType() == Item.BOTTOM)
                || (!isResource(this) && isLastColleageOrGroup());

    }

    /**
     * Counts non-resource participants and stops at the second; an empty list or one with only
     * resources yields true.
     */
    private boolean isLastColleageOrGroup() {
        ArrayList<TwoRowsControl> participantsWithoutResources = getParticipants();
        int colleageCount = 0;
        boolean result = true;
        for (TwoRowsControl twoRowsControl : participantsWithoutResources) {
            if (!isResource(twoRowsControl)) {
                colleageCount++;
                if (colleageCount > 1) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

    private ArrayList<TwoRowsControl> getParticipants() {
        return getAppointmentDetailsAdapter().getParticipants();
    }

    private AppointmentDetailsAdapter getAppointmentDetailsAdapter() {
        return (AppointmentDetailsAdapter) getAppoitnmentDetailsFragment().getAdapter();
    }


    private AppointmentDetailsFragment getAppoitnmentDetailsFragment() {
        return (AppointmentDetailsFragment) adapter.getFragment();
    }


    /**
     * Rows whose flag is 2 are treated as resources by isLastItem and isLastColleageOrGroup.
     */
    private boolean isResource(TwoRowsControl participant) {
        return participant.getFlag() == 2;
    }

    private boolean hasParticipantWithEditRights(Map<Gguid, ParticipantData> map) {
        return getAppoitnmentDetailsFragment().hasParticipantWithEditRight(map);
    }

    private Map<Gguid, ParticipantData> getTempRights() {
        return getAppoitnmentDetailsFragment().getTempRights();
    }

    /**
     * After the removal, the control now at position is the former next row, and its item type is
     * fixed up: TOP followed by BOTTOM leaves that row as ONE; a non-BOTTOM row takes this row's
     * type, so a MIDDLE after a removed TOP becomes TOP; a BOTTOM after a non-TOP stays unchanged.
     * If no row follows, the exception is only logged: the row stays removed and no link removal
     * is queued.
     */
    private void removeItem(TwoRowsEditControl thisTRED, int position) {
        try {
            adapter.getControls().remove(thisTRED);
            Control nextControlAfterDelete = adapter.getControls().get(position);
            if (nextControlAfterDelete.getItemType() == Item.BOTTOM && this.getItemType() == Item.TOP) {
                nextControlAfterDelete.setItemType(Item.ONE);
            } else if (nextControlAfterDelete.getItemType() != Item.BOTTOM) {
                nextControlAfterDelete.setItemType(this.getItemType());
            }

            if(needsLinking && adapter instanceof LinkedContactHelper.LinkedContactListHelperAdapter){
                passRemoveToLinkedContactHelper((LinkedContactHelper.LinkedContactListHelperAdapter) adapter);
            }

        } catch (IndexOutOfBoundsException e) {
            XrmLogger.logger().e("Error deleting: " + e);
        }


    }

    public int getDialogTitleResId() {
        return dialogTitleResId;
    }

    public void setDialogTitleResId(int dialogTitleResId) {
        this.dialogTitleResId = dialogTitleResId;
    }

    /**
     * Writes the title directly; convertView shows it as the heading.
     */
    @Override
    public void setValue(String value) {
        title = value;
    }

    @Override
    protected boolean isInEditMode() {
        return true;
    }

    public void dontNeedsLinking() {
        this.needsLinking = false;
    }

    public boolean isPermanentField(){
        return permanentField;
    }
}
