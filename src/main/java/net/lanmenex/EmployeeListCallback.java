package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.EmployeePacket;
import net.lanmenex.common.json.JSonResult;

import token.JsonCallback;

/**
 * Response type for getListAccessibleEmployee: a JSON result whose data is the list of
 * EmployeePacket.
 */
class EmployeeListCallback extends JsonCallback<JSonResult<List<EmployeePacket>>>
{

    final ScheduleActivity activity;
    EmployeeListCallback(ScheduleActivity activity)
    {
        this.activity = activity;
    }

}
