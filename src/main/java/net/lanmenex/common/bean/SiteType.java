/*
 * Pairs a username with a site and an et value that starts as "Mobile", all written to and read
 * from JSON under the keys "username", "site" and "et".
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * User site type value object
 */
public class SiteType implements Serializable {

    /**
     * The initializer runs before either constructor body, so new SiteType(user, site) and a Gson
     * object built through the no-argument constructor both keep "Mobile" unless et is set or
     * present in the JSON.
     */
    @Expose
    @SerializedName("et")
    private String et = "Mobile";

    @Expose
    @SerializedName("site")
    private String site;

    @Expose
    @SerializedName("username")
    private String username;

    public SiteType() {
    }

    public String getEt() {
        return et;
    }

    public String getSite() {
        return site;
    }

    public String getUsername() {
        return username;
    }

    public void setEt(String et) {
        this.et = et;
    }

    public void setSite(String site) {
        this.site = site;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    @Override
    public String toString() {
        return "SiteType{" +
                "username='" + username + '\'' +
                ", et='" + et + '\'' +
                ", site='" + site + '\'' +
                '}';
    }

    public SiteType(String username, String site) {
        this.username = username;
        this.site = site;
    }
}
