/*
 * Bundles a username and password with a language, device details, a notification flag and the
 * time zone ID in effect when the object was created. Gson writes these under the keys in the
 * annotations, such as "pwd" for the password and "tz" for the zone. Setters fill the other
 * fields; deviceType, deviceToken and the zone have no getter here.
 */
package net.lanmenex.common.bean;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Objects;
import java.util.TimeZone;

/**
 * User credentials together with information on the device and its time zone
 */
public class UserInfo implements Serializable {

    @Expose
    @SerializedName("deviceAcceptsNotifications")
    private boolean deviceAcceptsNotifications;

    @Expose
    @SerializedName("deviceInfo")
    private String deviceInfo;

    @Expose
    @SerializedName("deviceToken")
    private String deviceToken;

    @Expose
    @SerializedName("deviceType")
    private String deviceType;

    /**
     * No setter changes it, so it holds the JVM default zone ID from construction time, e.g.
     * "UTC", unless deserialized JSON supplies a "tz" key that overrides it.
     */
    @Expose
    @SerializedName("tz")
    private String timeZone;

    @Expose
    @SerializedName("language")
    private Language language;

    @Expose
    @SerializedName("pwd")
    private String password;

    @Expose
    @SerializedName("user")
    private String username;

    public UserInfo() {
        timeZone = TimeZone.getDefault() == null ? "" : TimeZone.getDefault().getID();
    }

    /**
     * Compares all eight fields; language uses ==, so it matches only the same instance or both
     * null.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof UserInfo))
            return false;
        UserInfo userInfo = (UserInfo) o;
        return deviceAcceptsNotifications == userInfo.deviceAcceptsNotifications &&
                Objects.equals(username, userInfo.username) &&
                Objects.equals(password, userInfo.password) &&
                language == userInfo.language &&
                Objects.equals(deviceInfo, userInfo.deviceInfo) &&
                Objects.equals(deviceType, userInfo.deviceType) &&
                Objects.equals(deviceToken, userInfo.deviceToken) &&
                Objects.equals(timeZone, userInfo.timeZone);
    }

    public boolean getDeviceAcceptsNotifications() {
        return deviceAcceptsNotifications;
    }

    public String getDeviceInfo() {
        return deviceInfo;
    }

    public Language getLanguage() {
        return language;
    }

    public String getPassword() {
        return password;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Hashes the same eight fields as equals, keeping the two consistent.
     */
    @Override
    public int hashCode() {
        return Objects.hash(username, password, language, deviceInfo, deviceType, deviceToken,
                deviceAcceptsNotifications, timeZone);
    }

    public void setDeviceAcceptsNotifications(boolean deviceAcceptsNotifications) {
        this.deviceAcceptsNotifications = deviceAcceptsNotifications;
    }

    public void setDeviceInfo(String deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    public void setDeviceToken(String deviceToken) {
        this.deviceToken = deviceToken;
    }

    public void setDeviceType(String deviceType) {
        this.deviceType = deviceType;
    }

    public void setLanguage(Language language) {
        this.language = language;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Prints only the username, language, notification flag and time zone; password, deviceInfo,
     * deviceType and deviceToken stay out of the text.
     */
    @Override
    public String toString() {
        return "UserInfo{" +
                "username='" + username + '\'' +
                ", language=" + language +
                ", deviceAcceptsNotifications=" + deviceAcceptsNotifications +
                ", timeZone='" + timeZone + '\'' +
                '}';
    }
}
