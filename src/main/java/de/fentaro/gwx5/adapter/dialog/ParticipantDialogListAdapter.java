package de.fentaro.gwx5.adapter.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.UserProfile;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.cache.ThumbnailLoader;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.fragment.dialog.ParticipantDialogFragment;
import de.fentaro.gwx5.interfaces.ParticipantDialogAdapterListener;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.widget.calendar.BlockView.AppointmentType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

// This class is an adapter class for dialogs which display people in a list
public class ParticipantDialogListAdapter extends BaseAdapter {

    protected LayoutInflater mInflater;
    protected Context mContext;
    // this dialog contains this mutli select adapter
    protected ParticipantDialogFragment dialog;
    // data source of the listview
    protected ArrayList<ParticipantData> data;
    // selected data : data which are selected and appear on top of the list
    protected ArrayList<ParticipantData> selected_data, removed_data;
    // this boolean shows if the dialog can accepp multiselection
    private boolean has_multiselect;

    /**
     * Only selected participants of this type stay in the list; setTypeSensitivity removes
     * selected participants of other types.
     */
    private int selected_type;
    // this boolean decides if current user should be displayed on top of the list or not
    protected boolean currentUserFirst = false;
    // Controller
    protected Controller controller = XRMApplication.getAppController();
    // fields for color management : When a item is selected, a color is associated with it.
    // This color chooses from the colors in the resColors colors array.
    // This hashMap shows if a color in the resource array is free or reserved.
    private HashMap<AppointmentType, Boolean> reservedColors = new HashMap<AppointmentType, Boolean>();
    /**
     * The order here is the order in which getAnAvailableColor hands out colors. Every entry needs
     * a matching case in colorToType.
     */
    private int resColors[] = new int[]{
            R.color.calendar_appointment_only_me_header_bg,
            R.color.calendar_appointment_colleague_1_header_bg,
            R.color.calendar_appointment_colleague_2_header_bg,
            R.color.calendar_appointment_colleague_3_header_bg,
            R.color.calendar_appointment_colleague_4_header_bg};
    // Normally, there is no maximum participant number but in some dialogs,
    // we may need to determine this number. So, this value is used for this purpose.
    private int participantLimit;
    // Dialog types
    private int dialogType;
    // Participant thumbnail loader
    protected ThumbnailLoader participantLoader;

    /**
     * When true, deselecting an entry leaves the current order as it is instead of re-sorting.
     */
    private boolean isSearch;
    // current user
    private ParticipantData currentUser = null;
    private ParticipantDialogAdapterListener listener;

    /**
     * @param context        : context param of constructor
     * @param selected       : passed selected data
     * @param has_multiselect: boolean which decides if the dialog can accept multiple selections
     * @param dialog         : dialog control
     */
    public ParticipantDialogListAdapter(Context context, ArrayList<ParticipantData> selected, boolean has_multiselect, ParticipantDialogFragment dialog, ParticipantDialogAdapterListener l) {
        mInflater = LayoutInflater.from(context);
        mContext = context;
        this.has_multiselect = has_multiselect;
        this.dialog = dialog;
        this.listener = l;
        // The caller's list is kept as is, not copied, so every selection change made here also
        // changes that list.
        selected_data = selected == null ? new ArrayList<ParticipantData>() : selected;
        removed_data = new ArrayList<ParticipantData>();
        // Type 2 dialogs allow five selections, one per entry in resColors, so each selected
        // participant can get its own color.
        dialogType = dialog.getDialogType();
        if (dialogType == 2)
            participantLimit = 5;
        else
            participantLimit = Integer.MAX_VALUE;
        participantLoader = new ThumbnailLoader(context);
        // This must run after selected_data is set, because it reserves the colors already held by
        // preselected participants.
        initializeReservedColors();
    }

