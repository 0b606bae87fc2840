/*
 * Lists the states a memo can have for one employee; each constant stores a code string spelled
 * like its name.
 */
package net.lanmenex.common.bean.memo;

public enum MemoEmployeeStatusType {
    SEEN("SEEN"),
    SEEN_PUNCH("SEEN_PUNCH"),
    READ("READ"),
    DELETED("DELETED");
    private String code;

    MemoEmployeeStatusType(String code) {
        this.code = code;
    }

    /**
     * @return the code
     */
    public String getCode() {
        return code;
    }
}
