/*
 * Checks the verification code on the contact screen: once a contact's public key is fetched, the
 * "Messages are end-to-end encrypted" row opens VerifyCodeActivity, which shows the code in two
 * blocks. open() builds a contact screen for a caller, row() finds that row's index, code() taps
 * it and reads the two blocks, and verify() opens the screen twice around the key fetch.
 * PeerContactsActivity is the same screen reading the peer device's storage through the static
 * device field. The tests compare both users' codes, the row's absence below version 14, and a
 * group's code.
 */
package com.bralatix.app.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.TextView;

import com.bralatix.app.ButtonDetails;
import com.bralatix.app.Devices;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.contacts.ContactsActivity;
import com.bralatix.app.util.Util;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class VerifyCodeTest {

    /**
     * The exact label row() looks for.
     */
    private static final String ROW = "Messages are end-to-end encrypted";

    /** The contact screen on the peer's phone: the same screen over the peer's storage. */
    public static class PeerContactsActivity extends ContactsActivity {
        /**
         * Static because Robolectric creates the activity itself; it must be set to the peer's
         * context before the screen is built.
         */
        static Context device;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            // The theme is set before super.onCreate so it is in place when the screen builds its
            // views.
            setTheme(R.style.AppTheme_NoActionBar);
            super.onCreate(savedInstanceState);
        }

        @Override
        public Context getApplicationContext() {
            // Code that reaches storage through the application context gets the peer's device
            // instead of the app.
            return device;
        }
    }

    private static ContactsActivity open(Class<? extends ContactsActivity> screen, CallerDetails caller) {
        // Util.addCaller builds an intent carrying the caller, and setClass retargets it to the
        // given screen.
        Intent intent = Util.addCaller(Chat.app(), caller, Chat.app(), "").setClass(Chat.app(), screen);
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /**
     * Returns -1 when no row has the label, which the tests assert to mean the row is hidden.
     */
    private static int row(ContactsActivity contact) {
        ListView rows = contact.findViewById(R.id.listview);
        for (int i = 0; i < rows.getCount(); i++) {
            if (ROW.equals(((ButtonDetails) rows.getItemAtPosition(i)).getLabel())) {
                return i;
            }
        }
        return -1;
    }

    /** Taps the row; the code VerifyCodeActivity shows, its two blocks joined by " / ". */
    private static String code(ContactsActivity contact) {
        ListView rows = contact.findViewById(R.id.listview);
        // Clicking the row starts VerifyCodeActivity, which the next line builds from the next
        // started activity.
        shadowOf(rows).performItemClick(row(contact));
        VerifyCodeActivity verify = Robolectric.buildActivity(VerifyCodeActivity.class, shadowOf(contact).getNextStartedActivity()).setup().get();
        return ((TextView) verify.findViewById(R.id.code)).getText() + " / " + ((TextView) verify.findViewById(R.id.code2)).getText();
    }

    /** The device's user opens the contact twice: the first opening fetches its key, the second shows the row. */
    private static String verify(Class<? extends ContactsActivity> screen, final Context device, final String no, String name) throws Exception {
        Devices.use(device);
        CallerDetails caller = Chat.contact(device, no, name, null);
        // The first opening shows no row yet, since the contact has no public key; the wait then
        // polls that device's storage until the key arrives.
        assertEquals(-1, row(open(screen, caller)));
        Devices.waitFor(() -> Chat.db(device).getCallerByPhoneNo(no).getPublicKey() != null);
        return code(open(screen, caller));
    }

    @Test
    public void bothUsersSeeTheSameTwoBlocksOfSixteenDigits() throws Exception {
        BackendServer server = Devices.startServer();
        try {
            String me = Devices.registerApp(server, "9000000001", "Asha");
            Context bo = Devices.newDevice(server, "9000000002", "Bo");
            String mine = verify(ContactsActivity.class, Chat.app(), Devices.imsNo(bo), "Bo");
            // Must be set before verify() builds PeerContactsActivity, so the second code is read
            // from the peer's storage.
            PeerContactsActivity.device = bo;
            String bos = verify(PeerContactsActivity.class, bo, me, "Asha");
            // Each side must read as four groups of four digits, twice, joined by " / "; the code
            // itself is the assertion's message.
            assertTrue(mine, mine.matches("(\\d{4} ){3}\\d{4} / (\\d{4} ){3}\\d{4}"));
            assertEquals(mine, bos);
        } finally {
            server.stop();
        }
    }

    @Test
    public void noRowBelowVersion14AndAGroupsCodeIsTheMd5OfItsKey() {
        Chat.account();
        // A contact at version "13" shows no row even with a public key stored.
        CallerDetails old = Chat.contact(Chat.app(), "#0202123456", "Cy", "13");
        old.setPublicKey("CYKEY");
        Chat.db(Chat.app()).updatedCaller(old);
        assertEquals(-1, row(open(ContactsActivity.class, old)));

        CallerDetails group = Chat.contact(Chat.app(), "#010112345601", "Team", "14");
        group.setCallerType("IMS Group");
        // The newline in the key is not part of the hashed text, as the expected code below shows.
        group.setPublicKey("GROUP\nKEY");
        Chat.db(Chat.app()).updatedCaller(group);
        // md5("GROUPKEY") = 87881895083633347366547252625875 once A-F are read as 1-6.
        assertEquals("8788 1895 0836 3334 / 7366 5472 5262 5875", code(open(ContactsActivity.class, group)));
    }
}
