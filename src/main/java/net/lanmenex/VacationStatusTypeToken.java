package net.lanmenex;

import net.lanmenex.common.bean.VacationStatus;
import net.lanmenex.common.json.JSonResult;

import reflect.JsonCallback;

/**
 * The generic parameter tells exchangeWithServer to parse the reply as JSonResult<VacationStatus>.
 */
class VacationStatusTypeToken extends JsonCallback<JSonResult<VacationStatus>> {
    final VacationStatusActivity activity;

    VacationStatusTypeToken(VacationStatusActivity activity) {
        this.activity = activity;
    }
}
