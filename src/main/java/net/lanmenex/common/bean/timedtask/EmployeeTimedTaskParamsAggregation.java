/*
 * Bundles, for Gson, a badge string with timed-task params, the task, its group and a list of
 * EmployeeTimedTask records.
 */
package net.lanmenex.common.bean.timedtask;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.util.ArrayList;
import java.util.List;

public class EmployeeTimedTaskParamsAggregation {
    @SerializedName("badge")
    @Expose
    String badge;

    /**
     * Starts as an empty ArrayList, so it stays empty rather than null when the JSON omits the
     * key.
     */
    @SerializedName("employeeTimedTasks")
    @Expose
    List<EmployeeTimedTask> employeeTimedTasks = new ArrayList<>();

    @SerializedName("params")
    @Expose
    EmployeeTimedTaskParams params;

    @SerializedName("task")
    @Expose
    TimedTask task;

    @SerializedName("taskGroup")
    @Expose
    TimedTaskGroup taskGroup;
}
