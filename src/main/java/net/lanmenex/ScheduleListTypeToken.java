/*
 * Gson type token for a JSonResult wrapping a list of MobileSchedule, which fetchTeamSchedules
 * uses to decode schedule replies.
 */
package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class ScheduleListTypeToken extends TypeToken<JSonResult<List<MobileSchedule>>> {

        final TeamScheduleActivity activity;
        ScheduleListTypeToken(TeamScheduleActivity pActivity) {
            activity = pActivity;
        }

    }
