/*
 * Groups one SurveyQuestion with its answer choices and collected answers for transfer through
 * Gson, and offers an in-place sort of the choices by their sort position. The lists are returned
 * and stored without copying, so callers share them with this object.
 */
package net.lanmenex.common.bean.survey;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class SurveyQuestionAggregation implements Serializable {

    @Expose
    @SerializedName("question")
    SurveyQuestion question;

    @Expose
    @SerializedName("answerChoices")
    List<SurveyAnswerChoice> answerChoices = new ArrayList<>();

    @Expose
    @SerializedName("answers")
    List<SurveyAnswer> answers = new ArrayList<>();

    public List<SurveyAnswerChoice> getAnswerChoices() {
        return answerChoices;
    }

    public List<SurveyAnswer> getAnswers() {
        return answers;
    }

    public SurveyQuestion getQuestion() {
        return question;
    }

    public void setAnswerChoices(List<SurveyAnswerChoice> answerChoices) {
        this.answerChoices = answerChoices;
    }

    public void setAnswers(List<SurveyAnswer> answers) {
        this.answers = answers;
    }

    public void setQuestion(SurveyQuestion question) {
        this.question = question;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof SurveyQuestionAggregation)) return false;
        SurveyQuestionAggregation that = (SurveyQuestionAggregation) o;
        // Structural equality: the question, then both lists compared element by element in order.
        return Objects.equals(question, that.question) &&
                Objects.equals(answerChoices, that.answerChoices) &&
                Objects.equals(answers, that.answers);
    }

    @Override
    public int hashCode() {
        return Objects.hash(question, answerChoices, answers);
    }



    // UTILS

    public void sortSurveyAnswerChoices() {
        // Sorts the live answerChoices list in place. Collections.sort is stable, so choices with
        // equal sortOrder keep their relative order. A null list, or one passed to
        // setAnswerChoices that does not allow modification, makes this call throw.
        Collections.sort(this.answerChoices, new Comparator<SurveyAnswerChoice>() {
            @Override
            public int compare(SurveyAnswerChoice o1, SurveyAnswerChoice o2) {
                // Sorts ascending by sortOrder: values 3, 1, 2 come out as 1, 2, 3. Comparing
                // through Integer.compareTo avoids the overflow that subtracting the two ints
                // could produce.
                return new Integer(o1.getSortOrder()).compareTo(new Integer(o2.getSortOrder()));
            }
        });
    }

}
