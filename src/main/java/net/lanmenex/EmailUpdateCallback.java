package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import json.JsonCallback;

/**
 * Response type of the email update call
 * */

class EmailUpdateCallback extends JsonCallback<JSonResult<Object>> {
    final EmailUpdateActivity activity;

    EmailUpdateCallback(EmailUpdateActivity a) {
        this.activity = a;
    }

}
