/*
 * Drives the commands typed in the chat box through a running backend: the test registers the app,
 * adds a second device as a contact, opens the chat, and types each command with type(). "Start
 * Debug" makes a later sync log the APP_INFO RESPONSE exchange and "Stop Debug" ends that, checked
 * by logged() over Robolectric's captured log. "__CALL__" makes the app dial a local listener on
 * port 8443, and "__SEND__" text arrives on that socket as a UTF string. None of these commands
 * leaves text in the box or a stored message.
 */
package com.bralatix.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.util.Util;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import backend.BackendServer;

/**
 * The switches typed in the chat box ("Start Call" and "Start Video Call" are followed to the call
 * screens by settings.CallTest).
 */
@RunWith(RobolectricTestRunner.class)
public class SwitchTest {

    /**
     * Started inside the test method and stopped in stop(), so one backend serves the whole test.
     */
    private BackendServer server;

    @After
    public void stop() {
        // Util.DEBUG is a static field shared by every test in the process, so it is set back to
        // false whatever the test left.
        Util.DEBUG = false;
        server.stop();
    }

    /**
     * Sets the text and clicks send, so each command takes the same path a user's message would.
     */
    private static void type(MainActivity chat, String text) {
        ((EditText) chat.findViewById(R.id.messageEdit)).setText(text);
        chat.findViewById(R.id.chatSendButton).performClick();
    }

    /**
     * Matches on "tag: msg" as a prefix, so "CallClient: FROM SERVER: ready" matches an entry with
     * tag CallClient whose message starts with "FROM SERVER: ready".
     */
    private static boolean logged(String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if ((item.tag + ": " + item.msg).startsWith(text)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void debugSwitchesTheExchangeLogAndCallConnectsToTheServerHostOnItsPort() throws Exception {
        server = Devices.startServer();
        Devices.registerApp(server, "9000000001", "Asha");
        String boNo = Devices.imsNo(Devices.newDevice(server, "9000000002", "Bo"));
        Chat.contact(Chat.app(), boNo, "Bo", null);
        MainActivity chat = Chat.open(boNo, "Bo").get();

        type(chat, "Start Debug");
        Devices.sync(Chat.app());
        assertTrue(logged("APP_INFO RESPONSE"));
        type(chat, "Stop Debug");
        // Cleared after "Stop Debug" but before the sync, so the entry logged by the earlier sync
        // cannot satisfy the assertFalse below.
        ShadowLog.clear();
        Devices.sync(Chat.app());
        assertFalse(logged("APP_INFO RESPONSE"));

        // The configured server host (127.0.0.1 here) on the code's port, not the address it names.
        try (ServerSocket host = new ServerSocket(8443, 1, InetAddress.getByName("127.0.0.1"))) {
            // The 20 second timeout makes accept() fail the test instead of hanging if the app
            // never dials.
            host.setSoTimeout(20000);
            type(chat, "__CALL__");
            try (Socket call = host.accept()) {
                call.setSoTimeout(20000);
                // writeUTF sends a two-byte length and then the text; the app's log line below
                // shows it read the whole frame.
                new DataOutputStream(call.getOutputStream()).writeUTF("ready");
                // Waits until the app has read "ready" before sending, so the socket is in use on
                // both sides.
                Devices.waitFor(() -> logged("CallClient: FROM SERVER: ready"));
                type(chat, "__SEND__hello");
                // readUTF expects the same length-prefixed framing, so "hello" must arrive as one
                // frame.
                assertEquals("hello", new DataInputStream(call.getInputStream()).readUTF());
            }
        }
        assertEquals("", ((EditText) chat.findViewById(R.id.messageEdit)).getText().toString());
        assertTrue(Chat.db(Chat.app()).getMessageDetailsByNo(boNo).isEmpty());
    }
}
