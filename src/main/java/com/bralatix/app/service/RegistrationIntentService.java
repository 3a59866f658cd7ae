/*
 * On every request, fetches the Firebase instance id and token on the IntentService worker thread
 * and stores them in Util's static fields. The database and server are involved only when the
 * REQUEST_INSTANCE extra is SYNC_INSTANCE. In that case the token is compared with the saved one,
 * and the server is told only about a changed token. These are the same steps as the token refresh
 * in IMSMessageService.
 */
package com.bralatix.app.service;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import java.util.List;

/**
 * This {@link IntentService} fetches the Firebase instance id and token and
 * sends them to the server when they changed.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";
    private static final String[] TOPICS = {"global"};

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        try {
            if (Util.DEBUG) Log.d(TAG, "Token "+"Setting token");
            List<FirebaseApp> apps = FirebaseApp.getApps(getApplicationContext());
            // Does nothing when no FirebaseApp has been initialized.
            if (!apps.isEmpty()) {
                Util.InstanceID = FirebaseInstanceId.getInstance().getId();

                // Get new Instance ID token: this runs on the service's worker thread, so it waits
                // for the token before the comparison below.
                Util.InstanceToken = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
                if (Util.DEBUG) Log.d(TAG, "Token id "+FirebaseInstanceId.getInstance().getId());

		       // Without SYNC_INSTANCE only the Util fields change, and nothing is read from or
		       // written to the database.
		       if ("SYNC_INSTANCE".equals(intent.getStringExtra("REQUEST_INSTANCE"))){

                    DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
                   String savedInstanceToken= databaseHelper.getPropertyValue(Constant.INSTANCE_TOKEN);
                   databaseHelper.getPropertyValue(Constant.INSTANCE_ID);

                   // The id and token are stored only after updateInstance returns IHUS. An
                   // unchanged token skips the server call, and any other result keeps the old
                   // token saved for the next attempt.
                   if(Util.InstanceToken != null && !Util.InstanceToken.equals(savedInstanceToken)
                        && "IHUS".equals(Util.updateInstance(getApplicationContext(), Util.InstanceID, Util.InstanceToken))) {
                           databaseHelper.updatedPropertyValue(Constant.INSTANCE_ID, Util.InstanceID);
                           databaseHelper.updatedPropertyValue(Constant.INSTANCE_TOKEN, Util.InstanceToken);
                       if (Util.DEBUG) Log.d(TAG, "Updated");
                   }
                   if (Util.DEBUG) Log.d(TAG, "Updated not required");
		        }
			}




        } catch (Exception e) {
            // Any failure, including a failed Firebase task surfacing from Tasks.await, is logged
            // and the intent still completes.
            Log.d(TAG, "Failed to complete token refresh", e);
        }

    }


}
