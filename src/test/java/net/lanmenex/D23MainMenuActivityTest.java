/*
 * A Robolectric test that signs a user in against a backend server, which is started once for the
 * whole class, and checks what the main menu shows and which screen each of its entries opens.
 * openMainMenu is the shared path: it fills in the login screen, skips the biometric offer when it
 * appears, and builds the menu from the Intent that the login chain started. startedBy clicks one
 * view and returns the class name that the menu then started. The expected contents of today's
 * card are worked out again from the server's own schedule data, so the test does not depend on
 * fixed times.
 */
package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.google.android.material.navigation.NavigationBarView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPopupMenu;

import backend.AccountActions;
import backend.BackendServer;

/**
 * The main menu, reached as alice signs in on the login screen and skips the biometric offer.
 */
@RunWith(RobolectricTestRunner.class)
public class D23MainMenuActivityTest {
    private static BackendServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = Host.startBackend();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Signs the user in on the login screen, skips the biometric offer and opens the main menu
     * from the Intent the app made (notifications and exact alarms allowed, as a user would have).
     */
    static D23MainMenuActivity openMainMenu(String user, String password) throws InterruptedException {
        Host.startProcess();
        Application app = RuntimeEnvironment.getApplication();
        // Notifications and exact alarms are allowed before any screen is built, so every activity
        // created afterwards finds them already granted.
        Shadows.shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ShadowAlarmManager.setCanScheduleExactAlarms(true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        login.findViewById(R.id.login).performClick();
        Intent next = Host.nextStarted(login);
        // The biometric offer may or may not appear. If login goes straight to the menu, next is
        // already the menu Intent and this branch is skipped.
        if (BiometricSignActivationActivity.class.getName().equals(next.getComponent().getClassName())) {
            BiometricSignActivationActivity offer = Robolectric.buildActivity(BiometricSignActivationActivity.class, next).setup().get();
            offer.findViewById(R.id.btn_biometric_security_setup_skip).performClick();
            next = Host.nextStarted(offer);
        }
        // If the login chain ends anywhere other than the menu, the test fails here rather than
        // building the wrong activity.
        assertEquals(D23MainMenuActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(D23MainMenuActivity.class, next).setup().get();
    }

    private static String startedBy(D23MainMenuActivity menu, View view) throws InterruptedException {
        view.performClick();
        return Host.nextStarted(menu).getComponent().getClassName();
    }

    @Test
    public void aliceSeesHerMenuTodaysShiftBadgesAndBanners() throws Exception {
        D23MainMenuActivity menu = openMainMenu("alice", "Secret123");

        // every row is enabled for alice and opens its screen
        List<String> opened = new ArrayList<>();
        // Rows are gathered in child order, first from the main menu and then from the
        // availability menu. The assertion below compares them by position, so reordering rows in
        // the layout breaks it.
        for (int menuId : new int[] {R.id.d23_MainMenu, R.id.d23_MainAvailabilityMenu}) {
            ViewGroup rows = menu.findViewById(menuId);
            for (int i = 0; i < rows.getChildCount(); i++) {
                opened.add(startedBy(menu, rows.getChildAt(i)));
            }
        }
        assertEquals(List.of(PunchTaskActivity.class.getName(), MemoMessagesActivity.class.getName(),
                TimesheetListActivity.class.getName(), TeamScheduleActivity.class.getName(), ScheduleActivity.class.getName(),
                DispoPeriodicListActivity.class.getName(), DispoSpecialEventListActivity.class.getName(),
                VacationStatusActivity.class.getName(), TimebankCustomStatusActivity.class.getName()), opened);

        // today's card: the shift under way, else the next one to start (alice works every day)
        View today = Host.waitFor(() -> {
            View card = menu.findViewById(R.id.d23Main_todayLabel);
            return card.getVisibility() == View.VISIBLE ? card : null;
        });
        // The server's date strings carry minutes and a numeric zone offset, so parsing them gives
        // absolute milliseconds that can be compared directly with now.
        SimpleDateFormat serverDate = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
        long now = System.currentTimeMillis();
        JsonObject shown = null;
        boolean underWay = false;
        LocalDate day = LocalDate.now();
        // The window runs from yesterday to tomorrow. It covers a shift that began yesterday and
        // is still running, as well as the next shift, which may start tomorrow.
        for (JsonElement e : AccountActions.schedules(server.store(), server.store().user("alice"), day.minusDays(1), day.plusDays(1))) {
            JsonObject shift = e.getAsJsonObject();
            long start = serverDate.parse(shift.get("startDate").getAsString()).getTime();
            // Of all shifts that have not yet ended, the earliest start wins. For example, with
            // shifts of 08:00–16:00 today and tomorrow: at 10:00 today's shift is chosen and
            // underWay is true; at 17:00 tomorrow's is chosen and underWay is false. The strict
            // less-than keeps the first of two shifts with equal starts.
            if (serverDate.parse(shift.get("endDate").getAsString()).getTime() > now && (shown == null
                    || start < serverDate.parse(shown.get("startDate").getAsString()).getTime())) {
                shown = shift;
                underWay = start < now;
            }
        }
        // The card header depends only on underWay: immediate_next while a shift is running,
        // last_extras otherwise.
        assertEquals(menu.getString(underWay ? R.string.immediate_next : R.string.last_extras),
                ((TextView) today.findViewById(R.id.scheduleHeader)).getText().toString());
        assertEquals(shown.get("jobDescription").getAsString(), ((TextView) today.findViewById(R.id.textJob)).getText().toString());
        assertEquals(ScheduleDetailsActivity.class.getName(), startedBy(menu, today));
        // Child 1 of the main menu is the memo-messages row, matching index 1 of the expected
        // list. Its unread badge is the first child of the row's special content layout.
        ViewGroup messageRow = ((ViewGroup) menu.findViewById(R.id.d23_MainMenu)).getChildAt(1).findViewById(R.id.element_content_layout_special);
        TextView badge = (TextView) messageRow.getChildAt(0);
        // The badge is polled rather than read at once, because the count can appear after setup
        // has returned.
        Host.waitFor(() -> "1".contentEquals(badge.getText()) && badge.getVisibility() == View.VISIBLE);
        Host.waitFor(() -> menu.findViewById(R.id.d23Main_surveyLabel).getVisibility() == View.VISIBLE);
        assertEquals(SurveyContainerActivity.class.getName(), startedBy(menu, menu.findViewById(R.id.d23Main_surveyLabel)));
        Host.waitFor(() -> menu.findViewById(R.id.d23Main_evaluationLabel).getVisibility() == View.VISIBLE);
        assertEquals(EvaluationContainerActivity.class.getName(), startedBy(menu, menu.findViewById(R.id.d23Main_evaluationLabel)));
        NavigationBarView nav = menu.findViewById(R.id.bottomNavigation);
        // alice has a commitment to sign
        assertTrue(nav.getOrCreateBadge(R.id.bottom_nav_home).isVisible());

        // bottom navigation, and the settings entry of the "more" menu
        assertEquals(HomeMenuActivity.class.getName(), startedBy(menu, nav.findViewById(R.id.bottom_nav_home)));
        assertEquals(ScheduleActivity.class.getName(), startedBy(menu, nav.findViewById(R.id.bottom_nav_schedule)));
        assertEquals(ChatRoomActivity.class.getName(), startedBy(menu, nav.findViewById(R.id.bottom_nav_message)));
        // The "more" entry opens a popup instead of an activity. The test fetches the latest popup
        // through its Robolectric shadow and calls its listener directly with the settings item.
        nav.findViewById(R.id.bottom_nav_more).performClick();
        PopupMenu more = ShadowPopupMenu.getLatestPopupMenu();
        Shadows.shadowOf(more).getOnMenuItemClickListener().onMenuItemClick(more.getMenu().findItem(R.id.navbar_more_menu_settings));
        assertEquals(SettingsActivity.class.getName(), Host.nextStarted(menu).getComponent().getClassName());
    }
}
