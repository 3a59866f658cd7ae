/*
 * Robolectric tests that drive the contact screens end to end: searching, creating and validating
 * contacts, blocking and unblocking against a running backend, refusals from that backend, the
 * contact and group detail screens, the avatar dialog, the contact picker and a database upgrade.
 * A fresh BackendServer is started before each test and stopped after it, and the default time
 * zone is reset at the same point. Most tests first seed the database returned by Home.account(),
 * then build a screen and follow the intents it starts. The open helper checks that an intent
 * targets the expected screen before building it. The menu, rowOf and save helpers work the
 * options menus, detail rows and contact editor the way a user would.
 */
package com.bralatix.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.widget.CursorAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Spinner;

import androidx.appcompat.view.menu.MenuBuilder;

import com.bralatix.app.ButtonDetails;
import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.GroupDetails;
import com.bralatix.app.contacts.ContactSearchActivity;
import com.bralatix.app.contacts.ContactsActivity;
import com.bralatix.app.contacts.CreateCallerActivity;
import com.bralatix.app.contacts.CreateGroupActivity;
import com.bralatix.app.contacts.SelectContactActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.HomeActivity;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.TimeZone;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Home.RealParent.class, Home.RealTabActivity.class, Home.RealTabHost.class, Home.RealTabSpec.class, Home.NoSdkSandbox.class})
public class ContactsTest {

    // Backend the screens talk to; each test gets its own instance.
    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = Devices.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
        // Passing null restores the JVM's own default zone; without it the zone set in the
        // contact-screen test would leak into every later test in the same JVM.
        TimeZone.setDefault(null);
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // The intent must name an explicit component, or getComponent() is null and this throws;
        // the check stops a test from quietly building a screen the app never asked for.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, post-create, resume and visible, so
        // the views the tests read are laid out.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Menu menu(Activity activity) {
        // A bare MenuBuilder lets the activity inflate its options menu without a real action bar,
        // so items can be looked up by title or id.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The position of the detail row with the label on a contact's screen. */
    private static int rowOf(ContactsActivity contact, String label) {
        ListView rows = contact.findViewById(R.id.listview);
        for (int i = 0; i < rows.getCount(); i++) {
            // Every adapter item must be a ButtonDetails, or the cast fails; the first row with an
            // equal label wins.
            if (label.equals(((ButtonDetails) rows.getItemAtPosition(i)).getLabel())) {
                return i;
            }
        }
        // -1 means no row has that label, which lets tests assert a row is absent or compare
        // positions with "> 0".
        return -1;
    }

    /** Types the contact into the editor and presses Ok. */
    private static void save(CreateCallerActivity editor, String no, String name, String subType) {
        ((EditText) editor.findViewById(R.id.callerPhoneNo)).setText(no);
        ((EditText) editor.findViewById(R.id.callerName)).setText(name);
        Spinner subTypes = editor.findViewById(R.id.callerSubType);
        // There is no break, so if several entries match, the last one stays selected; if none
        // matches, the spinner keeps its current selection.
        for (int i = 0; i < subTypes.getCount(); i++) {
            if (subType.equals(subTypes.getItemAtPosition(i))) {
                subTypes.setSelection(i);
            }
        }
        // Ok is found by its title, so a renamed menu item makes this helper fail rather than
        // silently skip the save.
        editor.onOptionsItemSelected(Devices.item(menu(editor), "Ok"));
    }

    @Test
    public void searchFindsAContactByNameAndOpensIt() {
        DatabaseHelper db = Home.account();
        long bo = Home.caller(db, "#0202123456", "Bo", "IMS");
        // Adding the same number again returns the same id, so Bo is renamed Bobby instead of
        // being stored twice.
        assertEquals(bo, Home.caller(db, "#0202123456", "Bobby", "IMS"));
        Home.caller(db, "#0303123456", "Cy", "IMS");
        HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        tabs.onOptionsItemSelected(Devices.item(menu(tabs), "Search"));
        ContactSearchActivity search = open(ContactSearchActivity.class, shadowOf((Activity) tabs).getNextStartedActivity());
        ListView found = search.findViewById(R.id.list);
        ((SearchView) search.findViewById(R.id.search)).setQuery("b", false);
        // The cursor from the "b" query is kept so the test can check that the adapter closes it
        // once the next query replaces it.
        Cursor first = ((CursorAdapter) found.getAdapter()).getCursor();
        ((SearchView) search.findViewById(R.id.search)).setQuery("obb", false);
        assertTrue(first.isClosed());
        // "obb" matches Bobby but not Cy, so exactly one row is left.
        assertEquals(1, found.getCount());
        assertEquals("Bobby", Home.text(Home.row(found, 0), R.id.lineOne));
        Home.tap(found, 0);
        Intent details = shadowOf(search).getNextStartedActivity();
        // The detail screen is opened by row id, so the id from the tapped result must equal the
        // one Home.caller returned.
        assertEquals(bo, details.getLongExtra("callerId", 0));
        assertEquals("Bobby", open(ContactsActivity.class, details).getSupportActionBar().getTitle().toString());
    }

