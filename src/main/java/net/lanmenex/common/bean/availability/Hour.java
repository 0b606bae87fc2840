/*
 * Models one time slot of a day grid: whether it is free, its position in the day, its time in
 * minutes and the date-time it starts at, plus several fields marked deprecated. None of its
 * fields carries @Expose, so a Gson instance that requires that annotation writes none of them.
 * Two slots count as the same slot when their slotOrder and dayType match, whatever their other
 * values are.
 */
package net.lanmenex.common.bean.availability;

import java.io.Serializable;
import java.util.Date;

public class Hour implements Serializable {
    private boolean available;
    private int slotOrder;
    private int timeInMinutes;
    private DayType dayType;
    @Deprecated
    private boolean gridLabel = false;
    @Deprecated
    private String actualHourWithMinutes;
    private Date actualHourWithMinutesDate;
    @Deprecated
    private String actualEndOfPeriod;
    @Deprecated
    private String gridText;
    @Deprecated
    private int hour;

    @Override
    public boolean equals( Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof Hour ) ) return false;

        final Hour hour = (Hour) o;

        if (slotOrder != hour.slotOrder) return false;
        // dayType is compared by reference, so equality needs the same DayType instance on both
        // sides.
        if ( dayType != hour.dayType ) return false;

        // The available flag, timeInMinutes and the start date are ignored. A hash set of Hour
        // objects therefore keeps one entry per slot and day type: adding a second Hour with
        // slotOrder 3 and the same dayType but a different available flag leaves the first entry
        // in place.
        return true;
    }

    @Deprecated
    public String getActualEndOfPeriod() {
        return actualEndOfPeriod;
    }

    @Deprecated
    public String getActualHourWithMinutes() {
        return actualHourWithMinutes;
    }

    public Date getActualHourWithMinutesDate() {
        return actualHourWithMinutesDate;
    }

    public DayType getDayType() {
        return dayType;
    }

    @Deprecated
    public String getGridText() {
        return gridText;
    }

    @Deprecated
    public int getHour() {
        return hour;
    }

    public int getSlotOrder() {
        return slotOrder;
    }

    public int getTimeInMinutes() {
        return timeInMinutes;
    }

    @Override
    public int hashCode() {
        // Built from the same two fields that equals compares. With a null dayType and slotOrder
        // 3, the result is 31 * 0 + 3 = 3.
        int result = dayType != null ? dayType.hashCode() : 0;
        result = 31 * result + slotOrder;
        return result;
    }

    public boolean isAvailable() {
        return available;
    }

    @Deprecated
    public boolean isGridLabel() {
        return gridLabel;
    }

    @Deprecated
    public void setActualEndOfPeriod(String actualEndOfPeriod) {
        this.actualEndOfPeriod = actualEndOfPeriod;
    }

    @Deprecated
    public void setActualHourWithMinutes(String actualHourWithMinutes) {
        this.actualHourWithMinutes = actualHourWithMinutes;
    }

    public void setActualHourWithMinutesDate(Date actualHourWithMinutesDate) {
        this.actualHourWithMinutesDate = actualHourWithMinutesDate;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setDayType(DayType dayType) {
        this.dayType = dayType;
    }

    @Deprecated
    public void setGridLabel(boolean gridLabel ) {
        this.gridLabel = gridLabel;
    }

    @Deprecated
    public void setGridText(String gridText) {
        this.gridText = gridText;
    }

    @Deprecated
    public void setHour(int hour) {
        this.hour = hour;
    }

    public void setSlotOrder(int slotOrder) {
        this.slotOrder = slotOrder;
    }

    public void setTimeInMinutes(int timeInMinutes) {
        this.timeInMinutes = timeInMinutes;
    }

    /**
     * Only the fields not marked deprecated are printed.
     */
    @Override
    public String toString() {
        return "Hour{" +
                "available=" + available +
                ", slotOrder=" + slotOrder +
                ", timeInMinutes=" + timeInMinutes +
                ", dayType=" + dayType +
                ", actualHourWithMinutesDate=" + actualHourWithMinutesDate +
                '}';
    }
}
