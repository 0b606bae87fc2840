/*
 * Gson type token for a JSonResult that wraps TimeBanks, built with the activity that loads them.
 */
package net.lanmenex;

import net.lanmenex.common.bean.timebank.TimeBanks;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class TimeBanksCallback
extends TypeToken<JSonResult<TimeBanks>> {
    final BaseActivity activity;

    TimeBanksCallback(BaseActivity activity) {
        this.activity = activity;
    }
}
