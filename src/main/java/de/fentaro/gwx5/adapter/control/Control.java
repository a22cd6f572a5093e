/*
 * Base for the rows of a typed adapter list. Each instance keeps a title, an optional Field and a
 * string value, plus two snapshots of that value: one as loaded and one as it stood when focus
 * arrived. These snapshots drive change detection and rollback. setBeforeConvert has to run before
 * the view methods, since it supplies the adapter, context and listener they read and injects the
 * controller; convertView then binds a view, and finalizeViewCreation applies the loader, enabled
 * state and background. One static focusedControl is shared by all instances, so moving focus runs
 * the old control's lost-focus command before the new control's get-focus command.
 */
package de.fentaro.gwx5.adapter.control;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.google.inject.Inject;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.activity.XRMBrowser;
import de.fentaro.gwx5.adapter.typed.TypedAdapter;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.NullCommand;
import de.fentaro.gwx5.command.wrapper.CommandWrapperClickListener;
import de.fentaro.gwx5.controller.Controller;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.fragment.FragmentBase;
import de.fentaro.gwx5.interfaces.TypedAdapterListener;
import de.fentaro.gwx5.provider.entity.DatabaseField;
import de.fentaro.gwx5.util.DecimalDigitsInputFilter;
import de.fentaro.gwx5.util.NonNegativeInputFilter;
import de.fentaro.gwx5.util.RangeDecimalInputFilter;
import de.fentaro.gwx5.util.Utility;

import java.math.BigDecimal;
import java.util.ArrayList;

import roboguice.RoboGuice;

public abstract class Control implements Comparable<Control>
{
	/**
	 * Shared by every Control and null until the first focus event; onFocusChange sets it, and
	 * DecimalFormatterTextWatcher formats only while its own control is stored here.
	 */
	static public Control focusedControl;
	/**
	 * Sentinel for buttonDrawableId; setUpButton hides the image button when it sees this value,
	 * and removeButton restores it.
	 */
	static protected final int INVALID_DRAWABLE_ID = -1;

	protected TypedAdapter adapter;
	@Inject
	protected Controller controller;
	protected FragmentBase fragment;
	protected boolean selected;
	protected Context context;
	protected TypedAdapterListener listener;
	protected int position;
	protected int dataType;
	protected int dataId;
	protected int fieldType;
	protected int itemType;
	protected String title;
	/**
	 * Current value; it is compared with valueFromServer by isChangedSinceLoadedFromServer and
	 * with valueWhenGetFocus by isChangedSinceGetFocus.
	 */
	private String value;
	/**
	 * Set only by initValue; invalidate clears it to null, after which any non-null value counts
	 * as changed since load.
	 */
	private String valueFromServer;
	/**
	 * Snapshot taken by initValue, setCalculatedValue and onGetFocus, and restored by
	 * resetToLastValue.
	 */
	private String valueWhenGetFocus;
	protected Field field;
	protected boolean is_phone;
	protected boolean showLoader = false;
	protected String loaderText;
	protected String errorMessage;
	private boolean readOnly = false;
	/**
	 * Sort key read by compareTo; it stays 1000 unless withWeight sets it, and lower weights sort
	 * first.
	 */
	private int weight = 1000;
	/**
	 * Both focus commands start as NullCommand so onGetFocus and onLostFocus can call execute even
	 * when no command was set.
	 */
	private Command onGetFocusCommand = new NullCommand();
	private Command onLostFocusCommand = new NullCommand();
	protected int buttonDrawableId = INVALID_DRAWABLE_ID;
	protected ImageView imageButton;
	private Command buttonClickCommand = Command.nullCommand;
	protected View.OnClickListener onClickListener;


	/**
	 * Package-private, so only classes in this package construct controls; dataId stays -1 until
	 * setDataId or withDataId assigns one.
	 */
	Control(final int dataType)
	{
		dataId = -1;
		this.dataType = dataType;
		fieldType = 0;
		itemType = 0;
		field = null;
		title = null;
	}

	public int getDataType()
	{
		return dataType;
	}

