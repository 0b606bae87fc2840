/*
 * A Gson type token for a JSonResult holding a SurveyAggregation list, keeping the activity that
 * loads the surveys.
 */
package net.lanmenex;

import java.util.List;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.bean.survey.SurveyAggregation;
import net.lanmenex.common.json.JSonResult;

class SurveysCallback extends TypeToken<JSonResult<List<SurveyAggregation>>> {
    
    final SurveyContainerActivity activity;
    
    SurveysCallback(SurveyContainerActivity activity) {
        this.activity = activity;
    }
    
}
