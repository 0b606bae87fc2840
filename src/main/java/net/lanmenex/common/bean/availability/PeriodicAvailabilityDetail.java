/*
 * Describes one day-type slice of a periodic availability: the availability it belongs to, the day
 * type, a note, and the start and end, each held twice, once as a Date and once as a string. The
 * owning Availability is referenced by availabilityId rather than by object. equals, hashCode and
 * toString use the string times and skip the Date fields, so nothing here keeps the two forms in
 * step.
 */
package net.lanmenex.common.bean.availability;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class PeriodicAvailabilityDetail implements Serializable {
    private long id;
    @Expose
    @SerializedName("availabilityId")
    private long availabilityId;
    @Expose
    @SerializedName("dayType")
    private DayType typeOfDay;
    @Expose
    @SerializedName("note")
    private String note;
    @Expose
    @SerializedName("startHour")
    private Date startHour;
    @Expose
    @SerializedName("endHour")
    private Date endHour;

    @Expose
    @SerializedName("startTime")
    private String startTime;

    @Expose
    @SerializedName("endTime")
    private String endTime;

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof PeriodicAvailabilityDetail ) ) return false;

        final PeriodicAvailabilityDetail that = (PeriodicAvailabilityDetail) o;

        if ( id != that.id ) return false;
        if ( availabilityId != that.availabilityId ) return false;
        // Day types are compared by reference.
        if ( typeOfDay != that.typeOfDay ) return false;
        if ( note != null ? !note.equals( that.note ) : that.note != null ) return false;
        // startHour and endHour are not compared, so two details with the same startTime and
        // endTime strings but different Date values are equal.
        if ( startTime != null ? !startTime.equals( that.startTime ) : that.startTime != null ) return false;
        return endTime != null ? endTime.equals( that.endTime ) : that.endTime == null;
    }

    public long getAvailabilityId() {
        return availabilityId;
    }

    public Date getEndHour() {
        return endHour;
    }

    public String getEndTime() {
        return endTime;
    }

    public long getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public Date getStartHour() {
        return startHour;
    }

    public String getStartTime() {
        return startTime;
    }

    public DayType getTypeOfDay() {
        return typeOfDay;
    }

    @Override
    public int hashCode() {
        // Both long ids are folded with the high-word XOR. For id 1 and availabilityId 2, the
        // running value is 31 * 1 + 2 = 33 before the day type and strings are added.
        int result = (int) ( id ^ ( id >>> 32 ) );
        result = 31 * result + (int) ( availabilityId ^ ( availabilityId >>> 32 ) );
        result = 31 * result + ( typeOfDay != null ? typeOfDay.hashCode() : 0 );
        result = 31 * result + ( note != null ? note.hashCode() : 0 );
        result = 31 * result + ( startTime != null ? startTime.hashCode() : 0 );
        result = 31 * result + ( endTime != null ? endTime.hashCode() : 0 );
        return result;
    }

    public void setAvailabilityId(long availabilityId) {
        this.availabilityId = availabilityId;
    }

    public void setEndHour(Date endHour) {
        this.endHour = endHour;
    }

    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setStartHour(Date startHour) {
        this.startHour = startHour;
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }

    public void setTypeOfDay(DayType typeOfDay) {
        this.typeOfDay = typeOfDay;
    }

    @Override
    public String toString() {
        return "PeriodicAvailabilityDetail{" +
                "id=" + id +
                ", availabilityId=" + availabilityId +
                ", typeOfDay=" + typeOfDay +
                ", note='" + note + '\'' +
                ", startTime='" + startTime + '\'' +
                ", endTime='" + endTime + '\'' +
                '}';
    }
}
