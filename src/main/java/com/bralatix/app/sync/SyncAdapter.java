/*
 * Handles sync passes for an account by requesting its auth token from AccountManager and logging
 * only whether one came back.
 */
package com.bralatix.app.sync;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;
import android.util.Log;

import com.bralatix.app.util.Util;

public class SyncAdapter extends AbstractThreadedSyncAdapter {
    private final AccountManager mAccountManager;
    public SyncAdapter(Context context, boolean autoInitialize) {
        super(context, autoInitialize);

        mAccountManager = AccountManager.get(context);
    }

    @Override
    public void onPerformSync(Account account, Bundle bundle, String authority, ContentProviderClient cpc, SyncResult sr) {
        Log.d("IMS Sync","onPerformSync for account[" + account.name + "]");
        try {
            // blockingGetAuthToken waits for the authenticator, which is allowed because
            // onPerformSync runs on a sync background thread; with notifyAuthFailure true, a token
            // needing user input gives a notification and null.
            String authToken = mAccountManager.blockingGetAuthToken(account, Util.IMS_ACCOUNT_TYPE,true);
            // The token itself is not written to the log
            Log.d("IMS Sync","authToken [" + (authToken != null ? "received" : "null") + "]");
        } catch (Exception e) {
            // Failures are only printed; nothing is recorded in the SyncResult.
            e.printStackTrace();
        }
    }
}
