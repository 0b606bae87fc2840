package net.lanmenex;

import d3.a_2;
import net.lanmenex.common.bean.PwdRule;
import net.lanmenex.common.json.JSonResult;

/**
 * Passed to exchangeWithServer for getPwdExpiration; it expects a JSonResult holding one PwdRule.
 */
class PwdRuleType extends a_2< JSonResult< PwdRule>>
{
    final D23MainMenuActivity activity;

    PwdRuleType( D23MainMenuActivity activity )
    {
        this.activity = activity;
    }
}
