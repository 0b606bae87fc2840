package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.os.Looper;

import com.google.firebase.provider.FirebaseInitProvider;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

/**
 * The start in the host: Robolectric starts the launcher as Android would, after the Firebase
 * provider that the manifest declares.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void withNoStoredUserTheSplashOpensTheLoginScreen() {
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "net.lanmenex.firebaseinitprovider");
        MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        Intent next = Shadows.shadowOf(splash).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertNotNull(login.findViewById(R.id.login));
    }
}
