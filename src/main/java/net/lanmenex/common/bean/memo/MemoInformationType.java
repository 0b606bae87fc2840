/*
 * Enumerates the kinds a memo can have; each constant stores a code string spelled the same as its
 * name, which getCode returns unchanged.
 */
package net.lanmenex.common.bean.memo;

public enum MemoInformationType {
    REQUEST_BANK_TYPE("REQUEST_BANK_TYPE"),
    REQUEST_VACATION("REQUEST_VACATION"),
    WORK_SHIFT("WORK_SHIFT"),
    WORK_SHIFT_EXCHANGE("WORK_SHIFT_EXCHANGE"),
    AVAILABILITIES_SE("AVAILABILITIES_SE"),
    AVAILABILITIES_PERIODIC("AVAILABILITIES_PERIODIC"),
    PLAIN("PLAIN");
    private String code;

    MemoInformationType(String code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }
}
