/*
 * Lets the user create a new group contact or edit an existing one, with a name, a subtype from a
 * fixed list and an optional square-cropped picture. onCreate reads the intent extras and, when
 * editing, loads the stored caller and its picture as the baseline for change detection. The "Ok"
 * menu item fills a CallerDetails and starts the CreateGroup task, which calls Util.createGroup in
 * the background and, on success, writes the local database, the picture file and a chat message,
 * then may hand off to uploadImage. Fields such as callerDetails, syncAction, changeType,
 * encodedImage and imageByte carry state from the menu handler to that task and to uploadImage, so
 * they must be set before the task starts. A new picture goes through the permission request, the
 * pick chooser and the crop screen before it reaches thePic and imageByte.
 */
package com.bralatix.app.contacts;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.GroupDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.ImageUtil;
import com.bralatix.app.util.StorageUtil;
import com.bralatix.app.util.Util;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Activity to create a group or update an existing one
 *
 */
public class CreateGroupActivity extends AppCompatActivity implements View.OnClickListener {
    private static int RESULT_LOAD_IMAGE = 1;
    ImageButton contactPhoto;
    ImageButton profilePic;
    EditText callerName = null;
    private ListView mListView;
    /**
     * Row counter that MessageAdapter.getView advances on every call and wraps back to 0 after it
     * passes the last index of Util.getId().
     */
    int count = 0;
    private ImageButton cancel;
    private ImageButton createCaller;
    List<GroupDetails> groupContacts;
    // ArrayList to hold contacts to show it in ListView,
    ArrayList<CallerDetails> callerList = new ArrayList<CallerDetails>();
    // CustomAdapter to bound data to ListView of all contacts,
    MessageAdapter adapter = null;

