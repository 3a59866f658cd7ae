package com.bralatix.app.settings;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;

import com.bralatix.app.Devices;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.MessagingUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

import java.util.Date;

/**
 * What the settings, call and sharing tests share: contacts, messages sent and synced as the
 * app's own sync does, menu items, and HomeTabActivity's real tabs.
 */
final class Peers {

    private Peers() {
    }

    /** Robolectric fakes TabActivity and TabHost; these give back the framework's own classes. */
    @Implements(android.app.TabActivity.class)
    public static class RealTabActivity extends ShadowActivity {
    }

    @Implements(android.widget.TabHost.class)
    public static class RealTabHost extends ShadowViewGroup {
    }

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class RealTabSpec {
    }

    @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
    public static class NoSdkSandbox {
        @Implementation
        protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
            return false;
        }
    }

    /** A contact row of the device (or the app), as the contact sync stores it. */
    static void contact(Context device, String no, String name) {
        CallerDetails caller = new CallerDetails();
        caller.setCallerPhoneNo(no);
        caller.setCallerName(name);
        caller.setCallerType("IMS");
        caller.setCallerSubType("Friend");
        caller.setCallerLocation("0");
        caller.setCallerCountry("0");
        new DatabaseHelper(device).createCaller(caller);
    }

    /** The device sends a command message ("M", as the call screens send them) through its sync. */
    static void send(Context device, String to, String text) {
        MessageDetails message = new MessageDetails();
        message.setNo(to);
        message.setToNo(to);
        message.setFromNo(Devices.imsNo(device));
        message.setMessage(text);
        message.setMessageType("M");
        message.setStatus("N");
        message.setMessageCreatedOn(new Date());
        new DatabaseHelper(device).createMessage(message);
        sync(device);
    }

    /** One run of the device's sync (what IMSMessageService does): sends what waits, takes what came. */
    static void sync(Context device) {
        Devices.use(device);
        MessagingUtil.sendReceiveInfo(device, new DatabaseHelper(device));
        Devices.use(RuntimeEnvironment.getApplication());
    }

    /** The app's message to the number that starts with prefix, once it is stored. */
    static MessageDetails sent(String no, String prefix) throws Exception {
        final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        final MessageDetails[] found = new MessageDetails[1];
        Devices.waitFor(() -> {
            for (MessageDetails message : db.getAllMessageDetails()) {
                if (no.equals(message.getToNo()) && message.getMessage().startsWith(prefix)) {
                    found[0] = message;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }
}
