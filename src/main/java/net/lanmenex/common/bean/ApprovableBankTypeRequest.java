package net.lanmenex.common.bean;

import serialization.BoundField;
import serialization.SerializedField;

import java.io.Serializable;
import java.util.Date;

import net.lanmenex.common.BankType;
import net.lanmenex.common.bean.timebank.BankTypeEmployee;

/**
 * No equals or hashCode is defined, so two requests are equal only when they are the same object.
 * Several wire keys differ from the Java names: requesterEmployeeCode is "employeeCode",
 * approverCode is "recipientId", and bankType is "bank".
 */
public class ApprovableBankTypeRequest implements Serializable {
    @SerializedField
    @BoundField("id")
    private long id;
    @SerializedField
    @BoundField("approvalState")
    private ApprovalState approvalState;
    @SerializedField
    @BoundField("requesterFullName")
    private String requesterFullName;
    @SerializedField
    @BoundField("requesterNote")
    private String requesterNote;
    @SerializedField
    @BoundField("fromDate")
    private Date fromDate;
    @SerializedField
    @BoundField("toDate")
    private Date toDate;
    @SerializedField
    @BoundField("refDate")
    private Date refDate;
    @SerializedField
    @BoundField("approverNote")
    private String approverNote;
    @SerializedField
    @BoundField("scheduleId")
    private long scheduleId;
    @SerializedField
    @BoundField("employeeCode")
    private String requesterEmployeeCode;
    @SerializedField
    @BoundField("recipientId")
    private String approverCode;
    @SerializedField
    @BoundField("bank")
    private BankType bankType;
    @SerializedField
    @BoundField("bankTypeId")
    private long bankTypeId;
    @SerializedField
    @BoundField("multipleDays")
    private boolean multipleDays;

    @SerializedField
    @BoundField("completeDay")
    private boolean completeDay;

    @SerializedField
    @BoundField("valueInMinutes")
    private long valueInMinutes;

    @SerializedField
    @BoundField("fromDateCompleteDay")
    private boolean fromDateCompleteDay;
    @SerializedField
    @BoundField("fromValueInMinutes")
    private long fromValueInMinutes;

    @SerializedField
    @BoundField("toDateCompleteDay")
    private boolean toDateCompleteDay;
    @SerializedField
    @BoundField("toValueInMinutes")
    private long toValueInMinutes;




    /**
     * Getters hand out the same Date and BankTypeEmployee instances, so changing them changes this
     * request.
     */
    @SerializedField
    @BoundField("selectedBankTypeEmployee")
    private BankTypeEmployee selectedBankTypeEmployee;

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
