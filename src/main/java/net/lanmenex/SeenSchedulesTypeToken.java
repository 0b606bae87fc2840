/*
 * Gson type token for a JSonResult with an untyped payload, used when posting seen schedule ids.
 */
package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class SeenSchedulesTypeToken extends TypeToken<JSonResult<Object>> {

        final TeamScheduleActivity activity;
        SeenSchedulesTypeToken(TeamScheduleActivity pActivity) {
            activity = pActivity;
        }

    }
