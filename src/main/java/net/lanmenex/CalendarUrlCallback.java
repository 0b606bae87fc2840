/*
 * Gson TypeToken subclass fixing JSonResult<String> as the calendar-link response type, holding
 * the requesting activity.
 */
package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class CalendarUrlCallback extends TypeToken<JSonResult<String>>
{
    final ScheduleActivity activity;
    CalendarUrlCallback(ScheduleActivity activity)
    {
        this.activity = activity;
    }
}
