/*
 * An editable title and value row whose value view is an ExtendedEditText. Line breaks are
 * normalised when the value is stored. On each bind the field type picks the keyboard, the input
 * filters and, for text areas, the minimum lines. Edits flow back through a TextWatcher that
 * strips number formatting and calls setValue. convertView attaches a watcher, an editor-action
 * listener and a layout listener and records the view in editText; detachView removes the first
 * three and releases the view, so binds and detaches must come in pairs before a view is reused.
 */
package de.fentaro.gwx5.adapter.control;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.XRMApplication;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.util.IntegerInputFilter;
import de.fentaro.gwx5.util.LongInputFilter;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;
import de.fentaro.gwx5.widget.ExtendedEditText;

public class TitleValueEditControl extends TitleValueControl {

	/**
	 * Lets subclasses pass their own data type.
	 */
	protected TitleValueEditControl(int dataType, int itemType, String title, String value, final Field field) {
		super(dataType, itemType, title, value, field);
	}
	
	
    public TitleValueEditControl(final int itemType, final String title, String value, final Field field) {
        // Editable rows use data type 4.
        super(4, itemType, title, value, field);
    }

    /**
     * Runs from the superclass constructor; "a\r\nb" is stored as "a\nb".
     */
    @Override
    protected void initValue(String v) {
		super.initValue(replaceNewLines(v));
    }

	/**
	 * Holds the EditText bound by convertView; it is set there and released with unset in
	 * detachView.
	 */
	protected Holder<ExtendedEditText> editText = new Holder<ExtendedEditText>();

    /**
     * Rebinds the edit view on every call; the order matters, because filters are cleared before
     * the type filters are added and the text is set before the watcher is attached.
     */
    @Override
    public void convertView(View convertView) {
        TextView title = (TextView) convertView.findViewById(R.id.title);

        ExtendedEditText value = (ExtendedEditText) convertView
                .findViewById(R.id.value);
        editText.set(value);
        
        // give the title TextView all remaining width so that the value
        // EditText is as narrow as possible
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title
        .getLayoutParams();
        lp.weight = 1;
        title.setLayoutParams(lp);

        // let the adapter listen to layout changes of the EditText
        value.setLayoutListener(adapter);

        if (is_phone) {
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }

        // Padding depends on the field type and on whether a button drawable is set.
        setPaddings(value);

        //removing the filters
        value.setFilters(new InputFilter[] {});

        addMaxLengthFilter(value);

        // Visible by default; only text areas hide it.
        title.setVisibility(View.VISIBLE);
        int fieldType = -1;
        if (getField() != null) {
            fieldType = getField().getType();
        }

        switch (fieldType) {
        
            case Field.TYPE_TEXTAREA:
                title.setVisibility(View.GONE);
                // A text area titled like the notes category string (compared ignoring case) gets
                // 9 minimum lines; other text areas get 3.
                if (this.title.equalsIgnoreCase(XRMApplication.getAppContext().getString(R.string.cform_cat_notizen))) {
                    value.setMinLines(9);
                } else {
                    value.setMinLines(3);
                }
                value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                break;
            case Field.TYPE_PHONENUMBER:
                value.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
            // setRawInputType asks for a signed decimal keyboard without replacing the text key
            // listener set by setInputType, so allowed characters are decided by the decimal
            // filter instead.
            case Field.TYPE_CURRENCY:
            case Field.TYPE_NUMBER_DECIMAL:
                value.setInputType(InputType.TYPE_CLASS_TEXT);
                value.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);

               addDecimalFilter(value);

                break;
            case Field.TYPE_EMAIL:
                value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                break;
            case Field.TYPE_LINK:
                value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                break;
            // Same keyboard setup as for decimals, but limited by the double filter.
            case Field.TYPE_NUMBER_DOUBLE:
                value.setInputType(InputType.TYPE_CLASS_TEXT);
                value.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                addDoubleFilter(value);

                break;
            case Field.TYPE_TEXT_CAP_NAME:
                value.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                break;
            // Integer and long fields use a numeric keyboard plus a filter that matches the value
            // range.
            case Field.TYPE_NUMBER_INT:
                value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                addFilter(value, new IntegerInputFilter());
                break;
            case Field.TYPE_NUMBER_LONG:
                value.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                addFilter(value, new LongInputFilter());
                break;
            default:
                value.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
        }

        // Added after the type filters, so it applies on top of them.
        if(getField().isNonNegative()) {
            addNonNegativeFilter(value);
        }

        title.setText(getTitle());

        // Setting the text before the watcher is added keeps this initial text from being written
        // back through setValue.
        value.setText(getDisplayValue());
        value.setOnEditorActionListener(onEditorActionListener);
        value.addTextChangedListener(textWatcher);
        value.setOnFocusChangeListener(createFocusChangeListener());

        // Shows any stored error again each time the row is rebound.
        value.setError(errorMessage);
        
