/*
 * Collects a phone number and country on an Android registration screen and sends them to a server
 * through Util.initialize, then routes to profile creation or validation depending on the reply.
 * onCreate wires the country picker and the dial-code field so that each fills the other from a
 * code-to-name map, requests runtime permissions, and stores the device's ANDROID_ID in Util's
 * static fields. The Next menu item, the validate button and the keyboard's done action all lead
 * to validate(). That method checks the input and asks for confirmation before validatePhoneNo()
 * shows a spinner and runs InviteValidation off the main thread. Results are written back into
 * Util's static fields, which are shared process-wide.
 */
package com.bralatix.app.account;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.bralatix.app.R;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.Util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class RegistrationActivity extends Activity implements View.OnClickListener {
    private Button cancel;
    // UI reference
    private FrameLayout background;
    private TableLayout table;
    // UI references.
    MaterialAutoCompleteTextView callerCountry;
    TextView countryCode;
    /**
     * Country names in the map's iteration order; this is the adapter's data for the country
     * drop-down.
     */
    List<String> countrylist = null;
    DatabaseHelper databaseHelper;
    private ProgressDialog progressBar;
    private Button registerButton;
    EditText pnoneNo = null;
    EditText verificationCode = null;
    ImageView activationIcon;
    EditText activationCodeText;
    /**
     * Keys are dial codes and values are country names, as the two lookups between countryCode and
     * callerCountry show.
     */
    LinkedHashMap<String, String> countryMap = null;
    String deviceId;
    String simSerialNumber;
    String pnoneNo1;
    int progressBarStatus = 0;
    private Button     validateButton;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registration);
        countryCode = findViewById(R.id.countryCode);
        background = findViewById(R.id.background);
        table = findViewById(R.id.table);
        activationIcon = findViewById(R.id.activationIcon);
        activationCodeText = findViewById(R.id.activationCode);
        activationCodeText.setVisibility(View.INVISIBLE);
        callerCountry = findViewById(R.id.regCountry);
        countrylist = new ArrayList<String>();
        countryMap = Util.getCountryList();
        verificationCode = findViewById(R.id.validationCode);
        pnoneNo = findViewById(R.id.regMobileNo);
        // Copies only the names, so the picker shows names, and a selection has to be turned back
        // into a code by reverse lookup.
        for (String key : countryMap.keySet()) {
            countrylist.add(countryMap.get(key));

        }
        // Permissions are requested only when Util.needRequestRuntimePermissions() is true, in
        // one request, since a second one while the first is pending is dropped. READ_PHONE_STATE
        // goes with storage and contacts under MY_PERMISSIONS_REQUEST_READ_PHONE_STATE only if it
        // is missing and no rationale is due; otherwise storage and contacts are requested under
        // MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE.
        if ( Util.needRequestRuntimePermissions()) {
            if (ActivityCompat.checkSelfPermission(this,
                    Manifest.permission.READ_PHONE_STATE)
                    != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(this,
                        Manifest.permission.READ_PHONE_STATE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_CONTACTS},
                        Constant.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE);
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.READ_EXTERNAL_STORAGE,
                                Manifest.permission.READ_CONTACTS},
                        Constant.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }

        }
        // The same ANDROID_ID value becomes the device id, the subscriber id and the SIM serial,
        // and both SIM operator fields are set to empty strings, so later registration calls never
        // need phone-state access.
        deviceId = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);
        Util.DEVICE_ID = deviceId;
        Util.SUBSCRIBER_ID = deviceId;
        simSerialNumber =  Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        Util.SIM_OPERATOR = "";
        Util.SIM_OPERATOR_NAME = "";
        Util.SIM_SERIAL_NUMBER = simSerialNumber;

        callerCountry.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    public void onItemClick(AdapterView<?> parent, View view,
                                            int position, long id) {
                        Object selection = parent.getItemAtPosition(position);
                        // Reverse lookup from the chosen name to its dial code. Writing the code
                        // then fires the countryCode watcher, which sets the same name back into
                        // the picker.
                        countryCode.setText(Util.getKeyByValue(countryMap, selection.toString()));
                    }
        });

        // Starts the picker with a default country name. countryCode is not filled here; validate()
        // asks for it.
        callerCountry.setText("India");
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item,countrylist);

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        callerCountry.setAdapter(adapter);
        pnoneNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // Runs the same checks as the Next button. Returning false lets the keyboard still
                // apply its default handling for the action.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO) {
                    validate();
                    return false;
                }
                return false;
            }
         });


        countryCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count,int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
                // Looks up the name only once the code has at least two characters. For example,
                // typing "4" changes nothing, while "44" replaces the picker text with the map's
                // name for that key. A code that is not a key makes the map return null.
                if ((s.length() != 0) && (countryCode.getText().toString().length() > 1)) {
                    callerCountry.setText(countryMap.get(countryCode.getText().toString()));
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        activationCodeText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int id, KeyEvent event) {
                // Lets the activation code field submit in the same way as the phone field,
                // although the field is hidden in onCreate.
                if (id == EditorInfo.IME_ACTION_DONE || id == EditorInfo.IME_ACTION_GO) {
                    validate();
                }
                return false;
            }
        });
        validateButton = (Button) findViewById(R.id.validate);
        validateButton.setOnClickListener(this);
        databaseHelper = new DatabaseHelper(this.getApplicationContext());
        setupActionBar();
    }

    /**
     * Each request code is matched to a branch, but no branch acts on the grant result.
     * Registration therefore goes ahead whether or not a permission was given.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // If request is cancelled, the result arrays are empty.
        switch (requestCode) {
            case Constant.MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                break;
            }
            case Constant.MY_PERMISSIONS_REQUEST_READ_PHONE_STATE:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                }
            }
            break;
            case Constant.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
            case Constant.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:{
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted
                }
                break;
            }

        }
    }


    @Override
    public void onClick(View view) {
        // Compares by reference, so only the button kept in validateButton starts validation.
        if (view == validateButton) {
            // Validate
            validate();
          }
    }

    private void validate() {
        String countryCodeText = countryCode.getText().toString();
        String phoneNo = pnoneNo.getText().toString();
        String selectedCountry = callerCountry.getText().toString();
        // Checks the length in characters, not in digits. For example, 9 characters is rejected
        // and 12 is accepted. The country check requires the picker text and the code to be
        // non-empty, not that they match.
        if (("".equals(phoneNo)) || (phoneNo.length() < 10)){
            Util.showAlert(this.getApplicationContext(), "\nPlease enter your 10 digit phone number and click next." + "\n", this);
          } else if("".equals(selectedCountry) || "".equals(countryCodeText))

               Util.showAlert(this.getApplicationContext(), "\nPlease select country or enter correct country code." + "\n", this);
           else
             (new IMSDialog()).showDialog(this.getApplicationContext(), this,
                        R.drawable.phonecall,
                        "We will be verifying the phone number:" + "\n\n" + countryCode.getText()+" "+pnoneNo.getText().toString()+"\n\nIs this OK, or would you like to edit the number?",  new IMSCallBack.onOkPressListner() {
                    @Override
                    public void onOkPress() {
                        validatePhoneNo();
                    }
                    @Override
                    public void onOkPress(boolean cancell) {
                    }
                }, "Edit");

    }
    // Progress bar
    private void validatePhoneNo() {
        progressBar = new ProgressDialog(this.findViewById(R.id.countryCode).getRootView().getContext());
        // The dialog can be dismissed with back, but the task keeps running and can still navigate
        // away when it finishes.
        progressBar.setCancelable(true);
        progressBar.setMessage("Validating ...");
        progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressBar.setProgress(10);
        progressBar.setMax(100);
        progressBar.show();
        progressBarStatus = 0;
        // Field values are read here on the main thread and passed as parameters, because
        // doInBackground runs on a worker thread and should not touch views.
        String countryCode = this.countryCode.getText().toString();
        String activationCode = this.activationCodeText.getText().toString();
        String mobileNumber = this.pnoneNo.getText().toString();
        new InviteValidation().execute(countryCode, activationCode, mobileNumber);
    }
    /**
     * Runs the network registration call and turns its string reply into navigation. The three
     * fields hold the parameters of the last run.
     */
    public class InviteValidation extends AsyncTask<String, Integer, String> {
        String countryCodeStr;
        String activationCode;
        String mobileNo;
        @Override
        protected String doInBackground(String... params) {
             countryCodeStr = params[0];
             activationCode = params[1];
             mobileNo = params[2];
             // The full number is the code joined directly to the local number, so "1" and
             // "5551234567" become "15551234567". The code is also sent on its own, along with the
             // device id and the SIM serial captured in onCreate.
             String jsonString = Util.initialize(RegistrationActivity.this.getApplicationContext(), countryCodeStr, countryCodeStr +mobileNo, activationCode, deviceId, simSerialNumber );
              return jsonString;
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            // onPostExecute already runs on the main thread, so this runnable runs right away on
            // that thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // An exact match with Constant.CREATE means a new profile is needed. The
                    // number and code are stored in Util and also passed as extras, and finish()
                    // keeps this screen out of the back stack.
                    if(status!= null && status.equals(Constant.CREATE)) {
                        Util.ACTION = Constant.CREATE;
                        Util.MOBILE_NO = pnoneNo.getText().toString();
                        Util.COUNTRY_CODE = countryCode.getText().toString();
                        Intent createProfileIntent = new Intent(RegistrationActivity.this, CreateProfileActivity.class);
                        String countryCode = RegistrationActivity.this.countryCode.getText().toString();
                        // Add new Flag to start new Activity
                        createProfileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        Bundle bundle = new Bundle();
                        bundle.putString(Constant.MOBILE_NO_KEY, pnoneNo.getText().toString());
                        bundle.putString(Constant.COUNTRY_CODE_KEY, countryCode);
                        createProfileIntent.putExtras(bundle);
                        startActivity(createProfileIntent);
                        finish();
                    } else if(status!= null && status.indexOf(Constant.VALIDATE)!=-1) {
                        Util.ACTION = Constant.VALIDATE;
                        Util.MOBILE_NO = pnoneNo.getText().toString();
                        Util.COUNTRY_CODE = countryCode.getText().toString();
                        if(status.indexOf(Constant.PHONE_VALIDATE)!=-1) {
                            Util.PHONE_VALIDATION = true;
                            // Takes the text after the last '#'. If there is no '#', lastIndexOf
                            // gives -1, so the whole reply is stored.
                            Util.PHONE_VALIDATION_NUMBER = status.substring(status.lastIndexOf("#")+1);
                        } else {
                            Util.PHONE_VALIDATION = false;
                            Util.PHONE_VALIDATION_NUMBER = "";
                        }
                        Intent validateProfileIntent = new Intent(RegistrationActivity.this, ValidateActivity.class);
                        // Add new Flag to start new Activity
                        validateProfileIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(validateProfileIntent);
                        finish();
                    }
                    // Any exception from dismissing is swallowed, since the activity may already
                    // have called finish().
                    try {
                        progressBar.dismiss();
                    }catch (Exception e){

                    }
                }
            });
        }
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // The title "Next" is also the key that onOptionsItemSelected checks, so the two strings
        // must stay the same.
        SubMenu nextMenu = menu.addSubMenu("Next");
        nextMenu.getItem().setVisible(true);
        MenuItem item = nextMenu.getItem();
        item.setIcon(R.drawable.right);

        // Always shows the item as an icon in the action bar instead of in the overflow menu.
        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item){

        // Matches by title instead of by item id, because the submenu is added without an id.
        if(item.getTitle().equals("Next")){
            validate();
        }


        return super.onOptionsItemSelected(item);

    }
    private void setupActionBar() {
    }
}
