/*
 * Holds one evaluation's header data: title, description, language, type, owner, sort order, and
 * flags for active, read-only and deletable. Gson maps each field one to one onto a JSON key of
 * the same name. EvaluationEmployeeAggregation embeds it next to an employee's assignment and
 * question list.
 */
package net.lanmenex.common.bean.evaluation;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;

public class Evaluation implements Cloneable, Serializable {

	@Expose
	@SerializedName(value = "active")
	private boolean active;

	@Expose
	@SerializedName(value = "canBeDeleted")
	private boolean canBeDeleted = false;

	@Expose
	@SerializedName(value = "createdDt")
	private Date createdDt;

	@Expose
	@SerializedName(value = "description")
	private String description;

	@Expose
	@SerializedName(value = "evaluationType")
	private EvaluationType evaluationType;

	@Expose
	@SerializedName(value = "id")
	private long id;

	@Expose
	@SerializedName(value = "language")
	private String language;

	@Expose
	@SerializedName(value = "otherRef")
	private String otherRef;

	@Expose
	@SerializedName(value = "ownerEmployeeId")
	private String ownerEmployeeId;

	@Expose
	@SerializedName(value = "ownerFullName")
	private String ownerFullName;

	@Expose
	@SerializedName(value = "readonly")
	private boolean readonly = false;

	@Expose
	@SerializedName(value = "sortOrder")
	private long sortOrder;

	@Expose
	@SerializedName(value = "title")
	private String title;

	public Date getCreatedDt() {
		return createdDt;
	}

	public String getDescription() {
		return description;
	}

	public EvaluationType getEvaluationType() {
		return evaluationType;
	}

	public long getId() {
		return id;
	}

	public String getLanguage() {
		return language;
	}

	public String getOtherRef() {
		return otherRef;
	}

	public String getOwnerEmployeeId() {
		return ownerEmployeeId;
	}

	public String getOwnerFullName() {
		return ownerFullName;
	}

	public long getSortOrder() {
		return sortOrder;
	}

	public String getTitle() {
		return title;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isCanBeDeleted() {
		return canBeDeleted;
	}

	public boolean isReadonly() {
		return readonly;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setCanBeDeleted(boolean canBeDeleted) {
		this.canBeDeleted = canBeDeleted;
	}

	public void setCreatedDt(Date createdDt) {
		this.createdDt = createdDt;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setEvaluationType(EvaluationType evaluationType) {
		this.evaluationType = evaluationType;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLanguage(String language) {
		this.language = language;
	}

	public void setOtherRef(String otherRef) {
		this.otherRef = otherRef;
	}

	public void setOwnerEmployeeId(String ownerEmployeeId) {
		this.ownerEmployeeId = ownerEmployeeId;
	}

	public void setOwnerFullName(String ownerFullName) {
		this.ownerFullName = ownerFullName;
	}

	public void setReadonly(boolean readonly) {
		this.readonly = readonly;
	}

	public void setSortOrder(long sortOrder) {
		this.sortOrder = sortOrder;
	}

	public void setTitle(String title) {
		this.title = title;
	}

}