	public int getFieldType()
	{
		return fieldType;
	}

	public int getItemType()
	{
		return itemType;
	}

	public Field getField()
	{
		return field;
	}

	/**
	 * Never returns null: an unset title reads as an empty string.
	 */
	public String getTitle()
	{
		return title != null ? title : "";
	}

	public String getValue()
	{
		return value;
	}

	protected final String getDisplayValue()
	{
		return getDisplayValue(value);
	}

	/**
	 * Derived class can override this method to implement display format.
	 *
	 * @return final value to be displayed.
	 */
	protected String getDisplayValue(final String value)
	{
		return value;
	}

	/**
	 * Get the value before last value change(exclusive field update). If user didn't change value, this function is no difference of getValue;
	 * This function is useful for calculated field, in case we need to reset its value to the origin if user has typed inappropriate value.
	 */
	public String getValueBeforeLastChange()
	{
		return valueWhenGetFocus;
	}

	/**
	 * Null-safe equality: both null means unchanged, otherwise valueFromServer.equals(value)
	 * decides. E.g. loaded "5" and now "5" gives false; after invalidate, null against "5" gives
	 * true.
	 */
	public boolean isChangedSinceLoadedFromServer()
	{
		boolean changed = true;
		if (valueFromServer == null)
		{
			if (getValue() == null)
			{
				changed = false;
			}
		}
		else
		{
			if (valueFromServer.equals(getValue()))
			{
				changed = false;
			}
		}

		return changed;
	}

	/**
	 * Same null-safe test against the focus snapshot; setCalculatedValue also moves that snapshot,
	 * so a recalculation alone is not reported as a change here.
	 */
	public boolean isChangedSinceGetFocus()
	{
		boolean changed = true;
		if (valueWhenGetFocus == null)
		{
			if (getValue() == null)
			{
				changed = false;
			}
		}
		else
		{
			if (valueWhenGetFocus.equals(getValue()))
			{
				changed = false;
			}
		}

		return changed;
	}

	public void setItemType(final int itemType)
	{
		this.itemType = itemType;
	}

	public Field setField()
	{
		return field;
	}

	public void setField(final Field field)
	{
		this.field = field;
	}

	protected void setTitle(final String title)
	{
		this.title = title;
	}

	/**
	 * Setting all three to one value makes a freshly loaded control report no change on either
	 * check.
	 */
	protected void initValue(final String value)
	{
		this.valueFromServer = value;
		this.valueWhenGetFocus = value;// important, to make sure the 2 values equal before and after getFocus.
		this.value = value;
	}

	/**
	 * Usually all controls should use this method, if not, override it.
	 */
	public void setValue(final String value)
	{
		this.value = value;
	}

	/**
	 * This setting doesn't change valueFromServer. Hence, isChanged method should rely on the value before recalculation.
	 */
	public void setCalculatedValue(String value)
	{
		this.valueWhenGetFocus = value;// important, to make sure the 2 values equal before and after getFocus.
		this.value = value;
	}

	public void setBeforeConvert(
			final TypedAdapter ta,
			final View.OnClickListener onClickListener,
			final TypedAdapterListener listener,
			final Context context,
			final int position)
	{
		this.adapter = ta;
		this.onClickListener = onClickListener;
		this.listener = listener;
		this.context = context;
		this.position = position;
		is_phone = XRMBrowser.getIsPhoneConstant();
		this.selected = false;
		this.fragment = ta.getFragment();

		// Injection uses the context stored just above, so it has to come after that assignment.
		RoboGuice.getInjector(context).injectMembers(this);

	}

	abstract public void convertView(View convertView);

	/**
	 * The view must contain R.id.imageButton. With a drawable set, the button is shown and clicks
	 * run buttonClickCommand; otherwise it is GONE and takes no layout space.
	 */
	protected void setUpButton(final View convertView)
	{
		imageButton = (ImageView) convertView.findViewById(R.id.imageButton);
		if (buttonDrawableId != INVALID_DRAWABLE_ID)
		{
			imageButton.setVisibility(View.VISIBLE);
			imageButton.setImageResource(buttonDrawableId);
			imageButton.setOnClickListener(wrapOnClickCommand());
		}
		else
		{
			imageButton.setVisibility(View.GONE);
		}
	}

