package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import token.JsonCallback;

/**
 * Response type for updateScheduleLastSeenByEmployee. Its payload is never read here.
 */
class SeenLogCallback extends JsonCallback<JSonResult<Object>>
{
    final ScheduleActivity activity;
    SeenLogCallback(ScheduleActivity activity)
    {
        this.activity = activity;
    }

}
