package net.lanmenex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.gson.JsonElement;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import net.lanmenex.common.bean.HoraireType;
import net.lanmenex.common.util.Utils;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import app.memo.view.ScheduleBinder;

import backend.AccountActions;
import backend.BackendServer;
import backend.Store;

/**
 * Shift reminders: the worker that the main menu enqueues asks for the schedules and sets the
 * alarms, and an alarm shows the reminder that opens "my schedule".
 */
@RunWith(RobolectricTestRunner.class)
public class UpcomingScheduleReminderTest {
    private static final long DELAY = 15 * 60_000L;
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
    public void theWorkerSetsAReminderBeforeEachComingShiftThatOpensMySchedule() throws Exception {
        D23MainMenuActivity menu = D23MainMenuActivityTest.openMainMenu("alice", "Secret123");
        // the worker stores the ids of the alarms it set once it is done
        Host.waitFor(() -> menu.getSharedPreferences("app.emprez.ALARM_UPCOMING", Context.MODE_PRIVATE)
                .getStringSet("app.emprez.ALARM_UPCOMING_IDS", null));
        AlarmManager alarmManager = (AlarmManager) menu.getSystemService(Context.ALARM_SERVICE);
        List<ScheduledAlarm> alarms = Shadows.shadowOf(alarmManager).getScheduledAlarms().stream()
                .filter(a -> UpcomingScheduleAlarmReceiver.class.getName()
                        .equals(Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName())).toList();

        // alice's shifts from yesterday to tomorrow that have not started yet
        SimpleDateFormat serverDate = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
        Set<Long> coming = new TreeSet<>();
        LocalDate today = LocalDate.now();
        for (JsonElement shift : AccountActions.schedules(server.store(), server.store().user("alice"), today.minusDays(1), today.plusDays(1))) {
            long start = serverDate.parse(shift.getAsJsonObject().get("startDate").getAsString()).getTime();
            if (start > System.currentTimeMillis()) {
                coming.add(start);
            }
        }
        Set<Long> reminded = new TreeSet<>();
        for (ScheduledAlarm alarm : alarms) {
            Intent fired = Shadows.shadowOf(alarm.operation).getSavedIntent();
            long start = ((Date) fired.getSerializableExtra("startTime")).getTime();
            reminded.add(start);
            assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
            // 15 minutes before the start, or 10 s from the worker's run when that is already past
            assertTrue(alarm.triggerAtTime == start - DELAY || alarm.triggerAtTime > start - DELAY && alarm.triggerAtTime <= start);
        }
        assertFalse(coming.isEmpty());
        assertEquals(coming, reminded);

        // the alarm goes off: the reminder opens "my schedule" over the main menu
        ScheduledAlarm first = alarms.get(0);
        Intent firstShift = Shadows.shadowOf(first.operation).getSavedIntent();
        String type = firstShift.getStringExtra("scheduleType");
        String time = new SimpleDateFormat(Utils.getDefaultTimeFormat(menu)).format((Date) firstShift.getSerializableExtra("startTime"));
        first.operation.send();
        NotificationManager notifications = (NotificationManager) menu.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = Host.waitFor(() -> Shadows.shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> menu.getString(R.string.notification_on_schedule_title).equals(n.extras.getString(Notification.EXTRA_TITLE)))
                .findFirst().orElse(null));
        String text = "TRAVAIL".equals(type) ? menu.getString(R.string.notification_on_schedule_text_format1, time)
                : menu.getString(R.string.notification_on_schedule_text_format2, menu.getString(ScheduleBinder.getTypeTitleRes(HoraireType.valueOf(type))), time);
        assertEquals(text, reminder.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        List<String> stack = Arrays.stream(Shadows.shadowOf(reminder.contentIntent).getSavedIntents())
                .map(i -> i.getComponent().getClassName()).toList();
        assertEquals(List.of(D23MainMenuActivity.class.getName(), ScheduleActivity.class.getName()), stack);

        // alice's shifts are all taken off (the store has no setter for them); when she opens the
        // app again, the worker finds none and cancels the reminders it set.
        Field weekSchedule = Store.User.class.getDeclaredField("weekSchedule");
        weekSchedule.setAccessible(true);
        weekSchedule.set(server.store().user("alice"), null);
        D23MainMenuActivityTest.openMainMenu("alice", "Secret123");
        Host.waitFor(() -> Shadows.shadowOf(alarmManager).getScheduledAlarms().stream()
                .noneMatch(a -> UpcomingScheduleAlarmReceiver.class.getName()
                        .equals(Shadows.shadowOf(a.operation).getSavedIntent().getComponent().getClassName())));
    }
}
