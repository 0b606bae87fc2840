/*
 * Wrapper carrying a list of EmployeeToNotify entries, read and written by Gson under the JSON key
 * toNotify.
 */
package net.lanmenex.common.bean.notif;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class EmployeeToNotifyAggregation {

    /**
     * The JSON key differs from the field name, so the field can be renamed freely but changing
     * the SerializedName value changes the wire format.
     */
    @Expose
    @SerializedName("toNotify")
    List<EmployeeToNotify> employeeToNotifies = new ArrayList<>();

    public List<EmployeeToNotify> getEmployeeToNotifies() {
        return employeeToNotifies;
    }

    public void setEmployeeToNotifies(List<EmployeeToNotify> employeeToNotifies) {
        this.employeeToNotifies = employeeToNotifies;
    }
}
