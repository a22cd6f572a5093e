/*
 * A read-only list row that shows a title and a formatted value in the title and value TextViews
 * of a recycled row view. The constructors store the item type, title and field on the inherited
 * Control state and pass the raw value to initValue. Each time the row is shown, convertView binds
 * that state onto the view, and detachView removes the click wiring again. Number and currency
 * values are formatted in getDisplayValue, using the currency chosen by setCurrency. Text-area
 * values are stripped of HTML, and the field type decides whether the value is linkified or
 * coloured.
 */
package de.fentaro.gwx5.adapter.control;

import android.content.res.ColorStateList;
import android.content.res.XmlResourceParser;
import android.text.Html;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.provider.entity.details.Task;
import de.fentaro.gwx5.util.GwCurrency;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParserException;

public class TitleValueControl extends Control {

    /**
     * Text form of the id set through setGguid; null until that is called.
     */
    private String gguid;
    boolean smaller = false;
	/**
	 * Read by getDisplayValue for currency fields; stays GwCurrency.nullValue until setCurrency is
	 * called.
	 */
	private GwCurrency currency = GwCurrency.nullValue;

	/**
	 * Lets subclasses choose their own data type (TitleValueEditControl passes 4); initValue runs
	 * last, after the title and field are set.
	 */
	protected TitleValueControl(int dataType, int itemType, String title, String value, final Field field) {
		super(dataType);
		this.itemType = itemType;
		this.title = title;
		setField(field);
		
		initValue(value);
	}
	
    public TitleValueControl(final int itemType, final String title, String value, final Field field) {
        // Public rows use data type 3.
        this(3, itemType, title, value, field);
    }

    /**
     * The fieldType stored here is what the linkify switch in convertView reads through
     * getFieldType().
     */
    public TitleValueControl(final int itemType, final String title, String value, final Field field, final int fieldType) {
        super(3);
        this.itemType = itemType;
        this.fieldType = fieldType;
        this.title = title;
        setField(field);
        initValue(value);
    }

    public TitleValueControl(final int itemType, final String title, String value, final Field field, final int fieldType, boolean smallerTextSize) {
        super(3);
        this.smaller = smallerTextSize;
        this.itemType = itemType;
        this.fieldType = fieldType;
        this.title = title;
        setField(field);
        initValue(value);
    }

	/**
	 * Sets the currency for the given national currency code.
	 * 
	 * @param currencyNat national currency code
	 */
    public void setCurrency(String currencyNat) {
        currency = GwCurrency.getInstance(currencyNat);
    }


    /**
     * Rebinds the whole row from this control's state on every call, so anything a previous bind
     * left on the reused view (visibility, text, padding, links) is set again here.
     */
    @Override
    public void convertView(View convertView) {
        final TextView title = (TextView) convertView.findViewById(R.id.title);
        final TextView value = (TextView) convertView.findViewById(R.id.value);

        if (onClickListener != null) {
            value.setOnClickListener(onClickListener);
        }

		// give the title TextView all remaining width so that the value TextView
		// is as narrow as possible
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) title.getLayoutParams();
        lp.weight = 1;
        title.setLayoutParams(lp);

        // 10dp converted to pixels; with a density of 2.0 this is 20px.
        int defaultPadding = (int) (10 * context.getResources().getDisplayMetrics().density);
        int padding = defaultPadding;

        // Show title text view and set its content to the correct title
        if (Utility.isEmpty(getTitle()) || fieldIsTextarea()) {
            title.setVisibility(View.GONE);
        } else {
            title.setVisibility(View.VISIBLE);
            title.setText(getTitle());

            // A visible title makes the value's horizontal padding 30dp, which is 60px at density
            // 2.0.
            padding = (int) (30 * context.getResources().getDisplayMetrics().density);
        }

		// Pull out this field's value
        String displayedValue = getDisplayValue();

