/*
 * Receives the upcoming-schedule alarm broadcast and posts a notification that opens
 * ScheduleActivity when tapped. The start time and schedule type come from the intent extras, and
 * the text depends on which of them are present and on the type. On Android O and later the
 * notification channel is created before posting. The notification id is built from the start
 * time's month, day, hour and minute, so a second alarm for the same minute replaces the first
 * notification.
 */
package net.lanmenex;

import compat.NotificationChannelCreator;

import app.memo.view.ScheduleBinder;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

import net.lanmenex.common.bean.HoraireType;
import net.lanmenex.common.util.Utils;

public class UpcomingScheduleAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = UpcomingScheduleAlarmReceiver.class.getName();

    /**
     * Rebuilt on each broadcast from the device's current time format, so a 12/24-hour setting
     * change is picked up.
     */
    private SimpleDateFormat timeFormat;

    private NotificationChannel createNotificationChannel(String id) {
        // Returns null below Android O, where channels do not exist; onReceive only calls it on O
        // and later.
        NotificationChannel notificationChannel = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationChannel = NotificationChannelCreator.create(id, "Upcoming Schedule channel", NotificationManager.IMPORTANCE_HIGH);
            // Same pattern as the one set on the notification builder.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationChannel.setShowBadge(true);
            notificationChannel.enableVibration(true);
        }
        return notificationChannel;
    }

    private int alarmId(Date date){
        try{
            // MMddHHmm, hour on the 24-hour clock
            Calendar c = Calendar.getInstance();
            // A null date makes setTime throw, so a notification with no start time gets the
            // fallback id.
            c.setTime(date);
            // Example: March 5 at 14:30 gives 3*10^6 + 5*10^4 + 14*100 + 30 = 3051430. The largest
            // value is 12312359, which fits in an int.
            return (c.get(Calendar.MONTH)+1)*(int) Math.pow(10,6)+c.get(Calendar.DAY_OF_MONTH)*(int) Math.pow(10,4)+c.get(Calendar.HOUR_OF_DAY)*(int) Math.pow(10,2)+ c.get(Calendar.MINUTE);
        }catch (Exception ex){
            // Fallback id; with a real date it can only collide with a date in the month with
            // index 0 on day 0, which Calendar never returns.
            return 3000;
        }
    }



    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, "=======  received on creating alarm:  ==========");
        // Missing extras leave both values null, which leads to the "no schedule" text.
        Bundle extras = intent.getExtras();
        Date startTime=null;
        HoraireType scheduleType=null;
        if(extras!=null){
            if( extras.containsKey("startTime")){
                // The start time must be sent as a serializable Date.
                startTime = (Date) extras.getSerializable("startTime");
            }
            if( extras.containsKey("scheduleType")){
                // valueOf throws for a name that matches no constant or for a missing string; the
                // type then stays null and the text shows only the time.
                try {
                    String scheduleTypeStr = extras.getString("scheduleType");
                    scheduleType = HoraireType.valueOf(scheduleTypeStr);
                    Log.d(TAG, "received schedule Type: " + scheduleTypeStr);
                }catch (Exception e){
                    // no schedule type recognized
                }

            }
        }


        timeFormat = new SimpleDateFormat(Utils.getDefaultTimeFormat(context));
        String contentTitle = context.getString(R.string.notification_on_schedule_title);
        String contentText = "";
        // No time gives the fixed "no schedule" text. A time without a type gives " @
        // <time>".
        if(startTime==null){
            contentText = context.getString(R.string.notification_no_schedule_text);
        }else if(scheduleType==null){
            contentText = " @ "+timeFormat.format(startTime);
        }else{
            String typeTitle = context.getString(ScheduleBinder.getTypeTitleRes(scheduleType));
            // TRAVAIL uses the time-only format; FORMATION and ENTRAINEMENT use the format with
            // the type title; any other type shows only " @ <time>".
            switch (scheduleType){
                case TRAVAIL:
                    contentText=context.getString(R.string.notification_on_schedule_text_format1, timeFormat.format(startTime));
                    break;
                case FORMATION :
                    contentText=context.getString(R.string.notification_on_schedule_text_format2, typeTitle, timeFormat.format(startTime));
                    break;
                case ENTRAINEMENT :
                    contentText=context.getString(R.string.notification_on_schedule_text_format2, typeTitle, timeFormat.format(startTime));
                    break;
                default:
                    contentText = " @ "+timeFormat.format(startTime);
            }

        }

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(context);
        // Builds the back stack from ScheduleActivity's declared parent, so Back from the opened
        // screen returns to that parent.
        stackBuilder.addParentStack(ScheduleActivity.class);
        // Adds the Intent that starts the Activity to the top of the stack
        stackBuilder.addNextIntent(new Intent(context, ScheduleActivity.class));
        // Request code 0 and FLAG_IMMUTABLE; the immutable flag is required for apps targeting
        // Android 12 and later.
        PendingIntent pendingIntent =
                stackBuilder.getPendingIntent(
                        0,
                        PendingIntent.FLAG_IMMUTABLE
                );

        // This channel id must match the one created below, or the notification is not shown on
        // Android O and later.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(context, "emprez_default_channel_id")
                .setSmallIcon(R.drawable.icon_small) //Notification Icon(required)
                .setContentTitle(contentTitle) //Notification Title(required)
                .setContentText(contentText)
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);


        // Context.getColor exists only from API 23; older releases use the Resources method.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            notificationBuilder.setColor(context.getColor(R.color.lanmenex_primary));
        }else{
            notificationBuilder.setColor(context.getResources().getColor(R.color.lanmenex_primary));
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // The channel is created before notify; creating an existing channel again does not reset
        // settings the user has changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = createNotificationChannel("emprez_default_channel_id");
            notificationManager.createNotificationChannel(notificationChannel);
        }

        notificationManager.notify(alarmId(startTime), notificationBuilder.build());


    }
}
