/*
 * Runs the step of sign-up that proves the user owns a mobile number. The user either types a
 * six-digit OTP or, when Util.PHONE_VALIDATION is set, taps a button after a missed call.
 * validate() puts the code in Util.ACTIVATION_CODE, and validatePhoneNo() shows a spinner and
 * starts the Validate task. That task sends the number and device details held in Util static
 * fields through Util.activateMobileNo. On a reply starting with "#", it saves the account values
 * through DatabaseHelper, reloads them into Util, starts sync services, posts a welcome message
 * and opens HomeActivity; other replies show an error. uploadImage sends a decoded profile picture
 * to Firebase Storage under the account number.
 */
package com.bralatix.app.account;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.bralatix.app.R;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.bean.PropertyConfig;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.service.IMSMessageService;
import com.bralatix.app.service.SyncPicService;
import com.bralatix.app.tabactivity.HomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.ContactUtil;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.InitializationUtil;
import com.bralatix.app.util.StorageUtil;
import com.bralatix.app.util.Util;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.StringTokenizer;

public class ValidateActivity extends AppCompatActivity implements
        View.OnClickListener {

    Spinner callerCountry;

    EditText countryCode;

    List<String> countrylist = null;

    EditText pnoneNo = null;

    EditText verificationCode = null;

    LinkedHashMap<String, String> countryMap = null;

    private Button validateButton;

    private Button registerButton;
    /**
     * Reset to 0 each time validatePhoneNo() starts a validation.
     */
    int progressBarStatus = 0;
    EditText activationCodeText;
    Button activationButton;

    private FrameLayout background;

    private TableLayout table;

    TextView message = null;

    TextView helpmsg = null;

    private Button cancel;

    /**
     * A new dialog is created for each validation attempt and dismissed when the Validate task
     * posts its result.
     */
    private ProgressDialog progressBar;

    /**
     * Created in onCreate and shared by the background work in doInBackground (contact pull) and
     * the UI-thread work in onPostExecute. It must exist before any validation can start, which
     * holds because validation only follows user input.
     */
    DatabaseHelper databaseHelper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_validate);

        helpmsg = (TextView) findViewById(R.id.helpmsg);

        this.background = (FrameLayout) findViewById(R.id.background);

        activationCodeText = (EditText) findViewById(R.id.activationCode);
        activationButton = (Button) findViewById(R.id.activationButton);

        message = (TextView) findViewById(R.id.registration);
        // Joins the country code and number for display, for example "91" and "12345" become
        // "91-12345", which replaces the Constant.VALUE placeholder in the validation message.
        String val = Util.COUNTRY_CODE + "-" + Util.MOBILE_NO;
        String messageStr = getResources().getString(R.string.validation_msg)
                .replace(Constant.VALUE, val);
        message.setText(messageStr);

        // In missed-call mode the OTP field is hidden, and the activation button is the only
        // control that can start validation. That button is also the only view given this activity
        // as its click listener.
        if (Util.PHONE_VALIDATION) {
            messageStr = getResources().getString(R.string.validation_phone_msg)
                    .replace(Constant.VALUE, Util.PHONE_VALIDATION_NUMBER);
            message.setText(messageStr);
            activationCodeText.setVisibility(View.GONE);
            activationButton.setVisibility(View.VISIBLE);
            helpmsg.setVisibility(View.VISIBLE);
            activationButton.setOnClickListener(this);
        } else {
            activationButton.setVisibility(View.GONE);
            helpmsg.setVisibility(View.GONE);
            activationCodeText.setVisibility(View.VISIBLE);
        }

        // Done or Go on the keyboard submits the code. Returning false leaves the action
        // unconsumed, so the keyboard's default handling still runs.
        activationCodeText.setOnEditorActionListener(
                new TextView.OnEditorActionListener() {
                    @Override
                    public boolean onEditorAction(TextView v, int actionId,
                                                  KeyEvent event) {
                        if (actionId == EditorInfo.IME_ACTION_DONE
                                || actionId == EditorInfo.IME_ACTION_GO) {
                            validate();
                        }
                        return false;
                    }
                });

        activationCodeText.addTextChangedListener(new TextWatcher() {

            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Submits as soon as the field holds exactly six characters, so the user does not
                // need to press a button in OTP mode.
                if (s.length() != 0 && activationCodeText.getText().toString().length() == 6) {
                    validate();
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable s) {
            }
        });

        databaseHelper = new DatabaseHelper(getApplicationContext());

        setupActionBar();
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // Safe to use without a null check, because setSupportActionBar was given the toolbar on
        // the line before. No up arrow is shown, since this screen has no parent to return to.
        actionBar.setDisplayHomeAsUpEnabled(false);
        actionBar.setTitle("Validate Your Mobile Number");
    }

    @Override
    public void onClick(View v) {
        // Only activationButton is registered with this listener, so other views never reach this
        // method.
        if (v == activationButton) {
            validate();
        }
    }

    /**
     * Chooses the activation code that will be sent. In missed-call mode the fixed marker
     * "PHONENO" stands in for an OTP. Otherwise the field must hold exactly six characters; only
     * the length is checked, not whether they are digits. So "12345" shows the alert and "123456"
     * proceeds.
     */
    private void validate() {
        if (Util.PHONE_VALIDATION) {
            Util.ACTIVATION_CODE = "PHONENO";
            validatePhoneNo();
        } else {
            if (!"".equals(activationCodeText.getText().toString())
                    && activationCodeText.getText().toString().length() == 6) {
                Util.ACTIVATION_CODE = activationCodeText.getText().toString();
                validatePhoneNo();
            } else {
                Util.showAlert(getApplicationContext(), "\nPlease enter your 6 digit OTP sent to your mobile no.\n",
                        ValidateActivity.this);
            }
        }
    }

    /**
     * The dialog is built from the root view's context so it attaches to this activity's window.
     * It is cancelable, so the user can dismiss it while the request is still running.
     */
    private void validatePhoneNo() {
        View view = findViewById(R.id.activationCode);
        progressBar = new ProgressDialog(view.getRootView().getContext());
        progressBar.setCancelable(true);
        progressBar.setMessage("Validating ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(10);
        progressBar.setMax(100);
        progressBar.show();
        progressBarStatus = 0;
        // Starts the request with no arguments; the task reads everything it sends from Util
        // static fields.
        new Validate().execute();


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * One instance is created per attempt, because an AsyncTask can execute only once. Network
     * work and the contact pull run in doInBackground; all account setup and navigation run in
     * onPostExecute.
     */
    public class Validate extends AsyncTask<String, Integer, String> {

        /**
         * Holds the Base64 profile picture being uploaded on the new-profile path.
         */
        String profilePicStr = null;

        /**
         * Filled from the fifth reply field, and replaced by a default text when that field is
         * empty.
         */
        String welcomeMessage = null;

        @Override
        protected String doInBackground(String... arg0) {
            String respMsg = "";
            // With the VALIDATE action, an existing account is re-validated: name, birth date,
            // six-digit number and picture are sent as empty strings. Otherwise the full profile
            // gathered in Util is sent along with the device details.
            if (Constant.VALIDATE.equals(Util.ACTION)) {
                respMsg = Util.activateMobileNo(ValidateActivity.this.getApplicationContext(), Util.COUNTRY_CODE,
                        Util.MOBILE_NO, Util.ACTIVATION_CODE, "", "", "", Util.SUBSCRIBER_ID, Util.SIM_OPERATOR,
                        Util.SIM_OPERATOR_NAME, Util.SIM_SERIAL_NUMBER, Util.DEVICE_ID, Util.ACTION, "");
            } else {
                respMsg = Util.activateMobileNo(ValidateActivity.this.getApplicationContext(), Util.COUNTRY_CODE,
                        Util.MOBILE_NO, Util.ACTIVATION_CODE, Util.NAME, Util.DATE_OF_BIRTH, Util.SIX_DIGIT_NO,
                        Util.SUBSCRIBER_ID, Util.SIM_OPERATOR, Util.SIM_OPERATOR_NAME, Util.SIM_SERIAL_NUMBER,
                        Util.DEVICE_ID, Util.ACTION, Util.PROFILE_PIC);
            }
            // A reply starting with "#" means success. Contacts are pulled here on the background
            // thread so that the work is done before onPostExecute builds the account.
            if (respMsg.startsWith("#")) {
                String[] respList = respMsg.split("~");
                StringTokenizer imsNoTokenizer = new StringTokenizer(respMsg.trim(), "~");
                String imsNo = respList[0];
                // The restore is asked for as the account just activated.
                Util.setIMSNo(imsNo);
                Util.imsPassword = respList[2];
                ContactUtil.pullMyContacts(ValidateActivity.this.getApplicationContext(), databaseHelper);
            }

            return respMsg;
        }

        @Override
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            runOnUiThread(new Runnable() {
                              @Override
                              public void run() {
                                  // Errors from dismissing are ignored, so a dialog that the user
                                  // already cancelled or that lost its window does not stop the
                                  // result handling.
                                  try {
                                      progressBar.dismiss();
                                  } catch (Exception err) {
                                  }
                                  String res = result.trim();
                                  if (res.startsWith("#")) {
                                      // The success reply must have at least six "~"-separated
                                      // fields: number, birth date, key, name, welcome text and
                                      // backup key. For example "#1001~d~k~Ann~Hi~b" gives imsNo
                                      // "#1001". Empty fields at the end are kept as "".
                                      String[] respList = res.split("~", -1);
                                      StringTokenizer imsNoTokenizer = new StringTokenizer(res.trim(), "~");
                                      String imsNo = respList[0];
                                      String dateOfBirth = respList[1];
                                      String key = respList[2];
                                      String name = respList[3];
                                      welcomeMessage = respList[4];
                                      Util.imsBackupKey = respList[5];
                                      // The account number and password are set in Util before
                                      // Util.syncAll and the service starts that follow.
                                      Util.setIMSNo(imsNo);
                                      Util.imsPassword = key;
                                      Util.syncAll(getApplicationContext());
                                      // Asks SyncPicService to pull the profile picture for the
                                      // new account.
                                      Intent iSyncP = new Intent(ValidateActivity.this, SyncPicService.class);
                                      iSyncP.putExtra("REQUEST_STRING", "PULL_PROFILE_PIC");
                                      ValidateActivity.this.startService(iSyncP);
                                      // Set before IMSMessageService is started with the
                                      // personal-data pull request.
                                      Util.IS_FORCE = true;
                                      Intent iMSGService = new Intent(ValidateActivity.this.getApplicationContext(), IMSMessageService.class);
                                      iMSGService.putExtra("REQUEST_STRING", "PULL_PERSONAL_DATA");
                                      iMSGService.putExtra("REQUEST_INSTANCE", "DONT_SYNC_INSTANCE");
                                      ValidateActivity.this.getApplicationContext().startService(iMSGService);
                                      // Each createPropertyConfig call writes one key/value row in
                                      // the local property store. These rows are what the rest of
                                      // the app reads back as the account.
                                      PropertyConfig mobnoKV = new PropertyConfig();
                                      mobnoKV.setKey(Constant.MOBILE_NO_KEY);
                                      mobnoKV.setValue(Util.MOBILE_NO);
                                      databaseHelper.createPropertyConfig(mobnoKV);

                                      PropertyConfig myLocationKV = new PropertyConfig();
                                      myLocationKV.setKey(Constant.MY_LOCATION);
                                      // Seeds the location property with the placeholder "0~0~0"
                                      // until a real location is stored.
                                      myLocationKV.setValue("0~0~0");
                                      databaseHelper.createPropertyConfig(myLocationKV);

                                      PropertyConfig countryCodeKV = new PropertyConfig();
                                      countryCodeKV.setKey(Constant.COUNTRY_CODE_KEY);
                                      countryCodeKV.setValue(Util.COUNTRY_CODE);
                                      databaseHelper.createPropertyConfig(countryCodeKV);

                                      PropertyConfig imsnoKV = new PropertyConfig();
                                      imsnoKV.setKey(Constant.IMS_NO_KEY);
                                      imsnoKV.setValue(imsNo);
                                      databaseHelper.createPropertyConfig(imsnoKV);

                                      PropertyConfig nameKV = new PropertyConfig();
                                      nameKV.setKey(Constant.PROFILE_FIRST_NAME);
                                      nameKV.setValue(name);
                                      databaseHelper.createPropertyConfig(nameKV);

                                      PropertyConfig dobKV = new PropertyConfig();
                                      dobKV.setKey(Constant.PROFILE_BIRTHDAY);
                                      dobKV.setValue(dateOfBirth);
                                      databaseHelper.createPropertyConfig(dobKV);

                                      PropertyConfig keyKV = new PropertyConfig();
                                      keyKV.setKey(Constant.KEY);
                                      keyKV.setValue(key);
                                      databaseHelper.createPropertyConfig(keyKV);

                                      PropertyConfig defaultStatus = new PropertyConfig();
                                      defaultStatus.setKey(Constant.PROFILE_STATUS);
                                      // The default status embeds the account number, for example
                                      // "Hi! my IMS no is #1001".
                                      defaultStatus.setValue("Hi! my IMS no is " + imsNo);
                                      databaseHelper.createPropertyConfig(defaultStatus);

                                      PropertyConfig updateProfileKV = new PropertyConfig();
                                      updateProfileKV.setKey(Constant.UPDATED_PROFILE_PIC);
                                      // "N" records that no updated profile picture has been saved
                                      // yet.
                                      updateProfileKV.setValue("N");
                                      databaseHelper.createPropertyConfig(updateProfileKV);

                                      PropertyConfig privateKey = new PropertyConfig();
                                      privateKey.setKey(Constant.PRIVATE_KEY);
                                      // The key pair is written as Util currently holds it; this
                                      // code does not generate it.
                                      privateKey.setValue(Util.imsPrivateKey);
                                      databaseHelper.createPropertyConfig(privateKey);

                                      PropertyConfig publicKey = new PropertyConfig();
                                      publicKey.setKey(Constant.PUBLIC_KEY);
                                      publicKey.setValue(Util.imsPublicKey);
                                      databaseHelper.createPropertyConfig(publicKey);

                                      PropertyConfig backupKeyKV = new PropertyConfig();
                                      backupKeyKV.setKey(Constant.BACKUP_KEY);
                                      backupKeyKV.setValue(Util.imsBackupKey);
                                      databaseHelper.createPropertyConfig(backupKeyKV);

                                      // Util fields are reloaded from the rows just written, so
                                      // the values in memory match what the property store returns
                                      // on later starts.
                                      Util.setIMSNo(databaseHelper
                                              .getPropertyValue(Constant.IMS_NO_KEY));
                                      Util.myPhoneNo = databaseHelper
                                              .getPropertyValue(Constant.MOBILE_NO_KEY);
                                      Util.myCountryCode = databaseHelper
                                              .getPropertyValue(Constant.COUNTRY_CODE_KEY);
                                      Util.imsPassword = databaseHelper
                                              .getPropertyValue(Constant.KEY);
                                      Util.imsPrivateKey = databaseHelper
                                              .getPropertyValue(Constant.PRIVATE_KEY);
                                      Util.imsPublicKey = databaseHelper
                                              .getPropertyValue(Constant.PUBLIC_KEY);
                                      Util.imsBackupKey = databaseHelper
                                              .getPropertyValue(Constant.BACKUP_KEY);
                                      // Null becomes an empty string before it is stored, so the
                                      // picture property always has a value and the empty-string
                                      // check below can skip it.
                                      if (Util.PROFILE_PIC == null) {
                                          Util.PROFILE_PIC = "";
                                      }
                                      PropertyConfig imspic = new PropertyConfig();
                                      imspic.setKey(Constant.PROFILE_PIC);
                                      imspic.setValue(Util.PROFILE_PIC);
                                      databaseHelper.createPropertyConfig(imspic);
                                      // Runs only after every account property above has been
                                      // written.
                                      InitializationUtil.initialize(databaseHelper);
                                      if (Constant.VALIDATE.equals(Util.ACTION)) {
                                          // Returning accounts fetch their existing picture; the
                                          // leading "#" is dropped, so "#1001" becomes "1001".
                                          Util.downloadProfilePic(imsNo.substring(1), databaseHelper);
                                      } else {
                                          profilePicStr = Util.PROFILE_PIC;
                                          // Skips empty values and the text markers "Unable to
                                          // get", "Unable to connect" and "Unable to get (Error)",
                                          // which are not image data.
                                          if (profilePicStr != null
                                                  && !profilePicStr
                                                  .equals("Unable to get")
                                                  && !profilePicStr
                                                  .equals("Unable to connect")
                                                  && !profilePicStr.equals("")
                                                  && !profilePicStr
                                                  .equals("Unable to get (Error)")) {

                                              try {
                                                  // The picture is decoded as URL-safe Base64. The
                                                  // 100x100 bitmap only checks that the bytes form an
                                                  // image. If decoding yields no bitmap,
                                                  // createScaledBitmap throws, the catch skips the
                                                  // upload, and the property keeps the value written
                                                  // above.
                                                  byte[] imageAsBytes = Base64.decode(profilePicStr.getBytes(), Base64.URL_SAFE);
                                                  if (imageAsBytes != null) {
                                                      Bitmap bmp = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                                                      Bitmap resized = Bitmap.createScaledBitmap(bmp, 100, 100, false);
                                                      if (resized != null) {
                                                          databaseHelper.updatedPropertyValue(
                                                                  Constant.PROFILE_PIC, profilePicStr);
                                                      }
                                                      uploadImage(imageAsBytes);
                                                  }
                                              } catch (Exception err) {
                                              }
                                          }

                                      }

                                      // Builds the first inbox entry, sent from "#IMS" to the new
                                      // account. The status is set to "N" and then "D", so "D" is
                                      // the value that is saved.
                                      MessageDetails messageDetails = new MessageDetails();
                                      messageDetails.setToNo(imsNo);
                                      messageDetails.setNo("#IMS");
                                      messageDetails.setStatus("N");
                                      messageDetails.setFromNo("#IMS");
                                      messageDetails.setMessageCreatedOn(new Date());
                                      messageDetails.setMessageType("I");
                                      messageDetails.setStatus("D");
                                      messageDetails.setIsMe(false);
                                      messageDetails.setUploading(true);
                                      // Returning users and new users get different default
                                      // welcome texts when the server sends none.
                                      if (Constant.VALIDATE.equals(Util.ACTION)) {
                                          if (welcomeMessage == null || "".equals(welcomeMessage)) {
                                              welcomeMessage = "Welcome to IMS again. Lets continue the journey with IMS. " +
                                                      "<br> <br> To start please follow below steps <br> " +
                                                      "1. Find Friends. <br> 2. Set your profile picture. <br> " +
                                                      "3. Start messaging.";
                                          }
                                      } else {
                                          if (welcomeMessage == null || "".equals(welcomeMessage)) {
                                              welcomeMessage = "Welcome to IMS Messenger. Lets start a new journey with IMS Messenger." +
                                                      " <br> <br> To start please follow below steps <br> " +
                                                      "1. Find Friends. <br> 2. Set your profile picture. <br> " +
                                                      "3. Start messaging.";
                                          }
                                      }
                                      messageDetails.setMessage(welcomeMessage);
                                      databaseHelper.createMessage(messageDetails);

                                      // Opens the home screen with a "SOURCE" extra, and finishes
                                      // this activity so Back does not return to validation.
                                      Intent intent = new Intent(ValidateActivity.this,
                                              HomeActivity.class);
                                      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                      Bundle data = new Bundle();
                                      data.putString("SOURCE", "CreateProfile");
                                      intent.putExtras(data);
                                      startActivity(intent);
                                      finish();

                                  } else if (!Constant.VALIDATE.equals(Util.ACTION) && res != null
                                          && res.indexOf(Constant.INVALID_CODE) == -1) {
                                      // Reached for a new profile when the reply is neither a
                                      // success nor an invalid-code reply. A server message
                                      // prefixed "MSG#" is shown without the prefix, for example
                                      // "MSG#Number blocked" shows "Number blocked"; otherwise a
                                      // generic retry text is shown.
                                      Util.IS_VALIDATED = true;
                                      String msg = "Unable to activate. Please try again.";
                                      if (res != null && res.indexOf("MSG#") != -1) {
                                          msg = res.trim().replace("MSG#", "");
                                      }
                                      IMSDialog imsDialg = new IMSDialog();
                                      imsDialg.showDialog(ValidateActivity.this.getApplicationContext(), ValidateActivity.this, R.drawable.alert1, msg,
                                              new IMSCallBack.onOkPressListner() {
                                                  public void onOkPress() {
                                                      // Pressing OK sends the user back to profile
                                                      // creation and closes this screen.
                                                      Intent intent = new Intent(
                                                              ValidateActivity.this,
                                                              CreateProfileActivity.class);
                                                      intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                                      startActivity(intent);
                                                      finish();

                                                  }

                                                  @Override
                                                  public void onOkPress(boolean flag) {
                                                  }
                                              });
                                  } else if (res != null
                                          && res.indexOf(Constant.INVALID_CODE) != -1) {
                                      if (Util.PHONE_VALIDATION) {
                                          Util.showAlert(getApplicationContext(), "\nUnable to validate. Please give a missed call at "
                                                  + Util.PHONE_VALIDATION_NUMBER + ". For any kind of help write to us at support@chatapp.example.\n", ValidateActivity.this);
                                      } else {
                                          Util.showAlert(getApplicationContext(), "\nInvalid OTP, Please enter valid 6 digit OTP sent to your mobile no.\n", ValidateActivity.this);
                                      }
                                  }

                              }

                          }
            );
        }
    }

    /**
     * Stores the picture as the account number without its "#" plus ".png", for example
     * "1001.png", under Constant.PROFILE_STORAGE_PATH. Util.getIMSNo() must already be set, which
     * the success path does before calling this.
     */
    public void uploadImage(byte[] images) {

        String imageName = Util.getIMSNo().substring(1) + ".png";
        final StorageReference mountainImagesRef = StorageUtil.getStorageReference().child(Constant.PROFILE_STORAGE_PATH + imageName);
        UploadTask uploadTask = mountainImagesRef.putBytes(images, new StorageMetadata.Builder().setContentType("image/jpg").build());
        // The continuation rethrows an upload failure, so the download URL is requested only after
        // the bytes are stored.
        Task<Uri> urlTask = uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                // Continue with the task to get the download URL
                return mountainImagesRef.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                // The download URL is read only when both the upload and the URL request succeed;
                // a failed task is ignored.
                if (task.isSuccessful()) {
                    Uri downloadUri = task.getResult();
                }
            }
        });
    }
}
