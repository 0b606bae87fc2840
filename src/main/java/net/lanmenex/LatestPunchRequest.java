package net.lanmenex;

import net.lanmenex.common.bean.timedtask.TasksAndPunchesAggregation;
import net.lanmenex.common.json.JSonResult;

import typeref.JsonCallback;

/**
 * The type argument tells exchangeWithServer to read tasks and punch periods.
 */
class LatestPunchRequest extends JsonCallback<JSonResult<TasksAndPunchesAggregation>> {

    final PunchTaskActivity activity;

    LatestPunchRequest( PunchTaskActivity activity ) {
        this.activity = activity;
    }

}
