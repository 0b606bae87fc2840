/*
 * Two contact channels, email and phone, each holding a lowercase code string.
 */
package net.lanmenex.common.bean;

public enum CommunicationType {
    EMAIL ("email"), PHONE ("phone")
    ;

    private String code;

    CommunicationType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
