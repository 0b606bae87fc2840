/*
 * Serializable record of one employee's state on one survey: employee id and full name, survey id,
 * and the active and completed flags. Gson maps each field to a JSON key of the same name.
 * Equality and hashing cover every field except the full name.
 */
package net.lanmenex.common.bean.survey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class SurveyEmployeeProgress implements Serializable {

    @Expose
    @SerializedName("active")
    private boolean active;

    @Expose
    @SerializedName("completed")
    private boolean completed;

    @Expose
    @SerializedName("employeeId")
    private String employeeId;

    /**
     * Display value only; it takes no part in equals or hashCode.
     */
    @Expose
    @SerializedName("fullName")
    private String fullName;

    @Expose
    @SerializedName("surveyId")
    private long surveyId;


    public String getEmployeeId() {
        return employeeId;
    }

    public String getFullName() {
        return fullName;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public boolean isActive() {
        return active;
    }

    public boolean isCompleted() {
        return completed;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SurveyEmployeeProgress)) return false;
        SurveyEmployeeProgress that = (SurveyEmployeeProgress) o;
        // Identity combines survey id, employee id and both flags. Flipping completed from false
        // to true yields an unequal object with a different hash, so an entry kept in a hash-based
        // set has to be removed before a flag changes and added back afterwards.
        return surveyId == that.surveyId &&
                completed == that.completed &&
                active == that.active &&
                Objects.equals(employeeId, that.employeeId);
    }

    @Override
    public int hashCode() {
        return Objects.hash(surveyId, employeeId, completed, active);
    }
}
