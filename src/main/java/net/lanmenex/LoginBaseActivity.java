/*
 * Abstract activity base that sends password-reset and login requests to the server and reports
 * the reset outcome to the user. resetPassword runs sendPasswordResetRequest on its own background
 * executor. It then returns to the UI thread to dismiss the progress dialog and show a toast, and
 * it folds site-not-found errors into that same result path. Both request methods build a
 * ConnectionParam from the username's application-context URL plus the localized language and
 * default-domain resources. They serialize a UserInfo to JSON as the payload, post it through
 * ExchangeWithServer, and return whatever result the exchange holds.
 */
package net.lanmenex;

import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import com.google.gson.reflect.TypeToken;
import net.lanmenex.common.ExchangeWithServer;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.ServerUnavailableException;
import net.lanmenex.common.SiteNotFoundException;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.UserInfo;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.json.JsonManager;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.InAtributesAnswerWithJson;
import net.lanmenex.common.util.StoredValuesUtils;
import net.lanmenex.common.util.UserApplicationContext;

public abstract class LoginBaseActivity  extends BaseActivity {

    private final String logTag = "TokenActivity";

    /**
     * Passes no view, so a successful reset only shows the toast.
     */
    protected void requestPasswordReset(String username) {
        resetPassword(username, null);
    }

    /**
     * Shows a progress dialog, runs the request off the UI thread and handles every outcome back
     * on the UI thread; errMessageView may be null.
     */
    protected void resetPassword(final String username, final TextView errMessageView) {
        Log.d(logTag, "forgotten password for user " + username);

        // Created before the task starts so that both the success path and the error paths can
        // dismiss the same dialog.
        final AlertDialog progress = createProgressDialog(R.string.reset_password_in_progress);

        // A fresh single-thread executor per call; shutdown() below only stops it from accepting
        // more work, so the queued request still runs to completion.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    ServerResponseJson<JSonResult> result = sendPasswordResetRequest(username);
                    deliverResetResult(result);
                } catch (ServerUnavailableException srvUnav) {
                    // Server unreachable: there is no response to show, so the dialog is dismissed
                    // and a generic toast is shown, then the site-type cache is cleared as for
                    // 503/302 answers.
                    runOnUiThread(()-> {
                        dismissResetLoading(progress);
                        Toast.makeText(getBaseContext(), R.string.serverUnreachable, Toast.LENGTH_SHORT).show();
                    });
                    clearSiteTypeCache();
                } catch (SiteNotFoundException siteNotFound) {
                    // Site not found is turned into a synthetic response with HTTP 200 and a
                    // FAILED payload, so it goes through showResetResult like a real server
                    // answer.
                    ServerResponseJson err = new ServerResponseJson<>();
                    err.setHttpCode(200);
                    err.setPayLoad(JSonResult.FAILED);
                    deliverResetResult(err);
                }
            }

            protected void deliverResetResult(ServerResponseJson<JSonResult> result) {
                // Dialogs, toasts and views may only be touched on the UI thread, so the result is
                // handed back there.
                runOnUiThread(()-> showResetResult(progress, result,errMessageView, username));
            }

            private void showResetResult(AlertDialog progress,ServerResponseJson<JSonResult> result,TextView errMessageView,String username) {
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                dismissDialog(progress);
                // A null result means the exchange produced no answer, and it is reported as an
                // unreachable server.
                if(result != null) {
                    Log.d(logTag, "forgotten password answer " + result.getHtml());
                    if (result.getHttpCode() == 200) {
                        if (result.isSuccess()) {
                            // On success the optional view is overwritten with the username
                            // itself.
                            if(errMessageView != null){
                                errMessageView.setText(username);
                            }
                            Toast.makeText(getBaseContext(), R.string.reset_succeeded, Toast.LENGTH_LONG).show();
                        } else {
                            Toast.makeText(getBaseContext(), R.string.reset_failed, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        if (result.getHttpCode() == 503 || result.getHttpCode() == 302) {
                            // reset url cache if service is unavailable or redirected
                            clearSiteTypeCache();
                        }
                        // Every non-200 status, including 503 and 302, ends here and is logged and
                        // shown with the "on login " prefix.
                        logAndShowError("on login ", result.getHttpCode(), result.getHtml());
                    }
                }else{
                    Toast.makeText(getBaseContext(), R.string.serverUnreachable, Toast.LENGTH_SHORT).show();
                }
            }

            private void dismissResetLoading(AlertDialog progress) {
                dismissDialog(progress);
            }

        });
        executor.shutdown();
    }

    /**
     * Posts the "forgottenPassword" action with the WRITE timeout; the anonymous TypeToken
     * subclass keeps the generic JSonResult type for Gson to parse the answer.
     */
    protected ServerResponseJson<JSonResult> sendPasswordResetRequest(String username) throws ServerUnavailableException, SiteNotFoundException {
        InAtributesAnswerWithJson<JSonResult> result;

        TypeToken<JSonResult> callback = new TypeToken<JSonResult>() {
        };
        // The server URL context is resolved from the username, so different users can reach
        // different application contexts.
        String urlContext = UserApplicationContext.applicationContextUrl(username,getApplicationContext());
        ConnectionParam connectionParam = new ConnectionParam.Builder()
                .action("forgottenPassword")
                .timeoutType(ConnectionParam.TimeoutType.WRITE)
                .applicationContext(urlContext)
                .language(getBaseContext().getResources().getString(R.string.app_lang))
                .domain(getBaseContext().getResources().getString(R.string.default_site_domain))
                .build();

        // The payload is a UserInfo that has only its username set.
        UserInfo userInfo = new UserInfo();
        userInfo.setUsername(username);
        result = new InAtributesAnswerWithJson<>(connectionParam, callback);
        result.setPayloadAttribute(JsonManager.getGson().toJson(userInfo));

        new ExchangeWithServer().executePost(result);;
        // May return null; showResetResult treats null as an unreachable server.
        return result.getResult();
    }

    /**
     * Posts "loginAction" with the READ timeout; validAuthToken is passed to StoredValuesUtils,
     * which enriches the user info before it is sent.
     */
    protected ServerResponseJson<JSonResult<UserAggregation>> loginWithUser(final UserInfo userInfo, AtomicBoolean validAuthToken) throws ServerUnavailableException, SiteNotFoundException {
        InAtributesAnswerWithJson<JSonResult<UserAggregation>> result;

        TypeToken<JSonResult<UserAggregation>> callback = new TypeToken<JSonResult<UserAggregation>>() {
        };
        String urlContext = UserApplicationContext.applicationContextUrl(userInfo.getUsername(),getApplicationContext());
        ConnectionParam connectionParam = new ConnectionParam.Builder()
                .action("loginAction")
                .timeoutType(ConnectionParam.TimeoutType.READ)
                .applicationContext(urlContext)
                .language(getBaseContext().getResources().getString(R.string.app_lang))
                .domain(getBaseContext().getResources().getString(R.string.default_site_domain))
                .build();

        StoredValuesUtils storedValues = new StoredValuesUtils();
        // The enriched copy, not the caller's userInfo, is the object serialized into the payload.
        final UserInfo enhancedUserInfo = storedValues.addUserDeviceInfo(userInfo, validAuthToken,null,LoginBaseActivity.this);

        result = new InAtributesAnswerWithJson<JSonResult<UserAggregation>>(connectionParam, callback, false);
        String json = JsonManager.getGson().toJson(enhancedUserInfo);
        result.setPayloadAttribute(json);

        new ExchangeWithServer().executePost(result);

        return result.getResult();
    }
}
