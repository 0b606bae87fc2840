/*
 * Survey categories, each carrying a code string identical to its constant name.
 */
package net.lanmenex.common.bean.survey;

public enum SurveyType {

    GENERIC("GENERIC"),
    COVID_19("COVID_19");

    private String code;

    private SurveyType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

}
