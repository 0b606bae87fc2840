/*
 * Holds one expense entry as a Gson-mapped bean: each field carries @Expose and a @SerializedName
 * equal to its own name, so the JSON keys match the Java field names. Callers fill it through the
 * setters and read it through the getters. No method validates or links fields, so the approval
 * and lock fields can be set independently of each other. equals and hashCode rest on a subset of
 * the fields that leaves out the note and the approval and lock details.
 */
package net.lanmenex.common.bean.expenses;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Serializable with no declared serialVersionUID, so the JVM derives one from the class shape, and
 * changing the fields can stop older serialized forms from being read.
 */
public class Expense implements Serializable {

    @Expose
    @SerializedName("id")
    private long id;

    @Expose
    @SerializedName("employeeId")
    private String employeeId;

    @Expose
    @SerializedName("expenseTypeId")
    private long expenseTypeId;

    @Expose
    @SerializedName("eventDt")
    private Date eventDt;

    @Expose
    @SerializedName("description")
    private String description;

    @Expose
    @SerializedName("note")
    private String note;

    @Expose
    @SerializedName("nbUnit")
    private double nbUnit;

    @Expose
    @SerializedName("amount")
    private double amount ;


    /**
     * Starts false, so an expense built in code, or read from JSON without an approved key, counts
     * as unapproved until setApproved(true) is called.
     */
    @Expose
    @SerializedName("approved")
    private boolean approved = false;

    @Expose
    @SerializedName("approvedBy")
    private String approvedBy;

    @Expose
    @SerializedName("approvedByFullName")
    private String approvedByFullName;

    @Expose
    @SerializedName("approvedOn")
    private Date approvedOn;

    /**
     * Starts false like approved; lockedBy, lockedByFullName and lockedOn are neither set nor
     * cleared when this flag changes.
     */
    @Expose
    @SerializedName("locked")
    private boolean locked = false;

    @Expose
    @SerializedName("lockedBy")
    private String lockedBy;

    @Expose
    @SerializedName("lockedByFullName")
    private String lockedByFullName;

    @Expose
    @SerializedName("lockedOn")
    private Date lockedOn;

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Expense)) return false;
        Expense expense = (Expense) o;
        // Compares id, expenseTypeId, both doubles, both flags, employeeId, eventDt and
        // description; note and the approvedBy, approvedOn, lockedBy and lockedOn details are
        // ignored, so two expenses that differ only there are equal. Double.compare treats NaN as
        // equal to NaN but 0.0 and -0.0 as different.
        return id == expense.id &&
                expenseTypeId == expense.expenseTypeId &&
                Double.compare(expense.nbUnit, nbUnit) == 0 &&
                Double.compare(expense.amount, amount) == 0 &&
                approved == expense.approved &&
                locked == expense.locked &&
                Objects.equals(employeeId, expense.employeeId) &&
                Objects.equals(eventDt, expense.eventDt) &&
                Objects.equals(description, expense.description);
    }

    public double getAmount() {
        return amount;
    }

    public String getApprovedBy() {
        return approvedBy;
    }

    public String getApprovedByFullName() {
        return approvedByFullName;
    }

    public Date getApprovedOn() {
        return approvedOn;
    }

    public String getDescription() {
        return description;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    /**
     * Returns the stored Date instance itself, not a copy, so changing it through the result also
     * changes this expense's equals and hashCode.
     */
    public Date getEventDt() {
        return eventDt;
    }

    public long getExpenseTypeId() {
        return expenseTypeId;
    }

    public long getId() {
        return id;
    }

    public String getLockedBy() {
        return lockedBy;
    }

    public String getLockedByFullName() {
        return lockedByFullName;
    }

    public Date getLockedOn() {
        return lockedOn;
    }

    public double getNbUnit() {
        return nbUnit;
    }

    public String getNote() {
        return note;
    }

    @Override
    public int hashCode() {
        // Hashes exactly the nine fields that equals compares, so equal objects get equal hash
        // codes; changing any of them while the object is in a HashSet or is a HashMap key leaves
        // it under its old hash.
        return Objects.hash(id, expenseTypeId, employeeId, eventDt, description, nbUnit, amount, approved, locked);
    }

    public boolean isApproved() {
        return approved;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setAmount(double amount) {
        this.amount = amount;
    }

    public void setApproved(boolean approved) {
        this.approved = approved;
    }

    public void setApprovedBy(String approvedBy) {
        this.approvedBy = approvedBy;
    }

    public void setApprovedByFullName(String approvedByFullName) {
        this.approvedByFullName = approvedByFullName;
    }

    public void setApprovedOn(Date approvedOn) {
        this.approvedOn = approvedOn;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setEventDt(Date eventDt) {
        this.eventDt = eventDt;
    }

    public void setExpenseTypeId(long expenseTypeId) {
        this.expenseTypeId = expenseTypeId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    public void setLockedBy(String lockedBy) {
        this.lockedBy = lockedBy;
    }

    public void setLockedByFullName(String lockedByFullName) {
        this.lockedByFullName = lockedByFullName;
    }

    public void setLockedOn(Date lockedOn) {
        this.lockedOn = lockedOn;
    }

    public void setNbUnit(double nbUnit) {
        this.nbUnit = nbUnit;
    }

    public void setNote(String note) {
        this.note = note;
    }
}
