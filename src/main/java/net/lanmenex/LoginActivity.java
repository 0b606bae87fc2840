/*
 * Runs the sign-in screen. onCreate asks BiometricManager whether biometrics can be used; if so,
 * it loads the usernames enrolled for biometric sign-in from RecentUserStore and sets up the
 * username field so the login button label follows the typed name. attemptLogin picks the path: a
 * name found in biometricUsers goes through a BiometricPrompt, while any other name needs a
 * non-empty password and gets a UserInfo built from both fields. Both paths end in performLogin.
 * It stores the UserInfo, runs loginWithUser on a one-shot background thread and hands the
 * ServerResponseJson back to the UI thread, which navigates onward or reports the error.
 */
package net.lanmenex;

import app.chat.RecentUserStore;
import dialog.DialogBuilder;
import androidx.activity.result.contract.ActivityResultContracts;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.appcompat.app.AlertDialog;
import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.lanmenex.common.BiometricAvailability;
import net.lanmenex.common.FlagFileManager;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.ServerUnavailableException;
import net.lanmenex.common.SiteNotFoundException;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.UserInfo;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.util.StringEncrypter;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.TokenHolder;
import net.lanmenex.common.util.UserApplicationContext;

public class LoginActivity extends LoginBaseActivity {

    private final String tag = this.getClass().getName();
    /**
     * Starts as NOT_AVAILABLE and stays that way if canAuthenticate throws or returns a code the
     * switch does not handle. Both the end icon and the username text watcher depend on this
     * value.
     */
    BiometricAvailability biometricAvailability = BiometricAvailability.NOT_AVAILABLE;
    private EditText passwordField;
    private EditText usernameField;
    /**
     * Holds the reset-password dialog built by showUserEntryDialog. It is null until that method
     * runs, which is why onStart wraps its dismiss call in a catch.
     */
    private AlertDialog dialog;
    /**
     * Holds a weak reference to the "loading" toast so that each result path can cancel it. The
     * reference is null before the first showLoadingToast, and the callers swallow the resulting
     * exception.
     */
    private WeakReference loadingToastRef;
    /**
     * Holds the usernames that may sign in with biometrics. It stays empty unless biometrics were
     * found available. It is checked by attemptLogin, updateBiometricButton and the login result
     * handler, and entries are removed after a failed or cancelled prompt.
     */
    private Set biometricUsers = new HashSet<>(0);

    /**
     * Does nothing, so the snackbar's back action only closes the snackbar.
     */
    private static void ignoreClick(View view) {
    }

    @Override
    protected int getTitleResId() {
        return R.string.app_name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets up the token listener before the layout exists. MainActivity does the same, so
        // either entry point can register the device token after login.
        TokenHolder.getInstance().initTokenListener(this.getApplicationContext());
        this.setContentView(R.layout.activity_login);

        try {
            Log.d(tag, "can authenticate using biometrics? ");
            // Accepts either a strong biometric or the device PIN, pattern or password as a usable
            // authenticator.
            switch (BiometricManager.from(this).canAuthenticate(Authenticators.BIOMETRIC_STRONG | Authenticators.DEVICE_CREDENTIAL)) {
                case BiometricManager.BIOMETRIC_SUCCESS:
                    Log.d(tag, "App can authenticate using biometrics.");
                    this.biometricAvailability = BiometricAvailability.AVAILABLE;
                    this.biometricUsers = new RecentUserStore().getBiometricUsers(this.getApplicationContext());
                    break;
                case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                    Log.e(tag, "No biometric features available on this device.");
                    this.biometricAvailability = BiometricAvailability.NOT_AVAILABLE;
                    break;
                case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                    Log.e(tag, "Biometric features are currently unavailable.");
                    this.biometricAvailability = BiometricAvailability.NOT_AVAILABLE;
                    break;
                // A device whose hardware works but has no enrolled biometric is treated like
                // BIOMETRIC_SUCCESS, so the user list and the button switching are still set up.
                case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                    this.biometricAvailability = BiometricAvailability.AVAILABLE;
                    this.biometricUsers = new RecentUserStore().getBiometricUsers(this.getApplicationContext());
                    break;
            }
        } catch (Exception e) {
            // Any exception from the biometric check leaves biometricAvailability at
            // NOT_AVAILABLE, and the screen falls back to password-only mode.
            Log.d(tag, "BiometricManager call produces exception:" + e.toString());
        }


        var userNameLayout = (TextInputLayout) this.findViewById(R.id.username_layout);
        // Without biometrics the end icon is hidden. Otherwise tapping it opens the list of
        // biometric users, and the chosen user comes back through onUserSelected.
        if (this.biometricAvailability == BiometricAvailability.NOT_AVAILABLE) {
            userNameLayout.setEndIconMode(TextInputLayout.END_ICON_NONE);
        } else {
            userNameLayout.setEndIconOnClickListener(this::openBiometricUserList);
        }
        this.passwordField = (EditText) this.findViewById(R.id.password);
        // The keyboard action only hides the soft keyboard and consumes the event. Login still
        // needs a tap on the login button.
        this.passwordField.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                if (v != null) {
                    final InputMethodManager imm = (InputMethodManager) LoginActivity.this
                            .getSystemService(Activity.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return true;

            }
        });

