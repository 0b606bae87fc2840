/*
 * Drives the main menu's "more" tab and the banner for users without chat in Robolectric, against
 * one test backend that is reset before each test. Tests reach the menu through the SignedIn
 * helpers and pick entries with SignedIn.more. They confirm dialogs through clickPositive and read
 * the started screens with SignedIn.started. The last test checks that a second user signing in
 * after a logout uses her own session for her schedule requests.
 */
package net.lanmenex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDialog;

import backend.BackendServer;

/**
 * S8 The main menu's "more" tab (contact support, delete the account, log out) and the info page
 * that the banner shown to users without chat opens.
 */
@RunWith(RobolectricTestRunner.class)
public class MainMenuMoreTest {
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

    /**
     * Confirms the most recent dialog, then clears Robolectric's record of dialogs so that the
     * next call cannot pick up this same dialog again.
     */
    private static void clickPositive() throws InterruptedException {
        Dialog dialog = Host.waitFor(ShadowDialog::getLatestDialog);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowDialog.reset();
    }

    @Test
    public void supportOpensAMailChooserAndDeletingTheAccountSignsOut() throws Exception {
        D23MainMenuActivity menu = SignedIn.mainMenu("alice", "Secret123");
        SignedIn.more(menu, R.id.navbar_more_menu_support);
        clickPositive();
        // getNextStartedActivity pops one intent per call. Null keeps the wait going and a chooser
        // is returned. Any other started intent is dropped, so screens started before the chooser
        // are skipped.
        Intent chooser = Host.waitFor(() -> {
            Intent next = Shadows.shadowOf(menu).getNextStartedActivity();
            return next == null || Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
        });
        // The mail intent travels inside the chooser's EXTRA_INTENT. This typed getParcelableExtra
        // overload exists from API 33.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        // The data is a bare mailto: URI. The recipient goes in EXTRA_EMAIL and the signed-in
        // user's name in the body text.
        assertEquals("mailto:", mail.getDataString());
        assertArrayEquals(new String[] {"helpdesk@vendor.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("alice"));

        SignedIn.more(menu, R.id.navbar_more_menu_delete_account);
        clickPositive();
        Intent login = SignedIn.started(menu, LoginActivity.class);
        // Comparing the whole flag set means the login intent carries exactly these two flags, so
        // it clears the task instead of stacking the login screen on the menu.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
        assertTrue(server.store().user("alice").isDeleted());
        // Deleting the account also drops the user info the menu held.
        assertNull(menu.getUserInfo());
    }

    @Test
    public void withoutChatTheBannerOpensTheInfoPageAndLogoutEndsTheSession() throws Exception {
        // tina has no chat: her temporary password is changed first, then the app signs her in.
        PwdUpdateActivity pwd = Robolectric.buildActivity(PwdUpdateActivity.class, SignedIn.login("tina", "Temp1234")).setup().get();
        ((EditText) pwd.findViewById(R.id.currentPassword)).setText("Temp1234");
        ((EditText) pwd.findViewById(R.id.newPassword)).setText("Tina2025ok");
        pwd.findViewById(R.id.saveButton).performClick();
        // Saving the new password starts the launcher. It is built from the intent it received and
        // idled past its delay, so that it opens the main menu.
        MainActivity splash = Robolectric.buildActivity(MainActivity.class, SignedIn.started(pwd, MainActivity.class)).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        D23MainMenuActivity menu = Robolectric.buildActivity(D23MainMenuActivity.class, SignedIn.started(splash, D23MainMenuActivity.class)).setup().get();

        // The banner is visible because tina has no chat, and tapping it starts InfoActivity.
        View banner = menu.findViewById(R.id.d23Main_chatInactiveLabel);
        assertEquals(View.VISIBLE, banner.getVisibility());
        banner.performClick();
        InfoActivity info = Robolectric.buildActivity(InfoActivity.class, SignedIn.started(menu, InfoActivity.class)).setup().get();
        assertEquals(info.getString(R.string.page_title_about), info.getTitle().toString());
        // Where its Up arrow leads (Robolectric does not carry out navigateUpTo itself)
        assertEquals(D23MainMenuActivity.class.getName(), info.getSupportParentActivityIntent().getComponent().getClassName());

        // Logout both starts the login screen and finishes the menu, leaving the menu with no user
        // info.
        SignedIn.more(menu, R.id.navbar_more_menu_logout);
        SignedIn.started(menu, LoginActivity.class);
        assertNull(menu.getUserInfo());
        assertTrue(menu.isFinishing());
    }

    @Test
    public void afterALogoutAnotherUserSignsInOnTheSameProcessWithHerOwnSession() throws Exception {
        D23MainMenuActivity menu = SignedIn.mainMenu("alice", "Secret123");
        Host.settle(server);
        SignedIn.more(menu, R.id.navbar_more_menu_logout);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, SignedIn.started(menu, LoginActivity.class)).setup().get();
        // The request count is taken after the logout, so the sublist below holds only what mona's
        // sign-in and her menu caused.
        int before = server.requests().size();
        BiometricSignActivationActivity offer = Robolectric.buildActivity(BiometricSignActivationActivity.class,
                LoginActivityTest.signIn(login, "mona", "Manager12")).setup().get();
        offer.findViewById(R.id.btn_biometric_security_setup_skip).performClick();
        D23MainMenuActivity monaMenu = Robolectric.buildActivity(D23MainMenuActivity.class,
                SignedIn.started(offer, D23MainMenuActivity.class)).setup().get();

        // today's card comes from mona's schedule, asked for with the session of her sign-in
        View today = Host.waitFor(() -> {
            View card = monaMenu.findViewById(R.id.d23Main_todayLabel);
            return card.getVisibility() == View.VISIBLE ? card : null;
        });
        assertEquals("Supervisor", ((TextView) today.findViewById(R.id.textJob)).getText().toString());
        List<String> requests = server.requests().subList(before, server.requests().size());
        // Exactly one sign-in action falls in that window: mona's own.
        assertEquals(1, requests.stream().filter(r -> r.startsWith("/app/loginAction")).count());
        // Every schedule request since then must end with the session suffix. allMatch is also
        // true when there are none; the today card waited for above is what shows a schedule was
        // asked for.
        assertTrue(requests.stream().filter(r -> r.startsWith("/app/listSchedule/")).allMatch(r -> r.endsWith("+JSESSIONID")));
        Host.settle(server);
    }
}
