/*
 * Holds one bank-type balance as a Gson-mapped, serializable value: identifiers, the bank type's
 * name, a minute balance, a day length in minutes, a period between two dates and an active flag.
 * Each field carries @Expose and a @SerializedName equal to its own name, so JSON keys match field
 * names, and a Gson configured to require @Expose still maps every field. equals and hashCode use
 * the same nine fields, so instances can serve as set elements or map keys while those fields stay
 * unchanged.
 */
package net.lanmenex.common.bean.timebank;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class BankTypeEmployee implements Serializable {

    /**
     * Starts at -1 and keeps that value when the JSON has no id key, because Gson builds the
     * object through the implicit no-argument constructor before filling fields. equals compares
     * it, so an object still at -1 never equals one whose id was set to another value.
     */
    @SerializedName("id")
    @Expose
    private long id = -1;
    @SerializedName("bankTypeId")
    @Expose
    private long bankTypeId;
    @SerializedName("bankTypeName")
    @Expose
    private String bankTypeName;
    @SerializedName("employeeId")
    @Expose
    private String employeeId;
    @SerializedName("timeInBankInMinutes")
    @Expose
    private long timeInBankInMinutes;
    @SerializedName("oneDayInMinutes")
    @Expose
    private long oneDayInMinutes;
    @SerializedName("periodStartDt")
    @Expose
    private Date periodStartDt;
    @SerializedName("periodEndDt")
    @Expose
    private Date periodEndDt;
    /**
     * Defaults to true when the JSON has no active key, for the same reason as id.
     */
    @SerializedName("active")
    @Expose
    private boolean active = true;

    /**
     * Uses instanceof, so subclass instances can compare equal. The Date fields compare by
     * millisecond instant through Date.equals, and either side may be null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BankTypeEmployee)) return false;
        BankTypeEmployee that = (BankTypeEmployee) o;
        return id == that.id &&
                bankTypeId == that.bankTypeId &&
                timeInBankInMinutes == that.timeInBankInMinutes &&
                oneDayInMinutes == that.oneDayInMinutes &&
                active == that.active &&
                Objects.equals(bankTypeName, that.bankTypeName) &&
                Objects.equals(employeeId, that.employeeId) &&
                Objects.equals(periodStartDt, that.periodStartDt) &&
                Objects.equals(periodEndDt, that.periodEndDt);
    }

    public long getBankTypeId() {
        return this.bankTypeId;
    }

    public String getBankTypeName() {
        return this.bankTypeName;
    }

    public String getEmployeeId() {
        return this.employeeId;
    }

    public long getId() {
        return this.id;
    }

    public long getOneDayInMinutes() {
        return this.oneDayInMinutes;
    }

    public Date getPeriodEndDt() {
        return this.periodEndDt;
    }

    public Date getPeriodStartDt() {
        return this.periodStartDt;
    }

    public long getTimeInBankInMinutes() {
        return this.timeInBankInMinutes;
    }

    /**
     * Hashes the same nine fields that equals compares, boxing the primitives. Changing any of
     * them after the object is placed in a hash-based collection leaves the entry under its old
     * bucket.
     */
    @Override
    public int hashCode() {
        return Objects.hash(id, bankTypeId, bankTypeName, employeeId, timeInBankInMinutes, oneDayInMinutes, periodStartDt, periodEndDt, active);
    }

    public boolean isActive() {
        return this.active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setBankTypeId(long bankTypeId) {
        this.bankTypeId = bankTypeId;
    }

    public void setBankTypeName(String bankTypeName) {
        this.bankTypeName = bankTypeName;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOneDayInMinutes(long oneDayInMinutes) {
        this.oneDayInMinutes = oneDayInMinutes;
    }

    public void setPeriodEndDt(Date periodEndDt) {
        this.periodEndDt = periodEndDt;
    }

    public void setPeriodStartDt(Date periodStartDt) {
        this.periodStartDt = periodStartDt;
    }

    public void setTimeInBankInMinutes(long timeInBankInMinutes) {
        this.timeInBankInMinutes = timeInBankInMinutes;
    }
}
