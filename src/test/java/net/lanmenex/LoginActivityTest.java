package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

/**
 * Signing in on the login screen against the backend replacement.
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

    private static Intent signIn(String user, String password) throws InterruptedException {
        Host.startProcess();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        return Host.nextStarted(login);
    }

    @Test
    public void rightPasswordSignsInAndTemporaryPasswordMustBeChanged() throws Exception {
        Intent next = signIn("alice", "Secret123");
        assertEquals(BiometricSignActivationActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.store().sessions().containsValue("alice"));

        next = signIn("tina", "Temp1234");
        assertEquals(PwdUpdateActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("tina", next.getStringExtra("username"));
    }
}
