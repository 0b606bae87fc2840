package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import json.JsonCallback;

/**
 * Typed callback for the submit reply, whose payload content is not used.
 */
class SendRequestCallback
extends JsonCallback<JSonResult<Object>> {
    final RequestTimeCustomTimebankActivity activity;

    SendRequestCallback(RequestTimeCustomTimebankActivity activity) {
        this.activity = activity;
    }
}
