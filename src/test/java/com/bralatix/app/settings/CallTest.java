package com.bralatix.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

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
    /** The speakers and microphones the calls used. */
    private final Set<AudioTrack> tracks = new HashSet<>();
    private final Set<AudioRecord> mics = new HashSet<>();
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (heard) {
            heard.write(data, 0, data.length);
            tracks.add(track);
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
        ShadowAudioRecord.AudioRecordSource mic = new ShadowAudioRecord.AudioRecordSource() {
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
        };
        ShadowAudioRecord.setSourceProvider(record -> {
            synchronized (heard) {
                mics.add(record);
            }
            return mic;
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

    /**
     * Both ways on a call's socket: the peer gets the microphone's count, whose first byte is
     * returned, and the speaker plays what the peer says.
     */
    private int talk(Socket peer) throws Exception {
        final InputStream in = peer.getInputStream();
        Devices.waitFor(() -> in.available() >= 512);
        int first = in.read();
        for (int i = 1; i < 512; i++) {
            assertEquals((byte) (first + i), (byte) in.read());
        }
        synchronized (heard) {
            heard.reset();
        }
        byte[] said = new byte[256];
        for (int i = 0; i < said.length; i++) {
            said[i] = (byte) i;
        }
        peer.getOutputStream().write(said);
        Devices.waitFor(() -> heard.size() >= said.length);
        synchronized (heard) {
            assertEquals(new String(said, "ISO-8859-1"), new String(heard.toByteArray(), 0, said.length, "ISO-8859-1"));
        }
        return first;
    }

    /** Whether every speaker and microphone the calls used is released. */
    private boolean released() {
        synchronized (heard) {
            return !tracks.isEmpty() && !mics.isEmpty()
                    && tracks.stream().allMatch(t -> t.getState() == AudioTrack.STATE_UNINITIALIZED)
                    && mics.stream().allMatch(m -> m.getState() == AudioRecord.STATE_UNINITIALIZED);
        }
    }

    /** Bo listens on a port of its own and sends CALLBACK with it; returns the socket the app dials. */
    private Socket callBack() throws Exception {
        try (ServerSocket back = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            back.setSoTimeout(20000);
            Devices.send(bo, me, "CALLBACK 127.0.0.1 " + back.getLocalPort(), "M");
            Devices.sync(app);
            shadowOf(Looper.getMainLooper()).idle();
            return back.accept();
        }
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
            assertEquals(0, talk(answer));
            // Bo calls back from another address: the app dials it and the call goes on there.
            try (Socket again = callBack()) {
                talk(again);
                // Bo's side of the stream ends: the call's speaker and microphone are released.
                again.shutdownOutput();
                Devices.waitFor(this::released);
            }
        }
        call.findViewById(R.id.endCall).performClick();
        assertTrue(call.isFinishing());
        // With no call host to ask, a call ends at once.
        new DatabaseHelper(app).updatedPropertyValue(Constant.HOST_NAME, "127.0.0.1:1");
        for (Class<? extends Activity> screen : Arrays.asList(CallActivity.class, VideoCallActivity.class)) {
            Activity lost = Robolectric.buildActivity(screen, new Intent(intent).setClass(app, screen)).setup().get();
            Devices.waitFor(lost::isFinishing);
        }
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
            try (Socket peer = caller.accept()) {
                talk(peer);
            }
            // Bo hangs up: the call screen ends and tells Bo it ended.
            Devices.send(bo, me, "ENDCALL", "M");
            Devices.sync(app);
            Devices.waitFor(call::isFinishing);
            Peers.sent(boNo, "ENDCALL");
            // Called again from there, where nobody listens now: Receive gives up and the screen closes.
            caller.close();
            for (Class<? extends Activity> screen : Arrays.asList(CallActivity.class, VideoCallActivity.class)) {
                Activity again = Robolectric.buildActivity(screen, new Intent(ringing).setClass(app, screen)).setup().get();
                again.findViewById(R.id.endCall).performClick();
                Devices.waitFor(again::isFinishing);
            }
        }
    }

    @Test
    public void startVideoCallShowsTheVideoCallItemThatCallsAContactOnTheVideoCallScreen() throws Exception {
        Intent intent = callFromHomeMenu("Start Video Call", "Video Call");
        assertEquals(VideoCallActivity.class.getName(), intent.getComponent().getClassName());
        VideoCallActivity call = Robolectric.buildActivity(VideoCallActivity.class, intent).setup().get();
        Peers.sent(boNo, "CALL ");
        // Bo calls back while the app waits for it: the app dials Bo instead.
        Devices.waitFor(() -> "Calling....".equals(((TextView) call.findViewById(R.id.callDuration)).getText().toString()));
        try (Socket peer = callBack()) {
            talk(peer);
        }
        assertFalse(call.isFinishing());
        call.findViewById(R.id.endCall).performClick();
        assertTrue(call.isFinishing());
        Peers.sent(boNo, "ENDCALL");
        Devices.waitFor(this::released);
    }
}
