package app.ui2;

import d3.a_2;
import net.lanmenex.common.json.JSonResult;

/**
 * Holds the activity that issued the get-consent request.
 */
class LoadConsentCallback extends a_2<JSonResult<Object>> {

    final ConsentBase consent;
    LoadConsentCallback(ConsentBase consent) {
        this.consent = consent;
    }

}
