/*
 * Holds one employee's availability record with its approval state and the requester's time zone,
 * as a Gson-mapped bean whose JSON keys come from @SerializedName rather than from the field
 * names. It fulfils Approvable through getId and getState, and sits inside
 * PeriodicAvailabilitiesDetails as the header of a periodic availability. Identity for equals and
 * hashCode rests on the id, employee code, start date and note only.
 */
package net.lanmenex.common.bean.availability;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

import net.lanmenex.common.bean.Approvable;
import net.lanmenex.common.bean.ApprovalState;

public class Availability implements Serializable, Approvable {
    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("employeeCode")
    private String codeEmploye;

    @Expose
    @SerializedName("activeStartingDate")
    private Date activeThatDate;

    @Expose
    @SerializedName("note")
    private String note;

    @Expose
    @SerializedName("state")
    private ApprovalState state;

    @Expose
    @SerializedName("requesterTimeZone")
    private String requesterTimeZone;

    /**
     * State and requesterTimeZone take no part in this comparison, so two records that differ only
     * in approval state or time zone compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Availability)) return false;

        final Availability that = (Availability) o;

        if (id != that.id) return false;
        // Each nullable field counts as equal when both sides are null, and as unequal when only
        // one side is null.
        if ( codeEmploye != null ? !codeEmploye.equals( that.codeEmploye ) : that.codeEmploye != null) return false;
        if ( activeThatDate != null ? !activeThatDate.equals( that.activeThatDate ) : that.activeThatDate != null) return false;
        return note != null ? note.equals( that.note ) : that.note == null;
    }

    public Date getActiveThatDate() {
        return activeThatDate;
    }

    public String getCodeEmploye() {
        return codeEmploye;
    }

    @Override
    public long getId() {
        return id;
    }

    public String getNote() {
        return note;
    }

    public String getRequesterTimeZone() {
        return requesterTimeZone;
    }

    @Override
    public ApprovalState getState() {
        return state;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into an int by XOR of its high and low halves, so id 5 gives 5. Each
        // later field then adds to 31 times the running value, and the hash is fed by the same
        // four fields that equals compares.
        int result = (int) ( id ^ ( id >>> 32 ) );
        result = 31 * result + ( codeEmploye != null ? codeEmploye.hashCode() : 0 );
        result = 31 * result + ( activeThatDate != null ? activeThatDate.hashCode() : 0 );
        result = 31 * result + ( note != null ? note.hashCode() : 0 );
        return result;
    }

    /**
     * Stores the Date reference it is given, so later changes to that Date object show through
     * this bean and alter its hash.
     */
    public void setActiveThatDate(Date activeThatDate) {
        this.activeThatDate = activeThatDate;
    }

    public void setCodeEmploye(String codeEmploye) {
        this.codeEmploye = codeEmploye;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNote( String note ) {
        this.note = note;
    }

    public void setRequesterTimeZone(String requesterTimeZone) { this.requesterTimeZone = requesterTimeZone; }

    @Override
    public String toString() {
        return "Availability{" +
                "id=" + id +
                ", codeEmploye='" + codeEmploye + '\'' +
                ", activeThatDate=" + activeThatDate +
                ", note='" + note + '\'' +
                ", requesterTimeZone='" + requesterTimeZone + '\'' +
                '}';
    }
}