	/**
	 * Wraps the command current at call time; a later setImageButton only shows on the next
	 * setUpButton.
	 */
	private View.OnClickListener wrapOnClickCommand()
	{
		return new CommandWrapperClickListener(buttonClickCommand);
	}

	/**
	 * Only stores the drawable and command; nothing visible changes until setUpButton runs again.
	 */
	public void setImageButton(final int drawableId, final Command clickCommand)
	{
		buttonDrawableId = drawableId;
		buttonClickCommand = clickCommand;
	}

	abstract public void detachView(View convertView);

	/**
	 * Runs after convertView and applies, in this order, the loader, the enabled state and the
	 * background to the bound view.
	 */
	public void finalizeViewCreation(final View convertView, final boolean grey, final boolean selected)
	{
		setUpLoader(convertView);
		setUpReadOnlyStatus(convertView);
		setBackground(convertView, grey, selected);
	}

	protected void setUpLoader(final View convertView)
	{
		if (showLoader)
		{
			showLoader(convertView);
		}
		else
		{
			hideLoader(convertView);
		}
	}

	protected void showLoader(final View convertView)
	{
		// overridden by controls that display a loader
	}

	protected void hideLoader(final View convertView)
	{
		// overridden by controls that display a loader
	}

	/**
	 * Enabled unless the control or its Field is read-only, but a control not in edit mode stays
	 * enabled regardless. E.g. readOnly true with isInEditMode false gives true; with isInEditMode
	 * true gives false.
	 */
	protected void setUpReadOnlyStatus(final View convertView)
	{
		final boolean enabled =
				(!readOnly && !readyOnlyByField()) || !isInEditMode();
		convertView.setEnabled(enabled);
		if (convertView instanceof ViewGroup)
		{
			Utility.enableView((ViewGroup) convertView, enabled);
		}
		if (imageButton != null)
		{
			// make image always clickable; custom logic will disregard clicks for readonly controls
			imageButton.setEnabled(true);
		}
	}

	/**
	 * A control without a Field is never read-only through its field.
	 */
	protected boolean readyOnlyByField()
	{
		return field == null ? false : field.isReadOnly();
	}

	/**
	 * Item type picks the drawable, from the grey set when grey is true; types 0 and 5 get the
	 * same drawable in both sets, and a type outside 0..5 keeps the view's existing background.
	 * When selected, the background is tinted with the adapter's selectedColor using SRC_ATOP;
	 * otherwise any tint left from an earlier bind is cleared.
	 */
	protected void setBackground(final View convertView, final boolean grey, final boolean selected)
	{
		if (grey)
		{
			switch (getItemType())
			{
				case 0:
					convertView.setBackgroundResource(R.drawable.transparent);
					break;

				case 1:
					convertView.setBackgroundResource(R.drawable.item_one_grey_background_selector);
					break;

				case 2:
					convertView.setBackgroundResource(R.drawable.item_top_grey_background_selector);
					break;

				case 3:
					convertView.setBackgroundResource(R.drawable.item_middle_grey_background_selector);
					break;

				case 4:
					convertView.setBackgroundResource(R.drawable.item_bottom_grey_background_selector);
					break;

				case 5:
					convertView.setBackgroundResource(R.drawable.list_background_one_leave_app_selector);
					break;
			}

		}
		else
		{
			switch (getItemType())
			{
				case 0:
					convertView.setBackgroundResource(R.drawable.transparent);
					break;

				case 1:
					convertView.setBackgroundResource(R.drawable.item_one_background_selector);
					break;

				case 2:
					convertView.setBackgroundResource(R.drawable.item_top_background_selector);
					break;

				case 3:
					convertView.setBackgroundResource(R.drawable.item_middle_background_selector);
					break;

				case 4:
					convertView.setBackgroundResource(R.drawable.item_bottom_background_selector);
					break;


				case 5:
					convertView.setBackgroundResource(R.drawable.list_background_one_leave_app_selector);
					break;
			}
		}

		final Drawable background = convertView.getBackground();
		if (background != null)
		{
			if (selected)
			{
				background.setColorFilter(adapter.selectedColor, PorterDuff.Mode.SRC_ATOP);
			}
			else
			{
				background.clearColorFilter();
			}
		}
	}

