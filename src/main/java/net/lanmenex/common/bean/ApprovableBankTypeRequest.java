/*
 * Data holder for a request against a bank type, read from and written to JSON through Gson
 * annotations and accessed with plain getters and setters. Every field is marked @Expose, so it
 * takes part even when Gson is set to skip unannotated fields. No method checks or relates fields
 * to each other: the single-day value fields and the from/to pairs are stored independently, and
 * callers must keep them consistent. Equality is Object identity, so two requests with identical
 * fields are not equal.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;

import net.lanmenex.common.BankType;
import net.lanmenex.common.bean.timebank.BankTypeEmployee;

public class ApprovableBankTypeRequest implements Serializable {
    @Expose
    @SerializedName("id")
    private long id;
    @Expose
    @SerializedName("approvalState")
    private ApprovalState approvalState;
    @Expose
    @SerializedName("requesterFullName")
    private String requesterFullName;
    @Expose
    @SerializedName("requesterNote")
    private String requesterNote;
    @Expose
    @SerializedName("fromDate")
    private Date fromDate;
    @Expose
    @SerializedName("toDate")
    private Date toDate;
    @Expose
    @SerializedName("refDate")
    private Date refDate;
    @Expose
    @SerializedName("approverNote")
    private String approverNote;
    @Expose
    @SerializedName("scheduleId")
    private long scheduleId;
    /**
     * The Java name differs from the JSON key: this field travels as "employeeCode".
     */
    @Expose
    @SerializedName("employeeCode")
    private String requesterEmployeeCode;
    /**
     * Travels as "recipientId" in JSON, so a payload using that key fills approverCode.
     */
    @Expose
    @SerializedName("recipientId")
    private String approverCode;
    /**
     * Serialized under "bank", separately from bankTypeId; nothing keeps the object and the id in
     * agreement.
     */
    @Expose
    @SerializedName("bank")
    private BankType bankType;
    @Expose
    @SerializedName("bankTypeId")
    private long bankTypeId;
    /**
     * Like the longs, a boolean key missing from the JSON leaves the field false.
     */
    @Expose
    @SerializedName("multipleDays")
    private boolean multipleDays;

    @Expose
    @SerializedName("completeDay")
    private boolean completeDay;

    @Expose
    @SerializedName("valueInMinutes")
    private long valueInMinutes;

    @Expose
    @SerializedName("fromDateCompleteDay")
    private boolean fromDateCompleteDay;
    @Expose
    @SerializedName("fromValueInMinutes")
    private long fromValueInMinutes;

    @Expose
    @SerializedName("toDateCompleteDay")
    private boolean toDateCompleteDay;
    @Expose
    @SerializedName("toValueInMinutes")
    private long toValueInMinutes;




    /**
     * Read by Gson as a nested object; stays null when the key is missing.
     */
    @Expose
    @SerializedName("selectedBankTypeEmployee")
    private BankTypeEmployee selectedBankTypeEmployee;

    /**
     * Getters return stored references as is, so a Date obtained here and then changed alters this
     * request.
     */
    public ApprovalState getApprovalState() {
        return approvalState;
    }

    public String getApproverCode() {
        return approverCode;
    }

    public String getApproverNote() {
        return approverNote;
    }

    public BankType getBankType() {
        return bankType;
    }

    public long getBankTypeId() {
        return bankTypeId;
    }

    public Date getFromDate() {
        return fromDate;
    }

    public long getFromValueInMinutes() {
        return fromValueInMinutes;
    }

    public long getId() {
        return id;
    }

    public Date getRefDate() {
        return refDate;
    }

    public String getRequesterEmployeeCode() {
        return requesterEmployeeCode;
    }

    public String getRequesterFullName() {
        return requesterFullName;
    }

    public String getRequesterNote() {
        return requesterNote;
    }

    public long getScheduleId() {
        return scheduleId;
    }

    public BankTypeEmployee getSelectedBankTypeEmployee() {
        return selectedBankTypeEmployee;
    }

    public Date getToDate() {
        return toDate;
    }

    public long getToValueInMinutes() {
        return toValueInMinutes;
    }

    public long getValueInMinutes() {
        return valueInMinutes;
    }

    public boolean isCompleteDay() {
        return completeDay;
    }

    public boolean isFromDateCompleteDay() {
        return fromDateCompleteDay;
    }

    public boolean isMultipleDays() {
        return multipleDays;
    }

    public boolean isToDateCompleteDay() {
        return toDateCompleteDay;
    }

    public void setApprovalState(ApprovalState approvalState) {
        this.approvalState = approvalState;
    }

    /**
     * Writes the field sent as "recipientId" in JSON.
     */
    public void setApproverCode(String approverCode) {
        this.approverCode = approverCode;
    }

    public void setApproverNote(String approverNote) {
        this.approverNote = approverNote;
    }

    public void setBankType(BankType bankType) {
        this.bankType = bankType;
    }

    public void setBankTypeId(long bankTypeId) {
        this.bankTypeId = bankTypeId;
    }

    public void setCompleteDay(boolean completeDay) {
        this.completeDay = completeDay;
    }

    /**
     * Stores the given Date without copying; later changes to the caller's Date show up here.
     */
    public void setFromDate(Date fromDate) {
        this.fromDate = fromDate;
    }

    public void setFromDateCompleteDay(boolean fromDateCompleteDay) {
        this.fromDateCompleteDay = fromDateCompleteDay;
    }

    public void setFromValueInMinutes(long fromValueInMinutes) {
        this.fromValueInMinutes = fromValueInMinutes;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setMultipleDays(boolean multipleDays) {
        this.multipleDays = multipleDays;
    }

    public void setRefDate(Date refDate) {
        this.refDate = refDate;
    }

    /**
     * Sets the value sent under the JSON key "employeeCode".
     */
    public void setRequesterEmployeeCode(String requesterEmployeeCode) {
        this.requesterEmployeeCode = requesterEmployeeCode;
    }

    public void setRequesterFullName(String requesterFullName) {
        this.requesterFullName = requesterFullName;
    }

    public void setRequesterNote(String requesterNote) {
        this.requesterNote = requesterNote;
    }

    public void setScheduleId(long scheduleId) {
        this.scheduleId = scheduleId;
    }

    public void setSelectedBankTypeEmployee(BankTypeEmployee selectedBankTypeEmployee) {
        this.selectedBankTypeEmployee = selectedBankTypeEmployee;
    }

    public void setToDate(Date toDate) {
        this.toDate = toDate;
    }

    public void setToDateCompleteDay(boolean toDateCompleteDay) {
        this.toDateCompleteDay = toDateCompleteDay;
    }

    public void setToValueInMinutes(long toValueInMinutes) {
        this.toValueInMinutes = toValueInMinutes;
    }

    public void setValueInMinutes(long valueInMinutes) {
        this.valueInMinutes = valueInMinutes;
    }
}
