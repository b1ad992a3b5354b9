package com.elsalia.tpms.utility;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

public class AlarmScheduler {


    /**
     * Fires right away, then about once per record interval (minutes, a day by default). The
     * repeat is inexact so the system can batch it, and it wakes the device.
     */
    public static void scheduleDailyAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            // first execute - immediately, then repeat - every record interval
            long interval = PreferenceStore.getInstance(context).getRecordInterval() * 60 * 1000L;
            am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime(), interval, createAlarmIntent(context));
        }
    }

    public static void cancelDailyAlarm(Context context) {
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(createAlarmIntent(context));
        }
    }


    /**
     * cancelDailyAlarm works because the same request code 0 and the same target rebuild a
     * matching PendingIntent.
     */
    private static PendingIntent createAlarmIntent(Context context) {
        Intent intent = new Intent(context.getApplicationContext(), AlarmUp.class);
        return PendingIntent.getBroadcast(context.getApplicationContext(), 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }
}
