/*
 * Checks the settings screen reached through the main menu's "more" popup. The first test reads
 * the app version and biometric rows, saves a reminder delay through its dialog, turns the
 * biometric switch on and then returns to the menu. The second test picks the second language in
 * the list and checks that the recreated settings and a newly built main menu show French titles.
 * Both tests sign alice in through SignedIn on one backend server, which is started once for the
 * class and stopped after both tests.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SwitchPreferenceCompat;

import com.google.android.material.navigation.NavigationBarItemView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import app.chat.RecentUserStore;
import backend.BackendServer;

/**
 * S7 Settings, opened from the main menu's "more" tab, and the reminder delay dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {
    /**
     * Shared by both tests; no step between them resets its data.
     */
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void settingsShowTheVersionAndTheReminderDelayIsSaved() throws Exception {
        // Goes through the real login screen and skips the biometric offer, so the menu holds a
        // signed-in session.
        D23MainMenuActivity menu = SignedIn.mainMenu("alice", "Secret123");
        SignedIn.more(menu, R.id.navbar_more_menu_settings);
        // The menu may start other screens, such as the permission request, so this takes the
        // first started Intent that targets SettingsActivity.
        Intent opened = SignedIn.started(menu, SettingsActivity.class);
        // Built from the Intent the menu sent, so the screen receives whatever extras the menu put
        // on it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, opened).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);

        Preference version = fragment.findPreference(settings.getString(R.string.preference_app_version));
        // The version row is display only: its summary holds the version and the row is disabled.
        assertEquals("1.0.1", version.getSummary());
        assertFalse(version.isEnabled());
        SwitchPreferenceCompat biometric = fragment.findPreference(settings.getString(R.string.preference_biometric));
        assertFalse(biometric.isChecked()); // alice skipped the biometric offer after her sign-in

        // Unlike the rows above, this key is a literal and does not come from a string resource.
        fragment.findPreference("schedule_notification_delay").performClick();
        // The dialog does not exist right after the click, so the test polls until one is shown.
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.notification_delay_increase).performClick();
        // After one tap on increase, the field reads 20.
        assertEquals("20", ((TextView) dialog.findViewById(R.id.notification_delay_text)).getText().toString());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.waitFor(() -> !dialog.isShowing());
        // The value is read from its own preferences file; the default of 0 makes a missing save
        // fail the check.
        assertEquals(20, settings.getSharedPreferences("schedule_notification_delay", Context.MODE_PRIVATE)
                .getInt("SCHEDULE_NOTIFICATION_DELAY", 0));

        biometric.performClick();
        settings.finish();
        // Hands the menu a cancelled result for the same Intent it started, just as it would get
        // when the settings screen closes.
        Shadows.shadowOf(menu).receiveResult(opened, Activity.RESULT_CANCELED, null);
        // The switch click alone is what puts alice in the biometric users that RecentUserStore
        // reads.
        assertTrue(new RecentUserStore().getBiometricUsers(menu).contains("alice"));
    }

    @Test
    public void choosingFrenchPutsTheScreenInFrench() throws Exception {
        D23MainMenuActivity menu = SignedIn.mainMenu("alice", "Secret123");
        SignedIn.more(menu, R.id.navbar_more_menu_settings);
        // The controller is kept because changing the language rebuilds the screen, and
        // screen.get() then gives the current instance.
        ActivityController<SettingsActivity> screen = Robolectric.buildActivity(SettingsActivity.class, SignedIn.started(menu, SettingsActivity.class)).setup();
        SettingsActivity settings = screen.get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager().findFragmentById(R.id.settings);

        fragment.findPreference(settings.getString(R.string.preference_language)).performClick();
        Host.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking row 1 of the dialog's list sets the locale to fr, as the next line checks.
        Shadows.shadowOf(dialog.getListView()).performItemClick(1);
        Host.waitFor(() -> !dialog.isShowing());
        assertEquals("fr", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // the screen the settings recreated, then a new main menu, read the French texts
        PreferenceFragmentCompat recreated = (PreferenceFragmentCompat) screen.get().getSupportFragmentManager().findFragmentById(R.id.settings);
        assertEquals("Langue", recreated.findPreference(settings.getString(R.string.preference_language)).getTitle().toString());
        // Built from the settings' Up Intent, the same one that navigating back up would open, so
        // it shows what a fresh menu reads after the change.
        D23MainMenuActivity french = Robolectric.buildActivity(D23MainMenuActivity.class, settings.getSupportParentActivityIntent()).setup().get();
        assertEquals("Accueil", ((NavigationBarItemView) french.findViewById(R.id.bottom_nav_home)).getItemData().getTitle().toString());
        Host.settle(server);
    }
}
