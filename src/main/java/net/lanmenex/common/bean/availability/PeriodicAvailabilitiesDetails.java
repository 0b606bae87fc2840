/*
 * Pairs one Availability header with its list of per-day PeriodicAvailabilityDetail entries, plus
 * a recipient id and a note from the approver, for Gson mapping. The list is read and written
 * under the JSON key availabilityDetail, not under the field name. Equality covers only the header
 * and the detail list, so the recipient and the approver note never affect equals or hashCode.
 */
package net.lanmenex.common.bean.availability;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class PeriodicAvailabilitiesDetails implements Serializable {
    @Expose
    @SerializedName("recipientId")
    private String recipientId;

    @Expose
    @SerializedName("availability")
    private Availability availability;

    @Expose
    @SerializedName("availabilityDetail")
    private List<PeriodicAvailabilityDetail> periodicAvailabilityDetails;

    @Expose
    @SerializedName("noteFromApprover")
    private String noteFromApprover;

    @Override
    public boolean equals( final Object o ) {
        if ( this == o ) return true;
        if ( !( o instanceof PeriodicAvailabilitiesDetails ) ) return false;

        final PeriodicAvailabilitiesDetails that = (PeriodicAvailabilitiesDetails) o;

        // Delegates to Availability.equals, which itself leaves out the header's approval state
        // and time zone.
        if ( availability != null ? !availability.equals( that.availability ) : that.availability != null ) return false;
        return periodicAvailabilityDetails != null ? periodicAvailabilityDetails.equals( that.periodicAvailabilityDetails ) : that.periodicAvailabilityDetails == null;
    }

    public Availability getAvailability() {
        return availability;
    }

    public String getNoteFromApprover() { return noteFromApprover; }

    public List<PeriodicAvailabilityDetail> getPeriodicAvailabilityDetails() {
        return periodicAvailabilityDetails;
    }

    @Override
    public int hashCode() {
        // Combines the header's hash with the list's hash, mirroring the two fields that equals
        // compares.
        int result = availability != null ? availability.hashCode() : 0;
        result = 31 * result + ( periodicAvailabilityDetails != null ? periodicAvailabilityDetails.hashCode() : 0 );
        return result;
    }

    /**
     * Writes the given code into recipientId, which is serialized under the recipientId key and is
     * not printed by toString.
     */
    public void setApproverCode(String approverCode) {
        this.recipientId = approverCode;
    }

    public void setAvailability(Availability availability) {
        this.availability = availability;
    }

    public void setNoteFromApprover(String noteFromApprover) { this.noteFromApprover = noteFromApprover; }

    public void setPeriodicAvailabilityDetails(List<PeriodicAvailabilityDetail> periodicAvailabilityDetails) {
        this.periodicAvailabilityDetails = periodicAvailabilityDetails;
    }

    @Override
    public String toString() {
        return "PeriodicAvailabilitiesDetails{" +
                "availability=" + availability +
                ", periodicAvailabilityDetails=" + periodicAvailabilityDetails +
                '}';
    }
}
