package de.fentaro.gwx5.util;

import de.fentaro.gwx5.core.entity.Gguid;

public class CampusSemester implements Comparable<CampusSemester> {
    public final String name;
    public final Gguid gguid;
    public final long endDate;
    public final long startDate;

    public CampusSemester(String name, Gguid gguid, long startDate, long endDate) {
        this.name = name;
        this.gguid = gguid;
        this.endDate = endDate;
        this.startDate = startDate;
    }

    /**
     * Orders by endDate only. Two semesters with equal end dates compare as 0 even when their
     * names differ, and startDate is ignored.
     */
    @Override
    public int compareTo(CampusSemester another) {
        return ((endDate == another.endDate) ? 0 : ((endDate < another.endDate) ? -1 : 1));
    }

    @Override
    public String toString() {
        return "CampusSemester{" +
                "name='" + name + '\'' +
                ", gguid=" + gguid.idAsText +
                ", endDate=" + endDate +
                ", startDate=" + startDate +
                '}';
    }
}
