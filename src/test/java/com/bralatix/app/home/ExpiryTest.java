/*
 * Robolectric tests for the version-expiry and update dialogs. setUp writes the account and works
 * out yesterday's date, and each test then stores property values (expiry date, update flag)
 * before building a screen. dialogText and press idle the main looper, then read or click the
 * latest dialog.
 */
package com.bralatix.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.HomeActivity;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.Constant;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * The version-expiry and update prompts of the three home screens. Each test stores the dates a
 * registered app would hold once time has passed; the check itself runs as the screens run it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Home.RealParent.class, Home.RealTabActivity.class, Home.RealTabHost.class, Home.RealTabSpec.class, Home.NoSdkSandbox.class})
public class ExpiryTest {

    // Only a prefix is matched, because the dialog text goes on after the date.
    private static final String OUT_OF_DATE = "This version of IMS Messenger became out of date on ";

    private DatabaseHelper db;
    private String yesterday;

    @Before
    public void setUp() {
        db = Home.account();
        // 86400000 ms is 24 hours, so in the default zone this is normally the day before today in
        // the same yyyy-MM-dd form the expiry property holds.
        yesterday = new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() - 86400000L));
    }

    /** The text of the dialog on the screen, or null. */
    private static String dialogText() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was created but is no longer showing counts as none.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(R.id.text_dialog)).getText().toString();
    }

    private static void press(int button) {
        // A dialog must be showing; the looper is idled after the click so whatever the button
        // posts has run.
        ShadowDialog.getLatestDialog().findViewById(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void outOfDateVersionIsStoppedAtTheLauncherHomeAndCancelClosesTheApp() throws Exception {
        db.updatedPropertyValue(Constant.EXPIRE_DATE, yesterday);
        // The launcher screen starts the next screen itself; that intent is used to build the main
        // screen.
        Intent home = Devices.nextActivity(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, home).setup().get();
        assertTrue(dialogText().startsWith(OUT_OF_DATE + yesterday));
        press(R.id.btn_cancel_dialog);
        assertTrue(main.isFinishing());
    }

    @Test
    public void theOtherHomeScreensStopAnOutOfDateVersionBeforeAnyUpdatePrompt() {
        db.updatedPropertyValue(Constant.EXPIRE_DATE, yesterday);
        // The update flag is also set, so these screens must show the expiry dialog rather than
        // the update prompt.
        db.insertPropertyConfig(Constant.IS_UPDATE_AVAILABLE, Constant.YES);
        Class<?>[] screens = {HomeActivity.class, HomeTabActivity.class};
        for (Class<?> type : screens) {
            Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
            assertTrue(dialogText().startsWith(OUT_OF_DATE + yesterday));
            press(R.id.btn_cancel_dialog);
            assertTrue(screen.isFinishing());
        }
    }

    @Test
    public void aVersionExpiringTodayIsStillInDate() {
        // Today's date is the boundary: a version is out of date only after its expiry day has
        // passed.
        db.updatedPropertyValue(Constant.EXPIRE_DATE, new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
        // A first start seeds the update flag with NO.
        assertEquals(Constant.NO, db.getPropertyValue(Constant.IS_UPDATE_AVAILABLE));
    }

    @Test
    public void anAnnouncedUpdateIsOfferedOnEachHomeScreenAndOkOpensTheAppPage() {
        Class<?>[] screens = {MainActivity.class, HomeActivity.class, HomeTabActivity.class};
        // Insert creates the flag row once; inside the loop an update resets it, because pressing
        // Ok sets it back to NO.
        db.insertPropertyConfig(Constant.IS_UPDATE_AVAILABLE, Constant.YES);
        for (Class<?> type : screens) {
            // As a system message "UPDATE..." from #IMS_SYSTEM leaves it.
            db.updatedPropertyValue(Constant.IS_UPDATE_AVAILABLE, Constant.YES);
            Activity screen = Robolectric.buildActivity(type.asSubclass(Activity.class)).setup().get();
            // The screen name is the failure message, so a failing assertion shows which screen
            // broke.
            assertEquals(type.getSimpleName(), "Update. New update is available do you want to update now?", dialogText());
            press(R.id.btn_ok_dialog);
            // Ok starts a VIEW intent to open the app page.
            assertEquals(Intent.ACTION_VIEW, shadowOf(screen).getNextStartedActivity().getAction());
            assertEquals(Constant.NO, db.getPropertyValue(Constant.IS_UPDATE_AVAILABLE));
        }
    }
}
