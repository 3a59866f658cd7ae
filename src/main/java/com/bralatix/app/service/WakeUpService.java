/*
 * Queued service whose handler does nothing, so each started intent completes at once.
 */
package com.bralatix.app.service;

import android.app.IntentService;
import android.content.Intent;

public class WakeUpService extends IntentService {

    public WakeUpService() {
        super("WakeUpService");
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
    }
}
