package chat;

import java.util.Date;

/**
 * The last known answer to "does this user have evaluations to fill in", with the time it was
 * checked. SurveyStorage keeps one per user.
 */
public class CachedEvaluation {

    private final boolean evaluations;
    private final Date checkDate;

    public CachedEvaluation(boolean evaluations, Date checkDate) {
        this.evaluations = evaluations;
        this.checkDate = checkDate;
    }

    public boolean hasEvaluations() {
        return evaluations;
    }

    public Date getCheckDate() {
        return checkDate;
    }
}
