/*
 * Runs chat scenarios end to end against a local BackendServer, with the app under test
 * (Chat.app()) and a second simulated device `bo` both registered with it. Each test starts a
 * fresh server and `bo`, registers the app's own number, then drives screens through Robolectric
 * and moves messages with Devices.send and Devices.sync. Assertions read rows from each device's
 * database. Order matters throughout: a status changes on one side only after the other side has
 * synced and reported. body bypasses the screens and posts to the apps_info page to read the
 * stored form of a message the server holds.
 */
package com.bralatix.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.util.ConnectionUtil;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.SecurityUtil;
import com.bralatix.app.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * A new server for every test, stopped in stopServer so the next test can start its own.
     */
    private BackendServer server;
    /**
     * The peer device's context, registered with `server` by Devices.newDevice.
     */
    private Context bo;

    @Before
    public void startServer() throws Exception {
        // The server has to exist first, because newDevice registers the device with it.
        server = Devices.startServer();
        bo = Devices.newDevice(server, "9000000002", "Bo");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void aChatOpensFromTheHomeListAndItsMessagesAreReadThenReported() throws Exception {
        // registerApp returns the number other devices address the app by.
        String me = Devices.registerApp(server, "9000000001", "Asha");
        // Sent before MainActivity exists, so the message is already waiting on the server when
        // the home screen's setup starts its sync.
        Devices.send(bo, me, "hello Asha", "O");
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // Runs the services queued during setup; the wait that follows depends on them bringing
        // the message into the list.
        Chat.runServices();
        final ListView home = main.get().findViewById(R.id.listview);
        // The home list is expected to reach two entries. Which entry is bo's varies, so the next
        // line finds it.
        Devices.waitFor(() -> home.getCount() == 2);
        // Index 0 if the first entry's number is bo's, otherwise 1.
        int position = Devices.imsNo(bo).equals(((MessageDetails) home.getItemAtPosition(0)).getNo()) ? 0 : 1;
        // performItemClick needs a row view, so getView builds one for the chosen position.
        home.performItemClick(home.getAdapter().getView(position, null, home), position, position);
        // The click starts the chat as a new activity. Handing that intent back to the same
        // MainActivity through newIntent opens the chat in place, and idling the main looper runs
        // the work it posted.
        main.newIntent(shadowOf(main.get()).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idle();

        // A date header row comes before the message.
        assertEquals(Arrays.asList("Today", "hello Asha"), Chat.rows(main.get()));
        TextView title = main.get().getSupportActionBar().getCustomView().findViewById(R.id.lineOne);
        assertEquals(Devices.imsNo(bo), title.getText().toString());
        // Opening the chat leaves the row at X locally. It becomes R only after the app syncs, and
        // bo's copy becomes R only after bo's own sync collects the report.
        assertEquals("X", Chat.row(Chat.app(), "hello Asha").getStatus());
        Devices.sync(Chat.app());
        assertEquals("R", Chat.row(Chat.app(), "hello Asha").getStatus());
        Devices.sync(bo);
        assertEquals("R", Chat.row(bo, "hello Asha").getStatus());
    }

    @Test
    public void aTextToAContactGoesOutEncryptedAndItsReceiptsComeBack() throws Exception {
        String me = Devices.registerApp(server, "9000000001", "Asha");
        final String boNo = Devices.imsNo(bo);
        // Stored with no version, so opening the chat has to fetch the contact's details.
        Chat.contact(Chat.app(), boNo, "Bo", null);
        ActivityController<MainActivity> chat = Chat.open(boNo, "Bo");
        // The chat fetches the contact's key and version through apps_get_contact_dtls.
        Devices.waitFor(() -> Chat.db(Chat.app()).getCallerByPhoneNo(boNo).getPublicKey() != null);
        // 14 is the version the server reports for bo.
        assertEquals(14, Chat.db(Chat.app()).getCallerByPhoneNo(boNo).getAppVersionInt());

        // An empty box sends nothing.
        chat.get().findViewById(R.id.chatSendButton).performClick();
        // Both checks are needed: no row is stored, and no send service is queued.
        assertTrue(Chat.db(Chat.app()).getMessageDetailsByNo(boNo).isEmpty());
        assertNull(shadowOf(Chat.app()).peekNextStartedService());
        ((EditText) chat.get().findViewById(R.id.messageEdit)).setText("hi Bo");
        chat.get().findViewById(R.id.chatSendButton).performClick();
        // The row is stored as N at once, before any network work.
        assertEquals("N", Chat.row(Chat.app(), "hi Bo").getStatus());
        assertTrue(Chat.rows(chat.get()).contains("hi Bo"));
        // The send runs in a service that is started asynchronously, so it is waited for before it
        // is run.
        Devices.waitFor(() -> shadowOf(Chat.app()).peekNextStartedService() != null);
        Chat.runServices();
        shadowOf(Looper.getMainLooper()).idle();
        // Position 1 because position 0 is the date header.
        MessageDetails sent = (MessageDetails) Chat.list(chat.get()).getItemAtPosition(1);
        assertEquals("S", sent.getStatus());
        assertNotNull(sent.getServerMessageId());

        // Each status step needs the sync before it. bo's sync receives the message, then the
        // app's sync moves the row to D. After bo marks it read and syncs, the app's next sync
        // moves it to R.
        Devices.sync(bo);
        assertEquals(me, Chat.row(bo, "hi Bo").getFromNo());
        Devices.sync(Chat.app());
        assertEquals("D", Chat.row(Chat.app(), "hi Bo").getStatus());
        Chat.db(bo).updateMessageReadStatus(me);
        Devices.sync(bo);
        Devices.sync(Chat.app());
        assertEquals("R", Chat.row(Chat.app(), "hi Bo").getStatus());
    }

    @Test
    public void aToggleFromASenderNotInTheContactsIsStoredWithTheMessageAfterIt() throws Exception {
        String me = Devices.registerApp(server, "9000000001", "Asha");
        // The first message has type ON and the second the ordinary O; one sync of the app must
        // store both.
        Devices.send(bo, me, "On Disappearing messages", "ON");
        Devices.send(bo, me, "still there?", "O");
        Devices.sync(Chat.app());
        assertNotNull(Chat.row(Chat.app(), "On Disappearing messages"));
        assertNotNull(Chat.row(Chat.app(), "still there?"));
    }

    /** The body of the first message the server holds for the device, as its apps_info reply carries it. */
    private String body(Context device) {
        // The page name twice over is the key for both encrypted parameters.
        String page = Constant.APPS_INFO_PAGE + Constant.APPS_INFO_PAGE;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("u", SecurityUtil.nLabsEncrypt("2082-03-10 4:30:00", page, Util.VERSION_CODE_INT + page, true));
        // The device's KEY property is wrapped in tildes before encryption.
        params.put("i", SecurityUtil.nLabsEncrypt("~" + Chat.db(device).getPropertyValue(Constant.KEY) + "~", page, Util.VERSION_CODE_INT + page));
        String reply = ConnectionUtil.postData(device, Constant.APPS_INFO_PAGE, params);
        // The reply is tab-separated and its second field is tilde-separated; the body is that
        // field's second part. For "a\tb~BODY~c" the result is "BODY". A reply without those
        // separators throws ArrayIndexOutOfBoundsException.
        return reply.split("\t")[1].split("~")[1];
    }

    @Test
    public void bodiesArePublicKeyEncryptedForVersion14AndBase64ForOlderPeers() throws Exception {
        // Two more devices; only carol's contact rows are prepared.
        Context carol = Devices.newDevice(server, "9000000003", "Carol");
        Context dan = Devices.newDevice(server, "9000000004", "Dan");
        // Carol is at version 14 with no key yet: the send fetches it. Dan's version is older.
        Chat.contact(carol, Devices.imsNo(bo), "Bo", "14");
        // dan is stored at 13, below 14, so his message takes the older encoding.
        Chat.contact(carol, Devices.imsNo(dan), "Dan", "13");
        Devices.send(carol, Devices.imsNo(bo), "for Bo only", "O");
        Devices.send(carol, Devices.imsNo(dan), "for Dan", "O");

        // The first message the server holds for bo.
        String toBo = body(bo);
        // The V2ENC prefix marks the public-key form.
        assertTrue(toBo.startsWith("V2ENC"));
        assertEquals("for Bo only", SecurityUtil.decryptV1Enc(toBo, Chat.db(bo).getPropertyValue(Constant.PRIVATE_KEY)));
        // dan's private key yields INVALID_MESSAGE, so only the key the body was encrypted for can
        // read it.
        assertEquals(Constant.INVALID_MESSAGE, SecurityUtil.decryptV1Enc(toBo, Chat.db(dan).getPropertyValue(Constant.PRIVATE_KEY)));
        // dan's body needs no key; Base64 decoding alone gives the text.
        assertEquals("for Dan", SecurityUtil.base64decrypt(body(dan)));
    }
}
