package com.bralatix.app;

import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;

import com.bralatix.app.util.Util;

/**
 * Hosts the ui screens (home, chat, settings, contacts) in the NavHostFragment nav_host_fragment.
 * Activity results, permission answers, menus and Back reach the fragments through the inherited
 * handling. An Intent built by Util.viewMessages carries the chat arguments and opens the
 * "Messages" destination, also when this activity is already running.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // A recreated activity gets its destinations back from the saved state.
        if (savedInstanceState == null) {
            viewMessages(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        viewMessages(intent);
    }

    /**
     * Opens the chat when the Intent carries a caller number; the extras are the arguments that
     * MessageFragment reads. A chat that is open leaves first, since MessageFragment finds its
     * views through the activity and would otherwise bind the old chat's.
     */
    private void viewMessages(Intent intent) {
        if (intent.getStringExtra("callerPhoneNo") != null) {
            NavController navController = getNavController();
            if (navController.getCurrentDestination().getId() == R.id.navigation_message) {
                navController.popBackStack();
                getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().executePendingTransactions();
            }
            navController.navigate(R.id.navigation_message, intent.getExtras());
        }
    }

    public NavController getNavController() {
        NavHostFragment navHostFragment = (NavHostFragment) getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return navHostFragment.getNavController();
    }

    public void showActionBar(boolean show) {
        ActionBar actionBar = getSupportActionBar();
        if (show) {
            actionBar.show();
        } else {
            actionBar.hide();
        }
    }

    /**
     * These lifecycle hooks mark the user inactive unless HOME_DONT_CHANGE is set, which happens
     * when a chat is opened from the home list. onResume clears the flag again.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Util.IS_USER_ACTIVE = true;
        Util.HOME_DONT_CHANGE = false;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        if (!Util.HOME_DONT_CHANGE) {
            Util.IS_USER_ACTIVE = false;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!Util.HOME_DONT_CHANGE) {
            Util.IS_USER_ACTIVE = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!Util.HOME_DONT_CHANGE) {
            Util.IS_USER_ACTIVE = false;
        }
    }
}
