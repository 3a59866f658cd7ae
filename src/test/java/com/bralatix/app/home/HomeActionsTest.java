/*
 * Tests of the home screens' buttons, long-press panels and tab menu. Setup stores the account
 * with a contact Bo, a group "Team" and an "#INFO" feed, each with one message at staggered times.
 * The tests then drive HomeActivity, MainActivity and HomeTabActivity. Long-presses select a row
 * and show or hide pin, delete and mute. Clicks and menu items must start the expected screens,
 * each of which is then built to check that it starts.
 */
package com.bralatix.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.contacts.ContactSearchActivity;
import com.bralatix.app.contacts.CreateCallerActivity;
import com.bralatix.app.contacts.CreateGroupActivity;
import com.bralatix.app.contacts.FindFriendActivity;
import com.bralatix.app.contacts.InviteFriendActivity;
import com.bralatix.app.contacts.SelectContactActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.setting.SettingsActivity;
import com.bralatix.app.tabactivity.AllMessagesActivity;
import com.bralatix.app.tabactivity.HomeActivity;
import com.bralatix.app.tabactivity.HomeTabActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Home.RealParent.class, Home.RealTabActivity.class, Home.RealTabHost.class, Home.RealTabSpec.class, Home.NoSdkSandbox.class})
public class HomeActionsTest {

    private BackendServer server;
    private DatabaseHelper db;

    @Before
    public void start() throws Exception {
        server = Devices.startServer();
        db = Home.account();
        // The tests rely on rows being placed by these message times: INFO at 0, Team at 1 and Bo
        // at 2.
        Home.caller(db, "#0202123456", "Bo", "IMS");
        Home.caller(db, "#010112345601", "Team", "IMS Group");
        Home.message(db, "#0202123456", "hi", "I", "D", new Date(System.currentTimeMillis() - 2000));
        Home.message(db, "#010112345601", "created group", "ON", "S", new Date(System.currentTimeMillis() - 1000));
        Home.message(db, "#INFO", "news", "I", "D", new Date());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Long-presses the list row, as the list does when held down. */
    private static void longPress(ListView list, int position) {
        // Idles the main looper so the list has laid out its child views before getChildAt reads
        // one.
        shadowOf(Looper.getMainLooper()).idle();
        list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position);
    }

    @Test
    public void homeButtonsPinAConversationAndDeleteOnlyPersonalOnes() {
        // The controller is kept so the test can destroy the screen at its end.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        ListView list = home.findViewById(R.id.listview);
        // Long-pressing Bo's personal row shows the option panel with Delete.
        longPress(list, 2);
        assertEquals(View.VISIBLE, home.findViewById(R.id.optionButtonPanel).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.deleteMessage).getVisibility());
        // Pinning after Ok marks Bo pinned, moves his row to the top and hides the panel.
        home.findViewById(R.id.pinMessage).performClick();
        Devices.pressOk();
        assertEquals("Y", db.getCallerByPhoneNo("#0202123456").getIsPinned());
        assertEquals("Bo", Home.text(Home.row(list, 0), R.id.lineOne));
        assertEquals(View.GONE, home.findViewById(R.id.optionButtonPanel).getVisibility());

