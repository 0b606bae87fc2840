/*
 * Gson-mapped record pairing one employee id with a list of dates, read and written under the JSON
 * keys employeeId and scheduleDates, with plain getters and setters over package-visible fields.
 */
package net.lanmenex.common.bean.notif;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EmployeeToNotify {

    @Expose
    @SerializedName("employeeId")
    String employeeId;

    /**
     * Starts as an empty list, so a fresh instance never returns null here; setScheduleDates
     * stores whatever it is given, null included.
     */
    @Expose
    @SerializedName("scheduleDates")
    List<Date> scheduleDates = new ArrayList<>();

    public String getEmployeeId() {
        return employeeId;
    }

    public List<Date> getScheduleDates() {
        return scheduleDates;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setScheduleDates(List<Date> scheduleDates) {
        this.scheduleDates = scheduleDates;
    }
}
