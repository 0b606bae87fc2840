package net.lanmenex.common.bean.survey;

/**
 * Question type can be one of the following
 */
public enum SurveyQuestionType {

    /**
     * Each code matches its constant name; Gson writes enums by name, not by code.
     */
    YES_NO("YES_NO"),
    CHECK_CHOICE("CHECK_CHOICE"),
    RADIO_CHOICE("RADIO_CHOICE"),
    ONE_TO_FIVE("ONE_TO_FIVE");

    private String code;

    private SurveyQuestionType(String code) {
        this.code = code;
    }

    public String getCode() {
        return this.code;
    }

}
