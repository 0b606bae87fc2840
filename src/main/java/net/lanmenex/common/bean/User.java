/*
 * Holds an employee code and a role string read from JSON, and turns the role into two permission
 * checks by comparing it, case-sensitively, with fixed role names.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A user POJO
 */
public class User implements Serializable {

    /**
     * Matched with String.equals, so "admin", or a role with spaces around it, matches none of
     * these.
     */
    private static final String ADMIN = "ADMIN";
    private static final String DEMO = "DEMO";
    private static final String REP = "REP";
    private static final String SYS_ADMIN = "SYS_ADMIN";

    @Expose
    @SerializedName("employeeCode")
    private String employeeCode;

    @Expose
    @SerializedName("userRole")
    private String userRole;

    public String getEmployeeCode() {
        return employeeCode;
    }

    public String getUserRole() {
        return userRole;
    }

    /**
     * @return c’est un admin ou sysadmin
     */
    public boolean isAdmin() {
        if (userRole == null) {
            return false;
        }

        if (userRole.equals(ADMIN)) {
            return true;
        }
        if (userRole.equals(SYS_ADMIN)) {
            return true;
        }
        return false;
    }

    /**
     * @return le rôle existe et n’est ni REP ni DEMO
     */
    public boolean isManager() {
        // Any non-null role other than REP and DEMO gives true, including ADMIN, SYS_ADMIN and
        // role strings not listed here; a null role gives false.
        if (userRole == null) {
            return false;
        }

        if (userRole.equals(REP)) {
            return false;
        }

        return !userRole.equals(DEMO);
    }

    public void setEmployeeCode(String employeeCode) {
        this.employeeCode = employeeCode;
    }

    public void setUserRole(String userRole) {
        this.userRole = userRole;
    }

}