        setUpButton(convertView);

    }

	/**
	 * This method sets the EditText's padding 
	 * 
	 * @param value The concerned EditText
	 */
	private void setPaddings(ExtendedEditText value) {
		// These are the default padding values
		int defaultPadding = (int) (10 * context.getResources().getDisplayMetrics().density);
        // A phone text area keeps 10dp on every side; in other cases the left is 30dp and the
        // right is getRightPadding() dp, so with a button at density 2.0 that is 60px left and
        // 112px right.
        int rightPadding = defaultPadding;
        int leftPadding = defaultPadding;
        
        // special case if the field is a TEXTAREA: we are not using the "title" field therefore we
        // don't need to reserve the space for it
        if (field.getType() == Field.TYPE_TEXTAREA && is_phone) {
            // nothing to do here, the default padding values are what we want
        } else {
	        // This is the number of pixels that the right padding is set to
	    	rightPadding = (int) ((getRightPadding() * context.getResources().getDisplayMetrics().density));
	        
	    	// the left padding is set to 30dp
	    	leftPadding = (int) (30 * context.getResources().getDisplayMetrics().density);
        }
        value.setPadding(leftPadding, defaultPadding, rightPadding, defaultPadding);
	}

    /**
     * Subclasses may override this to return an appropriate right padding.
     *
     * @return the right padding in dp
     */
    protected int getRightPadding() {
        // 56dp leaves room for a button when buttonDrawableId is set (not -1); otherwise 30dp.
        return (buttonDrawableId != -1 ? 56 : 30);
    }

    /**
     * Adds a LengthFilter only when a field exists and its max length is positive; otherwise
     * length is unlimited.
     */
    private void addMaxLengthFilter(ExtendedEditText value) {
        if (field != null) {
            int maxLength = field.getMaxLength();
            //setting max length filter
            if (maxLength > 0) {
                value.getFilters();
                addFilter(value, new InputFilter.LengthFilter(maxLength));
            }
        }
    }

    /**
     * Removes what convertView attached, so a recycled view does not write into this control.
     */
    @Override
    public void detachView(View v) {
        ExtendedEditText value = (ExtendedEditText) v.findViewById(R.id.value);
        value.clearTextChangedListeners();

        value.setOnEditorActionListener(null);
        value.setLayoutListener(null);
        editText.unset(value);
    }

    /**
     * Only IME_ACTION_DONE is consumed, by hiding the keyboard and clearing focus; every other
     * action returns false so the default handling runs.
     */
    private TextView.OnEditorActionListener onEditorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView e, int actionId, KeyEvent event) {
            XrmLogger.logger().d(Configuration.LOGGING_EVENT_HANDLING, "IME ACTION: "
                    + actionId);
            boolean handled = false;
            switch (actionId) {
            // touch done button
            case EditorInfo.IME_ACTION_DONE:
                InputMethodManager imm = (InputMethodManager) e.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(e.getWindowToken(), 0);
                e.clearFocus();
                handled = true;
                break;
            default:
                break;
            }
            return handled;
        }
    };

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                int count) {

            // Each keystroke writes the deformatted text back, so the control's value follows the
            // field without a separate save step.
            setValue(deformat(s.toString()));

        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {

        }

    };

    /**
     * For double, currency and decimal fields the text is run through Utility.deformatDecimal; a
     * lone "-" is returned as it is, because a freshly typed minus sign is not a number yet. Other
     * types pass through unchanged.
     */
    private String deformat(String formattedNoncompleteDecimal) {
        int fieldType = -1;
        if (getField() != null) {
            fieldType = getField().getType();
        }

        switch (fieldType) {
            case Field.TYPE_NUMBER_DOUBLE:
            case Field.TYPE_CURRENCY:
            case Field.TYPE_NUMBER_DECIMAL:
                {
                    if (formattedNoncompleteDecimal.equals("-")) {
                        return "-";
                    }
                    return Utility.deformatDecimal(formattedNoncompleteDecimal);
                }
            default:
                return formattedNoncompleteDecimal;
        }
    }
    
    private String replaceNewLines(String s) {
    	// Null is returned as null.
    	return s != null ? s.replaceAll("\r\n|\r", "\n") : s;
    } 
    
	protected boolean isInEditMode() {
		return true;
	}

    /**
     * Swaps the value view for a progress bar and the loader text; hideLoader reverses all three
     * visibility changes.
     */
    protected void showLoader(View convertView) {
    	convertView.findViewById(R.id.value).setVisibility(View.GONE);
    	convertView.findViewById(R.id.loaderProgressBar).setVisibility(View.VISIBLE);
    	TextView text = (TextView)convertView.findViewById(R.id.loaderText);
		text.setText(this.loaderText); 
    	text.setVisibility(View.VISIBLE);
    }
    
    protected void hideLoader(View convertView) {
    	convertView.findViewById(R.id.value).setVisibility(View.VISIBLE);
    	convertView.findViewById(R.id.loaderProgressBar).setVisibility(View.GONE);
    	convertView.findViewById(R.id.loaderText).setVisibility(View.GONE);
    }
    
    protected void onGetFocus() {
    	super.onGetFocus();
    }

    protected void onLostFocus() {
    	super.onLostFocus();
    }

}
