package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import token.JsonCallback;

/**
 * Response type for getUrlForCalendar: a JSON result whose data is the calendar link.
 */
class CalendarUrlCallback extends JsonCallback<JSonResult<String>>
{
    final ScheduleActivity activity;
    CalendarUrlCallback(ScheduleActivity activity)
    {
        this.activity = activity;
    }
}
