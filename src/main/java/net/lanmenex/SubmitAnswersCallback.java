package net.lanmenex;

import callback.JsonCallback;
import net.lanmenex.common.json.JSonResult;

/**
 * Typed callback for the answer submission request. It holds a strong reference to the activity.
 */
class SubmitAnswersCallback extends JsonCallback<JSonResult<String>> {
    
    final SurveyContainerActivity activity;
    
    SubmitAnswersCallback(SurveyContainerActivity activity) {
        this.activity = activity;
    }
    
}
