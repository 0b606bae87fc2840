/*
 * Builds two store file names once at class load from the encoded application identifier; the
 * names differ only in their suffix.
 */
package session;

import android.util.Base64;

import s4.h_2;

/**
 * File names for the session data and settings stores.
 */
public final class SessionFileNames {

    public static final SessionFileNames instance = new SessionFileNames();
    private static final String dataFileName;
    private static final String encodedId;
    private static final String settingsFileName;

    public final String getDataFileName() {
        return dataFileName;
    }

    public final String getSettingsFileName() {
        return settingsFileName;
    }

    private SessionFileNames() {
    }

    static {
        // 10 = Base64.NO_WRAP | Base64.URL_SAFE
        String encapplicationId = Base64.encodeToString(h_2.r(AppInfoProvider.instance.getIdentifier()), 10);
        encodedId = encapplicationId;
        // URL_SAFE keeps '/' out of the name and NO_WRAP keeps out a newline, so each name is one
        // path segment.
        dataFileName = "firebase_session_" + encapplicationId + "_data";
        settingsFileName = "firebase_session_" + encodedId + "_settings";
    }
}
