/*
 * Bundles what describes one employee's evaluation: the evaluation header, the employee's
 * assignment, first and last names, and a list of question aggregations. Each question aggregation
 * carries its question, choices and answers. Gson maps every field to a JSON key of the same name.
 */
package net.lanmenex.common.bean.evaluation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

public class EvaluationEmployeeAggregation implements Cloneable, Serializable {

	/**
	 * This field and the next three have package access, unlike the private questions list, so
	 * classes in this package can reach them directly.
	 */
	@Expose
	@SerializedName(value = "employeeFirstName")
	String employeeFirstName;

	@Expose
	@SerializedName(value = "employeeLastName")
	String employeeLastName;

	@Expose
	@SerializedName(value = "evaluation")
	Evaluation evaluation;

	@Expose
	@SerializedName(value = "evaluationEmployee")
	EvaluationEmployee evaluationEmployee;

	@Expose
	@SerializedName(value = "questions")
	private List<EvaluationQuestionAggregation> questions;

	public String getEmployeeFirstName() {
		return employeeFirstName;
	}

	public String getEmployeeLastName() {
		return employeeLastName;
	}

	public Evaluation getEvaluation() {
		return evaluation;
	}

	public EvaluationEmployee getEvaluationEmployee() {
		return evaluationEmployee;
	}

	/**
	 * Returns the stored list itself, so changes a caller makes show up in this aggregate. It is
	 * null if never set.
	 */
	public List<EvaluationQuestionAggregation> getQuestions() {
		return questions;
	}

	public void setEmployeeFirstName(String employeeFirstName) {
		this.employeeFirstName = employeeFirstName;
	}

	public void setEmployeeLastName(String employeeLastName) {
		this.employeeLastName = employeeLastName;
	}

	public void setEvaluation(Evaluation evaluation) {
		this.evaluation = evaluation;
	}

	public void setEvaluationEmployee(EvaluationEmployee evaluationEmployee) {
		this.evaluationEmployee = evaluationEmployee;
	}

	/**
	 * Keeps the caller's list reference rather than a copy.
	 */
	public void setQuestions(List<EvaluationQuestionAggregation> questions) {
		this.questions = questions;
	}

}
