/*
 * Gson type token describing a JSON result that carries one aggregation of tasks and punches; it
 * also keeps the activity passed to it.
 */
package net.lanmenex;

import net.lanmenex.common.bean.timedtask.TasksAndPunchesAggregation;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class LatestPunchRequest extends TypeToken<JSonResult<TasksAndPunchesAggregation>> {

    final PunchTaskActivity activity;

    LatestPunchRequest( PunchTaskActivity activity ) {
        this.activity = activity;
    }

}
