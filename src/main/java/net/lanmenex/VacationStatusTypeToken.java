/*
 * Keeps the generic type JSonResult<VacationStatus> at runtime through Gson's TypeToken subclass
 * pattern, for the status request.
 */
package net.lanmenex;

import net.lanmenex.common.bean.VacationStatus;
import net.lanmenex.common.json.JSonResult;

import com.google.gson.reflect.TypeToken;

class VacationStatusTypeToken extends TypeToken<JSonResult<VacationStatus>> {
    final VacationStatusActivity activity;

    VacationStatusTypeToken(VacationStatusActivity activity) {
        this.activity = activity;
    }
}
