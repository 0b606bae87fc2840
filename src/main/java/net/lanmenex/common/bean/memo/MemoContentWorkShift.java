package net.lanmenex.common.bean.memo;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.lanmenex.common.bean.ApprovalState;
import net.lanmenex.common.bean.MobileSchedule;

/**
 * Equality and hash use the employee codes, requesterName, scheduleId, m_unitId, m_JobId,
 * eventDate, startHour, endHour and approvalState. Labels, note, week totals and schedules are
 * ignored, so two memos that differ only there are equal. All fields are mutable, so changing a
 * compared field while the object sits in a hash-based collection makes it unreachable there.
 */
public class MemoContentWorkShift implements Serializable {
    @Expose @SerializedName("applicantEmployeeCode")
    private String m_ApplicantEmployeeCode = null;
    @Expose @SerializedName("providerEmployeeCode")
    private String m_ProviderEmployeeCode = null;
    @Expose @SerializedName("requesterEmployeeCode")
    private String requesterEmployeeCode = null;
    @Expose @SerializedName("requesterName")
    private String requesterName = null;
    @Expose @SerializedName("scheduleId")
    private Integer scheduleId;
    @Expose @SerializedName("unitId")
    private String m_unitId;
    /**
     * Only m_unitId takes part in equals and hashCode; the label does not.
     */
    @Expose @SerializedName("unitLabel")
    private String unitLabel;
    @Expose @SerializedName("jobId")
    private String m_JobId;
    /**
     * Only m_JobId takes part in equals and hashCode; the label does not.
     */
    @Expose @SerializedName("jobLabel")
    private String jobLabel;
    @Expose @SerializedName("eventDate")
    private Date eventDate;
    @Expose @SerializedName("startHour")
    private Date startHour;
    @Expose @SerializedName("endHour")
    private Date endHour;
    /**
     * Not part of equals or hashCode.
     */
    @Expose @SerializedName("note")
    private String m_Note;
    /**
     * Progress
     */
    @Expose @SerializedName("approvalState")
    private ApprovalState approvalState;
    /**
     * Total minutes of schedules of the current week
     */
    @Expose @SerializedName("currentWeekSchedulesInMin")
    private long currentWeekSchedulesInMin = 0;
    /**
     * Total minutes of approved timesheets of the current week
     */
    @Expose
    @SerializedName("currentWeekApprovedTimesheetsInMin")
    private long currentWeekApprovedTimesheetsInMin = 0;
    /**
     * Schedules of the current week
     */
    @Expose @SerializedName("schedules") private List<MobileSchedule> schedules = new ArrayList<MobileSchedule>();

