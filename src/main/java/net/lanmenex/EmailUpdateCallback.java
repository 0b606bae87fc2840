package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

/**
 * Response type of the email update call
 * */

class EmailUpdateCallback extends TypeToken<JSonResult<Object>> {
    final EmailUpdateActivity activity;

    EmailUpdateCallback(EmailUpdateActivity a) {
        this.activity = a;
    }

}
