package net.lanmenex;

import net.lanmenex.common.bean.timesheet.InfoForAutoTimesheet;
import net.lanmenex.common.json.JSonResult;

/**
 * Typed to the getInfoForAutoTimesheet reply; keeps the activity.
 */
class TimesheetCallback extends d3.a_2<JSonResult<InfoForAutoTimesheet>> {

    private final ExpensesReturnRequestActivity activity;

    TimesheetCallback(ExpensesReturnRequestActivity activity) {
        this.activity = activity;
    }
}
