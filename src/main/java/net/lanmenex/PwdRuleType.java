/*
 * Gson type token for parsing the password-expiration reply as a JSonResult holding one PwdRule.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.bean.PwdRule;
import net.lanmenex.common.json.JSonResult;

class PwdRuleType extends TypeToken< JSonResult< PwdRule>>
{
    final D23MainMenuActivity activity;

    PwdRuleType( D23MainMenuActivity activity )
    {
        this.activity = activity;
    }
}
