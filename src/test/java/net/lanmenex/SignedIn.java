package net.lanmenex;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import org.robolectric.Robolectric;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowPopupMenu;

/**
 * The way into the app's screens after a sign-in, as the app itself goes: the login screen, the
 * biometric offer it may open (skipped), then the screen started from there.
 */
final class SignedIn {

    private SignedIn() {
    }

    /** Signs in on a fresh LoginActivity; the Intent of the screen the app starts next. */
    static Intent login(String user, String password) throws InterruptedException {
        Host.startProcess();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The started-screen list is the process's: drop what earlier screens of the test started.
        while (Shadows.shadowOf(login).getNextStartedActivity() != null) {
        }
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        Intent next = Host.nextStarted(login);
        if (BiometricSignActivationActivity.class.getName().equals(next.getComponent().getClassName())) {
            BiometricSignActivationActivity offer = Robolectric.buildActivity(BiometricSignActivationActivity.class, next).setup().get();
            offer.findViewById(R.id.btn_biometric_security_setup_skip).performClick();
            next = Host.nextStarted(offer);
        }
        return next;
    }

    /** The main menu D23MainMenuActivity, built from the Intent the sign-in started. */
    static D23MainMenuActivity mainMenu(String user, String password) throws InterruptedException {
        Intent next = login(user, password);
        assertEquals(D23MainMenuActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(D23MainMenuActivity.class, next).setup().get();
    }

    /**
     * The Intent that the activity started for the given screen, passing over the other intents
     * it started (the main menu also asks for the notification permission).
     */
    static Intent started(Activity activity, Class<? extends Activity> screen) throws InterruptedException {
        return Host.waitFor(() -> {
            for (Intent next; (next = Shadows.shadowOf(activity).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && screen.getName().equals(next.getComponent().getClassName())) {
                    return next;
                }
            }
            return null;
        });
    }

    /** The home menu, opened by the main menu's bottom navigation. */
    static HomeMenuActivity homeMenu(D23MainMenuActivity menu) throws InterruptedException {
        menu.findViewById(R.id.bottom_nav_home).performClick();
        return Robolectric.buildActivity(HomeMenuActivity.class, started(menu, HomeMenuActivity.class)).setup().get();
    }

    /** Taps the home menu row at this position; the screen it opens, built from its Intent. */
    static <T extends Activity> T homeRow(HomeMenuActivity home, int position, Class<T> screen) throws InterruptedException {
        ListView rows = home.findViewById(R.id.main_listview_menu);
        Shadows.shadowOf(rows).populateItems();
        rows.getChildAt(position).findViewById(R.id.card_item).performClick();
        return Robolectric.buildActivity(screen, started(home, screen)).setup().get();
    }

    /** Picks an item of the popup that the main menu's "more" tab opens. */
    static void more(D23MainMenuActivity menu, int itemId) {
        menu.findViewById(R.id.bottom_nav_more).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(itemId));
    }
}