    //Initially, there are selected data. We need to reserve the colors of these elements.
    private void initializeReservedColors() {
        // Every type is first put as free so that getAnAvailableColor finds an entry for each
        // color. A missing entry would unbox null there and throw.
        freeColor(AppointmentType.ONLY_ME);
        freeColor(AppointmentType.COLLEAGUE_1);
        freeColor(AppointmentType.COLLEAGUE_2);
        freeColor(AppointmentType.COLLEAGUE_3);
        freeColor(AppointmentType.COLLEAGUE_4);
        for (ParticipantData participantData : selected_data) {
            reserveColor(participantData.getColorType());
        }
    }

    public void setData(ArrayList<ParticipantData> data, int selected_type, boolean is_search) {
        this.data = data;
        this.selected_type = selected_type;
        isSearch = is_search;
        // currentUser must be known before setTypeSensitivity, which may move it to the top.
        fillCurrentUser();
        setTypeSensitivity(this.data);
        notifyDataSetChanged();
    }

    /**
     * Finds the current user and fills the corresponding data properly
     */
    private void fillCurrentUser() {
        if (data != null) {
            UserProfile up = controller.getUserProfile();
            for (ParticipantData currentData : data) {
                // If several entries match, the last one wins. If none match, currentUser keeps
                // the value from an earlier call.
                if (currentData.getGguid().equals(up.getGGUID())) {
                    currentUser = currentData;
                }
            }
        }
    }

    /**
     * @return selected data
     */
    public ArrayList<ParticipantData> getSelectedData() {
        // Colors of deselected participants are cleared only here, and only for type 2 dialogs.
        removeColor();
        return selected_data;
    }

    // remove the all the removed element's color.
    private void removeColor() {
        if (dialogType == 2)
            for (ParticipantData participantData : removed_data) {
                freeColor(participantData.getColorType());
                participantData.setColorType(null);
            }
    }

    /**
     * @param data : currently displayed or the picked list
     */
    private void setTypeSensitivity(ArrayList<ParticipantData> data) {
        // Selected entries of the shown type that are in data move to the front, in selected_data
        // order. Selected entries of other types are removed. Example: type 1 shown, selected
        // [A(type 1), B(type 2)], data [X, A, Y] gives [A, X, Y].
        int i = 0;
        for (ParticipantData p : selected_data) {
            if (selected_type == p.getType()) {
                if (data.contains(p)) {
                    data.remove(p);
                    data.add(i, p);
                    i++;
                }
            } else {
                data.remove(p);
            }
        }
        // The current user goes ahead even of the selected entries.
        if (currentUserFirst)
            moveCurrentUserToFirstPosition(data);
    }

    /**
     * Moves the current user to the first position.
     */
    private void moveCurrentUserToFirstPosition(ArrayList<ParticipantData> data) {
        if (currentUser != null && selected_type == currentUser.getType() && data.contains(currentUser)) {
            data.remove(currentUser);
            data.add(0, currentUser);
        }

    }

    // when the limit is reached, unselected entries are greyed out
    private void maxParticipantEventHandling(ParticipantData p, TextView tvHeading, TextView tvSubtext) {
        // The check is for equality, so rows are greyed only while the list is exactly full. The
        // listener is told again on every bind at the limit.
        if (selected_data.size() == participantLimit) {
            listener.onReachMaximumParticipants(true);
            if (!selected_data.contains(p)) {
                tvHeading.setTextColor(mContext.getResources().getColor(R.color.grey133));
                tvSubtext.setTextColor(mContext.getResources().getColor(R.color.grey133));
            }
        }
    }


    /**
     * Maps a color resource id back to its type. Any id outside resColors gives null.
     */
    private AppointmentType colorToType(int color) {
        AppointmentType type = null;
        switch (color) {
            case R.color.calendar_appointment_only_me_header_bg:
                type = AppointmentType.ONLY_ME;
                break;
            case R.color.calendar_appointment_colleague_1_header_bg:
                type = AppointmentType.COLLEAGUE_1;
                break;
            case R.color.calendar_appointment_colleague_2_header_bg:
                type = AppointmentType.COLLEAGUE_2;
                break;
            case R.color.calendar_appointment_colleague_3_header_bg:
                type = AppointmentType.COLLEAGUE_3;
                break;
            case R.color.calendar_appointment_colleague_4_header_bg:
                type = AppointmentType.COLLEAGUE_4;
                break;
        }
        return type;
    }

