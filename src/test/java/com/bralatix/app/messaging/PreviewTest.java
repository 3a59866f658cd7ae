/*
 * Opens the viewer screens that tapping a chat row starts, and checks what each shows. tap opens
 * the chat with bo, clicks the lowest row's view that is shown, and returns the activity it
 * started; the test then builds that intent into the viewer with Robolectric. tapMedia writes a
 * single downloaded-media row straight into the app's database, while LIVE# and APP# rows come
 * from bo through the server. `page` points at the test server's port, so the web views load a
 * reachable URL.
 */
package com.bralatix.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.contacts.ContactsActivity;
import com.bralatix.app.util.Util;
import com.bralatix.app.viewer.PreviewAppMessages;
import com.bralatix.app.viewer.PreviewLiveMessages;
import com.bralatix.app.viewer.PreviewMediaMessages;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import backend.BackendServer;

/** The viewers a tap on a media, LIVE# or APP# row of the chat opens. */
@RunWith(RobolectricTestRunner.class)
public class PreviewTest {

    private BackendServer server;
    private Context bo;
    private String me, boNo, page;
    /**
     * Set by tap and used afterwards to reach the chat's list and menu.
     */
    private MainActivity chat;

    @Before
    public void register() throws Exception {
        server = Devices.startServer();
        me = Devices.registerApp(server, "9000000001", "Asha");
        bo = Devices.newDevice(server, "9000000002", "Bo");
        boNo = Devices.imsNo(bo);
        Chat.contact(Chat.app(), boNo, "Bo", null);
        page = "http://127.0.0.1:" + server.getPort() + "/page";
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the chat with Bo and taps the view in the last row that shows it; returns the screen it starts. */
    private Intent tap(int viewId) throws Exception {
        chat = Chat.open(boNo, "Bo").get();
        ListView list = Chat.list(chat);
        // Searches from the bottom up and clicks the first row whose view is shown.
        for (int i = list.getChildCount() - 1; i >= 0; i--) {
            View view = list.getChildAt(i).findViewById(viewId);
            if (view.isShown()) {
                view.performClick();
                return shadowOf(chat).getNextStartedActivity();
            }
        }
        // No row shows the view.
        throw new AssertionError("no row shows " + viewId);
    }

    private static byte[] png() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 20 by 20 PNG.
        Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return png.toByteArray();
    }

    private static String line(Activity screen, int id) {
        // Reads a text view from the custom action bar view.
        return ((TextView) ((AppCompatActivity) screen).getSupportActionBar().getCustomView().findViewById(id)).getText().toString();
    }

    /**
     * Bo's only row: a downloaded file as MediaDownload stores it (TAG path #EXT= #SIZE= #MSG= # preview), tapped.
     * The file is in this test's external storage (Util's folders keep the first test's).
     */
    private Intent tapMedia(String tag, String ext) throws Exception {
        // With tag "IMAGE#" and ext "png" the row text becomes "IMAGE#<external
        // dir>/IMS-1.png#EXT=png#SIZE=1 KB#MSG=#png", pointing at a real file.
        String path = Environment.getExternalStorageDirectory() + "/IMS-1." + ext;
        Files.write(Paths.get(path), png());
        MessageDetails message = new MessageDetails();
        message.setNo(boNo);
        message.setFromNo(boNo);
        message.setToNo(me);
        message.setMessage(tag + path + "#EXT=" + ext + "#SIZE=1 KB#MSG=#" + ext);
        message.setMessageType("I");
        message.setStatus("D");
        message.setMessageCreatedOn(new Date());
        // Removing bo's rows first makes this the only row, so tap finds it.
        Chat.db(Chat.app()).removeMessageByNo(boNo);
        Chat.db(Chat.app()).createMessage(message);
        return tap(R.id.imageMessage);
    }

    @Test
    public void aDownloadedPictureTappedShowsFullScreenWithItsSender() throws Exception {
        Intent preview = tapMedia("IMAGE#", "png");
        assertEquals(PreviewMediaMessages.class.getName(), preview.getComponent().getClassName());
        Activity viewer = Robolectric.buildActivity(PreviewMediaMessages.class, preview).setup().get();
        assertNotNull(((ImageView) viewer.findViewById(R.id.mediaImage)).getDrawable());
        assertEquals("Bo", line(viewer, R.id.lineOne));
        // The second line starts with the sender's name and a comma.
        assertTrue(line(viewer, R.id.lineTwo).startsWith("Bo, "));
    }

    @Test
    public void aContactsProfilePictureTappedShowsFullScreenFromTheStoredPicture() throws Exception {
        CallerDetails caller = Chat.db(Chat.app()).getCallerByPhoneNo(boNo);
        byte[] png = png();
        // The picture is stored as URL-safe Base64.
        caller.setCallerPic(Base64.encodeToString(png, Base64.URL_SAFE));
        Chat.db(Chat.app()).updatedCallerPic(caller);
        // Util.addCaller returns the intent that opens the contact screen.
        Activity contact = Robolectric.buildActivity(ContactsActivity.class, Util.addCaller(Chat.app(), caller, Chat.app(), "")).setup().get();
        contact.findViewById(R.id.profilePic).performClick();
        Activity viewer = Robolectric.buildActivity(PreviewMediaMessages.class, shadowOf(contact).getNextStartedActivity()).setup().get();
        assertNotNull(((ImageView) viewer.findViewById(R.id.mediaImage)).getDrawable());
        assertEquals("Bo", line(viewer, R.id.lineOne));
    }

