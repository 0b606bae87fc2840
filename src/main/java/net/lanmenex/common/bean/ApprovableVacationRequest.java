/*
 * Data holder for a vacation request carried as JSON through Gson annotations, with value-based
 * equality. equals compares all eight fields, while hashCode mixes seven of them, leaving out
 * noteFromRequester; equal objects still get equal hashes, since equals checks the note as well.
 * Two setters, setApproverCode and setRecipientId, write the same recipientId field.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;

public class ApprovableVacationRequest implements Serializable {

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("employeeCode")
    private String employeeCode;

    @Expose
    @SerializedName("startDate")
    private Date startDate;

    @Expose
    @SerializedName("endDate")
    private Date endDate;

    @Expose
    @SerializedName("scheduleId")
    private long scheduleId;

    @Expose
    @SerializedName("approvalState")
    private ApprovalState approvalState;

    @Expose
    @SerializedName("noteFromRequester")
    private String noteFromRequester;

    /**
     * Read back through getRecipientId; there is no getApproverCode.
     */
    @Expose
    @SerializedName("recipientId")
    private String recipientId;

        /**
         * Explicit no-argument constructor leaves numbers at 0 and references at null until
         * setters or Gson fill them.
         */
        public ApprovableVacationRequest() {}


    public ApprovalState getApprovalState() {

        return approvalState;
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    public Date getEndDate() {
        return endDate;
    }

    public long getId() {
        return id;
    }

    public String getNoteFromRequester() {
        return noteFromRequester;
    }

    public String getRecipientId() {
        return recipientId;
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setApprovalState(ApprovalState approvalState) {
        this.approvalState = approvalState;
    }

    /**
     * Despite its name this writes recipientId, the same as setRecipientId.
     */
    public void setApproverCode(String recipientId) {
        this.recipientId = recipientId;
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setNoteFromRequester(String noteFromRequester) {
        this.noteFromRequester = noteFromRequester;
    }

    public void setRecipientId(String recipientId) {
        this.recipientId = recipientId;
    }

    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    @Override
    public String toString() {
        // String fields are quoted to set them apart from dates and numbers; a null string prints
        // as 'null'.
        return "ApprovableVacationRequest{" +
                "id=" + id +
                ", employeeCode='" + employeeCode + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", scheduleId=" + scheduleId +
                ", approvalState=" + approvalState +
                ", noteFromRequester='" + noteFromRequester + '\'' +
                ", recipientId='" + recipientId + '\'' +
                '}';
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ApprovableVacationRequest)) return false;

        ApprovableVacationRequest that = (ApprovableVacationRequest) o;

        // Primitive fields compare with ==, then each reference field is compared null-safely: two
        // nulls match, a null and a value do not.
        if (id != that.id) return false;
        if (scheduleId != that.scheduleId) return false;
        if (employeeCode != null ? !employeeCode.equals(that.employeeCode) : that.employeeCode != null)
            return false;
        if (startDate != null ? !startDate.equals(that.startDate) : that.startDate != null)
            return false;
        if (endDate != null ? !endDate.equals(that.endDate) : that.endDate != null) return false;
        // ApprovalState is an enum, so reference comparison is exact and handles null on either
        // side.
        if (approvalState != that.approvalState) return false;
        if (noteFromRequester != null ? !noteFromRequester.equals(that.noteFromRequester) : that.noteFromRequester != null)
            return false;
        return recipientId != null ? recipientId.equals(that.recipientId) : that.recipientId == null;

    }

    @Override
    public int hashCode() {
        // Folds the 64-bit id into 32 bits by XOR-ing its high half onto its low half, as
        // Long.hashCode does; id 4294967298 (0x100000002) gives 0x100000002 ^ 0x1 = 0x100000003,
        // cast to 3.
        int result = (int) (id ^ (id >>> 32));
        // Each step multiplies by 31 and adds the next field's hash, with 0 for null, so field
        // order changes the result.
        result = 31 * result + (employeeCode != null ? employeeCode.hashCode() : 0);
        result = 31 * result + (startDate != null ? startDate.hashCode() : 0);
        result = 31 * result + (endDate != null ? endDate.hashCode() : 0);
        result = 31 * result + (int) (scheduleId ^ (scheduleId >>> 32));
        result = 31 * result + (approvalState != null ? approvalState.hashCode() : 0);
        // noteFromRequester is not mixed in, so requests differing only in their note share a
        // hash.
        result = 31 * result + (recipientId != null ? recipientId.hashCode() : 0);
        return result;
    }
}
