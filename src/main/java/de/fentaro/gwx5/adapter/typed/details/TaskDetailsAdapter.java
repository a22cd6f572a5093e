/*
 * Shows and edits a task's detail fields, and keeps the task's working status, completion
 * percentage and working comment consistent with each other. Display and edit builders set
 * per-field defaults for new tasks and record the status, percent and comment controls.
 * changeStatus and notifyAfterStatusBarChanged use those stored controls to sync the slider and
 * show or hide the comment row. The shared flag is_working_comment_needed is set when the status
 * field is built, so the status field must come before the comment field for the comment row to
 * follow the current status.
 */
package de.fentaro.gwx5.adapter.typed.details;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;

import de.fentaro.gwx5.SmartDesignProduct;
import de.fentaro.gwx5.adapter.control.ColleagueControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.DateEditControl;
import de.fentaro.gwx5.adapter.control.ListControl;
import de.fentaro.gwx5.adapter.control.PercentSliderControl;
import de.fentaro.gwx5.adapter.control.TitleValueEditControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.control.UserWithDomainControl;
import de.fentaro.gwx5.adapter.dialog.ListItem;
import de.fentaro.gwx5.core.entity.Gguid;
import de.fentaro.gwx5.field.Field;
import de.fentaro.gwx5.field.FormSchema;
import de.fentaro.gwx5.provider.entity.details.Task;
import de.fentaro.gwx5.util.Utility;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

public class TaskDetailsAdapter extends BaseDetailsAdapter {


	/**
	 * Status list control captured when the status field is built in edit mode; status handling
	 * returns early while it is null.
	 */
	private ListControl statusData;

	/**
	 * Status value before the latest change, used to tell whether the task is leaving status index
	 * 3.
	 */
	private String lastStatus;

	private PercentSliderControl percentData;

	/**
	 * Whether the comment row should be visible; set from the status value and read by both
	 * builders and enableWorkingComment.
	 */
	private boolean is_working_comment_needed;

	/**
	 * Comment control kept even while hidden, so enableWorkingComment can put it back into the
	 * list.
	 */
	private TitleValueEditControl working_comment;
	
	private Context context;

	public TaskDetailsAdapter(Context m_context, FormSchema scheme,
			String selectedId) {
		super(m_context, scheme, selectedId, null);

		this.context = m_context;
	}

	@Override
	public synchronized void setData(Cursor c, ArrayList<TwoRowsControl> headerList) {
		// Cleared before rebuilding so controls from an earlier cursor are not reused; only
		// getListItemInEditMode sets them again.
		percentData = null;
		statusData = null;
		
		super.setData(c, headerList);
	}

	@Override
	public Control getListItemInDisplayMode(int type, ContentValues theData,
			Field field) {

		String value = theData.getAsString("value");
		String name = field.getTitle();

		Control result;

		// Recording the flag here lets the comment field, built later, decide whether to show
		// itself.
		if (field.getFieldName().equals(Task.WORKINGSTATUS.name)) {
			this.is_working_comment_needed = checkIsWorkingCommentNeeded(
					value, field);
		}

		// display comment only if needed
		if (field.getFieldName().equals(Task.WORKINGCOMMENT.name)
				&& !this.is_working_comment_needed) {
			result = null;
		} else {
			result = super.getListItemInDisplayMode(type, theData, field);
		}

		return result;
	}

