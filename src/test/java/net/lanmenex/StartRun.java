/*
 * Runs the app by hand against the local backend rather than testing it. It starts at the launcher
 * and follows each started Intent, building the next activity from it. On the login screen it
 * types the chosen user, and on the biometric offer it presses skip. Once the main menu is
 * reached, it runs the main looper for a while, prints every visible non-empty text on that screen
 * and reports how many requests the server served. The server is stopped in every case, even when
 * the run ends early on a screen that starts nothing.
 */
package net.lanmenex;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import backend.BackendServer;

/**
 * The start, not a test (its name is outside the suite's): the backend replacement, then the app
 * from its launcher with a user of the data file, printing each screen it reaches and what the main
 * menu shows. Run it with the command in the README; -Duser and -Dpassword pick the user.
 */
@RunWith(RobolectricTestRunner.class)
public class StartRun {

    @Test
    public void start() throws Exception {
        // The credentials come from -Duser and -Dpassword, and default to alice / Secret123.
        String user = System.getProperty("user", "alice");
        String password = System.getProperty("password", "Secret123");
        BackendServer server = Host.startBackend();
        try {
            Host.startProcess();
            Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
            // Advances the main looper's clock by three seconds, so posts that MainActivity delays
            // run before its next screen is read.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
            // At most five hops. If the main menu is not reached by then, the last screen is
            // printed anyway.
            for (int step = 0; step < 5 && !(screen instanceof D23MainMenuActivity); step++) {
                System.out.println("screen: " + screen.getClass().getSimpleName());
                if (screen instanceof LoginActivity) {
                    ((EditText) screen.findViewById(R.id.username)).setText(user);
                    ((EditText) screen.findViewById(R.id.password)).setText(password);
                    screen.findViewById(R.id.login).performClick();
                } else if (screen instanceof BiometricSignActivationActivity) {
                    screen.findViewById(R.id.btn_biometric_security_setup_skip).performClick();
                }
                Intent next;
                try {
                    next = Host.nextStarted(screen);
                } catch (AssertionError e) {
                    System.out.println("  stays there; toast: " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
                    return;
                }
                Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
                screen = Robolectric.buildActivity(type, next).setup().get();
            }
            System.out.println("screen: " + screen.getClass().getSimpleName());
            // Sleeps in real time between idles, about two seconds in all, so replies coming back
            // from the server can post to the looper and get run.
            for (int i = 0; i < 40; i++) {
                Thread.sleep(50);
                Shadows.shadowOf(Looper.getMainLooper()).idle();
            }
            print(screen.getWindow().getDecorView(), "  ");
            System.out.println("requests served: " + server.requests());
        } finally {
            server.stop();
        }
    }

    /**
     * Prints a flat list, because the indent never grows. An invisible view is skipped along with
     * all of its children. Any TextView, including buttons and edit fields, is printed when its
     * text is not empty, with "(disabled)" added when it is disabled.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
