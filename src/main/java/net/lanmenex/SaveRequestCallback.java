/*
 * Gson TypeToken for a JSonResult of Object, which sendExchangeRequest hands to exchangeWithServer
 * when saving.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;

import net.lanmenex.common.json.JSonResult;

class SaveRequestCallback extends TypeToken<JSonResult<Object>> {
    final ExchangeShiftActivity activity;
    SaveRequestCallback(ExchangeShiftActivity activity) {
        this.activity = activity;
    }
}
