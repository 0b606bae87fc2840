/*
 * Wraps a list of timesheets together with a pay period, a list of timed tasks and a list of
 * timed-task parameter aggregations, as a serializable bean mapped by Gson. The three lists start
 * empty and the pay period starts null. The timesheet list is keyed timesheets in JSON, not by its
 * field name.
 */
package net.lanmenex.common.bean.timesheet;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.lanmenex.common.PayPeriod;
import net.lanmenex.common.bean.timedtask.EmployeeTimedTask;
import net.lanmenex.common.bean.timedtask.EmployeeTimedTaskParamsAggregation;

public class TimesheetAggregation implements Serializable {
    @Expose
    @SerializedName("payPeriod")
    private PayPeriod payPeriod;

    /**
     * The JSON key timesheets differs from the field name, so the field can be renamed without
     * changing the wire format.
     */
    @Expose
    @SerializedName("timesheets")
    private List<Timesheet> timesheetList = new ArrayList<>();

    @Expose
    @SerializedName("employeeTimeTaskParamsAggregations")
    private List<EmployeeTimedTaskParamsAggregation> employeeTimeTaskParamsAggregations = new ArrayList<>();

    /**
     * Package-private, unlike its siblings, so classes in this package can read or replace it
     * directly without the setter.
     */
    @Expose
    @SerializedName("employeeTimedTasks")
    List<EmployeeTimedTask> employeeTimedTasks = new ArrayList<>();

    public List<EmployeeTimedTaskParamsAggregation> getEmployeeTimeTaskParamsAggregations() {
        return employeeTimeTaskParamsAggregations;
    }

    public List<EmployeeTimedTask> getEmployeeTimedTasks() {
        return employeeTimedTasks;
    }

    public PayPeriod getPayPeriod() {
        return payPeriod;
    }

    public List<Timesheet> getTimesheetList() {
        return timesheetList;
    }

    public void setEmployeeTimeTaskParamsAggregations(List<EmployeeTimedTaskParamsAggregation> employeeTimeTaskParamsAggregations) {
        this.employeeTimeTaskParamsAggregations = employeeTimeTaskParamsAggregations;
    }

    public void setEmployeeTimedTasks(List<EmployeeTimedTask> employeeTimedTasks) {
        this.employeeTimedTasks = employeeTimedTasks;
    }

    public void setPayPeriod(PayPeriod payPeriod) {
        this.payPeriod = payPeriod;
    }

    /**
     * Stores the list as given, so passing null replaces the empty default and getTimesheetList()
     * then returns null.
     */
    public void setTimesheetList(List<Timesheet> timesheetList) {
        this.timesheetList = timesheetList;
    }
}
