/*
 * Shows a dialog for picking participants from a list, split by three type filter buttons and
 * narrowed by a search field that matches main or sub text. The factory methods set fields
 * directly and put only the multiselect flag into the arguments bundle. onCreate builds the
 * adapter, and onCreateView sets the title and buttons for each dialog type. It then wires the
 * search field, the clear button and the filter buttons, which all re-run filterList and hand the
 * result to the adapter. Accepting copies each entry's current color type into its initial one,
 * while cancelling or dismissing without accepting restores it. If the dialog was not cancelled,
 * onDismiss passes the selection to the listener.
 */
package de.fentaro.gwx5.fragment.dialog;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.activity.Login;
import de.fentaro.gwx5.adapter.dialog.ParticipantDialogListAdapter;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.core.entity.ParticipantData;
import de.fentaro.gwx5.interfaces.ParticipantDialogAdapterListener;
import de.fentaro.gwx5.interfaces.ParticipantDialogFragmentListener;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.BoundedLinearLayout;

import java.util.ArrayList;

public class ParticipantDialogFragment extends DialogFragmentBase
		implements ParticipantDialogAdapterListener {

	private static String FRAGMENT_TAG = ParticipantDialogFragment.class
			.getSimpleName();
	protected int dialogType;
	protected int position;
	protected ArrayList<ParticipantData> list;
	protected int selected_type;
	protected ParticipantDialogListAdapter adapter;
	protected ArrayList<ParticipantData> selected;
	public ParticipantDialogFragmentListener listener;
	private static String ENTRY_HAS_MULTISELECT = "has_multiselect";
	public static final int DIALOG_PARTICIPANTS = 1;
	public static final int DIALOG_TEAM_CALENDAR = 2;
	public static final int DIALOG_COLLEAGUES = 3;
	/**
	 * Used as the loop bound over BTN_RESID, so it must not exceed that array's length; it shares
	 * the value 3 with DIALOG_COLLEAGUES only by coincidence.
	 */
	public static final int FILTERS = 3;
	public static final int DIALOG_USER_WITH_DOMAIN = 4;
    private boolean customValueAllowed;
    private String customValue;
    private View footerView;
    private TextView footerTextView;


    // Button resource ids
	private static final int[] BTN_RESID = new int[] { R.id.btn_users,
			R.id.btn_groups, R.id.btn_resources };
	private TextView maxTv;
	private RelativeLayout search_layout;
	private EditText searchET;
	protected boolean accepted = false;
	private boolean is_search;
	protected boolean currentUserFirst = false;
	private boolean isCanceled = false;
	private ListView lv;

	public static ParticipantDialogFragment newInstance(int dialogType,
			ArrayList<ParticipantData> list,
			ArrayList<ParticipantData> selected, int selected_type,
			boolean has_multiselect, ParticipantDialogFragmentListener listener) {
		ParticipantDialogFragment dialogFragment = new ParticipantDialogFragment();
		dialogFragment.dialogType = dialogType;
		dialogFragment.selected_type = selected_type;
		dialogFragment.list = list;
		dialogFragment.listener = listener;
		dialogFragment.selected = selected;
		// Without an explicit position, -1 is what onDismiss hands back to the listener in
		// onOkParticipantDialog.
		dialogFragment.position = -1;
		Bundle args = new Bundle();
		args.putBoolean(ENTRY_HAS_MULTISELECT, has_multiselect);
		dialogFragment.setArguments(args);
		dialogFragment.setFragmentTag(FRAGMENT_TAG);

		return dialogFragment;
	}
    
    public static ParticipantDialogFragment newInstance(int dialogType,
			ArrayList<ParticipantData> list,
			ArrayList<ParticipantData> selected, int selected_type,
			boolean has_multiselect, ParticipantDialogFragmentListener listener, int position) {
		ParticipantDialogFragment dialogFragment = new ParticipantDialogFragment();
		dialogFragment.dialogType = dialogType;
		dialogFragment.selected_type = selected_type;
		dialogFragment.list = list;
		dialogFragment.listener = listener;
		dialogFragment.selected = selected;
		dialogFragment.position = position;
		Bundle args = new Bundle();
		args.putBoolean(ENTRY_HAS_MULTISELECT, has_multiselect);
		dialogFragment.setArguments(args);
		dialogFragment.setFragmentTag(FRAGMENT_TAG);

		return dialogFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			XrmLogger.logger().d("Saved instance state recovered");
		}
		boolean has_multiselect = false;
		if (getArguments() != null)
			has_multiselect = getArguments().getBoolean(ENTRY_HAS_MULTISELECT);

		// The adapter is created from the preselected entries only; the full list is filtered and
		// pushed in later by onCreateView.
		adapter = new ParticipantDialogListAdapter(
				XRMApplication.getAppContext(), selected, has_multiselect,
				this, this);
		// currentUserFirst is read only here, so makeCurrentUserFirst has to be called before the
		// fragment is created to have any effect.
		adapter.setCurrentUserFirst(currentUserFirst);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// init content view of BaseFragmentDialog
		View sv = super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.dialog_content_participants, container, false);

		// On phones, DIALOG_TEAM_CALENDAR gets no accept listener, and DIALOG_COLLEAGUES never
		// gets one here; both still get the cancel listener below.
		switch (dialogType) {
		case DIALOG_PARTICIPANTS:
			setDialogTitle(R.string.participants);
            setDefaultAcceptOnClickListener();
			break;
		case DIALOG_TEAM_CALENDAR:
			setDialogTitle(R.string.team_calendar);
            if(!isPhone){
                setDefaultAcceptOnClickListener();
            }
			break;
		case DIALOG_COLLEAGUES:
			setDialogTitle(R.string.colleagues);
			Button button = (Button) v.findViewById(R.id.btn_resources);
			button.setTextColor(resources.getColor(R.color.header_grey_bg_start));
			button.setEnabled(false);
            break;
        case DIALOG_USER_WITH_DOMAIN:
            customValueAllowed = true;
            setDialogTitle(R.string.processed_by);
            final LinearLayout buttonContainer = (LinearLayout) v.findViewById(R.id.buttonContainer);
            // For this type the filter buttons are hidden, so the list stays on whatever
            // selected_type was passed in.
            buttonContainer.setVisibility(View.GONE);
            setClearOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing empties the custom value before accepting, so if nothing is
					// selected, getSelectedData returns a single entry with empty text.
					customValue="";
					acceptDialog();
					dismiss();
				}
			});
            break;
		default:
			XrmLogger.logger().e("Invalid dialog type: " + dialogType);
			break;
		}

        setCancelOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancelDialog();
				dismiss();
			}
		});

        BoundedLinearLayout bl = (BoundedLinearLayout) v.findViewById(R.id.bounded_layout);
        // Caps the list area at half the screen height recorded by Login.
        bl.setBoundedHeight(Login.heightPixels / 2);

        
		maxTv = (TextView) v.findViewById(R.id.max_participants_tv);

		search_layout = (RelativeLayout) v.findViewById(R.id.searchBar);
		searchET = (EditText) v.findViewById(R.id.participants_search);
		lv = (ListView) v.findViewById(R.id.list);
		is_search = false;
		adapter.setData(filterList(list, selected_type, searchET.getText()
				.toString()), selected_type, is_search);

        // The footer is added before setAdapter, which older ListView versions require for footers
        // to appear.
        if(customValueAllowed){
            footerView = buildFooterView();
            lv.addFooterView(footerView);
        }
		lv.setAdapter(adapter);

		searchET.addTextChangedListener(new TextWatcher() {

			@SuppressLint("NewApi")
			@Override
            public void afterTextChanged(Editable editable) {
                // The footer row and customValue track the search text, so the footer offers to
                // add exactly what was typed and hides when the field is empty.
                if(customValueAllowed) {
                    if ( searchET.getText().toString().isEmpty()){
                        customValue = "";
                        footerView.setVisibility(View.GONE);
                    } else{
                        footerView.setVisibility(View.VISIBLE);
                        customValue = searchET.getText().toString();
                        footerTextView.setText(getString(R.string.add_custom_value, customValue));
                    }
                }

				// is_search only turns true here and stays true after the text is emptied by hand;
				// only clearSearch and onTypeChanged reset it.
				if (!searchET.getText().toString().equals(""))
					is_search = true;

				adapter.setData(
						filterList(list, selected_type, searchET.getText()
								.toString()), selected_type, is_search);
			}

			@Override
			public void beforeTextChanged(CharSequence text, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence text, int start, int before,
					int count) {
			}

		});

		ImageButton clear_btn = (ImageButton) v
				.findViewById(R.id.participants_clear_btn);
		clear_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				clearSearch();
			}

		});

		for (int i = 0; i < FILTERS; i++) {
			Button btn = (Button) v.findViewById(BTN_RESID[i]);
			// Marks only the button whose index equals selected_type, so with selected_type 1 the
			// second button starts selected.
			setSelected(btn, i == selected_type);
			final int type = i;
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View clickedView) {
					// Passes the inflated content view rather than the clicked button, because
					// onTypeChanged looks the sibling buttons up inside it.
					onTypeChanged(v, type);
				}
			});
            if(isPhone){
                btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
		}

		ViewGroup content = (ViewGroup) sv
				.findViewById(R.id.dialogContent_fl);
		content.addView(v);
		return sv;
	}

    private View buildFooterView(){
        // Reuses the list item layout with its checkbox hidden; the row starts hidden and is shown
        // once search text exists.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_content_participants_item, null);
        footerTextView = (TextView) view.findViewById(R.id.item_heading);
        footerTextView.setText(getString(R.string.add_custom_value, customValue));

        view.findViewById(R.id.item_checkbox).setVisibility(View.GONE);
        // Clicking the footer accepts with the current customValue, which getSelectedData turns
        // into an entry when nothing is checked.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                acceptDialog();
                dismiss();
            }
        });

        view.setVisibility(View.GONE);
        return view;
    }

    private void setDefaultAcceptOnClickListener(){
        setAcceptOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptDialog();
                dismiss();
            }
        });
    }

	private void setSelected(Button btn, boolean selected) {
		btn.setSelected(selected);
	}

	private void onTypeChanged(View v, int type) {

		selected_type = type;
		for (int i = 0; i < FILTERS; i++) {
			Button btn = (Button) v.findViewById(BTN_RESID[i]);
			setSelected(btn, i == type);
		}
		// Switching type drops the search flag but keeps the search text, so the new type's
		// entries are still narrowed by it.
		is_search = false;
		adapter.setData(filterList(list, type, searchET.getText().toString()),
				type, is_search);
	}

	/**
	 * Keeps entries whose type equals selected_type and whose main or sub text contains the
	 * trimmed, lowercased query. For example, " Ann " becomes "ann" and matches main text
	 * "Joanne". An empty query matches any entry with at least one non-null text, and a null list
	 * yields an empty result.
	 */
	private static ArrayList<ParticipantData> filterList(
			ArrayList<ParticipantData> list, int selected_type, String query) {
		ArrayList<ParticipantData> filtered_list = new ArrayList<ParticipantData>();

		// make the query string lowercase and trim it
		String s = query.toLowerCase().trim();

		if (list != null) {
			for (ParticipantData data : list) {
				if (data.getType() == selected_type && (s == null
						|| (data.getMaintext() != null && data.getMaintext()
								.toLowerCase().contains(s))
						|| (data.getSubtext() != null && data.getSubtext()
								.toLowerCase().contains(s)))) {
					filtered_list.add(data);
				}
			}
		}

		return filtered_list;
	}

	public int getDialogType() {
		return dialogType;
	}

	private void clearSearch() {
		is_search = false;
		// Setting the text to empty fires afterTextChanged, which hides the footer and refilters
		// the full list for the current type.
		searchET.setText("");
		controller.hideKeyboard();
	}

	/**
	 * Commits the color type on every entry of the full list, not only the filtered ones, so a
	 * later onDismiss keeps these values.
	 */
	private void acceptDialog() {
		accepted = true;
		for (ParticipantData p : list) {
			p.setInitColorType(p.getColorType());
		}
	}

	/**
	 * Rolls every entry's color type back to the value committed by the last accept.
	 */
	protected void cancelDialog() {
		isCanceled = true;
		for (ParticipantData p : list) {
			p.setColorType(p.getInitColorType());
		}
	}

	@Override
	public void onReachMaximumParticipants(boolean isMaximum) {
		// When the adapter reports the maximum, the search bar is swapped for the maximum notice
		// so no further entries can be looked up.
		if (isMaximum) {
			maxTv.setVisibility(View.VISIBLE);
			search_layout.setVisibility(View.GONE);
		} else {
			maxTv.setVisibility(View.GONE);
			search_layout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	@TargetApi(8)
	public void onDialogItemSelected(final int position) {
		// An active search is cleared first so the full list is back before scrolling to the
		// reported position.
		if (is_search)
			clearSearch();

        // smoothScrollToPosition exists only from API 8, hence the TargetApi(8) annotation; older
        // devices post setSelection so it runs after the list has laid out.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
        {
            lv.smoothScrollToPosition(position);
        }
        else
        {
            lv.post(new Runnable()
            {
                @Override
                public void run()
                {
                    lv.setSelection(position);
                }
            });
        }
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Any dismissal without a prior accept, including a back press or touch outside, restores
		// the color types just as cancelDialog does.
		if (!accepted) {
			isCanceled = true;
			for (ParticipantData p : list) {
				p.setColorType(p.getInitColorType());
			}
		}

        // The listener calls and super.onDismiss happen only while the controller reports the
        // browser running.
        if (controller.isBrowserRunning()){
            if (listener != null && !isCanceled) {

                // Accept, clear and footer clicks all set accepted before dismiss, so they reach
                // this call; cancelled dismissals only get onDismissParticipantDialog.
                listener.onOkParticipantDialog(getSelectedData(), position,
                        dialogType, adapter.hasMultiselect());
            }
            if(listener != null) {
                listener.onDismissParticipantDialog();
            }
            super.onDismiss(dialog);
        }
	}

	public void makeCurrentUserFirst() {
		currentUserFirst = true;
	}

	public ArrayList<ParticipantData> getSelectedData(){
        ArrayList<ParticipantData> list;

        // If custom values are allowed and nothing is checked, the typed text is returned as one
        // new entry, so typing "x" with no selection yields a one-element list carrying "x".
        if( customValueAllowed && adapter.getSelectedData().isEmpty()){
            list = new ArrayList<ParticipantData>();
            list.add(new ParticipantData(null, null, customValue, null, -1, 0, Gguid.nullGguid));

        } else {
            list = adapter.getSelectedData();
        }

        return list;
    }

	/**
	 * Lets a caller mark the dialog accepted so that onDismiss neither restores the color types
	 * nor treats the dialog as cancelled.
	 */
	public void setAccecpted(boolean accepted) {
		this.accepted = accepted;
	}

}
