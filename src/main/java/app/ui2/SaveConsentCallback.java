package app.ui2;

import d3.a_2;
import net.lanmenex.common.json.JSonResult;

/**
 * Holds the activity that issued the save-consent request.
 */
class SaveConsentCallback extends a_2<JSonResult<Object>> {

    final ConsentBase consent;

    SaveConsentCallback(ConsentBase consent) {
        this.consent = consent;
    }

}
