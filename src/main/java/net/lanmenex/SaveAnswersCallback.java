package net.lanmenex;

import callback.JsonCallback;
import net.lanmenex.common.json.JSonResult;

/**
 * Created by saveAnswers with its activity for the save request.
 */
class SaveAnswersCallback extends JsonCallback<JSonResult<String>> {

    final EvaluationContainerActivity activity;

    SaveAnswersCallback(EvaluationContainerActivity activity) {
        this.activity = activity;
    }
}
