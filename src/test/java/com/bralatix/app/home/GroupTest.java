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
    public void aNewGroupIsCreatedWithItsKeyAndPictureAndAnAddedMemberReceivesIt() throws Exception {
        long t=System.currentTimeMillis();
        String me = Devices.registerApp(server, "9000000041", "Asha");
        System.out.println("TIME 125 " + (System.currentTimeMillis()-t));
        Context bo = Devices.newDevice(server, "9000000042", "Bo");
        System.out.println("TIME 127 " + (System.currentTimeMillis()-t));
        final String boNo = Devices.imsNo(bo);
        System.out.println("TIME 129 " + (System.currentTimeMillis()-t));
        final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());
        System.out.println("TIME 131 " + (System.currentTimeMillis()-t));
        CreateCallerActivity editor = open(CreateCallerActivity.class, Util.addNewCaller(RuntimeEnvironment.getApplication(), RuntimeEnvironment.getApplication(), boNo));
        System.out.println("TIME 133 " + (System.currentTimeMillis()-t));
        ((EditText) editor.findViewById(R.id.callerName)).setText("Bo");
        System.out.println("TIME 135 " + (System.currentTimeMillis()-t));
        editor.onOptionsItemSelected(Home.item(menu(editor), "Ok"));
        System.out.println("TIME 137 " + (System.currentTimeMillis()-t));
        open(ContactsActivity.class, shadowOf(editor).getNextStartedActivity());
        System.out.println("TIME 139 " + (System.currentTimeMillis()-t));
        Devices.waitFor(() -> db.getCallerByPhoneNo(boNo).getAppVersionInt() >= 14);
        System.out.println("TIME 141 " + (System.currentTimeMillis()-t));

        HomeTabActivity tabs = Robolectric.buildActivity(HomeTabActivity.class).setup().get();
        System.out.println("TIME 144 " + (System.currentTimeMillis()-t));
        tabs.onOptionsItemSelected(Home.item(menu(tabs), "New group"));
        System.out.println("TIME 146 " + (System.currentTimeMillis()-t));
        final CreateGroupActivity create = open(CreateGroupActivity.class, shadowOf((Activity) tabs).getNextStartedActivity());
        System.out.println("TIME 148 " + (System.currentTimeMillis()-t));
        ((EditText) create.findViewById(R.id.callerName)).setText("Team");
        System.out.println("TIME 150 " + (System.currentTimeMillis()-t));
        pickPicture(create);
        long started = System.currentTimeMillis() / 1000 * 1000;
        System.out.println("TIME 152 " + (System.currentTimeMillis()-t));
        create.onOptionsItemSelected(Home.item(menu(create), "Ok"));
        System.out.println("TIME 154 " + (System.currentTimeMillis()-t));
        Devices.waitFor(create::isFinishing);
        System.out.println("TIME 156 " + (System.currentTimeMillis()-t));

        final CallerDetails group = db.getGroupCallers().get(0);
        System.out.println("TIME 159 " + (System.currentTimeMillis()-t));
        String groupNo = group.getCallerPhoneNo();
        System.out.println("TIME 161 " + (System.currentTimeMillis()-t));
        assertEquals("Team", group.getCallerName());
        System.out.println("TIME 163 " + (System.currentTimeMillis()-t));
        assertTrue(groupNo.startsWith(me));
        System.out.println("TIME 165 " + (System.currentTimeMillis()-t));
        assertNotNull(group.getPublicKey());
        System.out.println("TIME 167 " + (System.currentTimeMillis()-t));
        assertNotNull(group.getPrivateKey());
        System.out.println("TIME 169 " + (System.currentTimeMillis()-t));
        assertEquals(1, db.getIsAdmin(groupNo, me));
        System.out.println("TIME 171 " + (System.currentTimeMillis()-t));
        assertEquals("created group \"Team\"", db.getMessageDetailsByNo(groupNo).get(0).getMessage());
        System.out.println("TIME 173 " + (System.currentTimeMillis()-t));
        File uploaded = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/storage-bucket.example/picprofile/"
                + groupNo.substring(1) + ".png");
        assertTrue(uploaded.length() > 0 && uploaded.lastModified() >= started);

        ContactsActivity groupScreen = open(ContactsActivity.class, shadowOf(create).getNextStartedActivity());
        System.out.println("TIME 178 " + (System.currentTimeMillis()-t));
        tapRow(groupScreen, "Add member");
        System.out.println("TIME 180 " + (System.currentTimeMillis()-t));
        SelectContactActivity picker = open(SelectContactActivity.class, shadowOf(groupScreen).getNextStartedActivity());
        System.out.println("TIME 182 " + (System.currentTimeMillis()-t));
        Home.tap((ListView) picker.findViewById(R.id.listview), 0);
        System.out.println("TIME 184 " + (System.currentTimeMillis()-t));
        Robolectric.buildService(IMSMessageService.class, Home.started(IMSMessageService.class)).create().startCommand(0, 1);
        System.out.println("TIME 186 " + (System.currentTimeMillis()-t));
        Devices.waitFor(() -> db.getNonSyncGrountContacts().isEmpty() && db.getPendingMessageDetails().isEmpty());
        System.out.println("TIME 188 " + (System.currentTimeMillis()-t));

        Home.sync(bo);
        System.out.println("TIME 191 " + (System.currentTimeMillis()-t));
        DatabaseHelper boDb = new DatabaseHelper(bo);
        System.out.println("TIME 193 " + (System.currentTimeMillis()-t));
        CallerDetails received = boDb.getCallerByPhoneNo(groupNo);
        System.out.println("TIME 195 " + (System.currentTimeMillis()-t));
        assertEquals("Team", received.getCallerName());
        System.out.println("TIME 197 " + (System.currentTimeMillis()-t));
        assertEquals(group.getPublicKey(), received.getPublicKey());
        System.out.println("TIME 199 " + (System.currentTimeMillis()-t));
        assertEquals(group.getPrivateKey(), received.getPrivateKey());
        System.out.println("TIME 201 " + (System.currentTimeMillis()-t));
        List<CallerDetails> members = boDb.getGroupMembers(groupNo);
        System.out.println("TIME 203 " + (System.currentTimeMillis()-t));
        assertEquals(2, members.size());
        System.out.println("TIME 205 " + (System.currentTimeMillis()-t));
        assertEquals(1, boDb.getIsAdmin(groupNo, me));
        System.out.println("TIME 207 " + (System.currentTimeMillis()-t));
    }
}
