package net.lanmenex.common.bean.availability;

import java.util.Calendar;

import net.lanmenex.R;

/**
 * A day of the week, as the server names it. The Calendar day of week (Calendar.SUNDAY = 1 ..
 * Calendar.SATURDAY = 7) converts to and from it.
 */
public enum DayType {
    MONDAY(Calendar.MONDAY, R.string.day_monday),
    TUESDAY(Calendar.TUESDAY, R.string.day_tuesday),
    WEDNESDAY(Calendar.WEDNESDAY, R.string.day_wednesday),
    THURSDAY(Calendar.THURSDAY, R.string.day_thursday),
    FRIDAY(Calendar.FRIDAY, R.string.day_friday),
    SATURDAY(Calendar.SATURDAY, R.string.day_saturday),
    SUNDAY(Calendar.SUNDAY, R.string.day_sunday);

    private final int calendarDayOfWeek;
    private final int textResourceId;

    DayType(int calendarDayOfWeek, int textResourceId) {
        this.calendarDayOfWeek = calendarDayOfWeek;
        this.textResourceId = textResourceId;
    }

    /**
     * @return the day type of a Calendar day of week, or null for a value outside 1..7
     */
    public static DayType findByDayOfWeek(int calendarDayOfWeek) {
        for (DayType dayType : values()) {
            if (dayType.calendarDayOfWeek == calendarDayOfWeek) {
                return dayType;
            }
        }
        return null;
    }

    public static int findCalendarRepresentationDayOfWeek(DayType dayType) {
        return dayType.calendarDayOfWeek;
    }

    public static int textResourceId(DayType dayType) {
        return dayType.textResourceId;
    }
}