	@Override
	public Control getListItemInEditMode(int type, ContentValues theData,
			Field field) {

		String name = field.getTitle();
		String value = theData.getAsString("value");
		Control result;
		if (field.getFieldName().equals(Task.TODOOWNER.name)) {

			UserWithDomainControl uwdd = new UserWithDomainControl(type, name,
					value, field);
			result = uwdd;
			if (newMode) {
				uwdd.setValue(getCurrentUser().getUserAsParticipantData()
						.getMaintext(true));
				uwdd.setGguid(new Gguid(getCurrentUser()
						.getUserAsParticipantData().getGguid()));
			}

		}

		else if (field.getFieldName().equals(Task.START_DT.name)) {
			// In new mode the stored timestamp is ignored and the start is preset to the start of
			// today.
			long timestamp = theData.getAsLong("timestamp");
			if (newMode) {
				Calendar c = getStartOfTodayCalendar();

				timestamp = c.getTimeInMillis();
				result = new DateEditControl(type, name, field, 0L);
				((DateEditControl) result).setTimeStamp(timestamp);
			} else {
				result = new DateEditControl(type, name, field, timestamp);
			}

		} else if (field.getFieldName().equals(Task.END_DT.name)) {
			long timestamp = theData.getAsLong("timestamp");
			if ((newMode)) {
				Calendar c = getStartOfTodayCalendar();
				// A new task's end date defaults to one day after the start of today.
				c.add(Calendar.DAY_OF_YEAR, 1);
				timestamp = c.getTimeInMillis();
				result = new DateEditControl(type, name, field, 0L);
				((DateEditControl) result).setTimeStamp(timestamp);
			} else {
				result = new DateEditControl(type, name, field, timestamp);
			}

		} else if (field.getFieldName().equals(Task.PERSONINCHARGE.name)
				|| field.getFieldName().equals(Task.ATTORNEYINFACT.name)) {
			result = new ColleagueControl(type, name, value, field);
			// Only the person in charge is prefilled for new tasks; the attorney-in-fact field
			// stays as loaded.
			if (field.getFieldName().equals(Task.PERSONINCHARGE.name)
					&& newMode) {
				result.setValue(controller.getUserProfile().getDisplayName());
			}

		} else {

			result = super.getListItemInEditMode(type, theData, field);

			if (field.getFieldName().equals(Task.WORKINGCOMMENT.name)
					&& field.isNormalField()) {
				// The control is kept even when hidden; returning null only leaves it out of the
				// visible list.
				this.working_comment = (TitleValueEditControl) result;
				// if the comment ist disabled, null it, so that it does not
				// show up
				if (!this.is_working_comment_needed) {
					result = null;
				}
			} else if (field.getFieldName().equals(
					Task.WORKINGPERCENT.name)
					&& field.isNormalField()) {
				percentData = (PercentSliderControl) result;
			}

		}

		/**
		 * This is just a hook to do things AFTER the status dialog has been
		 * built.
		 */
		if ((field.getFieldName().equals(Task.WORKINGSTATUS.name)
                && field.isNormalField())) {
        	
            statusData = (ListControl) result;
        	lastStatus = result.getValue();
            
            // Recomputed from the stored value, which can differ from the value shown after
            // changes made earlier in this session.
            is_working_comment_needed = checkIsWorkingCommentNeeded(value, field);
        }


		return result;
	}

	/**
	 * Inserts the comment right after the status control and clears its text, or removes it, then
	 * refreshes the list; nothing happens if the state is already b.
	 */
	public void enableWorkingComment(boolean b) {
		if (is_working_comment_needed != b) {
			is_working_comment_needed = b;
			if (!b && this.working_comment != null) {
				this.controls.remove(working_comment);
				notifyDataSetChanged();
			}
			if (b && this.working_comment != null && statusData != null) {
				working_comment.setValue(""); // remove obsolete value
				controls.add(controls.indexOf(statusData) + 1, working_comment);
				// Item types are recalculated after insertion because the positions of every
				// control below the status have shifted.
				ControlBlock b1 = new ControlBlock(controls);
				b1.calculateItemTypes();
				notifyDataSetChanged();
			}
		}
	}

	@Override
	public void controlChanged(Control dd, Bundle bundle) {
		
		// Status changes are handled here only and never reach the base handling.
		if(dd.hasField(Task.WORKINGSTATUS)) {
			changeStatus(bundle.getString("value"));
			return;
		}
		
		super.controlChanged(dd, bundle);

	}

