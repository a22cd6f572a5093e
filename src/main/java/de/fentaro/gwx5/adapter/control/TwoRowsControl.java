/*
 * A list row with a heading, a subtext, an icon and an optional arrow, keyed by a text gguid. The
 * constructors only store state; convertView binds it onto the row and highlights the row whose
 * gguid matches the adapter's selected GGUID, ignoring case. setImage swaps the drawable and asks
 * the adapter to redraw, which rebinds the row. Sorting uses the Control order first and the title
 * as a tie-breaker.
 */
package de.fentaro.gwx5.adapter.control;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.field.Field;

/**
 * A control with two row elements and an icon.
 */
public class TwoRowsControl extends Control {

    protected String subtext;
    /**
     * The ImageView from the latest convertView; null before the first bind.
     */
    protected ImageView icon;

	/**
	 * The GGUID of this control.
	 */
	protected String gguid;
    /**
     * Controls both isClickable and whether convertView shows the arrow.
     */
    private boolean clickable;
    private int flag;

	/**
	 * The {@link Gguid} of the address record associated with this row element.
	 */
    private Gguid gguidOfAddressRecord = Gguid.nullGguid;
	
	protected String domainName;
    protected Drawable iconDrawable;

    /**
     * Variant without a field, for subclasses that need none.
     */
    protected TwoRowsControl(int dataType, Drawable icon, String heading,
            String subtext, String gguid, int flag, boolean clickable, int itemType) {
        super(dataType);
        this.itemType = itemType;
        this.title = heading;
        this.iconDrawable = icon;
        this.subtext = subtext;
        this.gguid = gguid;
        this.flag = flag;
        this.clickable = clickable;
    }

    protected TwoRowsControl(int dataType, Drawable icon, String heading,
                             String subtext, String gguid, int flag, boolean clickable, int itemType, Field field) {
        super(dataType);
        this.itemType = itemType;
        this.title = heading;
        this.iconDrawable = icon;
        this.subtext = subtext;
        this.gguid = gguid;
        this.flag = flag;
        this.clickable = clickable;
        setField(field);
    }

    public TwoRowsControl(Drawable icon, String heading, String subtext, String gguid, int flag, boolean clickable, int itemType, Field field) {
        // Public rows use data type 2.
        this(2, icon, heading, subtext, gguid, flag, clickable, itemType, field);
    }

    public TwoRowsControl(Drawable icon, String heading, String subtext, String gguid, int flag, boolean clickable, int itemType) {
        this(2, icon, heading, subtext, gguid, flag, clickable, itemType);
    }

    /**
     * The adapter must be set; its refresh rebinds the row, and convertView then shows the new
     * drawable.
     */
    public void setImage(Drawable d) {
        iconDrawable = d;

        adapter.notifyDataSetChanged();
    }

	/* (non-Javadoc)
	 * @see de.fentaro.gwx5.adapter.control.Control#getGguid()
	 */
	@Override
    public String getGguid() {
        return gguid;
    }

	public String getDomainName() {
	    return null;
    }
    
    public String getSubtext() {
        return subtext;
    }

    public int getFlag() {
        return flag;
    }

    @Override
    public boolean isClickable() {
        return clickable;
    }

    public ImageView getIcon() {
        return icon;
    }

    public Drawable getIconDrawable() {
        return iconDrawable;
    }

    @Override
    public void convertView(View convertView) {
        final TextView heading = (TextView) convertView
                .findViewById(R.id.list_item_two_rows_heading);
        final TextView subtext = (TextView) convertView
                .findViewById(R.id.list_item_two_rows_subtext);
        icon = (ImageView) convertView.findViewById(R.id.item_icon);


        heading.setText(getTitle());
        subtext.setText(getSubtext());
        icon.setImageDrawable(getIconDrawable());

        // Selected only when both ids are non-null and equal ignoring case.
        selected = adapter.getSelectedGGUID() != null && getGguid() != null
                && adapter.getSelectedGGUID().equalsIgnoreCase(getGguid());


        // -1 is 0xFFFFFFFF, white, used for the selected row; other rows get black text.
        int color = -1;
        if (!selected) {
            color = Color.BLACK;
        } 

        heading.setTextColor(color);
        subtext.setTextColor(color);

        final ImageView arrow = (ImageView) convertView
        .findViewById(R.id.item_arrow);
        arrow.setVisibility((clickable ? View.VISIBLE : View.GONE));
    }


	@Override
	public void detachView(View v) {
	}

	@Override
	public void setGguid(Gguid gguid) {
        this.gguid = gguid.idAsText;
	}
	
    @Override
    public int compareTo(Control another) {
        // A tie in the Control order is broken by the titles compared ignoring case, which needs
        // this row's title to be non-null.
        int result = super.compareTo(another);

        if(result == 0) {
            result = getTitle().compareToIgnoreCase(another.getTitle());
        }

        return result;
    }

	/**
	 * Sets the {@link Gguid} of the address record associated with this row element.
	 * 
	 * @param gguidOfAddressRecord The {@link Gguid} of the address record associated with this row element
	 * @return this
	 */
	public TwoRowsControl withGguidOfAddressRecord(Gguid gguidOfAddressRecord) {
		// Null becomes Gguid.nullGguid, so the getter never returns null.
		this.gguidOfAddressRecord = (gguidOfAddressRecord != null) ? gguidOfAddressRecord : Gguid.nullGguid;
		return this;
	}

	/**
	 * Returns the {@link Gguid} of the address record associated with this row element
	 * @return The {@link Gguid} of the address record associated with this row element
	 */
	public Gguid getGguidOfAddressRecord() {
		return gguidOfAddressRecord;
	}
	
}
