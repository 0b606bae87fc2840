/*
 * Gson type token that captures JSonResult<List<ApprovableBankTypeRequest>>, so server JSON parses
 * into typed requests; it also holds the activity.
 */
package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.ApprovableBankTypeRequest;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class TimebankRequestCallback extends TypeToken<JSonResult<List<ApprovableBankTypeRequest>>> {

    final TimebankCustomStatusActivity activity;

    TimebankRequestCallback(TimebankCustomStatusActivity activity) {
        this.activity = activity;
    }

}
