/*
 * Records one schedule entry together with the punches made against it. It carries the schedule
 * id, dates and type, the job and unit, start and end punches, two meal and two break intervals, a
 * task interval and the job's geofences. Gson fills the fields from the JSON keys given, and
 * getters and setters expose them. getLatestTimestampAssociatedWithSameSchedulePunching folds the
 * punch dates into one latest time. equals and hashCode compare every field except the geofence
 * list.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.List;
import java.util.Objects;

public class MobilePunchHistory implements Serializable
{
    /**
     * This is a boxed Integer, so a missing "scheduleId" stays null instead of 0. equals and
     * hashCode handle that null through Objects.
     */
    @Expose
    @SerializedName("scheduleId")
    private Integer scheduleId;

    /**
     * This date is kept apart from the schedule and punch dates and is not part of the
     * latest-timestamp maximum.
     */
    @Expose
    @SerializedName("date")
    private Date date;

    @Expose
    @SerializedName("scheduleStartDate")
    private Date scheduleStartDate;

    @Expose
    @SerializedName("scheduleEndDate")
    private Date scheduleEndDate;

    /**
     * The JSON key is "type". Gson matches it against the HoraireType constant names, so senders
     * must use those exact names.
     */
    @Expose
    @SerializedName("type")
    private HoraireType scheduleType;

    /**
     * Filled from the JSON key "jobDescription".
     */
    @Expose
    @SerializedName("jobDescription")
    private String posteDesc;

    @Expose
    @SerializedName("jobId")
    private String jobId;

    @Expose
    @SerializedName("unitId")
    private String unitId;

    /**
     * This is a separate field from scheduleStartDate, and only this one enters the
     * latest-timestamp maximum.
     */
    @Expose
    @SerializedName("startDate")
    private Date startDate;

    @Expose
    @SerializedName("endDate")
    private Date endDate;

    /**
     * Meal keys end in "Dt" while the break keys below do not. Each field is read only by its
     * exact key, so the suffix must match what the sender writes.
     */
    @Expose
    @SerializedName("meal1StartDt")
    private Date meal1Start;

    @Expose
    @SerializedName("meal1EndDt")
    private Date meal1End;

    @Expose
    @SerializedName("meal2StartDt")
    private Date meal2Start;

    @Expose
    @SerializedName("meal2EndDt")
    private Date meal2End;

    @Expose
    @SerializedName("break1Start")
    private Date break1Start;

    @Expose
    @SerializedName("break1End")
    private Date break1End;

    @Expose
    @SerializedName("break2Start")
    private Date break2Start;

    @Expose
    @SerializedName("break2End")
    private Date break2End;

    @Expose
    @SerializedName("unitDescription")
    private String unitDescription;

    /**
     * Task start and end count toward the latest punch timestamp, but taskName does not.
     */
    @Expose
    @SerializedName("taskStart")
    private Date taskStart;

    @Expose
    @SerializedName("taskEnd")
    private Date taskEnd;

    @Expose
    @SerializedName("taskName")
    private String taskName;

    /**
     * The key is the singular "geoFence". This list is left out of toString, equals and hashCode.
     */
    @Expose
    @SerializedName("geoFence")
    private List<GeoFence> geoFenceList;


    /**
     * Getters return the stored Date itself, so mutating the returned object changes this record
     * and its hash.
     */
    public Date getBreak1End() {
        return break1End;
    }

    public Date getBreak1Start() {
        return break1Start;
    }

    public Date getBreak2End() {
        return break2End;
    }

    public Date getBreak2Start() {
        return break2Start;
    }

    public Date getDate() {
        return date;
    }


    public Date getEndDate() {
        return endDate;
    }

    public Date getMeal1End() {
        return meal1End;
    }

    public Date getMeal1Start() {
        return meal1Start;
    }

    public Date getMeal2End() {
        return meal2End;
    }

    public Date getMeal2Start() {
        return meal2Start;
    }

    public String getPosteDesc() {
        return posteDesc;
    }

    public Date getScheduleEndDate() {
        return scheduleEndDate;
    }

    public Integer getScheduleId() {
        return scheduleId;
    }

    public Date getScheduleStartDate() {
        return scheduleStartDate;
    }

    public HoraireType getScheduleType() {
        return scheduleType;
    }

    public Date getStartDate() {
        return startDate;
    }


    public String getJobId() {
        return jobId;
    }

    public String getUnitId() {
        return unitId;
    }

    /**
     * Setters store the caller's Date reference. If the caller later mutates that Date, this
     * object's value and hash change with it.
     */
    public void setBreak1End(Date break1End) {
        this.break1End = break1End;
    }

    public void setBreak1Start(Date break1Start) {
        this.break1Start = break1Start;
    }

    public void setBreak2End(Date break2End) {
        this.break2End = break2End;
    }

    public void setBreak2Start(Date break2Start) {
        this.break2Start = break2Start;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setMeal1End(Date meal1End) {
        this.meal1End = meal1End;
    }

    public void setMeal1Start(Date meal1Start) {
        this.meal1Start = meal1Start;
    }

    public void setMeal2End(Date meal2End) {
        this.meal2End = meal2End;
    }

    public void setMeal2Start(Date meal2Start) {
        this.meal2Start = meal2Start;
    }

    public void setPosteDesc(String posteDesc) {
        this.posteDesc = posteDesc;
    }

    public void setScheduleEndDate(Date scheduleEndDate) {
        this.scheduleEndDate = scheduleEndDate;
    }

    public void setScheduleId(Integer scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setScheduleStartDate(Date scheduleStartDate) {
        this.scheduleStartDate = scheduleStartDate;
    }

    public void setScheduleType(HoraireType scheduleType) {
        this.scheduleType = scheduleType;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getTaskEnd() {
        return taskEnd;
    }

    public Date getTaskStart() {
        return taskStart;
    }

    public String getTaskName() {
        return taskName;
    }

    public void setTaskEnd(Date taskEnd) {
        this.taskEnd = taskEnd;
    }

    public void setTaskStart(Date taskStart) {
        this.taskStart = taskStart;
    }

    public void setTaskName(String taskName) {
        this.taskName = taskName;
    }

    public String getUnitDescription() {
        return unitDescription;
    }

    public void setUnitDescription(String unitDescription) {
        this.unitDescription = unitDescription;
    }

    public List<GeoFence> getGeoFenceList() {
        return geoFenceList;
    }

    public void setGeoFenceList(List<GeoFence> geoFenceList) {
        this.geoFenceList = geoFenceList;
    }

    /**
     * Prints every field except the geofence list. Dates use Date.toString, so the output follows
     * the default time zone.
     */
    @Override
    public String toString() {
        return "MobilePunchHistory{" +
                "scheduleId=" + scheduleId +
                ", date=" + date +
                ", scheduleStartDate=" + scheduleStartDate +
                ", scheduleEndDate=" + scheduleEndDate +
                ", scheduleType=" + scheduleType +
                ", posteDesc='" + posteDesc + '\'' +
                ", jobId='" + jobId + '\'' +
                ", unitId='" + unitId + '\'' +
                ", startDate=" + startDate +
                ", endDate=" + endDate +
                ", meal1Start=" + meal1Start +
                ", meal1End=" + meal1End +
                ", meal2Start=" + meal2Start +
                ", meal2End=" + meal2End +
                ", break1Start=" + break1Start +
                ", break1End=" + break1End +
                ", break2Start=" + break2Start +
                ", break2End=" + break2End +
                ", unitDescription='" + unitDescription + '\'' +
                ", taskStart=" + taskStart +
                ", taskEnd=" + taskEnd +
                ", taskName='" + taskName + '\'' +
                '}';
    }

    /**
     * Returns the latest timestamp among the punch dates that are set, or 0 when none is set.
     */
    public long getLatestTimestampAssociatedWithSameSchedulePunching()
    {
        // Zero doubles as the answer when no punch date is set.
        long resu = 0;
        try {
            // endDate is assigned rather than combined with Math.max, which relies on this check
            // running first. Placed later, it would overwrite any larger value found before it.
            if (this.getEndDate() != null)
                resu = this.getEndDate().getTime();

            // From here each check keeps the larger of the running value and the field's epoch
            // milliseconds, so the order of these checks does not change the outcome. For example,
            // endDate null, break1Start 9000, meal1End 7000 and startDate 5000 give 9000.
            if (getBreak2End() != null) {
                resu = Math.max(resu, getBreak2End().getTime());
            }

            if (getBreak2Start() != null) {
                resu = Math.max(resu, getBreak2Start().getTime());
            }

            if (getBreak1End() != null) {
                resu = Math.max(resu, getBreak1End().getTime());
            }

            if (getBreak1Start() != null) {
                resu = Math.max(resu, getBreak1Start().getTime());
            }

            if (getMeal2End() != null) {
                resu = Math.max(resu, getMeal2End().getTime());
            }

            if (getMeal2Start() != null) {
                resu = Math.max(resu, getMeal2Start().getTime());
            }

            if (getMeal1End() != null) {
                resu = Math.max(resu, getMeal1End().getTime());
            }

            if (getMeal1Start() != null) {
                resu = Math.max(resu, getMeal1Start().getTime());
            }

            if (getTaskStart() != null) {
                resu = Math.max(resu, getTaskStart().getTime());
            }

            if (getTaskEnd() != null) {
                resu = Math.max(resu, getTaskEnd().getTime());
            }

            // startDate is checked last but counts like the others. date, scheduleStartDate and
            // scheduleEndDate are not part of this maximum.
            if (getStartDate() != null) {
                resu = Math.max(resu, getStartDate().getTime());
            }
        }
        catch (Exception ignored) { }
        // Any exception inside the try is swallowed, and the value reached so far is returned.
        return resu;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof MobilePunchHistory)) return false;
        MobilePunchHistory that = (MobilePunchHistory) o;
        // The negated chain of inequalities amounts to requiring every listed field to be equal.
        // scheduleType uses != because enum constants are singletons, and geoFenceList is not
        // compared.
        return !(!Objects.equals(scheduleId, that.scheduleId) || !Objects.equals(date, that.date) || !Objects.equals(scheduleStartDate, that.scheduleStartDate) || !Objects.equals(scheduleEndDate, that.scheduleEndDate) || scheduleType != that.scheduleType || !Objects.equals(posteDesc, that.posteDesc) || !Objects.equals(jobId, that.jobId) || !Objects.equals(unitId, that.unitId) || !Objects.equals(startDate, that.startDate) || !Objects.equals(endDate, that.endDate) || !Objects.equals(meal1Start, that.meal1Start) || !Objects.equals(meal1End, that.meal1End) || !Objects.equals(meal2Start, that.meal2Start) || !Objects.equals(meal2End, that.meal2End) || !Objects.equals(break1Start, that.break1Start) || !Objects.equals(break1End, that.break1End) || !Objects.equals(break2Start, that.break2Start) || !Objects.equals(break2End, that.break2End) || !Objects.equals(unitDescription, that.unitDescription) || !Objects.equals(taskStart, that.taskStart) || !Objects.equals(taskEnd, that.taskEnd) || !Objects.equals(taskName, that.taskName));
    }

    @Override
    public int hashCode() {
        // Hashes the same 22 fields that equals compares, so equal objects always get equal
        // hashes.
        return Objects.hash(scheduleId, date, scheduleStartDate, scheduleEndDate, scheduleType, posteDesc, jobId, unitId, startDate, endDate, meal1Start, meal1End, meal2Start, meal2End, break1Start, break1End, break2Start, break2End, unitDescription, taskStart, taskEnd, taskName);
    }
}
