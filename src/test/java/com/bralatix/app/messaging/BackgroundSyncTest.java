/*
 * Exercises the background sync end to end against a local backend server: the repeating alarm,
 * the SyncService runs for auto sync, restore and sync all, the notifications they post and the
 * broadcasts they send. Each test starts from this app registered as Asha and a second device as
 * Bo. Services the app starts do not run on their own under Robolectric, so Chat.runServices
 * drains and runs them. The main looper is idled to deliver the broadcasts.
 */
package com.bralatix.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.receiver.SyncRequestReceiver;
import com.bralatix.app.service.SyncService;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class BackgroundSyncTest {

    private BackendServer server;
    /**
     * The value registerApp returned for this app, used as the recipient when Bo sends.
     */
    private String me;
    /**
     * The peer device's context, used to send and sync as Bo.
     */
    private Context bo;

    @Before
    public void register() throws Exception {
        server = Devices.startServer();
        me = Devices.registerApp(server, "9000000001", "Asha");
        bo = Devices.newDevice(server, "9000000002", "Bo");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * All notifications posted so far, read from the shadow NotificationManager.
     */
    private List<Notification> notifications() {
        return shadowOf((NotificationManager) Chat.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void theAlarmSyncNotifiesWhileTheUserIsAwayAndTheTapOpensWelcome() throws Exception {
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        // Starting the sync schedules the alarm read below, and pausing and stopping the screen
        // puts the app in the background before anything arrives.
        SyncRequestReceiver.startService(home.get());
        home.pause().stop();
        // Drains the services started so far, so the message sent next is picked up by the alarm's
        // sync.
        Chat.runServices();
        Devices.send(bo, me, "hello Asha", "O");

        // The next alarm must repeat at the background interval; firing its PendingIntent and
        // idling the looper queues the sync, which runServices then runs.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) Chat.app().getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertEquals(Constant.BACKGROUND_SYNC_INTERVAL, alarm.getIntervalMs());
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        Chat.runServices();

        Notification notification = null;
        // Scans every notification for the one whose text is the message; if several match, the
        // last one wins.
        for (Notification posted : notifications()) {
            if ("hello Asha".contentEquals(posted.extras.getCharSequence(Notification.EXTRA_TEXT))) {
                notification = posted;
            }
        }
        // The tap's PendingIntent can hold a stack of intents, and the last of them must open
        // WelcomeActivity.
        Intent[] tap = shadowOf(notification.contentIntent).getSavedIntents();
        assertEquals(WelcomeActivity.class.getName(), tap[tap.length - 1].getComponent().getClassName());
    }

    @Test
    public void whileTheChatIsOpenTheBroadcastShowsTheMessageAndNothingIsNotified() throws Exception {
        // Opening the chat runs the home screen's sync first, so the count taken next leaves out
        // anything that sync posted.
        ActivityController<MainActivity> chat = Chat.open(Devices.imsNo(bo), "Bo");
        int before = notifications().size();
        Devices.send(bo, me, "are you there", "O");
        // An empty intent to SyncRequestReceiver starts a sync, as the alarm would.
        new SyncRequestReceiver().onReceive(Chat.app(), new Intent());
        Chat.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(Chat.rows(chat.get()).contains("are you there"));
        // With the chat open, the message reaches the screen by broadcast and no notification is
        // added.
        assertEquals(before, notifications().size());
        // Every broadcast carrying a pull response is limited to this app's package.
        for (Intent sent : shadowOf(Chat.app()).getBroadcastIntents()) {
            if (sent.getStringExtra(SyncService.PULL_RESPONSE_STRING) != null) {
                assertEquals(Chat.app().getPackageName(), sent.getPackage());
            }
        }
    }

    @Test
    public void aNewsItemIsNotifiedWhenNoPersonalMessageIsUnread() throws Exception {
        // Marks the #IMS messages read so that no personal message is unread when the news item is
        // checked.
        Chat.db(Chat.app()).updateMessageReadStatus("#IMS");
        // The news item is stored as type N with status D.
        MessageDetails news = new MessageDetails();
        news.setNo("#NEWS");
        news.setFromNo("#NEWS");
        news.setToNo(me);
        news.setMessage("rain today");
        news.setMessageType("N");
        news.setStatus("D");
        news.setMessageCreatedOn(new Date());
        Chat.db(Chat.app()).createMessage(news);
        // Asha's message to Bo comes back as delivered: that sync notifies.
        Devices.send(Chat.app(), Devices.imsNo(bo), "hi Bo", "O");
        // Bo's sync returns the delivery status that this app's next sync picks up.
        Devices.sync(bo);
        // With the user marked inactive, the AUTO_SYNC_DATA run is handled directly and must post
        // notification 204.
        Util.IS_USER_ACTIVE = false;
        Robolectric.buildIntentService(SyncService.class, new Intent().putExtra(SyncService.REQUEST_STRING, "AUTO_SYNC_DATA")).create().handleIntent();
        assertNotNull(shadowOf((NotificationManager) Chat.app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(204));
    }

    @Test
    public void aRestoreThatCannotReachTheServerKeepsTheContacts() throws Exception {
        Chat.contact(Chat.app(), Devices.imsNo(bo), "Bo", null);
        // With the server stopped, the restore cannot reach it, and the contact stored just before
        // must still be there.
        server.stop();
        Robolectric.buildIntentService(SyncService.class, new Intent().putExtra(SyncService.REQUEST_STRING, "PULL_PERSONAL_DATA")).create().handleIntent();
        assertNotNull(Chat.db(Chat.app()).getCallerByPhoneNo(Devices.imsNo(bo)));
    }

    @Test
    public void syncAllPushesNewContactsAndAsksTheListsToRefresh() throws Exception {
        // Collects the REFRESH_CONTACTS extra of each PROCESS_RESPONSE broadcast; a broadcast
        // without it adds null.
        final List<String> refresh = new ArrayList<String>();
        Chat.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refresh.add(intent.getStringExtra("com.arloai.assistant.HomeTabActivity.REFRESH_CONTACTS"));
            }
        }, new IntentFilter("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE"));
        // Drains the services queued during setup, so the second drain starts from an empty queue
        // and runs what syncAll started.
        Chat.runServices();
        // The contact is stored with sync action A, so its isSync turning Y shows that syncAll
        // pushed it.
        Chat.contact(Chat.app(), Devices.imsNo(bo), "Bo", null);
        Util.syncAll(Chat.app());
        Chat.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Y", Chat.db(Chat.app()).getCallerByPhoneNo(Devices.imsNo(bo)).getIsSync());
        assertTrue(refresh.contains("REFRESH_CONTACTS"));
    }
}
