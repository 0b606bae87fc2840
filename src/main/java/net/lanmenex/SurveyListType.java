/*
 * Gson type token for parsing the survey reply as a JSonResult holding a list of
 * SurveyAggregation, keeping its activity.
 */
package net.lanmenex;

import java.util.List;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.bean.survey.SurveyAggregation;
import net.lanmenex.common.json.JSonResult;

class SurveyListType extends TypeToken< JSonResult< List< SurveyAggregation>>>
{
    final D23MainMenuActivity activity;

    SurveyListType( D23MainMenuActivity activity )
    {
        this.activity = activity;
    }
}
