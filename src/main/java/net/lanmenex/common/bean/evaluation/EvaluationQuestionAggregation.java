/*
 * Groups one question with its answer choices and its answers, plus a flag for whether the
 * question may be deleted. EvaluationEmployeeAggregation holds a list of these.
 */
package net.lanmenex.common.bean.evaluation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EvaluationQuestionAggregation implements Cloneable, Serializable {

	@Expose
	@SerializedName(value = "answerChoices")
	List<EvaluationAnswerChoice> answerChoices;

	@Expose
	@SerializedName(value = "answers")
	List<EvaluationAnswer> answers;

	@Expose
	@SerializedName(value = "canBeDeleted")
	boolean canBeDeleted;

	@Expose
	@SerializedName(value = "question")
	EvaluationQuestion question;

	public List<EvaluationAnswerChoice> getAnswerChoices() {
		// Returns the stored list as is; null when no choices were set or sent.
		return answerChoices;
	}

	public List<EvaluationAnswer> getAnswers() {
		return answers;
	}

	public EvaluationQuestion getQuestion() {
		return question;
	}

	public boolean isCanBeDeleted() {
		return canBeDeleted;
	}

	public void setAnswerChoices(List<EvaluationAnswerChoice> answerChoices) {
		this.answerChoices = answerChoices;
	}

	public void setAnswers(List<EvaluationAnswer> answers) {
		this.answers = answers;
	}

	public void setCanBeDeleted(boolean canBeDeleted) {
		this.canBeDeleted = canBeDeleted;
	}

	public void setQuestion(EvaluationQuestion question) {
		this.question = question;
	}

}
