/*
 * Holds one calendar date, whether it falls inside the selected month, and the schedule entries
 * for it. Equality and hashing use those three values; LOG_TAG is not compared.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Only day carries a SerializedName. LOG_TAG is built per instance from the runtime class name with no
 * separator, giving "net.lanmenexDay".
 */
public class Day implements Serializable {
    private final String LOG_TAG = "net.lanmenex" + getClass().getSimpleName();
    @SerializedName("day")
    private Date day;
    private boolean dayOfSelectedMonth;

    private List<MobileSchedule> events;

    public Day() {
        // Starts with an empty list, so getEvents is not null right after this constructor.
        events = new ArrayList<MobileSchedule>();
    }

    public Day(Date day, boolean dayOfSelectedMonth, List<MobileSchedule> events) {
        new ArrayList<MobileSchedule>();
        this.day = day;
        this.dayOfSelectedMonth = dayOfSelectedMonth;
        // The list is stored as given, not copied, and may be null; later changes to it by the
        // caller show in this Day and in its hash.
        this.events = events;
    }

    public Date getDay() {
        return day;
    }

    public List<MobileSchedule> getEvents() {
        return events;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Day)) return false;

        Day day1 = (Day) o;

        if (dayOfSelectedMonth != day1.dayOfSelectedMonth) return false;
        if (day != null ? !day.equals(day1.day) : day1.day != null) return false;
        // The double negation amounts to a null-safe List.equals, which compares elements pairwise
        // in order.
        return !(events != null ? !events.equals(day1.events) : day1.events != null);

    }

    @Override
    public int hashCode() {
        int result = day != null ? day.hashCode() : 0;
        result = 31 * result + (dayOfSelectedMonth ? 1 : 0);
        // events hashes through List.hashCode, so adding an entry changes the hash of a Day
        // already in a hash set.
        result = 31 * result + (events != null ? events.hashCode() : 0);
        return result;
    }

    public boolean isDayOfSelectedMonth() {
        return dayOfSelectedMonth;
    }

    public void setDay(Date day) {
        this.day = day;
    }

    public void setDayOfSelectedMonth(boolean dayOfSelectedMonth) {
        this.dayOfSelectedMonth = dayOfSelectedMonth;
    }

    public void setEvents(List<MobileSchedule> events) {
        this.events = events;
    }
}
