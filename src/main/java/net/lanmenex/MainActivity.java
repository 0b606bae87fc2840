/*
 * Signs the user in automatically from a stored UserInfo when the app opens. Each onResume
 * restarts a two-second CountDownTimer and onPause cancels it, so checkStoredSignIn runs only
 * after the screen has stayed in front for the whole delay. With no stored UserInfo it opens
 * LoginActivity. Otherwise performAutoLogin runs loginWithUser on a one-shot background thread and
 * posts the result to the UI thread. That result opens the main menu on success, or deletes the
 * stored UserInfo and returns to login on rejection.
 */
package net.lanmenex;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.FlagFileManager;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.ServerUnavailableException;
import net.lanmenex.common.SiteNotFoundException;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.UserInfo;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.TokenHolder;

public class MainActivity extends LoginBaseActivity {

    private final String tag = this.getClass().getName();

    /**
     * Holds the timer created in onResume, kept so that the next onResume or onPause can cancel it
     * before it fires.
     */
    private CountDownTimer signInTimer;

    /**
     * Finishes after starting LoginActivity, so Back from login does not return here and restart
     * the timer.
     */
    private void navigateToLogin() {
        final Intent intent = new Intent(this.getApplicationContext(), LoginActivity.class);
        this.startActivity(intent);
        if (!this.isFinishing()) {
            this.finish();
        }
    }

    @Override
    protected int getTitleResId() {
        return R.string.app_name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Asks Play Services to become available. If that throws, the installed Play Services
            // version is logged for diagnosis and startup continues.
            com.google.android.gms.common.GoogleApiAvailability.getInstance().makeGooglePlayServicesAvailable(this);
        } catch (final Exception e) {
            try {
                final PackageInfo pinfo = this.getPackageManager().getPackageInfo("com.google.android.gms", 0);

                Log.e(this.tag, "current play services version" + pinfo.versionName);
            } catch (final Exception ex) {
            }
            Log.e(this.tag, "cannot start play services ", e);
        }
        TokenHolder.getInstance().initTokenListener(this.getApplicationContext());

        // Hides the navigation bar and lays out under the status bar. onStart applies the same
        // flags again each time the screen becomes visible.
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        this.getWindow().setStatusBarColor(Color.TRANSPARENT);