    @Test
    public void aNewContactIsStoredListedAndShown() {
        DatabaseHelper db = Home.account();
        HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        // The Contacts tab's list is reached through the tab host's LocalActivityManager, so the
        // test sees the list the user would see.
        ListView contacts = tabs.getLocalActivityManager().getActivity("Contacts").findViewById(R.id.listview);
        tabs.onOptionsItemSelected(Devices.item(menu(tabs), "New contact"));
        CreateCallerActivity editor = open(CreateCallerActivity.class, shadowOf((Activity) tabs).getNextStartedActivity());
        save(editor, "#0202123456", "Bo", "Family");
        // Idling the main looper runs the posted refresh before the list and the database are
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The editor always stores the type IMS; only the sub-type comes from the spinner.
        assertEquals("IMS", db.getCallerByPhoneNo("#0202123456").getCallerType());
        assertEquals("Family", db.getCallerByPhoneNo("#0202123456").getCallerSubType());
        assertEquals("Bo", Home.text(Home.row(contacts, 0), R.id.lineOne));
        ContactsActivity contact = open(ContactsActivity.class, shadowOf(editor).getNextStartedActivity());
        // Position 0 holds the number, so "Update contact" must come after it.
        assertTrue(rowOf(contact, "Update contact") > 0);
        assertTrue(editor.isFinishing());
    }

    @Test
    public void numbersWithoutHashShortOrOwnAreRefused() {
        DatabaseHelper db = Home.account();
        // Each pair is a number and the toast it must raise: no leading #, too few digits
        // (#02021234 has eight), and the account's own number. The messages are matched exactly as
        // worded.
        String[][] refused = {{"0202123456", "IMS No should start with #"}, {"#02021234", "IMS No should not be less than 11 digit"},
                {Home.ME, "You cant not add your IMS No."}};
        for (String[] no : refused) {
            // A fresh editor each round means an earlier refusal cannot leave text or state
            // behind.
            CreateCallerActivity editor = open(CreateCallerActivity.class, Util.addNewCaller(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication(), ""));
            save(editor, no[0], "Bo", "Friend");
            assertEquals(no[1], ShadowToast.getTextOfLatestToast());
            // A refused number must leave no row behind.
            assertNull(db.getCallerByPhoneNo(no[0]));
        }
    }

    @Test
    public void blockingAContactStopsItsMessagesUntilUnblocked() throws Exception {
        String me = Devices.registerApp(server, "9000000011", "Asha");
        Context bo = Devices.newDevice(server, "9000000012", "Bo");
        String boNo = Devices.imsNo(bo);
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Bo is first stored as a Friend through the new-contact editor.
        save(open(CreateCallerActivity.class, Util.addNewCaller(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication(), boNo)), boNo, "Bo", "Friend");
        // Bo's sub-type cycles Blocked, Friend, Blocked, Friend, and he sends one message after
        // each change.
        String[] subTypes = {"Blocked", "Friend", "Blocked", "Friend"};
        for (int i = 0; i < subTypes.length; i++) {
            final String subType = subTypes[i];
            // The contact screen is rebuilt from the current database row each round, so it shows
            // the sub-type saved in the previous round.
            ContactsActivity contact = open(ContactsActivity.class, Util.addCaller(RuntimeEnvironment.getApplication(), db.getCallerByPhoneNo(boNo), RuntimeEnvironment.getApplication(), ""));
            Home.tap((ListView) contact.findViewById(R.id.listview), rowOf(contact, "Update contact"));
            // The last time Bo is saved from the new-contact editor, which finds him blocked.
            save(open(CreateCallerActivity.class, i < 3 ? shadowOf(contact).getNextStartedActivity()
                    : Util.addNewCaller(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication(), boNo)), boNo, "Bo", subType);
            // The save is not finished when it returns, so this waits for the stored sub-type
            // before Bo sends, otherwise the message could arrive under the old setting.
            Devices.waitFor(() -> subType.equals(db.getCallerByPhoneNo(boNo).getCallerSubType()));
            Devices.send(bo, me, "while " + subType, "O");
            Devices.sync(RuntimeEnvironment.getApplication());
        }
        // Of the four messages, only the two sent while Bo was a Friend are kept. Both entries
        // carry the same text, so the order of the list does not matter.
        assertEquals(2, db.getMessageDetailsByNo(boNo).size());
        assertEquals("while Friend", db.getMessageDetailsByNo(boNo).get(0).getMessage());
        assertEquals("while Friend", db.getMessageDetailsByNo(boNo).get(1).getMessage());
    }

