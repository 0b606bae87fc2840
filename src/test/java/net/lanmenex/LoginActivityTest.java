/*
 * Tests sign-in and password reset on the login screen against a backend server shared by the
 * class and reset before each test. openLoginScreen starts a fresh process through Host, builds
 * the launcher activity, advances the looper two seconds and builds the login screen from the
 * intent that follows. signIn types the credentials and returns the next intent. Both helpers are
 * package-private. Outcomes are judged from snackbars, toasts, started intents, the store's
 * sessions and the server's request log.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * Signing in and the forgotten password on the login screen that the launcher opens, against the
 * backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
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
    public void freshServer() {
        server.reset();
    }

    /** A start of the app with no stored user: the launcher opens the login screen. */
    static LoginActivity openLoginScreen() throws InterruptedException {
        // Runs before the launcher is built, so the launcher works against freshly reset process
        // state.
        Host.startProcess();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advances the main looper's clock by two seconds, so delayed work the launcher posted
        // runs before its started screen is read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Intent next = Host.nextStarted(splash);
        // Guards the precondition: with no stored user, the launcher must lead to login.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /** Types the user and password, taps the login button and returns the screen started next. */
    static Intent signIn(LoginActivity login, String user, String password) throws InterruptedException {
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Blocks until the login screen starts another screen; a refused sign-in starts none, so
        // the wait fails.
        return Host.nextStarted(login);
    }

    private static String toastAfterReset(DialogInterface dialog, int button) throws InterruptedException {
        // Clearing the toasts first makes shownToastCount count only toasts from this click, so an
        // older toast cannot pass as the answer.
        ShadowToast.reset();
        ((AlertDialog) dialog).getButton(button).performClick();
        // Returning null while no toast has appeared keeps waitFor polling.
        return Host.waitFor(() -> ShadowToast.shownToastCount() > 0 ? ShadowToast.getTextOfLatestToast() : null);
    }

    @Test
    public void wrongPasswordIsRefusedTemporaryPasswordMustBeChangedRightPasswordSignsIn() throws Exception {
        LoginActivity login = openLoginScreen();
        ((EditText) login.findViewById(R.id.username)).setText("alice");
        ((EditText) login.findViewById(R.id.password)).setText("Wrong123");
        login.findViewById(R.id.login).performClick();
        // The snackbar's text view exists only once the refusal has arrived, so waitFor polls
        // until findViewById stops returning null.
        TextView snackbar = Host.waitFor(() -> (TextView) login.findViewById(com.google.android.material.R.id.snackbar_text));
        assertEquals(login.getString(R.string.login_error), snackbar.getText().toString());
        assertTrue(server.served(BackendServer.APP, "loginAction"));
        // The refused password opened no session for alice.
        assertFalse(server.store().sessions().containsValue("alice"));
        // Nothing was started: a refused user stays on the login screen.
        assertNull(Shadows.shadowOf(login).getNextStartedActivity());

        Intent next = signIn(login, "tina", "Temp1234");
        // A temporary password leads straight to the password change and carries the user name in
        // the intent.
        assertEquals(PwdUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tina", next.getStringExtra("username"));

        // A fresh process and login screen are used for the next sign-in.
        next = signIn(openLoginScreen(), "alice", "Secret123");
        // The right password leads to the biometric activation screen, with the user name passed
        // under the extra named element.
        assertEquals(BiometricSignActivationActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("alice", next.getStringExtra("element"));
        assertTrue(server.store().sessions().containsValue("alice"));
    }

    @Test
    public void forgottenPasswordIsAskedFromTheLoginScreenAndFromThePasswordChange() throws Exception {
        LoginActivity login = openLoginScreen();
        // The signup button opens the forgotten-password dialog.
        login.findViewById(R.id.signup).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("alice");
        assertEquals(login.getString(R.string.reset_succeeded), toastAfterReset((DialogInterface) dialog, DialogInterface.BUTTON_POSITIVE));
        assertTrue(server.served(BackendServer.APP, "forgottenPassword"));
        // After a successful reset, the login screen's user field holds the name given in the
        // dialog.
        assertEquals("alice", ((EditText) login.findViewById(R.id.username)).getText().toString());

        // The temporary-password change has no stored user: the reset is asked for the user the
        // login screen passed on.
        server.reset();
        Intent next = signIn(openLoginScreen(), "tina", "Temp1234");
        PwdUpdateActivity pwdUpdate = Robolectric.buildActivity(PwdUpdateActivity.class, next).setup().get();
        // The requirement message comes from the server, so the wait ensures the screen has
        // finished loading before the help button is used.
        Host.waitFor(() -> ((TextView) pwdUpdate.findViewById(R.id.pwdRequirementMessageInfo)).length() > 0);
        pwdUpdate.findViewById(R.id.pwdViewHelpButton).performClick();
        DialogInterface reset = (DialogInterface) ShadowDialog.getLatestDialog();
        assertEquals(pwdUpdate.getString(R.string.reset_succeeded), toastAfterReset(reset, DialogInterface.BUTTON_POSITIVE));
        assertTrue(server.served(BackendServer.APP, "forgottenPassword"));
    }

    @Test
    public void resetForAnUnknownUserFails() throws Exception {
        LoginActivity login = openLoginScreen();
        login.findViewById(R.id.signup).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edittext)).setText("nobody");
        assertEquals(login.getString(R.string.reset_failed), toastAfterReset((DialogInterface) dialog, DialogInterface.BUTTON_POSITIVE));
        // A failed reset leaves the user field empty.
        assertEquals("", ((EditText) login.findViewById(R.id.username)).getText().toString());
    }
}
