/*
 * Serializable definition of one survey question: its id, the id of its survey, the description
 * text, the question type, an active flag, a sort position and a free-form otherRef string. Gson
 * maps every field to a JSON key of the same name, and equals and hashCode both cover all seven
 * fields.
 */
package net.lanmenex.common.bean.survey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class SurveyQuestion implements Serializable {

    @Expose
    @SerializedName("active")
    private boolean active;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("otherRef")
    private String otherRef;

    /**
     * Kept as an int, unlike the long sortOrder on Survey.
     */
    @Expose
    @SerializedName("sortOrder")
    private int sortOrder;

    /**
     * Links back to Survey.id by value, and nothing here checks that such a survey exists.
     */
    @Expose
    @SerializedName("surveyId")
    private long surveyId;

    @Expose
    @SerializedName("type")
    private SurveyQuestionType type;

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getOtherRef() {
        return otherRef;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public long getSurveyId() {
        return surveyId;
    }

    public SurveyQuestionType getType() {
        return type;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOtherRef(String otherRef) {
        this.otherRef = otherRef;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSurveyId(long surveyId) {
        this.surveyId = surveyId;
    }

    public void setType(SurveyQuestionType type) {
        this.type = type;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SurveyQuestion)) return false;
        SurveyQuestion that = (SurveyQuestion) o;
        // Unlike in SurveyAnswerChoice, sortOrder takes part here, so moving a question changes
        // its equality and hash. type is an enum compared by identity, and a null description or
        // otherRef matches only null.
        return id == that.id &&
                surveyId == that.surveyId &&
                active == that.active &&
                sortOrder == that.sortOrder &&
                Objects.equals(description, that.description) &&
                type == that.type &&
                Objects.equals(otherRef, that.otherRef);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields as equals, in a different order; the order changes the hash
        // value but not its consistency with equals.
        return Objects.hash(id, surveyId, description, type, active, sortOrder, otherRef);
    }
}
