package net.lanmenex.common.bean.timedtask;

import serialization.BoundField;
import serialization.SerializedField;

import java.util.ArrayList;
import java.util.List;

public class EmployeeTimedTaskParamsAggregation {
    @BoundField("badge")
    @SerializedField
    String badge;

    /**
     * Starts as an empty list, so readers see no tasks rather than null unless null is assigned.
     */
    @BoundField("employeeTimedTasks")
    @SerializedField
    List<EmployeeTimedTask> employeeTimedTasks = new ArrayList<>();

    @BoundField("params")
    @SerializedField
    EmployeeTimedTaskParams params;

    @BoundField("task")
    @SerializedField
    TimedTask task;

    @BoundField("taskGroup")
    @SerializedField
    TimedTaskGroup taskGroup;
}
