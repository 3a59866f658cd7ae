package com.bralatix.app.tabactivity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.bralatix.app.MainActivity;
import com.bralatix.app.account.RegistrationActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Constant;

/**
 * The launcher. Sign-out, notification taps and "not registered" redirects also land here. With
 * no stored IMS number registration starts; with one the home screen opens.
 */
public class WelcomeActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DatabaseHelper databaseHelper = new DatabaseHelper(getApplicationContext());
        Intent intent;
        if (databaseHelper.getPropertyValue(Constant.IMS_NO_KEY) == null) {
            intent = new Intent(WelcomeActivity.this, RegistrationActivity.class);
        } else {
            intent = new Intent(WelcomeActivity.this, MainActivity.class);
        }
        startActivity(intent);
        finish();
    }
}
