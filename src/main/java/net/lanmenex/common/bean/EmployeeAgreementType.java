package net.lanmenex.common.bean;

/**
 * Type d'Agree à une fonctionalité de l'entreprise - Employé
 */

public enum EmployeeAgreementType {
    MESSAGE_CONSENT("MESSAGE_CONSENT");

    /**
     * getCode returns this string, not name(), so renaming the constant keeps the code.
     */
    EmployeeAgreementType(String code) {
        this.code = code;
    }

    private String code;
    /**
     * Code qui sert de référence unique
     */
    public String getCode() {
        return code;
    }

}
