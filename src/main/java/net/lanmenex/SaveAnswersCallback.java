/*
 * Gson TypeToken subclass capturing JSonResult<String> for the save reply, created by saveAnswers
 * with a reference to the activity.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.json.JSonResult;

class SaveAnswersCallback extends TypeToken<JSonResult<String>> {

    final EvaluationContainerActivity activity;

    SaveAnswersCallback(EvaluationContainerActivity activity) {
        this.activity = activity;
    }
}
