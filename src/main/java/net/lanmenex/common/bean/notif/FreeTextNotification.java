/*
 * Serializable message addressed to one employee, holding a title and a plain-text body, each
 * mapped by Gson to a JSON key of the same name. It can be created empty and filled through
 * setters, or built in one step through the three-argument constructor.
 */
package net.lanmenex.common.bean.notif;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class FreeTextNotification implements Serializable {

    @Expose
    @SerializedName("employeeId")
    private String employeeId;

    @Expose
    @SerializedName("title")
    private String title;

    @Expose
    @SerializedName("plainText")
    private String plainText;

    /**
     * Leaves all three fields null until a setter fills them.
     */
    public FreeTextNotification() {

    }

    /**
     * Arguments are stored in the order employee id, title, body, and none of them is checked for
     * null.
     */
    public FreeTextNotification(String employeeId, String title, String plainText) {
        this.employeeId = employeeId;
        this.title = title;
        this.plainText = plainText;
    }

    public String getEmployeeId() {
        return employeeId;
    }

    public String getPlainText() {
        return plainText;
    }

    public String getTitle() {
        return title;
    }

    public void setEmployeeId(String employeeId) {
        this.employeeId = employeeId;
    }

    public void setPlainText(String plainText) {
        this.plainText = plainText;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
