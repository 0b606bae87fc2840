package net.lanmenex;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import androidx.core.content.FileProvider;
import androidx.startup.InitializationProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import com.google.firebase.provider.FirebaseInitProvider;

import java.lang.reflect.Field;
import java.net.CookieHandler;
import java.util.Map;
import java.util.function.Supplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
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

    /**
     * A fresh process: no cookies, automatic date, time and time zone on as a phone has them, then
     * the providers that Android starts before the app, and a WorkManager of this application
     * (androidx.startup initialises it once a JVM, so a later test would otherwise run its work
     * against an earlier test's application).
     */
    public static void startProcess() {
        CookieHandler.setDefault(null);
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        // FileProvider keeps the roots it read in a static cache, but each test has its own files
        // directory: a new process starts without them. The provider that Robolectric made before
        // the test read the old ones, so a new one reads this application's roots again.
        try {
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        Robolectric.buildContentProvider(FileProvider.class).create(RuntimeEnvironment.getApplication()
                .getPackageManager().resolveContentProvider("net.lanmenex.provider", PackageManager.GET_META_DATA));
        Robolectric.setupContentProvider(FirebaseInitProvider.class, "net.lanmenex.firebaseinitprovider");
        Robolectric.setupContentProvider(InitializationProvider.class, "net.lanmenex.androidx-startup");
        Configuration work = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(RuntimeEnvironment.getApplication(), work,
                new WorkManagerTaskExecutor(work.getTaskExecutor())));
    }

    /** Runs the main looper while the app's threads work, until the supplier answers (15 s at most). */
    public static <T> T waitFor(Supplier<T> answer) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            T value = answer.get();
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing came in 15 s");
    }

    /**
     * Lets the requests still under way end and their answers reach the screens of this test, so
     * that none lands in the next test's main looper.
     */
    public static void settle(BackendServer server) throws InterruptedException {
        for (int seen = -1; seen != server.requests().size(); Thread.sleep(300)) {
            seen = server.requests().size();
        }
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    /** The next screen that the activity started. */
    public static Intent nextStarted(Activity activity) throws InterruptedException {
        return waitFor(() -> Shadows.shadowOf(activity).getNextStartedActivity());
    }
}
