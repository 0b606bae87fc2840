/*
 * Describes one question of an evaluation, tied to its parent through evaluationId, with its text,
 * type, position and active flag. EvaluationAnswer and EvaluationAnswerChoice point back to its id
 * through their evaluationQuestionId.
 */
package net.lanmenex.common.bean.evaluation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EvaluationQuestion implements Cloneable, Serializable {

	@Expose
	@SerializedName(value = "active")
	private boolean active;

	@Expose
	@SerializedName(value = "description")
	private String description;

	@Expose
	@SerializedName(value = "evaluationId")
	private long evaluationId;

	@Expose
	@SerializedName(value = "id")
	private long id;

	@Expose
	@SerializedName(value = "otherRef")
	private String otherRef;

	@Expose
	@SerializedName(value = "sortOrder")
	private int sortOrder;

	@Expose
	@SerializedName(value = "type")
	private EvaluationQuestionType type;

	public String getDescription() {
		return description;
	}

	public long getEvaluationId() {
		return evaluationId;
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

	public EvaluationQuestionType getType() {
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

	public void setEvaluationId(long evaluationId) {
		this.evaluationId = evaluationId;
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

	public void setType(EvaluationQuestionType type) {
		this.type = type;
	}

}
