/*
 * Gson type token that carries the generic type JSonResult<TimesheetAggregation>, so
 * TimesheetListActivity can pass it to its timesheet exchange with the server.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;

import net.lanmenex.common.bean.timesheet.TimesheetAggregation;
import net.lanmenex.common.json.JSonResult;

class TimesheetAggregationTypeToken extends TypeToken<JSonResult<TimesheetAggregation>> {

    final TimesheetListActivity activity;


    TimesheetAggregationTypeToken(TimesheetListActivity activity) {
        this.activity = activity;
    }
}