        this.setContentView(R.layout.activity_main);
    }

    private void performAutoLogin(final UserInfo uInfo) {
        // Passed to loginWithUser and checked in onLoginResult. If it is still false after a 200
        // response, the push token is fetched and registered here.
        final AtomicBoolean tokenFlag = new AtomicBoolean(false);
        // Keeps the screen on while the request runs. onLoginResult clears the flag for every
        // result it receives.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
        backgroundExecutor.execute(new Runnable() {

            private void onLoginResult(final ServerResponseJson result, final AtomicBoolean tokenFlag) {
                MainActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (result != null) {
                    if (result.getHttpCode() == 200) {
                        // Unlike LoginActivity, the token is registered on any 200 response,
                        // before the success check.
                        if (!tokenFlag.get()) {
                            Log.d(MainActivity.this.tag, " token not acquired : try again");
                            final String token = TokenHolder.getInstance()
                                    .getToken(MainActivity.this.getApplicationContext());

                            if (token != null) {
                                Log.d(MainActivity.this.tag, " token acquired ");
                                TokenHolder.getInstance().sendRegistrationToServer(token,
                                        MainActivity.this.getApplicationContext());
                            }
                        }
                        if (result.isSuccess()) {
                            MainActivity.this.storeUserAggregation((UserAggregation) ((JSonResult) result.getPayLoad()).getData());
                            final var intent = new Intent(MainActivity.this.getApplicationContext(), D23MainMenuActivity.class);
                            MainActivity.this.startActivity(intent);
                            if (!MainActivity.this.isFinishing()) {
                                MainActivity.this.finish();
                            }
                        } else {
                            // A disabled account gets a toast. Every rejection then deletes the
                            // stored UserInfo and falls back to the login screen.
                            if ("ACCOUNT_DISABLED".equals(result.getMessage())) {
                                Toast.makeText(MainActivity.this.getBaseContext(), R.string.account_disabled, Toast.LENGTH_SHORT)
                                        .show();
                            }

                            new FlagFileManager().deleteObjectStored(UserInfo.class, MainActivity.this.getApplicationContext());
                            MainActivity.this.navigateToLogin();
                        }
                    } else {
                        Log.e(MainActivity.this.tag, "connection error");
                        // A 503 or 302 clears the cached site type. The screen stays here and
                        // shows the error.
                        if (result.getHttpCode() == 503 || result.getHttpCode() == 302) {
                            MainActivity.this.clearSiteTypeCache();
                        }
                        MainActivity.this.logAndShowError("on login ", result.getHttpCode(), result.getHtml());
                    }
                } else {
                    // A null result comes from a ServerUnavailableException in run, or from
                    // loginWithUser returning null.
                    Log.e(MainActivity.this.tag, "connection error");
                    Toast.makeText(MainActivity.this.getApplicationContext(),
                            R.string.message_connection_failed, Toast.LENGTH_SHORT).show();
                }

            }

            // When the site is not found, the stored UserInfo is deleted if possible and the user
            // is sent to login.
            private void onSiteNotFound() {
                try {
                    new FlagFileManager().deleteObjectStored(UserInfo.class, MainActivity.this.getApplicationContext());
                } catch (final Exception e) {
                    Log.d(MainActivity.this.tag, "cannot delete user info on no site");
                }
                MainActivity.this.navigateToLogin();
            }

            @Override
            public void run() {

                // Runs the blocking login off the UI thread. Each outcome is posted back with
                // runOnUiThread.
                try {

                    this.postResult(MainActivity.this.loginWithUser(uInfo, tokenFlag));
                } catch (ServerUnavailableException e) {
                    MainActivity.this.clearSiteTypeCache();
                    this.postResult(null);
                } catch (SiteNotFoundException e) {
                    MainActivity.this.runOnUiThread(this::onSiteNotFound);
                }

            }

            public void postResult(final ServerResponseJson result) {
                MainActivity.this.runOnUiThread(() -> onLoginResult(result, tokenFlag));
            }
        });
        backgroundExecutor.shutdown();
    }

    /**
     * Loads the stored UserInfo and either sends the user to login or starts the automatic
     * sign-in. Any exception is only logged, and the screen then stays as it is.
     */
    private void checkStoredSignIn() {

        try {
            final FlagFileManager objectManager = new FlagFileManager();
            final UserInfo storedUserInfo = objectManager.loadObjectStored(UserInfo.class, this.getApplicationContext(),
                    NullPointerException.class);

            if (storedUserInfo == null) {
                this.navigateToLogin();
            } else {
                this.performAutoLogin(storedUserInfo);
                // Sets the Crashlytics user id to the current username once auto-login has
                // started.
                final String userName = this.getUsername2();
                FirebaseCrashlytics.getInstance().setUserId(userName);
            }
        } catch (final Exception e) {
            Log.e(this.tag, "onSignIn", e);

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this.signInTimer != null) {
            this.signInTimer.cancel();
        }
        // Waits 2000 ms in total. The ticks every second are ignored, and only onFinish matters.
        this.signInTimer = new CountDownTimer(2000, 1000) {

            @Override
            public void onTick(final long arg0) {
            }

            @Override
            public void onFinish() {
                MainActivity.this.checkStoredSignIn();

            }
        }.start();
    }

    @Override
    protected void onPause() {
        // Cancelling before super.onPause stops a sign-in check from firing while the screen is in
        // the background.
        if (this.signInTimer != null) {
            this.signInTimer.cancel();
        }
        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        this.getWindow().setStatusBarColor(Color.TRANSPARENT);
    }
}
