/*
 * Gson TypeToken subclass that keeps the JSonResult-of-MobileSchedule-list type past erasure for
 * schedule requests, plus the requesting activity.
 */
package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class ScheduleListCallback extends TypeToken<JSonResult<List<MobileSchedule>>>
{
    final ScheduleActivity activity;
    ScheduleListCallback(ScheduleActivity activity)
    {
        this.activity = activity;
    }
}
