/*
 * Sends and receives pictures and documents between the app and bo. startServer stores bo as a
 * contact with no version, and each test opens that chat. editPicture walks the media editor and
 * keeps the chat's request in `editor`, so the test can hand the editor's result back to the chat
 * under that request. boSends uploads a picture to storage itself and then calls the send page as
 * bo. downloaded waits for a row to be rewritten with a local file path and reads that file.
 */
package com.bralatix.app.messaging;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.editor.EditMediaMessages;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.SecurityUtil;
import com.bralatix.app.util.StorageUtil;
import com.bralatix.app.util.Util;
import com.google.android.gms.tasks.Task;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;

import backend.BackendServer;

/**
 * Media messages: picked through the chat's Attach menu and the media editor, stored in the storage
 * replacement, sent through apps_send_image_message and downloaded by the receiver.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {

    private BackendServer server;
    private Context bo;
    private String boNo;
    private String me;
    /** The chat's request that opened the media editor. */
    private Intent editor;

    @Before
    public void startServer() throws Exception {
        server = Devices.startServer();
        bo = Devices.newDevice(server, "9000000002", "Bo");
        boNo = Devices.imsNo(bo);
        me = Devices.registerApp(server, "9000000001", "Asha");
        // No version stored, so the chat fetches bo's details when it opens.
        Chat.contact(Chat.app(), boNo, "Bo", null);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** A picture file of that width, as a gallery holds it. */
    private File picture(int width) throws Exception {
        // The file name carries the width, so two pictures in one test are separate files.
        File picture = new File(Chat.app().getCacheDir(), "pic" + width + ".png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // Only the width varies, so different widths give different bytes and, in boSends,
            // different storage keys. PNG is lossless, so the quality of 100 has no effect.
            Bitmap.createBitmap(width, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return picture;
    }

    /** The last message stored with the number on the device. */
    private MessageDetails last(Context device, String no) {
        List<MessageDetails> messages = Chat.db(device).getMessageDetailsByNo(no);
        // Throws IndexOutOfBoundsException when nothing is stored under that number.
        return messages.get(messages.size() - 1);
    }

    /** Chooses Attach and the item; returns the picker the chat started. */
    private Intent attach(MainActivity chat, String title) {
        // Finds Attach in the options menu by title, then the item in its submenu, and selects it
        // as the options panel would.
        chat.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL,
                Devices.item(Devices.item(shadowOf(chat).getOptionsMenu(), "Attach").getSubMenu(), title));
        // Takes the activity the selection started; null if it started none.
        return shadowOf(chat).getNextStartedActivity();
    }

    /** Attach, Gallery: the picture picked in the media editor with the caption; returns the editor's result. */
    private Intent editPicture(MainActivity chat, File picture, String caption) throws Exception {
        editor = attach(chat, "Gallery");
        assertEquals(EditMediaMessages.class.getName(), editor.getComponent().getClassName());
        Activity edit = Robolectric.buildActivity(EditMediaMessages.class, editor).setup().get();
        // The editor starts its own picker; this answers it with the picture's file URI.
        shadowOf(edit).receiveResult(shadowOf(edit).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        // The picture loads asynchronously, so the test waits for the preview to show it.
        Devices.waitFor(() -> ((ImageView) edit.findViewById(R.id.mediaImage)).getDrawable() != null);
        ((EditText) edit.findViewById(R.id.caption)).setText(caption);
        edit.findViewById(R.id.sendButton).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
        // A successful send reports RESULT_OK with SUCCESS in the STATUS extra.
        assertEquals(Constant.SUCCESS, shadowOf(edit).getResultIntent().getStringExtra(Constant.STATUS));
        return shadowOf(edit).getResultIntent();
    }

    /** The file a downloaded message points at, once the download has rewritten it. */
    private byte[] downloaded(Context device, String no) throws Exception {
        // The row ends with DOWNLOAD until the download has finished. After that the path is the
        // second '#' field: in "IMAGE#/x/IMS-1.png#EXT=png…" that field is "/x/IMS-1.png".
        Devices.waitFor(() -> !last(device, no).getMessage().endsWith("DOWNLOAD"));
        return Files.readAllBytes(new File(last(device, no).getMessage().split("#")[1]).toPath());
    }

    private View retry(MainActivity chat) {
        ListView list = Chat.list(chat);
        // The last child is the lowest row that has been laid out, which holds the newest message.
        return list.getChildAt(list.getChildCount() - 1).findViewById(R.id.retryLayout);
    }

    @Test
    public void aPictureFromTheGalleryIsStoredSentAndReachesThePeer() throws Exception {
        File picture = picture(40);
        MainActivity chat = Chat.open(boNo, "Bo").get();
        Intent result = editPicture(chat, picture, "look");
        // The chat receives the editor's result under its original request.
        shadowOf(chat).receiveResult(editor, Activity.RESULT_OK, result);
        // Stored with the IMAGE_HASH prefix before the upload has finished.
        assertTrue(last(Chat.app(), boNo).getMessage().startsWith(Constant.IMAGE_HASH));
        Devices.waitFor(() -> "S".equals(last(Chat.app(), boNo).getStatus()));
        // The caption goes into the row text as #MSG=look#.
        assertTrue(last(Chat.app(), boNo).getMessage().contains("#MSG=look#"));

        Devices.sync(bo);
        MessageDetails received = last(bo, me);
        // Both sides refer to the message by the same server id.
        assertEquals(last(Chat.app(), boNo).getServerMessageId(), received.getServerMessageId());
        // The row shows the sender's thumbnail until the file is downloaded.
        assertTrue(received.getMessage(), received.getMessage().startsWith(Constant.IMAGE_HASH + "THMB=")
                && !received.getMessage().contains("THUMB_NOT_FOUND") && received.getMessage().endsWith("#DOWNLOAD"));
    }

    /** Bo sends the picture as the chat does: stored under picmessages/<md5>.png, then apps_send_image_message. */
    private void boSends(File picture) throws Exception {
        byte[] bytes = Files.readAllBytes(picture.toPath());
        // The storage key is the md5 of the URL-safe, single-line Base64 of the file's bytes.
        String key = Util.md5(Base64.encodeToString(bytes, Base64.URL_SAFE | Base64.NO_WRAP));
        Task<?> upload = StorageUtil.getStorageReference().child(Constant.PIC_STORAGE_PATH + key + ".png")
                .putBytes(bytes, null).continueWithTask(task -> task);
        Devices.waitFor(upload::isComplete);
        Devices.use(bo);
        // The send page's reply is expected to begin with "MHBS~".
        assertTrue(Util.sendPicMessage(bo, me, SecurityUtil.encryptV1Enc("", me), "png", "", key, "1", "").startsWith("MHBS~"));
        // The app's sync receives the message from bo.
        Devices.sync(Chat.app());
    }

    @Test
    public void aReceivedPictureDownloadsOnTapWhenAutoDownloadIsOffAndByItselfWhenOn() throws Exception {
        File first = picture(40);
        boSends(first);
        // With auto download not yet set, the row shows the download view rather than fetching the
        // file itself.
        View download = retry(Chat.open(boNo, "Bo").get());
        assertEquals(View.VISIBLE, download.getVisibility());
        download.performClick();
        assertArrayEquals(Files.readAllBytes(first.toPath()), downloaded(Chat.app(), boNo));

        // Only rows shown after this point see the setting.
        Chat.db(Chat.app()).insertPropertyConfig(Constant.AUTO_DOWNLOAD_IMAGES, "true");
        File second = picture(50);
        boSends(second);
        // The row downloads as soon as the list shows it.
        ListView list = Chat.list(Chat.open(boNo, "Bo").get());
        // Scrolling to the newest row puts it on screen, and showing it starts the download.
        list.setSelection(list.getCount() - 1);
        assertArrayEquals(Files.readAllBytes(second.toPath()), downloaded(Chat.app(), boNo));
    }

    /** Native graphics: a document is no picture, as on a device. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aDocumentFromAttachDocIsUploadedAndReachesThePeerAsADocument() throws Exception {
        MainActivity chat = Chat.open(boNo, "Bo").get();
        File doc = new File(Chat.app().getCacheDir(), "notes.pdf");
        // A small file that begins with a PDF header.
        Files.write(doc.toPath(), "%PDF-1.4 notes".getBytes());
        // The Doc item's picker is answered with the file, and the chat uploads and sends it.
        shadowOf(chat).receiveResult(attach(chat, "Doc"), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(doc)));
        Devices.waitFor(() -> "S".equals(last(Chat.app(), boNo).getStatus()));
        Devices.sync(bo);
        String received = last(bo, me).getMessage();
        // bo receives it with the DOC_HASH prefix, the DOC_FILE thumbnail marker and the pdf
        // extension.
        assertTrue(received, received.startsWith(Constant.DOC_HASH + "THMB=DOC_FILE#EXT=pdf#"));
    }

    @Test
    public void aPictureTheServerDoesNotTakeIsMarkedForRetry() throws Exception {
        MainActivity chat = Chat.open(boNo, "Bo").get();
        Intent result = editPicture(chat, picture(40), "");
        // Stopped before the result reaches the chat, so the send finds no server and the row ends
        // at T with the retry view shown.
        server.stop();
        shadowOf(chat).receiveResult(editor, Activity.RESULT_OK, result);
        Devices.waitFor(() -> "T".equals(last(Chat.app(), boNo).getStatus()));
        assertEquals(View.VISIBLE, retry(chat).getVisibility());
    }
}
