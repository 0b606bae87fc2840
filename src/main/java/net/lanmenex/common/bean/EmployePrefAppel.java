/*
 * Holds an employee code under the JSON key "id" with three preference strings; having no
 * accessors, it is filled and read only by Gson reflection.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

public class EmployePrefAppel implements Serializable {
    @Expose @SerializedName("id") private String codeEmploye;
    @Expose @SerializedName("pref1") private String pref1;
    @Expose @SerializedName("pref2") private String pref2;
    @Expose @SerializedName("pref3") private String pref3;

}
