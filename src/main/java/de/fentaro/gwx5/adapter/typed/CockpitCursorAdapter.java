/*
 * Builds a flat list of titled groups from one cursor that mixes several record kinds, told apart
 * by the Cockpit.TYPE column (0 to 6). setData walks the cursor once. Each run of consecutive rows
 * with the same type gets one TitleControl, followed by one TwoRowsControl per row, whose heading,
 * subtext and icon are chosen by that type. Contact rows take their icon from a thumbnail cache
 * through getContactImageDrawable and fall back to a resource icon. Every path through setData
 * ends in notifyDataSetChanged, including the null, closed and stale cursor paths, which leave the
 * list empty.
 */
package de.fentaro.gwx5.adapter.typed;

import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import de.fentaro.gwx5.Configuration;
import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.control.TwoRowsControl;
import de.fentaro.gwx5.adapter.typed.details.ControlBlock;
import de.fentaro.gwx5.cache.ThumbnailLoader;
import de.fentaro.gwx5.provider.entity.Cockpit;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.provider.entity.details.Contact;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.Date;
import java.util.List;

public class CockpitCursorAdapter extends TypedAdapter
{
	private Context context;
	/**
	 * Used here only to look up already cached contact bitmaps by GGUID; nothing in this class
	 * asks it to load a missing image.
	 */
	private ThumbnailLoader contactImageLoader;
    	
	public CockpitCursorAdapter(Context context, String selectedGGUID) {
		super(context, selectedGGUID);
		this.context = context;
		contactImageLoader = new ThumbnailLoader(this.context);
	}
	
