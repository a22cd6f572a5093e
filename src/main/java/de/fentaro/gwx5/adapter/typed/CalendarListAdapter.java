package de.fentaro.gwx5.adapter.typed;

import android.content.Context;
import android.database.Cursor;
import android.database.StaleDataException;

import de.fentaro.gwx5.R;
import de.fentaro.gwx5.adapter.control.AppointmentControl;
import de.fentaro.gwx5.adapter.control.Control;
import de.fentaro.gwx5.adapter.control.TitleControl;
import de.fentaro.gwx5.adapter.typed.details.ControlBlock;
import de.fentaro.gwx5.provider.entity.Cockpit;
import de.fentaro.gwx5.provider.entity.Holiday;
import de.fentaro.gwx5.provider.entity.details.Appointment;
import de.fentaro.gwx5.util.CursorUtility;
import de.fentaro.gwx5.util.IconBuilder;
import de.fentaro.gwx5.util.Utility;
import de.fentaro.gwx5.util.XRMDateFormatter;
import de.fentaro.gwx5.util.log.XrmLogger;

import java.util.ArrayList;
import java.util.Date;

/**
 * Spezialisierte Listen-Datenstruktur für die Darstellung einer Liste von Terminen, gruppiert nach Tagen.
 */
public class CalendarListAdapter extends TypedAdapter {

	private ArrayList<Control> holidayControls;
	private Context context;
	
	/**
	 * Erzeugt eine Instanz des angeforderten CalendarListAdapter.
	 * 
	 * @param context
	 * @param selectedGGUID
	 */
	public CalendarListAdapter(Context context, String selectedGGUID) {
		super(context, selectedGGUID);
		this.context = context;
		holidayControls = new ArrayList<Control>();
	}
	
	/**
	 * Füllt die Listendatenstruktur mit den Terminen aus dem mitgegebenen Cursor.
	 * 
	 * @param cursor Enthält die Termine. Im Cursor sind Termine mit unterschiedlichen Inhalten möglich
	 */
	@Override
	public void setData(final Cursor cursor) {
		//Die controls werden leergeräumt und mit den Daten aus dem Cursor gefüllt
		if (cursor != null && !cursor.isClosed()) {
            try {
                controls.clear();
                ControlBlock controlBlock = new ControlBlock(controls);
                int dataCount = cursor.getCount();

                //Nur fortfahren, wenn der Cursor Daten enthält
                if (cursor.moveToFirst() && dataCount > 0) {
                    boolean hasElement = true;

                    //Iteration über alle Termine, ein Durchlauf pro Tag
                    while (hasElement) {

                        //Rahmen zum Erstellen der Headline aus dem Datum
                        Date startRefDate = getDate(cursor, Appointment.START_DT.name);
                        // Only the calendar day of the start is compared. An appointment that
                        // spans several days is listed under its start day only.
                        String startRefDay = XRMDateFormatter.getDate("yyyy. MMMM d.", startRefDate);

                        //Die Überschrift wird erstellt, pro Tag gibt es nur eine Überschrift
                        controls.add(new TitleControl(XRMDateFormatter.getDate("EEEE', 'd. MMMM yyyy",
                                startRefDate)));
                        int index = 0;

                        //Der Rahmen um einen Termin mit Inhalt wird definiert
                        do {
                            Date startDate = getDate(cursor,
                                    Appointment.START_DT.name);
                            Date endDate = getDate(cursor,
                                    Appointment.END_DT.name);
                            String wholeDayString = CursorUtility.getString(cursor, Appointment.WHOLEDAY.name);
                            boolean wholeDay = false;
                            if (wholeDayString != null) {
                                // Only the text true, in any case, marks an all-day appointment.
                                // Null or any other value is shown as a timed interval.
                                wholeDay = wholeDayString.equalsIgnoreCase("true");
                            }
                            //Konvertiert zu den Tagen für den Vergleich
                            String startDay = XRMDateFormatter.getDate("yyyy. MMMM d.", startDate);
                            // Each day's rows must come one after another in the cursor. A day
                            // that shows up again after another day gets a second heading.
                            // Breaking here keeps the cursor on the new day's first row, so the
                            // outer loop reads it as the next reference day without skipping it.
                            if (!startDay.equalsIgnoreCase(startRefDay)) {
                                break;
                            }
                            String subtext;
                            if (wholeDay) {
                                subtext = mContext.getResources().getString(R.string.all_day);
                            } else {
                                subtext = XRMDateFormatter.formatDateIntervall(context, startDate, endDate);
                            }

                            String heading = CursorUtility.getString(cursor, Appointment.KEYWORD.name);
                            if (Utility.isEmpty(heading)) {
                                heading = context.getString(R.string.unknown_appointment);
                            }
                            String gguid = CursorUtility.getString(cursor, Appointment.GGUID.name);

                            //Je nach Zeit wird ein unterschiedliches Icon erzeugt
                            IconBuilder ib = new IconBuilder(context.getResources());
                            AppointmentControl trd = new AppointmentControl(
                                    ib.buildAppointmentIcon(startDate.getTime()),
                                    heading,
                                    subtext,
                                    gguid,
                                    startDate.getTime(), endDate.getTime(),
                                    0,
                                    0);
                            controls.add(trd);

                            index++;
                        } while (cursor.moveToNext()); //Bewegt sich weiter, solange noch Daten vorhanden sind

                        // When moveToNext returns false, the cursor is after the last row and the
                        // grouping ends. A pass that added nothing also ends it, so the loop
                        // cannot repeat on the same row.
                        if (cursor.isAfterLast() || index == 0) {
                            hasElement = false;
                        }
                    }
                }
                //Fügt dann noch die Feiertage hinzu
                controls.addAll(holidayControls);
                controlBlock.calculateItemTypes();
                notifyDataSetChanged();
            }
            catch(StaleDataException e)
            {
            	// A cursor invalidated during iteration leaves the list empty rather than half
            	// built.
            	XrmLogger.logger().e("",e);
                controls.clear();
                notifyDataSetChanged();
            }
		} else {
			controls.clear();
			notifyDataSetChanged();
		}
	}

