// Backend replacement for the app's server (a stand-in used by the tests and for trying the app on
// this machine): the site finder and login actions: retrieveUser, loginAction, saveDeviceToken/.
package backend;

import com.google.gson.JsonParseException;

public final class LoginActions {

    /** The login answers' messages, as the app compares them. */
    public static final String BAD_CREDENTIALS = "BAD_CREDENTIALS";
    public static final String ACCOUNT_DISABLED = "ACCOUNT_DISABLED";
    public static final String UPDATE_TMP_PWD_REQUIRED = "UPDATE-TMP-PWD-REQUIRED";

    private LoginActions() {
    }

    /** The app's UserInfo body (JSON keys of its @SerializedName fields). */
    public static class UserInfoJson {
        public String user;
        public String pwd;
        public String tz;
        public String language;
        public String deviceInfo;
        public String deviceToken;
        public String deviceType;
        public boolean deviceAcceptsNotifications;
    }

    static void register(BackendServer backend) {
        backend.on(BackendServer.SITEFINDER, "retrieveUser", false, LoginActions::retrieveUser);
        backend.on(BackendServer.APP, "loginAction", false, LoginActions::loginAction);
        backend.on(BackendServer.APP, "saveDeviceToken/", true, LoginActions::saveDeviceToken);
    }

    /** Form username, et=Mobile, json=true: data = the user's application context URL. */
    static Reply retrieveUser(Call call) {
        Store.User user = call.store().user(call.form().get("username"));
        if (user == null) {
            return Reply.fail("unknown user", null);
        }
        return Reply.ok(call.server().appUrl());
    }

    /**
     * UserInfo JSON with pwd encrypted (Passwords.LOGIN_KEY). Right password: a new session
     * (Set-Cookie JSESSIONID) and data = the UserAggregation. A temporary password also opens a
     * session (the password change that follows needs it) but answers success false with
     * UPDATE-TMP-PWD-REQUIRED. Wrong or unknown: success false, BAD_CREDENTIALS, no cookie.
     */
    static Reply loginAction(Call call) {
        UserInfoJson info;
        try {
            info = call.json(UserInfoJson.class);
        } catch (JsonParseException e) {
            info = null;
        }
        Store store = call.store();
        Store.User user = info == null ? null : store.user(info.user);
        String password = info == null ? null : Passwords.decryptOrNull(info.pwd, Passwords.LOGIN_KEY);
        if (user == null || password == null || !password.equals(user.getPassword())) {
            return Reply.fail(BAD_CREDENTIALS, "wrong username or password");
        }
        if (user.isDisabled()) {
            return Reply.fail(ACCOUNT_DISABLED, "the account is disabled");
        }
        if (info.deviceToken != null && !info.deviceToken.isBlank()) {
            user.setDeviceToken(info.deviceToken);
            user.setDeviceAcceptsNotifications(info.deviceAcceptsNotifications);
        }
        String sessionId = store.openSession(user);
        Reply reply = user.isTemporaryPassword()
                ? Reply.fail(UPDATE_TMP_PWD_REQUIRED, "the temporary password must be changed")
                : Reply.ok(store.aggregation(user));
        // No HttpOnly: the JVM's HttpURLConnection, which the app runs on here, leaves HttpOnly
        // cookies out of getHeaderFields() once a CookieHandler is installed, so every sign-in
        // after the first of a process would lose its session.
        return reply.withHeader("Set-Cookie", "JSESSIONID=" + sessionId + "; Path=/app; Secure");
    }

    /** UserInfo JSON with deviceToken: stored on the session's user; data = "OK". */
    static Reply saveDeviceToken(Call call) {
        UserInfoJson info = call.json(UserInfoJson.class);
        if (info == null) {
            return Reply.fail("no device information", null);
        }
        call.user().setDeviceToken(info.deviceToken);
        call.user().setDeviceAcceptsNotifications(info.deviceAcceptsNotifications);
        return Reply.ok("OK");
    }
}
