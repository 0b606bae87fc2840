/*
 * Gson type token that captures JSonResult<InfoForAutoTimesheet>; fetchTimesheet hands it to
 * exchangeWithServer, and onTimesheetLoaded casts the payload to that type.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.bean.timesheet.InfoForAutoTimesheet;
import net.lanmenex.common.json.JSonResult;

class TimesheetCallback extends TypeToken<JSonResult<InfoForAutoTimesheet>> {

    private final ExpensesReturnRequestActivity activity;

    TimesheetCallback(ExpensesReturnRequestActivity activity) {
        this.activity = activity;
    }
}
