package net.lanmenex;

import d3.a_2;
import net.lanmenex.common.json.JSonResult;

/**
 * Raw JSonResult type; the caller reads only its description, parsed as a count.
 */
class EvaluationPresenceType extends a_2< JSonResult>
{
    final D23MainMenuActivity activity;

    EvaluationPresenceType( D23MainMenuActivity activity )
    {
        this.activity = activity;
    }
}
