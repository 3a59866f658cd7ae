/*
 * Lets the user view and edit their own profile, kept as key/value entries in the local
 * DatabaseHelper store. onCreate creates any missing profile key with a default, fills the fields
 * from the store, decodes a stored URL-safe Base64 picture into the large square button, and
 * colours that button by name length. Tapping the photo starts a permission request or goes
 * straight to the picker, and the picked image is cropped square, scaled and kept as PNG bytes. On
 * Ok, a changed profile shows a spinner, new picture bytes are first uploaded to Firebase Storage,
 * then UpdateProfile sends picture URL, status and name through Util.updateProfile. Only the reply
 * "UHS" writes every field back to the store and closes the screen; cropping, saving and upload
 * share state through thePic, imageByte, encodedImage, imageUrl and isUploaded.
 */
package com.bralatix.app.account;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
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
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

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
import com.bralatix.app.bean.PropertyConfig;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.StorageUtil;
import com.bralatix.app.util.Util;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Acts as its own click listener; onCreate registers it on contactPhoto only.
 */
public class ManageProfileActivity extends AppCompatActivity implements View.OnClickListener {


    ImageButton profilePic;
    ImageButton contactPhoto;
    private DatabaseHelper databaseHelper;
    /**
     * PNG bytes of the last successful crop, null until one succeeds; a non-null value makes Ok
     * upload before updating.
     */
    byte[] imageByte;
    /**
     * Download URL of the uploaded picture, set only by a successful upload; UpdateProfile sends
     * it when encodedImage differs from oldEncodedImage.
     */
    String imageUrl;
    /**
     * Created anew on each save that has changes; onPostExecute checks it for null because
     * construction may have failed.
     */
    private ProgressDialog progressBar;



    EditText name = null;
    EditText status = null;
    TextView birthday = null;
    EditText title = null;

    TextView phoneNo = null;
    TextView imsNo = null;
    EditText emailId = null;
    EditText street = null;
    EditText zip = null;
    EditText city = null;
    TextView country = null;
    EditText website = null;

    /**
     * Cropped and possibly scaled picture; Ok re-encodes it into encodedImage.
     */
    Bitmap thePic = null;
    List<String> countrylist = null;
    /**
     * URL-safe Base64 of the picture as it will be stored; starts equal to oldEncodedImage and
     * changes only when Ok encodes thePic.
     */
    String encodedImage;
    String profilePicStr = null;

