/*
 * Represents a one-off event for one employee on a given date, with a day type, an interval,
 * whether the employee is available, start and end times, and the approval data: state, recipient,
 * approver note and requester time zone. Every field is exposed to Gson under the key named in its
 * @SerializedName. It fulfils Approvable through getId and getState and is collected in
 * AvailabilityAggregation. Equality and hashing cover the event data and leave out all four
 * approval fields.
 */
package net.lanmenex.common.bean.availability;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import net.lanmenex.common.bean.Approvable;
import net.lanmenex.common.bean.ApprovalState;

public class SpecialEvent implements Serializable, Approvable {
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("employeeCode")
    private String codeEmploye;
    @Expose
    @SerializedName("dayType")
    private DayType typeOfDay;
    @Expose
    @SerializedName("date")
    private Date eventDate;
    /**
     * interval is a long that is compared by value in equals and folded into the hash the same way
     * as id.
     */
    @Expose
    @SerializedName("interval")
    private long interval;
    @Expose
    @SerializedName("note")
    private String note;
    /**
     * Set to false at construction, so when Gson fills a new instance from a JSON object without
     * the available key, this stays false.
     */
    @Expose
    @SerializedName("available")
    private boolean available = false;
    @Expose
    @SerializedName("startHour")
    private Date startHour;
    @Expose
    @SerializedName("endHour")
    private Date endHour;
    @Expose
    @SerializedName("state")
    private ApprovalState state;
    @Expose
    @SerializedName("recipientId")
    private String recipientId;
    @Expose
    @SerializedName("requesterTimeZone")
    private String requesterTimeZone;
    @Expose
    @SerializedName("noteFromApprover")
    private String noteFromApprover;

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof SpecialEvent ) ) return false;

        final SpecialEvent that = (SpecialEvent) o;

        // Primitive fields are checked first, before the null-safe object comparisons and the
        // reference check on typeOfDay.
        if ( id != that.id ) return false;
        if ( interval != that.interval ) return false;
        if ( available != that.available ) return false;
        if ( codeEmploye != null ? !codeEmploye.equals( that.codeEmploye ) : that.codeEmploye != null ) return false;
        if ( typeOfDay != that.typeOfDay ) return false;
        if ( eventDate != null ? !eventDate.equals( that.eventDate ) : that.eventDate != null ) return false;
        if ( note != null ? !note.equals( that.note ) : that.note != null ) return false;
        if ( startHour != null ? !startHour.equals( that.startHour ) : that.startHour != null ) return false;
        // state, recipientId, requesterTimeZone and noteFromApprover are not compared, so the same
        // event compares equal before and after approval.
        return endHour != null ? endHour.equals( that.endHour ) : that.endHour == null;

    }

    public String getCodeEmploye() {
        return codeEmploye;
    }

    public Date getEndHour() {
        return endHour;
    }

    public Date getEventDate() {
        return eventDate;
    }

    @Override
    public long getId() {
        return id;
    }

    public long getInterval() {
        return interval;
    }

    public String getNote() {
        return note;
    }

    public String getNoteFromApprover() {
        return noteFromApprover;
    }

    public String getRequesterTimeZone() {
        return requesterTimeZone;
    }

    public Date getStartHour() {
        return startHour;
    }

    @Override
    public ApprovalState getState() {
        return state;
    }

    public DayType getTypeOfDay() {
        return typeOfDay;
    }

    @Override
    public int hashCode() {
        int result = (int) ( id ^ ( id >>> 32 ) );
        result = 31 * result + ( codeEmploye != null ? codeEmploye.hashCode() : 0 );
        result = 31 * result + ( typeOfDay != null ? typeOfDay.hashCode() : 0 );
        result = 31 * result + ( eventDate != null ? eventDate.hashCode() : 0 );
        // interval is folded into an int the same way as id. available adds 1 or 0, and two more
        // fields follow it, so flipping only that flag changes the hash by 31 * 31 = 961, modulo
        // int overflow.
        result = 31 * result + (int) ( interval ^ ( interval >>> 32 ) );
        result = 31 * result + ( note != null ? note.hashCode() : 0 );
        result = 31 * result + ( available ? 1 : 0 );
        result = 31 * result + ( startHour != null ? startHour.hashCode() : 0 );
        result = 31 * result + ( endHour != null ? endHour.hashCode() : 0 );
        return result;
    }


    public boolean isAvailable() {
        return available;
    }

    /**
     * Writes the given code into recipientId, which is serialized under the recipientId key.
     */
    public void setApproverCode(String approverCode) {
        this.recipientId = approverCode;
    }

    public void setAvailable(boolean available) {
        this.available = available;
    }

    public void setCodeEmploye(String codeEmploye) {
        this.codeEmploye = codeEmploye;
    }

    public void setEndHour(Date endHour) {
        this.endHour = endHour;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public void setNoteFromApprover(String noteFromApprover) { this.noteFromApprover = noteFromApprover; }

    public void setRequesterTimeZone(String requesterTimeZone) {
        this.requesterTimeZone = requesterTimeZone;
    }

    public void setStartHour(Date startHour) {
        this.startHour = startHour;
    }

    /**
     * Changing the state leaves equals and hashCode unchanged, so an event can move through
     * approval while it is stored in a hash-based collection.
     */
    public void setState(ApprovalState state) {
        this.state = state;
    }

    public void setTypeOfDay(DayType typeOfDay) {
        this.typeOfDay = typeOfDay;
    }

    /**
     * Leaves out state, recipientId and noteFromApprover. startHour and endHour are printed inside
     * quotes using Date's own toString.
     */
    @Override
    public String toString() {
        return "SpecialEvent{" +
                "id=" + id +
                ", codeEmploye='" + codeEmploye + '\'' +
                ", typeOfDay=" + typeOfDay +
                ", eventDate=" + eventDate +
                ", interval=" + interval +
                ", note='" + note + '\'' +
                ", available=" + available +
                ", startHour='" + startHour + '\'' +
                ", endHour='" + endHour + '\'' +
                ", requesterTimeZone='" + requesterTimeZone + '\'' +
                '}';
    }
}
