/*
 * A Gson type token for a JSonResult carrying a String, holding the activity that submits survey
 * answers.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;

class SubmitAnswersCallback extends TypeToken<JSonResult<String>> {
    
    final SurveyContainerActivity activity;
    
    SubmitAnswersCallback(SurveyContainerActivity activity) {
        this.activity = activity;
    }
    
}
