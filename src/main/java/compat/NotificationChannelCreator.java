package compat;

import android.app.NotificationChannel;

/**
 * Creates notification channels (API 26 and above; callers check the version).
 */
public class NotificationChannelCreator {

    public static NotificationChannel create(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }
}
