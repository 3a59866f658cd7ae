package com.bralatix.app.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemClock;

import com.bralatix.app.service.SyncService;
import com.bralatix.app.util.Constant;

/**
 * Keeps the background sync going: startService runs one sync at once and sets a repeating alarm
 * that brings this receiver back every Constant.BACKGROUND_SYNC_INTERVAL, and each alarm runs
 * SyncService with AUTO_SYNC_DATA again.
 */
public class SyncRequestReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        startSync(context);
    }

    public static void startService(Context context) {
        Context appContext = context.getApplicationContext();
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // The same PendingIntent each time, so a new start replaces the alarm instead of adding one.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(appContext, 0,
                new Intent(appContext, SyncRequestReceiver.class), flags);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + Constant.BACKGROUND_SYNC_INTERVAL,
                Constant.BACKGROUND_SYNC_INTERVAL, alarmIntent);
        startSync(appContext);
    }

    private static void startSync(Context context) {
        Intent syncIntent = new Intent(context, SyncService.class);
        syncIntent.putExtra(SyncService.REQUEST_STRING, "AUTO_SYNC_DATA");
        try {
            context.startService(syncIntent);
        } catch (IllegalStateException e) {
            // From API 26 a service started while the app is in the background must run in the
            // foreground; SyncService takes that status itself when the user is not active.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(syncIntent);
            }
        }
    }
}
