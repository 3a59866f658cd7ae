package com.bralatix.app.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.view.menu.MenuBuilder;

import com.bralatix.app.ButtonDetails;
import com.bralatix.app.Devices;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.contacts.ContactsActivity;
import com.bralatix.app.contacts.CreateCallerActivity;
import com.bralatix.app.contacts.CreateGroupActivity;
import com.bralatix.app.contacts.SelectContactActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.service.IMSMessageService;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.util.Util;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import backend.BackendServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Home.RealParent.class, Home.RealTabActivity.class, Home.RealTabHost.class, Home.RealTabSpec.class, Home.NoSdkSandbox.class})
public class GroupTest {

    private BackendServer server;

    @Before
    public void startServer() throws Exception {
        server = Devices.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private static <T extends Activity> T open(Class<T> screen, Intent intent) {
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    private static Menu menu(Activity activity) {
        Menu menu = new MenuBuilder(activity);
        activity.onCreateOptionsMenu(menu);
        return menu;
    }

    /** Taps the detail row with the label on a contact's or group's screen. */
    private static void tapRow(ContactsActivity screen, String label) {
        ListView rows = screen.findViewById(R.id.listview);
        for (int i = 0; i < rows.getCount(); i++) {
            if (label.equals(((ButtonDetails) rows.getItemAtPosition(i)).getLabel())) {
                Home.tap(rows, i);
                return;
            }
        }
        throw new AssertionError("no row " + label);
    }

    private static Button button(View view) {
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Button button = button(((ViewGroup) view).getChildAt(i));
            if (button != null) {
                return button;
            }
        }
        return view instanceof Button ? (Button) view : null;
    }

    /** Picks a picture through the system picker and the cropper, as a user does. */
    private static void pickPicture(CreateGroupActivity create) throws Exception {
        create.findViewById(R.id.contactPhoto).performClick();
        create.onRequestPermissionsResult(555, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        File picture = new File(create.getCacheDir(), "team.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(create);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        button(cropper.getWindow().getDecorView()).performClick();
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
    }

    @Test
    //@GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aNewGroupIsCreatedWithItsKeyAndPictureAndAnAddedMemberReceivesIt() throws Exception {
        String me = Devices.registerApp(server, "9000000041", "Asha");
        Context bo = Devices.newDevice(server, "9000000042", "Bo");
        final String boNo = Devices.imsNo(bo);
        final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        CreateCallerActivity editor = open(CreateCallerActivity.class, Util.addNewCaller(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication(), boNo));
        ((EditText) editor.findViewById(R.id.callerName)).setText("Bo");
        editor.onOptionsItemSelected(Home.item(menu(editor), "Ok"));
        open(ContactsActivity.class, shadowOf(editor).getNextStartedActivity());
        Devices.waitFor(() -> db.getCallerByPhoneNo(boNo).getAppVersionInt() >= 14);

        HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        tabs.onOptionsItemSelected(Home.item(menu(tabs), "New group"));
        final CreateGroupActivity create = open(CreateGroupActivity.class, shadowOf((Activity) tabs).getNextStartedActivity());
        ((EditText) create.findViewById(R.id.callerName)).setText("Team");
        pickPicture(create);
        create.onOptionsItemSelected(Home.item(menu(create), "Ok"));
        Devices.waitFor(create::isFinishing);

        final CallerDetails group = db.getGroupCallers().get(0);
        String groupNo = group.getCallerPhoneNo();
        assertEquals("Team", group.getCallerName());
        assertTrue(groupNo.startsWith(me));
        assertNotNull(group.getPublicKey());
        assertNotNull(group.getPrivateKey());
        assertEquals(1, db.getIsAdmin(groupNo, me));
        assertEquals("created group \"Team\"", db.getMessageDetailsByNo(groupNo).get(0).getMessage());
        assertTrue(new File(System.getProperty("java.io.tmpdir"), "firebase-storage/storage-bucket.example/picprofile/"
                + groupNo.substring(1) + ".png").length() > 0);

        ContactsActivity groupScreen = open(ContactsActivity.class, shadowOf(create).getNextStartedActivity());
        tapRow(groupScreen, "Add member");
        SelectContactActivity picker = open(SelectContactActivity.class, shadowOf(groupScreen).getNextStartedActivity());
        Home.tap((ListView) picker.findViewById(R.id.listview), 0);
        Robolectric.buildService(IMSMessageService.class, Home.started(IMSMessageService.class)).create().startCommand(0, 1);
        Devices.waitFor(() -> db.getNonSyncGrountContacts().isEmpty() && db.getPendingMessageDetails().isEmpty());

        Home.sync(bo);
        DatabaseHelper boDb = new DatabaseHelper(bo);
        CallerDetails received = boDb.getCallerByPhoneNo(groupNo);
        assertEquals("Team", received.getCallerName());
        assertEquals(group.getPublicKey(), received.getPublicKey());
        assertEquals(group.getPrivateKey(), received.getPrivateKey());
        List<CallerDetails> members = boDb.getGroupMembers(groupNo);
        assertEquals(2, members.size());
        assertEquals(1, boDb.getIsAdmin(groupNo, me));
    }
}
