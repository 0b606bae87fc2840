/*
 * Per-entry bank type value with an hourly wage, mapped to JSON through Gson annotations and
 * compared by value over all five fields.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.io.Serializable;
import java.util.Objects;

public class BankTypeEmployeHoraire implements Serializable {

    @Expose
    @SerializedName("employeHoraireId")
    private long employeHoraireId;

    /**
     * Unlike employeHoraireId, this and the next three fields have no private modifier, so other
     * classes in this package can read and write them without the setters.
     */
    @Expose
    @SerializedName("valueInMinutes")
    long valueInMinutes;

    @Expose
    @SerializedName("bankTypeName")
    String bankTypeName;

    @Expose
    @SerializedName("hourlyWage")
    double hourlyWage;

    @Expose
    @SerializedName("useNormalEmployeeRate")
    boolean useNormalEmployeeRate;

    /**
     * Empty no-argument constructor; numbers start at 0, the flag at false and the name at null.
     */
    public BankTypeEmployeHoraire() {

    }

    public String getBankTypeName() {
        return bankTypeName;
    }

    public long getEmployeHoraireId() {
        return employeHoraireId;
    }

    public double getHourlyWage() {
        return hourlyWage;
    }

    public long getValueInMinutes() {
        return valueInMinutes;
    }

    public boolean isUseNormalEmployeeRate() {
        return useNormalEmployeeRate;
    }

    public void setBankTypeName(String bankTypeName) {
        this.bankTypeName = bankTypeName;
    }

    public void setEmployeHoraireId(long employeHoraireId) {
        this.employeHoraireId = employeHoraireId;
    }

    public void setHourlyWage(double hourlyWage) {
        this.hourlyWage = hourlyWage;
    }

    public void setUseNormalEmployeeRate(boolean useNormalEmployeeRate) {
        this.useNormalEmployeeRate = useNormalEmployeeRate;
    }

    public void setValueInMinutes(long valueInMinutes) {
        this.valueInMinutes = valueInMinutes;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof BankTypeEmployeHoraire)) return false;
        BankTypeEmployeHoraire that = (BankTypeEmployeHoraire) o;
        // Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // how the boxed Double hashes in hashCode, keeping equals and hashCode consistent.
        return getEmployeHoraireId() == that.getEmployeHoraireId() &&
                getValueInMinutes() == that.getValueInMinutes() &&
                Double.compare(that.getHourlyWage(), getHourlyWage()) == 0 &&
                isUseNormalEmployeeRate() == that.isUseNormalEmployeeRate() &&
                Objects.equals(getBankTypeName(), that.getBankTypeName());
    }

    @Override
    public int hashCode() {
        // Objects.hash boxes the five values into an array and combines them in this order; it
        // covers exactly the fields equals compares.
        return Objects.hash(getEmployeHoraireId(), getValueInMinutes(), getBankTypeName(), getHourlyWage(), isUseNormalEmployeeRate());
    }
}
