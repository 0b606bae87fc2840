/*
 * Gson TypeToken subclass carrying JSonResult<Object> as the parse type for the saveAvailabilities
 * response.
 */
package net.lanmenex;

import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class SaveResponseHandler extends TypeToken<JSonResult<Object>> {
    final DispoPeriodicDetailActivity activity;

    SaveResponseHandler(DispoPeriodicDetailActivity activity) {
        super();
        this.activity = activity;
    }

}