	/**
	 * The base answer false makes setUpReadOnlyStatus enable the view whatever the read-only flags
	 * say; subclasses returning true let those flags take effect.
	 */
	protected boolean isInEditMode()
	{
		// overridden by editable controls
		return false;
	}

	public void setDataId(final int id)
	{
		dataId = id;
	}

	public Control withDataId(final int id)
	{
		setDataId(id);
		return this;
	}

	public int getDataId()
	{
		return dataId;
	}

	/**
	 * Clearing valueFromServer makes isChangedSinceLoadedFromServer report true for any non-null
	 * value.
	 */
	public void invalidate()
	{
		valueFromServer = null;
	}

	/**
	 * No-op here; getGguid likewise returns null unless a subclass overrides both.
	 */
	public void setGguid(final Gguid gguid)
	{
	}

	public String getGguid()
	{
		return null;
	}

	public void onDestroy()
	{

	}

	public boolean isReadOnly()
	{
		return readOnly;
	}

	public void setReadOnly(final boolean readOnly)
	{
		this.readOnly = readOnly;
	}

	public void setOnGetFocusCommand(final Command command)
	{
		onGetFocusCommand = command;
	}

	public void setOnLostFocusCommand(final Command command)
	{
		onLostFocusCommand = command;
	}

	/**
	 * Only gaining focus is acted on; the loss is handled when another control gains focus,
	 * through onFocusChange.
	 */
	protected View.OnFocusChangeListener createFocusChangeListener()
	{
		return new View.OnFocusChangeListener()
		{
			@Override
			public void onFocusChange(final View v, final boolean hasFocus)
			{
				if (hasFocus)
				{
					Control.this.onFocusChange();
				}
			}
		};
	}

	/**
	 * Repeated focus events on the same control do nothing. On a switch, focusedControl is updated
	 * first, then the previous control's lost-focus command runs, then this control's snapshot and
	 * get-focus command, so both commands already see the new focusedControl.
	 */
	protected void onFocusChange()
	{
		if (focusedControl != this)
		{
			final Control oldFocusedControl = focusedControl;
			focusedControl = this;

			if (oldFocusedControl != null)
			{
				oldFocusedControl.onLostFocus();
			}

			onGetFocus();
		}
	}

	protected void onGetFocus()
	{
		// capture value just before the getfocus command can modify it.
		this.valueWhenGetFocus = value;
		onGetFocusCommand.execute();
	}

	protected void onLostFocus()
	{
		onLostFocusCommand.execute();
	}

	public boolean isClickable()
	{
		return true;
	}

	/**
	 * Only sets state; the loader appears when finalizeViewCreation next calls setUpLoader.
	 */
	public void switchLoaderOn(final String loaderMessage)
	{
		showLoader = true;
		loaderText = loaderMessage;
	}

	public void switchLoaderOff()
	{
		showLoader = false;
	}

	/**
	 * Only stores the message; subclasses decide whether and how it is shown.
	 */
	public void setError(final String messgae)
	{
		errorMessage = messgae;
	}

	/**
	 * Restores the snapshot from the last focus gain, initValue or setCalculatedValue; the bound
	 * view's text is not touched here.
	 */
	public void resetToLastValue()
	{
		value = valueWhenGetFocus;
	}

