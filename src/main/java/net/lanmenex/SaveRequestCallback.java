package net.lanmenex;

import json.JsonCallback;

import net.lanmenex.common.json.JSonResult;

/**
 * Callback for the save response, with an untyped payload. It keeps the activity passed in.
 */
class SaveRequestCallback extends JsonCallback<JSonResult<Object>> {
    final ExchangeShiftActivity activity;
    SaveRequestCallback(ExchangeShiftActivity activity) {
        this.activity = activity;
    }
}
