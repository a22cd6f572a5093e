/*
 * Edits a percentage that may have decimals through an EditText and a SeekBar kept in sync.
 * Keyboard input goes through a TextWatcher that stores the value and moves every held seek bar to
 * its rounded value; dragging the bar hides the EditText, shows a plain text view, and stores the
 * whole-number progress. The flags editWithKeyBoard and useSeekBar stop each path from feeding
 * back into the other.
 */
package de.fentaro.gwx5.adapter.control;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.util.Graphics;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.log.XrmLogger;

public class DoublePercentSliderControl extends PercentSliderControl {

	private boolean editWithKeyBoard = false;
	private boolean useSeekBar = false;

	public DoublePercentSliderControl(int itemType, String title, String value,
			Field field, boolean editMode) {
		super(itemType, title, value, field, editMode);
		dataType = 31;
		// The subclassed listener swaps the EditText for the plain text view while dragging.
		seekBarChangeListener = new DoublePercentSliderOnSeekBarChangeListener();
		colored = false;
	}
	
	@Override
	public void convertView(View convertView) {
		super.convertView(convertView);
		setUpPercentMark(convertView);
	}
	
	@Override
	protected void calcProgress() {
		// The bar position is the value rounded to the nearest integer, for example "42.6" gives
		// 43.
		progress = getSafeIntegerValue();
	}
	
	@Override
	protected int getValueViewId() {
		return R.id.edit_value;
	}
	
	private void setUpPercentMark(View convertView) {
		TextView percentMark = (TextView) convertView.findViewById(R.id.percent);
		percentMark.setVisibility(View.VISIBLE);
		if (is_phone) {
			percentMark.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		}
	}
	
	@Override
	protected void setUpValueText(View convertView) {
		EditText valueText = (EditText) convertView.findViewById(getValueViewId());
		// The watcher is kept in the view tag so a recycled EditText loses the watcher of its
		// earlier binding first; otherwise each rebinding would add another watcher firing on
		// every keystroke.
		TextWatcher oldWatcher = (TextWatcher) valueText.getTag(R.id.edit_value);
		if (oldWatcher != null) {
			valueText.removeTextChangedListener(oldWatcher);
		}
		super.setUpValueText(convertView);
		
		// setInputType installs text handling, then setRawInputType changes only the reported type
		// so a numeric keyboard with sign and decimal keys is requested.
		valueText.setInputType(InputType.TYPE_CLASS_TEXT);
		valueText.setRawInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED
				| InputType.TYPE_NUMBER_FLAG_DECIMAL);
		addDecimalFilter(valueText);
		TextWatcher progressBarChanger = createProgressBarChanger();
		valueText.addTextChangedListener(progressBarChanger);
		valueText.setTag(R.id.edit_value, progressBarChanger);
		valueText.setOnFocusChangeListener(createFocusChangeListener());
		if (getField().isNonNegative()) {
			addNonNegativeFilter(valueText);
		}
		
		TextView seekBarText = (TextView) convertView.findViewById(R.id.value);
		seekBarText.setGravity(Gravity.LEFT);
		LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) seekBarText.getLayoutParams();
		// The text view shown during dragging gets a fixed width of 90dp, converted to pixels.
		layoutParams.width = (int) Graphics.convertDpToPixel(90);
		seekBarText.setLayoutParams(layoutParams);
		
		if(is_phone) {
			seekBarText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16f);
		}
	}
	
	private TextWatcher createProgressBarChanger() {
		/* should change position of progress bar */
		return new TextWatcher() {
			public void onTextChanged(CharSequence s,int start, int before, int count) {
			}

			public void beforeTextChanged(CharSequence s, int start,int count, int after) {
			}

			public void afterTextChanged(Editable s) {
				// Ignored while the bar is dragged, since onProgressChanged writes the value then.
				// editWithKeyBoard stays true while the bar is moved, so typing 12.7 stores 12.7
				// and sets the bar to 13 without the bar overwriting the value with 13.
				if(!useSeekBar) {
					editWithKeyBoard = true;
					String discount = s.toString();
					// Cleared text is stored as "0".
					if (discount.equals("")) {
						setValue("0");
					} else {
						setValue(Utility.deformatUncompletedDecimal(discount));
					}
					progress = getProgressValue();
					seekbarHolder.execute(new ParametrizedCommand<SeekBar>() {
						protected void execute(SeekBar control) {
							control.setProgress(progress);
						}
					});
					editWithKeyBoard = false;
				}
			}
		};
	}
	
	@Override
	protected String getDisplayValue(String value) {
		return formatProgress(value);
	}

	private String formatProgress(String value) {
		try {
			// Formats with two decimal places; if the value cannot be parsed it is logged and
			// returned unchanged.
			value = Utility.formatFloatingpointNumber(value,
					2, Integer.MAX_VALUE);
		} catch (NumberFormatException e) {
			XrmLogger.logger().w("NumberFormatException "+e.getMessage());
		}
		
		return value;
	}

	private int getProgressValue() {
		return getSafeIntegerValue();
	}

	private int getSafeIntegerValue() {
		int result;

		try {
			// An unparsable value yields 0; Math.round returns a long, cast back to int.
			result = (int) Math.round(Double.parseDouble(getValue()));
		} catch (NumberFormatException e) {
			XrmLogger.logger().w("NumberFormatException "+e.getMessage());
			result = 0;
		}

		return result;
	}
	
	@Override
	protected void onLostFocus() {
		// Refreshing the list on focus loss redraws the rows with the formatted value.
		adapter.notifyDataSetChanged();
		super.onLostFocus();
	}
	
	protected class DoublePercentSliderOnSeekBarChangeListener extends PercentSliderOnSeekBarChangeListener { 
		
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			super.onStopTrackingTouch(seekBar);
			getEditTextViewFromSeekBar(seekBar).setVisibility(View.VISIBLE);
			getFakeTextViewFromSeekBar(seekBar).setVisibility(View.GONE);
			useSeekBar = false;
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			super.onStartTrackingTouch(seekBar);
			// The bar's grandparent is cast to ListView; clearing its focus ends any keyboard
			// editing before the drag.
			Utility.clearFocus((ListView) seekBar.getParent().getParent());
			getEditTextViewFromSeekBar(seekBar).setVisibility(View.GONE);
			getFakeTextViewFromSeekBar(seekBar).setVisibility(View.VISIBLE);
			useSeekBar = true;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			// Only drags change the value; bar moves caused by typing are skipped.
			if (!editWithKeyBoard && useSeekBar) {
				setValue(""+progress);
				TextView progressText = getFakeTextViewFromSeekBar(seekBar);
				progressText.setText(formatProgress(""+progress));
			}
		}
		
		private TextView getEditTextViewFromSeekBar(SeekBar seekBar) {
			// Both text views are found in the seek bar's parent layout.
			return (TextView) ((LinearLayout) seekBar.getParent()).findViewById(R.id.edit_value);
		}
		
		private TextView getFakeTextViewFromSeekBar(SeekBar seekBar) {
			return (TextView) ((LinearLayout) seekBar.getParent()).findViewById(R.id.value);
		}
		
	}
	
}
