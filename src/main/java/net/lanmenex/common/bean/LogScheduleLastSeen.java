/*
 * Bundles an employee id, a last-seen date and integer schedule ids for Gson, with no accessors.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

public class LogScheduleLastSeen {
    @Expose
    @SerializedName("lastSeenDate")
    Date lastSeenDate;

    @Expose
    @SerializedName("scheduleIds")
    List<Integer> scheduleIds;

    @Expose
    @SerializedName("employeeId")
    String employeeId;

    /**
     * Arguments come as list, date, id, and the list reference is stored as given.
     */
    public LogScheduleLastSeen(List<Integer> scheduleIds, Date lastSeenDate, String employeeId) {
        this.scheduleIds = scheduleIds;
        this.lastSeenDate = lastSeenDate;
        this.employeeId = employeeId;
    }
}
