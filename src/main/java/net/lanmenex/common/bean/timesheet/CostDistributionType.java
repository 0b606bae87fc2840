/*
 * Enumerates the ten dimensions along which a cost can be distributed; each constant's code string
 * is the same as its own name.
 */
package net.lanmenex.common.bean.timesheet;

public enum CostDistributionType {
    SEGMENT1("SEGMENT1"),
    SEGMENT2("SEGMENT2"),
    SEGMENT3("SEGMENT3"),
    SEGMENT4("SEGMENT4"),
    SEGMENT5("SEGMENT5"),
    SEGMENT6("SEGMENT6"),
    DIVISION("DIVISION"),
    SERVICE("SERVICE"),
    DEPARTMENT("DEPARTMENT"),
    SUBDEPARTMENT("SUBDEPARTMENT");

    private String code;

    CostDistributionType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
