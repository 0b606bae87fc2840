/*
 * Gson TypeToken subclass that keeps the JSonResult-of-EmployeePacket-list type past erasure for
 * the employee list request, plus its activity.
 */
package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.EmployeePacket;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class EmployeeListCallback extends TypeToken<JSonResult<List<EmployeePacket>>>
{

    final ScheduleActivity activity;
    EmployeeListCallback(ScheduleActivity activity)
    {
        this.activity = activity;
    }

}
