/*
 * Tests the chat screen against a local backend server and an account stored by Chat.account. It
 * covers paging the history with one date row per day, the chat menu and its permission results,
 * and the link preview built from a page fetched over HTTP. The screen is opened through
 * Chat.open, which also runs the sync the home screen started. Rows are read through Chat.rows,
 * where LOAD marks the load-more row and date rows give their label.
 */
package com.bralatix.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.util.Constant;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class ChatScreenTest {

    private static final long DAY = 24L * 60 * 60 * 1000;
    private BackendServer server;
    private DatabaseHelper db;

    @Before
    public void account() throws Exception {
        server = Devices.startServer();
        // Each test starts with ME's account stored, so the chat can open without registration.
        db = Chat.account();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void theChatShowsFortyMessagesAtATimeWithADateRowPerDay() throws Exception {
        long now = System.currentTimeMillis();
        for (int i = 0; i < 45; i++) {
            // m0 to m4 are dated a day back, while m5 to m44 fall in the last minute, one
            // millisecond apart in order.
            Chat.received(db, "m" + i, new Date(i < 5 ? now - DAY : now - 60000 + i));
        }
        MainActivity chat = Chat.open(Chat.BO, "Bo").get();
        List<String> rows = Chat.rows(chat);
        // The 40 newest messages (m5 to m44), the load-more row and one Today row make 42.
        assertEquals(42, rows.size());
        assertEquals("LOAD", rows.get(0));
        assertEquals("Today", rows.get(1));
        assertEquals("m5", rows.get(2));
        // The load row is the list's first child, and clicking it loads the older messages.
        Chat.list(chat).getChildAt(0).findViewById(R.id.loadButton).performClick();
        rows = Chat.rows(chat);
        // All 45 messages plus a Yesterday and a Today row make 47, with no load row left: m0 to
        // m4 fill indexes 1 to 5 and Today is at 6.
        assertEquals(47, rows.size());
        assertEquals("Yesterday", rows.get(0));
        assertEquals("m0", rows.get(1));
        assertEquals("Today", rows.get(6));
    }

    @Test
    public void theChatMenuCopiesThePeersNumberAndRemovesAllItsMessages() throws Exception {
        Chat.received(db, "one", new Date());
        Chat.received(db, "two", new Date());
        MainActivity chat = Chat.open(Chat.BO, "Bo").get();
        // A cancelled or refused camera permission is not asked for again.
        Fragment screen = chat.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment).getChildFragmentManager().getPrimaryNavigationFragment();
        // The screen is the primary fragment of the nav host's child manager, and both results are
        // fed to it with the same request code.
        screen.onRequestPermissionsResult(555, new String[0], new int[0]);
        screen.onRequestPermissionsResult(555, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertFalse(Arrays.asList(shadowOf(chat).getLastRequestedPermission().requestedPermissions).contains(Manifest.permission.CAMERA));
        // Menu items are found by title, and the copy puts the peer's number on the clipboard as
        // its first item.
        Chat.press(chat, "Copy number");
        ClipboardManager clipboard = (ClipboardManager) Chat.app().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(Chat.BO, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        Chat.press(chat, "Remove all messages");
        // The removal waits for the confirmation dialog's OK, after which the screen moves on to
        // HomeTabActivity.
        Devices.pressOk();
        assertTrue(db.getMessageDetailsByNo(Chat.BO).isEmpty());
        assertEquals(HomeTabActivity.class.getName(), Devices.nextActivity(chat).getComponent().getClassName());
    }

    @Test
    public void aLinkInTheBoxShowsItsPreviewAndTheTextGoesWithTheLinkHeader() throws Exception {
        // Paths are added on the server's thread and read on the test thread, so a thread-safe
        // list holds them.
        final List<String> asked = new CopyOnWriteArrayList<String>();
        // Port 0 lets the system pick a free loopback port; the handler returns the same page with
        // 200 for /offer and 404 for any other path.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/", exchange -> {
            asked.add(exchange.getRequestURI().getPath());
            byte[] page = "<html><head><title>Offer</title><meta name=\"description\" content=\"Two for one\"></head></html>".getBytes("UTF-8");
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/offer") ? 200 : 404, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        site.start();
        try {
            String base = "http://127.0.0.1:" + site.getAddress().getPort();
            final MainActivity chat = Chat.open(Chat.BO, "Bo").get();
            EditText box = chat.findViewById(R.id.messageEdit);
            box.setText("see " + base + "/offer");
            // The preview is fetched in the background, so the test polls until its panel shows.
            Devices.waitFor(() -> chat.findViewById(R.id.repliedPanel).getVisibility() == View.VISIBLE);
            // Typing on after the link keeps its preview.
            box.append(" now");
            assertEquals(View.VISIBLE, chat.findViewById(R.id.repliedPanel).getVisibility());
            // The preview shows the host, the page title and the meta description.
            assertEquals("127.0.0.1", ((TextView) chat.findViewById(R.id.replyFrom)).getText().toString());
            assertEquals("Offer", ((TextView) chat.findViewById(R.id.replyTxtMessage)).getText().toString());
            assertEquals("Two for one", ((TextView) chat.findViewById(R.id.replyTxtMessage2)).getText().toString());
            chat.findViewById(R.id.chatSendButton).performClick();
            // The stored text is the LINK header with host, title, description and N, each part
            // ended by the divider, followed by the typed text; Chat.row finds it by its ending.
            assertEquals(Chat.header(Constant.LINK, "127.0.0.1", "Offer", "Two for one", "N") + "see " + base + "/offer now",
                    Chat.row(Chat.app(), "/offer now").getMessage());
            // The chat row shows the typed text without the header.
            assertTrue(Chat.rows(chat).contains("see " + base + "/offer now"));

            // A page that cannot be read shows no preview, and the text goes plain.
            box.setText("and " + base + "/gone");
            // A request reaching the server does not mean its 404 has been handled, so the test
            // sleeps and calls waitFor once more before checking the panel.
            Devices.waitFor(() -> asked.contains("/gone"));
            Thread.sleep(300);
            Devices.waitFor(() -> true);
            assertEquals(View.GONE, chat.findViewById(R.id.repliedPanel).getVisibility());
            chat.findViewById(R.id.chatSendButton).performClick();
            // With no preview, the stored message has no header.
            assertEquals("and " + base + "/gone", Chat.row(Chat.app(), "/gone").getMessage());
        } finally {
            // The page server is stopped in finally, so its port is freed even when an assertion
            // fails.
            site.stop(0);
        }
    }
}
