package net.lanmenex;

import net.lanmenex.common.bean.timedtask.TasksAndPunchesAggregation;
import net.lanmenex.common.json.JSonResult;

/**
 * Used with the listLatestPunchSchedule request; the payload is cast to
 * JSonResult<TasksAndPunchesAggregation>.
 */
class TasksAndPunchesCallback extends d3.a_2<JSonResult<TasksAndPunchesAggregation>> {
    final PunchOldVersionActivity activity;

    TasksAndPunchesCallback(final PunchOldVersionActivity activity) {
        super();
        this.activity = activity;
    }

}
