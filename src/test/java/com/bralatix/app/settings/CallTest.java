package com.bralatix.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.bralatix.app.home.Home;
import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.call.CallActivity;
import com.bralatix.app.call.VideoCallActivity;
import com.bralatix.app.contacts.SelectContactActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.HomeActivity;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import backend.BackendServer;

/**
 * Voice and video calls between the app and a second user of the backend replacement: the call
 * address question on the server's call port, the CALL and ENDCALL messages, and the audio, with
 * Robolectric's audio shadows as microphone and speaker.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Home.RealTabActivity.class, Home.RealTabHost.class, Home.RealTabSpec.class, Home.NoSdkSandbox.class})
public class CallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    private String me;
    private String boNo;
    private Context bo;
    /** What the speaker played. */
    private final ByteArrayOutputStream heard = new ByteArrayOutputStream();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (heard) {
            heard.write(data, 0, data.length);
        }
    };

    @Before
    public void setUp() throws Exception {
        server = Devices.startServer();
        new DatabaseHelper(app).insertPropertyConfig(Constant.CALL_PORT, String.valueOf(server.getCallPort()));
        me = Devices.registerApp(server, "9000000021", "Asha");
        bo = Devices.newDevice(server, "9000000022", "Bo");
        boNo = Devices.imsNo(bo);
        Peers.contact(app, boNo, "Bo");
        // The microphone says 0, 1, 2, ... at a speaking pace.
        final int[] spoken = {0};
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                for (int i = 0; i < size; i++) {
                    buffer[offset + i] = (byte) spoken[0]++;
                }
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                }
                return size;
            }
        });
        ShadowAudioTrack.addAudioDataListener(speaker);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(speaker);
        ShadowAudioRecord.clearSource();
        Util.CALL = false;
        Util.VIDEO_CALL = false;
        server.stop();
    }

    /** The command typed in the chat with Bo, then the item on the contacts tab and Bo picked. */
    private Intent callFromHomeMenu(String command, String title) throws Exception {
        MessageDetails chat = new MessageDetails();
        chat.setNo(boNo);
        chat.setCallerName("Bo");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, Util.viewMessages(app, chat, null)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) main.findViewById(R.id.messageEdit)).setText(command);
        main.findViewById(R.id.chatSendButton).performClick();
        HomeTabActivity home = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        home.getTabHost().setCurrentTab(1);
        ShadowActivity shadow = Shadow.extract(home);
        MenuItem item = Devices.item(shadow.getOptionsMenu(), title);
        assertTrue(item.isVisible());
        home.onOptionsItemSelected(item);
        SelectContactActivity select = Robolectric.buildActivity(SelectContactActivity.class, Devices.nextActivity(home)).setup().get();
        shadowOf((ListView) select.findViewById(R.id.listview)).performItemClick(0);
        return Devices.nextActivity(select);
    }

    @Test
    public void startCallShowsTheCallItemThatCallsAContactAndStreamsTheMicrophone() throws Exception {
        Intent intent = callFromHomeMenu("Start Call", "Call");
        assertEquals(CallActivity.class.getName(), intent.getComponent().getClassName());
        CallActivity call = Robolectric.buildActivity(CallActivity.class, intent).setup().get();
        // The address question answered, the CALL message to Bo gives this phone's address:
        // "CALL ip port localIp localPort", where Bo's phone connects.
        String[] address = Peers.sent(boNo, "CALL ").getMessage().split(" ");
        // The CALL message is stored just before the caller starts listening: Bo retries until it does.
        final Socket[] connected = new Socket[1];
        Devices.waitFor(() -> {
            try {
                connected[0] = new Socket(address[3], Integer.parseInt(address[4]));
                return true;
            } catch (ConnectException e) {
                return false;
            }
        });
        try (Socket answer = connected[0]) {
            final InputStream in = answer.getInputStream();
            Devices.waitFor(() -> in.available() >= 512);
            for (int i = 0; i < 512; i++) {
                assertEquals((byte) i, (byte) in.read());
            }
        }
        call.findViewById(R.id.endCall).performClick();
        assertTrue(call.isFinishing());
    }

    @Test
    public void anIncomingCallOpensFromTheHomeScreenReceiveConnectsAndEndCallEndsBothSides() throws Exception {
        HomeActivity main = Robolectric.buildActivity(HomeActivity.class).setup().get();
        try (ServerSocket caller = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            caller.setSoTimeout(20000);
            String address = "127.0.0.1 " + caller.getLocalPort();
            Devices.send(bo, me, "CALL " + address + " " + address, "M");
            Devices.sync(app);
            Intent ringing = Devices.nextActivity(main);
            assertEquals("incCall", ringing.getStringExtra("type"));
            assertEquals(boNo, ringing.getStringExtra("callerPhoneNo"));
            CallActivity call = Robolectric.buildActivity(CallActivity.class, ringing).setup().get();
            Button receive = call.findViewById(R.id.endCall);
            assertEquals("Receive", receive.getText().toString());
            receive.performClick();
            byte[] said = new byte[256];
            for (int i = 0; i < said.length; i++) {
                said[i] = (byte) i;
            }
            try (Socket peer = caller.accept()) {
                peer.getOutputStream().write(said);
                Devices.waitFor(() -> heard.size() >= said.length);
            }
            synchronized (heard) {
                assertEquals(new String(said, "ISO-8859-1"), new String(heard.toByteArray(), 0, said.length, "ISO-8859-1"));
            }
            // Bo hangs up: the call screen ends and tells Bo it ended.
            Devices.send(bo, me, "ENDCALL", "M");
            Devices.sync(app);
            Devices.waitFor(call::isFinishing);
            Peers.sent(boNo, "ENDCALL");
        }
    }

    @Test
    public void startVideoCallShowsTheVideoCallItemThatCallsAContactOnTheVideoCallScreen() throws Exception {
        Intent intent = callFromHomeMenu("Start Video Call", "Video Call");
        assertEquals(VideoCallActivity.class.getName(), intent.getComponent().getClassName());
        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, intent).setup().get();
        Peers.sent(boNo, "CALL ");
        call.findViewById(R.id.endCall).performClick();
        assertTrue(call.isFinishing());
        Peers.sent(boNo, "ENDCALL");
    }
}
