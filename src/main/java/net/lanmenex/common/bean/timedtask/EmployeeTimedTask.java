/*
 * Pairs an employee id with a timed task id, start and end dates, start and end punch ids and a
 * note, under its own id.
 */
package net.lanmenex.common.bean.timedtask;

import com.google.gson.annotations.SerializedName;
import com.google.gson.annotations.Expose;

import java.util.Date;

public class EmployeeTimedTask {
    @SerializedName("id")
    @Expose
    private long id;

    @SerializedName("timedTaskId")
    @Expose
    private long timedTaskId;

    @SerializedName("startDt")
    @Expose
    private Date startDt;

    @SerializedName("endDt")
    @Expose
    private Date endDt;

    @SerializedName("employeeId")
    @Expose
    private String employeeId;

    @SerializedName("endPunchId")
    @Expose
    private long endPunchId;

    @SerializedName("startPunchId")
    @Expose
    private long startPunchId;

    @SerializedName("noteEmployee")
    @Expose
    private String noteEmployee;

}
