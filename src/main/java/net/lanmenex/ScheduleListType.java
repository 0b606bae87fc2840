/*
 * Gson type token for parsing the schedule reply as a JSonResult holding a list of MobileSchedule,
 * keeping its activity.
 */
package net.lanmenex;

import java.util.List;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.json.JSonResult;

class ScheduleListType extends TypeToken< JSonResult< List< MobileSchedule>>>
{
    final D23MainMenuActivity activity;

    ScheduleListType( D23MainMenuActivity activity )
    {
        this.activity = activity;
    }
}
