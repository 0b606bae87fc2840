/*
 * Serializable option offered for one survey question, holding its text, its own id, the id of the
 * question it belongs to and a sort position. Gson reads and writes each field under a JSON key of
 * the same name.
 */
package net.lanmenex.common.bean.survey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;

public class SurveyAnswerChoice implements Serializable {

    @Expose
    @SerializedName("choice")
    private String choice;

    @Expose
    @SerializedName("id")
    private long id;

    /**
     * Ordering key used by SurveyQuestionAggregation.sortSurveyAnswerChoices to arrange choices in
     * ascending order.
     */
    @Expose
    @SerializedName("sortOrder")
    private int sortOrder;

    @Expose
    @SerializedName("surveyQuestionId")
    private long surveyQuestionId;

    public String getChoice() {
        return choice;
    }

    public long getId() {
        return id;
    }

    public int getSortOrder() {
        return sortOrder;
    }

    public long getSurveyQuestionId() {
        return surveyQuestionId;
    }

    public void setChoice(String choice) {
        this.choice = choice;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setSortOrder(int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public void setSurveyQuestionId(long surveyQuestionId) {
        this.surveyQuestionId = surveyQuestionId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SurveyAnswerChoice)) return false;
        SurveyAnswerChoice that = (SurveyAnswerChoice) o;
        // sortOrder is left out of both this method and hashCode, so the same choice at a
        // different position still counts as equal.
        return id == that.id &&
                surveyQuestionId == that.surveyQuestionId &&
                Objects.equals(choice, that.choice);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, surveyQuestionId, choice);
    }
}
