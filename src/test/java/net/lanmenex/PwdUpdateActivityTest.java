/*
 * Robolectric tests of the change-password screen against the shared backend server, reset before
 * each test. The first test signs in with an expired password, checks that the main menu asked the
 * server for the expiry and started the change screen, saves a new password and then signs in with
 * it. The second test opens the screen from the home menu's second row and checks three refusals:
 * a rule failed on the phone, a wrong current password refused by the server, and a hyphen that
 * does not count as a capital.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * S5 Change password: forced by an expired password from the main menu, and from the home menu.
 */
@RunWith(RobolectricTestRunner.class)
public class PwdUpdateActivityTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startBackend();
    }

    @Before
    public void freshStore() {
        server.reset();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void expiredPasswordMustBeChangedAndTheNewOneSignsIn() throws Exception {
        D23MainMenuActivity menu = SignedIn.mainMenu("eric", "Expired12");
        Intent next = SignedIn.started(menu, PwdUpdateActivity.class);
        // The main menu asked the server for the password's expiry before starting the change
        // screen.
        assertTrue(server.served(BackendServer.APP, "getPwdExpiration/"));

        PwdUpdateActivity pwd = Robolectric.buildActivity(PwdUpdateActivity.class, next).setup().get();
        assertEquals(View.VISIBLE, pwd.findViewById(R.id.pwdExpiredMessage).getVisibility());
        ((EditText) pwd.findViewById(R.id.currentPassword)).setText("Expired12");
        ((EditText) pwd.findViewById(R.id.newPassword)).setText("Renewed34");
        pwd.findViewById(R.id.saveButton).performClick();

        // Saving starts the home menu, and the success toast follows.
        SignedIn.started(pwd, HomeMenuActivity.class);
        assertEquals(pwd.getString(R.string.message_error_user_pwd_update_success), ShadowToast.getTextOfLatestToast());
        assertEquals("Renewed34", server.store().user("eric").getPassword());
        // The new password signs in straight to the main menu, with no expiry redirect.
        assertEquals(D23MainMenuActivity.class.getName(), SignedIn.login("eric", "Renewed34").getComponent().getClassName());
    }

    @Test
    public void fromTheHomeMenuTheRulesAndTheCurrentPasswordAreChecked() throws Exception {
        HomeMenuActivity home = SignedIn.homeMenu(SignedIn.mainMenu("alice", "Secret123"));
        PwdUpdateActivity pwd = SignedIn.homeRow(home, 1, PwdUpdateActivity.class);
        TextView rules = pwd.findViewById(R.id.pwdRequirementMessageInfo);
        // The rules come from the server, so the test waits until the text includes the minimum of
        // one capital.
        Host.waitFor(() -> rules.getText().toString().contains(pwd.getString(R.string.message_pwd_requirement_min_upper_case, 1)));

        ((EditText) pwd.findViewById(R.id.currentPassword)).setText("Secret123");
        ((EditText) pwd.findViewById(R.id.newPassword)).setText("lowercase77");
        pwd.findViewById(R.id.saveButton).performClick();
        // The rule is checked on the phone: the expected toast is the single rule message plus a
        // trailing newline.
        assertEquals(pwd.getString(R.string.message_error_invalid_upper_case, 1) + "\n", ShadowToast.getTextOfLatestToast());

        ((EditText) pwd.findViewById(R.id.currentPassword)).setText("NotMine99");
        ((EditText) pwd.findViewById(R.id.newPassword)).setText("Upper7case");
        pwd.findViewById(R.id.saveButton).performClick();
        // A wrong current password passes the rules but is refused by the server, so the stored
        // password stays the old one.
        Host.waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith(pwd.getString(R.string.message_error_training_save)));
        assertEquals("Secret123", server.store().user("alice").getPassword());

        // a hyphen is no capital
        ((EditText) pwd.findViewById(R.id.currentPassword)).setText("Secret123");
        ((EditText) pwd.findViewById(R.id.newPassword)).setText("lower-case7");
        pwd.findViewById(R.id.saveButton).performClick();
        assertEquals(pwd.getString(R.string.message_error_invalid_upper_case, 1) + "\n", ShadowToast.getTextOfLatestToast());
    }
}
