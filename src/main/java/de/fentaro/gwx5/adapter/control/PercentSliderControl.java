/*
 * Shows an integer percentage as text such as "42 %" and, in edit mode, a SeekBar to change it.
 * The constructor turns a null or empty value into "0". convertView parses the value into
 * progress, then sets up the seek bar, title, value text and container padding. Dragging writes
 * each new position back as the value and updates the text and its color in place. Releasing the
 * bar notifies the adapter, and seekbarHolder records the bar while it is bound.
 */
package de.fentaro.gwx5.adapter.control;

import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.util.Utility;

/**
 * Control representing values as percentages on a slider.
 * 
 */
public class PercentSliderControl extends Control {
	/**
	 * Cached copy of the value, parsed in calcProgress on each bind. getDisplayValue formats this
	 * field, not its argument.
	 */
	protected int progress;
	private boolean editMode = false;
	protected boolean colored = true;
	protected Holder<SeekBar> seekbarHolder = new Holder<SeekBar>();
	protected SeekBar.OnSeekBarChangeListener seekBarChangeListener;

	/**
	 * Constructor.
	 * 
	 * @param type item type
	 * @param title title; may be null
	 * @param value value
	 * @param field configuration
	 * @param editMode edit mode
	 */
	public PercentSliderControl(int type, String title, String value, Field field,
			boolean editMode) {
		super(22);
		this.itemType = type;
		this.title = title;
		this.editMode = editMode;
		// Null or empty becomes "0" so the later parseInt does not fail on it.
		if (value == null || value.equals("")) {
			value = "0";
		}
		this.setField(field);
		initValue(value);

		seekBarChangeListener = new PercentSliderOnSeekBarChangeListener();
	}

	@Override
	public void convertView(View rowView) {
		calcProgress();
		setUpSeekBar(rowView);
		setUpTitleText(rowView);
		setUpValueText(rowView);
		setUpValueTextContainer(rowView);
	}
	
	/**
	 * calculates the progress (percentage).
	 */
	protected void calcProgress() {
		// Throws NumberFormatException for a value that is not a plain integer, such as "12.5".
		progress = Integer.parseInt(getValue());
	}

	/**
	 * sets up the seek bar.
	 * @param rowView view to set up
	 */
	protected void setUpSeekBar(View rowView) {
		SeekBar seekBar = (SeekBar) rowView.findViewById(R.id.valuecontrol);
		// The listener is attached before setProgress, so a position change there can reach
		// onProgressChanged, which writes the same value back.
		seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
		// Outside edit mode the bar is hidden, leaving only the read-only text.
		seekBar.setVisibility(editMode ? View.VISIBLE : View.GONE);
		seekBar.setProgress(progress);
		// Records the bound bar; detachView unsets it for the row being released.
		seekbarHolder.set(seekBar);
	}
	
	/**
	 * sets up the title text.
	 * @param rowView view to set up
	 */
	protected void setUpTitleText(View rowView) {
		TextView title = (TextView) rowView.findViewById(R.id.title);
		if(!Utility.isEmpty(getTitle()) && getField().getType() != Field.TYPE_TEXTAREA) {
			title.setVisibility(View.VISIBLE);
			title.setText(getTitle());
		}
		else {
			title.setVisibility(View.GONE);
		}

		if(is_phone)
			title.setTextSize(TypedValue.COMPLEX_UNIT_DIP,13);
	}
	
	/**
	 * sets up the value text.
	 * @param rowView view to set up
	 */
	protected void setUpValueText(View rowView) {
		TextView valueField = (TextView) rowView.findViewById(this.getValueViewId());
		valueField.setVisibility(View.VISIBLE);
		valueField.setText(this.getDisplayValue());

		adapter.clearLinkify(valueField);
		
		// Shows the base class error message on the value view; a null message shows no error.
		valueField.setError(errorMessage);

		if (colored) {
			// colored defaults to true, so the text is tinted by progress unless a subclass turns
			// it off.
			Utility.setProgressColor(valueField, progress);
		}

		if(is_phone)
			valueField.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
	}	
	
	/**
	 * @return id of the value view
	 */
	protected int getValueViewId() {
		return R.id.value;
	}
	
	@Override
	protected String getDisplayValue(String value) {
		// Ignores the argument and formats the cached progress, so 42 becomes "42 %".
		return formatValue(progress);
	}
	
	private String formatValue(int progressValue) {
		return progressValue + " %";
	}
	
	/**
	 * sets up the value text container that holds either a SeekBar or a TextView.
	 * @param rowView view to set up
	 */	
	protected void setUpValueTextContainer(View rowView) {
		LinearLayout valueTextContainer = (LinearLayout) rowView.findViewById(R.id.value_container);

		// Same padding rule as the title check: 10 dp vertical, and horizontal 30 dp with a
		// visible title or 10 dp without one. It applies only on phones.
		if (is_phone) {		
			int paddingY = (int) (10 * context.getResources().getDisplayMetrics().density);
			int paddingX;
			if (!Utility.isEmpty(getTitle()) && getField().getType() != Field.TYPE_TEXTAREA) {
				paddingX = (int) (30 * context.getResources().getDisplayMetrics().density);
			} else {
				paddingX = paddingY;
			}
			
			valueTextContainer.setPadding(paddingX, paddingY, paddingX, paddingY);
		}
	}

	@Override
	protected boolean isInEditMode() {
		return editMode;
	}
	
	@Override
	protected void showLoader(View loaderView) {
		// Hides the value container and shows the progress bar and loader text; hideLoader
		// reverses this.
		loaderView.findViewById(R.id.value_container).setVisibility(View.GONE);
		
		loaderView.findViewById(R.id.loaderProgressBar).setVisibility(View.VISIBLE);
		TextView loaderTextView = (TextView) loaderView.findViewById(R.id.loaderText);
		loaderTextView.setText(loaderText);
		loaderTextView.setVisibility(View.VISIBLE);
	}
	
	@Override
	protected void hideLoader(View loaderView) {
		loaderView.findViewById(R.id.value_container).setVisibility(View.VISIBLE);
		
		loaderView.findViewById(R.id.loaderProgressBar).setVisibility(View.GONE);
		loaderView.findViewById(R.id.loaderText).setVisibility(View.GONE);
	}
	
	@Override
	public void detachView(View rowView) {
		SeekBar seekBar = (SeekBar) rowView.findViewById(R.id.valuecontrol);
		seekbarHolder.unset(seekBar);
	}
	
	/**
	 * Handles changes in the seek bar.
	 * 
	 */
	protected class PercentSliderOnSeekBarChangeListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
			// Adapter-wide notifications happen only on release; during a drag only this row's
			// text is updated.
			adapter.notifyAfterStatusBarChanged();
			adapter.notifyDataSetChanged(); 
		}
		
		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
			onFocusChange();
		}
		
		@Override
		public void onProgressChanged(SeekBar seekBar, int value, boolean fromUser) {
			// Every change is stored as a decimal string, user-made or not, so position 75 becomes
			// "75".
			setValue("" + value);
			
			// The value TextView is looked up in the seek bar's parent LinearLayout.
			LinearLayout seekBarContainer = (LinearLayout) seekBar.getParent();
			TextView progressView = ((TextView) seekBarContainer.findViewById(R.id.value));
			progressView.setVisibility(View.VISIBLE);
			
			Utility.setProgressColor(progressView, value);
			progressView.setText(formatValue(value));
		}
	}
}
