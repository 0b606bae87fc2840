/*
 * Runs as a WorkManager job that fetches the signed-in employee's schedules for the span from
 * yesterday to tomorrow. Each upcoming shift becomes an AlarmManager broadcast to
 * UpcomingScheduleAlarmReceiver, set to fire ahead of the shift's start. doWork calls
 * retrieveTodaySchedule, which checks stored user data through verifyUserData (filling two static
 * caches), posts the request through postToServer, then hands the returned list to scheduleAlarms.
 * scheduleAlarms keys each alarm by an id built from the start time and passes the ids it set to
 * cancelStaleAlarms. cancelStaleAlarms cancels earlier stored ids missing from that set and then
 * stores the new set in SharedPreferences. The static caches persist across runs in the process
 * until clearCache is called.
 */
package net.lanmenex;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import com.google.gson.reflect.TypeToken;

import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import net.lanmenex.common.ExchangeWithServer;
import net.lanmenex.common.ServerResponseJson;
import net.lanmenex.common.ServerUnavailableException;
import net.lanmenex.common.SiteNotFoundException;
import net.lanmenex.common.bean.EmployeeMinInfo;
import net.lanmenex.common.bean.HoraireType;
import net.lanmenex.common.bean.MobileSchedule;
import net.lanmenex.common.bean.UserAggregation;
import net.lanmenex.common.bean.UserInfo;
import net.lanmenex.common.json.JSonResult;
import net.lanmenex.common.json.JsonManager;
import net.lanmenex.common.util.ConnectionParam;
import net.lanmenex.common.util.InAtributesAnswerWithJson;
import net.lanmenex.common.util.StoredValuesUtils;
import net.lanmenex.common.util.StringUtil;
import net.lanmenex.common.util.UserApplicationContext;
import net.lanmenex.common.util.Utils;

/**
 * Each instance handles one run, while the static fields below are shared by every run in the
 * process.
 */
public class UpcomingScheduleWorker extends Worker {
    private static final String LOG_TAG = UpcomingScheduleWorker.class.getName();

    public static final TimeUnit TIME_UNIT = TimeUnit.HOURS;

    /**
     * Set only by verifyUserData once it finds a stored user, a non-empty employee code and a
     * non-empty application context. retrieveTodaySchedule skips verification while both caches
     * are set, and postToServer reads the username from here.
     */
    private static UserInfo cachedUserInfo = null;
    private static String cachedEmployeeCode = null;

    /**
     * Returns true only when stored UserInfo exists, the user aggregation carries a non-empty
     * employee code and a non-empty application context URL resolves for the username with a
     * limited timeout; only then are both caches filled. A null aggregation or user surfaces as
     * NullPointerException, which, like the two lookup exceptions, is sent to Crashlytics and
     * yields false, leaving the caches as they were.
     */
    static private boolean verifyUserData(final Context context) {
        try {
            final UserInfo userInfo = StoredValuesUtils.getUserInfo(context);
            if (userInfo == null)
                return false;
            final String applicationContext =
                    UserApplicationContext.applicationContextUrl(userInfo.getUsername(), ConnectionParam.TimeoutType.LIMITED, context);
            final UserAggregation userAggregation = StoredValuesUtils.getUserAggregation(context);
            if (!StringUtil.isEmpty(userAggregation.getUser().getEmployeeCode()) &&
                    !StringUtil.isEmpty(applicationContext)) {
                cachedEmployeeCode = userAggregation.getUser().getEmployeeCode();
                cachedUserInfo = userInfo;
                return true;
            }

            Log.i(LOG_TAG, "WORKER  cannot schedule ScheduleJOB : missing input data");
            return false;
        } catch (NullPointerException | ServerUnavailableException | SiteNotFoundException e) {
            Log.i(LOG_TAG, "cannot schedule WORKER : missing input data");
            final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log("cannot schedule WORKER:  on  user data verification for user " + cachedEmployeeCode + " " + e.getClass().getName());
            crashlytics.recordException(e);
        }
        return false;
    }

