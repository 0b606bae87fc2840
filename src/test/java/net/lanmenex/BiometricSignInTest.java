/*
 * Robolectric tests that walk biometric sign-in through the real screens, against a backend
 * replacement that is started once for the whole class. Each test begins with a reset backend,
 * biometrics reported as able to authenticate, and notifications granted. It signs alice in
 * through LoginActivityTest's helpers, then builds each next screen from the intent the previous
 * one started and checks which class that intent targets.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.hardware.biometrics.BiometricManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import app.chat.RecentUserStore;

import java.util.Set;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowPopupMenu;

import backend.BackendServer;

/**
 * Biometric sign-in: the offer after a first sign-in, the recent-user list and the sign-in after
 * the prompt, on a device whose biometrics can authenticate.
 */
@RunWith(RobolectricTestRunner.class)
public class BiometricSignInTest {
    /**
     * Shared by all tests; it is started before the first test and stopped after the last.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void biometricsAvailable() {
        // Reset before every test, so each test starts from the backend's reset state whatever the
        // earlier tests did.
        server.reset();
        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // The shadow manager now reports that biometrics can authenticate, which is the device
        // state the activation offer is exercised under.
        biometrics.setCanAuthenticate(true);
        // Notifications allowed, so the main menu asks for nothing.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    /**
     * Only explicit intents carry a component; an implicit one, such as the enrollment request,
     * would throw here, so that test checks its action instead.
     */
    private static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    /** The main menu's "more" tab, then its logout item: the login screen that comes next. */
    private static LoginActivity logOut(Intent mainMenu) throws InterruptedException {
        D23MainMenuActivity menu = Robolectric.buildActivity(D23MainMenuActivity.class, mainMenu).setup().get();
        menu.findViewById(R.id.bottom_nav_more).performClick();
        // This is the popup the more tab just opened; Robolectric shows no real popup, so the
        // logout click goes straight to the listener that the menu holds.
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(more).getOnMenuItemClickListener()
                .onMenuItemClick(more.getMenu().findItem(R.id.navbar_more_menu_logout));
        Intent next = Host.nextStarted(menu);
        assertEquals(LoginActivity.class.getName(), screen(next));
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    @Test
    public void anActivatedUserIsPickedFromTheRecentUsersAndSignsInAfterThePrompt() throws Exception {
        Intent next = LoginActivityTest.signIn(LoginActivityTest.openLoginScreen(), "alice", "Secret123");
        BiometricSignActivationActivity offer = Robolectric.buildActivity(BiometricSignActivationActivity.class, next).setup().get();
        // Activating, unlike the skip in the next test, is what later gives alice the biometric
        // login button.
        offer.findViewById(R.id.btn_biometric_security_setup_activate).performClick();
        next = Host.nextStarted(offer);
        assertEquals(D23MainMenuActivity.class.getName(), screen(next));

        LoginActivity login = logOut(next);
        // The username field's end icon opens the recent-user list, which the login screen starts
        // for a result.
        login.findViewById(com.google.android.material.R.id.text_input_end_icon).performClick();
        Intent pick = Host.nextStarted(login);
        UserListActivity users = Robolectric.buildActivity(UserListActivity.class, pick).setup().get();
        Shadows.shadowOf((ListView) users.findViewById(R.id.user_list_userListView)).performItemClick(0);
        // After the first row is chosen, the menu item with id 1 confirms the pick; the list
        // screen must then hold RESULT_OK and an intent carrying the user back.
        Shadows.shadowOf(users).clickMenuItem(1);
        ShadowActivity picked = Shadows.shadowOf(users);
        assertEquals(Activity.RESULT_OK, picked.getResultCode());
        // Robolectric does not route results by itself, so the list's result is handed to the
        // login screen the way Android would deliver it.
        Shadows.shadowOf(login).receiveResult(pick, picked.getResultCode(), picked.getResultIntent());
        assertEquals("alice", ((EditText) login.findViewById(R.id.username)).getText().toString());
        // Picking a user who activated biometrics relabels the login button for the biometric
        // path.
        assertEquals(login.getString(R.string.login_biometrics), ((Button) login.findViewById(R.id.login)).getText().toString());

        // The androidx prompt shows the platform BiometricPrompt, which Robolectric's shadow lets pass.
        server.reset();
        login.findViewById(R.id.login).performClick();
        // The prompt may appear only after the click returns, so the wait polls until the shadow
        // reports a current prompt.
        Host.waitFor(() -> ShadowBiometricPrompt.getCurrentPrompt());
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
        next = Host.nextStarted(login);
        assertEquals(D23MainMenuActivity.class.getName(), screen(next));
        // The backend was reset just before the tap, so a session for alice here comes from the
        // biometric sign-in.
        assertTrue(server.store().sessions().containsValue("alice"));
    }

    @Test
    public void aUserWhoSkipsIsNotOfferedBiometricsAgain() throws Exception {
        Intent next = LoginActivityTest.signIn(LoginActivityTest.openLoginScreen(), "alice", "Secret123");
        BiometricSignActivationActivity offer = Robolectric.buildActivity(BiometricSignActivationActivity.class, next).setup().get();
        offer.findViewById(R.id.btn_biometric_security_setup_skip).performClick();
        next = Host.nextStarted(offer);
        assertEquals(D23MainMenuActivity.class.getName(), screen(next));

        // Having skipped once, the second sign-in goes straight to the main menu with no offer in
        // between.
        next = LoginActivityTest.signIn(logOut(next), "alice", "Secret123");
        assertEquals(D23MainMenuActivity.class.getName(), screen(next));
    }

    @Test
    public void withNoFingerprintEnrolledActivationGoesThroughTheSystemEnrollment() throws Exception {
        ShadowBiometricManager biometrics = Shadow.extract(
                RuntimeEnvironment.getApplication().getSystemService(BiometricManager.class));
        // The shadow answers canAuthenticate with this value when it is not an authenticator set.
        biometrics.setAuthenticatorType(BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED);
        Intent next = LoginActivityTest.signIn(LoginActivityTest.openLoginScreen(), "alice", "Secret123");
        BiometricSignActivationActivity offer = Robolectric.buildActivity(BiometricSignActivationActivity.class, next).setup().get();
        offer.findViewById(R.id.btn_biometric_security_setup_activate).performClick();
        Intent enroll = Host.nextStarted(offer);
        // With nothing enrolled, activation starts the system enrollment screen instead of the
        // main menu.
        assertEquals("android.settings.BIOMETRIC_ENROLL", enroll.getAction());

        // Enrollment returning RESULT_OK with no data is enough for the offer to finish activation
        // and move on.
        Shadows.shadowOf(offer).receiveResult(enroll, Activity.RESULT_OK, null);
        assertEquals(D23MainMenuActivity.class.getName(), screen(Host.nextStarted(offer)));
        // Once enrollment has come back, alice is the one stored biometric user.
        assertEquals(Set.of("alice"), new RecentUserStore().getBiometricUsers(offer));
    }
}
