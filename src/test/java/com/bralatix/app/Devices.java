package com.bralatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.bralatix.app.account.CreateProfileActivity;
import com.bralatix.app.account.RegistrationActivity;
import com.bralatix.app.account.ValidateActivity;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.HomeActivity;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.InitializationUtil;
import com.bralatix.app.util.MessagingUtil;
import com.bralatix.app.util.Util;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Callable;

import backend.BackendServer;

/**
 * Users of one in-process backend replacement: the Robolectric app itself, registered through its
 * screens, and further devices, each a Context whose database lives in a folder of its own,
 * registered through the app's Util calls. Util's session is process-wide: use(device) switches it.
 */
public final class Devices {

    public static final String COUNTRY_CODE = "91";

    private Devices() {
    }

    /** The server on free ports, the app's host setting pointed at it; Util's flags as at a fresh start. */
    public static BackendServer startServer() throws IOException {
        BackendServer server = new BackendServer(0, 0);
        server.start();
        new DatabaseHelper(RuntimeEnvironment.getApplication()).insertPropertyConfig(Constant.HOST_NAME, "127.0.0.1:" + server.getPort());
        Util.IS_VALIDATED = false;
        Util.PHONE_VALIDATION = false;
        Util.InstanceToken = null;
        // Media files are named by server id, which each new server starts again.
        for (String folder : new String[]{Util.IMAGE_PATH, Util.VIDEO_PATH, Util.AUDIO_PATH, Util.DOC_PATH}) {
            File[] files = new File(folder).listFiles();
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
        return server;
    }

    /**
     * Registers the app as a new user (10-digit mobileNo, country 91, the last six digits as its
     * preferred number): Welcome, Registration, CreateProfile, Validate with the issued code.
     * Returns its IMS number; the home screen's intent has been taken.
     */
    public static String registerApp(BackendServer server, String mobileNo, String name) throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class, nextActivity(welcome)).setup().get();
        ((TextView) registration.findViewById(R.id.countryCode)).setText(COUNTRY_CODE);
        ((TextView) registration.findViewById(R.id.regMobileNo)).setText(mobileNo);
        registration.findViewById(R.id.validate).performClick();
        pressOk();
        Activity create = Robolectric.buildActivity(CreateProfileActivity.class, nextActivity(registration)).setup().get();
        ((TextView) create.findViewById(R.id.name)).setText(name);
        ((TextView) create.findViewById(R.id.preferedNo)).setText(mobileNo.substring(mobileNo.length() - 6));
        create.findViewById(R.id.validate).performClick();
        pressOk();
        Activity validate = Robolectric.buildActivity(ValidateActivity.class, nextActivity(create)).setup().get();
        ((TextView) validate.findViewById(R.id.activationCode)).setText(server.getActivationCode(COUNTRY_CODE + mobileNo));
        assertEquals(HomeActivity.class.getName(), nextActivity(validate).getComponent().getClassName());
        return imsNo(RuntimeEnvironment.getApplication());
    }

    /**
     * A second user on its own database, registered as a new number through Util.initialize,
     * inviteUser and activateMobileNo, its account stored as ValidateActivity stores it. Util's
     * session is switched back to the app afterwards.
     */
    public static Context newDevice(BackendServer server, String mobileNo, String name) {
        Application application = RuntimeEnvironment.getApplication();
        final File folder = application.getDir("device" + mobileNo, Context.MODE_PRIVATE);
        Context device = new ContextWrapper(application) {
            @Override
            public File getDatabasePath(String name) {
                return new File(folder, name);
            }

            @Override
            public Context getApplicationContext() {
                return this;
            }
        };
        DatabaseHelper db = new DatabaseHelper(device);
        db.insertPropertyConfig(Constant.HOST_NAME, "127.0.0.1:" + server.getPort());
        String phone = COUNTRY_CODE + mobileNo;
        assertEquals(Constant.CREATE, Util.initialize(device, COUNTRY_CODE, phone, "", mobileNo, mobileNo));
        assertEquals(Constant.SUCCESS, Util.inviteUser(device, phone, "0001", COUNTRY_CODE));
        String dob = new SimpleDateFormat("MMddyyyy").format(new Date());
        String reply = Util.activateMobileNo(device, COUNTRY_CODE, mobileNo, server.getActivationCode(phone), name, dob,
                mobileNo.substring(mobileNo.length() - 6), mobileNo, "", "", mobileNo, mobileNo, Constant.CREATE, "");
        assertTrue(reply, reply.startsWith("#"));
        String[] f = reply.split("~");
        String[][] account = {{Constant.MOBILE_NO_KEY, mobileNo}, {Constant.MY_LOCATION, "0~0~0"}, {Constant.COUNTRY_CODE_KEY, COUNTRY_CODE},
                {Constant.IMS_NO_KEY, f[0]}, {Constant.PROFILE_FIRST_NAME, f[3]}, {Constant.PROFILE_BIRTHDAY, f[1]}, {Constant.KEY, f[2]},
                {Constant.PROFILE_STATUS, "Hi! my IMS no is " + f[0]}, {Constant.UPDATED_PROFILE_PIC, "N"},
                {Constant.PRIVATE_KEY, Util.imsPrivateKey}, {Constant.PUBLIC_KEY, Util.imsPublicKey}, {Constant.BACKUP_KEY, f[5]},
                {Constant.PROFILE_PIC, ""}};
        for (String[] property : account) {
            db.insertPropertyConfig(property[0], property[1]);
        }
        InitializationUtil.initialize(db);
        use(application);
        return device;
    }

    /** Points Util's session at the device's (or the app's) account. */
    public static void use(Context device) {
        Util.initializeSession(new DatabaseHelper(device));
    }

    public static String imsNo(Context device) {
        return new DatabaseHelper(device).getPropertyValue(Constant.IMS_NO_KEY);
    }

    /** Runs the main looper until done holds (background tasks have 20 s). */
    public static void waitFor(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    /** The next screen of the app started (from any screen), once background work has started it. */
    public static Intent nextActivity(final Activity from) throws Exception {
        final Intent[] next = new Intent[1];
        waitFor(() -> {
            // Permission requests are started activities too: they are passed over.
            while ((next[0] = shadowOf(from).getNextStartedActivity()) != null) {
                if (next[0].getComponent() != null && from.getPackageName().equals(next[0].getComponent().getPackageName())) {
                    return true;
                }
            }
            return false;
        });
        return next[0];
    }

    /** Presses the Ok button of the IMSDialog on the screen. */
    public static void pressOk() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.btn_ok_dialog).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device sends text of the message type to the number through its own sync. */
    public static void send(Context device, String to, String text, String type) {
        MessageDetails message = new MessageDetails();
        message.setNo(to);
        message.setToNo(to);
        message.setFromNo(imsNo(device));
        message.setMessage(text);
        message.setMessageType(type);
        message.setStatus("N");
        message.setMessageCreatedOn(new Date());
        new DatabaseHelper(device).createMessage(message);
        sync(device);
    }

    /** The device's message exchange with the server, as its sync runs it. */
    public static void sync(Context device) {
        use(device);
        MessagingUtil.sendReceiveInfo(device, new DatabaseHelper(device));
        use(RuntimeEnvironment.getApplication());
    }

    public static MenuItem item(Menu menu, String title) {
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** Picks a picture for the screen's contactPhoto through the system picker and the cropper, as a user does. */
    public static void pickPicture(Activity screen) throws Exception {
        screen.findViewById(R.id.contactPhoto).performClick();
        screen.onRequestPermissionsResult(555, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        File picture = new File(screen.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ShadowActivity shadow = shadowOf(screen);
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        Intent crop = shadow.getNextStartedActivityForResult().intent;
        assertSame(crop, shadow.getNextStartedActivity());
        Activity cropper = Robolectric.buildActivity(CropImageActivity.class, crop).setup().get();
        button(cropper.getWindow().getDecorView()).performClick();
        shadow.receiveResult(crop, shadowOf(cropper).getResultCode(), shadowOf(cropper).getResultIntent());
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
}
