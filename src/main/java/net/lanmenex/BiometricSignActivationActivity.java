package net.lanmenex;

import app.chat.RecentUserStore;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.biometric.BiometricManager;

import net.lanmenex.common.bean.UserInfo;

public class BiometricSignActivationActivity extends BaseActivity {
    private String elementName;
    private final String logTag = getClass().getName();

    /**
     * Records the user only when the element name from the intent matches the signed-in username;
     * otherwise nothing is saved.
     */
    private void addUserToBiometricUsers() {
        Log.d(this.logTag, "adding user to biometric users");
        UserInfo userInfo = getUserInfo();
        if (this.elementName.equals(userInfo.getUsername())) {
            RecentUserStore recentUserStore = new RecentUserStore();
            recentUserStore.saveUser(userInfo, getApplicationContext());
            recentUserStore.addBiometricUser(this.elementName, getApplicationContext());
        }
    }

    /**
     * Starts the main menu first, then finishes this screen so Back does not return to it.
     */
    private void openMainMenu() {
        startActivity(new Intent(getApplicationContext(), D23MainMenuActivity.class));
        if (isFinishing()) {
            return;
        }
        finish();
    }

    private void onSkipClicked(View view) {
        // The skip is remembered per element name, and the user still goes to the main menu.
        new RecentUserStore().markBiometricSkipped(this.elementName, getApplicationContext());
        startActivity(new Intent(getApplicationContext(), D23MainMenuActivity.class));
        if (isFinishing()) {
            return;
        }
        finish();
    }

    private void onEnrollmentResult(ActivityResult activityResult) {
        Log.d(this.logTag, "Result of Enrollment intent :" + activityResult.getResultCode());
        // -1 is Activity.RESULT_OK. A cancelled or failed enrollment still opens the main menu but
        // adds no biometric user.
        if (activityResult.getResultCode() == -1) {
            addUserToBiometricUsers();
        }
        openMainMenu();
    }

    /**
     * The status was computed once in onCreate and is not rechecked when the button is clicked.
     */
    private void onActivateClicked(int biometricStatus, View view) {
        // 0: biometrics usable, 11: none enrolled yet
        if (biometricStatus == 0) {
            Log.d(this.logTag, "App can authenticate using biometrics.");
            addUserToBiometricUsers();
            openMainMenu();
        } else if (biometricStatus != 11) {
            openMainMenu();
        } else {
            // The enrollment settings action needs API 30; older devices get a toast and then the
            // menu.
            if (Build.VERSION.SDK_INT >= 30) {
                Intent intent = new Intent("android.settings.BIOMETRIC_ENROLL");
                intent.putExtra("android.provider.extra.BIOMETRIC_AUTHENTICATORS_ALLOWED", 32783);
                // Enrollment opens system settings, and the user is added only if the result comes
                // back OK.
                getActivityResultRegistry().register("BIOMETRIC_ENROLLMENT", new ActivityResultContracts.StartActivityForResult(),
                        activityResult -> onEnrollmentResult(activityResult)).launch(intent);
            } else {
                Toast.makeText(getApplicationContext(), R.string.biometric_authentication_feature_not_available, Toast.LENGTH_SHORT).show();
                openMainMenu();
            }
        }
    }

    @Override
    protected int getTitleResId() {
        return 0;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        requestWindowFeature(1);
        getWindow().getDecorView().setSystemUiVisibility(5378);
        getWindow().setStatusBarColor(0);
        setContentView(R.layout.activity_signin_biometric);
        Bundle extras = getIntent().getExtras();
        // Without this extra, elementName stays null and onStart sends the user to the main menu.
        if (extras != null && extras.containsKey("element")) {
            this.elementName = extras.getString("element");
        }
        // 32783: strong biometrics or device credential
        final int biometricStatus = BiometricManager.from(this).canAuthenticate(32783);
        ((Button) findViewById(R.id.btn_biometric_security_setup_skip)).setOnClickListener(view -> onSkipClicked(view));
        ((Button) findViewById(R.id.btn_biometric_security_setup_activate)).setOnClickListener(view -> onActivateClicked(biometricStatus, view));
    }

    @Override
    protected void onStart() {
        super.onStart();
        // With no element name there is no user to enroll, so the screen closes straight to the
        // main menu.
        if (this.elementName == null) {
            startActivity(new Intent(getApplicationContext(), D23MainMenuActivity.class));
            if (isFinishing()) {
                return;
            }
            finish();
        }
    }
}
