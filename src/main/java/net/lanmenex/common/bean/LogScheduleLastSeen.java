package net.lanmenex.common.bean;

import X2.a_2;
import X2.c_2;

import java.util.Date;
import java.util.List;

public class LogScheduleLastSeen {
    @a_2
    @c_2("lastSeenDate")
    Date lastSeenDate;

    @a_2
    @c_2("scheduleIds")
    List<Integer> scheduleIds;

    @a_2
    @c_2("employeeId")
    String employeeId;

    /**
     * The argument order (ids, date, employee) differs from the field order. The list and the date
     * are kept by reference, not copied.
     */
    public LogScheduleLastSeen(List<Integer> scheduleIds, Date lastSeenDate, String employeeId) {
        this.scheduleIds = scheduleIds;
        this.lastSeenDate = lastSeenDate;
        this.employeeId = employeeId;
    }
}