    @Test
    public void aBlockOrAGroupTheServerRefusesIsNotStored() throws Exception {
        final DatabaseHelper db = Home.account();
        Home.caller(db, "#0202123456", "Bo", "IMS");
        ContactsActivity contact = open(ContactsActivity.class, Util.addCaller(RuntimeEnvironment.getApplication(), db.getCallerByPhoneNo("#0202123456"), RuntimeEnvironment.getApplication(), ""));
        Home.tap((ListView) contact.findViewById(R.id.listview), rowOf(contact, "Update contact"));
        save(open(CreateCallerActivity.class, shadowOf(contact).getNextStartedActivity()), "#0202123456", "Bo", "Blocked");
        // The block is refused by the server with this toast.
        Devices.waitFor(() -> "Contact has not been updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // The sub-type stays Friend, so the refused block was not written locally.
        assertEquals("Friend", db.getCallerByPhoneNo("#0202123456").getCallerSubType());

        // No members are passed, so the group holds only its name.
        CreateGroupActivity create = open(CreateGroupActivity.class, Util.addGroup(RuntimeEnvironment.getApplication(), null, RuntimeEnvironment.getApplication()));
        ((EditText) create.findViewById(R.id.callerName)).setText("Team");
        create.onOptionsItemSelected(Devices.item(menu(create), "Ok"));
        Devices.waitFor(() -> "Group has not been created successfully.".equals(ShadowToast.getTextOfLatestToast()));
        // A refused group leaves no group rows.
        assertTrue(db.getGroupCallers().isEmpty());
    }

    @Test
    public void aContactScreenShowsItsRowsCopiesTheNumberAndRemovesTheContact() {
        DatabaseHelper db = Home.account();
        long bo = Home.caller(db, "#0202123456", "Bo", "IMS");
        CallerDetails caller = db.getCaller(bo);
        caller.setStatus("Out fishing");
        // Three URL-safe Base64 bytes are enough for the screen to take the stored-picture path
        // instead of the placeholder.
        caller.setCallerPic(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.URL_SAFE));
        // A zone other than UTC makes the mute-date round trip fail if the database shifts dates
        // by the local offset; stopServer resets it.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        caller.setMuteEndsOn(new Date(1700000000000L));
        db.updatedCaller(caller);
        // The picture is stored by a separate call from the other caller fields.
        db.updatedCallerPic(caller);
        // The mute date must come back to the exact millisecond.
        assertEquals(new Date(1700000000000L), db.getCaller(bo).getMuteEndsOn());
        ContactsActivity contact = open(ContactsActivity.class, Util.addCaller(RuntimeEnvironment.getApplication(), caller, RuntimeEnvironment.getApplication(), ""));
        assertEquals(0, rowOf(contact, "#0202123456"));
        // -1 means the drawable was not built from a resource, so the stored picture was shown
        // rather than a placeholder image.
        assertEquals(-1, shadowOf(((ImageView) contact.findViewById(R.id.profilePic)).getDrawable()).getCreatedFromResId());
        // Status, type and sub-type each get their own row after the number.
        assertTrue(rowOf(contact, "Out fishing") > 0 && rowOf(contact, "IMS") > 0 && rowOf(contact, "Friend") > 0);
        Menu menu = menu(contact);
        contact.onOptionsItemSelected(menu.findItem(R.id.actionCopyNumber));
        ClipboardManager clipboard = (ClipboardManager) contact.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("#0202123456", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        // Removing deletes the row at once and sends the user back to the tab screen.
        contact.onOptionsItemSelected(menu.findItem(R.id.removeContact));
        assertNull(db.getCallerByPhoneNo("#0202123456"));
        assertEquals(HomeTabActivity.class.getName(), shadowOf(contact).getNextStartedActivity().getComponent().getClassName());

        CallerDetails unsaved = new CallerDetails();
        unsaved.setCallerPhoneNo("#0303123456");
        // A caller with only a number, built in memory and never saved, can still be opened; the
        // remove item is expected to be visible for it too.
        ContactsActivity stranger = open(ContactsActivity.class, Util.addCaller(RuntimeEnvironment.getApplication(), unsaved, RuntimeEnvironment.getApplication(), ""));
        assertTrue(menu(stranger).findItem(R.id.removeContact).isVisible());
    }

    @Test
    public void aVersion3DatabaseGetsEveryLaterColumn() {
        // The database is deleted and rebuilt by hand with only the version-3 caller columns,
        // under the name the helper is expected to open.
        RuntimeEnvironment.getApplication().deleteDatabase("imsManager");
        SQLiteDatabase old = RuntimeEnvironment.getApplication().openOrCreateDatabase("imsManager", 0, null);
        old.execSQL("CREATE TABLE caller(callerId INTEGER PRIMARY KEY, callerPhoneNo TEXT, callerName TEXT, callerLocation TEXT,"
                + " callerCountry TEXT, callerType TEXT, callerSubType TEXT, createdBy TEXT, syncAction TEXT, callerPicture TEXT,"
                + " callerPictureUpdated TEXT DEFAULT 'N', callerPublicKey TEXT, callerPrivateKey TEXT, callerIsMute TEXT,"
                + " callerIsBlocked TEXT, isSyncRequired TEXT, isSync TEXT, serverCallerId INTEGER, created_on DATETIME DEFAULT CURRENT_TIMESTAMP)");
        old.setVersion(3);
        // Closing hands the file over, so the helper sees version 3 on its next open and runs its
        // upgrade.
        old.close();
        DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        // Inserting and reading back through the helper only works if the upgrade added every
        // column the helper now writes.
        assertEquals("Bo", db.getCaller(Home.caller(db, "#0202123456", "Bo", "IMS")).getCallerName());
    }

    @Test
    public void aGroupScreenListsItsMembersWithAdmins() {
        DatabaseHelper db = Home.account();
        Home.caller(db, Home.ME, "Me", "IMS");
        Home.caller(db, "#0202123456", "Bo", "IMS");
        // A number stored with the type "IMS Group" makes the contact screen open in group mode.
        long team = Home.caller(db, "#010112345601", "Team", "IMS Group");
        // Each pair is a member number and its admin flag; the account's own number is the admin.
        String[][] members = {{Home.ME, "Y"}, {"#0202123456", "N"}};
        for (String[] member : members) {
            GroupDetails group = new GroupDetails();
            group.setGroupId("#010112345601");
            group.setGroupCallerId(member[0]);
            group.setStatus("A");
            group.setIsAdmin(member[1]);
            db.createGroupDetails(group);
        }
        ContactsActivity contact = open(ContactsActivity.class, Util.addCaller(RuntimeEnvironment.getApplication(), db.getCaller(team), RuntimeEnvironment.getApplication(), ""));
        // The count shows the 2 stored members out of a limit of 2000.
        assertEquals("2 of 2000", Home.text(contact.getWindow().getDecorView(), R.id.membersCount));
        ListView list = contact.findViewById(R.id.groupMembersList);
        assertEquals("Bo", Home.text(Home.row(list, 0), R.id.lineOne));
        // Bo is listed first with the blank icon; the admin comes second with the admin icon.
        assertEquals(R.drawable.blank, Home.icon(Home.row(list, 0), R.id.callIcon));
        assertEquals(R.drawable.admin, Home.icon(Home.row(list, 1), R.id.callIcon));
        assertTrue(rowOf(contact, "Add member") > 0 && rowOf(contact, "Update group") > 0);
    }

    @Test
    public void anAvatarOpensTheContactDialogAndItsDetails() {
        DatabaseHelper db = Home.account();
        Home.caller(db, "#0202123456", "Bo", "IMS");
        // A message from Bo gives the home list its first row.
        Home.message(db, "#0202123456", "hi", "I", "D", new Date());
        // The seeded message has no server id of 1.
        assertNull(db.getMessageDetailsByServerId("1"));
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        // The click is on the photo inside the row, not on the row itself, which is what opens the
        // contact dialog.
        Home.row((ListView) home.findViewById(R.id.listview), 0).findViewById(R.id.calledContactPhoto).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Bo", ((TextView) dialog.findViewById(R.id.contactName)).getText().toString());
        dialog.findViewById(R.id.info).performClick();
        assertEquals("#0202123456", open(ContactsActivity.class, shadowOf(home).getNextStartedActivity()).getIntent().getStringExtra("callerPhoneNo"));
    }

    @Test
    public void pickingAContactOpensItsChat() {
        DatabaseHelper db = Home.account();
        Home.caller(db, "#0202123456", "Bo", "IMS");
        Home.caller(db, "#0303123456", "Cy", "IMS");
        Home.caller(db, "919812345678", "Phone Bo", "Phone Contact");
        Home.caller(db, Home.ME, "Me", "IMS");
        SelectContactActivity picker = Robolectric.buildActivity(SelectContactActivity.class).setup().get();
        ListView list = picker.findViewById(R.id.listview);
        // Of the four stored callers, only Bo and Cy are offered: the phone contact and the
        // account's own number are left out.
        assertEquals(2, list.getCount());
        ((EditText) picker.findViewById(R.id.searchText)).setText("c");
        // "c" matches Cy and not Bo, so one row is left, and Cy is the row tapped.
        assertEquals(1, list.getCount());
        Home.tap(list, 0);
        Intent chat = shadowOf(picker).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals("#0303123456", chat.getStringExtra("callerPhoneNo"));
        // Picking finishes the picker after it starts the chat.
        assertTrue(picker.isFinishing());
    }
}
