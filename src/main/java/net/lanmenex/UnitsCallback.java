/*
 * Gson type token for a JSonResult holding a Unit list. fetchUnits passes it to
 * exchangeWithServer, and onUnitsLoaded casts the payload to it.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import java.util.List;

import net.lanmenex.common.bean.Unit;
import net.lanmenex.common.json.JSonResult;

class UnitsCallback extends TypeToken<JSonResult<List<Unit>>> {
    final PunchOldVersionActivity activity;

    UnitsCallback(final PunchOldVersionActivity activity) {
        super();
        this.activity = activity;
    }
}
