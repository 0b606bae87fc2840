package app.chat;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.HashSet;
import java.util.Set;

import net.lanmenex.common.bean.UserInfo;
import net.lanmenex.common.bean.survey.SurveyType;
import net.lanmenex.common.json.JsonManager;

/**
 * What the app keeps on the device between runs: the push-messaging token of this device, the
 * users who signed in here (recent users), the users who sign in with biometrics together with
 * their stored UserInfo (its password stays encrypted as the app stores it), the users who
 * declined or turned off biometrics, and the dates of the periodic checks and prompts.
 */
public class RecentUserStore {
    private static final String PREFERENCES = "recent_users";
    private static final String DEVICE_TOKEN = "device_token";
    private static final String RECENT_USERS = "recent_user_names";
    private static final String RECENT_USER_DATE = "recent_user_date_";
    private static final String BIOMETRIC_USERS = "biometric_user_names";
    private static final String BIOMETRY_EXCLUDED_USERS = "biometry_excluded_user_names";
    private static final String PWD_CHECK_EXCLUDED_USERS = "pwd_check_excluded_user_names";
    private static final String USER_INFO = "user_info_";
    private static final String PWD_CHECK_DATE = "pwd_check_date_";
    private static final String UPDATE_CHECK_DATE = "update_check_date";
    private static final String ALARM_PROMPT_DATE = "alarm_prompt_date";
    private static final String SURVEY_DATE = "survey_date_";
    private static final String PERMISSION_REQUEST_TIME = "permission_request_time";

    private SharedPreferences preferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * A modifiable copy: the set SharedPreferences returns must not be changed in place.
     */
    private Set<String> readSet(String key, Context context) {
        return new HashSet<>(preferences(context).getStringSet(key, new HashSet<>()));
    }

    private void addToSet(String key, String value, Context context) {
        Set<String> values = readSet(key, context);
        values.add(value);
        preferences(context).edit().putStringSet(key, values).apply();
    }

    private void removeFromSet(String key, String value, Context context) {
        Set<String> values = readSet(key, context);
        values.remove(value);
        preferences(context).edit().putStringSet(key, values).apply();
    }

    /**
     * Null when nothing was stored under the key.
     */
    private Date readDate(String key, Context context) {
        SharedPreferences prefs = preferences(context);
        return prefs.contains(key) ? new Date(prefs.getLong(key, 0L)) : null;
    }

    private void writeDate(String key, Date date, Context context) {
        preferences(context).edit().putLong(key, date.getTime()).apply();
    }

    public String getStoredToken(Context context) {
        return preferences(context).getString(DEVICE_TOKEN, null);
    }

    public void storeToken(String token, Context context) {
        preferences(context).edit().putString(DEVICE_TOKEN, token).apply();
    }

    public Set<String> getRecentUsers(Context context) {
        return readSet(RECENT_USERS, context);
    }

    /**
     * Records the user as recent, with the date of this sign-in.
     */
    public void addRecentUser(String username, Date date, Context context) {
        addToSet(RECENT_USERS, username, context);
        writeDate(RECENT_USER_DATE + username, date, context);
    }

    /**
     * Replaces the stored UserInfo of the user (e.g. after a password change), when one is stored.
     */
    public void updateRecentUser(UserInfo userInfo, Context context) {
        if (preferences(context).contains(USER_INFO + userInfo.getUsername())) {
            saveUser(userInfo, context);
        }
    }

    public Set<String> getBiometricUsers(Context context) {
        return readSet(BIOMETRIC_USERS, context);
    }

    /**
     * Stores the UserInfo as it is (the password stays encrypted) so a biometric sign-in can send
     * it again; the user becomes a recent user.
     */
    public void saveUser(UserInfo userInfo, Context context) {
        preferences(context).edit()
                .putString(USER_INFO + userInfo.getUsername(), JsonManager.getGson().toJson(userInfo))
                .apply();
        addToSet(RECENT_USERS, userInfo.getUsername(), context);
    }

    public void saveBiometricUser(UserInfo userInfo, Context context) {
        saveUser(userInfo, context);
    }

    /**
     * Null when no UserInfo is stored for the user.
     */
    public UserInfo loadUserInfo(String username, Context context) {
        String json = preferences(context).getString(USER_INFO + username, null);
        return json == null ? null : JsonManager.getGson().fromJson(json, UserInfo.class);
    }

    public void addBiometricUser(String username, Context context) {
        addToSet(BIOMETRIC_USERS, username, context);
        addToSet(RECENT_USERS, username, context);
    }

    public void addBiometricUsername(String username, Context context) {
        addBiometricUser(username, context);
    }

    public void removeBiometricUsername(String username, Context context) {
        removeFromSet(BIOMETRIC_USERS, username, context);
    }

    /**
     * Drops the stored UserInfo of the user.
     */
    public void removeBiometricUser(String username, Context context) {
        preferences(context).edit().remove(USER_INFO + username).apply();
    }

    /**
     * The user no longer signs in with biometrics: out of the biometric users, stored UserInfo
     * dropped.
     */
    public void removeUser(String username, Context context) {
        removeBiometricUsername(username, context);
        removeBiometricUser(username, context);
    }

    /**
     * The user declined biometric sign-in: it counts as turned off, and the user is recent so the
     * offer is not made again.
     */
    public void markBiometricSkipped(String username, Context context) {
        markBiometryDisabled(username, context);
        addToSet(RECENT_USERS, username, context);
    }

    public void markBiometryEnabled(String username, Context context) {
        removeFromSet(BIOMETRY_EXCLUDED_USERS, username, context);
    }

    public void markBiometryDisabled(String username, Context context) {
        addToSet(BIOMETRY_EXCLUDED_USERS, username, context);
    }

    /**
     * Users who skipped or turned off biometric sign-in.
     */
    public Set<String> getBiometryExcludedUsers(Context context) {
        return readSet(BIOMETRY_EXCLUDED_USERS, context);
    }

    /**
     * Users for whom the password-expiry check is never made.
     */
    public Set<String> getPwdCheckExcludedUsers(Context context) {
        return readSet(PWD_CHECK_EXCLUDED_USERS, context);
    }

    public Date getPwdCheckDate(String username, Context context) {
        return readDate(PWD_CHECK_DATE + username, context);
    }

    public void setPwdCheckDate(String username, Date date, Context context) {
        writeDate(PWD_CHECK_DATE + username, date, context);
    }

    public Date getUpdateCheckDate(Context context) {
        return readDate(UPDATE_CHECK_DATE, context);
    }

    public void setUpdateCheckDate(Date date, Context context) {
        writeDate(UPDATE_CHECK_DATE, date, context);
    }

    public Date getAlarmPromptDate(Context context) {
        return readDate(ALARM_PROMPT_DATE, context);
    }

    public void setAlarmPromptDate(Date date, Context context) {
        writeDate(ALARM_PROMPT_DATE, date, context);
    }

    /**
     * The date the user last submitted a survey of the type.
     */
    public void saveSurveyDate(SurveyType type, String username, Date date, Context context) {
        writeDate(SURVEY_DATE + type.getCode() + "_" + username, date, context);
    }

    public void savePermissionRequestTime(Date date, Context context) {
        writeDate(PERMISSION_REQUEST_TIME, date, context);
    }

    /**
     * In milliseconds; 0 when no request was recorded.
     */
    public long readPermissionRequestTime(Context context) {
        return preferences(context).getLong(PERMISSION_REQUEST_TIME, 0L);
    }
}