    /**
     * Appends one path segment for yesterday and one for tomorrow. Each segment is the year
     * followed by the month and day strings from Utils and a trailing slash, so the request covers
     * a three-day window around now. Both dates are copied from one Calendar instant and share its
     * time zone. A null builder is ignored.
     */
    private void appendDateRange(final StringBuilder uriBuilder) {
        if (null == uriBuilder) {
            return;
        }
        final Calendar current = Calendar.getInstance(Locale.getDefault());
        final Calendar yesterda_dateDate = Calendar.getInstance(current.getTimeZone());
        yesterda_dateDate.setTime(current.getTime());
        yesterda_dateDate.add(Calendar.DAY_OF_YEAR, -1);

        final Calendar futureDate = Calendar.getInstance(current.getTimeZone());
        futureDate.setTime(current.getTime());
        futureDate.add(Calendar.DAY_OF_YEAR, 1);
        uriBuilder.append(yesterda_dateDate.get(Calendar.YEAR));
        uriBuilder.append(Utils.monthNumberServerFormat(yesterda_dateDate));
        uriBuilder.append(Utils.dayNumberServerFormat(yesterda_dateDate));
        uriBuilder.append("/");
        uriBuilder.append(futureDate.get(Calendar.YEAR));
        uriBuilder.append(Utils.monthNumberServerFormat(futureDate));
        uriBuilder.append(Utils.dayNumberServerFormat(futureDate));
        uriBuilder.append("/");
    }

    @SuppressLint("MutableImplicitPendingIntent")
    private void cancelStaleAlarms(final Set scheduleAlarmTimes, final Context context) {
        Log.d(LOG_TAG, "=====> cancellation of ALARMs ");
        Set knownIds = null;
        try {
            knownIds = this.getStoredAlarmIds(context);
            final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            final Calendar currentCalendar = Calendar.getInstance(TimeZone.getDefault());
            final int currentAlarmId = calendarToAlarmId(currentCalendar);
            final Calendar tomorrowCalendar = Calendar.getInstance(TimeZone.getDefault());
            tomorrowCalendar.add(Calendar.DAY_OF_YEAR, 1);
            // Dividing by 10,000 keeps only month and day. For example, month index 0 and day 1
            // give 1,010,000 plus hours and minutes, which becomes 101.
            final int tomorrowDay = calendarToAlarmId(tomorrowCalendar) / 10000;
            // These logging loops also parse every entry, so a non-numeric string in either set
            // sends the whole pass to the outer catch before anything is cancelled or saved.
            for (final Object knownId : knownIds) {
                final int id = Integer.parseInt((String) knownId);
                Log.e(LOG_TAG, "=====> previous stored ALARM : " + id);
            }
            for (final Object scheduleAlarmTime : scheduleAlarmTimes) {
                final int id = Integer.parseInt((String) scheduleAlarmTime);
                Log.e(LOG_TAG, "=====> current ALARM : " + id);
            }

            for (final Object knownId : knownIds) {
                int id = 0;
                try {
                    id = Integer.parseInt((String) knownId);
                    // Ids order by time within a year, so an id more than one below now's id
                    // belongs to a past alarm and is left alone, unless it falls on tomorrow's
                    // date, which wraps at year end.
                    if (id + 1 < currentAlarmId && id / 10000 != tomorrowDay)
                        continue;
                    // An id still present among the new alarms was just set again by
                    // scheduleAlarms and must stay.
                    if (scheduleAlarmTimes.contains(knownId))
                        continue;
                    Log.e(LOG_TAG, "=====> CANCEL existing ALARM for deleted schedule: " + id);
                    // Rebuilds a PendingIntent with the same request code and receiver component
                    // as the one used when the alarm was set, which is what AlarmManager.cancel
                    // matches on. Extras take no part in that match, so none are needed here.
                    final PendingIntent intent = PendingIntent.getBroadcast(context, id,
                            new Intent(context, UpcomingScheduleAlarmReceiver.class),
                            PendingIntent.FLAG_IMMUTABLE);
                    alarmManager.cancel(intent);
                } catch (final Exception e) {
                    Log.e(LOG_TAG, "error reading alarm id" , e);
                }
            }
            // Reached only when no exception escaped the loops; the next run compares its alarms
            // against this set.
            saveAlarmIds(scheduleAlarmTimes, context);
        }catch(final Exception e){
            Log.e(LOG_TAG, "on cancelation :" + e);
            // On failure the stored set is normally kept for the next run, and it is cleared only
            // once it holds more than 50 ids.
            if (knownIds != null && knownIds.size() > 50){
                // reset the stored ids when too many have accumulated
                saveAlarmIds(new HashSet(), context);
            }


        }
    }

    /**
     * Encodes month, day, Calendar.HOUR_OF_DAY (0–23) and minute as decimal digits. For example, month
     * index 2, day 15, hour 9 and minute 30 give 3*1,000,000 + 15*10,000 + 9*100 + 30 = 3,150,930.
     * The largest possible value, 12,312,359, fits in an int.
     */
    private int calendarToAlarmId(final Calendar calendar){
        return ((calendar.get(Calendar.MONTH) + 1)* (int) Math.pow(10, 6)
                + (calendar.get(Calendar.DAY_OF_MONTH) * (int) Math.pow(10, 4))
                + (calendar.get(Calendar.HOUR_OF_DAY) * (int) Math.pow(10, 2))
                + (calendar.get(Calendar.MINUTE)));
    }

