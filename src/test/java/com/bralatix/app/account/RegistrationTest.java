/*
 * Walks the registration screens against a backend server started fresh for each test. register
 * enters a number from the launcher's registration screen, and createProfile fills and confirms
 * the profile form. validation chains both to reach the activation code screen. Devices.pressOk
 * confirms the latest dialog, and Devices.nextActivity yields the intent an activity started, so
 * each step builds the next screen from the previous one's intent. Results are read back from the
 * server's activation codes, from DatabaseHelper properties and from Util statics.
 */
package com.bralatix.app.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.bralatix.app.Devices;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.HomeActivity;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.ConnectionUtil;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.ContactUtil;
import com.bralatix.app.util.SecurityUtil;
import com.bralatix.app.util.Util;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import backend.BackendServer;

/**
 * Registration from the launcher: the number, the profile, the code, and a second activation of
 * the same number, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {

    private BackendServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Uses the same application context as the screens, so properties they store are visible
     * through it.
     */
    private final DatabaseHelper db = new DatabaseHelper(app);

    @Before
    public void setUp() throws Exception {
        server = Devices.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Launcher -> RegistrationActivity, number entered and sent. */
    private Activity register(String mobileNo) throws Exception {
        Activity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        // Registration is built from the intent the launcher actually starts, not a hand-made one.
        Activity registration = Robolectric.buildActivity(RegistrationActivity.class, Devices.nextActivity(welcome)).setup().get();
        type(registration, R.id.countryCode, Devices.COUNTRY_CODE);
        type(registration, R.id.regMobileNo, mobileNo);
        // The number is submitted here, and register returns before any dialog is answered; each
        // caller presses OK or reads the refusal itself.
        registration.findViewById(R.id.validate).performClick();
        return registration;
    }

    /** The profile screen with name and preferred number entered, confirmed. */
    private Activity createProfile(Intent intent, String name, String six) {
        Activity create = Robolectric.buildActivity(CreateProfileActivity.class, intent).setup().get();
        type(create, R.id.name, name);
        type(create, R.id.preferedNo, six);
        create.findViewById(R.id.validate).performClick();
        // Accepts the confirmation dialog that shows the IMS number to be created.
        Devices.pressOk();
        return create;
    }

    /** A new number through registration and profile to the validation screen. */
    private Activity validation(String mobileNo, String six) throws Exception {
        Activity registration = register(mobileNo);
        Devices.pressOk();
        Activity create = createProfile(Devices.nextActivity(registration), "Asha", six);
        // Only the profile's intent to ValidateActivity is followed; the activation code itself is
        // not entered here.
        return Robolectric.buildActivity(ValidateActivity.class, Devices.nextActivity(create)).setup().get();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    private static String dialogText() {
        TextView text = ShadowDialog.getLatestDialog().findViewById(R.id.text_dialog);
        // Returns an empty string when the latest dialog has no text_dialog view, so the contains
        // and startsWith checks fail instead of throwing.
        return text == null ? "" : text.getText().toString();
    }

    private static void waitForDialog(final String text) throws Exception {
        // Server answers arrive from background requests, so the dialog text is polled until it
        // contains the fragment.
        Devices.waitFor(() -> dialogText().contains(text));
    }

    private static String className(Intent intent) {
        return intent.getComponent().getClassName();
    }

    @Test
    public void newNumberGoesToProfileCreationAndKnownNumberToValidation() throws Exception {
        Activity registration = register("9812300001");
        Devices.pressOk();
        Intent next = Devices.nextActivity(registration);
        assertEquals(CreateProfileActivity.class.getName(), className(next));
        assertEquals("9812300001", next.getStringExtra(Constant.MOBILE_NO_KEY));
        // The server key is the number with 91 in front. A new number has no activation code yet,
        // because the code is requested from the profile screen, as the next test shows.
        assertNull(server.getActivationCode("919812300001"));

        // Registers 9812300002 on the server first, so entering it again takes the known-number
        // path.
        Devices.newDevice(server, "9812300002", "Ravi");
        registration = register("9812300002");
        Devices.pressOk();
        assertEquals(ValidateActivity.class.getName(), className(Devices.nextActivity(registration)));
        // A known number sets the action to VALIDATE, leaves phone validation off, and has the
        // server hold a six-digit code.
        assertEquals(Constant.VALIDATE, Util.ACTION);
        assertFalse(Util.PHONE_VALIDATION);
        assertTrue(server.getActivationCode("919812300002").matches("[0-9]{6}"));
    }

    @Test
    public void numberUnderTenDigitsOrWithoutCountryCodeIsRefusedOnScreen() throws Exception {
        // Nine digits, one short of the ten required.
        Activity registration = register("981230000");
        assertTrue(dialogText().contains("Please enter your 10 digit phone number"));
        // An empty country code with a valid ten-digit number tests the country code rule on its
        // own.
        type(registration, R.id.countryCode, "");
        type(registration, R.id.regMobileNo, "9812300000");
        registration.findViewById(R.id.validate).performClick();
        assertTrue(dialogText().contains("Please select country or enter correct country code"));
        // One request at a time: the phone state goes with storage and contacts.
        assertArrayEquals(new String[]{Manifest.permission.READ_PHONE_STATE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.READ_CONTACTS},
                shadowOf(registration).getLastRequestedPermission().requestedPermissions);
    }

    @Test
    public void profileCreationHasTheCodeSentAndOpensValidation() throws Exception {
        Activity registration = register("9812300003");
        Devices.pressOk();
        Activity create = Robolectric.buildActivity(CreateProfileActivity.class, Devices.nextActivity(registration)).setup().get();
        type(create, R.id.name, "Asha");
        type(create, R.id.preferedNo, "300003");
        type(create, R.id.day, "7");
        type(create, R.id.month, "03");
        type(create, R.id.year, "1990");
        create.findViewById(R.id.validate).performClick();
        // The IMS number is "#", then today's month and day as MMdd, then the six preferred
        // digits. For example, on 7 March with 300003 it is #0307300003.
        assertTrue(dialogText().startsWith("Your IMS number will be #" + new SimpleDateFormat("MMdd").format(new Date()) + "300003"));
        Devices.pressOk();
        assertEquals(ValidateActivity.class.getName(), className(Devices.nextActivity(create)));
        assertEquals("Asha", Util.NAME);
        // Day "7", month "03" and year "1990" are stored as "03071990": month first, with the day
        // padded to two digits.
        assertEquals("03071990", Util.DATE_OF_BIRTH);
        assertTrue(server.getActivationCode("919812300003").matches("[0-9]{6}"));
    }

    @Test
    public void profileFormKeepsItsRules() throws Exception {
        Activity registration = register("9812300004");
        Devices.pressOk();
        Activity create = Robolectric.buildActivity(CreateProfileActivity.class, Devices.nextActivity(registration)).setup().get();
        // Remembers the dialog shown when the form opened, so the last assert proves that neither
        // refusal below opened a new dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        // The test expects day 32 and year 1998 to be cleared as they are typed, while month 12 is
        // kept.
        type(create, R.id.day, "32");
        type(create, R.id.month, "12");
        type(create, R.id.year, "1998");
        assertEquals("", ((TextView) create.findViewById(R.id.day)).getText().toString());
        assertEquals("12", ((TextView) create.findViewById(R.id.month)).getText().toString());
        assertEquals("", ((TextView) create.findViewById(R.id.year)).getText().toString());
        // A cancelled or denied camera permission asks no more.
        create.onRequestPermissionsResult(555, new String[0], new int[0]);
        create.onRequestPermissionsResult(555, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(create).getLastRequestedPermission());

        create.findViewById(R.id.validate).performClick();
        // A missing name is refused with a toast rather than a dialog.
        assertEquals("Please enter name", ShadowToast.getTextOfLatestToast());
        type(create, R.id.name, "Asha");
        // Five digits are one short of the six-digit preferred number.
        type(create, R.id.preferedNo, "30000");
        create.findViewById(R.id.validate).performClick();
        assertEquals("Preferred should be a 6 digit no", ShadowToast.getTextOfLatestToast());
        assertSame(shown, ShadowDialog.getLatestDialog());
    }

    @Test
    public void rightCodeStoresTheAccountAndOpensHome() throws Exception {
        Activity validate = validation("9812300005", "300005");
        // Setting the code text is enough to submit it; no button is pressed.
        type(validate, R.id.activationCode, server.getActivationCode("919812300005"));
        assertEquals(HomeActivity.class.getName(), className(Devices.nextActivity(validate)));

        String imsNo = db.getPropertyValue(Constant.IMS_NO_KEY);
        // The same rule as above: "#", the MMdd date, then the preferred digits 300005.
        assertEquals("#" + new SimpleDateFormat("MMdd").format(new Date()) + "300005", imsNo);
        assertEquals("Asha", db.getPropertyValue(Constant.PROFILE_FIRST_NAME));
        assertEquals("Hi! my IMS no is " + imsNo, db.getPropertyValue(Constant.PROFILE_STATUS));
        assertEquals(Util.imsPassword, db.getPropertyValue(Constant.KEY));
        // The stored public and private keys are checked as a pair: "hi" encrypted with one must
        // decrypt with the other.
        assertEquals("hi", SecurityUtil.decryptV2Enc(SecurityUtil.encryptV2Enc("hi", db.getPropertyValue(Constant.PUBLIC_KEY)),
                db.getPropertyValue(Constant.PRIVATE_KEY)));
        // The stored backup key must be exactly 16 characters long.
        assertEquals(16, db.getPropertyValue(Constant.BACKUP_KEY).length());
        assertNotNull(db.getPropertyValue(Constant.EXPIRE_DATE));
        // The welcome text is stored as a message from the #IMS number.
        assertTrue(db.getMessageDetailsByNo("#IMS").get(0).getMessage().startsWith("Welcome to IMS Messenger"));
    }

    @Test
    public void wrongOrShortCodeIsRefused() throws Exception {
        Activity validate = validation("9812300006", "300006");
        TextView code = validate.findViewById(R.id.activationCode);
        code.setText("12345");
        // Five digits submitted with the Done key trigger the length refusal before anything is
        // sent.
        code.onEditorAction(android.view.inputmethod.EditorInfo.IME_ACTION_DONE);
        assertTrue(dialogText().contains("Please enter your 6 digit OTP"));
        String right = server.getActivationCode("919812300006");
        // Picks a six-digit code that cannot match: 111111, or 222222 when the server happened to
        // choose 111111.
        code.setText(right.equals("111111") ? "222222" : "111111");
        waitForDialog("Invalid OTP, Please enter valid 6 digit OTP");
        // A refused code stores no IMS number.
        assertNull(db.getPropertyValue(Constant.IMS_NO_KEY));
        code.setText(right);
        assertEquals(HomeActivity.class.getName(), className(Devices.nextActivity(validate)));
    }

    @Test
    public void takenNumberShowsTheServerMessageAndTheRetryActivates() throws Exception {
        // A device registered first for 9812300007 is expected to already hold the IMS number made
        // from the preferred digits 300007, so this activation with the same digits is refused.
        Devices.newDevice(server, "9812300007", "Ravi");
        Activity validate = validation("9812400007", "300007");
        type(validate, R.id.activationCode, server.getActivationCode("919812400007"));
        waitForDialog("is not available");
        // The server's message is shown without its MSG# marker.
        assertFalse(dialogText().contains("MSG#"));
        Devices.pressOk();
        // OK returns to the profile screen, where new preferred digits are entered. This retry
        // opens HomeTabActivity, not HomeActivity.
        Activity create = createProfile(Devices.nextActivity(validate), "Asha", "400007");
        assertEquals(HomeTabActivity.class.getName(), className(Devices.nextActivity(create)));
        assertTrue(db.getPropertyValue(Constant.IMS_NO_KEY).endsWith("400007"));
        assertEquals(16, db.getPropertyValue(Constant.BACKUP_KEY).length());
        // The backup key held in Util must equal the stored one.
        assertEquals(db.getPropertyValue(Constant.BACKUP_KEY), Util.imsBackupKey);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoIsCroppedAndUploadedOnActivation() throws Exception {
        Activity registration = register("9812300008");
        Devices.pressOk();
        CreateProfileActivity create = Robolectric.buildActivity(CreateProfileActivity.class, Devices.nextActivity(registration)).setup().get();
        // Picks a picture for the profile before the form is confirmed, so activation has a photo
        // to crop and upload.
        Devices.pickPicture(create);

        type(create, R.id.name, "Asha");
        type(create, R.id.preferedNo, "300008");
        create.findViewById(R.id.validate).performClick();
        Devices.pressOk();
        Activity validate = Robolectric.buildActivity(ValidateActivity.class, Devices.nextActivity(create)).setup().get();
        // The upload lands under the temp directory, named by the MMdd date and the preferred
        // digits. It is deleted first, so the wait below sees only a file written by this
        // activation.
        final File uploaded = new File(System.getProperty("java.io.tmpdir"), "firebase-storage/storage-bucket.example/picprofile/"
                + new SimpleDateFormat("MMdd").format(new Date()) + "300008.png");
        uploaded.delete();
        type(validate, R.id.activationCode, server.getActivationCode("919812300008"));
        Devices.nextActivity(validate);
        // PROFILE_PIC must hold more than 100 characters, so an empty or short value fails.
        assertTrue(Util.PROFILE_PIC.length() > 100);
        assertEquals(Util.PROFILE_PIC, db.getPropertyValue(Constant.PROFILE_PIC));
        Devices.waitFor(() -> uploaded.length() > 0);
    }

    @Test
    public void secondActivationRestoresContactsAndGroups() throws Exception {
        // Sets up a phone and a friend on the server: the phone pushes the friend as a contact and
        // creates a Family group. Activating the phone's number again in this app should then
        // restore both.
        Context phone = Devices.newDevice(server, "9812300009", "Ravi");
        Context friend = Devices.newDevice(server, "9812300010", "Meera");
        Devices.use(phone);
        DatabaseHelper phoneDb = new DatabaseHelper(phone);
        CallerDetails caller = new CallerDetails();
        caller.setCallerPhoneNo(Devices.imsNo(friend));
        caller.setCallerName("Meera");
        caller.setCallerLocation("0");
        caller.setCallerCountry("0");
        caller.setCallerType(Constant.IMS);
        caller.setCallerSubType("Friend");
        caller.setSyncAction("A");
        caller.setIsSync("N");
        phoneDb.createCaller(caller);
        // Expects exactly one pushed caller, the friend created above.
        assertEquals("1PUSHED", ContactUtil.syncContacts(phone, phoneDb));
        // createGroup returns fields separated by "~", and field 1 is the group's id; it is used
        // below as the group's caller number.
        String group = Util.createGroup(phone, "", "Family", "A", "", "", Util.imsPublicKey).split("~")[1];

        Activity registration = register("9812300009");
        Devices.pressOk();
        // A known number goes from registration straight to validation, with no profile screen.
        Activity validate = Robolectric.buildActivity(ValidateActivity.class, Devices.nextActivity(registration)).setup().get();
        type(validate, R.id.activationCode, server.getActivationCode("919812300009"));
        assertEquals(HomeActivity.class.getName(), className(Devices.nextActivity(validate)));
        assertEquals(Devices.imsNo(phone), db.getPropertyValue(Constant.IMS_NO_KEY));
        assertEquals("Meera", db.getCallerByPhoneNo(Devices.imsNo(friend)).getCallerName());
        assertEquals("Family", db.getCallerByPhoneNo(group).getCallerName());
        assertEquals(Devices.imsNo(phone), db.getGrountContacts(group).get(0).getGroupCallerId());
        // A second activation gets the returning welcome message instead of the first-time one.
        assertTrue(db.getMessageDetailsByNo("#IMS").get(0).getMessage().startsWith("Welcome to IMS again"));
    }

    @Test
    public void missedCallModeValidatesByTheCall() throws Exception {
        server.stop();
        // The missed-call number is set before the server is built and cleared right after, so the
        // server must read it while it is constructed, and later servers do not inherit it.
        System.setProperty("backend.missedCallNo", "1800123456");
        server = new BackendServer(0, 0);
        System.clearProperty("backend.missedCallNo");
        server.start();
        // The restarted server's port is stored as the app's host, so requests reach this server.
        db.updatedPropertyValue(Constant.HOST_NAME, "127.0.0.1:" + server.getPort());
        Activity validate = validation("9812300011", "300011");
        assertTrue(Util.PHONE_VALIDATION);
        assertTrue(((TextView) validate.findViewById(R.id.registration)).getText().toString().contains("1800123456"));
        // In missed-call mode the code field is hidden, and the screen shows the number to call
        // instead.
        assertEquals(View.GONE, validate.findViewById(R.id.activationCode).getVisibility());
        validate.findViewById(R.id.activationButton).performClick();
        // Pressing activate before any call is reported gets the refusal with the number to call.
        waitForDialog("Unable to validate. Please give a missed call at 1800123456");

        HashMap<String, String> call = new HashMap<String, String>();
        // Reports the missed call through the app's own connection helper, with the caller number
        // encrypted using the key strings shown.
        call.put("from", SecurityUtil.nLabsEncrypt("919812300011", "missed_callmissed_call", Util.VERSION_CODE_INT + "missed_callmissed_call", true));
        assertEquals("OK", ConnectionUtil.postData(app, "missed_call", call));
        validate.findViewById(R.id.activationButton).performClick();
        // Once the call is recorded, the same button completes activation and opens home.
        assertEquals(HomeActivity.class.getName(), className(Devices.nextActivity(validate)));
    }
}