        this.usernameField = (EditText) this.findViewById(R.id.username);
        // The watcher is attached only when biometrics are available. Without it, the button label
        // never changes as the user types.
        if (this.biometricAvailability == BiometricAvailability.AVAILABLE) {
            this.usernameField.addTextChangedListener(new TextWatcher() {

                @Override
                public void beforeTextChanged(final CharSequence s, final int start, final int count,
                                              final int after) {
                }

                @Override
                public void onTextChanged(final CharSequence s, final int start, final int before,
                                          final int count) {
                }

                @Override
                public void afterTextChanged(final Editable text) {
                    Log.d(LoginActivity.this.tag, "text=" + text);
                    // The text is trimmed before the lookup, so "alice " still matches an enrolled
                    // "alice", the same way attemptLogin trims the entry.
                    final String entry = text.toString().trim();

                    LoginActivity.this.updateBiometricButton(entry);
                }
            });
        }

        ((Button) this.findViewById(R.id.login)).setOnClickListener(this::onLoginClick);
        ((Button) this.findViewById(R.id.signup)).setOnClickListener(this::showUserEntryDialog);
        ((Button) this.findViewById(R.id.standard))
                .setOnClickListener(this::openWebsite);
        final TextView appVersion = this.findViewById(R.id.app_version);
        appVersion.setText(this.getAppVersionName());
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Clears the VPN flag and the stored session objects each time this screen becomes
        // visible. The next launch therefore finds nothing to sign in with automatically until
        // performLogin stores a new UserInfo.
        UserApplicationContext.VPN_PRIVATE.set(false);
        final FlagFileManager fileManager = new FlagFileManager();
        try {
            fileManager.deleteObjectStored(UserInfo.class, this.getApplicationContext());
        } catch (final NullPointerException e) {
            // nothing
        }
        try {
            fileManager.deleteObjectStored(UserAggregation.class, this.getApplicationContext());
        } catch (final NullPointerException e) {
            // nothing
        }
        // The dialog is null if the reset dialog was never opened. The catch also covers a dialog
        // whose window is already gone.
        try {
            this.dialog.dismiss();
        } catch (final Exception e) {
            // it's ok
        }
    }

    /**
     * Builds the forgot-password dialog. Submitting a non-empty name, by button or keyboard, ends
     * in resetPassword with that name.
     */
    private void showUserEntryDialog(View view) {
        final DialogBuilder builder = new DialogBuilder(this);
        builder.setTitle(R.string.forgot_password_title);
        final View dialogView = this.getLayoutInflater().inflate(R.layout.dialog_sign_user_entry, null);
        final EditText editText = (EditText) dialogView.findViewById(R.id.edittext);
        // Prefills the dialog with the trimmed username, so a user who already typed a name only
        // has to confirm it.
        editText.setText(this.usernameField.getText() == null ? "" : this.usernameField.getText().toString().trim());
        editText.setOnEditorActionListener(new OnEditorActionListener() {

            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event) {
                // Only the Send and Done keyboard actions submit. Any other action returns false
                // so the default handling still applies.
                if (actionId == EditorInfo.IME_ACTION_SEND || actionId == EditorInfo.IME_ACTION_DONE) {
                    submitUserEntry(v);

                    return true;
                }
                return false;
            }
        });
        builder.setView(dialogView);
        // the positive button's listener is replaced below so that an empty entry keeps the dialog open
        this.dialog = builder.setPositiveButton(this.getResources().getString(R.string.reinit_pwd),
                        (dialogInterface, i) -> {
                        })
                .setNegativeButton(this.getResources().getString(R.string.cancel), null)
                .create();
        this.dialog.show();
        // getButton returns the button only after show(), so this override must stay after the
        // show call.
        this.dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> LoginActivity.this.submitUserEntry(editText));
    }

    /**
     * Opens UserListActivity in biometric-users mode. Registering under a fixed key each time
     * means one callback is active for that key, and it receives the selected name.
     */
    private void openBiometricUserList(View view) {
        final var userListIntent = new Intent(this.getApplicationContext(), UserListActivity.class);
        userListIntent.putExtra("element", "BIOMETRIC_USERS_DISPLAY");
        this.getActivityResultRegistry()
                .register("BIOMETRIC_USERS_DISPLAY", new ActivityResultContracts.StartActivityForResult(),
                        this::onUserSelected)
                .launch(userListIntent);
    }

    private void showLoginErrorSnackbar() {
        // Cancels the loading toast so the error is not hidden behind it. If no toast was ever
        // shown, the null reference throws and is ignored.
        try {
            ((Toast) this.loadingToastRef.get()).cancel();
        } catch (final Exception e) {
            // ok
        }
        final String message = this.getResources().getString(R.string.login_error);
        // Anchors the snackbar to the password field. Five text lines allow a long localized error
        // message to be shown without cutting it off.
        final Snackbar snackbar = Snackbar.make(
                        this.passwordField, message, Snackbar.LENGTH_LONG)
                .setAction(R.string.button_back, LoginActivity::ignoreClick);
        snackbar.setTextMaxLines(5);
        snackbar.show();
    }

    /**
     * Returns versionName, a dot and the version code. For example, versionName "2.1" with code 45
     * gives "2.1.45". On API 28 and later it uses the long version code. If the package lookup
     * fails, it returns an empty string.
     */
    private String getAppVersionName() {
        String appVersion;
        try {
            final PackageInfo info = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            StringBuilder sb = new StringBuilder();
            try {
                if (Build.VERSION.SDK_INT >= 28) {
                    sb.append(info.versionName).append(".").append(info.getLongVersionCode());
                } else {

                    sb.append(info.versionName).append(".").append(info.versionCode);
                }
            } catch (final NoSuchMethodError e) {
                // works also for old API
                sb = new StringBuilder();
                sb.append(info.versionName).append(".").append(info.versionCode);
            }

            appVersion = sb.toString();
        } catch (final NullPointerException | PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            appVersion = "";
        }

        return appVersion;
    }

    private void onUserSelected(ActivityResult result) {
        // Only RESULT_OK fills the field. Backing out of the list leaves the username and the
        // button label unchanged.
        if (result.getResultCode() == Activity.RESULT_OK) {
            final Intent resultIntent = result.getData();
            final String selectedUsername = resultIntent.getStringExtra("SELECTED_USER");
            // Setting the text also fires the username watcher, which updates the button label
            // from the set. The explicit label below covers the selected name directly.
            this.usernameField.setText(selectedUsername);
            ((Button) this.findViewById(R.id.login)).setText(R.string.login_biometrics);
        }
    }

    private void showLoadingToast() {
        // Uses the application context and LENGTH_LONG. The toast stays until onLoginResult or
        // showLoginErrorSnackbar cancels it through loadingToastRef.
        Toast toast = Toast.makeText(this.getApplicationContext(), R.string.message_loading, Toast.LENGTH_LONG);
        this.loadingToastRef = new WeakReference(toast);
        toast.show();
    }

    private void onLoginClick(View view) {
        this.attemptLogin();
    }

    private void openWebsite(View view) {
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(this.getString(R.string.url)));
        this.startActivity(intent);
    }

    /**
     * The biometric branch is checked first, so an enrolled user can sign in without a password.
     * Any other user needs both fields non-empty, or the error snackbar is shown and no request is
     * sent.
     */
    private void attemptLogin() {
        final String entry = this.usernameField.getText().toString().trim();
        if (this.biometricUsers.contains(entry)) {
            Log.d(this.tag, "Biometric authentication");
            // This check matters only if the biometric set contains an empty name. An empty entry
            // still gets the error snackbar instead of a prompt.
            if (StringUtil.isEmpty(entry)) {
                this.showLoginErrorSnackbar();
            } else {
                this.startBiometricLogin(entry);
            }
        } else if (StringUtil.isEmpty(this.passwordField.getText().toString())
                || StringUtil.isEmpty(entry)) {
            this.showLoginErrorSnackbar();
        } else {
            Log.d(this.tag, "Standard authentication");
            final UserInfo uInfo = new UserInfo();
            uInfo.setUsername(entry);

            try {
                uInfo.setPassword(new StringEncrypter("DESede", UnsupportedClassVersionError.class.getName())
                        .encrypt(this.passwordField.getText().toString()));
            } catch (final StringEncrypter.EncryptionException e) {
                uInfo.setPassword(this.passwordField.getText().toString());
            }

            // The standard path joins the biometric path here. Both hand a filled UserInfo to
            // performLogin.
            this.performLogin(uInfo);
        }
    }

    private void startBiometricLogin(final String username) {
        // The main executor delivers the callbacks on the UI thread, so they can show toasts and
        // change the button directly.
        final var executor = ContextCompat.getMainExecutor(this);
        final var biometricPrompt = new BiometricPrompt(this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(final int errorCode,
                                              final CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(LoginActivity.this.getApplicationContext(),
                        "Authentication error: " + errString, Toast.LENGTH_SHORT).show();
                // On an error or a rejected attempt, the user is removed only from the in-memory
                // set. The button then reverts to password login for this session while
                // RecentUserStore keeps the entry.
                LoginActivity.this.biometricUsers.remove(username);
                LoginActivity.this.updateBiometricButton(username);
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(LoginActivity.this.getApplicationContext(),
                        R.string.bio_auth_failed, Toast.LENGTH_SHORT)
                        .show();
                LoginActivity.this.biometricUsers.remove(username);
                LoginActivity.this.updateBiometricButton(username);
            }

            @Override
            public void onAuthenticationSucceeded(final BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Loads the credentials saved for this user by RecentUserStore and sends them
                // through the same performLogin as a password login.
                final UserInfo uInfo = new RecentUserStore().loadUserInfo(username, LoginActivity.this.getApplicationContext());
                LoginActivity.this.performLogin(uInfo);
            }
        });

        final var promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Signing in with Biometrics")
                .setNegativeButtonText(this.getString(R.string.fingerprint_follow_instruction))
                .build();

        biometricPrompt.authenticate(promptInfo);
    }

    /**
     * Order matters here. The loading toast is posted first. The UserInfo is persisted so
     * MainActivity can auto-login on a later start, and the result handler deletes it on
     * rejection. The recent users are captured before the request so the result handler can tell
     * whether this user is new.
     */
    private void performLogin(final UserInfo uInfo) {
        this.runOnUiThread(() -> LoginActivity.this.showLoadingToast());
        new FlagFileManager().storeObject(uInfo, this.getApplicationContext(), NullPointerException.class);
        final Set recentUsers = new RecentUserStore().getRecentUsers(this.getApplicationContext());
        // Keeps the screen on while the request runs. onLoginResult clears the flag on every
        // result it receives.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // Creates a single-thread executor for this one request. shutdown right after execute lets
        // the queued task finish and then ends the thread.
        final ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();
        // Passed to loginWithUser and read again in onLoginResult. If it is still false there, the
        // push token is fetched and sent to the server from the UI thread.
        final AtomicBoolean tokenFlag = new AtomicBoolean(false);
        backgroundExecutor.execute(new Runnable() {

            // Runs on the UI thread through postResult. It handles a null result (connection
            // failure), a non-200 status, and a 200 that the server either accepted or rejected.
            private void onLoginResult(final ServerResponseJson result, final AtomicBoolean tokenFlag, final UserInfo uInfo,
                                       final Set recentUsers) {
                try {
                    ((Toast) LoginActivity.this.loadingToastRef.get()).cancel();
                } catch (final Exception e) {
                    Log.d(LoginActivity.this.tag, "toast is already destroyed");
                }
                // The keep-screen-on flag is cleared before the result is looked at, so each
                // outcome below releases it.
                LoginActivity.this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                if (result != null) {
                    if (result.getHttpCode() == 200) {
                        if (result.isSuccess()) {

                            if (!tokenFlag.get()) {
                                Log.d(LoginActivity.this.tag, " token not acquired : lets try now");
                                final String token = TokenHolder.getInstance()
                                        .getToken(LoginActivity.this.getApplicationContext());

                                if (token != null) {
                                    Log.d(LoginActivity.this.tag, " token acquired ");
                                    TokenHolder.getInstance().sendRegistrationToServer(token,
                                            LoginActivity.this.getApplicationContext());
                                }
                            }
                            // On success the payload is taken as a JSonResult whose data is the
                            // UserAggregation. It is stored before the next screen opens.
                            LoginActivity.this.storeUserAggregation(
                                    (UserAggregation) ((JSonResult) result.getPayLoad()).getData());
                            final var toaster = LoginActivity.this;
                            // Biometric activation is offered only on capable devices, for a user
                            // who is neither enrolled nor among the recent users captured before
                            // this login. Everyone else goes straight to the main menu.
                            if (toaster.biometricAvailability == BiometricAvailability.AVAILABLE
                                    && !LoginActivity.this.biometricUsers.contains(uInfo.getUsername())
                                    && !recentUsers.contains(uInfo.getUsername())) {
                                final var activeBiometricIntent = new Intent(LoginActivity.this.getApplicationContext(),
                                        BiometricSignActivationActivity.class);
                                activeBiometricIntent.putExtra("element", uInfo.getUsername());
                                LoginActivity.this.startActivity(activeBiometricIntent);
                            } else {
                                final var intent = new Intent(LoginActivity.this.getApplicationContext(),
                                        D23MainMenuActivity.class);
                                LoginActivity.this.startActivity(intent);
                            }
                            // Finishing removes this screen from the back stack, so Back from the
                            // next screen does not return to login.
                            if (!LoginActivity.this.isFinishing()) {
                                LoginActivity.this.finish();
                            }
                        } else {
                            // Any rejection deletes the UserInfo stored by performLogin, so
                            // MainActivity cannot auto-login with it.
                            new FlagFileManager().deleteObjectStored(UserInfo.class,
                                    LoginActivity.this.getApplicationContext());

                            // A temporary password must be replaced first. PwdUpdateActivity gets
                            // the username and the flag, and this screen closes.
                            if ("UPDATE-TMP-PWD-REQUIRED".equals(result.getMessage())) {
                                Log.i(LoginActivity.this.tag, "password reset is required");
                                final var intent = new Intent(LoginActivity.this.getApplicationContext(),
                                        PwdUpdateActivity.class);
                                intent.putExtra("username", uInfo.getUsername());
                                intent.putExtra("UPDATE-TMP-PWD-REQUIRED", true);
                                LoginActivity.this.startActivity(intent);
                                if (!LoginActivity.this.isFinishing()) {
                                    LoginActivity.this.finish();
                                }
                            } else if ("ACCOUNT_DISABLED".equals(result.getMessage())) {
                                Toast.makeText(LoginActivity.this.getBaseContext(), R.string.account_disabled, Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                // A plain rejection for an enrolled user means the saved
                                // credentials no longer work. The user is removed from
                                // RecentUserStore, the set is reloaded, and the button reverts
                                // before the error is shown.
                                if (LoginActivity.this.biometricUsers.contains(uInfo.getUsername())) {
                                    final var userStore = new RecentUserStore();
                                    userStore.removeUser(uInfo.getUsername(),
                                            LoginActivity.this.getApplicationContext());
                                    LoginActivity.this.biometricUsers = userStore
                                            .getBiometricUsers(LoginActivity.this.getApplicationContext());
                                    LoginActivity.this.updateBiometricButton(uInfo.getUsername());
                                }
                                LoginActivity.this.showLoginErrorSnackbar();
                            }
                        }
                    } else {
                        // A 503 or 302 clears the cached site type before logging, so the next
                        // attempt starts without it.
                        if (result.getHttpCode() == 503 || result.getHttpCode() == 302) {
                            LoginActivity.this.clearSiteTypeCache();
                        }
                        LoginActivity.this.logAndShowError("on login ", result.getHttpCode(), result.getHtml());
                    }
                } else {
                    // A null result comes from a ServerUnavailableException in run, or from
                    // loginWithUser returning null.
                    Toast.makeText(LoginActivity.this.getBaseContext(),
                            R.string.message_connection_failed, Toast.LENGTH_SHORT).show();
                }
            }

            // Deletes the stored UserInfo and shows the generic login error. A failure while
            // deleting is only logged, so the snackbar still appears.
            private void onSiteNotFound() {
                try {
                    new FlagFileManager().deleteObjectStored(UserInfo.class,
                            LoginActivity.this.getApplicationContext());
                } catch (final Exception e) {
                    Log.e(LoginActivity.this.tag, "impossible to delete user info on site not found event");
                }
                LoginActivity.this.showLoginErrorSnackbar();
            }

            @Override
            public void run() {

                // Runs the blocking login on the background thread. Each outcome is moved to the
                // UI thread: a response or null goes through postResult, and SiteNotFoundException
                // goes to onSiteNotFound.
                try {

                    this.postResult(LoginActivity.this.loginWithUser(uInfo, tokenFlag));
                } catch (ServerUnavailableException e) {
                    // The cached site type is cleared before the null result is posted, so the
                    // user sees the connection-failed toast.
                    LoginActivity.this.clearSiteTypeCache();
                    this.postResult(null);
                } catch (SiteNotFoundException e) {
                    Log.e(LoginActivity.this.tag, "on login : site not found event");


                    LoginActivity.this.runOnUiThread(this::onSiteNotFound);
                }
            }

            public void postResult(final ServerResponseJson result) {
                LoginActivity.this.runOnUiThread(() -> onLoginResult(result, tokenFlag, uInfo, recentUsers));
            }
        });
        backgroundExecutor.shutdown();
    }

    /**
     * Trims the entry. An empty name shows an unknown-user toast and keeps the dialog open;
     * otherwise the dialog closes and the password reset starts for that name.
     */
    private void submitUserEntry(final View view) {
        final String entry = ((EditText) view).getText().toString().trim();

        if (StringUtil.isEmpty(entry)) {
            Toast.makeText(this.getBaseContext(),
                    this.getResources().getString(R.string.error_user_unknown), Toast.LENGTH_SHORT)
                    .show();
        } else {
            this.dialog.dismiss();

            this.resetPassword(entry, this.usernameField);

        }
    }

    /**
     * Shows the biometric label only when the exact entry is in biometricUsers. It is called from
     * the text watcher, from the prompt callbacks and after a stale biometric user is removed.
     */
    private void updateBiometricButton(final String entry) {
        final var loginButton = (Button) this.findViewById(R.id.login);
        if (this.biometricUsers.contains(entry)) {
            loginButton.setText(R.string.login_biometrics);
        } else {
            loginButton.setText(R.string.login);
        }
    }
}
