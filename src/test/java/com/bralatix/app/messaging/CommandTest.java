/*
 * Checks the commands devices send each other inside message bodies: a resend after a body cannot
 * be decrypted, a group key request, and the server's update notice. register() is called inside
 * each test rather than as a @Before method, because one test must set a system property before
 * registration runs. pair and key produce fresh RSA keys as single-line Base64 strings, the form
 * stored in caller rows. Each test alternates Devices.sync between the app and bo, and the number
 * and order of those syncs is what moves a command from one side to the other.
 */
package com.bralatix.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.util.Base64;
import android.widget.EditText;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.GroupDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.HomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.ContactUtil;
import com.bralatix.app.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.KeyPair;
import java.security.KeyPairGenerator;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class CommandTest {

    private BackendServer server;
    /**
     * Both are set by register.
     */
    private String me, boNo;
    private Context bo;

    /**
     * Starts the server, registers the app and bo, and stores the app's number on bo as a contact
     * at version 14.
     */
    private void register() throws Exception {
        server = Devices.startServer();
        me = Devices.registerApp(server, "9000000061", "Asha");
        bo = Devices.newDevice(server, "9000000062", "Bo");
        boNo = Devices.imsNo(bo);
        Chat.contact(bo, me, "Asha", "14");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * A fresh key pair on every call, so its keys belong to no device.
     */
    private static KeyPair pair() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    /**
     * NO_WRAP keeps the string on one line, so it can be compared with the keys the devices store.
     */
    private static String key(java.security.Key key) {
        return Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP);
    }

    @Test
    public void aTextThePeerCannotDecryptIsAskedForAgainAndResentInAnUpdate() throws Exception {
        register();
        // Stored with no version, so the chat fetches bo's key when it opens.
        Chat.contact(Chat.app(), boNo, "Bo", null);
        MainActivity chat = Chat.open(boNo, "Bo").get();
        // The fetched key arrives first, so the replacement below is not written over by it.
        Devices.waitFor(() -> Chat.db(Chat.app()).getCallerByPhoneNo(boNo).getPublicKey() != null);
        // Asha holds a key of Bo's that he no longer has.
        CallerDetails stale = Chat.db(Chat.app()).getCallerByPhoneNo(boNo);
        // A public key whose private half bo does not hold, so bo cannot decrypt what is sent with
        // it.
        stale.setPublicKey(key(pair().getPublic()));
        Chat.db(Chat.app()).updatedCaller(stale);
        ((EditText) chat.findViewById(R.id.messageEdit)).setText("meet at 6");
        chat.findViewById(R.id.chatSendButton).performClick();
        Devices.waitFor(() -> shadowOf(Chat.app()).peekNextStartedService() != null);
        Chat.runServices();
        // The server id stays the same through the resend, and bo's row is looked up by it.
        String serverId = Chat.row(Chat.app(), "meet at 6").getServerMessageId();

        Devices.sync(bo);
        // bo's first sync stores the unreadable body as INVALID_MESSAGE.
        assertEquals(Constant.INVALID_MESSAGE, Chat.db(bo).getMessageDetailsByServerId(serverId).getMessage());
        Devices.sync(bo);
        // getNextStartedService removes each entry it returns, so the empty loop empties the queue
        // before the app syncs.
        while (shadowOf(Chat.app()).getNextStartedService() != null) {
            // Bo's own send request: his sync above has sent the RESEND.
        }
        // The app's sync receives the resend request and queues a new send, runServices sends it,
        // and bo's sync replaces the body of the row with the same server id.
        Devices.sync(Chat.app());
        Chat.runServices();
        Devices.sync(bo);
        assertEquals("meet at 6", Chat.db(bo).getMessageDetailsByServerId(serverId).getMessage());
    }

    @Test
    public void aMemberWithoutTheGroupKeyAsksForItAndThenReadsTheWaitingMessage() throws Exception {
        register();
        // Version 14 given directly, so nothing needs fetching.
        Chat.contact(Chat.app(), boNo, "Bo", "14");
        KeyPair pair = pair();
        // Bo's group, stored as CreateGroupActivity stores it; Asha is added and synced as the member screen does.
        Devices.use(bo);
        // Drops the first five characters of createGroup's reply, which leaves the group number.
        String groupNo = Util.createGroup(bo, boNo + "-1", "Team!", "A", "", "Friend", key(pair.getPublic())).substring(5);
        DatabaseHelper boDb = Chat.db(bo);
        CallerDetails group = Chat.contact(bo, groupNo, "Team!", "14");
        // The group row on bo holds both halves of the pair; the app is expected to receive only
        // the public half.
        group.setCallerType(Constant.IMS_GROUP);
        group.setPublicKey(key(pair.getPublic()));
        group.setPrivateKey(key(pair.getPrivate()));
        boDb.updatedCaller(group);
        GroupDetails member = new GroupDetails();
        member.setGroupId(groupNo);
        member.setGroupCallerId(me);
        member.setStatus("A");
        member.setIsAdmin("N");
        // The app is an active member and not an admin.
        boDb.createGroupDetails(member);
        // Pushes the membership, so the app's next sync receives the group.
        ContactUtil.syncContacts(bo, boDb);
        Devices.sync(Chat.app());
        assertEquals("Team!", Chat.db(Chat.app()).getCallerByPhoneNo(groupNo).getCallerName());
        assertNull(Chat.db(Chat.app()).getCallerByPhoneNo(groupNo).getPrivateKey());
        // Carol, no member, asks Bo for the key and gets nothing.
        Context carol = Devices.newDevice(server, "9000000063", "Carol");
        Chat.contact(bo, Devices.imsNo(carol), "Carol", "14");
        // The command is COMMAND, the command name, "##@@" and the group number, sent with type M.
        Devices.send(carol, boNo, Constant.COMMAND + "SEND_GR_KEY##@@" + groupNo, "M");
        Devices.sync(bo);
        // No message on bo carries the private key, so the request from a non-member was not
        // answered.
        assertNull(Chat.row(bo, key(pair.getPrivate())));

        // Sent before the app holds the group key, so the app stores it marked with
        // INVALID_MESSAGE.
        Devices.send(bo, groupNo, "hello team", "O");
        Devices.sync(Chat.app());
        assertTrue(Chat.db(Chat.app()).getMessageDetailsByNo(groupNo).get(0).getMessage().startsWith(Constant.INVALID_MESSAGE));
        // The request for the key and its answer need these four syncs in this order. The last one
        // stores the private key on the app and rewrites the waiting row as plain text.
        Devices.sync(Chat.app());
        Devices.sync(bo);
        Devices.sync(bo);
        Devices.sync(Chat.app());
        assertEquals(key(pair.getPrivate()), Chat.db(Chat.app()).getCallerByPhoneNo(groupNo).getPrivateKey());
        assertEquals("hello team", Chat.db(Chat.app()).getMessageDetailsByNo(groupNo).get(0).getMessage());
    }

    @Test
    public void theServersUpdateNoticeSetsTheUpdateFlagAndIsNotStored() throws Exception {
        // A latest version above the app's, in effect only while register runs; finally clears it
        // even if registration fails, so other tests do not see it.
        System.setProperty("backend.latestVersion", "15");
        try {
            register();
        } finally {
            System.clearProperty("backend.latestVersion");
        }
        // The home screen that registration hands on to seeds the flag NO; its sync brings the notice.
        Robolectric.buildActivity(HomeActivity.class).setup();
        assertEquals(Constant.NO, Chat.db(Chat.app()).getPropertyValue(Constant.IS_UPDATE_AVAILABLE));
        // Runs the sync the home screen started, which brings the notice.
        Chat.runServices();
        assertEquals(Constant.YES, Chat.db(Chat.app()).getPropertyValue(Constant.IS_UPDATE_AVAILABLE));
        // The notice is consumed: nothing is stored under the system number.
        assertTrue(Chat.db(Chat.app()).getMessageDetailsByNo("#IMS_SYSTEM").isEmpty());
    }
}
