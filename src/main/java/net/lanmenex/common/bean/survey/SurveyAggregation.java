/*
 * Bundles one Survey with its questions and the per-employee progress records, giving the whole
 * tree that Gson reads and writes. Each question entry is a SurveyQuestionAggregation carrying its
 * own choices and answers. Equality is structural: it descends into the equals methods of every
 * contained object.
 */
package net.lanmenex.common.bean.survey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class SurveyAggregation implements Serializable {

    @Expose
    @SerializedName("survey")
    private Survey survey;

    @Expose
    @SerializedName("questions")
    private List<SurveyQuestionAggregation> questions = new ArrayList<>();

    /**
     * Read and written under the JSON key progresses rather than the field name. Starts empty,
     * like questions.
     */
    @Expose
    @SerializedName("progresses")
    private List<SurveyEmployeeProgress> surveyEmployeeProgresses = new ArrayList<>();

    public List<SurveyQuestionAggregation> getQuestions() {
        return questions;
    }

    public Survey getSurvey() {
        return survey;
    }

    public List<SurveyEmployeeProgress> getSurveyEmployeeProgresses() {
        return surveyEmployeeProgresses;
    }

    public void setQuestions(List<SurveyQuestionAggregation> questions) {
        this.questions = questions;
    }

    public void setSurvey(Survey survey) {
        this.survey = survey;
    }

    public void setSurveyEmployeeProgresses(List<SurveyEmployeeProgress> surveyEmployeeProgresses) {
        this.surveyEmployeeProgresses = surveyEmployeeProgresses;
    }


    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SurveyAggregation)) return false;
        SurveyAggregation that = (SurveyAggregation) o;
        // List equality requires the same elements in the same order, so two aggregations holding
        // the same questions in a different order are unequal.
        return Objects.equals(survey, that.survey) &&
                Objects.equals(questions, that.questions) &&
                Objects.equals(surveyEmployeeProgresses, that.surveyEmployeeProgresses);
    }

    @Override
    public int hashCode() {
        // Consistent with equals; computing it walks every nested list and object.
        return Objects.hash(survey, questions, surveyEmployeeProgresses);
    }
}