        longPress(list, 0);
        home.findViewById(R.id.deleteMessage).performClick();
        Devices.pressOk();
        // Deleting Bo's conversation removes his messages, leaving the group row and the INFO row.
        assertEquals(0, db.getMessageDetailsByNo("#0202123456").size());
        assertEquals(2, list.getCount());
        longPress(list, 0);
        // Neither the group row nor the INFO row offers Delete.
        assertEquals(View.GONE, home.findViewById(R.id.deleteMessage).getVisibility());
        longPress(list, 1);
        assertEquals(View.GONE, home.findViewById(R.id.deleteMessage).getVisibility());
        // A closed home screen no longer listens.
        controller.destroy();
        // After destroy, no registered receiver may still filter for PROCESS_RESPONSE.
        assertTrue(shadowOf(home.getApplication()).getRegisteredReceivers().stream()
                .noneMatch(receiver -> receiver.getIntentFilter().hasAction(HomeActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE)));
    }

    @Test
    public void tabMenuMutesAndDeletesAConversation() {
        HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        Menu menu = new MenuBuilder(tabs);
        tabs.onCreateOptionsMenu(menu);
        // The Messages tab's list, reached through the tab host's LocalActivityManager.
        ListView list = tabs.getLocalActivityManager().getActivity("Messages").findViewById(R.id.listview);
        longPress(list, 1);
        // Delete appears in the tab menu only for a personal row, not for the group row at 1.
        assertFalse(Devices.item(menu, "Delete").isVisible());
        longPress(list, 2);
        assertTrue(Devices.item(menu, "Delete").isVisible());
        // The row's actions dialog offers its actions; Copy number copies the row's number.
        ((AllMessagesActivity) tabs.getLocalActivityManager().getActivity("Messages")).showDialog(1);
        ListView actions = ShadowDialog.getLatestDialog().findViewById(R.id.listView_Actions);
        actions.performItemClick(actions.getAdapter().getView(1, null, actions), 1, 1);
        assertEquals("#0202123456", ((ClipboardManager) tabs.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString());
        tabs.onOptionsItemSelected(Devices.item(menu, "Mute"));
        Devices.pressOk();
        // Mute acts on the selected row, after Ok, and the row then shows its mute icon.
        assertEquals("Y", db.getCallerByPhoneNo("#0202123456").getIsMute());
        assertEquals(View.VISIBLE, Home.row(list, 2).findViewById(R.id.mute).getVisibility());
        longPress(list, 2);
        // Once muted, the menu offers Un Mute for the row.
        assertTrue(Devices.item(menu, "Un Mute").isVisible());
        tabs.onOptionsItemSelected(Devices.item(menu, "Delete"));
        Devices.pressOk();
        // Deleting from the tab menu removes Bo's messages, as the home screen's button does.
        assertEquals(0, db.getMessageDetailsByNo("#0202123456").size());
        assertEquals(2, list.getCount());
    }

    /** The screen the click opened, which must start. */
    private static void opens(Activity from, Class<? extends Activity> screen) {
        // Asserts the next started activity is the expected screen, then builds it so a crash
        // while starting fails the test.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        Robolectric.buildActivity(screen, intent).setup();
    }

    @Test
    public void homeButtonsAndMenuItemsOpenTheirScreens() {
        // Parallel arrays: button i must open screen i, on both HomeActivity and MainActivity.
        int[] buttons = {R.id.settingButton, R.id.newgroupButton, R.id.newMessage, R.id.friendsButton, R.id.inviteFriend, R.id.newContact};
        Class<?>[] screens = {SettingsActivity.class, CreateGroupActivity.class, SelectContactActivity.class, FindFriendActivity.class,
                InviteFriendActivity.class, CreateCallerActivity.class};
        Activity[] homes = {Robolectric.buildActivity(HomeActivity.class).setup().get(), Robolectric.buildActivity(MainActivity.class).setup().get()};
        for (Activity home : homes) {
            for (int i = 0; i < buttons.length; i++) {
                home.findViewById(buttons[i]).performClick();
                opens(home, screens[i].asSubclass(Activity.class));
            }
        }

        HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        Menu menu = new MenuBuilder(tabs);
        tabs.onCreateOptionsMenu(menu);
        // Menu items found by id and by title must each start their screen.
        tabs.onOptionsItemSelected(menu.findItem(R.id.action_invite_friend));
        opens(tabs, InviteFriendActivity.class);
        tabs.onOptionsItemSelected(menu.findItem(R.id.action_find_friend));
        opens(tabs, FindFriendActivity.class);
        tabs.onOptionsItemSelected(Devices.item(menu, "Search"));
        opens(tabs, ContactSearchActivity.class);
        tabs.onOptionsItemSelected(Devices.item(menu, "New message"));
        opens(tabs, SelectContactActivity.class);
        // Tab 1 shows the New contact and New group items, and each opens its screen.
        tabs.getTabHost().setCurrentTab(1);
        assertTrue(Devices.item(menu, "New contact").isVisible() && Devices.item(menu, "New group").isVisible());
        tabs.onOptionsItemSelected(Devices.item(menu, "New contact"));
        opens(tabs, CreateCallerActivity.class);
        tabs.onOptionsItemSelected(Devices.item(menu, "New group"));
        opens(tabs, CreateGroupActivity.class);
    }
}
