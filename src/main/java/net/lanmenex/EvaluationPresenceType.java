/*
 * Gson type token that makes exchangeWithServer parse the evaluation-presence reply as a plain
 * JSonResult.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;

class EvaluationPresenceType extends TypeToken< JSonResult>
{
    final D23MainMenuActivity activity;

    EvaluationPresenceType( D23MainMenuActivity activity )
    {
        this.activity = activity;
    }
}
