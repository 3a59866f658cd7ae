/*
 * Each test starts a backend server and registers an app number on it. It then builds the expected
 * instance string as the Firebase instance id, a tilde, and the token. The home test waits until
 * the server records that string for the number. The service tests run IMSMessageService or
 * RegistrationIntentService with an instance extra, then compare the server's copy and the stored
 * INSTANCE_ID and INSTANCE_TOKEN properties with it. A second run, after the stored token is
 * overwritten, checks when the stored pair is left untouched.
 */
package com.bralatix.app.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;

import com.bralatix.app.Devices;
import com.bralatix.app.MainActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.service.IMSMessageService;
import com.bralatix.app.service.RegistrationIntentService;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/**
 * The instance id and token reach the server: from the home screen, and from the services asked
 * to SYNC_INSTANCE, which keep them once the server answers IHUS.
 */
@RunWith(RobolectricTestRunner.class)
public class InstanceTest {

    private BackendServer server;
    private String imsNo;
    private String instance;
    /**
     * Opens the same application database the services write, so their stored properties can be
     * read back here.
     */
    private final DatabaseHelper db = new DatabaseHelper(RuntimeEnvironment.getApplication());

    @Before
    public void setUp() throws Exception {
        server = Devices.startServer();
        imsNo = Devices.registerApp(server, "9812500001", "Asha");
        FirebaseApp.getApps(RuntimeEnvironment.getApplication());
        Task<InstanceIdResult> token = FirebaseInstanceId.getInstance().getInstanceId();
        // getInstanceId completes asynchronously. Waiting for completion lets getResult below
        // return the token instead of throwing.
        Devices.waitFor(token::isComplete);
        // The expected string is the id and the token joined by a tilde, the same form the tests
        // build from the two stored properties.
        instance = FirebaseInstanceId.getInstance().getId() + "~" + token.getResult().getToken();
    }

    @After
    public void tearDown() {
        // Stops the server after each test, so the next setUp starts from a fresh one.
        server.stop();
    }

    /**
     * Runs the service's start as the system would and waits until it stops itself. Its work runs
     * on its own thread, so the main looper is not run meanwhile.
     */
    private static void run(Class<? extends Service> type, String request, String instance) throws Exception {
        // REQUEST_STRING selects the work the service does, and REQUEST_INSTANCE carries the flag
        // that decides whether the instance is synced.
        Intent intent = new Intent().putExtra("REQUEST_STRING", request).putExtra("REQUEST_INSTANCE", instance);
        // Create and then one start command with flags 0 and start id 1, as the system would
        // deliver them.
        Service service = Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
        // Polls every 10 ms for at most 2000 rounds, about 20 seconds; after that the assert fails
        // if the service has not stopped itself.
        for (int i = 0; i < 2000 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(10);
        }
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void homeScreenRegistersTheInstance() throws Exception {
        // The welcome screen must hand on to MainActivity, which needs a number already
        // registered.
        Intent home = Devices.nextActivity(Robolectric.buildActivity(WelcomeActivity.class).setup().get());
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        Robolectric.buildActivity(MainActivity.class, home).setup();
        // Waits until the server holds exactly the expected id~token for this number; a different
        // token or none keeps the wait going.
        Devices.waitFor(() -> instance.equals(server.getInstance(imsNo)));
    }

    @Test
    public void messageServiceKeepsTheInstanceOnceTheServerTakesIt() throws Exception {
        run(IMSMessageService.class, "AUTO_PUSH_DATA", "SYNC_INSTANCE");
        assertEquals(instance, server.getInstance(imsNo));
        assertEquals(instance, db.getPropertyValue(Constant.INSTANCE_ID) + "~" + db.getPropertyValue(Constant.INSTANCE_TOKEN));

        // The local token is changed and the password made wrong, so the server refuses the next
        // sync. The test expects the stored token to stay "old", which means the pair is written
        // only after the server accepts it.
        db.updatedPropertyValue(Constant.INSTANCE_TOKEN, "old");
        Util.imsPassword = "wrong";
        run(IMSMessageService.class, "AUTO_PUSH_DATA", "SYNC_INSTANCE");
        assertEquals("old", db.getPropertyValue(Constant.INSTANCE_TOKEN));
    }

    @Test
    public void registrationServiceSendsTheInstanceWhenAsked() throws Exception {
        // The registration service is started with no request string, only the instance flag.
        run(RegistrationIntentService.class, null, "SYNC_INSTANCE");
        assertEquals(instance, server.getInstance(imsNo));
        assertEquals(instance, db.getPropertyValue(Constant.INSTANCE_ID) + "~" + db.getPropertyValue(Constant.INSTANCE_TOKEN));

        db.updatedPropertyValue(Constant.INSTANCE_TOKEN, "old");
        // With DONT_SYNC_INSTANCE the service is expected to leave the stored token as it was.
        run(RegistrationIntentService.class, null, "DONT_SYNC_INSTANCE");
        assertEquals("old", db.getPropertyValue(Constant.INSTANCE_TOKEN));
    }
}
