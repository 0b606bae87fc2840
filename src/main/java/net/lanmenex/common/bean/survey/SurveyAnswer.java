/*
 * Serializable record of one employee's answer to one survey question: the answering employee id,
 * the id of the question, the answer value as text, and the time it was received. Gson maps each
 * field to a JSON key of the same name, and equals and hashCode both cover all five fields.
 */
package net.lanmenex.common.bean.survey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class SurveyAnswer implements Serializable {

    @Expose
    @SerializedName("employeeId")
    private String employeeId;

    @Expose
    @SerializedName("id")
    private long id;

    /**
     * A mutable Date that the getter and setter pass through without copying, so changing it
     * afterwards alters this answer's equality and hash.
     */
    @Expose
    @SerializedName("receivedDt")
    private Date receivedDt;

    /**
     * Refers to SurveyQuestion.id by value rather than holding the question object.
     */
    @Expose
    @SerializedName("surveyQuestionId")
    private long surveyQuestionId;

    @Expose
    @SerializedName("value")
    private String value;

    public String getEmployeeId() {
        return employeeId;
    }

    public long getId() {
        return id;
    }

    public Date getReceivedDt() {
        return receivedDt;
    }

    public long getSurveyQuestionId() {
        return surveyQuestionId;
    }

    public String getValue() {
        return value;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setReceivedDt(Date receivedDt) {
        this.receivedDt = receivedDt;
    }

    public void setSurveyQuestionId(long surveyQuestionId) {
        this.surveyQuestionId = surveyQuestionId;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SurveyAnswer)) return false;
        SurveyAnswer that = (SurveyAnswer) o;
        // Two answers with the same id but a different value or receive time are unequal, and a
        // null receivedDt matches only another null.
        return id == that.id &&
                surveyQuestionId == that.surveyQuestionId &&
                Objects.equals(value, that.value) &&
                Objects.equals(employeeId, that.employeeId) &&
                Objects.equals(receivedDt, that.receivedDt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, surveyQuestionId, value, employeeId, receivedDt);
    }
}
