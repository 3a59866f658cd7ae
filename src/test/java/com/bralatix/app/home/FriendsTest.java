/*
 * Robolectric tests for finding and inviting friends. PhoneBook stands in for the device address
 * book: it is registered under the contacts authority before each test, next to a fresh backend
 * server. The first test uploads Bo's picture and grants the contacts permission. It then checks
 * that the phone contact who is registered with the app becomes a Friend and the other is stored
 * as a phone contact, and that the picture service fills in Bo's picture. The other tests cover a
 * denied permission and the invite flow, including the code placed in an invitation.
 */
package com.bralatix.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.bralatix.app.Devices;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.contacts.FindFriendActivity;
import com.bralatix.app.contacts.InviteFriendActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.service.SyncPicService;
import com.bralatix.app.tabactivity.HomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.StorageUtil;
import com.bralatix.app.util.Util;
import com.google.firebase.storage.StorageMetadata;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /** The phone's address book, as the contacts provider of a device answers it. */
    public static class PhoneBook extends ContentProvider {
        /**
         * Each row is an id, a display name and a number. Bo's number is written with a country
         * code and spaces and Zed's with a leading zero, so the app's number handling is
         * exercised; the first test expects Zed stored as 919000000099.
         */
        static final String[][] PEOPLE = {{"1", "Bo", "+91 90000 00022"}, {"2", "Zed", "09000000099"}};

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // As on a device, the address book is read only with the contacts permission.
            if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
                throw new SecurityException("Permission Denial: reading contacts requires " + Manifest.permission.READ_CONTACTS);
            }
            MatrixCursor cursor;
            // Every person is reported as having a phone number, so the app goes on to query the
            // phone table for each id.
            if (uri.equals(ContactsContract.Contacts.CONTENT_URI)) {
                cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME,
                        ContactsContract.Contacts.HAS_PHONE_NUMBER});
                for (String[] person : PEOPLE) {
                    cursor.addRow(new Object[]{person[0], person[1], "1"});
                }
            } else if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                // The selection string is ignored; args must be non-null with the contact id
                // first, and only the matching person's number comes back as a mobile number.
                cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.TYPE});
                for (String[] person : PEOPLE) {
                    if (person[0].equals(args[0])) {
                        cursor.addRow(new Object[]{person[2], ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE});
                    }
                }
            } else {
                // Any other URI gets no cursor.
                return null;
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            // The provider only answers reads, so its write methods change nothing and report no
            // rows.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private BackendServer server;

    @Before
    public void start() throws Exception {
        server = Devices.startServer();
        // Registering after the server starts makes each test's queries under the contacts
        // authority reach PhoneBook.
        Robolectric.setupContentProvider(PhoneBook.class, ContactsContract.AUTHORITY);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void phoneContactsWhoUseTheAppBecomeFriendsWithTheirPictures() throws Exception {
        Devices.registerApp(server, "9000000021", "Asha");
        Context bo = Devices.newDevice(server, "9000000022", "Bo");
        final String boNo = Devices.imsNo(bo);
        // The file is deleted first so a copy left by an earlier run cannot satisfy the wait
        // below.
        final File stored = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/storage-bucket.example/picprofile/" + boNo.substring(1) + ".png");
        stored.delete();
        ByteArrayOutputStream picture = new ByteArrayOutputStream();
        // A blank 40 by 40 PNG is enough for a non-empty upload.
        Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, picture);
        // Objects are named by the IMS number minus its first character, here the leading #.
        StorageUtil.getStorageReference().child(Constant.PROFILE_STORAGE_PATH + boNo.substring(1) + ".png")
                .putBytes(picture.toByteArray(), new StorageMetadata.Builder().build());
        Devices.waitFor(() -> stored.length() > 0);

        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.friendsButton).performClick();
        final FindFriendActivity find = Robolectric.buildActivity(FindFriendActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
        // The permissions are granted on the application before the result is delivered, because
        // PhoneBook checks them itself on each query.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS);
        find.onRequestPermissionsResult(555, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        // The screen finishes only once the contact sync ends, so waiting for that makes the
        // database reads below see its result.
        Devices.waitFor(find::isFinishing);

        final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        CallerDetails friend = db.getCallerByPhoneNo(boNo);
        assertEquals("Bo", friend.getCallerName());
        assertEquals("IMS", friend.getCallerType());
        assertEquals("Friend", friend.getCallerSubType());
        assertEquals("Phone Contact", db.getCallerByPhoneNo("919000000099").getCallerType());
        // The picture service is run by hand with the intent the app started, then the test waits
        // until Bo's stored picture is filled in.
        Robolectric.buildIntentService(SyncPicService.class, Home.started(SyncPicService.class)).create().handleIntent();
        Devices.waitFor(() -> db.getCallerByPhoneNo(boNo).getCallerPic() != null);
        // The downloaded picture is saved as a .jpg named by the number without its #.
        assertTrue(new File(Util.PROFILE_PIC_PATH + boNo.substring(1) + ".jpg").length() > 0);
    }

    @Test
    public void withoutTheContactsPermissionFindingClosesAndSyncingFindsNoContacts() throws Exception {
        FindFriendActivity find = Robolectric.buildActivity(FindFriendActivity.class).setup().get();
        find.onRequestPermissionsResult(555, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS},
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        // With both permissions denied, the find screen closes.
        assertTrue(find.isFinishing());

        Home.caller(Home.account(), "919000000099", "Zed", "Phone Contact");
        InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class).setup().get();
        ListView list = invite.findViewById(R.id.listview);
        // The seeded phone contact is listed before any sync runs.
        assertEquals(1, list.getCount());
        Menu menu = new MenuBuilder(invite);
        invite.onCreateOptionsMenu(menu);
        invite.onOptionsItemSelected(Devices.item(menu, "Sync Contact"));
        Devices.waitFor(() -> "No contacts found.".equals(ShadowToast.getTextOfLatestToast()));
        // With no permission the sync reads no contacts, raises the toast and empties the list.
        assertEquals(0, list.getCount());
    }

    @Test
    public void anInvitationCarriesItsCodeAndAJoinedNumberIsReported() throws Exception {
        String me = Devices.registerApp(server, "9000000031", "Asha");
        Devices.newDevice(server, "9000000032", "Bo");
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.inviteFriend).performClick();
        final InviteFriendActivity invite = Robolectric.buildActivity(InviteFriendActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();

        ((EditText) invite.findViewById(R.id.phoneNoText)).setText("9000000099");
        invite.findViewById(R.id.inviteButton).performClick();
        // The invite asks for confirmation first.
        Devices.pressOk();
        final Intent[] chooser = new Intent[1];
        // Started intents are polled until a chooser appears; the one-element array lets the
        // lambda hand the intent out.
        Devices.waitFor(() -> (chooser[0] = shadowOf((Activity) invite).getNextStartedActivity()) != null
                && Intent.ACTION_CHOOSER.equals(chooser[0].getAction()));
        Intent share = chooser[0].getParcelableExtra(Intent.EXTRA_INTENT);
        // The expected code is recomputed from the two numbers with the 91 prefix, so the shared
        // text must carry the code the app derives itself.
        String code = Util.getValidationCode("919000000031", "919000000099", "");
        assertEquals(Constant.INVITE_MESSAGE + code + ". My IMS no is " + me + ".", share.getStringExtra(Intent.EXTRA_TEXT));

        ((EditText) invite.findViewById(R.id.phoneNoText)).setText("9000000032");
        invite.findViewById(R.id.inviteButton).performClick();
        Devices.pressOk();
        // Bo's number is already registered, so the invite ends with a dialog saying he has
        // already joined.
        Devices.waitFor(() -> ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog) != null
                && Home.text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.text_dialog).contains("is already joined in IMS"));
    }
}
