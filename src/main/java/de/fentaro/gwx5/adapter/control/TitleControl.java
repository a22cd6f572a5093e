/*
 * Section title row that, in edit mode for the normal NOTES2 field, also shows a button that
 * prepends a timestamp header to the linked text control. connectControlToTitleControl must be
 * called before the button is used, because insertTimestamp reads and writes that control's value
 * and edit text. After writing, it refreshes the adapter and then, on the edit text's message
 * queue, focuses it, shows the keyboard and puts the cursor at the end of the header.
 */
package de.fentaro.gwx5.adapter.control;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.command.Command;
import de.fentaro.gwx5.command.ParametrizedCommand;
import de.fentaro.gwx5.provider.ProviderEntity;
import de.fentaro.gwx5.widget.ExtendedEditText;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TitleControl extends Control {
	TitleValueEditControl connectedControl = null;
	
	public TitleControl(String title) {
		super(1);
		this.title = title;
	}

	@Override
	public void convertView(View view) {
		// The button is registered before setUpButton runs so that the button view picks it up.
		if (needInsertTimestampButton())
			setImageButton(R.drawable.ic_timestamp, createInsertTimestampCommand());
		setUpTitle(view);
		setUpButton(view);
	}

	private boolean needInsertTimestampButton() {
		// The null checks come first so that a field with no name gives false instead of failing.
		return getField() != null
			&& getField().getFieldName() != null
			&& getField().getFieldName().equalsIgnoreCase(ProviderEntity.NOTES2.name)
			&& getField().isNormalField()
			&& adapter.isEditMode();
	}
	

	private void setUpTitle(View view) {
		TextView tvTitle = (TextView) view.findViewById(R.id.title);
		if (is_phone) {
			tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
		}
		tvTitle.setText(getTitle());
	}

	private Command createInsertTimestampCommand() {
		return new Command() {
			@Override
			public void execute() {
				insertTimestamp();				
			}
		};
	}
	
	private void insertTimestamp() {
		if (getField().getFieldName().equalsIgnoreCase(ProviderEntity.NOTES2.name) && getField().isNormalField()) {
			
			final int curPos;
			DateFormat df = new SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.getDefault());
	    	df.setTimeZone(TimeZone.getDefault());
	    	final String currentTimeAndDate = df.format(new Date());
	    	
	    	String oldvalue = connectedControl.getDisplayValue();
	    	final StringBuilder builder = new StringBuilder();

	    	// With a user present, the header reads "----- ", the date, " (", the user name, ")
	    	// -----", then two line breaks. The date uses the pattern dd.MM.yyyy HH:mm in the
	    	// device time zone.
	    	builder.append("----- ");
	    	builder.append(currentTimeAndDate);
	    	if (adapter.getCurrentUser() != null) {
		    	builder.append(" (");
		    	builder.append(adapter.getCurrentUser().getUserName());
		    	builder.append(")");
			}
	    	builder.append(" -----");
	    	builder.append("\n\n");
	    	// curPos marks the end of the header, just before the old text.
	    	curPos = builder.length();
	    	if (oldvalue != null) {
	    		builder.append(oldvalue);
	    	}
		
	    	// The value is stored on the control and also pushed into the edit text, so both agree
	    	// before the adapter redraws.
	    	connectedControl.setValue(builder.toString());
	    	connectedControl.editText.execute(new ParametrizedCommand<ExtendedEditText>() {
	    		
				@Override
				protected void execute(final ExtendedEditText parameter) {
					parameter.setText(builder.toString());
				}
			});
			adapter.notifyDataSetChanged();
			connectedControl.editText.execute(new ParametrizedCommand<ExtendedEditText>() {
				
				@Override
				protected void execute(final ExtendedEditText parameter) {
					// Posting delays focus and the keyboard until the view has handled the pending
					// redraw.
					parameter.post(new Runnable() {
						@Override
						public void run() {
							// Below API level 11 the keyboard is hidden instead of shown.
							if (Build.VERSION.SDK_INT < 11) {
								((InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(parameter.getWindowToken(), 0);
							} else {
								parameter.requestFocus();
								((InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(parameter, 0);
				
								// The cursor goes to curPos minus 1, between the two trailing line
								// breaks, so typing continues on the blank line under the header.
								// The length check keeps the position inside the text.
								if (parameter.getText().length() != 0 && parameter.getText().length() > curPos -1) {
									parameter.setSelection(curPos - 1);
								}
							}
						}
					});
				}
			});
		}
	}
	
	public void connectControlToTitleControl(TitleValueEditControl con) {
		connectedControl = con;
	}

	@Override
	public boolean needFrame() {
		return false;
	}

	@Override
	public void detachView(View detachedView) {
	}
	
}
