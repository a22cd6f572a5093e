/*
 * Keeps per-table cache state keyed by table ID, and only the appointments table, ID 0, has a
 * case. initCache works out a date window for appointments, and isCacheInitialized reads a
 * per-table flag.
 */
package de.fentaro.gwx5.controller;

import android.content.ContentResolver;

import com.google.inject.Inject;

import de.fentaro.gwx5.util.DateConverter;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class CacheController {

	@Inject
	protected ContentResolver contentResolver;

	@Inject
	private Controller controller;

	private HashMap<Integer,CacheDescriptor> cacheDescriptors;
	/**
	 * Has one slot per table ID. Slots start null, which isCacheInitialized treats as not
	 * initialized.
	 */
	private Boolean[] initArray = new Boolean[1];

	final public static int TABLE_ID_APPOINTMENTS = 0;

	public void initCache(int dbTableID) {
		
		switch (dbTableID) {
		case TABLE_ID_APPOINTMENTS:{
			Calendar startDate = new GregorianCalendar();
			startDate.setFirstDayOfWeek(Calendar.MONDAY);
			startDate.setTimeInMillis(System.currentTimeMillis());
			// Moves to Monday of the current Monday-based week, then back one week, keeping the
			// time of day. On a Wednesday the window therefore starts at the previous week's
			// Monday.
			startDate.set(Calendar.DAY_OF_WEEK, Calendar.MONDAY);
			startDate.add(Calendar.WEEK_OF_YEAR, -1);
			long fromDate  = startDate.getTimeInMillis();
			String fromDateStr = DateConverter.getStringFromCalendar(startDate);
			
			// Four weeks after the start, which is three weeks after the current week's Monday.
			startDate.add(Calendar.WEEK_OF_YEAR, 4);
			long toDate = startDate.getTimeInMillis();
			String toDateStr = DateConverter.getStringFromCalendar(startDate);
		}
			break;

		default:
			break;
		}
		
	}
	
	public boolean isCached(int dbTableID,Object[] data) {
		boolean returnValue = false;
		
		return returnValue;
	}

	public boolean isCacheInitialized(int dbTableID) {
		boolean returnValue = false;
		// IDs beyond the array, such as 1, return false instead of throwing.
		if(initArray.length > dbTableID) {
			returnValue = Boolean.TRUE.equals(initArray[dbTableID]);
		}
		return returnValue;
	}
	
	class CacheDescriptor {
		long timestamp;
		Object[] data;
		
		public CacheDescriptor(Object[] data,long timestamp) {
			this.data = data;
			this.timestamp = timestamp;
		}
	}
	
}