    /**
     * Set after a successful upload so a later Ok skips the upload and goes straight to
     * UpdateProfile.
     */
    boolean isUploaded = false;
    /**
     * Picture string at load time, "" when none; the baseline that decides whether a new picture
     * URL or "NOCHANGE" is sent.
     */
    String oldEncodedImage;
    boolean isDeleted = false;
    /**
     * Name and status as loaded; Ok compares against these, while the other fields are compared
     * against the store itself.
     */
    String oldName;
    String oldStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_profile);
        profilePic = (ImageButton) findViewById(R.id.profilePic);
        contactPhoto = (ImageButton) findViewById(R.id.contactPhoto);
        contactPhoto.setOnClickListener(this);
        databaseHelper = new DatabaseHelper(getApplicationContext());

        name = (EditText) findViewById(R.id.firstName);
        status = (EditText) findViewById(R.id.status);
        birthday = (TextView) findViewById(R.id.birthday);
        title = (EditText) findViewById(R.id.title);

        phoneNo = (TextView) findViewById(R.id.phoneNo);
        imsNo = (TextView) findViewById(R.id.imsNo);
        emailId = (EditText) findViewById(R.id.emailId);
        street = (EditText) findViewById(R.id.street);
        zip = (EditText) findViewById(R.id.zip);
        city = (EditText) findViewById(R.id.city);
        country = (TextView) findViewById(R.id.country);
        // Country is display only and is never written back on save.
        country.setEnabled(false);
        website = (EditText) findViewById(R.id.website);

        // Each profile key the store lacks (getPropertyValue returns null) is created with a
        // default before it is shown, so later reads such as startsWith on the birthday do not
        // meet null.
        PropertyConfig config = null;
        if (databaseHelper.getPropertyValue(Constant.PROFILE_FIRST_NAME) == null) {
            config = new PropertyConfig();
            config.setKey(Constant.PROFILE_FIRST_NAME);
            config.setValue("");
            databaseHelper.createPropertyConfig(config);
        }
        if (databaseHelper.getPropertyValue(Constant.PROFILE_STATUS) == null) {
            config = new PropertyConfig();
            config.setKey(Constant.PROFILE_STATUS);
            // Java string concatenation turns a missing IMS number into the text "null" inside
            // this default.
            config.setValue("Hi! my IMS no is " + databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
            databaseHelper.createPropertyConfig(config);
        }
        if (databaseHelper.getPropertyValue(Constant.PROFILE_BIRTHDAY) == null) {
            config = new PropertyConfig();
            config.setKey(Constant.PROFILE_BIRTHDAY);
            config.setValue("");
            databaseHelper.createPropertyConfig(config);
        }
        if (databaseHelper.getPropertyValue(Constant.PROFILE_TITLE) == null) {
            config = new PropertyConfig();
            config.setKey(Constant.PROFILE_TITLE);
            config.setValue("");
            databaseHelper.createPropertyConfig(config);
        }
        name.setText(databaseHelper.getPropertyValue(Constant.PROFILE_FIRST_NAME));
        status.setText(databaseHelper.getPropertyValue(Constant.PROFILE_STATUS));
        // A birthday stored with the prefix "1000-" is shown without its first five characters,
        // e.g. "1000-04-12" shows "04-12"; other values are shown unchanged.
        if(databaseHelper.getPropertyValue(Constant.PROFILE_BIRTHDAY).startsWith("1000-")) {
            birthday.setText(databaseHelper.getPropertyValue(Constant.PROFILE_BIRTHDAY).substring(5));
        } else {
            birthday.setText(databaseHelper.getPropertyValue(Constant.PROFILE_BIRTHDAY));

        }
        title.setText(databaseHelper.getPropertyValue(Constant.PROFILE_TITLE));
        // Captured after the fields are filled, so they match the stored values.
        oldName = name.getText().toString();
        oldStatus = status.getText().toString();


        // Phone and IMS number are shown but neither seeded here nor saved on Ok.
        phoneNo.setText(databaseHelper.getPropertyValue(Constant.MOBILE_NO_KEY));
        imsNo.setText(databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
        if (databaseHelper.getPropertyValue(Constant.PROFILE_EMAIL_ID) == null) {
            config = new PropertyConfig();
            config.setKey(Constant.PROFILE_EMAIL_ID);
            config.setValue("");
            databaseHelper.createPropertyConfig(config);
        }
        if (databaseHelper.getPropertyValue(Constant.PROFILE_ZIP) == null) {
            config = new PropertyConfig();
            config.setKey(Constant.PROFILE_ZIP);
            config.setValue("");
            databaseHelper.createPropertyConfig(config);
        }
        if (databaseHelper.getPropertyValue(Constant.PROFILE_CITY) == null) {
            config = new PropertyConfig();
            config.setKey(Constant.PROFILE_CITY);
            config.setValue("");
            databaseHelper.createPropertyConfig(config);
        }
        emailId.setText(databaseHelper.getPropertyValue(Constant.PROFILE_EMAIL_ID));
        zip.setText(databaseHelper.getPropertyValue(Constant.PROFILE_ZIP));
        city.setText(databaseHelper.getPropertyValue(Constant.PROFILE_CITY));

        countrylist = new ArrayList<>();
        HashMap<String, String> countryList = Util.getCountryList();
        String countryCode = databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
        // The name comes from the map of Util.getCountryList keyed by the stored country code; a
        // code not in the map yields null.
        country.setText(countryList.get(countryCode));
        if (databaseHelper.getPropertyValue(Constant.PROFILE_WEBSITE) == null) {
            config = new PropertyConfig();
            config.setKey(Constant.PROFILE_WEBSITE);
            config.setValue("");
            databaseHelper.createPropertyConfig(config);
        }
        website.setText(databaseHelper.getPropertyValue(Constant.PROFILE_WEBSITE));


        Util.createFolderStructure(getApplicationContext());
        profilePicStr = databaseHelper.getPropertyValue(Constant.PROFILE_PIC);
        // The stored string is decoded with URL_SAFE, matching the encoding used on save, and the
        // bitmap is stretched over the button; any exception is swallowed, leaving the button's
        // default look.
        if (profilePicStr != null && !profilePicStr.equals("")) {
            try {
                encodedImage = profilePicStr;
                oldEncodedImage = profilePicStr;
                byte[] decodedString = Base64.decode(profilePicStr.getBytes(), Base64.URL_SAFE);
                if (decodedString != null) {
                    Bitmap decodedByte = BitmapFactory.decodeByteArray(decodedString, 0,
                            decodedString.length);
                    profilePic.setImageBitmap(decodedByte);
                    profilePic.setScaleType(ImageView.ScaleType.FIT_XY);
                }
            } catch (Exception e) {

            }
        } else {
            // An empty stored value skips creation since the key already exists; both baselines
            // become "" so an unchanged save sends "NOCHANGE".
            PropertyConfig profilePicConfig = new PropertyConfig();
            profilePicConfig.setKey(Constant.PROFILE_PIC);
            profilePicConfig.setValue("");
            if (databaseHelper.getPropertyValue(Constant.PROFILE_PIC) == null) {
                databaseHelper.createPropertyConfig(profilePicConfig);
            }
            encodedImage = "";
            oldEncodedImage = "";
        }

        // The picture button is sized as a square whose side is the screen width in pixels.
        int w = Util.getScreenWidthPx(getApplicationContext());
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(Math.round(w), Math.round(w));
        profilePic.setLayoutParams(lp);
        profilePic.setMinimumHeight(Math.round(w));
        profilePic.setMinimumWidth(Math.round(w));
        profilePic.requestLayout();
        // Colour index from name length: lengths 1 to 10 give 0 to 9; longer lengths take modulo
        // 10 first, then subtract 1 if above 0. E.g. empty gives 0, 7 gives 6, 13 gives 3 then 2,
        // and 20 gives 0 and stays 0, so the index stays within 0 to 9.
        int alphabetIndex = 1;

        if (name.getText() != null && name.getText().toString().length() != 0) {
            alphabetIndex = name.getText().toString().length();
        }
        if (alphabetIndex > 10) {
            alphabetIndex = alphabetIndex % 10;
        }
        if (alphabetIndex > 0) {
            alphabetIndex = alphabetIndex - 1;
        }
        profilePic.setBackgroundColor(Color.parseColor(Util.getColor()[alphabetIndex]));
        setupActionBar();
        // When the flag is "N" or missing, the picture is fetched through Util.downloadProfilePic
        // with the IMS number minus its first character, the same key used as the upload file
        // name; a successful save sets the flag to "Y".
        String  isMyProfilePicUpdated = databaseHelper.getPropertyValue(Constant.UPDATED_PROFILE_PIC);
        if ("N".equals(isMyProfilePicUpdated) || isMyProfilePicUpdated == null) {
            Util.downloadProfilePic(Util.getIMSNo().substring(1), databaseHelper);
        }

    }

    /**
     * The home-up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
     */
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Util.IS_ACTIVE is a shared static flag that is true only between onResume and onPause of
        // this activity.
        Util.IS_ACTIVE = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.IS_ACTIVE = false;
    }


    /**
     * From API 23 permissions are requested at run time with code 555 and the picker opens from
     * onRequestPermissionsResult; below that they are granted at install, so the picker opens at
     * once.
     */
    public void checkAndroidVersion() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {

                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE}, 555);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            pickImage();
        }
    }

    public void pickImage() {
        // The chooser's result returns to onActivityResult with PICK_IMAGE_CHOOSER_REQUEST_CODE.
        CropImage.startPickImageActivity(this);
    }

    private void cropRequest(Uri imageUri) {
        // Forces a 1:1 crop; the result returns with CROP_IMAGE_ACTIVITY_REQUEST_CODE.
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

        // A picked image goes straight on to cropping.
        if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            Uri imageUri = CropImage.getPickImageResultUri(this, data);
            cropRequest(imageUri);
        }

        // A cancelled crop leaves thePic and imageByte as they were.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);

            if (resultCode == RESULT_OK) {

                try {
                    // Only when both sides exceed PRODUCT_MAX_SIZE is the picture scaled to a
                    // PRODUCT_MAX_SIZE square; since the crop is square, the shape is kept.
                    thePic = MediaStore.Images.Media.getBitmap(getContentResolver(), result.getUri());
                    if (thePic != null && thePic.getHeight() > Constant.PRODUCT_MAX_SIZE && thePic.getWidth() > Constant.PRODUCT_MAX_SIZE) {
                        thePic = Bitmap.createScaledBitmap(thePic, Constant.PRODUCT_MAX_SIZE, Constant.PRODUCT_MAX_SIZE, true);
                    }

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    // PNG is lossless, so the quality argument has no effect; these bytes are the
                    // upload payload.
                    thePic.compress(Bitmap.CompressFormat.PNG , 1, stream);
                    imageByte = stream.toByteArray();
                    // Shows a preview only; encodedImage is not touched until Ok.
                    ImageView imageView = (ImageView) findViewById(R.id.profilePic);
                    imageView.setImageBitmap(thePic);

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only the first entry, CAMERA, is checked. A denied or cancelled request (empty results)
        // leaves the picture as it is until the user taps again.
        if (requestCode == 555 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Util.createFolderStructure(getApplicationContext());
            pickImage();
        }
    }

    @Override
    public void onClick(View v) {

        // Both photo views lead to the same permission and picker flow.
        if (v == profilePic || v == contactPhoto) {
            checkAndroidVersion();
        }
    }


    @Override
    public void onBackPressed() {
        // Back and the home arrow both just finish, discarding unsaved edits.
        returnBack();
    }

    private void returnBack() {
        finish();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item gets no id, so onOptionsItemSelected recognises it by its title "Ok".
        MenuItem okItem = menu.addSubMenu("Ok").getItem();
        okItem.setIcon(R.drawable.right);
        okItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnBack();
        }


        if (item.getTitle() != null && item.getTitle().equals("Ok")) {

            // The picture is encoded at save time with URL_SAFE, matching the decode in onCreate,
            // so a new crop changes encodedImage relative to oldEncodedImage.
            if (thePic != null) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                thePic.compress(Bitmap.CompressFormat.PNG, 50, stream);
                encodedImage = Base64.encodeToString(stream.toByteArray(), Base64.URL_SAFE);
            }

            // If neither the name, picture and status nor the stored title, email, zip, city and
            // website changed, the activity closes without saving.
            if (oldName.equals(name.getText().toString())
                    && oldEncodedImage.equals(encodedImage)
                    && oldStatus.equals(status.getText().toString())
                    && title.getText().toString().equals(databaseHelper.getPropertyValue(Constant.PROFILE_TITLE))
                    && emailId.getText().toString().equals(databaseHelper.getPropertyValue(Constant.PROFILE_EMAIL_ID))
                    && zip.getText().toString().equals(databaseHelper.getPropertyValue(Constant.PROFILE_ZIP))
                    && city.getText().toString().equals(databaseHelper.getPropertyValue(Constant.PROFILE_CITY))
                    && website.getText().toString().equals(databaseHelper.getPropertyValue(Constant.PROFILE_WEBSITE))) {
                returnBack();
                return true;
            }

            try {
                // If building or showing the dialog throws, a toast is shown instead and the save
                // still proceeds.
                progressBar = new ProgressDialog(findViewById(R.id.firstName).getRootView().getContext());
                progressBar.setCancelable(false);
                progressBar.setMessage("Saving ...");
                progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressBar.setProgress(10);
                progressBar.setMax(100);
                progressBar.show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Saving ....", Toast.LENGTH_LONG).show();
            }
            // Unuploaded picture bytes are uploaded first and the upload listener starts
            // UpdateProfile; otherwise UpdateProfile runs now, with imageUrl from an earlier
            // upload or null.
            if (!isUploaded && imageByte != null) {
                uploadImage();
                return true;
            } else {
                new UpdateProfile().execute();
            }

        }

        return true;
    }


    public void uploadImage() {

        // The object name is the IMS number minus its first character plus ".png" under
        // PROFILE_STORAGE_PATH, so each upload writes to the same storage path.
        String fileName = Util.getIMSNo().substring(1) + ".png";
        final StorageReference mountainImagesRef = StorageUtil.getStorageReference()
                .child(Constant.PROFILE_STORAGE_PATH + fileName);
        StorageMetadata metadata= new StorageMetadata.Builder()
                .setContentType("image/jpg")
                .build();
        UploadTask uploadTask = mountainImagesRef.putBytes(imageByte, metadata);
        // Rethrowing a failed upload turns it into a failed task, so the listener sees one
        // outcome; on success the download URL is requested.
        uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
            @Override
            public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                if (!task.isSuccessful()) {
                    throw task.getException();
                }
                return mountainImagesRef.getDownloadUrl();
            }
        }).addOnCompleteListener(new OnCompleteListener<Uri>() {
            @Override
            public void onComplete(@NonNull Task<Uri> task) {
                // On success the URL is kept, the upload is marked done and the update starts; on
                // failure the dialog is dismissed and state is unchanged, so the next Ok uploads
                // again.
                if (task.isSuccessful()) {
                    Uri downloadUri = task.getResult();
                    imageUrl = downloadUri.toString();
                    isUploaded = true;
                    new UpdateProfile().execute();
                } else {
                    Toast.makeText(getApplicationContext(), "Product has not been created. Unable to upload.", Toast.LENGTH_LONG).show();
                    try {
                        progressBar.dismiss();
                    } catch (Exception e) {

                    }
                }
            }
        });
   }


    /**
     * Sends the profile off the main thread and applies the result on completion.
     */
    public class UpdateProfile extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            // The "NOCHANGE" marker is sent in place of a URL when the picture is unchanged; the
            // returned string is handed to onPostExecute.
            if (!encodedImage.equals(oldEncodedImage)) {
                return Util.updateProfile(getApplicationContext(), imageUrl, status.getText().toString(), name.getText().toString());
            } else {
                return Util.updateProfile(getApplicationContext(), "NOCHANGE", status.getText().toString(), name.getText().toString());
            }
        }

        @Override
        protected void onPostExecute(final String response) {
            super.onPostExecute(response);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    runOnUiThread(
                            new Runnable() {
                                @Override
                                public void run() {
                                    // Dismissing is attempted even if the dialog is already gone;
                                    // errors are ignored.
                                    try {
                                        if(progressBar != null) {
                                            progressBar.dismiss();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }
                    );
                    // Only the reply "UHS" counts as success and writes every editable field to
                    // the store; any other reply, null included, keeps the screen open with the
                    // entered values so Ok can be pressed again.
                    if ("UHS".equals(response)) {
                        PropertyConfig firstName = new PropertyConfig();
                        firstName.setKey(Constant.PROFILE_FIRST_NAME);
                        firstName.setValue(name.getText().toString());
                        databaseHelper.updatedPropertyConfig(firstName);

                        PropertyConfig statusMsg = new PropertyConfig();
                        statusMsg.setKey(Constant.PROFILE_STATUS);
                        statusMsg.setValue(status.getText().toString());
                        databaseHelper.updatedPropertyConfig(statusMsg);

                        PropertyConfig titleConfig = new PropertyConfig();
                        titleConfig.setKey(Constant.PROFILE_TITLE);
                        titleConfig.setValue(title.getText().toString());
                        databaseHelper.updatedPropertyConfig(titleConfig);

                        PropertyConfig emailConfig = new PropertyConfig();
                        emailConfig.setKey(Constant.PROFILE_EMAIL_ID);
                        emailConfig.setValue(emailId.getText().toString());
                        databaseHelper.updatedPropertyConfig(emailConfig);

                        PropertyConfig zipConfig = new PropertyConfig();
                        zipConfig.setKey(Constant.PROFILE_ZIP);
                        zipConfig.setValue(zip.getText().toString());
                        databaseHelper.updatedPropertyConfig(zipConfig);

                        PropertyConfig cityConfig = new PropertyConfig();
                        cityConfig.setKey(Constant.PROFILE_CITY);
                        cityConfig.setValue(city.getText().toString());
                        databaseHelper.updatedPropertyConfig(cityConfig);

                        PropertyConfig websiteConfig = new PropertyConfig();
                        websiteConfig.setKey(Constant.PROFILE_WEBSITE);
                        websiteConfig.setValue(website.getText().toString());
                        databaseHelper.updatedPropertyConfig(websiteConfig);

                        // Guards the store write against null.
                        if (encodedImage == null) {
                            encodedImage = "";
                        }
                        databaseHelper.updatedPropertyValue(Constant.PROFILE_PIC, encodedImage);
                        // Setting the flag to "Y" stops onCreate from downloading the picture
                        // again.
                        databaseHelper.updatedPropertyValue(Constant.UPDATED_PROFILE_PIC, "Y");
                        // The static settings screen reference, when set, is refreshed to show the
                        // new profile.
                        if(Constant.settingsActivity != null) {
                            Constant.settingsActivity.refresh();
                        }
                        Toast.makeText(getApplicationContext(), "Profile has been updated successfully.", Toast.LENGTH_LONG).show();
                        returnBack();
                    } else {
                        Toast.makeText(getApplicationContext(), "Profile has not been updated successfully. Please select low resolution profile picture.", Toast.LENGTH_LONG).show();
                    }
                }
            });
        }
    }

}
