package net.lanmenex;

import java.util.List;

import d3.a_2;
import net.lanmenex.common.bean.survey.SurveyAggregation;
import net.lanmenex.common.json.JSonResult;

/**
 * Passed to exchangeWithServer for getEmployeeSurveysOnDevice; it expects a JSonResult holding a
 * SurveyAggregation list.
 */
class SurveyListType extends a_2< JSonResult< List< SurveyAggregation>>>
{
    final D23MainMenuActivity activity;

    SurveyListType( D23MainMenuActivity activity )
    {
        this.activity = activity;
    }
}
