/*
 * Gson type token for a JSonResult<Object> response, also holding the ConsentBase that asked to
 * load consent.
 */
package app.ui2;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;

class LoadConsentCallback extends TypeToken<JSonResult<Object>> {

    final ConsentBase consent;
    LoadConsentCallback(ConsentBase consent) {
        this.consent = consent;
    }

}
