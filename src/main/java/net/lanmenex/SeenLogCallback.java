/*
 * Gson TypeToken subclass giving JSonResult<Object> as the seen-log reply type, holding the
 * requesting activity.
 */
package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class SeenLogCallback extends TypeToken<JSonResult<Object>>
{
    final ScheduleActivity activity;
    SeenLogCallback(ScheduleActivity activity)
    {
        this.activity = activity;
    }

}
