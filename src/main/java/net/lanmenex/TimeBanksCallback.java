package net.lanmenex;

import net.lanmenex.common.bean.timebank.TimeBanks;
import net.lanmenex.common.json.JSonResult;

import json.JsonCallback;

/**
 * Typed callback that decodes the getTimebank reply into a TimeBanks payload.
 */
class TimeBanksCallback
extends JsonCallback<JSonResult<TimeBanks>> {
    final RequestTimeCustomTimebankActivity activity;

    TimeBanksCallback(RequestTimeCustomTimebankActivity activity) {
        this.activity = activity;
    }
}
