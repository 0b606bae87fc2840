/*
 * Checks which screen the launcher opens after its splash delay, depending on whether a signed-in
 * user is stored and on that user's state in the backend. One test backend serves the whole class
 * and is reset before each test. Sign-ins go through LoginActivityTest's helpers, and restart
 * begins a new start of the app so that only what the app stored carries over.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import java.time.Duration;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

import backend.BackendServer;

/**
 * The start in the host: Robolectric starts the launcher as Android would, after the Firebase
 * provider that the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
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

    /** A new start of the app: the splash, its 2 s, and the screen it opens. */
    private static Intent restart() throws InterruptedException {
        Host.startProcess();
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Advancing the main looper by the splash's 2 s lets its delayed start run before
        // Host.nextStarted reads which screen was opened.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return Host.nextStarted(splash);
    }

    @Test
    public void withNoStoredUserTheSplashOpensTheLoginScreen() {
        // The Firebase provider is set up by hand under its authority before the launcher is
        // built, so it runs first as the manifest would have it.
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "net.lanmenex.firebaseinitprovider");
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        // 3 s is past the 2 s splash delay, so the next screen has already been started when it is
        // read.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.login));
    }

    @Test
    public void aUserWhoSignedInIsSignedInAgainAtTheNextStart() throws Exception {
        LoginActivityTest.signIn(LoginActivityTest.openLoginScreen(), "alice", "Secret123");
        // With alice's server sessions closed, the restart can only reach the menu by signing in
        // again from what the app stored. The sessions check below shows that a new session was
        // opened.
        server.store().closeSessions(server.store().user("alice"));

        Intent next = restart();
        assertEquals(D23MainMenuActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(server.store().sessions().containsValue("alice"));
    }

    @Test
    public void anAccountDisabledSinceTheLastSignInIsToldAndSentToTheLoginScreen() throws Exception {
        // The account is enabled for the sign-in and disabled only afterwards, with its sessions
        // closed. The restart's new sign-in is therefore the one that meets the disabled state.
        server.store().user("bob").setDisabled(false);
        LoginActivityTest.signIn(LoginActivityTest.openLoginScreen(), "bob", "Secret123");
        server.store().user("bob").setDisabled(true);
        server.store().closeSessions(server.store().user("bob"));

        Intent next = restart();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.account_disabled), ShadowToast.getTextOfLatestToast());
        assertFalse(server.store().sessions().containsValue("bob"));
    }
}
