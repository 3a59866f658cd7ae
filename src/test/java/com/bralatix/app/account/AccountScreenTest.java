/*
 * Opens AccountActivity the way the system does. addAccount is called on the authenticator, and
 * the screen is built from the intent under KEY_INTENT. register checks the shown number, presses
 * the button and reads back the IMS accounts from AccountManager. The first test stores a number
 * before opening the screen. The second opens it unregistered, expects a hand-off, then stores the
 * number and comes back through Find Friends. tearDown sets the static
 * Util.IS_ACCOUNT_REGISTRATION back to false after each test.
 */
package com.bralatix.app.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.bralatix.app.Devices;
import com.bralatix.app.R;
import com.bralatix.app.contacts.FindFriendActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The account screen as the system's "add account" opens it through the authenticator: a
 * registered app adds its IMS number as the Android account; an unregistered one registers first
 * and comes back to it from Find Friends.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountScreenTest {

    /**
     * The number stored as the IMS property and expected as the account name; it has the same
     * leading # form as the IMS numbers the registration flow stores.
     */
    private static final String ME = "#0101123456";

    @After
    public void tearDown() {
        Util.IS_ACCOUNT_REGISTRATION = false;
    }

    private static AccountActivity addAccount() {
        // Passes no response and no options; only the intent put under KEY_INTENT in the returned
        // bundle is used.
        Intent intent = new AccountAuthenticator(RuntimeEnvironment.getApplication())
                .addAccount(null, Util.IMS_ACCOUNT_TYPE, "IMS_ACCOUNT", null, null).getParcelable(AccountManager.KEY_INTENT);
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    /** Presses register and returns the IMS accounts on the device. */
    private static Account[] register(AccountActivity screen) {
        // The screen must show the stored number before registering; a mismatch means it read some
        // other value.
        assertEquals(ME, ((TextView) screen.findViewById(R.id.imsNo)).getText().toString());
        screen.findViewById(R.id.register).performClick();
        // Registering must finish the screen. The accounts are then read by type, so an empty
        // array means none was added.
        assertTrue(screen.isFinishing());
        return AccountManager.get(screen).getAccountsByType(Util.IMS_ACCOUNT_TYPE);
    }

    @Test
    public void registeredAppAddsItsNumberAsTheAccount() {
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insertPropertyConfig(Constant.IMS_NO_KEY, ME);
        AccountActivity screen = addAccount();
        // Account equality compares name and type, so only a single account named ME of the IMS
        // type passes.
        assertArrayEquals(new Account[]{new Account(ME, Util.IMS_ACCOUNT_TYPE)}, register(screen));
        // The caller of the add-account flow expects RESULT_OK and the account name under
        // KEY_ACCOUNT_NAME.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(ME, shadowOf(screen).getResultIntent().getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
    }

    @Test
    public void unregisteredAppRegistersFirstAndFindFriendsClosesBackToTheAccount() throws Exception {
        AccountActivity screen = addAccount();
        // With no number stored, the screen starts the welcome screen and closes itself instead of
        // registering.
        assertEquals(WelcomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());

        // Registration stored the number; closing Find Friends returns to the account screen.
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insertPropertyConfig(Constant.IMS_NO_KEY, ME);
        FindFriendActivity find = Robolectric.buildActivity(FindFriendActivity.class).setup().get();
        // A MenuBuilder takes the place of the options menu, so the first item FindFriendActivity
        // adds can be selected directly.
        MenuBuilder menu = new MenuBuilder(find);
        find.onCreateOptionsMenu(menu);
        find.onOptionsItemSelected(menu.getItem(0));
        Intent back = Devices.nextActivity(find);
        assertEquals(AccountActivity.class.getName(), back.getComponent().getClassName());
        // The intent Find Friends started rebuilds the account screen, and registering from it
        // adds exactly one account.
        assertEquals(1, register(Robolectric.buildActivity(AccountActivity.class, back).setup().get()).length);
    }
}
