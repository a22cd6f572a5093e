/*
 * A two-row list entry for an appointment that keeps start and end times and sorts entries
 * chronologically.
 */
package de.fentaro.gwx5.adapter.control;

import android.graphics.drawable.Drawable;

public class AppointmentControl extends TwoRowsControl {

    private long startDate;
    private long endDate;

    public AppointmentControl(final Drawable icon, final String title, final String subtext, final String gguid, long startDate, long endDate, int flag, int itemType) {
        super(2, icon, title, subtext, gguid, flag, true, itemType);

        this.startDate = startDate;
        this.endDate = endDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public long getEndDate() {
        return endDate;
    }
    
    /**
     * Orders by start time and falls back to title order when start times are equal; starts of 100
     * and 200 give a negative result. The cast requires every compared control to be an
     * AppointmentControl, otherwise a ClassCastException is thrown.
     */
    @Override
    public int compareTo(Control another) {        
        return (this.getStartDate() == ((AppointmentControl)another).getStartDate()) ? this.getTitle().compareTo(another.getTitle()) : Long.valueOf(this.getStartDate()).compareTo(Long.valueOf(((AppointmentControl)another).getStartDate()));
    }
}
