/*
 * Carries an employee code under the JSON key "employeeCode" and a reference date under "refDt".
 * The no-argument constructor leaves both null, and the one-argument constructor leaves the date
 * null.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Bean permettant le transport d'information minime sur un employé
 */

public class EmployeeMinInfo implements Serializable
{
    @Expose @SerializedName("employeeCode")
    private String employeeCode;
    @Expose @SerializedName("refDt")
    private Date refDate;

    public EmployeeMinInfo() {
        this.employeeCode = null;
    }

    public EmployeeMinInfo(String codeEmploye, Date refDt) {
        this.employeeCode = codeEmploye;
        this.refDate = refDt;
    }

    public EmployeeMinInfo(String codeEmploye) {
        this.employeeCode = codeEmploye;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof EmployeeMinInfo)) return false;

        EmployeeMinInfo emin = (EmployeeMinInfo) obj;
        // Equality, the hash and toString depend on the code alone, so two instances with the same
        // code but different dates are equal. Two null codes are also equal, and a null code
        // hashes to 0.
        return Objects.equals(employeeCode, emin.employeeCode);
    }

    public String getEmployeeCode() {
        return employeeCode;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(employeeCode);
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    @Override
    public String toString() {
        return "EmployeeMinInfo{" +
                "employeeCode='" + employeeCode + '\'' +
                '}';
    }
}