     private Set getStoredAlarmIds(final Context context) {
        return context.getSharedPreferences("app.emprez.ALARM_UPCOMING", Context.MODE_PRIVATE)
                .getStringSet("app.emprez.ALARM_UPCOMING_IDS", new HashSet<String>());
    }

    /**
     * Minutes before a shift's start at which its alarm fires, 15 when nothing is stored.
     * scheduleAlarms multiplies this by 60,000, so 15 becomes 900,000 ms.
     */
    private int getNotificationDelay(final Context context) {
        return context.getSharedPreferences("schedule_notification_delay", Context.MODE_PRIVATE)
                .getInt("SCHEDULE_NOTIFICATION_DELAY", 15);
    }

    /**
     * Swallows any failure from Crashlytics itself, so reporting an error cannot raise a new
     * exception inside the worker.
     */
    private void reportError(final Throwable e) {
        try {
            final FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
            crashlytics.log(e.getClass().getName() + " in upcoming schedule WORKER ");
            crashlytics.recordException(e);
        } catch (final Exception e1) {
        }
    }


    public UpcomingScheduleWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    /**
     * Forces the next run back through verifyUserData, since retrieveTodaySchedule skips it while
     * both caches are filled.
     */
    public static void clearCache() {
        cachedUserInfo = null;
        cachedEmployeeCode = null;
    }

