/*
 * Covers the actions offered for a selected chat row: copy, share, reply, forward and delete.
 * register, which runs before each test, starts the server, creates bo and stores bo as a contact
 * with no version. send types text and presses the send button, then sent waits for the queued
 * send service and runs it. Chat.select picks a row, Chat.press presses an action by title, and
 * the text that arrives on the peer is compared with the prefix Chat.header builds.
 */
package com.bralatix.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.contacts.SelectContactActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class MessageActionsTest {

    private BackendServer server;
    private String me, boNo;
    private Context bo;

    @Before
    public void register() throws Exception {
        server = Devices.startServer();
        me = Devices.registerApp(server, "9000000001", "Asha");
        bo = Devices.newDevice(server, "9000000002", "Bo");
        boNo = Devices.imsNo(bo);
        Chat.contact(Chat.app(), boNo, "Bo", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private void send(MainActivity chat, String text) throws Exception {
        ((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
        chat.findViewById(R.id.chatSendButton).performClick();
        sent();
    }

    /** Waits for the send the chat started in the background, and runs it. */
    private void sent() throws Exception {
        // The send service is started asynchronously, so it is waited for before runServices runs
        // it.
        Devices.waitFor(() -> shadowOf(Chat.app()).peekNextStartedService() != null);
        Chat.runServices();
    }

    @Test
    public void replyCopyAndShareActOnTheSelectedMessage() throws Exception {
        Devices.send(bo, me, "lunch at noon?", "O");
        Devices.sync(Chat.app());
        MainActivity chat = Chat.open(boNo, "Bo").get();
        Chat.select(chat, "lunch at noon?");
        // With a row selected, the menu shows Reply and hides Attach.
        assertTrue(Devices.item(shadowOf(chat).getOptionsMenu(), "Reply").isVisible());
        assertFalse(Devices.item(shadowOf(chat).getOptionsMenu(), "Attach").isVisible());

        Chat.press(chat, "Copy");
        ClipboardManager clipboard = (ClipboardManager) Chat.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("lunch at noon?", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        Chat.select(chat, "lunch at noon?");
        Chat.press(chat, "Share");
        Intent share = shadowOf(chat).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        // Share wraps a send intent in a chooser; the inner intent carries the text with " #IMS"
        // appended.
        assertEquals("lunch at noon? #IMS", share.getStringExtra(Intent.EXTRA_TEXT));

        Chat.select(chat, "lunch at noon?");
        Chat.press(chat, "Reply");
        // Closing the reply panel hides it; the next Reply shows it again with the quoted text.
        chat.findViewById(R.id.replyCloseBtn).performClick();
        assertEquals(View.GONE, chat.findViewById(R.id.repliedPanel).getVisibility());
        Chat.select(chat, "lunch at noon?");
        Chat.press(chat, "Reply");
        assertEquals(View.VISIBLE, chat.findViewById(R.id.repliedPanel).getVisibility());
        assertEquals("lunch at noon?", ((TextView) chat.findViewById(R.id.replyTxtMessage)).getText().toString());
        send(chat, "yes");
        assertTrue(Chat.rows(chat).contains("yes"));
        Devices.sync(bo);
        String quoted = Chat.row(bo, "lunch at noon?").getServerMessageId();
        // bo gets the reply text after a REPLIED header built from the chat number, the quoted
        // text, "N" and the quoted row's server id.
        assertEquals(Chat.header(Constant.REPLIED, boNo, "lunch at noon?", "N", quoted) + "yes", Chat.row(bo, "yes").getMessage());
    }

    @Test
    public void forwardSendsTheMessageToTheChosenContactAsForwarded() throws Exception {
        // A third device, stored on the app as a contact with no version.
        Context carol = Devices.newDevice(server, "9000000003", "Carol");
        Chat.contact(Chat.app(), Devices.imsNo(carol), "Carol", null);
        Devices.send(bo, me, "party at 8", "O");
        Devices.sync(Chat.app());
        ActivityController<MainActivity> chat = Chat.open(boNo, "Bo");
        Chat.select(chat.get(), "party at 8");
        Chat.press(chat.get(), "Forward");

        Intent pick = shadowOf(chat.get()).getNextStartedActivity();
        // Forward opens the contact picker with TYPE set to FORWARD.
        assertEquals(Constant.FORWARD, pick.getStringExtra(Constant.TYPE));
        SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class, pick).setup().get();
        ListView contacts = select.findViewById(R.id.listview);
        // Clicks every entry named Carol.
        for (int i = 0; i < contacts.getCount(); i++) {
            if ("Carol".equals(((CallerDetails) contacts.getItemAtPosition(i)).getCallerName())) {
                contacts.performItemClick(contacts.getAdapter().getView(i, null, contacts), i, i);
            }
        }
        // Confirms the picker's dialog. The picker's next activity is then fed back into the same
        // chat controller, and idling the looper lets it send.
        Devices.pressOk();
        chat.newIntent(Devices.nextActivity(select));
        shadowOf(Looper.getMainLooper()).idle();
        sent();
        Devices.sync(carol);
        // carol receives the text after the FORWARDED header.
        assertEquals(Chat.header(Constant.FORWARDED) + "party at 8", Chat.row(carol, "party at 8").getMessage());

        // After the forward the chat shows the conversation with carol, so the next send goes to
        // her and arrives from the app's own number.
        assertTrue(Chat.rows(chat.get()).contains("party at 8"));
        send(chat.get(), "see you");
        Devices.sync(carol);
        assertEquals(Devices.imsNo(Chat.app()), Chat.row(carol, "see you").getFromNo());
    }

    @Test
    public void deletingAnOwnSentMessageDeletesItForThePeerAndAReceivedOneOnlyHere() throws Exception {
        Devices.send(bo, me, "keep this?", "O");
        Devices.sync(Chat.app());
        MainActivity chat = Chat.open(boNo, "Bo").get();
        // Waits until the chat has fetched bo's version, 14, before sending.
        Devices.waitFor(() -> Chat.db(Chat.app()).getCallerByPhoneNo(boNo).getAppVersionInt() == 14);
        send(chat, "oops");
        long mine = Chat.row(Chat.app(), "oops").getMessageId();
        Devices.sync(bo);
        // Message ids are local to each device, so bo's row has its own id.
        long theirs = Chat.row(bo, "oops").getMessageId();

        Chat.select(chat, "oops");
        Chat.press(chat, "Delete");
        // Deleting an own sent message replaces its stored text with MESSAGE_DELETED_BY_ME, and
        // the row shows the emoji for 0x1F6AB before "You deleted this message".
        assertEquals(Constant.MESSAGE_DELETED_BY_ME, Chat.text(Chat.app(), mine));
        assertTrue(Chat.rows(chat).contains(Util.getEmijoByUnicode(0x1F6AB) + " You deleted this message"));
        // The delete is sent to bo, whose next sync rewrites his copy in the same way.
        sent();
        Devices.sync(bo);
        assertEquals(Constant.MESSAGE_DELETED_BY_ME, Chat.text(bo, theirs));

        Chat.select(chat, "keep this?");
        Chat.press(chat, "Delete");
        // A received message is removed from the app's database and list.
        assertNull(Chat.row(Chat.app(), "keep this?"));
        assertFalse(Chat.rows(chat).contains("keep this?"));
        // Waits 300 ms so a late send would have been queued, then checks that none was.
        Thread.sleep(300);
        assertNull(shadowOf(Chat.app()).peekNextStartedService());
    }
}
