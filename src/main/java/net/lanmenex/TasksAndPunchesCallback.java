/*
 * Gson type token for a JSonResult holding a TasksAndPunchesAggregation.
 * requestLatestPunchSchedule passes it to exchangeWithServer, and onLatestPunchResponse casts the
 * payload to it.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.bean.timedtask.TasksAndPunchesAggregation;
import net.lanmenex.common.json.JSonResult;

class TasksAndPunchesCallback extends TypeToken<JSonResult<TasksAndPunchesAggregation>> {
    final PunchOldVersionActivity activity;

    TasksAndPunchesCallback(final PunchOldVersionActivity activity) {
        super();
        this.activity = activity;
    }

}