		// if this is a TextArea, we want to get rid of any HTML
        if (fieldIsTextarea()) {
			// A null value stays null, so setText empties the value view.
			String newValue = null;
			if (displayedValue != null) {
				// Text containing a closing html tag is parsed as it is; plain text first has each
				// line break turned into <br/>, because Html.fromHtml collapses raw newlines; both
				// paths then drop HTML comments followed by whitespace.
				if (displayedValue.toLowerCase().contains("/html>")) {
					newValue = Html.fromHtml(displayedValue).toString().replaceAll("<!--[^(-->)]*-->(\\s+)", "");
				} else {
					newValue = Html.fromHtml(displayedValue.replaceAll("\r\n|\r|\n", "<br/>")).toString().replaceAll("<!--[^(-->)]*-->(\\s+)", "");
				}
			}
			value.setText(newValue);
        } else {
            value.setText(displayedValue);
        }

        // Text sizes and padding are only forced on phones; other devices keep the layout's
        // values.
        if (is_phone) {
            value.setPadding(padding, defaultPadding, padding, defaultPadding);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            value.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        }
        // Field types 3, 4 and 5 are linkified with modes 2, 4 and 1; every other type has its
        // links cleared, is made unclickable and gets a value colour.
        switch (getFieldType()) {

            case 3:
                adapter.customLinkify(value, 2);
                break;
            case 4:
                adapter.customLinkify(value, 4);
                break;
            case 5:
                adapter.customLinkify(value, 1);
                break;
            default:
                adapter.clearLinkify(value);
                value.setClickable(false);
                setValueColor(value);
                break;
		}
	}

	/**
	 * A missing field counts as not a text area.
	 */
	private boolean fieldIsTextarea() {
		return getField() != null && getField().getType() == Field.TYPE_TEXTAREA;
	
	}


    /**
     * Undoes the listener set in convertView, so a recycled view does not keep acting for this
     * control.
     */
    @Override
    public void detachView(View v) {
        final TextView value = (TextView) v.findViewById(R.id.value);
        value.setOnClickListener(null);
        value.setClickable(false);
    }

    @Override
    public void setGguid(Gguid gguid) {
        this.gguid = gguid.idAsText;
    }

    @Override
    public String getGguid() {
        return gguid;
    }

    /**
     * Formats getValue() rather than v for double, decimal and currency fields; on a
     * NumberFormatException it logs a warning and falls back to the superclass. A null field gives
     * type -1 and goes straight to the superclass.
     */
    @Override
    protected String getDisplayValue(String v) {
        int fieldType = -1;
        if (getField() != null) {
            fieldType = getField().getType();
        }
        switch (fieldType) {
            case Field.TYPE_NUMBER_DOUBLE:
            case Field.TYPE_NUMBER_DECIMAL:
                try {
                    return Utility.formatDecimal(getValue());
                } catch (NumberFormatException e) {
                    XrmLogger.logger().w("NumberFormatException " + e.getMessage());
                }
                break;
            case Field.TYPE_CURRENCY:
                try {
                    return Utility.formatCurrency(getValue(), currency);
                } catch (NumberFormatException e) {
                    XrmLogger.logger().w("NumberFormatException " + e.getMessage());
                }
                break;
            default:
                return super.getDisplayValue(v);
        }
        // Reached only after one of the NumberFormatExceptions above was caught.
        return super.getDisplayValue(v);
    }

    protected void setValueColor(TextView value) {
        // Once getValue() is non-null, getField() is dereferenced, so the field must be set by
        // then.
        if (getValue() != null && getField().getFieldName().equals(Task.PRIORITY.name)) {
            // An unknown priority value returns early and leaves the text colour unchanged.
            if (!IconBuilder.isValidTaskPriority(getValue())) {
                return;
            }
            value.setTextColor(IconBuilder.priorityColorMap.get(getValue()));
        } else {
            applyDialogTextColorFromCode(value);
        }
    }

    /**
     * The enabled colour is set first, so it remains in place if the colour state list cannot be
     * parsed; the parser is closed in every case.
     */
    private void applyDialogTextColorFromCode(TextView textView) {
        textView.setTextColor(context.getResources().getColor(R.color.text_color_right_enabled));
        
        XmlResourceParser xpp = context.getResources().getXml(R.color.text_color_right);
        try {
        final ColorStateList csl = ColorStateList.createFromXml(context.getResources(), xpp);
        textView.setTextColor(csl);
        } catch (XmlPullParserException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			xpp.close();
		}
    }
}
