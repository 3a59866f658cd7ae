/*
 * Runs the launcher under Robolectric and checks where it leads. With no stored IMS number it
 * hands on to registration. With a stored number it opens MainActivity, whose navigation host
 * shows the home fragment. launch builds the welcome screen and returns the intent it started
 * next. shownFragment runs the main looper before reading the host's primary fragment, so pending
 * navigation is applied first.
 */
package com.bralatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.bralatix.app.account.RegistrationActivity;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.ui.home.HomeFragment;
import com.bralatix.app.ui.message.MessageFragment;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.InitializationUtil;
import com.bralatix.app.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    /**
     * Builds WelcomeActivity through its full lifecycle. The assert fails here if the launcher
     * starts nothing, rather than leaving a null intent for the caller to trip over.
     */
    private Intent launch() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertNotNull(next);
        return next;
    }

    private Fragment shownFragment(MainActivity activity) {
        // Navigation commits fragments asynchronously, so queued main-thread work is run first;
        // otherwise the primary navigation fragment can still be the previous one or null.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment)
                .getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void launcherWithoutAccountOpensRegistration() {
        assertEquals(RegistrationActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void launcherWithAccountOpensHomeList() {
        // Stores the IMS number and country code as a registered install would hold them.
        DatabaseHelper databaseHelper = new DatabaseHelper(RuntimeEnvironment.getApplication());
        databaseHelper.insertPropertyConfig(Constant.IMS_NO_KEY, "#9000000001");
        databaseHelper.insertPropertyConfig(Constant.COUNTRY_CODE_KEY, "44");
        // Loads the stored properties into Util's statics; the myCountryCode check below depends
        // on this call coming before the launch.
        InitializationUtil.initialize(databaseHelper);
        Intent next = launch();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // The intent from the welcome screen is passed on, so MainActivity starts with whatever
        // extras the launcher sent.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = controller.get();
        assertEquals(HomeFragment.class, shownFragment(main).getClass());
        assertEquals("44", Util.myCountryCode);
        // The contact screens show their own list, and close.
        for (int screen : new int[]{R.id.navigation_contact, R.id.navigation_select_contact}) {
            // Each contact destination must inflate a view that contains categoryList; a null view
            // or a missing list fails the assert.
            main.getNavController().navigate(screen);
            assertNotNull(shownFragment(main).getView().findViewById(R.id.categoryList));
        }
        // Runs the activity through destroy, so its teardown also runs within the test.
        controller.destroy();
    }

    @Test
    public void viewMessagesOpensTheChatOfThatNumber() {
        MessageDetails message = new MessageDetails();
        message.setNo("#9000000002");
        message.setCallerName("Asha");
        // The intent comes from the app's own helper, so this checks the path the app itself uses
        // to open a chat.
        Intent intent = Util.viewMessages(RuntimeEnvironment.getApplication(), message, null);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        Fragment chat = shownFragment(controller.get());
        assertEquals(MessageFragment.class, chat.getClass());
        // The chat fragment gets the number under the callerPhoneNo argument key.
        assertEquals("#9000000002", chat.getArguments().getString("callerPhoneNo"));
        // Back home, only the home screen shown listens.
        controller.get().getNavController().navigate(R.id.action_message_home);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Counts every receiver the application has registered for the response action. A count of
        // 1 fails both when the home screen registers none and when a screen that was left keeps
        // its receiver.
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.getIntentFilter().hasAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE")).count());
    }
}
