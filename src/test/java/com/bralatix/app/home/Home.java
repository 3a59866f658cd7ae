package com.bralatix.app.home;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatix.app.Devices;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.service.SyncService;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.InitializationUtil;
import com.bralatix.app.util.Util;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

import java.util.Date;

/**
 * What the home tests share: a stored account, rows as the sync stores them, the rows a list
 * shows, menu items, and the host of HomeTabActivity's tabs.
 */
public final class Home {

    static final String ME = "#0101123456";

    private Home() {
    }

    /**
     * Robolectric fakes TabActivity and TabHost (no tab starts its activity) and keeps an
     * activity's parent apart; these shadows give back the framework's own classes, which start
     * each tab's activity as a device does, and pass over the SDK-sandbox check that needs a
     * package manager Robolectric lacks.
     */
    @Implements(Activity.class)
    public static class RealParent extends ShadowActivity {
        @RealObject
        private Activity activity;

        @Implementation
        protected Activity getParent() {
            return ReflectionHelpers.getField(activity, "mParent");
        }
    }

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

    /** The account ME stored as ValidateActivity leaves it. */
    static DatabaseHelper account() {
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        db.insertPropertyConfig(Constant.IMS_NO_KEY, ME);
        db.insertPropertyConfig(Constant.KEY, "key");
        db.insertPropertyConfig(Constant.COUNTRY_CODE_KEY, Devices.COUNTRY_CODE);
        InitializationUtil.initialize(db);
        Util.imsPassword = "123";
        Devices.use(RuntimeEnvironment.getApplication());
        return db;
    }

    static long caller(DatabaseHelper db, String no, String name, String type) {
        CallerDetails caller = new CallerDetails();
        caller.setCallerPhoneNo(no);
        caller.setCallerName(name);
        caller.setCallerType(type);
        caller.setCallerSubType("Friend");
        caller.setCallerLocation("0");
        caller.setCallerCountry("0");
        return db.createCaller(caller);
    }

    /** A message row as the sync stores it: incoming "I" (status D, unread) or own "O". */
    static MessageDetails message(DatabaseHelper db, String no, String text, String type, String status, Date on) {
        return message(db, no, text, type, status, on, 0);
    }

    static MessageDetails message(DatabaseHelper db, String no, String text, String type, String status, Date on, int expireDays) {
        MessageDetails message = new MessageDetails();
        message.setExpireDuration(expireDays);
        message.setNo(no);
        message.setFromNo("O".equals(type) ? ME : no);
        message.setToNo("O".equals(type) ? no : ME);
        message.setMessage(text);
        message.setMessageType(type);
        message.setStatus(status);
        message.setMessageCreatedOn(on);
        message.setMessageId(db.createMessage(message));
        return message;
    }



    /** The next start of the service the app asked for, passing over other services. */
    static Intent started(Class<?> service) {
        Intent intent;
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (service.getName().equals(intent.getComponent().getClassName())) {
                return intent;
            }
        }
        throw new AssertionError(service.getSimpleName() + " not started");
    }

    /** Runs the sync service the screens started (SyncRequestReceiver), as the system would. */
    static void runStartedSync() {
        Robolectric.buildIntentService(SyncService.class, started(SyncService.class)).create().handleIntent();
    }

    /** The row views the list shows, position by position. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** Taps the list row, as the list does when it is touched. */
    static void tap(ListView list, int position) {
        list.getOnItemClickListener().onItemClick(list, row(list, position), position, position);
    }

    /** The drawable resource the image view shows. */
    static int icon(View row, int id) {
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

}
