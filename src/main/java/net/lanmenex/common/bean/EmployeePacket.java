/*
 * Pairs an Employee with its EmployePrefAppel under the JSON keys "employe" and "prefAppel".
 * Either can be null, because no constructor sets them.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EmployeePacket implements Serializable {

    @Expose @SerializedName("employe") private Employee employee;
    @Expose @SerializedName("prefAppel") private EmployePrefAppel prefAppel;

    public Employee getEmployee() {
        return employee;
    }

    public EmployePrefAppel getPrefAppel() {
        return prefAppel;
    }

    public void setEmployee(Employee employee) {
        this.employee = employee;
    }

    public void setPrefAppel(EmployePrefAppel prefAppel) {
        this.prefAppel = prefAppel;
    }
}
