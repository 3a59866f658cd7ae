/*
 * Checks the app's account in the device's accounts: the manifest's authenticator and sync adapter
 * actions resolve to AuthenticatorService and SyncAdapterService. Adding an account returns an
 * intent to AccountActivity, whose register button creates the account. The authenticator then
 * returns the stored token, and removing the account clears the stored IMS number. One test covers
 * the whole sequence, sharing state through the DatabaseHelper property store.
 */
package com.bralatix.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.bralatix.app.R;
import com.bralatix.app.account.AccountActivity;
import com.bralatix.app.account.AccountAuthenticator;
import com.bralatix.app.account.AuthenticatorService;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.sync.SyncAdapterService;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * The IMS account in the device's accounts: the authenticator and sync services the manifest
 * declares, the token, and removing the account.
 */
@RunWith(RobolectricTestRunner.class)
public class AndroidAccountTest {

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Looks up services for the action within the app's package; get(0) throws if none is
     * declared, failing the test.
     */
    private static String service(String action) {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentServices(new Intent(action).setPackage("com.bralatix.app"), PackageManager.GET_META_DATA);
        return found.get(0).serviceInfo.name;
    }

    @Test
    public void servicesAreDeclaredTheTokenIsTheStoredOneAndRemovingTheAccountWipesTheApp() {
        assertEquals(AuthenticatorService.class.getName(), service("android.accounts.AccountAuthenticator"));
        assertEquals(SyncAdapterService.class.getName(), service("android.content.SyncAdapter"));
        // Stores an IMS number first, so the end of the test can show that removing the account
        // clears it.
        new DatabaseHelper(app).insertPropertyConfig(Constant.IMS_NO_KEY, "#0101123456");
        // addAccount answers with a bundle whose KEY_INTENT opens AccountActivity; the nulls are
        // the response, token type, features and options.
        Bundle added = new AccountAuthenticator(app).addAccount(null, Util.IMS_ACCOUNT_TYPE, null, null, null);
        Activity screen = Robolectric.buildActivity(AccountActivity.class, (Intent) added.getParcelable(AccountManager.KEY_INTENT)).setup().get();
        screen.findViewById(R.id.register).performClick();
        AccountManager accounts = AccountManager.get(app);
        // Index 0 relies on the register click having added the account of this type.
        Account account = accounts.getAccountsByType(Util.IMS_ACCOUNT_TYPE)[0];
        // The sync adapter's token comes from the authenticator, as AccountActivity stored it.
        Bundle token = new AccountAuthenticator(app).getAuthToken(null, account, Util.IMS_ACCOUNT_TYPE, null);
        // The token matches the value AccountActivity stored at registration.
        assertEquals("AUTH_TOKEN_PLACEHOLDER", token.getString(AccountManager.KEY_AUTHTOKEN));
        accounts.removeAccountExplicitly(account);
        // Removing the account leaves no stored IMS number.
        assertNull(new DatabaseHelper(app).getPropertyValue(Constant.IMS_NO_KEY));
    }
}