	/**
	 * Needs a non-null field and does nothing when precision is 0 or less. Digits before the dot
	 * are precision minus scale, at least 1. E.g. precision 10, scale 2 gives 8 and 2; a currency
	 * field with scale 255 is treated as scale 2, giving 8 and 2 as well.
	 */
	protected void addDecimalFilter(final EditText value)
	{
		if (field.getPrecision() > 0)
		{
			int afterDot = field.getScale();
			int beforeDot = field.getPrecision();

			if (afterDot == 255) // scale 255 encodes floating-point amounts rather than fixed-scale entries
			{
				if (field.getType() != Field.TYPE_CURRENCY)
				{
					addDoubleFilter(value);
					return;
				}
				afterDot = 2;
			}

			beforeDot = beforeDot - afterDot;
			if (beforeDot < 1)
			{
				beforeDot = 1;
			}
			final InputFilter dff = new DecimalDigitsInputFilter(beforeDot, afterDot);

			addFilter(value, dff);

			addNumberFormatter(value);
		}
	}

	protected void addNumberFormatter(final EditText value)
	{
		value.addTextChangedListener(new DecimalFormatterTextWatcher(this, value));
	}

	/**
	 * Precision 255 is replaced by 100 before the split. Normally before = precision minus scale,
	 * at least 1, but scale 255 gives both sides the whole precision. E.g. precision 255, scale
	 * 255 gives 100 and 100; precision 12, scale 4 gives 8 and 4.
	 */
	protected void addDoubleFilter(final EditText value)
	{
		int afterDot = field.getScale();
		int precision = field.getPrecision();

		if (precision == 255)
		{
			precision = 100;
		}

		int beforeDot = precision - afterDot;
		if (beforeDot < 1)
		{
			beforeDot = 1;
		}

		if (afterDot == 255)
		{
			beforeDot = precision;
			afterDot = precision;
		}

		final DecimalDigitsInputFilter dff = new DecimalDigitsInputFilter(beforeDot, afterDot);

		addFilter(value, dff);
		addNumberFormatter(value);
	}

	protected void addNonNegativeFilter(final EditText value)
	{

		final InputFilter filter = new NonNegativeInputFilter();
		addFilter(value, filter);
	}

	/**
	 * Limits entries to decimals from 0 to 100 inclusive through RangeDecimalInputFilter.
	 */
	protected void addPercentFilter(final EditText value)
	{

		final InputFilter filter = new RangeDecimalInputFilter(new BigDecimal(0), new BigDecimal(100));
		addFilter(value, filter);
	}

	/**
	 * Appends rather than replaces, so filters already on the EditText stay ahead of the new one;
	 * each call adds one more filter, even if an equal one is already present.
	 */
	protected void addFilter(final EditText value, final InputFilter filter)
	{
		final InputFilter[] oldFilters = value.getFilters();
		if (oldFilters == null)
		{
			value.setFilters(new InputFilter[] { filter });
		}
		else
		{
			final InputFilter[] newFilters = new InputFilter[oldFilters.length + 1];
			for (int i = 0; i < oldFilters.length; ++i)
			{
				newFilters[i] = oldFilters[i];
			}
			newFilters[oldFilters.length] = filter;
			value.setFilters(newFilters);
		}
	}

	/**
	 * Matches by field name only, and is false when the control has no Field.
	 */
	public boolean hasField(final DatabaseField databaseField)
	{
		return hasField(databaseField.name);
	}

	public boolean hasField(final String fieldName)
	{
		return getField() != null && getField().getFieldName().equals(fieldName);
	}

	public void removeButton()
	{
		setImageButton(INVALID_DRAWABLE_ID, Command.nullCommand);
	}

	/**
	 * Returns an empty string, not null, when there is no Field.
	 */
	public String getFieldName()
	{
		return getField() != null ? getField().getFieldName() : "";
	}

	public Control withWeight(final int weight)
	{
		this.weight = weight;
		return this;
	}

	/**
	 * Orders controls by weight.
	 */
	@Override
	public int compareTo(final Control another)
	{

		// The sign of the difference orders by weight, e.g. 500 against 1000 gives -500, so the
		// lighter control sorts first; this holds while the difference fits in an int.
		return weight - another.weight;
	}

	public void addToControlArray(final ArrayList<Control> controlArray)
	{
		controlArray.add(this);
	}

	public boolean needFrame()
	{
		return true;
	}
}
