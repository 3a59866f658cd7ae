/*
 * Checks what the share screen does with text and picture intents sent from other apps. A
 * registered app sends the user from the first contact in its list to the chat for text, or to the
 * media editor for a picture; an unregistered app goes to the welcome screen. Each test gets its
 * own backend, and shareWithBo registers the app and stores one contact before it builds the share
 * screen.
 */
package com.bralatix.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.editor.EditMediaMessages;
import com.bralatix.app.sharing.ReceivingDataActivity;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.Constant;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * Text and pictures shared into the app from another app, through the share screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    /**
     * The application context; the shared picture is written to its cache folder.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private BackendServer server;

    @Before
    public void setUp() throws Exception {
        server = Devices.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The share screen for the intent, with Bo picked from its contact list. */
    private Intent shareWithBo(Intent share) throws Exception {
        // Bo is stored as the only contact before the share screen is built, so the click at
        // position 0 right after setup picks Bo.
        Devices.registerApp(server, "9000000041", "Asha");
        Peers.contact(app, "#0202000042", "Bo");
        Activity screen = Robolectric.buildActivity(ReceivingDataActivity.class, share).setup().get();
        shadowOf((ListView) screen.findViewById(R.id.listview)).performItemClick(0);
        return Devices.nextActivity(screen);
    }

    @Test
    public void sharedTextOpensTheChatWithThePickedContactWithTheTextInTheBox() throws Exception {
        // The chat intent names Bo by number, and MainActivity built from it shows the shared text
        // in the message box once the main looper has run.
        Intent chat = shareWithBo(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "look at this"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, chat).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("#0202000042", chat.getStringExtra("callerPhoneNo"));
        assertEquals("look at this", ((EditText) main.findViewById(R.id.messageEdit)).getText().toString());
    }

    @Test
    public void sharedPictureGoesThroughTheMediaEditorToTheChatThatSendsIt() throws Exception {
        File picture = new File(app.getCacheDir(), "shared.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            // A blank 40 by 30 bitmap saved as PNG gives a real image file the editor can decode;
            // PNG is lossless, so the quality value of 100 has no effect.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent editor = shareWithBo(new Intent(Intent.ACTION_SEND).setType("image/png").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(picture)));
        assertEquals(EditMediaMessages.class.getName(), editor.getComponent().getClassName());
        assertEquals(Constant.IMAGE_SHARE, editor.getAction());
        EditMediaMessages edit = Robolectric.buildActivity(EditMediaMessages.class, editor).setup().get();
        // The editor shows the image only after loading it, so the test polls for a drawable
        // before pressing send.
        Devices.waitFor(() -> ((ImageView) edit.findViewById(R.id.mediaImage)).getDrawable() != null);
        edit.findViewById(R.id.sendButton).performClick();
        Intent chat = Devices.nextActivity(edit);
        assertEquals(Constant.SHARE, chat.getStringExtra("type"));
        // Building MainActivity from the chat intent makes the app send the image; Peers.sent then
        // waits for the stored message to Bo that starts with the image tag.
        Robolectric.buildActivity(MainActivity.class, chat).setup();
        Peers.sent("#0202000042", Constant.IMAGE_HASH);
    }

    @Test
    public void sharingIntoAnUnregisteredAppOpensTheWelcomeScreen() throws Exception {
        // The app is never registered here, so the share screen starts the welcome screen and
        // finishes itself.
        Activity screen = Robolectric.buildActivity(ReceivingDataActivity.class,
                new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "hi")).setup().get();
        assertEquals(WelcomeActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
