/*
 * Records one answer to one question within one employee's evaluation assignment, linked through
 * the question's id and the assignment's id. The employee's answer and a manager's answer sit side
 * by side, each as a value plus a free-text note. One record therefore carries both views of the
 * same question.
 */
package net.lanmenex.common.bean.evaluation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class EvaluationAnswer implements Cloneable, Serializable {

	@Expose
	@SerializedName(value = "employeeId")
	private String employeeId;

	@Expose
	@SerializedName(value = "evaluationEmployeeId")
	private long evaluationEmployeeId;

	@Expose
	@SerializedName(value = "evaluationQuestionId")
	private long evaluationQuestionId;

	@Expose
	@SerializedName(value = "id")
	private long id;

	@Expose
	@SerializedName(value = "note")
	private String note;

	@Expose
	@SerializedName(value = "noteFromManager")
	private String noteFromManager;

	@Expose
	@SerializedName(value = "receivedDt")
	private Date receivedDt;

	@Expose
	@SerializedName(value = "value")
	private String value;

	@Expose
	@SerializedName(value = "valueFromManager")
	private String valueFromManager;

	public String getEmployeeId() {
		return employeeId;
	}

	public long getEvaluationEmployeeId() {
		return evaluationEmployeeId;
	}

	public long getEvaluationQuestionId() {
		return evaluationQuestionId;
	}

	public long getId() {
		return id;
	}

	public String getNote() {
		return note;
	}

	public String getNoteFromManager() {
		return noteFromManager;
	}

	public Date getReceivedDt() {
		return receivedDt;
	}

	public String getValue() {
		return value;
	}

	public String getValueFromManager() {
		return valueFromManager;
	}

	public void setEmployeeId(String employeeId) {
		this.employeeId = employeeId;
	}

	public void setEvaluationEmployeeId(long evaluationEmployeeId) {
		this.evaluationEmployeeId = evaluationEmployeeId;
	}

	public void setEvaluationQuestionId(long evaluationQuestionId) {
		this.evaluationQuestionId = evaluationQuestionId;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setNoteFromManager(String noteFromManager) {
		this.noteFromManager = noteFromManager;
	}

	public void setReceivedDt(Date receivedDt) {
		this.receivedDt = receivedDt;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValueFromManager(String valueFromManager) {
		this.valueFromManager = valueFromManager;
	}

}