    /**
     * @see Object#equals(Object)
     */
    @SuppressWarnings("SimplifiableIfStatement") @Override public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MemoContentWorkShift)) return false;

        MemoContentWorkShift shift = (MemoContentWorkShift) o;

        // Each field is compared null-safely: two nulls match, while a null against a value does
        // not. Any field added here must also be added to hashCode.
        if (m_ApplicantEmployeeCode != null ? !m_ApplicantEmployeeCode.equals(shift.m_ApplicantEmployeeCode)
                : shift.m_ApplicantEmployeeCode != null) {
            return false;
        } else if (m_ProviderEmployeeCode != null ? !m_ProviderEmployeeCode.equals(shift.m_ProviderEmployeeCode)
                : shift.m_ProviderEmployeeCode != null) {
            return false;
        } else if (requesterEmployeeCode != null ? !requesterEmployeeCode.equals(shift.requesterEmployeeCode)
                : shift.requesterEmployeeCode != null) {
            return false;
        } else if (requesterName != null ? !requesterName.equals(shift.requesterName) : shift.requesterName != null) {
            return false;
        } else if (scheduleId != null ? !scheduleId.equals(shift.scheduleId) : shift.scheduleId != null) {
            return false;
        } else if (m_unitId != null ? !m_unitId.equals(shift.m_unitId) : shift.m_unitId != null) {
            return false;
        } else if (m_JobId != null ? !m_JobId.equals(shift.m_JobId) : shift.m_JobId != null) {
            return false;
        } else if (eventDate != null ? !eventDate.equals(shift.eventDate) : shift.eventDate != null) {
            return false;
        } else if (startHour != null ? !startHour.equals(shift.startHour) : shift.startHour != null) {
            return false;
        } else if (endHour != null ? !endHour.equals(shift.endHour) : shift.endHour != null) {
            return false;
        } else {
            // approvalState is compared with ==, by identity, so two nulls are equal.
            return approvalState == shift.approvalState;
        }
    }

    /**
     * @return the applicantEmployeeCode
     */
    public String getApplicantEmployeeCode() {
        return m_ApplicantEmployeeCode;
    }

    /**
     * @return the approvalState
     */
    public ApprovalState getApprovalState() {
        return approvalState;
    }

    /**
     * @return Total minutes of approved timesheets of the current week
     */
    public long getCurrentWeekApprovedTimesheetsInMin() {
        return currentWeekApprovedTimesheetsInMin;
    }

    /**
     * @return Total minutes of schedules of the current week
     */
    public long getCurrentWeekSchedulesInMin() {
        return currentWeekSchedulesInMin;
    }

    /**
     * @return the endHour
     */
    public Date getEndHour() {
        // Date is mutable and is returned as stored, so changing it alters this memo and its
        // hashCode.
        return endHour;
    }

    /**
     * @return the eventDate
     */
    public Date getEventDate() {
        return eventDate;
    }

    /**
     * @return the jobId
     */
    public String getJobId() {
        return m_JobId;
    }

    /**
     * @return the jobLabel
     */
    public String getJobLabel() {
        return jobLabel;
    }

    /**
     * @return the note
     */
    public String getNote() {
        return m_Note;
    }

    /**
     * @return the providerEmployeeCode
     */
    public String getProviderEmployeeCode() {
        return m_ProviderEmployeeCode;
    }

    /**
     * @return the requesterEmployeeCode
     */
    public String getRequesterEmployeeCode() {
        return requesterEmployeeCode;
    }

    /**
     * @return the requesterName
     */
    public String getRequesterName() {
        return requesterName;
    }

    /**
     * @return the scheduleId
     */
    public Integer getScheduleId() {
        return scheduleId;
    }

    /**
     * @return Schedules of the current week
     */
    public List<MobileSchedule> getSchedules() {
        // Returns the stored list itself, not a copy, so callers that add or remove items change
        // this memo.
        return schedules;
    }

    /**
     * @return the startHour
     */
    public Date getStartHour() {
        return startHour;
    }

    /**
     * @return the unitId
     */
    public String getUnitId() {
        return m_unitId;
    }

    /**
     * @return the unitLabel
     */
    public String getUnitLabel() {
        return unitLabel;
    }

    /**
     * @see Object#hashCode()
     */
    @Override public int hashCode() {
        // Uses exactly the fields that equals compares, so equal objects hash alike. A null field
        // adds 0. With every field null the result is 0; with only endHour set it is 31 *
        // endHour.hashCode(). Sums wrap silently on int overflow.
        int result = (m_ApplicantEmployeeCode != null ? m_ApplicantEmployeeCode.hashCode() : 0);
        result = 31 * result + (m_ProviderEmployeeCode != null ? m_ProviderEmployeeCode.hashCode() : 0);
        result = 31 * result + (requesterEmployeeCode != null ? requesterEmployeeCode.hashCode() : 0);
        result = 31 * result + (requesterName != null ? requesterName.hashCode() : 0);
        result = 31 * result + (scheduleId != null ? scheduleId.hashCode() : 0);
        result = 31 * result + (m_unitId != null ? m_unitId.hashCode() : 0);
        result = 31 * result + (m_JobId != null ? m_JobId.hashCode() : 0);
        result = 31 * result + (eventDate != null ? eventDate.hashCode() : 0);
        result = 31 * result + (startHour != null ? startHour.hashCode() : 0);
        result = 31 * result + (endHour != null ? endHour.hashCode() : 0);
        result = 31 * result + (approvalState != null ? approvalState.hashCode() : 0);
        return result;
    }

    /**
     * @return true when an applicant employee code is set
     */
    public boolean isApplicationForShift() {
        // The exact complement of isRequestForApplication, so exactly one of the two is always
        // true.
        return !isRequestForApplication();
    }

    /**
     * @return true when no applicant employee code is set
     */
    public boolean isRequestForApplication() {
        // Only null counts as a request. Any non-null code makes this an application, including an
        // empty one.
        return m_ApplicantEmployeeCode == null;
    }

    /**
     * @param applicantEmployeeCode the applicantEmployeeCode to set
     */
    public void setApplicantEmployeeCode(String applicantEmployeeCode) {
        this.m_ApplicantEmployeeCode = applicantEmployeeCode;
    }

    /**
     * @param approvalState the approvalState to set
     */
    public void setApprovalState(ApprovalState approvalState) {
        this.approvalState = approvalState;
    }

    /**
     * @param currentWeekApprovedTimesheetsInMin Total minutes of approved timesheets of the current week
     */
    public void setCurrentWeekApprovedTimesheetsInMin(long currentWeekApprovedTimesheetsInMin) {
        this.currentWeekApprovedTimesheetsInMin = currentWeekApprovedTimesheetsInMin;
    }

    /**
     * @param currentWeekSchedulesInMin Total minutes of schedules of the current week
     */
    public void setCurrentWeekSchedulesInMin(long currentWeekSchedulesInMin) {
        this.currentWeekSchedulesInMin = currentWeekSchedulesInMin;
    }

    /**
     * @param endHour the endHour to set
     */
    public void setEndHour(Date endHour) {
        this.endHour = endHour;
    }

    /**
     * @param eventDate the eventDate to set
     */
    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    /**
     * @param jobId the jobId to set
     */
    public void setJobId(String jobId) {
        this.m_JobId = jobId;
    }

    /**
     * @param jobLabel the jobLabel to set
     */
    public void setJobLabel(String jobLabel) {
        this.jobLabel = jobLabel;
    }

    /**
     * @param note the note to set
     */
    public void setNote(String note) {
        this.m_Note = note;
    }

    /**
     * @param providerEmployeeCode the providerEmployeeCode to set
     */
    public void setProviderEmployeeCode(String providerEmployeeCode) {
        this.m_ProviderEmployeeCode = providerEmployeeCode;
    }

    /**
     * @param requesterEmployeeCode the requesterEmployeeCode to set
     */
    public void setRequesterEmployeeCode(String requesterEmployeeCode) {
        this.requesterEmployeeCode = requesterEmployeeCode;
    }

    /**
     * @param requesterName the requesterName to set
     */
    public void setRequesterName(String requesterName) {
        this.requesterName = requesterName;
    }

    /**
     * @param scheduleId the scheduleId to set
     */
    public void setScheduleId(Integer scheduleId) {
        this.scheduleId = scheduleId;
    }

    /**
     * @param schedules Schedules of the current week
     */
    public void setSchedules(List<MobileSchedule> schedules) {
        // Keeps the given reference. Passing null replaces the initial empty list, so getSchedules
        // can then return null.
        this.schedules = schedules;
    }

    /**
     * @param startHour the startHour to set
     */
    public void setStartHour(Date startHour) {
        this.startHour = startHour;
    }

    /**
     * @param unitId the unitId to set
     */
    public void setUnitId(String unitId) {
        this.m_unitId = unitId;
    }

    /**
     * @param unitLabel the unitLabel to set
     */
    public void setUnitLabel(String unitLabel) {
        this.unitLabel = unitLabel;
    }

    @Override public String toString() {
        // The startTime and endTime entries print startHour and endHour again, so each value
        // appears twice in the output.
        return "MemoContentWorkShift{"
               + "m_ApplicantEmployeeCode='"
               + m_ApplicantEmployeeCode
               + '\''
               + ", m_ProviderEmployeeCode='"
               + m_ProviderEmployeeCode
               + '\''
               + ", requesterEmployeeCode='"
               + requesterEmployeeCode
               + '\''
               + ", requesterName='"
               + requesterName
               + '\''
               + ", scheduleId="
               + scheduleId
               + ", m_unitId='"
               + m_unitId
               + '\''
               + ", unitLabel='"
               + unitLabel
               + '\''
               + ", m_JobId='"
               + m_JobId
               + '\''
               + ", jobLabel='"
               + jobLabel
               + '\''
               + ", eventDate="
               + eventDate
               + ", startHour="
               + startHour
               + ", endHour="
               + endHour
               + ", m_Note='"
               + m_Note
               + '\''
               + ", startTime='"
               + startHour
               + '\''
               + ", endTime='"
               + endHour
               + '\''
               + ", approvalState="
               + approvalState
               + ", currentWeekSchedulesInMin="
               + currentWeekSchedulesInMin
               + ", currentWeekApprovedTimesheetsInMin="
               + currentWeekApprovedTimesheetsInMin
               + ", schedules="
               + schedules
               + '}';
    }
}
