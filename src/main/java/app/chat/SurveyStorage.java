package app.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import chat.CachedEvaluation;
import net.lanmenex.common.bean.survey.Survey;
import net.lanmenex.common.bean.survey.SurveyAggregation;
import net.lanmenex.common.bean.survey.SurveyEmployeeProgress;
import net.lanmenex.common.bean.survey.SurveyType;

/**
 * Survey and evaluation state kept on the device per user: which of the fetched surveys the user
 * still has to answer, and the cached answer of the last evaluation-presence check.
 */
public class SurveyStorage {
    private static final String PREFERENCES = "survey_storage";
    private static final String EVALUATION_PRESENCE = "evaluation_presence_";
    private static final String EVALUATION_CHECK_DATE = "evaluation_check_date_";

    // RecentUserStore.saveSurveyDate records the last submission per survey type and user here.
    private static final String RECENT_USER_PREFERENCES = "recent_users";
    private static final String SURVEY_DATE = "survey_date_";

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public boolean hasPendingSurveys(List<SurveyAggregation> surveys, String username, Context context) {
        return getPendingSurvey(surveys, username, context) != null;
    }

    /**
     * The first survey, in list order, that is active, can be answered, has questions and is not
     * completed, unless the user already sent a survey of that type today (the fetched list only
     * learns of it at the next fetch). Null when there is none.
     */
    public SurveyAggregation getPendingSurvey(List<SurveyAggregation> surveys, String username, Context context) {
        if (surveys == null) {
            return null;
        }
        for (SurveyAggregation aggregation : surveys) {
            if (aggregation == null || aggregation.getSurvey() == null) {
                continue;
            }
            Survey survey = aggregation.getSurvey();
            if (!survey.isActive() || survey.isReadonly()) {
                continue;
            }
            if (aggregation.getQuestions() == null || aggregation.getQuestions().isEmpty()) {
                continue;
            }
            if (isCompleted(aggregation)) {
                continue;
            }
            SurveyType type = survey.getSurveyType() == SurveyType.COVID_19 ? SurveyType.COVID_19 : SurveyType.GENERIC;
            if (isToday(getSurveyDate(type, username, context))) {
                continue;
            }
            return aggregation;
        }
        return null;
    }

    private boolean isCompleted(SurveyAggregation aggregation) {
        if (aggregation.getSurveyEmployeeProgresses() == null) {
            return false;
        }
        for (SurveyEmployeeProgress progress : aggregation.getSurveyEmployeeProgresses()) {
            if (progress != null && progress.isCompleted()) {
                return true;
            }
        }
        return false;
    }

    private Date getSurveyDate(SurveyType type, String username, Context context) {
        SharedPreferences prefs = context.getSharedPreferences(RECENT_USER_PREFERENCES, Context.MODE_PRIVATE);
        String key = SURVEY_DATE + type.getCode() + "_" + username;
        return prefs.contains(key) ? new Date(prefs.getLong(key, 0L)) : null;
    }

    private static boolean isToday(Date date) {
        if (date == null) {
            return false;
        }
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        Calendar today = Calendar.getInstance();
        return day.get(Calendar.YEAR) == today.get(Calendar.YEAR)
                && day.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Null when no check was stored for the user.
     */
    public CachedEvaluation getCachedEvaluation(String username, Context context) {
        SharedPreferences prefs = preferences(context);
        if (!prefs.contains(EVALUATION_CHECK_DATE + username)) {
            return null;
        }
        return new CachedEvaluation(prefs.getBoolean(EVALUATION_PRESENCE + username, false),
                new Date(prefs.getLong(EVALUATION_CHECK_DATE + username, 0L)));
    }

    public void saveEvaluationPresence(Boolean hasEvaluations, Date checkDate, String username, Context context) {
        preferences(context).edit()
                .putBoolean(EVALUATION_PRESENCE + username, hasEvaluations)
                .putLong(EVALUATION_CHECK_DATE + username, checkDate.getTime())
                .apply();
    }
}
