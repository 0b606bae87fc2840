/*
 * Gson type token describing a JSON result that carries a list of units; it also keeps the
 * activity passed to it.
 */
package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.Unit;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class UnitsRequest extends TypeToken<JSonResult<List<Unit>>> {

    final PunchTaskActivity activity;

    UnitsRequest( PunchTaskActivity activity ) {
        this.activity = activity;
    }

}