    /**
     * Returns the resolved color value, not the resource id, and -1 when no case matches.
     */
    private int TypeToColor(AppointmentType type) {
        Resources res = mContext.getResources();
        int color = -1;
        switch (type) {
            case ONLY_ME:
                color = res.getColor(R.color.calendar_appointment_only_me_header_bg);
                break;
            case COLLEAGUE_1:
                color = res.getColor(R.color.calendar_appointment_colleague_1_header_bg);
                break;
            case COLLEAGUE_2:
                color = res.getColor(R.color.calendar_appointment_colleague_2_header_bg);
                break;
            case COLLEAGUE_3:
                color = res.getColor(R.color.calendar_appointment_colleague_3_header_bg);
                break;
            case COLLEAGUE_4:
                color = res.getColor(R.color.calendar_appointment_colleague_4_header_bg);
                break;
        }
        return color;
    }

    @Override
    public int getCount() {
        return data != null ? data.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return data != null ? data.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        Object o = getItem(position);
        // The id comes from the gguid hash, so two gguids with equal hashes share an id.
        return o != null ? ((ParticipantData) o).getGguid().hashCode() : 0;
    }

    @Override
    public boolean isEnabled(int position) {
        return true;
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // wait until the data reaches the requested position
        while (data.size() <= position) {
            try {
                Thread.sleep(10);
            } catch (Exception e) {
            }
        }
        final ParticipantData participantData = data.get(position);
        View view = mInflater.inflate(R.layout.dialog_content_participants_item, null);
        ImageView image = (ImageView) view.findViewById(R.id.item_icon);

        participantLoader.DisplayImageFromCache(participantData.getGguidOfAddressRecord(), image, participantData.getType());

        TextView tvHeading = (TextView) view.findViewById(R.id.item_heading);
        TextView tvSubtext = (TextView) view.findViewById(R.id.item_subtext);
        tvSubtext.setVisibility(View.VISIBLE);

        final ImageView colorView = (ImageView) view.findViewById(R.id.item_color);
        final CheckBox vCheckbox = (CheckBox) view.findViewById(R.id.item_checkbox);

        if (!has_multiselect)
            vCheckbox.setVisibility(View.INVISIBLE);
        else
            vCheckbox.setVisibility(View.VISIBLE);

        // Type 2 rows show a color swatch instead of a checkbox, which overrides the visibility
        // set just above.
        if (dialogType == 2) {
            // Max Participant Event Handling
            maxParticipantEventHandling(participantData, tvHeading, tvSubtext);

            colorView.setVisibility(View.VISIBLE);
            vCheckbox.setVisibility(View.GONE);
            if (selected_data.contains(participantData)) {
                // The color type is read from the instance stored in selected_data. Reserving it
                // on every bind keeps the map in step with what is shown.
                ParticipantData selected = selected_data.get(selected_data.indexOf(participantData));
                colorView.setBackgroundColor(TypeToColor(selected.getColorType()));
                reserveColor(selected.getColorType());
            }
        }
        if (participantData == currentUser && dialogType == 2) {
            tvHeading.setText(mContext.getString(R.string.my_calendar));
            tvSubtext.setText(currentUser.getMaintext() + (Utility.isEmpty(currentUser.getMaintext()) || Utility.isEmpty(participantData.getSubtext()) ? "" : ", ") + participantData.getSubtext());

            // change the background color of the current user's calendar
            view.setBackgroundColor(mContext.getResources().getColor(R.color.grey198));
        } else {
            tvHeading.setText(participantData.getMaintext(dialogType == 4));
            tvSubtext.setText(participantData.getSubtext());
        }
        vCheckbox.setChecked(selected_data.contains(participantData));
        // The checkbox only shows state; the row's click listener does the toggling.
        vCheckbox.setClickable(false);
        view.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("NewApi")
            @Override
            public void onClick(View v) {
                if (has_multiselect) {
                    ImageView colorView = (ImageView) v.findViewById(R.id.item_color);
                    // Deselecting frees the color at once and also records the entry in
                    // removed_data, where getSelectedData frees it again.
                    if (selected_data.contains(participantData)) {//Remove
                        //Remove the data from the selected data list
                        selected_data.remove(participantData);
                        removed_data.add(participantData);
                        freeColor(participantData.getColorType());
                        participantData.setColorType(null);
                        if (Build.VERSION.SDK_INT < 16)
                            colorView.setBackgroundDrawable(null);
                        else
                            colorView.setBackground(null);

                        // Unselected entries are sorted and the selected ones are appended.
                        // setTypeSensitivity then moves the selected ones back to the front.
                        if (!isSearch) {
                            //Now, remove the selected data in order to sort the list without selected elements
                            data.removeAll(selected_data);
                            //Sort
                            Collections.sort(data);
                            //Add the selected ones to the data list
                            data.addAll(selected_data);
                        }
                        setTypeSensitivity(data);
                        // Size equal to limit - 1 means the list has just dropped below the limit,
                        // for example from 5 to 4, so the max-reached state is withdrawn.
                        if (dialogType == 2 && selected_data.size() == participantLimit - 1) {
                            listener.onReachMaximumParticipants(false);
                        }

                    } else {//Add
                        // When the list is full, the click selects nothing. For type 2 it only
                        // re-greys the row.
                        if (selected_data.size() < participantLimit) {
                            selected_data.add(participantData);
                            if (removed_data.contains(participantData))
                                removed_data.remove(participantData);
                            if (dialogType == 2) {
                                // The first free color in resColors order is taken and reserved
                                // before it is assigned to the participant.
                                int color = getAnAvailableColor();
                                reserveColor(color);
                                participantData.setColorType(colorToType(color));
                                colorView.setBackgroundColor(mContext.getResources().getColor(color));
                            }
                            if (participantData.getAccessRight() < 0)
                                participantData.setAccessRight(ProviderEntity.RIGHTS_FULL);
                            // Sorting here makes the selected rows appear in sorted order at the
                            // top after setTypeSensitivity.
                            Collections.sort(selected_data);
                            setTypeSensitivity(data);

                            listener.onDialogItemSelected(0);
                        }
                        if (dialogType == 2) {
                            TextView tvHeading = (TextView) v.findViewById(R.id.item_heading);
                            TextView tvSubtext = (TextView) v.findViewById(R.id.item_subtext);
                            maxParticipantEventHandling(participantData, tvHeading, tvSubtext);
                        }
                    }
                    notifyDataSetChanged();
                } else {
                    // In single-select mode, a click replaces the whole selection, accepts the
                    // dialog and closes it.
                    selected_data.clear();
                    selected_data.add(participantData);
                    dialog.setAccecpted(true);
                    dialog.dismiss();
                }
            }
        });
        return view;
    }

    private void reserveColor(AppointmentType colorType) {
        reservedColors.put(colorType, true);
    }

    // This call is to avoid the internal calls in order to change to AppointmentType type
    private void reserveColor(int color) {
        reserveColor(colorToType(color));
    }

    // free the given colorType
    protected void freeColor(AppointmentType colorType) {
        reservedColors.put(colorType, false);
    }

    // get the next color which is free
    protected int getAnAvailableColor() {
        int color = -1;
        for (int i = 0; i < resColors.length; i++) {
            // Returns the first unreserved color in resColors order, or -1 once all five are
            // reserved.
            if (!reservedColors.get(colorToType(resColors[i]))) {
                color = resColors[i];
                break;
            }
        }
        return color;
    }

    public void setCurrentUserFirst(boolean b) {
        currentUserFirst = b;
    }

    public boolean hasMultiselect() {
        return has_multiselect;
    }

}
