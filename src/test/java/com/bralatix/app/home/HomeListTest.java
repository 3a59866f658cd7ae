/*
 * Checks the home screen's conversation list and the contacts tab under Robolectric, with a local
 * backend server started before each test and stopped after it. Most tests seed the database
 * through the Home helpers, build the screen, and read the rows back through Home.row and
 * Home.text. Two tests drive a refresh by sending the PROCESS_RESPONSE broadcast and idling the
 * main looper so the receivers run. The shadows named in the Config annotation come from Home and
 * apply to every test here.
 */
package com.bralatix.app.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.HomeActivity;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.Date;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Home.RealParent.class, Home.RealTabActivity.class, Home.RealTabHost.class, Home.RealTabSpec.class, Home.NoSdkSandbox.class})
public class HomeListTest {

    // Milliseconds in a day, 24 × 60 × 60 × 1000 = 86,400,000, used to date messages one or two
    // days back.
    private static final long DAY = 24L * 60 * 60 * 1000;
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = Devices.startServer();
    }

    @After
    public void stopServer() {
        // Each test gets its own server, and stopping it here frees it even when the test fails.
        server.stop();
    }

    @Test
    public void aMessageFromAnotherUserIsListedAfterTheSync() throws Exception {
        // This app is registered as Asha and a second device as Bo; Bo's message reaches this app
        // only through the sync.
        String me = Devices.registerApp(server, "9000000001", "Asha");
        Context bo = Devices.newDevice(server, "9000000002", "Bo");
        Devices.send(bo, me, "hello Asha", "O");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        final ListView list = home.findViewById(R.id.listview);
        // The count is taken before the sync so the wait ends once exactly one row has been added;
        // the list changes only after the started sync finishes, so waitFor keeps polling.
        final int before = list.getCount();
        Home.runStartedSync();
        Devices.waitFor(() -> list.getCount() == before + 1);
        View row = Home.row(list, 0);
        // The row is titled with Bo's number because this test stores no contact for Bo, and the
        // badge counts the one incoming message.
        assertEquals(Devices.imsNo(bo), Home.text(row, R.id.lineOne));
        assertEquals("hello Asha", Home.text(row, R.id.lineTwo));
        assertEquals("1", Home.text(row, R.id.lineTwoUnread));
    }

    @Test
    public void oneRowPerNumberPinnedFirstWithLastMessageUnreadCountTicksAndServiceAvatars() {
        DatabaseHelper db = Home.account();
        Home.caller(db, "#0202123456", "Bo", "IMS");
        // Cy's id is kept so the caller can be reloaded and pinned below.
        long cy = Home.caller(db, "#0303123456", "Cy", "IMS");
        // Four messages over three numbers: Bo's read outgoing one is 1 s old, Cy's two incoming
        // ones are 3 s and 2 s old, and the #INFO item is newest.
        Home.message(db, "#0202123456", "to Bo", "O", "R", new Date(System.currentTimeMillis() - 1000));
        Home.message(db, "#0303123456", "first", "I", "D", new Date(System.currentTimeMillis() - 3000));
        Home.message(db, "#0303123456", "second", "I", "D", new Date(System.currentTimeMillis() - 2000));
        Home.message(db, "#INFO", "news", "I", "R", new Date());
        CallerDetails pinned = db.getCaller(cy);
        // Pinning is a read, change and update of the stored caller.
        pinned.setIsPinned("Y");
        db.updatedCaller(pinned);

        ListView list = Robolectric.buildActivity(HomeActivity.class).setup().get().findViewById(R.id.listview);
        // One row per number gives 3 rows; Cy comes first because it is pinned, even though its
        // last message is the oldest, then Info (now) comes before Bo (1 s ago).
        assertEquals(3, list.getCount());
        View cyRow = Home.row(list, 0);
        assertEquals("Cy", Home.text(cyRow, R.id.lineOne));
        // Cy's row shows its later message and counts both incoming D-status messages as unread.
        assertEquals("second", Home.text(cyRow, R.id.lineTwo));
        assertEquals("2", Home.text(cyRow, R.id.lineTwoUnread));
        assertEquals(View.VISIBLE, cyRow.findViewById(R.id.pin).getVisibility());
        View infoRow = Home.row(list, 1);
        // #INFO has no stored caller yet is titled Info, its avatar is built from R.drawable.info,
        // and with status R it has no unread badge.
        assertEquals("Info", Home.text(infoRow, R.id.lineOne));
        assertEquals(View.GONE, infoRow.findViewById(R.id.unReadBackground).getVisibility());
        assertEquals(R.drawable.info, shadowOf(((MessageDetails) list.getItemAtPosition(1)).getCallerImage()).getCreatedFromResId());
        View boRow = Home.row(list, 2);
        assertEquals("to Bo", Home.text(boRow, R.id.lineTwo));
        // An outgoing message with status R shows the read tick.
        assertEquals(R.drawable.read, Home.icon(boRow, R.id.lineTwoStatus));
    }

    @Test
    public void expiredMessagesAreDeletedOnlyWhenAutoDeleteIsOn() {
        DatabaseHelper db = Home.account();
        // With auto delete off, the two-day-old news item, stored with 1 as its last argument,
        // survives the screen's start.
        db.insertPropertyConfig(Constant.AUTO_DELETE_NOTIFICATION, "false");
        Home.message(db, "#NEWS", "sale", "I", "D", new Date(System.currentTimeMillis() - 2 * DAY), 1);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(1, db.getMessageDetailsByNo("#NEWS").size());

        // Once the setting is on, the next start removes the news item but keeps the day-old alert
        // stored with 30.
        db.updatedPropertyValue(Constant.AUTO_DELETE_NOTIFICATION, "true");
        Home.message(db, "#ALERT", "storm", "I", "D", new Date(System.currentTimeMillis() - DAY), 30);
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(0, db.getMessageDetailsByNo("#NEWS").size());
        assertEquals(1, db.getMessageDetailsByNo("#ALERT").size());
    }

    @Test
    public void theTabAndFragmentListsRefreshOnTheProcessResponseBroadcast() {
        DatabaseHelper db = Home.account();
        HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        // The Messages tab's list lives in a child activity of the tab host, reached through its
        // LocalActivityManager.
        ListView tabList = tabs.getLocalActivityManager().getActivity("Messages").findViewById(R.id.listview);
        ListView fragmentList = Robolectric.buildActivity(MainActivity.class).setup().get().findViewById(R.id.listview);
        // This HomeActivity is built for its mediaPlayer, which is checked at the end.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        assertEquals(0, tabList.getCount() + fragmentList.getCount());
        Home.message(db, "#0202123456", "hi", "I", "D", new Date());
        // ShadowMediaPlayer has to know each data source a player uses; each tone is given a 10 ms
        // duration and no preparation delay.
        for (int tone : new int[]{R.raw.messagetone, R.raw.mp3}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.bralatix.app/" + tone), new ShadowMediaPlayer.MediaInfo(10, 0));
        }
        // One broadcast carries both a received and a sent result, so the lists refresh and the
        // tones are played.
        Intent response = new Intent("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
        response.putExtra("pullResponse", "#" + Constant.MESSAGE_RECEIVED);
        response.putExtra("pushResponse", "#" + Constant.MESSAGE_SENT);
        RuntimeEnvironment.getApplication().sendBroadcast(response);
        // Idling the main looper delivers the broadcast to the registered receivers before the
        // rows are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("hi", Home.text(Home.row(tabList, 0), R.id.lineTwo));
        assertEquals("hi", Home.text(Home.row(fragmentList, 0), R.id.lineTwo));
        // The sent tone's player is released once it has played.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The tab activity and HomeActivity each keep their player in a private field,
        // mediaPlayer, which is read by reflection; END means it was released.
        for (Object screen : new Object[]{tabs, home}) {
            assertEquals(ShadowMediaPlayer.State.END, shadowOf((MediaPlayer) ReflectionHelpers.getField(screen, "mediaPlayer")).getState());
        }
    }

    @Test
    public void theContactsTabListsContactsAndRefreshesOnRefreshContacts() {
        DatabaseHelper db = Home.account();
        Home.caller(db, "#0202123456", "Bo", "IMS");
        HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        // The Contacts tab is another child activity of the tab host.
        ListView list = tabs.getLocalActivityManager().getActivity("Contacts").findViewById(R.id.listview);
        assertEquals("Bo", Home.text(Home.row(list, 0), R.id.lineOne));
        // Cy is stored after the list was built, so it can appear only after the refresh
        // broadcast.
        Home.caller(db, "#0303123456", "Cy", "IMS");
        Intent refresh = new Intent("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
        refresh.putExtra("com.arloai.assistant.HomeTabActivity.REFRESH_CONTACTS", "REFRESH_CONTACTS");
        RuntimeEnvironment.getApplication().sendBroadcast(refresh);
        shadowOf(Looper.getMainLooper()).idle();
        // Cy follows Bo at index 1.
        assertEquals(2, list.getCount());
        assertEquals("Cy", Home.text(Home.row(list, 1), R.id.lineOne));
    }
}
