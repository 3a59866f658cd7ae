/*
 * Runs the screen where a user picks a name, an optional birth date, a six-digit preferred number
 * and an optional cropped profile picture, then asks the server for an IMS number. createProfile
 * validates the form, shows a confirmation dialog, copies the values into static Util fields and
 * starts one of two AsyncTasks, chosen by Util.IS_VALIDATED. inviteValidation calls
 * Util.inviteUser and, on a success reply, moves on to ValidateActivity. ReValidate calls
 * Util.activateMobileNo; on a reply starting with "#" it stores the account's number, password,
 * keys and profile through DatabaseHelper, saves a welcome message and opens HomeTabActivity. The
 * picture path runs from the photo button through the permission request, the library's picker and
 * cropper, and ends in onActivityResult, which fills encodedImage.
 */
package com.bralatix.app.account;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.InputFilter;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.R;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.bean.PropertyConfig;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.service.SyncPicService;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.ContactUtil;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.InitializationUtil;
import com.bralatix.app.util.InputFilterMinMax;
import com.bralatix.app.util.Util;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * Form views and picture state live in instance fields; everything the background tasks read is
 * copied into static Util fields before either task starts.
 */
public class CreateProfileActivity extends AppCompatActivity {
	EditText name = null;
	EditText day = null;
	private FrameLayout background;
	private ProgressDialog progressBar;
	private ScrollView scrollView;
	EditText month = null;
	EditText year = null;
	EditText preferedNo = null;
	ImageButton profilePic;
	Button createButton ;
	ImageButton contactPhoto;
	String nameStr;
	String dateOfBirth;
	String countryCode;
	String phoneNo;
	String sequrityKey;
	String action = "";
	/**
	 * All three ids are filled with the same ANDROID_ID value in onCreate, or all set to "" if
	 * reading it throws.
	 */
	String deviceId = "";
	String subscriberId = "";
	String simSerialNumber = "";
	/**
	 * URL-safe Base64 of the cropped picture as PNG; it stays null until a crop succeeds and is
	 * copied into Util.PROFILE_PIC when the dialog is confirmed.
	 */
	String encodedImage;
	Bitmap thePic;
	byte[]  imageByte;
	/**
	 * Created in onCreate and used by ReValidate for every property and message write.
	 */
	DatabaseHelper databaseHelper;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_create_profile);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		background = (FrameLayout) findViewById(R.id.background);
		scrollView = (ScrollView) findViewById(R.id.scroll);
		name = (EditText) findViewById(R.id.name);
		day = (EditText) findViewById(R.id.day);
		// Each date field gets an InputFilterMinMax with the bounds passed here: day "0" to "31",
		// month "0" to "12", year "1" to "1997".
		day.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "31")});
		month = (EditText) findViewById(R.id.month);
		month.setFilters(new InputFilter[]{ new InputFilterMinMax("0", "12")});
		year = (EditText) findViewById(R.id.year);	
		year.setFilters(new InputFilter[]{ new InputFilterMinMax("1", "1997")});
		preferedNo = (EditText) findViewById(R.id.preferedNo);
		profilePic = (ImageButton) findViewById(R.id.profilePic);
		contactPhoto = (ImageButton) findViewById(R.id.contactPhoto);
		contactPhoto.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				checkAndroidVersion();

			}
		});
		try {
			deviceId = Settings.Secure.getString(
					this.getContentResolver(),
					Settings.Secure.ANDROID_ID);
			subscriberId = deviceId;
			simSerialNumber = deviceId;
		}catch (Exception e) {
			deviceId = "";
			subscriberId = "";
			simSerialNumber = "";
		}
		// ReValidate passes Util.SUBSCRIBER_ID to activateMobileNo, so it is set here before any
		// task can run.
		Util.SUBSCRIBER_ID = subscriberId;
		// With COMPLEX_UNIT_PX the value comes back unchanged, so the picture becomes a square
		// whose side in pixels equals the width value from getScreenWidthPx.
		float scaledWidth = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, Util.getScreenWidthPx(getApplicationContext()), getResources().getDisplayMetrics());
		FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(Math.round(scaledWidth),
				Math.round(scaledWidth));
		profilePic.setLayoutParams(layoutParams);
		profilePic.setMinimumHeight(Math.round(scaledWidth));
		profilePic.setMinimumWidth(Math.round(scaledWidth));
		profilePic.requestLayout();
		int length = 1;
		if (name.getText() != null && name.getText().toString().length() != 0) {
				length = name.getText().toString().length();
		}
		int add = length > 10 ? (length % 10) : length;
		// Each of the five form fields submits on the keyboard's DONE or GO action; returning
		// false leaves the event unconsumed, so the keyboard's own handling still runs.
		name.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {

					createProfile();
				}
				return false;
			}
		});
		day.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
					createProfile();
				}
				return false;
			}
		});
		month.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
					createProfile();
				}
				return false;
			}
		});
		year.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
					createProfile();
				}
				return false;
			}
		});
		preferedNo.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE || actionId == EditorInfo.IME_ACTION_GO) {
					createProfile();
				}
				return false;
			}
		});
		setupActionBar();
		action = "VALIDATE";
		// The same call runs again in onRequestPermissionsResult once storage access is granted.
		Util.createFolderStructure(getApplicationContext());
		createButton = (Button)findViewById(R.id.validate);
		createButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createProfile();
			}
		});
	}
    /**
     * Installs the layout's toolbar as the action bar with a fixed title and no up arrow.
     */
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setTitle("Create your IMS number");
    }
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Checks run in order and only the first failure is shown: empty name, then empty preferred
	 * number, then one shorter than 6 characters; for example "12345" gets the third toast, and
	 * the birth date fields are never required.
	 */
	private void createProfile() {
		if (name.getText().toString().equals("")) {
			Toast.makeText(getApplicationContext(), "Please enter name", Toast.LENGTH_LONG).show();
		} else if (preferedNo.getText().toString().equals("")) {

			Toast.makeText(getApplicationContext(), "Please enter your preferred 6 digit no", Toast.LENGTH_LONG).show();
		} else if (preferedNo.getText().toString().length() < 6) {

			Toast.makeText(getApplicationContext(), "Preferred should be a 6 digit no", Toast.LENGTH_LONG).show();
		}  else  { 

			// A year shorter than four digits is cleared (its filter refuses "0000"); a one-digit day
			// or month such as "7" becomes "07", an empty one "00".
			if (year.getText().toString().equals("") || year.getText().toString().length()<4) {
				year.setText("0000");
			}
			if (day.getText().toString().equals("") || day.getText().toString().length()<2) {
				day.setText(("00"+day.getText()).substring(day.getText().length()));
			}	
			if (month.getText().toString().equals("") || month.getText().toString().length()<2) {
				month.setText(("00"+month.getText()).substring(month.getText().length()));
			}	
			// The preview number is today's month and day followed by the preferred number, each
			// in the default locale's format; on 5 March with 123456 the dialog shows
			// "#0305123456".
			Date date = new Date();
			String dd = new SimpleDateFormat("dd").format(date);
			String mm = new SimpleDateFormat("MM").format(date);
			IMSDialog dialog = new IMSDialog();
			// The boolean overload of the listener is left empty; all the work happens in the
			// no-argument onOkPress.
			dialog.showDialog(getApplicationContext(),this,R.drawable.imsn64,"Your IMS number will be #"+mm+dd+preferedNo.getText()+"\n\nIf the IMS number is available then we will create this IMS no.If your preferred number is not available then change your preferred number and retry.Are you sure to create your IMS no?",new IMSCallBack.onOkPressListner() {
				
				@Override
				public void onOkPress(boolean decryptionError) {
					
				}
				
				@Override
				public void onOkPress() {
					action = "create";
					try {
						// The spinner is built from the day field's root view; any failure while
						// creating or showing it is swallowed, so progressBar can stay null, which
						// the try around each later dismiss tolerates.
						progressBar = new ProgressDialog(findViewById(R.id.day).getRootView().getContext());
						progressBar.setCancelable(false);
						progressBar.setMessage("Creating IMS number ...");
						progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressBar.setProgress(10);
						progressBar.setMax(100);
						progressBar.show();
					}catch (Exception e) {

					}
					// The tasks read these static fields rather than the views, so they must be
					// set before execute is called.
					Util.NAME = name.getText().toString();
					// Month, day and year as entered; "00" for a day or month not given, no year if none.
					Util.DATE_OF_BIRTH = month.getText().toString()+day.getText().toString()+year.getText().toString();
					Util.SIX_DIGIT_NO = preferedNo.getText().toString();
					Util.PROFILE_PIC = encodedImage;
					// ReValidate's failure path sets IS_VALIDATED to true, so after one failed
					// activation every later confirmation goes straight to ReValidate without the
					// invite step.
					if (Util.IS_VALIDATED){
						new ReValidate().execute();
					} else {
						new inviteValidation().execute();
					}
				}
			},"Change");
		
	}
	
	}

	
	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
			if (menuItem.getTitle() != null && menuItem.getTitle().equals("Next")) {
				createProfile();
			}
		return super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Sends the invite for the number held in Util.COUNTRY_CODE and Util.MOBILE_NO and acts on the
	 * text reply.
	 */
	public class inviteValidation extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... param) {
			return Util.inviteUser(getApplicationContext(),  Util.COUNTRY_CODE+Util.MOBILE_NO, "0001",  Util.COUNTRY_CODE);
			
		}

		@Override
		protected void onPostExecute(final String status) {
			super.onPostExecute(status);
			// onPostExecute already runs on the main thread, so runOnUiThread executes the
			// Runnable at once.
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (status != null && status.startsWith(Constant.SUCCESS))	{
						// The validation number is whatever follows the reply's last "#": a reply
						// ending in "#12345" gives "12345", and with no "#" at all lastIndexOf
						// returns -1, so the whole reply is taken.
						if (status.indexOf(Constant.PHONE_SUCCESS) != -1) {
							Util.PHONE_VALIDATION = true;
							Util.PHONE_VALIDATION_NUMBER =   status.substring(status.lastIndexOf("#") + 1);
						}
						// CLEAR_TOP plus finish keeps this screen from being returned to with the
						// back button.
						Intent intent = new Intent(CreateProfileActivity.this,ValidateActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(intent);
						finish();

					}
					// The spinner is dismissed on both outcomes; a failed invite shows nothing
					// else and leaves the user on the form.
					try {
						progressBar.dismiss();
					}catch (Exception e) {

					}
					
				}
			});	
		}			

	}

	/**
	 * profilePicStr and welcomeMessage are written in the background half and read in
	 * onPostExecute.
	 */
	public class ReValidate extends AsyncTask<String, Integer, String> {
		String profilePicStr = null;
		String welcomeMessage = null;
		@Override
		protected String doInBackground(String... param) {
			String status = "";
			// When Util.ACTION equals Constant.VALIDATE the name, birth date, preferred number and
			// picture are sent as empty strings; otherwise the form values and encoded picture go
			// with the request.
			if (Constant.VALIDATE.equals(Util.ACTION)) {
				status= Util.activateMobileNo(getApplicationContext(),  Util.COUNTRY_CODE, Util.MOBILE_NO, Util.ACTIVATION_CODE,"", "", "",  Util.SUBSCRIBER_ID, Util.SIM_OPERATOR, Util.SIM_OPERATOR_NAME, Util.SIM_SERIAL_NUMBER, Util.DEVICE_ID,Util.ACTION,"");
			} else {
				status= Util.activateMobileNo(getApplicationContext(),  Util.COUNTRY_CODE, Util.MOBILE_NO, Util.ACTIVATION_CODE,  Util.NAME,  Util.DATE_OF_BIRTH,  Util.SIX_DIGIT_NO,Util.SUBSCRIBER_ID, Util.SIM_OPERATOR, Util.SIM_OPERATOR_NAME, Util.SIM_SERIAL_NUMBER, Util.DEVICE_ID,Util.ACTION, Util.PROFILE_PIC);	
			}
		
		// Here the reply is split without a limit, so trailing empty fields are dropped; reading
		// index 2 needs at least three fields before the first empty run at the end.
		if (status.startsWith("#")) {
			String[] orginalToken = status.split("~");
			StringTokenizer statusToken = new StringTokenizer(status.trim(),"~");
			String imsNo = orginalToken[0];
			// The restore is asked for as the account just activated.
			Util.setIMSNo(imsNo);
			Util.imsPassword = orginalToken[2];
			ContactUtil.pullMyContacts(getApplicationContext(),databaseHelper); 
			// The literal "VALIDATE" is compared here, not Constant.VALIDATE; on the path it
			// matches, profilePicStr stays null and the picture step in onPostExecute is skipped.
			if (!"VALIDATE".equals(Util.ACTION))
			profilePicStr = Util.PROFILE_PIC;
		}
		return status; 
		
	}

	@Override
		protected void onPostExecute(final String status) {
			super.onPostExecute(status);
			runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					try {
						progressBar.dismiss();
					}catch (Exception e) {

					}
					// The reply is trimmed before the "#" test so leading whitespace does not turn
					// a success into a failure.
					String result22 = status;
					result22= result22.trim();
					// Success replies are "~"-separated as imsNo~dob~password~name~welcome~backupKey,
					// so six fields must be present; empty ones at the end are kept as "".
					if (result22.startsWith("#")) {
						String[] orginalToken = result22.split("~", -1);
						StringTokenizer statusToken = new StringTokenizer(result22.trim(),"~");
						String imsNo = orginalToken[0];
						String dob = orginalToken[1];
						String imsPassword = orginalToken[2];
						String personName = orginalToken[3];
						welcomeMessage = orginalToken[4];
						Util.imsBackupKey = orginalToken[5];
						Util.setIMSNo(imsNo);
						Util.imsPassword = imsPassword;
						// After setting the number and password, a full sync runs and
						// SyncPicService is asked to pull the profile picture.
						Util.syncAll(getApplicationContext());
						Intent callSyncService = new Intent(CreateProfileActivity.this, SyncPicService.class);
						callSyncService.putExtra("REQUEST_STRING", "PULL_PROFILE_PIC");
						startService(callSyncService);
						// Each setting is written as its own PropertyConfig row under a Constant
						// key; the location starts as "0~0~0" and the picture-updated flag as "N".
						PropertyConfig propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.MOBILE_NO_KEY);
						propertyConfig.setValue(Util.MOBILE_NO);
						databaseHelper.createPropertyConfig(propertyConfig);
						
						propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.MY_LOCATION);
						propertyConfig.setValue("0~0~0");
						databaseHelper.createPropertyConfig(propertyConfig);
						
						propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.COUNTRY_CODE_KEY);
						propertyConfig.setValue(Util.COUNTRY_CODE);
						databaseHelper.createPropertyConfig(propertyConfig);
						
						propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.IMS_NO_KEY);
						propertyConfig.setValue(imsNo);
						databaseHelper.createPropertyConfig(propertyConfig);
						
						propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.PROFILE_FIRST_NAME);
						propertyConfig.setValue(personName);
						databaseHelper.createPropertyConfig(propertyConfig);
						
						propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.PROFILE_BIRTHDAY);
						propertyConfig.setValue(dob);
						databaseHelper.createPropertyConfig(propertyConfig);
						
						propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.KEY);
						propertyConfig.setValue(imsPassword);
						databaseHelper.createPropertyConfig(propertyConfig);
						
						propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.PROFILE_STATUS);
						propertyConfig.setValue("Hi! my IMS no is "+imsNo);
						databaseHelper.createPropertyConfig(propertyConfig);
						
						
						propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.UPDATED_PROFILE_PIC);
						propertyConfig.setValue("N");
						databaseHelper.createPropertyConfig(propertyConfig);
						
						propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.PRIVATE_KEY);
						propertyConfig.setValue(Util.imsPrivateKey);
						databaseHelper.createPropertyConfig(propertyConfig);
						
						propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.PUBLIC_KEY);
						propertyConfig.setValue(Util.imsPublicKey);
						databaseHelper.createPropertyConfig(propertyConfig);
						
						propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.BACKUP_KEY);
						propertyConfig.setValue(Util.imsBackupKey);
						databaseHelper.createPropertyConfig(propertyConfig);
						
						// The values are read back from the database into Util, so the in-memory
						// state matches what createPropertyConfig stored.
						Util.setIMSNo(databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
						Util.myPhoneNo = databaseHelper.getPropertyValue(Constant.MOBILE_NO_KEY);
						Util.myCountryCode = databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
						Util.imsPassword = databaseHelper.getPropertyValue(Constant.KEY);
						Util.imsPrivateKey =databaseHelper.getPropertyValue(Constant.PRIVATE_KEY);
						Util.imsPublicKey = databaseHelper.getPropertyValue(Constant.PUBLIC_KEY);
						Util.imsBackupKey = databaseHelper.getPropertyValue(Constant.BACKUP_KEY);
						// A missing picture is stored as "" rather than null.
						if (Util.PROFILE_PIC == null) {
							Util.PROFILE_PIC = "";
						}
						
						propertyConfig = new PropertyConfig();
						propertyConfig.setKey(Constant.PROFILE_PIC);
						propertyConfig.setValue(Util.PROFILE_PIC);
						databaseHelper.createPropertyConfig(propertyConfig);
						// Runs after every property above is written, including the picture row.
						InitializationUtil.initialize(databaseHelper);
						
					    // Empty values and the three "Unable to ..." replies are skipped;
					    // otherwise the string is decoded with the same URL_SAFE flag used in
					    // onActivityResult, and the 100x100 bitmap serves only as a check that it
					    // is an image before the raw string is saved.
					    if (profilePicStr != null && 
								!profilePicStr.equals("Unable to get") 
					    		&& !profilePicStr.equals("Unable to connect")
					    		&& !profilePicStr.equals("")
					    		 && !profilePicStr.equals("Unable to get (Error)")) {
					    	// If the bytes are not an image, decodeByteArray returns null,
					    	// createScaledBitmap throws and the empty catch keeps the row written
					    	// above.
					    	try {
						    	byte[] decodedString = Base64.decode(profilePicStr.getBytes(), Base64.URL_SAFE);
								if (decodedString != null) {
									Bitmap image = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
									image = Bitmap.createScaledBitmap(image, 100, 100, false);
									if (image != null) {
										databaseHelper.updatedPropertyValue(Constant.PROFILE_PIC, profilePicStr);	
									}
								}
					    	} catch(Exception e) {
					    		
					    	}
						}
						// The welcome text is saved as an incoming message from "#IMS" to the new
						// number; status is set twice and ends as "D".
						MessageDetails message = new MessageDetails();
		    			message.setToNo(imsNo);
		    			message.setNo("#IMS");
		    			message.setStatus("N");
						message.setFromNo("#IMS");
						message.setMessageCreatedOn(new Date());
						message.setMessageType("I");
						message.setStatus("D");
						message.setIsMe(false);
						message.setUploading(true);
						// A non-empty welcome text from the reply's fifth field wins; otherwise
						// the fallback depends on whether this was a re-validation.
						if (Constant.VALIDATE.equals(Util.ACTION)) {
							if (welcomeMessage == null || "".equals(welcomeMessage)) {
								welcomeMessage = "Welcome to IMS again. Lets continue the journey with IMS. ";
							}
							
						} else {
							if (welcomeMessage == null || "".equals(welcomeMessage)) {
								welcomeMessage = "Welcome to IMS. Lets start a new journey with IMS. ";
							}
						}
						message.setMessage(welcomeMessage);
						databaseHelper.createMessage(message);
						
						// SOURCE "CreateProfile" tells HomeTabActivity where it was opened from;
						// CLEAR_TOP with finish drops this screen from the back stack.
						Intent intent = new Intent(CreateProfileActivity.this,HomeTabActivity.class);
						intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						Bundle bundle = new Bundle();
						bundle.putString("SOURCE", "CreateProfile");
						intent.putExtras(bundle);
						startActivity(intent);
						finish();
					} else if (!Constant.VALIDATE.equals(Util.ACTION)) {
						Util.IS_VALIDATED = true;
						String message = "Unable to activate. Please try again.";
						if (result22 != null && result22.indexOf("MSG#") != -1) {
							result22= result22.trim();
							message = result22.replace("MSG#", "");
							
						}
						IMSDialog dialog = new IMSDialog();
						dialog.showDialog(getApplicationContext(),CreateProfileActivity.this,R.drawable.alert1,message,new IMSCallBack.onOkPressListner() {
							
							@Override
							public void onOkPress(boolean decryptionError) {
								
							}
							
							@Override
							public void onOkPress() {
								Intent intent = new Intent(CreateProfileActivity.this,CreateProfileActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								startActivity(intent);
								finish();
								
							}
						});
					} else if (result22.indexOf(Constant.INVALID_CODE) != -1) {
						 Util.showAlert(getApplicationContext(), "\nInvalid OTP, Please enter valid 6 digit OTP sent to your mobile no.\n", CreateProfileActivity.this);
					}
					
				}
			});	
		}			

	}

	
	/**
	 * From API 23 permissions are granted at run time, so the picker waits for the result with
	 * request code 555; older versions grant them at install and open the picker at once.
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
	 * The chooser's result returns to onActivityResult under PICK_IMAGE_CHOOSER_REQUEST_CODE.
	 */
	public void pickImage() {
		CropImage.startPickImageActivity(this);
	}
	/**
	 * Starts the crop activity for the picked image with a square aspect ratio.
	 */
	private void cropRequest(Uri imageUri) {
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
		if (requestCode == CropImage.PICK_IMAGE_CHOOSER_REQUEST_CODE
				&& resultCode == RESULT_OK) {
			Uri imageUri = CropImage.getPickImageResultUri(this, data);
			cropRequest(imageUri);
		}
		if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
			CropImage.ActivityResult result = CropImage.getActivityResult(data);
			if (resultCode == RESULT_OK) {
				try {
					thePic = MediaStore.Images.Media.getBitmap(getContentResolver(), result.getUri());
					// Scaling happens only when both sides exceed Constant.PRODUCT_MAX_SIZE; a
					// picture larger on just one side keeps its full size.
					if (thePic != null && thePic.getHeight() > Constant.PRODUCT_MAX_SIZE  && thePic.getWidth() > Constant.PRODUCT_MAX_SIZE) {
						thePic = Bitmap.createScaledBitmap(thePic, Constant.PRODUCT_MAX_SIZE, Constant.PRODUCT_MAX_SIZE, true);
					}
					ByteArrayOutputStream outstr = new ByteArrayOutputStream();
					// PNG is lossless, so the quality value 1 is ignored and the full image is
					// kept.
					thePic.compress(Bitmap.CompressFormat.PNG, 1, outstr);
					imageByte = outstr.toByteArray();
					// URL_SAFE here matches the decode in ReValidate.
					encodedImage = Base64.encodeToString(imageByte, Base64.URL_SAFE);
					ImageView profileImage = (ImageView)findViewById(R.id.profilePic);
					profileImage.setImageBitmap(thePic);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first result, the camera permission, is checked; a denied or cancelled request
		// (empty results) leaves the picture as it is until the user taps again.
		if (requestCode == 555 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED ) {
			// Request code 555 matches the one sent from checkAndroidVersion.
			Util.createFolderStructure(getApplicationContext());
			pickImage();
		}
	}
}
