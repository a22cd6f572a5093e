/*
 * Shows a title and a tappable value whose text is the label of the matching entry in the possible
 * values, or the raw value when no entry matches. Tapping opens a single-select ListDialog. Its
 * select, discard and custom-value commands all lead to onDialogValueSelect, which reports a real
 * change to the adapter, stores the value and redraws the list. The isCustomValue flag records
 * whether the last value came from the custom entry, and the next dialog uses it to prefill that
 * entry.
 */
package de.fentaro.gwx5.adapter.control;

import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.fragment.contentloaders.SingleSelectListContentLoader;
import de.fentaro.gwx5.fragment.dialog.flexible.ListDialog;
import de.fentaro.gwx5.util.Utility;

import java.util.List;

/**
 * Control for displaying and selecting values from a list.
 * 
 */
public class ListControl extends TitleValueControl {

	/** Key of the value passed along with controlChanged callbacks. */
    public static final String VALUE_KEY = "value";

    private TextView valueTextView;

    protected List<ListItem> possibleValues;
    /**
     * True only after the custom-value command ran. The select and discard commands reset it, and
     * createDialog uses it to prefill the custom entry with the current value.
     */
    private boolean isCustomValue = false;
    
    protected View.OnClickListener clickListener = new View.OnClickListener() {
	    @Override
	    public void onClick(View v) {
    		// Taps are ignored unless the controller reports a running browser. onFocusChange runs
    		// before the dialog is created.
    		if (controller.isBrowserRunning()) {
				onFocusChange();
    			showSelectionDialog();
    		}
	    }
    };

    /**
     * Constructor.
     * 
     * @param type item type
     * @param title title; may be null
     * @param value initial value
     * @param field configuration
     */
    public ListControl(int type, String title, String value, Field field) {
        super(17, type, title, value, field);
        
        // The field must not be null here. The list can be replaced later through
        // setPossibleValues.
        possibleValues = field.getPossibleValues();
    }
    
    @Override
    public String getDisplayValue(String value) {
    	// The lookup check uses the current value, while the label is looked up for the argument.
    	// With items [("1","Red")], a current value of "1" shows "Red", and a current value of "9"
    	// shows "9".
    	if (possibleValuesDontContainCurrentValue()) {
    		return value;
    	} else {
    		return getLabelFromList(value);
    	}
    }
    
    /**
     * True when no label lookup is possible: no field, a null or empty list, a null current value,
     * or no item whose value equals it.
     */
    private boolean possibleValuesDontContainCurrentValue() {
    	return field == null || 
    			possibleValues == null || 
    			possibleValues.isEmpty() || 
    			getValue() == null ||
    			getLabelFromList(getValue()) == null;
    }
    
    private String getLabelFromList(String value) {
    	// Linear scan where the first match wins when values repeat. Each item's value must be
    	// non-null, since equals is called on it.
    	for (ListItem item : possibleValues) {
			if (item.getValue().equals(value)) {
				return item.getLabel();
			}
		}
    	return null;
    }

    @Override
    public void convertView(View rowView) {
        TextView title = (TextView) rowView.findViewById(R.id.title);
        
        valueTextView = (TextView) rowView.findViewById(R.id.value);
        
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
        lp.weight = 1.0f;

        title.setLayoutParams(lp);
        
		// Converts 10 dp to pixels, so on a density of 2.0 the vertical padding is 20 px.
		int paddingY = (int) (10 * context.getResources().getDisplayMetrics().density);
		int paddingX;
		
        // The title is shown only when it is non-empty and the field is not a text area. Then the
        // horizontal padding is 30 dp; otherwise it equals the vertical padding.
        if (!Utility.isEmpty(getTitle()) && getField().getType() != Field.TYPE_TEXTAREA) {
			title.setVisibility(View.VISIBLE);
			title.setText(this.getTitle());
			
			paddingX = (int) (30 * context.getResources().getDisplayMetrics().density);
        } else {
            title.setVisibility(View.GONE);
            paddingX = paddingY;
        }
       
        valueTextView.setText(this.getDisplayValue());
        
        // Padding and the text sizes of 13 and 16 dp are applied only on phones.
        if (is_phone){
			valueTextView.setPadding(paddingX, paddingY, paddingX, paddingY);
        	title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
        	valueTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        }
        // Set on every bind and cleared in detachView, so a recycled row does not keep this
        // control's listener.
        valueTextView.setOnClickListener(clickListener);
        
        this.setValueColor(valueTextView);
    }

    @Override
    public void detachView(View rowView) {
        TextView valueView = (TextView) rowView.findViewById(R.id.value);
        valueView.setOnClickListener(null);
    }

    private void showSelectionDialog() {
    	ListDialog dialog = createDialog();
        dialog.show(adapter.getFragment().getFragmentManager());
    }
    
    protected ListDialog createDialog() {
    	ListDialog dialog = new ListDialog();
        
        dialog.setTitle(getTitle());
        // The loader receives the current possible values and the select command. dismissOnSelect
        // closes the dialog after a pick.
        dialog.setContentLoader(new SingleSelectListContentLoader(getPossibleValues(), createDialogSelectCommand()));
        dialog.dismissOnSelect();
        
        // Only non-mandatory fields get the discard button, which sets the value to null.
        if (!getField().isMandatory()) {
            dialog.addDiscardButtonToTop(createDialogDiscardCommand());
        }
        if (getField().isCustomValueAllowed()) {
            dialog.setNewCustomValueCommand(createDialogNewValueCommand());
        }
        
        // The custom entry is prefilled only when the current value came from it, not when it is a
        // list value.
        if (isCustomValue) {
            dialog.setDefaultCustomValue(getValue());
        }
        
        return dialog;
    }
    
	protected ParametrizedCommand<String> createDialogSelectCommand() {
		return new ParametrizedCommand<String>() {
            @Override
            protected void execute(String value) {
                isCustomValue = false;
                onDialogValueSelect(value);
            }
        };
	}
	
	protected Command createDialogDiscardCommand() {
		return new Command() {
            @Override
            public void execute() {
                isCustomValue = false;
                onDialogValueSelect(null);
            }
        };
	}
	
    private ParametrizedCommand<String> createDialogNewValueCommand() {
		return new ParametrizedCommand<String>() {
            @Override
            public void execute(String value) {
                isCustomValue = true;
                onDialogValueSelect(value);
            }
        };
	}

	protected void onDialogValueSelect(String newValue) {
        // Must run before setValue, because notifyAdapter compares the new value with the still
        // unchanged getValue().
        notifyAdapter(newValue);
        
        setValue(newValue);

        adapter.notifyDataSetChanged();
    }

    private void notifyAdapter(String newValue) {
    	String oldValue = getValue();
        
        // Null to null and equal strings count as no change. Otherwise controlChanged receives a
        // Bundle mapping VALUE_KEY to the new value, which is null after a discard.
        if (newValue == null && oldValue == null) {
            // no change
        } else if (newValue != null && newValue.equals(oldValue)) {
            // no change
        } else {
            Bundle args = new Bundle();
            args.putString(VALUE_KEY, newValue);
            adapter.controlChanged(this, args);
        }
    }

	@Override
	protected boolean isInEditMode() {
		return true;
	}
	
	@Override
	public void setValue(String value) {
		super.setValue(value);
	}
	
	public List<ListItem> getPossibleValues() {
		return possibleValues;
	}
	
	public void setPossibleValues(List<ListItem> possibleValues) {
		this.possibleValues = possibleValues;
	}
	
	public boolean isCustomValue() {
		return isCustomValue;
	}

}
