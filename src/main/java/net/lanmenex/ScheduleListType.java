package net.lanmenex;

import java.util.List;

import d3.a_2;
import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.json.JSonResult;

/**
 * Passed to exchangeWithServer for listSchedule; it expects a JSonResult holding a MobileSchedule
 * list.
 */
class ScheduleListType extends a_2< JSonResult< List< MobileSchedule>>>
{
    final D23MainMenuActivity activity;

    ScheduleListType( D23MainMenuActivity activity )
    {
        this.activity = activity;
    }
}
