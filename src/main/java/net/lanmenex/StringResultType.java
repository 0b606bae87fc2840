/*
 * Gson type token for parsing the account-deletion reply as a JSonResult holding a String.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;

class StringResultType extends TypeToken< JSonResult< String>>
{
    final D23MainMenuActivity activity;

    StringResultType( D23MainMenuActivity activity )
    {
        this.activity = activity;
    }
}