    @SuppressLint("MutableImplicitPendingIntent")
    private boolean scheduleAlarms(final Context context, final List<MobileSchedule> schedules) {
        Log.d(LOG_TAG, "processSchedules schedules: " + (schedules == null ? "none found" : schedules.size() + " found"));

        if (schedules == null) {
            return true;
        }
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        final Calendar currentCalendar = Calendar.getInstance(TimeZone.getDefault());
        final Set scheduleAlarmTimes = new HashSet();
        for (final MobileSchedule schedule : schedules) {
            try {
                // BANK_TYPE, CONGE_AVEC_SOLDE, CONGE_SANS_SOLDE, FERIE and VACANCE entries get no
                // alarm, and schedules that have already started are skipped too. Any exception in
                // one schedule, such as a null start date, is logged and only that schedule is
                // skipped.
                if (schedule.getScheduleType() == HoraireType.BANK_TYPE ||
                        schedule.getScheduleType() == HoraireType.CONGE_AVEC_SOLDE ||
                        schedule.getScheduleType() == HoraireType.CONGE_SANS_SOLDE ||
                        schedule.getScheduleType() == HoraireType.FERIE ||
                        schedule.getScheduleType() == HoraireType.VACANCE) {
                    continue;
                }
                if (schedule.getStartDate().before(currentCalendar.getTime())) {
                    continue;
                }
                Log.d(LOG_TAG, "processSchedule current start date : " + schedule.getStartDate());
                Intent intent = new Intent(context, UpcomingScheduleAlarmReceiver.class);
                intent.putExtra("scheduleType", schedule.getScheduleType().getCode());
                intent.putExtra("startTime", schedule.getStartDate());
                final int delay = getNotificationDelay(context) * 60000;
                Log.d(LOG_TAG, " process schedule :delay is set to : " + delay);
                // Example: a shift starting in 8 minutes with the 15-minute default gives a
                // trigger 7 minutes in the past. The next check moves it to 10 seconds from now,
                // so the alarm still fires.
                long triggerAt = schedule.getStartDate().getTime() - delay;
                if (triggerAt < currentCalendar.getTimeInMillis() + 10_000) {
                    triggerAt = currentCalendar.getTimeInMillis() + 10_000; // add margin for alarm scheduling
                }

                final Calendar calendar = Calendar.getInstance(TimeZone.getDefault());
                calendar.setTime(schedule.getStartDate());
                // The start time in the default time zone becomes both the request code and the
                // stored id, so schedules starting in the same minute share one alarm.
                // AlarmManager replaces an alarm that is set again with an equal PendingIntent
                // rather than adding a second one.
                final int scheduleAlarmTime = calendarToAlarmId(calendar);

                scheduleAlarmTimes.add(String.valueOf(scheduleAlarmTime));
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, scheduleAlarmTime, intent, PendingIntent.FLAG_IMMUTABLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    // fall back to an inexact alarm when exact alarms are not permitted
                    if (alarmManager.canScheduleExactAlarms())
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                    else
                        alarmManager.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                } else {
                    // Before Android M only setExact is available; from M on, the allow-while-idle
                    // variant lets the alarm fire while the device is dozing.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                    } else {
                        alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerAt, pendingIntent);
                    }
                }
            } catch (final Exception e) {
                Log.e(LOG_TAG, "exception on creating alarm:  " + e);
            }
        }
        // Runs after the loop so that it sees the full set of ids just scheduled.
        cancelStaleAlarms(scheduleAlarmTimes, context);
        return true;
    }

    /**
     * Returns failure when user data cannot be verified, when the reply is null, not HTTP 200 or
     * not marked successful, or on any caught throwable. It returns success only after
     * scheduleAlarms has run on the returned list.
     */
    private Result retrieveTodaySchedule() {
        try {
            if ((cachedUserInfo == null || cachedEmployeeCode == null) && !verifyUserData(getApplicationContext())) {
                return Result.failure();
            }
            Log.d(LOG_TAG, "WORKER START retrieveTodaySchedule: getting today schedule");

            // The anonymous subclass keeps the full generic type, so the reply is parsed as a
            // JSonResult wrapping a list of MobileSchedule; that is why the payload can be cast
            // below.
            final TypeToken<JSonResult<List<MobileSchedule>>> callback = new TypeToken<JSonResult<List<MobileSchedule>>>() {
            };
            StringBuilder helper = new StringBuilder();
            helper.append("listSchedule");
            helper.append("/");
            appendDateRange(helper);
            Log.d(LOG_TAG, "WORKER schedule for " + helper.toString());
            // The action becomes listSchedule/ followed by the two date segments, each ending in a
            // slash, and the request body carries the cached employee code.
            final ServerResponseJson response = postToServer(ConnectionParam.TimeoutType.READ, helper.toString(), callback, new EmployeeMinInfo(this.cachedEmployeeCode));
            if (response != null) {
                if (response.getHttpCode() == 200 && response.isSuccess()) {
                    Log.d(LOG_TAG, "WORKER job found following  schedules: " + response.getHtml());
                    scheduleAlarms(getApplicationContext(), ((JSonResult<List<MobileSchedule>>) response.getPayLoad()).getData());
                    return Result.success();
                }
            }
            return Result.failure();
        } catch (final IllegalAccessError e) {
            reportError(e);
        } catch (final Exception e) {
            Log.e(LOG_TAG, "WORKER  on scheduling alarm", e);
            reportError(e);
        }
        return Result.failure();
    }


    /**
     * Requires cachedUserInfo to be set, which retrieveTodaySchedule ensures before calling. The
     * username selects the application context URL, and the cached user info goes into the
     * connection parameters along with the app's configured domain. The element is serialized to
     * JSON as the request body, and the result is read from the same attributes object once
     * executePost returns.
     */
    protected ServerResponseJson postToServer(final ConnectionParam.TimeoutType timeoutType, final String action, final TypeToken callback, final Object elementToSend) throws ServerUnavailableException, SiteNotFoundException {
        String applicationContext = UserApplicationContext.applicationContextUrl(cachedUserInfo.getUsername(), this.getApplicationContext());
        ConnectionParam connectionParam = new ConnectionParam.Builder().action(action).timeoutType(timeoutType).applicationContext(applicationContext).domain(getApplicationContext().getResources().getString(R.string.lanmenex_dns)).info(this.cachedUserInfo).build();

        InAtributesAnswerWithJson<String> inAtributes = new InAtributesAnswerWithJson(connectionParam, callback, true);
        inAtributes.setPayloadAttribute(JsonManager.getGson().toJson(elementToSend));
        new ExchangeWithServer().executePost(inAtributes);
        return inAtributes.getResult();
    }

    /**
     * Overwrites the whole stored id set; getStoredAlarmIds reads it back from the same
     * preferences file and key.
     */
    public void saveAlarmIds(final Set ids, final Context context) {
        SharedPreferences.Editor editor = context.getSharedPreferences("app.emprez.ALARM_UPCOMING", Context.MODE_PRIVATE).edit();
        editor.putStringSet("app.emprez.ALARM_UPCOMING_IDS", ids);
        editor.apply();
        editor.commit();
    }

    @NonNull
    @Override
    public Result doWork() {
        Log.d(LOG_TAG, "in WORKER doWork");
        return retrieveTodaySchedule();
    }
}
