/*
 * Checks that a theme, content protection and disappearing messages travel between the app and a
 * second device on the backend. register() starts the server, registers the app, creates the peer
 * device and adds each as the other's contact. Sends go through the services the app starts:
 * send() and the tests wait for a started service and then run it with Chat.runServices, and
 * Devices.sync delivers to the other device. Results are read from each side's database, with
 * theme() reading the stored theme property.
 */
package com.bralatix.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ListView;

import com.bralatix.app.ButtonDetails;
import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.contacts.ContactsActivity;
import com.bralatix.app.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ThemeTest {

    /**
     * Started in register() and stopped in stopServer(), so each test gets its own backend.
     */
    private BackendServer server;
    /**
     * me is the app's registered number; boNo is the peer's number as read from its device.
     */
    private String me, boNo;
    private Context bo;

    @Before
    public void register() throws Exception {
        server = Devices.startServer();
        me = Devices.registerApp(server, "9000000051", "Asha");
        bo = Devices.newDevice(server, "9000000052", "Bo");
        boNo = Devices.imsNo(bo);
        Chat.contact(Chat.app(), boNo, "Bo", null);
        // The peer's contact for the app is given "14", the version the first test waits to see on
        // the app's record of the peer.
        Chat.contact(bo, me, "Asha", "14");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static void send(MainActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
        chat.findViewById(R.id.chatSendButton).performClick();
        // Sending only starts a service; waiting for it and then running it makes the message
        // processed before any assertion reads the database.
        Devices.waitFor(() -> shadowOf(Chat.app()).peekNextStartedService() != null);
        Chat.runServices();
    }

    private static String theme() {
        return Chat.db(Chat.app()).getPropertyValue(Constant.THEME_KEY);
    }

    @Test
    public void aThemeAndDisappearingMessagesChosenInTheChatReachThePeer() throws Exception {
        MainActivity chat = Chat.open(boNo, "Bo").get();
        // The test waits until the app's record of the peer reads version 14 before choosing a
        // theme.
        Devices.waitFor(() -> Chat.db(Chat.app()).getCallerByPhoneNo(boNo).getAppVersionInt() == 14);
        // Picks Theme, then Texture, through the options menu, as a user would.
        chat.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                Devices.item(Devices.item(shadowOf(chat).getOptionsMenu(), "Theme").getSubMenu(), "Texture"));
        // The theme is stored as the drawable's resource id written in decimal.
        assertEquals(R.drawable.aaathemetwo + "", theme());
        // Confirms the dialog; the notice to the peer is then sent by a service, which the next
        // two lines wait for and run.
        Devices.pressOk();
        Devices.waitFor(() -> shadowOf(Chat.app()).peekNextStartedService() != null);
        Chat.runServices();
        Devices.sync(bo);
        // The peer stores the notice with message type "N".
        assertEquals("N", Chat.row(bo, "changed theme to Texture").getMessageType());

        // Tapping the action bar title starts the contact screen, which is built from the next
        // started activity.
        chat.getSupportActionBar().getCustomView().findViewById(R.id.lineOne).performClick();
        ContactsActivity contact = Robolectric.buildActivity(ContactsActivity.class, shadowOf(chat).getNextStartedActivity()).setup().get();
        ListView rows = contact.findViewById(R.id.listview);
        // Scans the rows for the one labeled "Disappearing messages : Off" and clicks it with a
        // view from the adapter.
        for (int i = 0; i < rows.getCount(); i++) {
            if ("Disappearing messages : Off".equals(((ButtonDetails) rows.getItemAtPosition(i)).getLabel())) {
                rows.performItemClick(rows.getAdapter().getView(i, null, rows), i, i);
            }
        }
        Devices.pressOk();
        CallerDetails caller = Chat.db(Chat.app()).getCallerByPhoneNo(boNo);
        assertEquals("Y", caller.getDisappearing());
        // The duration is stored as the string "10000003", the number the later tests see as a
        // message's expire duration.
        assertEquals("10000003", caller.getDisappearingDur());
        Chat.runServices();
        Devices.sync(bo);
        assertEquals("Y", Chat.db(bo).getCallerByPhoneNo(me).getDisappearing());
    }

    @Test
    public void thePeersNoticesSetThemeContentProtectionAndDisappearingHereAndOffClearsThem() throws Exception {
        Chat.open(boNo, "Bo");
        // Opens the chat and waits until the app holds the peer's public key before the peer sends
        // its notices.
        Devices.waitFor(() -> Chat.db(Chat.app()).getCallerByPhoneNo(boNo).getPublicKey() != null);
        Devices.send(bo, me, "On Content protection", "ON");
        Devices.send(bo, me, "On Disappearing messages", "ON");
        Devices.send(bo, me, "changed theme to Tree", "ON");
        Devices.sync(Chat.app());
        // Reopened after the sync, so the new chat screen reads the notices the peer sent.
        ActivityController<MainActivity> opened = Chat.open(boNo, "Bo");
        MainActivity chat = opened.get();
        // "Tree" is stored as the resource id of aaathemethree.
        assertEquals(R.drawable.aaathemethree + "", theme());
        // Masking with FLAG_SECURE compares only that bit of the window flags.
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, chat.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        // Switching apps and back keeps the chat protected.
        opened.pause().resume();
        assertEquals(WindowManager.LayoutParams.FLAG_SECURE, chat.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE);
        send(chat, "psst");
        MessageDetails sent = Chat.row(Chat.app(), "psst");
        // With disappearing messages on, a sent message is stored with priority 1 and expire
        // duration 10000003, and the peer gets the same duration.
        assertEquals(1, sent.getMessagePriority());
        assertEquals(10000003, sent.getExpireDuration());
        Devices.sync(bo);
        assertEquals(10000003, Chat.row(bo, "psst").getExpireDuration());

        Devices.send(bo, me, "Off Content protection", "ON");
        Devices.send(bo, me, "Off Disappearing messages", "ON");
        Devices.sync(Chat.app());
        // Idling the main looper lets the open chat handle the "Off" notices before the next
        // message is sent.
        shadowOf(Looper.getMainLooper()).idle();
        send(chat, "plain");
        sent = Chat.row(Chat.app(), "plain");
        // With both settings off, priority and expire duration drop back to 0.
        assertEquals(0, sent.getMessagePriority());
        assertEquals(0, sent.getExpireDuration());
    }

    @Test
    public void aDisappearingMessageGoesOnceOlderThanItsThreeDays() throws Exception {
        // Two messages with the disappearing duration, 4 and 2 days old; the 24L keeps the
        // millisecond arithmetic in long, e.g. 4 days gives 345,600,000 ms.
        for (int days : new int[]{4, 2}) {
            MessageDetails message = new MessageDetails();
            message.setNo(boNo);
            message.setFromNo(boNo);
            message.setToNo(me);
            message.setMessage(days + " days old");
            message.setMessageType("I");
            message.setStatus("D");
            message.setExpireDuration(10000003);
            message.setMessageCreatedOn(new Date(System.currentTimeMillis() - days * 24L * 60 * 60 * 1000));
            Chat.db(Chat.app()).createMessage(message);
        }
        // Opening the chat and listing its rows removes the 4 day old message and keeps the 2 day
        // old one.
        Chat.rows(Chat.open(boNo, "Bo").get());
        assertNull(Chat.row(Chat.app(), "4 days old"));
        assertNotNull(Chat.row(Chat.app(), "2 days old"));
    }
}
