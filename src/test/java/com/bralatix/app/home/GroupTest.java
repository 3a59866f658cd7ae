/*
 * Robolectric tests of group chats, run against a fresh backend server per test. Some tests drive
 * the real screens through team(): Asha registers as the app's account, a second device Bo is
 * saved as a contact, a group is created from the tab menu and Bo is added. After each screen
 * action the test runs the IMSMessageService start the screens queued, then syncs Bo's device, so
 * assertions can compare both databases. Other tests store groups straight into the account's
 * database and check which rows and actions the group screen offers. The fields me, boNo, groupNo,
 * bo, db and boDb are set only by team(), so a test must call it before reading them.
 */
package com.bralatix.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Looper;
import android.util.Base64;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.bralatix.app.ButtonDetails;
import com.bralatix.app.Devices;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.GroupDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.contacts.ContactsActivity;
import com.bralatix.app.contacts.CreateCallerActivity;
import com.bralatix.app.contacts.CreateGroupActivity;
import com.bralatix.app.contacts.SelectContactActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.service.IMSMessageService;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import backend.BackendServer;

/**
 * The Home shadows let HomeTabActivity host real tab activities; team() needs that to reach the
 * New group item of the tab menu.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Home.RealParent.class, Home.RealTabActivity.class, Home.RealTabHost.class, Home.RealTabSpec.class, Home.NoSdkSandbox.class})
public class GroupTest {

    // Bo's number in the tests that store groups directly; group() always adds it as a plain,
    // non-admin member.
    private static final String BO = "#0202123456";

    private final Application app = RuntimeEnvironment.getApplication();
    private BackendServer server;
    // Asha's account number as registerApp returns it; the first test asserts that the number of a
    // group she creates starts with it.
    private String me;
    private String boNo;
    // Taken from the first stored group in team(), which is the only group in Asha's database at
    // that point.
    private String groupNo;
    // Bo's device context; his database is boDb, and Devices.sync(bo) runs his side of the
    // exchange.
    private Context bo;
    private DatabaseHelper db;
    private DatabaseHelper boDb;

    @Before
    public void startServer() throws Exception {
        // Each test gets its own server, and stopServer stops it so none outlives its test.
        server = Devices.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        // Checks the intent's target first, so a wrong started activity fails here with both class
        // names rather than building a screen from a mismatched intent.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Menu menu(Activity activity) {
        // A MenuBuilder stands in for the toolbar, so items can be found by title with
        // Devices.item and handed to onOptionsItemSelected.
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** The labels of the detail rows on a contact's or group's screen. */
    private static List<String> rows(ContactsActivity screen) {
        ListView rows = screen.findViewById(R.id.listview);
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // Each adapter item on these screens is a ButtonDetails; labels come back in list
            // order.
            labels.add(((ButtonDetails) rows.getItemAtPosition(i)).getLabel());
        }
        return labels;
    }

    /** Taps the detail row with the label on a contact's or group's screen. */
    private static void tapRow(ContactsActivity screen, String label) {
        // Asserting first matters: indexOf gives -1 for a missing label, and the tap would then go
        // to a position that does not exist.
        assertTrue(label, rows(screen).contains(label));
        Home.tap((ListView) screen.findViewById(R.id.listview), rows(screen).indexOf(label));
    }

    /** Taps the member on the group's screen; the actions its dialog offers. */
    private static ListView memberActions(ContactsActivity screen, String no) {
        // Members are matched by phone number; tapping one opens a dialog, and its action list is
        // read from the latest dialog.
        ListView members = screen.findViewById(R.id.groupMembersList);
        for (int i = 0; i < members.getCount(); i++) {
            if (no.equals(((CallerDetails) members.getItemAtPosition(i)).getCallerPhoneNo())) {
                Home.tap(members, i);
                return ShadowDialog.getLatestDialog().findViewById(R.id.listView_Actions);
            }
        }
        // Reached only when no member row carries the number.
        throw new AssertionError("no member " + no);
    }

    private static List<String> labels(ListView actions) {
        List<String> labels = new ArrayList<>();
        for (int i = 0; i < actions.getCount(); i++) {
            labels.add((String) actions.getItemAtPosition(i));
        }
        return labels;
    }

    /** Chooses the action for the member on the group's screen. */
    private static void act(ContactsActivity screen, String no, String action) {
        ListView actions = memberActions(screen, no);
        Home.tap(actions, labels(actions).indexOf(action));
        // Idles the main looper so work the chosen action posts has run before the caller syncs.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the IMSMessageService start the screens asked for last, as the system would, to its end. */
    private void syncStarted() {
        Intent started = null;
        // Drains every queued service start and keeps only the last one aimed at
        // IMSMessageService; starts of other services and earlier IMSMessageService starts are
        // dropped.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            started = IMSMessageService.class.getName().equals(next.getComponent().getClassName()) ? next : started;
        }
        // Flags 0 and start id 1, as for a first start.
        IMSMessageService service = Robolectric.buildService(IMSMessageService.class, started).create().startCommand(0, 1).get();
        // The service works on its own looper held in the field serviceLooper, so that looper is
        // idled to run the work, then the main looper to deliver anything posted back to the
        // screens.
        shadowOf((Looper) ReflectionHelpers.getField(service, "serviceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(DatabaseHelper db, String no) {
        List<String> texts = new ArrayList<>();
        // Message texts in the order getMessageDetailsByNo returns them.
        for (MessageDetails message : db.getMessageDetailsByNo(no)) {
            texts.add(message.getMessage());
        }
        return texts;
    }

    private static List<String> members(DatabaseHelper db, String group) {
        List<String> members = new ArrayList<>();
        for (CallerDetails member : db.getGroupMembers(group)) {
            // An admin member shows as "number admin", anyone else as the bare number.
            members.add(member.getCallerPhoneNo() + ("Y".equals(member.getIsAdmin()) ? " admin" : ""));
        }
        // Sorted so a comparison does not depend on the order rows are stored in.
        Collections.sort(members);
        return members;
    }

    /** A group stored in the account's database with Bo and, unless myAdmin is null, the account as members. */
    private static CallerDetails group(DatabaseHelper db, String no, String createdBy, String myAdmin, String privateKey) {
        CallerDetails group = new CallerDetails();
        group.setCallerPhoneNo(no);
        group.setCallerName("Team");
        group.setCallerType(Constant.IMS_GROUP);
        group.setCreatedBy(createdBy);
        group.setPrivateKey(privateKey);
        // createCaller's returned id is kept on the bean, so later reads by id find this row.
        group.setCallerId(db.createCaller(group));
        for (String[] member : myAdmin == null ? new String[][]{{BO, "N"}} : new String[][]{{BO, "N"}, {Home.ME, myAdmin}}) {
            GroupDetails row = new GroupDetails();
            row.setGroupId(no);
            row.setGroupCallerId(member[0]);
            row.setStatus("A");
            row.setIsAdmin(member[1]);
            db.createGroupDetails(row);
        }
        return group;
    }

    private ContactsActivity groupScreen(CallerDetails group) {
        // Util.addCaller builds the intent, and open asserts that it targets ContactsActivity.
        return open(ContactsActivity.class, Util.addCaller(app, group, app, ""));
    }

    private static String alert() {
        // The message view of the most recent dialog.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString();
    }

    /**
     * Asha (the app) saves Bo (a second device) as a contact, creates the group "Team" from the tab
     * menu (with a picture when asked) and adds Bo from the group's screen; her sync service and
     * Bo's sync run. Returns the group's screen the picker opens again.
     */
    private ContactsActivity team(boolean picture) throws Exception {
        // Asha becomes the app's own account; her returned number starts every group number she
        // creates.
        me = Devices.registerApp(server, "9000000041", "Asha");
        bo = Devices.newDevice(server, "9000000042", "Bo");
        boNo = Devices.imsNo(bo);
        db = new DatabaseHelper(app);
        boDb = new DatabaseHelper(bo);
        // Bo is saved as a contact through the real editor, which then starts his contact screen.
        CreateCallerActivity editor = open(CreateCallerActivity.class, Util.addNewCaller(app, app, boNo));
        ((EditText) editor.findViewById(R.id.callerName)).setText("Bo");
        editor.onOptionsItemSelected(Devices.item(menu(editor), "Ok"));
        open(ContactsActivity.class, shadowOf(editor).getNextStartedActivity());
        // Adding a member is refused for a contact on an old app version (see the picker test), so
        // this waits until Bo's stored version is at least 14 before he can be added.
        Devices.waitFor(() -> db.getCallerByPhoneNo(boNo).getAppVersionInt() >= 14);

        HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        tabs.onOptionsItemSelected(Devices.item(menu(tabs), "New group"));
        // The New group item starts CreateGroupActivity.
        final CreateGroupActivity create = open(CreateGroupActivity.class, shadowOf((Activity) tabs).getNextStartedActivity());
        ((EditText) create.findViewById(R.id.callerName)).setText("Team");
        if (picture) {
            Devices.pickPicture(create);
        }
        create.onOptionsItemSelected(Devices.item(menu(create), "Ok"));
        // The save finishes the screen when it is done, so the test waits for that before reading
        // the database.
        Devices.waitFor(create::isFinishing);
        // Runs the service start the creation queued, which takes the new group to the server.
        syncStarted();
        groupNo = db.getGroupCallers().get(0).getCallerPhoneNo();

        // The create screen starts the new group's own screen.
        ContactsActivity groupScreen = open(ContactsActivity.class, shadowOf(create).getNextStartedActivity());
        tapRow(groupScreen, "Add member");
        SelectContactActivity picker = open(SelectContactActivity.class, shadowOf(groupScreen).getNextStartedActivity());
        // Bo is the only contact outside the group, so he is row 0 of the picker.
        Home.tap((ListView) picker.findViewById(R.id.listview), 0);
        // Runs Asha's service for the addition first, then lets Bo's device receive it.
        syncStarted();
        Devices.sync(bo);
        return open(ContactsActivity.class, shadowOf(picker).getNextStartedActivity());
    }

    @Test
    public void aNewGroupIsCreatedWithItsKeyAndPictureAndAnAddedMemberReceivesIt() throws Exception {
        // Cut to whole seconds so a file time kept to the second still compares as not earlier;
        // 12345678901 ms becomes 12345678000.
        long started = System.currentTimeMillis() / 1000 * 1000;
        team(true);

        CallerDetails group = db.getCallerByPhoneNo(groupNo);
        assertEquals("Team", group.getCallerName());
        assertTrue(groupNo.startsWith(me));
        assertNotNull(group.getPublicKey());
        assertNotNull(group.getPrivateKey());
        X509EncodedKeySpec publicKey = new X509EncodedKeySpec(Base64.decode(group.getPublicKey(), Base64.DEFAULT));
        // The stored public key is Base64 of an X.509 encoding, and its RSA modulus must be 2048
        // bits long.
        assertEquals(2048, ((RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(publicKey)).getModulus().bitLength());
        assertEquals(Arrays.asList(me + " admin", boNo), members(db, groupNo));
        assertEquals(Arrays.asList("created group \"Team\"", "added " + boNo), texts(db, groupNo));
        // The uploaded picture lies under the system temp folder, named by the group number
        // without its first character.
        File uploaded = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/storage-bucket.example/picprofile/"
                + groupNo.substring(1) + ".png");
        assertTrue(uploaded.length() > 0 && uploaded.lastModified() >= started);

        // Bo's copy must carry the same name, both keys and the same members, with Asha as the
        // only admin.
        CallerDetails received = boDb.getCallerByPhoneNo(groupNo);
        assertEquals("Team", received.getCallerName());
        assertEquals(group.getPublicKey(), received.getPublicKey());
        assertEquals(group.getPrivateKey(), received.getPrivateKey());
        assertEquals(Arrays.asList(me + " admin", boNo), members(boDb, groupNo));
    }

    @Test
    public void anAdminRenamesTheGroupAndChangesItsPictureAndTheMemberSeesBoth() throws Exception {
        ContactsActivity screen = team(false);
        // On an admin's group screen, Update group reopens CreateGroupActivity for this group.
        tapRow(screen, "Update group");
        CreateGroupActivity update = open(CreateGroupActivity.class, shadowOf(screen).getNextStartedActivity());
        ((EditText) update.findViewById(R.id.callerName)).setText("Club");
        Devices.pickPicture(update);
        update.onOptionsItemSelected(Devices.item(menu(update), "Ok"));
        Devices.waitFor(update::isFinishing);
        syncStarted();
        Devices.sync(bo);

        assertEquals("Club", db.getCallerByPhoneNo(groupNo).getCallerName());
        CallerDetails seen = boDb.getCallerByPhoneNo(groupNo);
        assertEquals("Club", seen.getCallerName());
        // An update leaves the group key alone, so Bo's private key still matches Asha's.
        assertEquals(db.getCallerByPhoneNo(groupNo).getPrivateKey(), seen.getPrivateKey());
        assertTrue(texts(boDb, groupNo).contains("changed the name to \"Club\""));
        // The test waits until Bo's copy shows country "0", and only then checks that the picture
        // is stored.
        Devices.waitFor(() -> "0".equals(boDb.getCallerByPhoneNo(groupNo).getCallerCountry()));
        assertNotNull(boDb.getCallerByPhoneNo(groupNo).getCallerPic());
    }

    @Test
    public void makingAndDismissingAnAdminAndRemovingAMemberReachTheMember() throws Exception {
        ContactsActivity screen = team(false);
        // Making Bo admin reaches Bo's database after both sides sync.
        act(screen, boNo, "Make group admin");
        syncStarted();
        Devices.sync(bo);
        assertEquals(Arrays.asList(me + " admin", boNo + " admin"), members(boDb, groupNo));

        // For a member who is admin, the dialog offers these three actions in this order.
        assertEquals(Arrays.asList("Dismiss as group admin", "Remove from group", "Copy number"), labels(memberActions(screen, boNo)));
        act(screen, boNo, "Dismiss as group admin");
        syncStarted();
        Devices.sync(bo);
        assertEquals(Arrays.asList(me + " admin", boNo), members(boDb, groupNo));

        act(screen, boNo, "Remove from group");
        syncStarted();
        Devices.sync(bo);
        // Removal empties Bo from both databases, while Asha stays admin.
        assertEquals(Collections.singletonList(me + " admin"), members(db, groupNo));
        assertEquals(Collections.singletonList(me + " admin"), members(boDb, groupNo));
        // Bo's messages record each step; the last is worded for the member who was removed.
        assertEquals(Arrays.asList("added " + boNo, "make " + boNo + " group admin", "dismiss " + boNo + " as group admin",
                "You removed from the group"), texts(boDb, groupNo));
    }

    @Test
    public void aMemberWhoExitsLeavesTheOthersAndCanThenDeleteTheGroup() throws Exception {
        team(false);
        // Bo renames the group as CreateGroupActivity's task does (the server takes it from any member):
        // Asha's copy then comes from the server, a group she was given, which she may exit.
        Devices.use(bo);
        // createGroup returns the group number behind a fixed prefix when the server accepts the
        // change.
        assertEquals("GHBC~" + groupNo, Util.createGroup(bo, groupNo, "Club", "U", "", "Friend", boDb.getCallerByPhoneNo(groupNo).getPublicKey()));
        // Asha syncs to take in Bo's rename.
        Devices.sync(app);
        ContactsActivity screen = groupScreen(db.getCallerByPhoneNo(groupNo));
        // The screen's title follows the renamed group.
        assertEquals("Club", screen.getSupportActionBar().getTitle().toString());

        tapRow(screen, "Exit group");
        // Exit asks for confirmation; after Ok the screen starts HomeTabActivity.
        Devices.pressOk();
        assertEquals(HomeTabActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        syncStarted();
        Devices.sync(bo);
        // After the exit, Bo's database lists only Bo.
        assertEquals(Collections.singletonList(boNo), members(boDb, groupNo));
        List<MessageDetails> received = boDb.getMessageDetailsByNo(groupNo);
        assertEquals("exit", received.get(received.size() - 1).getMessage());
        // The last message Bo receives is "exit", marked as sent to the group by Asha.
        assertEquals(me, received.get(received.size() - 1).getSentToGroupBy());

        screen = groupScreen(db.getCallerByPhoneNo(groupNo));
        // A reopened screen no longer offers Exit once the account has left.
        assertFalse(rows(screen).contains("Exit group"));
        // Copy number is still offered for Bo after Asha has left.
        act(screen, boNo, "Copy number");
        tapRow(screen, "Delete group");
        Devices.pressOk();
        // Deleting removes the group and its messages but keeps Bo's contact row, and closes the
        // screen.
        assertNull(db.getCallerByPhoneNo(groupNo));
        assertNotNull(db.getCallerByPhoneNo(boNo));
        assertTrue(db.getMessageDetailsByNo(groupNo).isEmpty());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void adminActionsAreForAdminsExitForGroupsOfOthersAndDeleteOnceOut() {
        // These groups are stored directly; no sync runs.
        DatabaseHelper db = Home.account();
        Home.caller(db, Home.ME, "Me", "IMS");
        Home.caller(db, BO, "Bo", "IMS");
        // For an admin of an own group, neither Exit nor Delete is offered.
        List<String> own = rows(groupScreen(group(db, Home.ME + "01", "SELF", "Y", "key")));
        assertFalse(own.contains("Exit group") || own.contains("Delete group"));
        // A member who is not admin gets no admin rows, can Exit, and for another member can only
        // copy the number.
        ContactsActivity given = groupScreen(group(db, Home.ME + "02", "PUBLIC", "N", "key"));
        assertFalse(rows(given).contains("Add member") || rows(given).contains("Update group") || rows(given).contains("Delete group"));
        assertTrue(rows(given).contains("Exit group"));
        assertEquals(Collections.singletonList("Copy number"), labels(memberActions(given, BO)));
        // Once the account is not a member, Delete is offered instead of Exit or Add member.
        List<String> out = rows(groupScreen(group(db, Home.ME + "03", "PUBLIC", null, "key")));
        assertTrue(out.contains("Delete group") && !out.contains("Exit group") && !out.contains("Add member"));
        // getAdmin gives null for a group the account is not in.
        assertNull(db.getAdmin(Home.ME + "03"));
    }

    @Test
    public void addingAMemberNeedsTheGroupKeyAndOffersOnlyContactsOutsideTheGroupOnACurrentVersion() {
        DatabaseHelper db = Home.account();
        Home.caller(db, Home.ME, "Me", "IMS");
        Home.caller(db, BO, "Bo", "IMS");
        Home.caller(db, "#0303123456", "Cy", "IMS");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With no private key stored, Add member opens nothing and shows an alert instead.
        ContactsActivity keyless = groupScreen(group(db, Home.ME + "01", "SELF", "Y", null));
        tapRow(keyless, "Add member");
        assertNull(shadowOf(keyless).getNextStartedActivity());
        assertTrue(alert().contains("Please wait till receive message from other members"));

        ContactsActivity keyed = groupScreen(group(db, Home.ME + "02", "SELF", "Y", "key"));
        tapRow(keyed, "Add member");
        ListView picker = open(SelectContactActivity.class, shadowOf(keyed).getNextStartedActivity()).findViewById(R.id.listview);
        // BO and ME are already members, so Cy is the only contact the picker lists.
        assertEquals(1, picker.getCount());
        assertEquals("#0303123456", ((CallerDetails) picker.getItemAtPosition(0)).getCallerPhoneNo());
        Home.tap(picker, 0);
        // Cy was stored with no app version, so adding him is refused with an "old version" alert.
        assertTrue(alert().contains("old version"));
        assertEquals(Arrays.asList(Home.ME + " admin", BO), members(db, Home.ME + "02"));
        // The refused add leaves membership unchanged and queues no pending message.
        assertTrue(db.getPendingMessageDetails().isEmpty());
    }

    @Test
    public void aGroupWhosePictureCannotBeWrittenIsCreatedAndItsScreenCloses() throws Exception {
        Devices.registerApp(server, "9000000043", "Asha");
        CreateGroupActivity create = open(CreateGroupActivity.class, Util.addGroup(app, null, app));
        ((EditText) create.findViewById(R.id.callerName)).setText("Team");
        Devices.pickPicture(create);
        String folder = Util.PROFILE_PIC_PATH;
        // Points the picture folder at a subfolder that does not exist, so writing the picture
        // fails; finally restores the path even when the wait fails, so later tests see the usual
        // folder.
        Util.PROFILE_PIC_PATH = folder + "missing/";
        try {
            create.onOptionsItemSelected(Devices.item(menu(create), "Ok"));
            Devices.waitFor(create::isFinishing);
        } finally {
            Util.PROFILE_PIC_PATH = folder;
        }
        // The group is stored even though its picture could not be written.
        assertEquals("Team", new DatabaseHelper(app).getGroupCallers().get(0).getCallerName());
    }

    @Test
    public void anUnchangedGroupClosesAtOnceAndAnUpdateTheServerRefusesKeepsScreenAndName() throws Exception {
        DatabaseHelper db = Home.account();
        CallerDetails group = group(db, Home.ME + "01", "SELF", "Y", "key");
        // The group's picture is both on disk and stored with the group.
        Util.createFolderStructure(app);
        // The picture file is named by the group number without its first character, with a .jpg
        // name but PNG content.
        try (FileOutputStream out = new FileOutputStream(Util.PROFILE_PIC_PATH + group.getCallerPhoneNo().substring(1) + ".jpg")) {
            Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        group.setCallerPic(Base64.encodeToString(new byte[]{1, 2, 3}, Base64.URL_SAFE));
        db.updatedCallerPic(group);
        CreateGroupActivity same = open(CreateGroupActivity.class, Util.addGroup(app, group, app));
        // A permission result with no grants and then one denial; the assertion below checks that
        // neither makes the screen ask again.
        same.onRequestPermissionsResult(555, new String[]{Manifest.permission.CAMERA}, new int[0]);
        same.onRequestPermissionsResult(555, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(same).getLastRequestedPermission());
        same.onOptionsItemSelected(Devices.item(menu(same), "Ok"));
        // With nothing changed, Ok finishes at once without waiting on any background work.
        assertTrue(same.isFinishing());

        CreateGroupActivity renamed = open(CreateGroupActivity.class, Util.addGroup(app, group, app));
        ((EditText) renamed.findViewById(R.id.callerName)).setText("Club");
        renamed.onOptionsItemSelected(Devices.item(menu(renamed), "Ok"));
        // The backend refuses this rename; the screen reports it with a toast.
        Devices.waitFor(() -> "Group has not been updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(renamed.isFinishing());
        // On refusal the screen stays open and the stored name stays "Team".
        assertEquals("Team", db.getCaller(group.getCallerId()).getCallerName());
    }
}
