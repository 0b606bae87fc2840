package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import token.JsonCallback;

/**
 * Response type token for sending seen schedules; the payload is untyped.
 */
class SeenSchedulesTypeToken extends JsonCallback<JSonResult<Object>> {

        final TeamScheduleActivity activity;
        SeenSchedulesTypeToken(TeamScheduleActivity pActivity) {
            activity = pActivity;
        }

    }
