/*
 * Carries one timesheet entry as a serializable bean mapped by Gson. An entry holds its shift
 * start and end, an event date, the job, division and unit it belongs to, meal and break minutes,
 * a total, its time type, an approval flag and an optional cost distribution. Every field is
 * exposed under a JSON key equal to its name, except divisionID, whose key is divisionId. No field
 * is derived from another, and nothing here computes the total minutes from the shift times or
 * break values.
 */
package net.lanmenex.common.bean.timesheet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Timesheet implements Serializable {

    @Expose
    @SerializedName("approved")
    private boolean approved;

    /**
     * The field's casing differs from its JSON key divisionId; renaming the field leaves the JSON
     * unchanged, but editing the annotation changes the wire format.
     */
    @Expose
    @SerializedName("divisionId")
    private String divisionID;

    @Expose
    @SerializedName("divisionName")
    private String divisionName;

    /**
     * Null until set; the JSON key spells employee while the field type spells Employe, so the key
     * must be kept exactly as written.
     */
    @Expose
    @SerializedName("employeeHoraireCostDistribution")
    private EmployeHoraireCostDistribution employeeHoraireCostDistribution;

    @Expose
    @SerializedName("eventDate")
    private Date eventDate;

    @Expose
    @SerializedName("job")
    private String job;

    @Expose
    @SerializedName("jobId")
    private String jobId;

    /**
     * The explicit false is the same as the Java default, so an absent key and a fresh object both
     * read as false.
     */
    @Expose
    @SerializedName("meal1Paid")
    private boolean meal1Paid = false;

    /**
     * Minute counts are plain ints that default to 0; no range or sign is enforced on any of them.
     */
    @Expose
    @SerializedName("meal1DurationInMin")
    private int meal1DurationInMin;

    @Expose
    @SerializedName("meal2DurationInMin")
    private int meal2DurationInMin;

    @Expose
    @SerializedName("meal2Paid")
    private boolean meal2Paid = false;

    @Expose
    @SerializedName("overBreak1DurationInMin")
    private int overBreak1DurationInMin;

    @Expose
    @SerializedName("overBreak2DurationInMin")
    private int overBreak2DurationInMin;

    @Expose
    @SerializedName("punchedBreak1DurationInMin")
    private int punchedBreak1DurationInMin;

    @Expose
    @SerializedName("punchedBreak2DurationInMin")
    private int punchedBreak2DurationInMin;

    /**
     * A primitive long, so an entry with no schedule reads as 0 rather than null.
     */
    @Expose
    @SerializedName("scheduleId")
    private long scheduleId;

    @Expose
    @SerializedName("shiftEnd")
    private Date shiftEnd;

    @Expose
    @SerializedName("shiftStart")
    private Date shiftStart;

    @Expose
    @SerializedName("timesheetNote")
    private String timesheetNote;

    /**
     * Kept as given and never checked against the shift or break fields; for example, an 08:00 to
     * 16:00 shift with a 30-minute meal may carry 480, 450 or any other number.
     */
    @Expose
    @SerializedName("totalDurationInMin")
    private int totalDurationInMin;

    /**
     * Gson writes and reads the enum constant name by default, so ABSAUTHNONPAYE travels as
     * ABSAUTHNONPAYE and not as its code ABSAUTH.
     */
    @Expose
    @SerializedName("type")
    private FTempsType type;

    @Expose
    @SerializedName("unitId")
    private String unitId;

    public String getDivisionID() {
        return divisionID;
    }

    public String getDivisionName() {
        return divisionName;
    }

    public EmployeHoraireCostDistribution getEmployeeHoraireCostDistribution() {
        return employeeHoraireCostDistribution;
    }

    public Date getEventDate() {
        return eventDate;
    }

    public String getJob() {
        return job;
    }

    public String getJobId() {
        return jobId;
    }

    public int getMeal1DurationInMin() {
        return meal1DurationInMin;
    }

    public int getMeal2DurationInMin() {
        return meal2DurationInMin;
    }

    public int getOverBreak1DurationInMin() {
        return overBreak1DurationInMin;
    }

    public int getOverBreak2DurationInMin() {
        return overBreak2DurationInMin;
    }

    public int getPunchedBreak1DurationInMin() {
        return punchedBreak1DurationInMin;
    }

    public int getPunchedBreak2DurationInMin() {
        return punchedBreak2DurationInMin;
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public Date getShiftEnd() {
        return shiftEnd;
    }

    public Date getShiftStart() {
        return shiftStart;
    }

    public String getTimesheetNote() {
        return timesheetNote;
    }

    public int getTotalDurationInMin() {
        return totalDurationInMin;
    }

    public FTempsType getType() {
        return type;
    }

    public String getUnitId() {
        return unitId;
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isMeal1Paid() {
        return meal1Paid;
    }

    public boolean isMeal2Paid() {
        return meal2Paid;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setDivisionID(String divisionID) {
        this.divisionID = divisionID;
    }

    public void setDivisionName(String divisionName) {
        this.divisionName = divisionName;
    }

    public void setEmployeeHoraireCostDistribution(EmployeHoraireCostDistribution employeeHoraireCostDistribution) {
        this.employeeHoraireCostDistribution = employeeHoraireCostDistribution;
    }

    public void setEventDate(Date eventDate) {
        this.eventDate = eventDate;
    }

    public void setJob(String job) {
        this.job = job;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setMeal1DurationInMin(int meal1DurationInMin) {
        this.meal1DurationInMin = meal1DurationInMin;
    }

    public void setMeal1Paid(boolean meal1Paid) {
        this.meal1Paid = meal1Paid;
    }

    public void setMeal2DurationInMin(int meal2DurationInMin) {
        this.meal2DurationInMin = meal2DurationInMin;
    }

    public void setMeal2Paid(boolean meal2Paid) {
        this.meal2Paid = meal2Paid;
    }

    public void setOverBreak1DurationInMin(int overBreak1DurationInMin) {
        this.overBreak1DurationInMin = overBreak1DurationInMin;
    }

    public void setOverBreak2DurationInMin(int overBreak2DurationInMin) {
        this.overBreak2DurationInMin = overBreak2DurationInMin;
    }

    public void setPunchedBreak1DurationInMin(int punchedBreak1DurationInMin) {
        this.punchedBreak1DurationInMin = punchedBreak1DurationInMin;
    }

    public void setPunchedBreak2DurationInMin(int punchedBreak2DurationInMin) {
        this.punchedBreak2DurationInMin = punchedBreak2DurationInMin;
    }

    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setShiftEnd(Date shiftEnd) {
        this.shiftEnd = shiftEnd;
    }

    public void setShiftStart(Date shiftStart) {
        this.shiftStart = shiftStart;
    }

    public void setTimesheetNote(String timesheetNote) {
        this.timesheetNote = timesheetNote;
    }

    public void setTotalDurationInMin(int totalDurationInMin) {
        this.totalDurationInMin = totalDurationInMin;
    }

    public void setType(FTempsType type) {
        this.type = type;
    }

    public void setUnitId(String unitId) {
        this.unitId = unitId;
    }
}
