package net.lanmenex;

import java.util.List;

import net.lanmenex.common.bean.Unit;
import net.lanmenex.common.json.JSonResult;

import typeref.JsonCallback;

/**
 * The type argument tells exchangeWithServer to read a list of Unit.
 */
class UnitsRequest extends JsonCallback<JSonResult<List<Unit>>> {

    final PunchTaskActivity activity;

    UnitsRequest( PunchTaskActivity activity ) {
        this.activity = activity;
    }

}
