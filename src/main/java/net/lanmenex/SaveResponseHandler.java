package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import json.JsonCallback;

/**
 * Callback type for the save request. Its payload is not typed beyond Object.
 */
class SaveResponseHandler extends JsonCallback<JSonResult<Object>> {
    final DispoPeriodicDetailActivity activity;

    SaveResponseHandler(DispoPeriodicDetailActivity activity) {
        super();
        this.activity = activity;
    }

}