    Spinner callerSubType = null;
    String callerPhoneNoStr;
    List<String> subTypeList = new ArrayList<String>();
    ArrayAdapter<String> dataAdapter2 = null;
    /**
     * Database id of the caller being edited, read from the "callerId" extra and used only when
     * isUpdate is true.
     */
    long callerId = 0; //for edit item
    DatabaseHelper databaseHelper;
    private float x1;
    private float x2;
    static final int MIN_DISTANCE = 150;
    /**
     * True when the "update" extra asks to edit an existing group. It selects the edit branch in
     * onCreate, the toolbar title and the save path in onOptionsItemSelected.
     */
    boolean isUpdate;
    String groupId;
    /**
     * The caller being saved. It is set by a row click, rebuilt by the Ok handler and then read
     * and changed by CreateGroup, so it must not be replaced while that task runs.
     */
    CallerDetails callerDetails;
    /**
     * Cropped picture from onActivityResult. Null means no new picture was chosen on this screen.
     */
    Bitmap thePic = null;
    /**
     * URL-safe Base64 of the picture as PNG. The crop result sets it, and the edit path of the Ok
     * handler overwrites it with the new or stored picture. CreateGroup decodes it to write the
     * picture file.
     */
    String encodedImage = null;
    /**
     * "A" for create or "U" for update. It is passed to Util.createGroup and picks the branch that
     * onPostExecute takes.
     */
    String syncAction = null;
    private ProgressDialog progressBar;
    /**
     * Picture and name as they were when editing started. The Ok handler compares the new values
     * against them to set changeType.
     */
    String oldImage = null;
    String oldName = null;
    /**
     * One of "NONE", "BOTH", "IMAGE" or "NAME", set by the edit path of the Ok handler. It picks
     * the chat message text and whether the picture is rewritten and uploaded.
     */
    String changeType = null;
    /**
     * PNG bytes of the cropped picture, sent by uploadImage. It stays null until a crop succeeds.
     */
    byte[] imageByte;
    String source;
    int REQUEST_CROP_ICON = 2;
    /**
     * Builds the form, loads contacts into the hidden list, reads the extras and, when editing,
     * shows the stored picture and records the baseline.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_group);
        profilePic = (ImageButton) findViewById(R.id.profilePic);
        contactPhoto = (ImageButton) findViewById(R.id.contactPhoto);
        contactPhoto.setOnClickListener(this);
        callerName = (EditText) findViewById(R.id.callerName);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                callerDetails = (CallerDetails) mListView.getItemAtPosition(position);
                Intent intent = Util.addCaller(getApplicationContext(), callerDetails, CreateGroupActivity.this,"");
                if (intent != null) startActivity(intent);
            }
        });
        callerSubType = (Spinner) findViewById(R.id.callerSubType);

        dataAdapter2 = new ArrayAdapter<String>(this,
                android.R.layout.simple_spinner_item, subTypeList);
        dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        callerSubType.setAdapter(dataAdapter2);

        // hide listview on this activity
        mListView.setVisibility(View.GONE);
        // initialise CustomAdapter with contactsList,
        adapter = new MessageAdapter(this, callerList);
        // bound adapter data to contacts list,
        mListView.setAdapter(adapter);
        databaseHelper = new DatabaseHelper(getApplicationContext());
        // callerList is the list the adapter was built on above, so filling it and calling
        // notifyDataSetChanged refreshes the list view without a new adapter.
        callerList.addAll(databaseHelper.getOnlyContacts());
        adapter.notifyDataSetChanged();

        // The starting intent must carry extras. callerPhoneNo, callerName, update, callerId and
        // source are all read from it.
        Bundle extras = getIntent().getExtras();
        callerPhoneNoStr = extras.getString("callerPhoneNo");
        String callerNameStr = extras.getString("callerName");
        callerName.setText(callerNameStr);
        isUpdate = extras.getBoolean("update");
        callerId = extras.getLong("callerId");
        // groupId is taken from the same "callerPhoneNo" extra as callerPhoneNoStr.
        groupId = extras.getString("callerPhoneNo");
        source = extras.getString("source");

        if (isUpdate) {
            CallerDetails callerFromDB = databaseHelper.getCaller(callerId);
            oldName = callerNameStr;

            // The file name is the number without its first character plus ".jpg". For example,
            // "X123" maps to PROFILE_PIC_PATH + "123.jpg". In edit mode the number must therefore
            // be non-empty. CreateGroup writes to the same path.
            String loc = Util.PROFILE_PIC_PATH + callerPhoneNoStr.substring(1) + ".jpg";
            File imgFile = new File(loc);
            Bitmap myBitmap = null;
            // A picture file on disk takes priority, and the Base64 picture stored in the database
            // is the fallback.
            if (imgFile.exists()) {
                myBitmap = BitmapFactory.decodeFile(loc);
            }
            if (myBitmap != null) {
                profilePic.setImageBitmap(myBitmap);
                // The stored picture stays the baseline that decides whether the image has changed.
                oldImage = callerFromDB.getCallerPic();
            } else {
                Bitmap bitmap = null;
                if (callerFromDB.getCallerPic() != null){
                    try {
                        // The stored picture is URL-safe Base64, the same encoding the Ok handler
                        // and onActivityResult produce.
                        byte[] encodeByte = Base64.decode(callerFromDB.getCallerPic().getBytes(), Base64.URL_SAFE);
                        if (encodeByte != null) {
                            bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                            profilePic.setImageBitmap(bitmap);
                            profilePic.setScaleType(ImageView.ScaleType.FIT_XY);
                            // Without a picture file, oldImage is set only when the stored
                            // picture decodes without an exception. It is the baseline that later
                            // decides whether the image has changed.
                            oldImage = callerFromDB.getCallerPic();
                        }
                    } catch (Exception ex) {

                    }
                }
            }
        }

        // The picture view is made a square as wide as the screen. For example, a width of 1080 px
        // gives 1080 x 1080, which matches the 1:1 crop.
        int width = Util.getScreenWidthPx(getApplicationContext());
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                Math.round(width),Math.round(width));
        profilePic.setLayoutParams(params);
        profilePic.setMinimumHeight(Math.round(width));
        profilePic.setMinimumWidth(Math.round(width));
        profilePic.requestLayout();

        // The background colour is taken from Util.getColor() at the index Util.getIndex returns
        // for the name text, so it follows the name shown when the screen opens.
        profilePic.setBackgroundColor(Color.parseColor(Util.getColor()[Util.getIndex(callerName.getText().toString())]));

        // This must run after dataAdapter2 is created above, because populateSubType calls
        // dataAdapter2.notifyDataSetChanged.
        populateSubType();
        // This runs after the extras are read, because setupActionBar reads isUpdate to choose the
        // title.
        setupActionBar();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Util.IS_ACTIVE is true only while this screen is in the foreground, and onPause clears
        // it.
        Util.IS_ACTIVE = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.IS_ACTIVE = false;
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Show the Up button in the action bar.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Only edit mode replaces the title. Create mode keeps the title that setSupportActionBar
        // gives.
        if (isUpdate) {
            getSupportActionBar().setTitle("Update");
        }
    }

    /**
     * Clearing the list first keeps repeated calls from adding the entries twice. The spinner
     * starts on the first entry, "Friend", and the selected text is saved as the caller subtype.
     */
    public void populateSubType() {
        subTypeList.clear();
        subTypeList.add("Friend");
        subTypeList.add("Family");
        subTypeList.add("Office");
        subTypeList.add("Neighbour");
        subTypeList.add("Relative");
        subTypeList.add("Blocked");
        subTypeList.add("Banking");
        subTypeList.add("Insurance");
        subTypeList.add("Loan");
        subTypeList.add("Personal Loan");
        subTypeList.add("Home Loan");
        subTypeList.add("Financial Products");
        subTypeList.add("Credit Cards");
        subTypeList.add("Real Estate");
        subTypeList.add("Education");
        subTypeList.add("Health");
        subTypeList.add("Consumer Goods");
        subTypeList.add("Automobiles");
        subTypeList.add("Communication");
        subTypeList.add("Prepaid Connection");
        subTypeList.add("Postpaid Connection");
        subTypeList.add("Datacard Connection");
        subTypeList.add("Broadcasting");
        subTypeList.add("Entertainment");
        subTypeList.add("Tourism");
        subTypeList.add("Service");
        subTypeList.add("Home Appliance");
        subTypeList.add("Other");
        dataAdapter2.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // Either picture button starts the permission check, which leads to the image picker when
        // the permission is granted.
        if (v == profilePic || v == contactPhoto) {
            checkAndroidVersion();
        }
    }


