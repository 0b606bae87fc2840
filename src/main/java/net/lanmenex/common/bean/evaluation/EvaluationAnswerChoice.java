/*
 * Describes one selectable option of a question, found through evaluationQuestionId, with its text
 * and an int position.
 */
package net.lanmenex.common.bean.evaluation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EvaluationAnswerChoice implements Cloneable, Serializable {

	@Expose
	@SerializedName(value = "choice")
	private String choice;

	@Expose
	@SerializedName(value = "evaluationQuestionId")
	private long evaluationQuestionId;

	@Expose
	@SerializedName(value = "id")
	private long id;

	@Expose
	@SerializedName(value = "sortOrder")
	private int sortOrder;

	public String getChoice() {
		return choice;
	}

	public long getEvaluationQuestionId() {
		return evaluationQuestionId;
	}

	public long getId() {
		return id;
	}

	public int getSortOrder() {
		return sortOrder;
	}

	public void setChoice(String choice) {
		this.choice = choice;
	}

	public void setEvaluationQuestionId(long evaluationQuestionId) {
		this.evaluationQuestionId = evaluationQuestionId;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setSortOrder(int sortOrder) {
		this.sortOrder = sortOrder;
	}

}
