/*
 * Drives the settings screens of an app registered against a fresh in-memory backend for each
 * test. Each test starts from the home screen's settings button and follows every started intent
 * into the next screen, built with Robolectric. Helpers open a list row by its title, press a
 * toolbar's Ok item, read the latest dialog's text and check the end state of signing out. Tests
 * then read what the app stored through its DatabaseHelper. setUp has to run before any helper,
 * since its registration supplies me, the number the screens and assertions are checked against.
 */
package com.bralatix.app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.Menu;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.account.ManageProfileActivity;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.setting.AboutActivity;
import com.bralatix.app.setting.HelpActivity;
import com.bralatix.app.setting.MessageSettingActivity;
import com.bralatix.app.setting.SettingsActivity;
import com.bralatix.app.setting.SettingsActivityOld;
import com.bralatix.app.tabactivity.HomeActivity;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import backend.BackendServer;

/**
 * The settings screens of a registered app: their rows, the switches and privacy, the message
 * backup and its restore, and signing out, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * The application context Robolectric provides; db here and the DatabaseHelper built in
     * assertSignedOut both open the app's database through it.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final DatabaseHelper db = new DatabaseHelper(app);
    /**
     * A new backend for each test, so users, queued messages and privacy choices never carry over
     * between tests.
     */
    private BackendServer server;
    /**
     * The number registerApp returns; the deactivate test matches it against the stored IMS_NO_KEY
     * property, and message uses it as the sender.
     */
    private String me;

    @Before
    public void setUp() throws Exception {
        server = Devices.startServer();
        me = Devices.registerApp(server, "9000000031", "Asha");
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Settings as the home screen's settings button opens them. */
    private SettingsActivity settings() throws Exception {
        // The home screen is fully set up (created, started and resumed) before its settings
        // button is clicked; the intent that click starts becomes the SettingsActivity's own
        // intent.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        home.findViewById(R.id.settingButton).performClick();
        return Robolectric.buildActivity(SettingsActivity.class, Devices.nextActivity(home)).setup().get();
    }

    /** Taps the row of the screen's settings list; the screen it opened, if any. */
    private static Intent open(Activity from, String row) throws Exception {
        ListView list = from.findViewById(R.id.settingList);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are read from the adapter rather than from the list's children, so a row is
            // found whether or not it is laid out; its title must match row exactly.
            TextView title = list.getAdapter().getView(i, null, list).findViewById(R.id.title);
            if (row.equals(title.getText().toString())) {
                shadowOf(list).performItemClick(i);
                // The started intent is taken off the shadow's queue, so a later call sees only
                // newer starts; the result is null when the click started nothing.
                return shadowOf(from).getNextStartedActivity();
            }
        }
        // A title missing from the list fails the test and names that title.
        throw new AssertionError("no row " + row);
    }

    private static String className(Intent intent) {
        // Works only for explicit intents; the help pages' web intents have no component and are
        // read through getDataString instead.
        return intent.getComponent().getClassName();
    }

    /** Taps the "Ok" item of the screen's toolbar. */
    private static void ok(Activity activity) {
        // Running the main looper's queued tasks first lets pending UI work, such as filling the
        // toolbar menu, finish before the Ok item is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        activity.onOptionsItemSelected(Devices.item(menu, "Ok"));
    }

    private static String dialogText() {
        // Reads only the most recent dialog, so each check has to follow the click that opened it.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog)).getText().toString();
    }

    /**
     * Sets the text straight on the view, with no key events, so only the screen's reading of the
     * field on Ok or on a button click is exercised.
     */
    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Signing out: the data is gone and the task restarts at the welcome screen. */
    private void assertSignedOut(Activity from) throws Exception {
        Intent welcome = Devices.nextActivity(from);
        // Signing out must start WelcomeActivity with FLAG_ACTIVITY_CLEAR_TOP set, remove the
        // stored IMS number and reset the static Util.imsPassword to an empty string.
        assertEquals(WelcomeActivity.class.getName(), className(welcome));
        assertTrue((welcome.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
        assertNull(new DatabaseHelper(app).getPropertyValue(Constant.IMS_NO_KEY));
        assertEquals("", Util.imsPassword);
    }

    @Test
    public void eachSettingsRowOpensItsScreenAndHelpAndAboutRowsTheirPages() throws Exception {
        SettingsActivity settings = settings();
        // Each pair is a row title and the activity its click must start; the first row carries
        // the registered name, and Privacy, Notifications and Storage all lead to
        // SettingsActivityOld.
        String[][] rows = {{"Asha", ManageProfileActivity.class.getName()}, {"Privacy", SettingsActivityOld.class.getName()},
                {"Notifications", SettingsActivityOld.class.getName()}, {"Storage", SettingsActivityOld.class.getName()},
                {"Message", MessageSettingActivity.class.getName()}, {"Help", HelpActivity.class.getName()},
                {"About", AboutActivity.class.getName()}};
        for (String[] row : rows) {
            assertEquals(row[1], className(open(settings, row[0])));
        }
        // The Help row's intent is built into a HelpActivity; open also works on that screen
        // because it uses the same list and title ids, and its rows start intents whose data is a
        // web address.
        HelpActivity help = Robolectric.buildActivity(HelpActivity.class, open(settings, "Help")).setup().get();
        assertEquals("https://messenger.example/help", open(help, "Help").getDataString());
        assertEquals("https://messenger.example/termsandprivacy", open(help, "Terms & Privacy Policy").getDataString());
        assertEquals("https://messenger.example/app", open(help, "Rate Us").getDataString());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, open(settings, "About")).setup().get();
        assertEquals(Constant.URL_FAQ_PAGE, open(about, "FAQ").getDataString());
        // The main screen's settings page lists the same rows, Sign Out last.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // After navigating, the main looper is idled so the settings page and its list exist
        // before open looks up R.id.settingList on the activity.
        main.getNavController().navigate(R.id.navigation_setting);
        shadowOf(Looper.getMainLooper()).idle();
        for (String[] row : rows) {
            assertEquals(row[1], className(open(main, row[0])));
        }
        // Sign Out asks first; pressOk confirms, and the same end state as from the settings
        // screen is expected.
        open(main, "Sign Out");
        Devices.pressOk();
        assertSignedOut(main);
    }

    @Test
    public void signOutRowWipesTheAppAndReturnsToTheWelcomeScreen() throws Exception {
        SettingsActivity settings = settings();
        open(settings, "Sign Out");
        // The confirmation appears before anything is wiped, so cancelling at this point would
        // keep the account.
        assertEquals("Are you sure to sign out?", dialogText());
        Devices.pressOk();
        assertSignedOut(settings);
    }

    @Test
    public void switchesAreStoredAtOnceAndPrivacyWhenTheServerTookIt() throws Exception {
        // The Privacy row's intent builds the old settings screen; right after registration,
        // family sharing is stored as "true".
        SettingsActivityOld old = Robolectric.buildActivity(SettingsActivityOld.class, open(settings(), "Privacy")).setup().get();
        assertEquals("true", db.getPropertyValue(Constant.SHARED_WITH_FAMILY));
        ((Switch) old.findViewById(R.id.showNotification)).setChecked(false);
        ((Switch) old.findViewById(R.id.sound)).setChecked(false);
        ((Switch) old.findViewById(R.id.autoDeleteNotificaton)).setChecked(false);
        ((Switch) old.findViewById(R.id.images)).setChecked(true);
        ((Switch) old.findViewById(R.id.shareWithFamily)).setChecked(false);
        // The four display switches are stored as soon as Ok is pressed, which is why they are
        // checked before any wait. The privacy switch is stored only after the server took it,
        // which the screen marks by finishing: family turns "false", while friend, never touched,
        // stays "true".
        ok(old);
        assertEquals("false", db.getPropertyValue(Constant.SHOW_NOTIFICATION));
        assertEquals("false", db.getPropertyValue(Constant.PLAY_SOUND));
        assertEquals("false", db.getPropertyValue(Constant.AUTO_DELETE_NOTIFICATION));
        assertEquals("true", db.getPropertyValue(Constant.AUTO_DOWNLOAD_IMAGES));
        Devices.waitFor(old::isFinishing);
        assertEquals("false", db.getPropertyValue(Constant.SHARED_WITH_FAMILY));
        assertEquals("true", db.getPropertyValue(Constant.SHARED_WITH_FRIEND));
    }

    @Test
    public void privacyIsNotStoredAndTheScreenStaysWhenTheServerIsDown() throws Exception {
        SettingsActivityOld old = Robolectric.buildActivity(SettingsActivityOld.class, open(settings(), "Privacy")).setup().get();
        ((Switch) old.findViewById(R.id.shareWithOffice)).setChecked(false);
        // With the server stopped, the privacy post gets no answer, so the screen shows its
        // failure toast, keeps office sharing at "true" and stays open.
        server.stop();
        ok(old);
        // The toast is polled for because the failure is reported after the request returns, not
        // during the Ok press itself.
        Devices.waitFor(() -> "Privacy has not been updated successfully.".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("true", db.getPropertyValue(Constant.SHARED_WITH_OFFICE));
        assertFalse(old.isFinishing());
    }

    @Test
    public void deactivateAsksFirstThenFreesTheNumberAndWipesTheApp() throws Exception {
        SettingsActivityOld old = Robolectric.buildActivity(SettingsActivityOld.class, open(settings(), "Privacy")).setup().get();
        old.findViewById(R.id.deactivate).performClick();
        assertEquals("Are you sure to deactivate the profile?", dialogText());
        // Cancel leaves the account untouched: the number is still stored and no screen was
        // started.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_cancel_dialog).performClick();
        assertEquals(me, db.getPropertyValue(Constant.IMS_NO_KEY));
        assertNull(shadowOf(old).getNextStartedActivity());

        old.findViewById(R.id.deactivate).performClick();
        // Confirming removes the user from the backend by phone number and then signs the app out.
        Devices.pressOk();
        assertSignedOut(old);
        // The number is free: it registers again as a new user.
        Devices.newDevice(server, "9000000031", "Asha");
    }

    @Test
    public void backupNeedsTwoEqualPasswordsOf8AndRestoreGivesTheBackedUpMessagesBack() throws Exception {
        // One message exists before any backup; backedUp holds its encrypted column as the rows
        // stood at that point.
        message("see you at 8 ~ ok?");
        List<String> backedUp = encrypted();
        MessageSettingActivity screen = Robolectric.buildActivity(MessageSettingActivity.class, open(settings(), "Message")).setup().get();
        // Each try gives a password, its repeat and the dialog text expected. Seven characters are
        // rejected, eight characters that differ in the repeat are rejected, and seventeen or
        // exactly eight equal characters succeed. The last successful backup uses secret12, the
        // password the restore later needs.
        String[][] tries = {{"secret1", "secret1", "Password should be minimum 8 character length."},
                {"secret12", "secret13", "Password and repeat password should be same."},
                {"secret12secret12!", "secret12secret12!", "Backup has been completed successfully."},
                {"secret12", "secret12", "Backup has been completed successfully."}};
        for (String[] attempt : tries) {
            type(screen, R.id.password, attempt[0]);
            type(screen, R.id.repassword, attempt[1]);
            screen.findViewById(R.id.layout2btn).performClick();
            // Each click is followed by pressOk before the dialog is read, and the expected text
            // is wrapped in one newline on each side.
            Devices.pressOk();
            assertEquals("\n" + attempt[2] + "\n", dialogText());
        }
        // A second message after the backup makes the two lists differ: current has two rows,
        // backedUp has one.
        message("after the backup");
        List<String> current = encrypted();
        String[][] restores = {{"secret13", "Invalid password. Please provide correct password."},
                {"secret13secret13!", "Invalid password. Please provide correct password."},
                {"secret12", "Messages has been restored successfully."}};
        for (String[] attempt : restores) {
            type(screen, R.id.password2, attempt[0]);
            screen.findViewById(R.id.layout3btn).performClick();
            Devices.pressOk();
            assertEquals("\n" + attempt[1] + "\n", dialogText());
            // The reference comparison singles out the third attempt. Wrong passwords leave both
            // current rows in place, while restoring with secret12 brings back exactly the one
            // backed-up row and drops the later message.
            assertEquals(attempt == restores[2] ? backedUp : current, encrypted());
        }
    }

    @Test
    public void profileNameStatusAndPhotoGoToTheServerAreStoredAndReachPeers() throws Exception {
        // Bo is a second registered device. Storing Asha as Bo's contact and having Bo message her
        // make Bo one of her peers on the backend, so her profile change is queued for Bo.
        Context bo = Devices.newDevice(server, "9000000032", "Bo");
        Peers.contact(bo, me, "Asha");
        Devices.send(bo, me, "hi", "M");
        SettingsActivity settings = settings();
        ManageProfileActivity profile = Robolectric.buildActivity(ManageProfileActivity.class, open(settings, "Asha")).setup().get();
        type(profile, R.id.firstName, "Asha K");
        type(profile, R.id.status, "At work");
        // A cancelled or denied camera permission asks no more.
        profile.onRequestPermissionsResult(555, new String[0], new int[0]);
        // An empty result stands for a cancelled request; after that and after a camera denial,
        // the screen must not ask for the permission again.
        profile.onRequestPermissionsResult(555, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(profile).getLastRequestedPermission());
        // A picked picture makes the update carry a new picture; after Ok, the screen finishes
        // once the server has answered.
        Devices.pickPicture(profile);
        ok(profile);
        Devices.waitFor(profile::isFinishing);
        assertEquals("Asha K", db.getPropertyValue(Constant.PROFILE_FIRST_NAME));
        assertEquals("At work", db.getPropertyValue(Constant.PROFILE_STATUS));
        assertEquals("Y", db.getPropertyValue(Constant.UPDATED_PROFILE_PIC));
        assertTrue(db.getPropertyValue(Constant.PROFILE_PIC).length() > 0);
        // Bo's next sync brings the new status and the picture.
        Devices.sync(bo);
        final DatabaseHelper boDb = new DatabaseHelper(bo);
        assertEquals("At work", boDb.getCallerByPhoneNo(me).getStatus());
        Devices.waitFor(() -> boDb.getCallerByPhoneNo(me).getCallerPic() != null);
        // The settings row shows the new name; a change of the city alone is saved too.
        profile = Robolectric.buildActivity(ManageProfileActivity.class, open(settings, "Asha K")).setup().get();
        type(profile, R.id.city, "Pune");
        ok(profile);
        Devices.waitFor(profile::isFinishing);
        assertEquals("Pune", db.getPropertyValue(Constant.PROFILE_CITY));
    }

    /** A sent message row as the chat stores it. */
    private void message(String text) {
        // Fills the fields of an outgoing row; each call adds one row to the database that
        // encrypted reads back.
        MessageDetails message = new MessageDetails();
        message.setNo("#0202123456");
        message.setFromNo(me);
        message.setToNo("#0202123456");
        message.setMessage(text);
        message.setMessageType("O");
        message.setStatus("R");
        message.setMessageCreatedOn(new Date());
        db.createMessage(message);
    }

    /**
     * Lists the encrypted column of every stored message in the order getAllMessageDetails returns
     * them, so comparing two lists checks both row count and order.
     */
    private List<String> encrypted() {
        List<String> rows = new ArrayList<String>();
        for (MessageDetails message : db.getAllMessageDetails()) {
            rows.add(message.getEncrypted());
        }
        return rows;
    }
}
