/*
 * Carries a set of password requirements read by Gson from the annotated JSON keys: a minimum
 * total length, minimum counts of lower-case letters, upper-case letters, digits and special
 * characters, and an expiration date. It only stores these limits; no method here checks a
 * password against them. Value equality covers all six fields, so two rules with the same limits
 * and equal dates match and hash alike.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class PwdRule implements Serializable {

    /**
     * Null when it is neither set nor present in the JSON; equals and hashCode handle null through
     * Objects.
     */
    @Expose
    @SerializedName("expirationDate")
    private Date expirationDate;

    /**
     * Java field names differ from the JSON keys, e.g. minLowerCase is read from "minNbLowerCase".
     * Renaming a field keeps the key, but changing the annotation leaves the field at 0 for
     * existing JSON.
     */
    @Expose
    @SerializedName("minNbLowerCase")
    private int minLowerCase;

    @Expose
    @SerializedName("minNumberDigit")
    private int minNumberDigit;

    @Expose
    @SerializedName("minSizePwd")
    private int minPwdSize;

    @Expose
    @SerializedName("minSpecialChar")
    private int minSpecialChar;

    @Expose
    @SerializedName("minNbUpperCase")
    private int minUpperCase;

    /**
     * Returns the stored Date itself, so changing it afterwards changes this rule's equals and
     * hashCode results.
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    public int getMinLowerCase() {
        return minLowerCase;
    }

    public int getMinNumberDigit() {
        return minNumberDigit;
    }

    public int getMinPwdSize() {
        return minPwdSize;
    }

    public int getMinSpecialChar() {
        return minSpecialChar;
    }

    public int getMinUpperCase() {
        return minUpperCase;
    }

    @Override
    public int hashCode() {
        return Objects.hash(expirationDate, minPwdSize, minUpperCase, minLowerCase, minSpecialChar, minNumberDigit);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof PwdRule))
            return false;
        PwdRule pwdRule = (PwdRule) o;
        return minPwdSize == pwdRule.minPwdSize && minUpperCase == pwdRule.minUpperCase
                && minLowerCase == pwdRule.minLowerCase && minSpecialChar == pwdRule.minSpecialChar
                && minNumberDigit == pwdRule.minNumberDigit && Objects.equals(expirationDate, pwdRule.expirationDate);
    }

    public void setExpirationDate(Date expirationDate) {
        this.expirationDate = expirationDate;
    }

    public void setMinLowerCase(int minLowerCase) {
        this.minLowerCase = minLowerCase;
    }

    public void setMinNumberDigit(int minNumberDigit) {
        this.minNumberDigit = minNumberDigit;
    }

    public void setMinPwdSize(int minPwdSize) {
        this.minPwdSize = minPwdSize;
    }

    public void setMinSpecialChar(int minSpecialChar) {
        this.minSpecialChar = minSpecialChar;
    }

    public void setMinUpperCase(int minUpperCase) {
        this.minUpperCase = minUpperCase;
    }
}
