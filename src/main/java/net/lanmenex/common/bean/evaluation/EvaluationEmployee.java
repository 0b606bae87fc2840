/*
 * Holds one employee's assignment to an evaluation: the evaluation id, the assessor, two dates, a
 * completion flag and the assessor's note. It has no accessors, so only reflective readers such as
 * Gson fill or read its fields.
 */
package net.lanmenex.common.bean.evaluation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;

public class EvaluationEmployee {

	@Expose
	@SerializedName(value = "assessorEmployeeId")
	private String assessorEmployeeId;

	@Expose
	@SerializedName(value = "assessorFullName")
	private String assessorFullName;

	@Expose
	@SerializedName(value = "completed")
	private boolean completed;

	@Expose
	@SerializedName(value = "dueDt")
	private Date dueDate;

	@Expose
	@SerializedName(value = "employeeId")
	private String employeeId;

	@Expose
	@SerializedName(value = "evaluationId")
	private long evaluationId;

	@Expose
	@SerializedName(value = "eventDt")
	private Date eventDate;

	@Expose
	@SerializedName(value = "id")
	private long id;

	@Expose
	@SerializedName(value = "noteFromAssessor")
	private String noteFromAssessor;

}
