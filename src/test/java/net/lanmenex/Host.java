package net.lanmenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;

import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.util.Map;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;

import backend.BackendServer;

/**
 * What the tests share: the backend replacement at the port the app's settings name, the
 * providers the manifest starts before any screen, and waiting for the app's background threads.
 */
public final class Host {
    /** The port of R.string.siteEmlaw. */
    public static final int PORT = 8443;

    private Host() {
    }

    public static BackendServer startBackend() throws Exception {
        return BackendServer.start(PORT);
    }

    /** A fresh process: no cookies, then the providers that Android starts before the app. */
    public static void startProcess() {
        CookieHandler.setDefault(null);
        // FileProvider keeps the roots it read in a static cache, but each test has its own files
        // directory: a new process starts without them.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "net.lanmenex.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "net.lanmenex.androidx-startup");
    }

    /** Runs the main looper while the app's threads work, until the supplier answers (5 s at most). */
    public static <T> T waitFor(Supplier<T> answer) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            T value = answer.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing came in 5 s");
    }

    /** The next screen that the activity started. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        return waitFor(() -> Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