	/**
	 * Add Holiday Items to the display list
	 * 
	 * @param cursor
	 */
	public void setHolidayControls(Cursor cursor) {

		// A null cursor only empties holidayControls. Controls and the view keep their current
		// entries until setData runs again.
		if (cursor == null) {
			//No Items available
			holidayControls.clear();
		} else {
			if (controls != null) {
				controls.removeAll(holidayControls);
			}
			holidayControls.clear();
            ControlBlock controlBlock = new ControlBlock(holidayControls);
			
			int dataCount = cursor.getCount();

			// only continue if the cursor contains data
			if (cursor.moveToFirst() && dataCount > 0) {
				boolean hasElement = true;

				while (hasElement) {
					holidayControls.add(new TitleControl(mContext.getString(R.string.holidays)));

					int index = 0;
					// This loop has no break, so it consumes every row and the outer loop runs
					// once, giving one heading above all holidays.
					do {
						Date startDate = getDate(cursor, Holiday.START_DT.name);
						Date endDate = getDate(cursor, Holiday.END_DT.name);

						String subtext = XRMDateFormatter.formatDateIntervall(context, startDate, endDate);

						String castWPermissionStatus = CursorUtility.getString(cursor, Holiday.CASTWPERMISSIONSTATUS.name);

						String heading = CursorUtility.getString(cursor, Holiday.KEYWORD.name);
						String gguid = CursorUtility.getString(cursor, Holiday.GGUID.name);

						// The icon choice depends only on whether the permission status equals 2.
						holidayControls.add(new AppointmentControl(Cockpit.getHolidayImageDrawable(context, "2".equals(castWPermissionStatus)), heading, subtext, gguid,
								startDate.getTime(), endDate.getTime(), 1, 0));
						index++;
					} while (cursor.moveToNext());// stop if no more cursor elements are available
					if (cursor.isAfterLast() || index == 0) {
						hasElement = false;
					}
				}
			}
            controlBlock.calculateItemTypes();
			// The earlier holidays were taken out of controls above; the new ones are appended. setData later rebuilds
			// controls and adds the full holidayControls list again.
			if (controls != null) {
				controls.addAll(holidayControls);
			}
			notifyDataSetChanged();
		}
	}
}