    /**
     * Broadcasts the refresh-contacts action with its REFRESH_CONTACTS extra so that a receiver
     * registered for it can reload contacts, then closes this screen.
     */
    private void returnBack() {
        Intent localIntent = new Intent();
        localIntent.setAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        localIntent.putExtra("com.arloai.assistant.HomeTabActivity.REFRESH_CONTACTS", "REFRESH_CONTACTS");
        sendBroadcast(localIntent);
        finish();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The title "Ok" is the key that onOptionsItemSelected matches to save, so renaming it
        // here means changing that comparison too.
        SubMenu subMenu1 = menu.addSubMenu("Ok");
        MenuItem subMenu1Item = subMenu1.getItem();
        subMenu1Item.setIcon(R.drawable.right);
        subMenu1Item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Respond to the action bar's Up/Home button
            case android.R.id.home:
                returnBack();
        }
        if (item.getTitle() != null) {
            if (item.getTitle().equals("Ok")) {
                // Only an exactly empty field is rejected. A name made of spaces passes this check
                // and is then saved trimmed.
                if ("".equals(callerName.getText().toString())) {
                    Toast toastError = Toast.makeText(getApplicationContext(), "Please enter group name", Toast.LENGTH_LONG);
                    toastError.show();
                } else {
                    if (isUpdate) {
                        // The caller is reloaded from the database so that fields this screen does
                        // not edit keep their stored values.
                        callerDetails = databaseHelper.getCaller(callerId);
                        // A new picture is encoded as URL-safe Base64 PNG. Without one,
                        // encodedImage takes the stored picture, so comparing it with oldImage
                        // finds no image change.
                        if (thePic != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            thePic.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byte_arr = stream.toByteArray();
                            encodedImage = Base64.encodeToString(byte_arr, Base64.URL_SAFE);
                            callerDetails.setCallerPic(encodedImage);
                        } else {
                            encodedImage = callerDetails.getCallerPic();
                        }
                        // Name checks compare the trimmed text with oldName. For example, oldName
                        // "Team" with the field "Team " is not a name change, so a new crop gives
                        // "IMAGE". A new crop plus the name "Team B" gives "BOTH".
                        changeType = "NONE";
                        if (((oldImage == null && encodedImage != null) ||
                                (oldImage != null && !oldImage.equals(encodedImage))) &&
                                ((oldName == null && callerName.getText().toString() != null) || (!oldName.equals(callerName.getText().toString().trim())))) {
                            changeType = "BOTH";
                        } else if ((oldImage == null && encodedImage != null) ||
                                (oldImage != null && !oldImage.equals(encodedImage))) {
                            changeType = "IMAGE";
                        } else if ((oldName == null && callerName.getText().toString() != null) || (!oldName.equals(callerName.getText().toString().trim()))) {
                            changeType = "NAME";
                        }
                        // With no change nothing is saved or sent, and the screen just broadcasts
                        // a refresh and closes.
                        if (!changeType.equals("NONE")) {
                            callerDetails.setCallerName(callerName.getText().toString().trim());
                            callerDetails.setIsSync("Y");
                            callerDetails.setSyncAction("U");
                            callerDetails.setCreatedBy("SELF");
                            callerDetails.setCallerSubType(callerSubType.getSelectedItem().toString().trim());
                            syncAction = "U";

                            try {
                                // If the dialog cannot be built or shown, a toast replaces it.
                                // Every later dismiss call is wrapped in try so that a missing
                                // dialog does not stop the flow.
                                progressBar = new ProgressDialog(findViewById(R.id.callerName).getRootView().getContext());
                                progressBar.setCancelable(false);
                                progressBar.setMessage("Saving ...");
                                progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                progressBar.setProgress(10);
                                progressBar.setMax(100);
                                progressBar.show();//to show a progress bar
                            } catch (Exception ex) {
                                Toast toastError = Toast.makeText(getApplicationContext(), "Saving ....", Toast.LENGTH_LONG);
                                toastError.show();
                            }
                            // The argument order (number, untrimmed name, subtype) matches
                            // params[0] to params[2] in CreateGroup.doInBackground.
                            new CreateGroup().execute(callerDetails.getCallerPhoneNo(),
                                    callerName.getText().toString(),
                                    callerDetails.getCallerSubType()
                            );
                        } else {
                            returnBack();
                        }
                    } else {
                        callerDetails = new CallerDetails();
                        if (thePic != null) {
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            thePic.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            byte[] byte_arr = stream.toByteArray();
                            String image_str = Base64.encodeToString(byte_arr, Base64.URL_SAFE);
                            callerDetails.setCallerPic(image_str);
                        }
                        callerDetails.setCallerName(callerName.getText().toString().trim());
                        // Provisional group number made of the IMS number, "-" and the local group
                        // count plus one. For example, a count of 2 gives "<IMS number>-3".
                        // onPostExecute replaces it with the number the server returns.
                        callerDetails.setCallerPhoneNo(Util.getIMSNo() + "-" + (databaseHelper.getMyGroupCount() + 1));
                        // The type "IMS Group" makes MessageAdapter draw group icons for this
                        // caller.
                        callerDetails.setCallerType("IMS Group");
                        callerDetails.setCallerLocation("0");
                        callerDetails.setCallerCountry("0");
                        callerDetails.setCallerSubType(callerSubType.getSelectedItem().toString().trim());
                        syncAction = "A";

                        try {
                            progressBar = new ProgressDialog(findViewById(R.id.callerName).getRootView().getContext());
                            progressBar.setCancelable(false);
                            progressBar.setMessage("Creating ...");
                            progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                            progressBar.setProgress(10);
                            progressBar.setMax(100);
                            progressBar.show();//to show a progress bar
                        } catch (Exception ex) {
                            Toast toastError = Toast.makeText(getApplicationContext(), "Creating ....", Toast.LENGTH_LONG);
                            toastError.show();
                        }
                        // Creates a 2048-bit RSA key pair for the new group, encoded as Base64
                        // without padding. CreateGroup sends the public key to Util.createGroup.
                        // If generation throws, the exception is swallowed, no keys are set and
                        // the task still runs.
                        try {
                            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                            generator.initialize(2048);
                            KeyPair keyPair = generator.genKeyPair();
                            PublicKey publicKey = keyPair.getPublic();
                            PrivateKey privateKey = keyPair.getPrivate();
                            String pkey = Base64.encodeToString(privateKey.getEncoded(),
                                    Base64.NO_PADDING);
                            String pubkey = Base64.encodeToString(publicKey.getEncoded(),
                                    Base64.NO_PADDING);
                            callerDetails.setPublicKey(pubkey);
                            callerDetails.setPrivateKey(pkey);
                            callerDetails.setAppVersion(Util.VERSION_CODE);
                        } catch (Exception ex) {

                        }

                        new CreateGroup().execute(callerDetails.getCallerPhoneNo(),
                                callerName.getText().toString(),
                                callerDetails.getCallerSubType()
                        );
                    }
                }
            }
        }
        return true;
    }

    /**
     * Runs Util.createGroup off the main thread. On the main thread it then stores the result
     * locally and closes the screen, or it shows a failure toast.
     */
    public class CreateGroup extends AsyncTask<String, Integer, String> {
        @Override
        protected String doInBackground(String... params) {
            // params holds the group number, name and subtype in that order. The public key comes
            // from the shared callerDetails. In edit mode that is the stored key.
            return Util.createGroup(getApplicationContext(), params[0],
                    params[1], syncAction, "", params[2], callerDetails.getPublicKey());
        }

        @Override
        protected void onPostExecute(final String response) {
            super.onPostExecute(response);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                        }
                    });
                    // Success needs a non-null response that starts with "GHBC". Any other reply,
                    // including the two UNABLE_TO_DO values, goes to the failure toast and leaves
                    // the screen open.
                    if (response != null && !response.equals("UNABLE_TO_DO") &&
                            !response.equals("") && !response.equals("UNABLE_TO_DO_ERROR") && response.startsWith("GHBC")) {
                        if (syncAction.equals("A")) {
                            // The final group number is the text after the first "~". For example,
                            // "GHBC~X-3" gives "X-3". With no "~", indexOf returns -1 and the
                            // whole response is kept.
                            callerDetails.setCallerPhoneNo(response.substring(response.indexOf("~") + 1));
                            // This local callerId shadows the field of the same name, and only the
                            // new row's id is stored on callerDetails.
                            long callerId = databaseHelper.createCaller(callerDetails);
                            callerDetails.setCallerId(callerId);
                            // Makes sure the user's own caller row exists before the membership
                            // row refers to that number. Its name comes from the profile first
                            // name or, if that is null, from the IMS number.
                            if (databaseHelper.getCallerByPhoneNo(Util.getIMSNo()) == null) {
                                CallerDetails me = new CallerDetails();
                                me.setCallerName(databaseHelper.getPropertyValue(Constant.PROFILE_FIRST_NAME));
                                if (me.getCallerName() == null) {
                                    me.setCallerName(Util.getIMSNo());
                                }
                                me.setCallerLocation("0");
                                me.setCallerCountry("0");
                                me.setCallerPhoneNo(Util.getIMSNo());
                                me.setCallerType("IMS");
                                me.setCallerSubType("Group Contact");
                                me.setIsSync("Y");
                                databaseHelper.createCaller(me);
                            }
                            // Membership row that makes the user an active admin of the new group.
                            // IsSync "N" marks it as not yet synced.
                            GroupDetails groupDetails = new GroupDetails();
                            groupDetails.setGroupCallerId(Util.getIMSNo());
                            groupDetails.setGroupId(callerDetails.getCallerPhoneNo());
                            groupDetails.setStatus("A");
                            groupDetails.setIsSync("N");
                            groupDetails.setIsAdmin("Y");
                            groupDetails.setCreatedBy("SELF");
                            databaseHelper.createGroupDetails(groupDetails);


                            // Adds a "created group" message from the user to the group's chat,
                            // marked as the user's own and as uploading.
                            MessageDetails msg = new MessageDetails();
                            msg.setToNo(callerDetails.getCallerPhoneNo());
                            msg.setNo(callerDetails.getCallerPhoneNo());
                            msg.setStatus("N");
                            msg.setFromNo(Util.getIMSNo());
                            msg.setMessage("created group \"" + callerDetails.getCallerName() + "\"");
                            msg.setMessageCreatedOn(new Date());
                            msg.setMessageType("ON");
                            msg.setIsMe(true);
                            msg.setUploading(true);
                            databaseHelper.createMessage(msg);

                            // Util.syncAll runs after all the local writes above.
                            Util.syncAll(getApplicationContext());
                            // The group's screen is opened before the picture is handled, so the
                            // picture work and the upload continue while that screen starts.
                            Intent intent = Util.addCaller(getApplicationContext(), callerDetails, CreateGroupActivity.this,"");
                            if (intent != null) startActivity(intent);
                            //Profile pic added
                            if (encodedImage != null) {
                                byte[] encodeByte = Base64.decode(encodedImage.getBytes(), Base64.URL_SAFE);
                                if (encodeByte != null) {
                                    Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                                    // The same naming rule that onCreate reads, the number minus
                                    // its first character plus ".jpg", so the edit screen later
                                    // finds this file.
                                    String loc = Util.PROFILE_PIC_PATH + callerDetails.getCallerPhoneNo().substring(1) + ".jpg";
                                    OutputStream fos = null;
                                    try {
                                        File file = new File(loc);
                                        fos = new FileOutputStream(file);
                                        fos.write(encodeByte);
                                        fos.flush();
                                        fos.close();
                                        if (bitmap != null) {
                                            // A 300 x 300 thumbnail replaces the full picture in
                                            // the database record. CallerPicUpdated is "Y" only
                                            // when the bytes decode to a bitmap.
                                            String encodedThumbal = ImageUtil.getEncodedThumbal(getApplicationContext(),
                                                    bitmap, loc, 300, 300, "");
                                            callerDetails.setCallerPic(encodedThumbal);
                                            callerDetails.setCallerPicUpdated("Y");
                                        } else {
                                            callerDetails.setCallerPicUpdated("N");
                                        }
                                        databaseHelper.updatedCallerPic(callerDetails);
                                        // From here the upload callback shows the final toast and
                                        // closes the screen.
                                        uploadImage(callerDetails.getCallerPhoneNo(), "A");
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        // The group is saved; only its picture failed, so the
                                        // screen closes as after a failed upload.
                                        try {
                                            progressBar.dismiss();
                                        } catch (Exception e) {
                                        }
                                        Toast.makeText(getApplicationContext(), "Group has been created. Unable to update group image.", Toast.LENGTH_LONG).show();
                                        finish();
                                    }
                                }
                            } else {
                                // Without a picture the create flow ends here: the dialog is
                                // dismissed, a success toast is shown and the screen closes.
                                try {
                                    progressBar.dismiss();
                                } catch (Exception ex) {
                                }
                                Toast toastError = Toast.makeText(getApplicationContext(), "Group has been created successfully.", Toast.LENGTH_LONG);
                                toastError.show();
                                finish();
                            }

                        } else if (syncAction.equals("U")) {
                            // The message text depends on the change. "BOTH" and "NAME" both
                            // report the new name, and "IMAGE" reports a picture change.
                            if (changeType.equals("BOTH") || changeType.equals("IMAGE") ||
                                    changeType.equals("NAME")) {
                                MessageDetails msg = new MessageDetails();
                                msg.setToNo(callerDetails.getCallerPhoneNo());
                                msg.setNo(callerDetails.getCallerPhoneNo());
                                msg.setStatus("N");
                                msg.setFromNo(Util.getIMSNo());
                                if (changeType.equals("BOTH")) {
                                    msg.setMessage("changed the name to \"" + callerDetails.getCallerName() + "\"");
                                } else if (changeType.equals("IMAGE")) {
                                    msg.setMessage("changed the group picture");
                                } else if (changeType.equals("NAME")) {
                                    msg.setMessage("changed the name to \"" + callerDetails.getCallerName() + "\"");
                                }
                                msg.setMessageCreatedOn(new Date());
                                msg.setMessageType("ON");
                                msg.setIsMe(true);
                                msg.setUploading(true);
                                databaseHelper.createMessage(msg);
                                // In edit mode encodedImage holds either the new or the stored
                                // picture, but the file and thumbnail are rewritten only for
                                // "BOTH" or "IMAGE".
                                if (encodedImage != null) {
                                    callerDetails.setCallerCountry("0");
                                    byte[] encodeByte = Base64.decode(encodedImage.getBytes(), Base64.URL_SAFE);
                                    if (encodeByte != null && (changeType.equals("BOTH") || changeType.equals("IMAGE"))) {
                                        Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                                        String loc = Util.PROFILE_PIC_PATH + callerDetails.getCallerPhoneNo().substring(1) + ".jpg";
                                        OutputStream fos = null;
                                        try {
                                            File file = new File(loc);
                                            fos = new FileOutputStream(file);
                                            fos.write(encodeByte);
                                            fos.flush();
                                            fos.close();

                                            if (bitmap != null) {
                                                String encodedThumbal = ImageUtil.getEncodedThumbal(getApplicationContext(),
                                                        bitmap, loc, 300, 300, "");
                                                callerDetails.setCallerPic(encodedThumbal);
                                                callerDetails.setCallerPicUpdated("Y");
                                            } else {
                                                callerDetails.setCallerPicUpdated("N");
                                            }

                                        } catch (Exception ex) {
                                            ex.printStackTrace();
                                        }
                                    }
                                }
                            }
                            // The picture fields are written first and the rest of the caller
                            // second, both before syncAll runs.
                            databaseHelper.updatedCallerPic(callerDetails);
                            databaseHelper.updatedCaller(callerDetails);
                            Util.syncAll(getApplicationContext());
                            Intent intent = Util.addCaller(getApplicationContext(), callerDetails, CreateGroupActivity.this,"");
                            if (intent != null) startActivity(intent);
                            // For image changes with a cropped picture in imageByte, closing the
                            // screen depends on the upload callback. Otherwise it closes here.
                            if ((changeType.equals("BOTH") || changeType.equals("IMAGE")) && imageByte != null) {
                                uploadImage(callerDetails.getCallerPhoneNo(), "U");
                            } else {
                                try {
                                    progressBar.dismiss();
                                } catch (Exception ex) {
                                }
                                Toast toastError = Toast.makeText(getApplicationContext(), "Group has been updated successfully.", Toast.LENGTH_LONG);
                                toastError.show();
                                finish();
                            }
                        }
                    } else {
                        // On failure the dialog is dismissed and the screen stays open, so the
                        // user can press Ok again. syncAction chooses "created" or "updated" in
                        // the toast.
                        try {
                            progressBar.dismiss();
                        } catch (Exception ex) {
                        }
                        Toast toastError = Toast.makeText(getApplicationContext(), "Group has not been " + ((syncAction.equals("A")) ? "created" : "updated") + " successfully.", Toast.LENGTH_LONG);
                        toastError.show();
                    }
                }
            });
        }
    }

    /**
     * ArrayAdapter to bound data to ListView,
     */
    public class MessageAdapter extends ArrayAdapter<CallerDetails> {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");

        /**
         * Resource 0 is passed because getView inflates its own row layout.
         */
        public MessageAdapter(Context context, ArrayList<CallerDetails> contacts) {
            super(context, 0, contacts);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // CallerDetails object for each ListView row,
            final CallerDetails callerDetails = getItem(position);
            // A recycled row view is reused, so every field below is set again for the current
            // item.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_details, parent, false);
            }
            TextView callerName = (TextView) convertView.findViewById(R.id.lineOne);
            TextView callerType = (TextView) convertView.findViewById(R.id.lineTwo);
            TextView callerPhoneNo = (TextView) convertView.findViewById(R.id.lineThree);

            final CheckBox isSelected = (CheckBox) convertView.findViewById(R.id.isSelected);
            // set each rows
            callerName.setText(callerDetails.getCallerName());
            // The subtype is appended only for type "IMS". For example, a Family contact shows
            // "IMS, Family".
            callerType.setText(callerDetails.getCallerType() +
                    (("IMS".equals(callerDetails.getCallerType()) ? ", " + callerDetails.getCallerSubType() : "")));
            callerPhoneNo.setText(callerDetails.getCallerPhoneNo());

            ImageView callIcon = (ImageView) convertView.findViewById(R.id.callIcon);
            if ("N".equals(callerDetails.getIsSync())) {
                callIcon.setImageResource(R.drawable.blank);
            } else {
                callIcon.setImageResource(R.drawable.sync);
            }

            // The check state is restored from the item because a recycled row may still show the
            // previous item's state.
            if (callerDetails.isSelected()) {
                isSelected.setChecked(true);
            } else {
                isSelected.setChecked(false);
            }

            // A tap writes the new state back to the item, so it survives scrolling and recycling.
            isSelected.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (((CheckBox) v).isChecked()) {
                        callerDetails.setSelected(true);
                    } else {
                        callerDetails.setSelected(false);
                    }
                }
            });

            ImageView contactPhoto = (ImageView) convertView.findViewById(R.id.calledContactPhoto);
            // A stored picture that fails to decode leaves the item's previous image in place.
            if (callerDetails.getCallerPic() != null) {
                try {
                    byte[] encodeByte = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
                    if (encodeByte != null) {
                        Bitmap bitmap = BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length);
                        callerDetails.setCallerImage(bitmap);
                    }
                } catch (Exception ex) {

                }
            } else {
                // Without a stored picture, a default icon is chosen from the group or person icon
                // arrays at the index Util.getIndex returns for the name.
                Bitmap largeIcon = BitmapFactory.decodeResource(getApplicationContext().getResources(), "IMS Group".equals(callerDetails.getCallerType()) ? Util.getGroupId()[Util.getIndex(callerDetails.getCallerName())] : Util.getId()[Util.getIndex(callerDetails.getCallerName())]);
                callerDetails.setCallerImage(largeIcon);
            }
            contactPhoto.setImageBitmap(Util.getCroppedBitmap(callerDetails.getCallerImage()));
            // If Util.getId() has 10 entries, count runs 0 to 9 and then returns to 0.
            count++;
            if (count > (Util.getId().length - 1)) count = 0;
            return convertView;
        }
    }

    /**
     * On Android 6.0 and later the three permissions are requested with code 555, and
     * onRequestPermissionsResult opens the picker. Earlier versions grant permissions at install
     * time, so the picker opens directly.
     */
    public void checkAndroidVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, 555);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            pickImage();
        }
    }

    /**
     * Start pick image activity with chooser.
     */
    public void pickImage() {
        // The chooser's result returns to onActivityResult with
        // CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE.
        CropImage.startPickImageActivity(this);
    }

    /**
     * Start crop image activity for the given image.
     */
    private void cropRequest(Uri imageUri) {
        // The 1:1 aspect ratio matches the square picture view sized in onCreate.
        CropImage.activity(imageUri)
                .setGuidelines(CropImageView.Guidelines.ON_TOUCH)
                .setAspectRatio(1, 1)
                .setActivityTitle("")
                .setCropMenuCropButtonTitle("Done")
                .start(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // handle result of pick image chooser
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            cropRequest(imageUri);

        }

        // Step two: only a successful crop changes thePic, imageByte and encodedImage. A cancelled
        // crop leaves the earlier picture in place.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                try {
                    thePic = MediaStore.Images.Media.getBitmap(getContentResolver(), result.getUri());
                    ImageView imageView = (ImageView) findViewById(R.id.profilePic);
                    imageView.setImageBitmap(thePic);
                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality value 100 has no effect. The same bytes feed
                    // both the upload and the Base64 string.
                    thePic.compress(Bitmap.CompressFormat.PNG, 100, stream);
                    imageByte = stream.toByteArray();
                    encodedImage = Base64.encodeToString(imageByte, Base64.URL_SAFE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first result, the camera permission, is checked. Any other outcome, including
        // an empty result array, fails this condition and no picture is picked.
        if (requestCode == 555 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Util.createFolderStructure runs before the picker opens.
            Util.createFolderStructure(getApplicationContext());
            pickImage();
        } else
            Toast.makeText(getApplicationContext(), "Permission denied. Unable to pick group picture.", Toast.LENGTH_LONG).show();
    }

    /**
     * Uploads imageByte to the storage path Constant.PROFILE_STORAGE_PATH plus the number without
     * its first character and ".png". For example, "X123" becomes "123.png". imageByte must be set
     * before the call. On completion it shows a create or update toast chosen by action and closes
     * the screen.
     */
    public void uploadImage(String callerPhoneNo, final String action) {
        String imsId = callerPhoneNo.substring(1);

        String fileName = imsId + ".png";
        final StorageReference mountainImagesRef = StorageUtil.getStorageReference().child(Constant.PROFILE_STORAGE_PATH + fileName);
        StorageMetadata metadata = new StorageMetadata.Builder()
                .setContentType("image/jpg")
                .build();
        mountainImagesRef.putBytes(imageByte, metadata).continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    // Rethrowing makes the chained task fail, so the download URL is requested
                    // only after a successful upload, and onComplete reports the failure.
                    throw task.getException();
                }
                return mountainImagesRef.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                if (task.isSuccessful()) {
                    Uri downloadUri = task.getResult();
                    if ("A".equals(action)) {
                        Toast toastError = Toast.makeText(getApplicationContext(), "Group has been created.", Toast.LENGTH_LONG);
                        toastError.show();
                    } else {
                        Toast toastError = Toast.makeText(getApplicationContext(), "Group has been updated.", Toast.LENGTH_LONG);
                        toastError.show();
                    }
                    finish();
                } else {
                    if ("A".equals(action)) {
                        Toast toastError = Toast.makeText(getApplicationContext(), "Group has been created. Unable to update group image.", Toast.LENGTH_LONG);
                        toastError.show();
                    } else {
                        Toast toastError = Toast.makeText(getApplicationContext(), "Group has been updated. Unable to update group image.", Toast.LENGTH_LONG);
                        toastError.show();
                    }
                    finish();
                    try {
                        progressBar.dismiss();
                    } catch (Exception ex) {
                    }
                }
            }
        });
    }

}