	/**
	 * Do post processing when status is changed. This includes display/hide of
	 * the comment box and resetting the new percentage value.
	 * 
	 * @param newStatus
	 *            the new (unparsed) status
	 */
	public void changeStatus(String newStatus) {
		// Maps the new status's index to a percent value and to whether the comment is shown, then
		// stores the status for the next comparison.
		if (SmartDesignProduct.HAS_WORKINGSTATUS) {

		
			String p = null;
			boolean ingest_comment;
			
			if(statusData==null) return;
			if(lastStatus== null) return;
			
			if(Utility.isEmpty(newStatus)) return;
			
			String oldP = this.percentData.getValue();

			boolean wasDeferred = (getStatusIndex(this.lastStatus)==3);
			
			int status = getStatusIndex(newStatus);
			switch (status) {
			case 0:
				p = "0";ingest_comment = false; break;
			case 1:
				// Leaving status index 3 for index 1 keeps the old percent but clamps its ends,
				// for example 100 becomes 90 and 0 becomes 10, while 40 stays 40.
				if(wasDeferred) {
					if("100".equals(oldP)) {
						p = "90";
					}else if ("0".equals(oldP)) {
						p = "10";						
					} else {
						p=oldP;
					}
				} else {
						p = "10"; 
				} ingest_comment = false; 
				break;
			case 2:
				p = "100";ingest_comment = false;break;
			case 3: 
				// Index 3 shows the comment and leaves the percent unchanged; an unknown status
				// (-1) also leaves the percent as it is.
				p = null; ingest_comment = true;	 break;
			default: 
				p = null;ingest_comment = false; break;
			}

			/**
			 * here we store the last status info.
			 */
			this.lastStatus = newStatus;
			this.enableWorkingComment(ingest_comment);
			this.refreshPercentValue(p);
		}
	}


	/**
	 * Change the percentage value. Does not touch anything if parameter is null.
	 * @param p new percentage
	 */
	private void refreshPercentValue(String p) {
		
		if(p!=null) {
			this.percentData.setValue(p);
		}
	}

	/**
	 * Returns the index of a given status in the list of possible values.
	 * @param newStatus
	 * @return index of status or -1
	 */
	private int getStatusIndex(String newStatus) {
		
		int result = -1;
		// Matches by value, not by display text, and returns the first matching position.
		Field f = this.statusData.getField();
		List<ListItem> values = f.getPossibleValues();
		if(values!=null) {
			for(ListItem e:values) {
				if(newStatus.equals(e.getValue())) {
					result = values.indexOf(e);
					break;
				}
			}
		}
		
		return result;
	}
	

	/**
	 * Derives the status from the current percentage and updates the status
	 * and the comment box accordingly.
	 */
	@Override
	public void notifyAfterStatusBarChanged() {
		if (SmartDesignProduct.HAS_WORKINGSTATUS) {
		
			// Skipped while the comment is shown, so moving the slider does not override a status
			// that requires a comment.
			if (percentData != null && percentData.getValue() != null
					&& this.statusData != null
					&& this.statusData.getField() != null
					&& this.statusData.getField().getFieldName() != null
					&& !this.is_working_comment_needed) {
				String p = percentData.getValue();
				String statusText = Utility.getTaskStatusFromPercent(p,
						mContext, this.statusData);
				this.statusData.setValue(statusText);
	
				this.enableWorkingComment(checkIsWorkingCommentNeeded(
						statusText, this.statusData.getField()));
			}
		}

	}

	@Override
	public void putDataToContentValues(Control d, ContentValues cv,
			boolean modeChanged) {
		if (this.needCorrectDatesBEforeSave(d)) {
			// UTC Date correction for date fields
			DateEditControl dedd = (DateEditControl) d;
			// Adds the device time zone's offset at that instant, so in a zone one hour ahead of
			// UTC, 3,600,000 ms are added.
			dedd.setTimeStamp(dedd.getTimeStamp()
					+ (TimeZone.getDefault().getOffset(dedd.getTimeStamp())));
			super.putDataToContentValues(d, cv, modeChanged);
		} else {
			super.putDataToContentValues(d, cv, modeChanged);
		}

	}

	/**
	 * 
	 * @param d
	 *            Data container
	 * @return whether this field needs date correction before being stored;
	 *         currently always false.
	 */
	private boolean needCorrectDatesBEforeSave(Control d) {
		boolean result = false;
		
		
		if (d.getField() != null) {
			d.getField().getFieldName();
		}
		
		return result;
	}
}
