package net.lanmenex;

import d3.a_2;
import net.lanmenex.common.json.JSonResult;

/**
 * Passed to exchangeWithServer for deleteAppAccount; it expects a JSonResult holding a String
 * payload.
 */
class StringResultType extends a_2< JSonResult< String>>
{
    final D23MainMenuActivity activity;

    StringResultType( D23MainMenuActivity activity )
    {
        this.activity = activity;
    }
}