    @Test
    public void aLiveMessageTappedInTheChatShowsItsPageAndReloadsItAtItsInterval() throws Exception {
        // The 30 in the text matches the 30 seconds idled below.
        Devices.send(bo, me, "LIVE#30#0#" + page + "#Scores", "O");
        Devices.sync(Chat.app());
        Intent preview = tap(R.id.liveView);
        assertEquals(PreviewLiveMessages.class.getName(), preview.getComponent().getClassName());
        Activity live = Robolectric.buildActivity(PreviewLiveMessages.class, preview).setup().get();
        WebView view = live.findViewById(R.id.liveView);
        assertEquals(page, shadowOf(view).getLastLoadedUrl());
        assertEquals("Scores", line(live, R.id.lineOne));
        // After 30 seconds the viewer has reloaded the page exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(1, shadowOf(view).getReloadInvocations());
    }

    @Test
    public void anAppMessageTappedInTheChatOpensItsPageWithTheKeyAndTheTokenOfTheHalfHour() throws Exception {
        // The text carries the page, the title Forms, the secret s3cret and the key k1.
        Devices.send(bo, me, "APP#1#0#" + page + "#Forms#s3cret#k1", "O");
        Devices.sync(Chat.app());
        Intent preview = tap(R.id.appCardBackground);
        assertEquals(PreviewAppMessages.class.getName(), preview.getComponent().getClassName());
        Activity app = Robolectric.buildActivity(PreviewAppMessages.class, preview).setup().get();
        SimpleDateFormat hour = new SimpleDateFormat("yyyy-MM-dd hh");
        hour.setTimeZone(TimeZone.getTimeZone("GMT"));
        Date now = new Date();
        // The slot is the GMT hour on the 12-hour clock plus 0 or 1 for the half hour. At minute
        // 45, 45 / 30 is 1, so the slot ends in "1"; at minute 10 it ends in "0".
        String slot = hour.format(now) + (now.getTime() / 60000 % 60) / 30;
        WebView view = app.findViewById(R.id.liveView);
        // The token is the lower-case md5 of the secret followed by the slot, and the key is
        // passed as is.
        assertEquals(page + "?key=k1&token=" + Util.md5("s3cret" + slot).toLowerCase(), shadowOf(view).getLastLoadedUrl());
        assertEquals("Forms", line(app, R.id.lineOne));
        // A page that cannot be reached is loaded again a few times only.
        for (int i = 0; i < 4; i++) {
            // Loading about:blank before each error means a reload of the page would show up as
            // the last loaded URL.
            view.loadUrl("about:blank");
            shadowOf(view).getWebViewClient().onReceivedError(view, -2, "net::ERR_NAME_NOT_RESOLVED", page);
        }
        // After four failures the page is not loaded again.
        assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    }

    @Test
    public void aVideoPlaysInTheViewerWhileAudioAndDocumentsGoToAChooserThroughTheFileProvider() throws Exception {
        Activity video = Robolectric.buildActivity(PreviewMediaMessages.class, tapMedia("VIDEO#", "mp4")).setup().get();
        // A video plays in the viewer: the video view is shown and the image view is gone.
        assertEquals(View.VISIBLE, video.findViewById(R.id.mediaVideo).getVisibility());
        assertEquals(View.GONE, video.findViewById(R.id.mediaImage).getVisibility());

        Intent audio = tapMedia("AUDIO#", "mp3");
        assertEquals(Intent.ACTION_CHOOSER, audio.getAction());
        Intent play = audio.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("audio/*", play.getType());
        assertTrue(play.getData().toString().startsWith("content://com.bralatix.app.fileprovider/"));
        // Shared, the audio goes in one chooser that carries its file.
        while (shadowOf(chat).getNextStartedActivity() != null) {
        }
        // A long click on the last row's content selects that row.
        Chat.list(chat).getChildAt(Chat.list(chat).getChildCount() - 1).findViewById(R.id.content).performLongClick();
        Chat.press(chat, "Share");
        Intent share = shadowOf(chat).getNextStartedActivity();
        assertNotNull(((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM));
        // The share starts exactly one chooser, which carries the file as EXTRA_STREAM.
        assertNull(shadowOf(chat).getNextStartedActivity());
        Intent doc = ((Intent) tapMedia("DOC#", "pdf").getParcelableExtra(Intent.EXTRA_INTENT));
        // A pdf goes to a chooser too, with type application/pdf.
        assertEquals("application/pdf", doc.getType());
    }
}