	/**
	 * Generates list items from Cursor for consumption by a ListView.
	 * @param cursor The cursor.
	 */
	@Override
    public void setData(final Cursor cursor)
	{
		XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW,"");
        if(cursor != null && !cursor.isClosed())
		{
            try{
                this.controls.clear();            
                ControlBlock controlBlock = new ControlBlock(controls);
                int dataCount = cursor.getCount();
                
                //only continue if the cursor contains data
                if(cursor.moveToFirst() && dataCount > 0){
                    boolean hasElement = true;
                    // One pass per group. Example with types 0,0,2: the first pass adds the
                    // appointments title and two rows, then stops at the third row without moving
                    // past it. The second pass starts on that row, so its type becomes the new
                    // startRefType. Rows of the same type are grouped only while they are
                    // adjacent, so an order of 0,2,0 produces two appointment titles.
                    while(hasElement){
                        int startRefType = CursorUtility.getInt(cursor, Cockpit.TYPE.name);
                        
                        // A type outside 0 to 6 leaves titleRes at 0, so its group gets a
                        // TitleControl with null text.
                        int titleRes = 0;
                        switch(startRefType){
                        case 0: titleRes = R.string.appointments;    //Termine
                        break;
                        case 1: titleRes = R.string.holidays;    //Feiertage
                        break;    
                        case 2: titleRes = R.string.linked_contacts;    //Kontakte
                        break;    
                        case 3: titleRes = R.string.tasks;    //Tasks
                        break;    
                        case 4: titleRes = R.string.jobs;    //Jobs
                        break;    
                        case 5: titleRes = R.string.opportunities;    //Chancen
                        break;    
                        case 6: titleRes = R.string.phonecalls;    //Telefongespräche
                        break;
                    
                        default: 
                        }
                        // This local only shadows the field; it is the same list object, so adds
                        // through either name land in this.controls.
                        List<Control> controls = this.controls;
                        controls.add(new TitleControl(titleRes > 0 
                                ? mContext.getString(titleRes) 
                                        : null));
                        int index = 0;
                        
                        do{
                            // The type is read again on every row because the loop must stop on
                            // the first row of the next group. Breaking here leaves the cursor on
                            // that row so the outer loop can start from it.
                            int type = CursorUtility.getInt(cursor, Cockpit.TYPE.name);
                            
                            // Restart on new / other list
                            if (type != startRefType)
                                break;
                            
                            Drawable icon = null;
                            String priority = null;
                            // The priority is read only for tasks, and only to choose the task
                            // icon below.
                            if (type == 3) {
                                priority = CursorUtility.getString(cursor, Cockpit.PRIORITY.name);
                            }
                            String heading = CursorUtility.getString(cursor, Appointment.KEYWORD.name);
                            
                            if (Utility.isEmpty(heading)) {
                                // Fallback heading by type; an unknown type leaves the heading
                                // null.
                                int hRes = 0;
                                switch(type){
                                case 0: hRes = R.string.unknown_appointment;    //Termine
                                break;
                                case 1: hRes = R.string.unknown_holiday;    //Feiertage
                                break;    
                                case 2: hRes = R.string.unknown_contact;    //Kontakte
                                break;    
                                case 3: hRes = R.string.unknown_task;    //Tasks
                                break;    
                                case 4: hRes = R.string.unknown_job;    //Jobs
                                break;    
                                case 5: hRes = R.string.unknown_opportunity;    //Chancen
                                break;    
                                case 6: hRes = R.string.unknown_phonecall;    //Telefongespräche
                                break;
                            
                                default: 
                                }
                                
                                heading = (hRes > 0)
                                        ? mContext.getString(hRes)
                                                : null;
                            }
                            
                            String gguid = CursorUtility.getString(cursor, Cockpit.GGUID.name);
                            String subtext;

                            //Subtext
                            if( type != 2 && type != 3 && type != 4 && type != 5 && type != 6 ){
                                Date startDate = getDate(cursor, Appointment.START_DT.name);
                                Date endDate = getDate(cursor, Appointment.END_DT.name);

                                String wholeDayString = CursorUtility.getString(cursor, Appointment.WHOLEDAY.name);

                                boolean wholeDay = false;

                                if (wholeDayString != null && wholeDayString.equalsIgnoreCase("true")) {
                                    wholeDay = true;
                                }

                                // Used only for the debug log. Integer division truncates, so
                                // 09:00 to 11:30 (9,000,000 ms) logs 2 hours.
                                long hours = (endDate.getTime() - startDate.getTime()) / 1000 / 60 / 60;
                                XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW,"name: " + heading + " hours:" + hours);

                                // Whole-day entries show the localized all-day text instead of a
                                // time range; any WHOLEDAY value other than "true" (any case)
                                // counts as not whole-day.
                                if (wholeDay) {
                                    subtext = mContext.getResources().getString(R.string.all_day);
                                } else {
                                    subtext = XRMDateFormatter.formatDateIntervall(context, startDate, endDate);
                                }
                            }else{
                                subtext = CursorUtility.getString(cursor, Cockpit.SUBTITLE.name);
                            }
                            
                            //Icon
                            switch(type)
                            {
                                case 0:
                                    {
                                        // The start date is read again because the earlier
                                        // startDate is scoped to the subtext block. The braces
                                        // give this case its own ib, which would otherwise clash
                                        // with the ib declared under case 3 in the shared switch
                                        // scope.
                                        Date startDate = getDate(cursor, Appointment.START_DT.name);
                                    // appointment icon depends on the start time
                                    IconBuilder ib = new IconBuilder(context.getResources());
									icon = ib.buildAppointmentIcon(startDate.getTime()); 
                                    }
                                    break;
                                case 1:
                                    // The normal holiday icon is used only when the status is
                                    // exactly "2"; a null status selects the other icon. The
                                    // formatted status is then appended to the heading, which is
                                    // already non-null thanks to the fallback above.
                                    String castWPermissionStatus = CursorUtility.getString(cursor,
                                            Cockpit.CASTWPERMISSIONSTATUS.name);
                                    boolean hasNormalIcon = "2".equals(castWPermissionStatus);
                            
                                    icon = Cockpit.getHolidayImageDrawable(context, hasNormalIcon);
                                    
                                    heading += Utility.formatCastWPermissionStatus(castWPermissionStatus,
                                            false);
                                    break;
                                case 2:
                                    // The cursor is still on the current row here, which
                                    // getContactImageDrawable requires.
                                    icon = getContactImageDrawable(cursor, context);
                                    break;
                                case 3:
                                	IconBuilder ib = new IconBuilder(context.getResources());
                                	icon = ib.buildTaskIcon(priority);
                                    break;
                                case 4:
                                    // Unknown types match no case and keep a null icon.
                                    icon = context.getResources().getDrawable(R.drawable.objtype_job);    //Job-Icon
                                    break;
                                case 5:
                                    icon = context.getResources().getDrawable(R.drawable.objtype_opportunity);    //Opportunity-Icon
                                    break;
                                case 6:
                                    icon = context.getResources().getDrawable(R.drawable.objtype_phonecall);    //Phonecall-Icon
                                    break;                                
                            }
                            this.controls.add(new TwoRowsControl(icon, 
                                    heading,
                                    subtext,
                                    gguid,
                                    type,
                                    true,
                                    0));
                            
                            XrmLogger.logger().d(Configuration.LOGGING_ADAPTERS_DATA_FLOW,"index:" + index);
                            index++;
                        }while(cursor.moveToNext());
                        // A pass stops the outer loop once the cursor has run past the last row. A
                        // pass that took no row would otherwise repeat forever at the same
                        // position.
                        if(cursor.isAfterLast() || index == 0){
                            hasElement = false;
                        }
                    }
                }
                // Item types are computed once, over the whole list, after all groups are in
                // place.
                controlBlock.calculateItemTypes();
                notifyDataSetChanged();
            }
            catch(StaleDataException e)
            {
            	// A StaleDataException means the cursor became unusable during the walk. The
            	// half-built list is discarded rather than shown.
            	XrmLogger.logger().e("",e);
                this.controls.clear();
                notifyDataSetChanged();
            }
		}
		else
		{
			this.controls.clear();
			notifyDataSetChanged();
		}
	}
	
	
	
	/**
	 * Get the contact image drawable from the bitmap cache if available otherwise from the resources.
	 * Cursor needs to be positioned on the contact row before calling this to get the correct contact bitmap!
	 * 
	 * @param cursor current cursor, positioned on the contact row
	 * @param context current context
	 * @return Drawable for the cached bitmap, otherwise R.drawable.objtype_address_company if company or
	 *         R.drawable.objtype_address
	 */
	protected Drawable getContactImageDrawable(Cursor cursor, Context context) {
		Drawable icon;
		// The GGUID comes from the current row, so the cursor position picks which cached bitmap
		// is looked up.
		String gguid = CursorUtility.getString(cursor, Contact.GGUID.name);
		//Try to get the bitmap from cache
		Bitmap bm = contactImageLoader.getCachedImage(gguid);
		//If its available, show it. Otherwise show default icon
		if (bm == null) {
			// On a cache miss, IS_COMPANY equal to 1 selects the company icon; any other value
			// selects the plain address icon.
			icon = context.getResources().getDrawable((CursorUtility.getInt(cursor, Cockpit.IS_COMPANY.name) == 1) ? R.drawable.objtype_address_company
					: R.drawable.objtype_address);
		} else {
			icon = new BitmapDrawable(context.getResources(), bm);
		}
		return icon;
	}
	
	/**
	 * Gets the holiday drawable (normal or not approved) depending on the given boolean.
	 * 
	 * @param context
	 * @param hasNormalIcon
	 *            if true, return normal icon, otherwise return the icon for not approved holidays
	 * @return current icon depending on the given boolean
	 */
	protected Drawable getHolidayImageDrawable(Context context, boolean hasNormalIcon) {
		// true maps to objtype_holiday and false to objtype_not_approved_holiday; a new drawable
		// is fetched from the resources on each call.
		int imgResId = (hasNormalIcon) ? R.drawable.objtype_holiday : R.drawable.objtype_not_approved_holiday;
		return context.getResources().getDrawable(imgResId);
	}
	
}
