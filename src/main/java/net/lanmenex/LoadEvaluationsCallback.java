/*
 * Gson TypeToken subclass capturing JSonResult<EvaluationEmployeeAggregation>, which
 * retrieveEvaluations gives to exchangeWithServer for the load response; it also keeps a reference
 * to the activity.
 */
package net.lanmenex;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.bean.evaluation.EvaluationEmployeeAggregation;
import net.lanmenex.common.json.JSonResult;

class LoadEvaluationsCallback extends TypeToken<JSonResult<EvaluationEmployeeAggregation>> {

    final EvaluationContainerActivity activity;

    LoadEvaluationsCallback(EvaluationContainerActivity activity) {
        this.activity = activity;
    }
}
