/*
 * Describes a job: its id and description, the unit and division it belongs to, the geofences
 * attached to it and whether it is the default job. Gson maps each field to the JSON key shown,
 * and the setters let callers build or patch an instance. Equality and hashing use the id,
 * description, unit, division and default flag, and leave the geofence list out.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

public class JobWithUnit implements Serializable {
    @Expose
    @SerializedName("jobId")
    private String jobId;

    @Expose
    @SerializedName("jobDescription")
    private String jobDescription;

    @Expose
    @SerializedName("unit")
    private Unit unit;

    /**
     * The division has the same type, Unit, as the unit field.
     */
    @Expose
    @SerializedName("division")
    private Unit division;

    /**
     * The JSON key is the singular "geoFence" although the field holds a list.
     */
    @Expose
    @SerializedName("geoFence")
    private List<GeoFence> geoFenceList;

    @Expose
    @SerializedName("defaultJob")
    private boolean defaultJob;


    public String getJobId() {
        return jobId;
    }

    public String getJobDescription() {
        return jobDescription;
    }

    public Unit getUnit() {
        return unit;
    }

    public Unit getDivision() {
        return division;
    }

    public boolean isDefaultJob() {
        return defaultJob;
    }


    /**
     * The geofence list is not printed.
     */
    @Override
    public String toString() {
        return "JobWithUnit{" +
                "jobId='" + jobId + '\'' +
                ", jobDescription='" + jobDescription + '\'' +
                ", unit=" + unit +
                ", division=" + division +
                ", defaultJob=" + defaultJob +
                '}';
    }

    public List<GeoFence> getGeoFenceList() {
        return geoFenceList;
    }

    public void setDivision(Unit division) {
        this.division = division;
    }

    public void setDefaultJob(boolean defaultJob) {
        this.defaultJob = defaultJob;
    }

    public void setGeoFenceList(List<GeoFence> geoFenceList) {
        this.geoFenceList = geoFenceList;
    }

    public void setJobDescription(String jobDescription) {
        this.jobDescription = jobDescription;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public void setUnit(Unit unit) {
        this.unit = unit;
    }

    /**
     * Unit and division are compared through Unit's own equals. Geofence lists are ignored, so two
     * jobs that differ only in their fences are equal and hash alike.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof JobWithUnit)) return false;
        JobWithUnit that = (JobWithUnit) o;
        return defaultJob == that.defaultJob && Objects.equals(jobId, that.jobId) && Objects.equals(jobDescription, that.jobDescription) && Objects.equals(unit, that.unit) && Objects.equals(division, that.division);
    }

    @Override
    public int hashCode() {
        return Objects.hash(jobId, jobDescription, unit, division, defaultJob);
    }
}
