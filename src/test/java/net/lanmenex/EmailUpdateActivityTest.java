/*
 * Checks the e-mail change reached from the home menu, against a backend server shared by the
 * class and reset before each test. Both tests open the screen through the main and home menus and
 * wait until the stored address is loaded into the field. They then submit and compare the latest
 * toast and the address the store holds.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * S6 Change e-mail, from the home menu.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailUpdateActivityTest {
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

    private static EmailUpdateActivity openEmailUpdate() throws InterruptedException {
        HomeMenuActivity home = SignedIn.homeMenu(SignedIn.mainMenu("alice", "Secret123"));
        EmailUpdateActivity email = SignedIn.homeRow(home, 0, EmailUpdateActivity.class);
        EditText address = email.findViewById(R.id.emailConfirmationEmailET);
        // The field is filled from the backend after the screen opens, so waiting first means the
        // tests edit the loaded value rather than an empty field.
        Host.waitFor(() -> "alice.martin@example.com".equals(address.getText().toString()));
        return email;
    }

    @Test
    public void theShownAddressIsReplacedAfterThePasswordIsGiven() throws Exception {
        EmailUpdateActivity email = openEmailUpdate();
        ((EditText) email.findViewById(R.id.emailConfirmationEmailET)).setText("alice@new.example.com");
        ((EditText) email.findViewById(R.id.emailConfirmationPasswordET)).setText("Secret123");
        email.findViewById(R.id.emailConfirmationSaveBtn).performClick();

        // A successful change shows as a return to the home menu.
        SignedIn.started(email, HomeMenuActivity.class);
        assertEquals(email.getString(R.string.email_update_done), ShadowToast.getTextOfLatestToast());
        assertEquals("alice@new.example.com", server.store().user("alice").getEmployee().getEmail());
    }

    @Test
    public void aBadAddressOrAWrongPasswordChangesNothing() throws Exception {
        EmailUpdateActivity email = openEmailUpdate();
        EditText address = email.findViewById(R.id.emailConfirmationEmailET);
        ((EditText) email.findViewById(R.id.emailConfirmationPasswordET)).setText("NotMine99");
        address.setText("alice-at-example.com");
        email.findViewById(R.id.emailConfirmationSaveBtn).performClick();
        // The malformed address is reported without any wait, so this check ends on the screen
        // itself.
        assertEquals(email.getString(R.string.email_is_not_valid), ShadowToast.getTextOfLatestToast());

        address.setText("alice@other.example.com");
        email.findViewById(R.id.emailConfirmationSaveBtn).performClick();
        // The wrong password is refused only through the backend's answer, so the generic error
        // arrives later and is polled for.
        Host.waitFor(() -> email.getString(R.string.an_error_occured).equals(ShadowToast.getTextOfLatestToast()));
        // The store still holds the address loaded at the start.
        assertEquals("alice.martin@example.com", server.store().user("alice").getEmployee().getEmail());
    }
}
