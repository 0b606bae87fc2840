/*
 * Gson type token for a submission's JSonResult<Object> reply, which also holds the submitting
 * activity.
 */
package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class SendRequestCallback
extends TypeToken<JSonResult<Object>> {
    final RequestTimeCustomTimebankActivity activity;

    SendRequestCallback(RequestTimeCustomTimebankActivity activity) {
        this.activity = activity;
    }
}
