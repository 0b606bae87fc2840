package net.lanmenex.common.bean.timedtask;

import serialization.BoundField;
import serialization.SerializedField;

import java.util.Date;

/**
 * Declares no equals or hashCode, so two instances are equal only when they are the same object.
 */
public class EmployeeTimedTask {
    @BoundField("id")
    @SerializedField
    private long id;

    @BoundField("timedTaskId")
    @SerializedField
    private long timedTaskId;

    @BoundField("startDt")
    @SerializedField
    private Date startDt;

    @BoundField("endDt")
    @SerializedField
    private Date endDt;

    @BoundField("employeeId")
    @SerializedField
    private String employeeId;

    @BoundField("endPunchId")
    @SerializedField
    private long endPunchId;

    @BoundField("startPunchId")
    @SerializedField
    private long startPunchId;

    @BoundField("noteEmployee")
    @SerializedField
    private String noteEmployee;

}
