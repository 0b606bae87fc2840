/*
 * Gson type token for a JSonResult<Object> response, also holding the ConsentBase that asked to
 * save consent.
 */
package app.ui2;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;

class SaveConsentCallback extends TypeToken<JSonResult<Object>> {

    final ConsentBase consent;

    SaveConsentCallback(ConsentBase consent) {
        this.consent = consent;
    }

}
