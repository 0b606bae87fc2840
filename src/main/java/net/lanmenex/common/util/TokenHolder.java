/*
 * Keeps the device's Firebase Cloud Messaging token in a local store and registers it with the
 * user's server. initTokenListener asks FirebaseMessaging for the current token, and setNewToken
 * takes a refreshed one. Both go through updateTokenForServerState, which stores the token and
 * then calls sendRegistrationToServer. That method works on a background thread: it resolves the
 * user's application-context url and posts the device info with the token to "saveDeviceToken/".
 * Failures go to Crashlytics.
 */
package net.lanmenex.common.util;

import app.chat.RecentUserStore;

import android.content.Context;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import com.google.gson.reflect.TypeToken;

import java.net.HttpURLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.lanmenex.common.ExchangeWithServer;
import net.lanmenex.common.R;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.bean.UserInfo;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.json.JsonManager;
import net.lanmenex.common.util.ConnectionParam.TimeoutType;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class TokenHolder {
    private static TokenHolder self;
    private final String LOG_TAG = this.getClass().getName();

    public static synchronized TokenHolder getInstance() {
        if(self == null) {
            self = new TokenHolder();
        }
        return self;
    }


    private TokenHolder() {
        // no public instanciate
    }

    public String getToken(Context context){
        String token = new RecentUserStore().getStoredToken(context);
        Log.d(LOG_TAG, "*** TokenHolder getToken : token: " + (token == null? "NULL !!! " : "valid"));
        return token;
    }

    public void initTokenListener(final Context context){
        // Locks on the singleton, which only getInstance assigns, so getInstance must have run
        // before this is called.
        synchronized (self) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
                @Override
                public void onComplete(Task<String> task) {
                    // A failed fetch stores nothing and sends nothing.
                    if (!task.isSuccessful()) {
                        Log.w(LOG_TAG, "getInstanceId failed", task.getException());
                        return;
                    }

                    // Get new FCM token
                    String token = task.getResult();
                    updateTokenForServerState(token,context);

                    Log.d(LOG_TAG, "fcm new token is received ");
                }
            });
        }
    }

    public void sendRegistrationToServer(String token, final Context context) {
         // A null notification flag leaves deviceAcceptsNotifications as addUserDeviceInfo set it.
         sendRegistrationToServer(token, null, context);
    }

    public void setNewToken(String refreshedToken, Context context) {
        Log.d(LOG_TAG, "*** TokenHolder fcm updated token : " + (refreshedToken == null ? "NULL !!! " : "valid"));
        updateTokenForServerState(refreshedToken,context);
        sendRegistrationToServer(refreshedToken,context);
    }

    public void updateTokenForServerState(String token, Context context) {
        new RecentUserStore().storeToken(token,context);
        sendRegistrationToServer(token, context);

    }

    public void sendRegistrationToServer(String token, final Boolean deviceAccepsNotif, final Context context) {

        // A null token returns before any thread is created.
        if(token == null) {
            return;
        }

        // Each call gets its own executor; shutdown below still lets the single queued task run to
        // the end, and then the thread exits.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            Throwable exc;
            try {
                StoredValuesUtils storedValuesUtils = new StoredValuesUtils();
                UserInfo userInfo = storedValuesUtils.getUserInfo(context);
                // With no stored user the task returns quietly, without a Crashlytics report.
                if (userInfo == null) {
                    return;
                }
                // This may call the site finder over the network and throw
                // ServerUnavailableException or SiteNotFoundException; the Exception catch below
                // records these. A null url comes back for a null or "unknown" username.
                String url = UserApplicationContext.applicationContextUrl(userInfo.getUsername(), context);

                if (url == null) {
                    Log.d(LOG_TAG, "SERVICE WONT START without application context");
                    return;
                } else {
                    Log.d(LOG_TAG, "SERVICE START post token");
                }

                TypeToken<JSonResult<String>> typeRef
                        = new TypeToken<JSonResult<String>>() {
                };

                StringBuilder act = new StringBuilder();
                act.append("saveDeviceToken");
                act.append("/");
                // The returned info object is used both to build the connection parameters and as
                // the JSON payload, so the notification flag must be set on it before both.
                UserInfo info = storedValuesUtils.addUserDeviceInfo(userInfo, null, token, context);
                if (deviceAccepsNotif != null) {
                    info.setDeviceAcceptsNotifications(deviceAccepsNotif);
                }
                Log.d(LOG_TAG, "SERVICE TOKEN serverRequest" + url);
                ConnectionParam param = new ConnectionParam.Builder().
                        action(act.toString()).
                        timeoutType(TimeoutType.WRITE).
                        applicationContext(url).
                        domain(context.getResources().getString(R.string.domain_key)).info(info).build();
                InAtributesAnswerWithJson serverRequest = new InAtributesAnswerWithJson(param, typeRef);
                serverRequest.setPayloadAttribute(JsonManager.getGson().toJson(info));
                ExchangeWithServer exchangeWithServer = new ExchangeWithServer();
                exchangeWithServer.executePost(serverRequest);
                ServerResponseJson tokenResult = serverRequest.getResult();
                // A missing result, a non-200 code or an unsuccessful result is neither logged nor
                // reported.
                if(tokenResult != null){
                    if(tokenResult.getHttpCode() == HttpURLConnection.HTTP_OK && tokenResult.isSuccess()){
                        Log.i(LOG_TAG, "token updated");
                    }
                }
                // Returning here means only the catch paths reach the Crashlytics report.
                return;

            } catch (IllegalAccessError e) {
                exc = e;
            } catch (Exception e) {
                exc = e;
            }

            FirebaseCrashlytics logger = FirebaseCrashlytics.getInstance();
            // The user is read again in its own try, so if userInfo is null or unreadable, the
            // NullPointerException is swallowed and the report goes out without a user id.
            try {
                StoredValuesUtils storedValuesUtils = new StoredValuesUtils();
                UserInfo userInfo = storedValuesUtils.getUserInfo(context);
                logger.setUserId(userInfo.getUsername());
            } catch (Exception e) {
                // the report is sent without user id
            }

            logger.recordException(exc);
        });
        executor.shutdown();

    }

}
