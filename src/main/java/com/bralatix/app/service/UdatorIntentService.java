/*
 * Handles queued intents by logging a running counter in debug builds and creating a
 * DatabaseHelper on the first request, which later requests on the same instance reuse.
 */
package com.bralatix.app.service;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Util;

import java.util.Timer;

public class UdatorIntentService extends IntentService {
    private static final String TAG = "LocationIntentService";
    private Context context;
    /**
     * Per-instance counter, bumped in onCreate and on each intent, but only when Util.DEBUG is
     * set.
     */
    int count = 0;

    Handler mHandler;
    DatabaseHelper databaseHelper;
    Timer repeatTask = new Timer();
    /**
     * One minute in milliseconds (1000 × 60).
     */
    int repeatInterval = 1000 * 60;


    private static final String[] TOPICS = {"global"};

    public UdatorIntentService() {
        super("LocationIntentService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        mHandler = new Handler();
        if (Util.DEBUG) {
            count++;
            Log.i("Created", "#" + count);
        }

    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        if (Util.DEBUG) {
            count++;
            Log.i("COUNT", "#" + count);
        }

        // Created once per service instance and kept in the field.
        if (null == databaseHelper) {
            databaseHelper = new DatabaseHelper(getApplicationContext());
        }
    }

    @Override
    public void onDestroy() {

    }

}
