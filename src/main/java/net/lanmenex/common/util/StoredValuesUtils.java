/*
 * Loads the stored UserInfo and UserAggregation under one shared lock and fills a UserInfo with
 * device details: token, a device summary, device type and notification setting. The summary joins
 * app version, OS release, SDK level, device, model, product and time zone id with a chosen
 * separator.
 */
package net.lanmenex.common.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.FlagFileManager;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.UserInfo;

public class StoredValuesUtils {

    private static final String LOG_TAG = StoredValuesUtils.class.getName();

    /**
     * Both static loaders synchronize on this one object, so they never run at the same time.
     */
    private static final Object lockReadFile = new Object(); // need lock to read stored object

    private String getToken(Context context) {
        String token = null;
        // Any failure from TokenHolder is logged and gives a null token.
        try {
            token = TokenHolder.getInstance().getToken(context);
        } catch (Exception e) {
            Log.e(LOG_TAG, String.valueOf(e.getMessage()), e);
        }
        return token;
    }

    public static UserAggregation getUserAggregation(Context context) {
        synchronized (lockReadFile) {
            FlagFileManager flagFileManager = new FlagFileManager();
            UserAggregation info = flagFileManager.loadObjectStored(UserAggregation.class, context, NullPointerException.class);
            return info;
        }
    }

    public static UserInfo getUserInfo(Context context){
        synchronized (lockReadFile) {
            FlagFileManager flagFileManager = new FlagFileManager();
            UserInfo info = flagFileManager.loadObjectStored(UserInfo.class, context, NullPointerException.class);
            return info;
        }
    }

    private boolean notificationsEnabled(Context context) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        boolean enabled = notificationManager.areNotificationsEnabled();
        Log.i(LOG_TAG, "notifications enabled" + enabled);
        return enabled;
    }

    public UserInfo addUserDeviceInfo(UserInfo info, AtomicBoolean foundToken, String deviceTokenInMemory, Context context) {
        // A null info is returned as is and foundToken is left untouched.
        if (info == null) {
            return info;
        }
        // A token already in memory wins; TokenHolder is asked only when it is null. foundToken,
        // if given, records whether a token was found.
        String token = deviceTokenInMemory != null ? deviceTokenInMemory : getToken(context);
        if(foundToken != null) {
            if (token == null) {
                foundToken.set(false);
            } else {
                foundToken.set(true);
            }
        }

        // The passed object is changed in place and returned; if a step throws, earlier fields
        // stay set, later ones stay unset, and Crashlytics gets the username and error.
        try {
            info.setDeviceInfo(deviceInfo("-", context));
            info.setDeviceToken(token);
            info.setDeviceType("ANDROID");
            info.setDeviceAcceptsNotifications(notificationsEnabled(context));
            Log.d(LOG_TAG, " user : " + info.toString());
        } catch (Exception ex) {
            FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("user : " + info.getUsername() + " on getting device info " + ex);
        }
        return info;
    }

    public String deviceInfo(String separator, Context context) {
        // With separator "-" the result reads V-Rel:R-SDK:S-Device:D-Mod:M-Pr:P-Z, where V is the
        // app version and Z the zone id.
        StringBuilder builder = new StringBuilder(getCurrentAppVersion(context));
        builder.append(separator).append("Rel:").append(Build.VERSION.RELEASE)
                .append(separator).append("SDK:").append(Build.VERSION.SDK_INT)
                .append(separator).append("Device:").append(Build.DEVICE)
                .append(separator).append("Mod:").append(Build.MODEL)
                .append(separator).append("Pr:").append(Build.PRODUCT)
                .append(separator).append(TimeZone.getDefault() == null ? "tz-unknown" : TimeZone.getDefault().getID());
        return builder.toString();
    }

    public String getCurrentAppVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            String versionName = pInfo.versionName;
            int versionCode = pInfo.versionCode;
            // versionName "X" with versionCode 7 gives "X.7"; a null versionName prints as "null".
            // An unknown package gives the empty string.
            return versionName + "." + versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }

}
