/*
 * Shows the app's settings as switches, loads each one from a stored property on creation, and
 * saves a default for any property not yet stored. Tapping the "Ok" action saves the notification
 * and image settings locally right away. The five privacy switches are sent to the server by
 * UpdatePrivacy, and they are stored locally only once the server confirms. The string fields
 * captured in onCreate decide whether that server call is needed. progressBar is shared between
 * the menu handler and the tasks' onPostExecute, which dismiss it. UpdateService deactivates the
 * profile or signs out, then clears local data and returns to WelcomeActivity.
 */
package com.bralatix.app.setting;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.PropertyConfig;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.Util;

import java.util.List;

/**
 * Screen state lives in the fields below: the switches hold what the user sees, and the share*
 * strings hold what was stored when the screen opened.
 */
public class SettingsActivityOld extends AppCompatActivity implements View.OnClickListener {
	private DatabaseHelper databaseHelper;
	private Switch showNotification,sound,autoDeleteNotificaton,shareWithFamily,shareWithRelative,shareWithFriend,shareWithOffice,shareWithNeighbour,secureConnection,autoDownloadImages;
	/**
	 * Raw stored values from onCreate, or null when the key was missing at that time; they are
	 * compared against the switches when Ok is pressed.
	 */
	String  shareFamily,shareRelative,shareFriend,shareOffice,shareNeighbour;
	TextView backup,restore,deactivate;
	/**
	 * Created only when privacy settings changed; the tasks null-check it before dismissing.
	 */
	private ProgressDialog progressBar;	
	List<CallerDetails> contactList;
		
	 
	int contactCount=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_old);
        // The helper is built on the application context, so it does not hold a reference to this
        // activity.
        databaseHelper = new DatabaseHelper(getApplicationContext());
        showNotification = (Switch) findViewById(R.id.showNotification);
        sound = (Switch) findViewById(R.id.sound);
        autoDeleteNotificaton = (Switch) findViewById(R.id.autoDeleteNotificaton);
        shareWithFamily = (Switch) findViewById(R.id.shareWithFamily);
        shareWithRelative = (Switch) findViewById(R.id.shareWithRelative);
        shareWithFriend = (Switch) findViewById(R.id.shareWithFriend);
        shareWithOffice = (Switch) findViewById(R.id.shareWithOffice);
        shareWithNeighbour = (Switch) findViewById(R.id.shareWithNeighbour);
        autoDownloadImages=(Switch) findViewById(R.id.images);
        deactivate = (TextView) findViewById(R.id.deactivate);
        deactivate.setOnClickListener(this);
        // getPropertyValue gives null for a key with no row; each block below handles that case
        // separately.
        shareFamily=databaseHelper.getPropertyValue(Constant.SHARED_WITH_FAMILY);
        shareRelative=databaseHelper.getPropertyValue(Constant.SHARED_WITH_RELATIVE);
        shareFriend=databaseHelper.getPropertyValue(Constant.SHARED_WITH_FRIEND);
        shareOffice=databaseHelper.getPropertyValue(Constant.SHARED_WITH_OFFICE);
        shareNeighbour=databaseHelper.getPropertyValue(Constant.SHARED_WITH_NAIGHBOUR);
        String showNotificationV=databaseHelper.getPropertyValue(Constant.SHOW_NOTIFICATION);
        String playSoundV=databaseHelper.getPropertyValue(Constant.PLAY_SOUND);
        String autoDeleteNotificationV=databaseHelper.getPropertyValue(Constant.AUTO_DELETE_NOTIFICATION);
        databaseHelper.getPropertyValue(Constant.USE_SECURE_CONNECTION);
        String autoDownLoadV=databaseHelper.getPropertyValue(Constant.AUTO_DOWNLOAD_IMAGES);
		// Boolean.valueOf is true only for "true" in any letter case; any other stored text shows
		// the switch off. When the key is missing, a "true" row is created so later reads find it.
		// shareFamily stays null in that case, so the first Ok always counts as a privacy change:
		// "true".equals(null) is false.
		if (null!=shareFamily) {
			shareWithFamily.setChecked(Boolean.valueOf(shareFamily));
		}else {
			PropertyConfig config = new PropertyConfig();
			config.setKey(Constant.SHARED_WITH_FAMILY);
			config.setValue("true");
			databaseHelper.createPropertyConfig(config);
			shareWithFamily.setChecked(true);
		}
		if (null!=shareRelative) {
			shareWithRelative.setChecked(Boolean.valueOf(shareRelative));
		}else {
			PropertyConfig config = new PropertyConfig();
			config.setKey(Constant.SHARED_WITH_RELATIVE);
			config.setValue("true");
			databaseHelper.createPropertyConfig(config);
			shareWithRelative.setChecked(true);
		}
		if (null!=shareFriend) {
			shareWithFriend.setChecked(Boolean.valueOf(shareFriend));
		}else {
			PropertyConfig config = new PropertyConfig();
			config.setKey(Constant.SHARED_WITH_FRIEND);
			config.setValue("true");
			databaseHelper.createPropertyConfig(config);
			shareWithFriend.setChecked(true);
		}
		if (null!=shareOffice) {
			shareWithOffice.setChecked(Boolean.valueOf(shareOffice));
		}else {
			PropertyConfig config = new PropertyConfig();
			config.setKey(Constant.SHARED_WITH_OFFICE);
			config.setValue("true");
			databaseHelper.createPropertyConfig(config);
			shareWithOffice.setChecked(true);
		}
		// The same default as the blocks above; setting the switch before creating the row changes
		// nothing, because the row write does not read the switch.
		if (null!=shareNeighbour) {
			shareWithNeighbour.setChecked(Boolean.valueOf(shareNeighbour));
		}else {
			shareWithNeighbour.setChecked(true);
			PropertyConfig config = new PropertyConfig();
			config.setKey(Constant.SHARED_WITH_NAIGHBOUR);
			config.setValue("true");
			databaseHelper.createPropertyConfig(config);
		}
		if (null!=showNotificationV) {
			showNotification.setChecked(Boolean.valueOf(showNotificationV));
		}else {
			PropertyConfig config = new PropertyConfig();
			config.setKey(Constant.SHOW_NOTIFICATION);
			config.setValue("true");
			databaseHelper.createPropertyConfig(config);
			showNotification.setChecked(true);
		}
		if (null!=playSoundV) {
			sound.setChecked(Boolean.valueOf(playSoundV));
		}else {
			PropertyConfig config = new PropertyConfig();
			config.setKey(Constant.PLAY_SOUND);
			config.setValue("true");
			databaseHelper.createPropertyConfig(config);
			sound.setChecked(true);
		}
		if (null!=autoDeleteNotificationV) {
			autoDeleteNotificaton.setChecked(Boolean.valueOf(autoDeleteNotificationV));
		}else {
			PropertyConfig config = new PropertyConfig();
			config.setKey(Constant.AUTO_DELETE_NOTIFICATION);
			config.setValue("true");
			databaseHelper.createPropertyConfig(config);
			autoDeleteNotificaton.setChecked(true);
		}
		// Auto-download is the only setting whose missing value defaults to off ("false").
		if (null!=autoDownLoadV) {
			autoDownloadImages.setChecked(Boolean.valueOf(autoDownLoadV));
		}else {
			PropertyConfig config = new PropertyConfig();
			config.setKey(Constant.AUTO_DOWNLOAD_IMAGES);
			config.setValue("false");
			databaseHelper.createPropertyConfig(config);
			autoDownloadImages.setChecked(false);
		}
		// Must run after setContentView, since it looks up the toolbar in the inflated layout.
		setupActionBar();
    }

	@Override
	protected void onResume() {
		super.onResume();

		// Global foreground flag: true while this screen is resumed, false once it pauses.
		Util.IS_ACTIVE = true;
	}
	@Override
	public void onPause() {
		super.onPause();

		Util.IS_ACTIVE = false;
	}
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar has just installed the toolbar, so getSupportActionBar returns it
        // here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }



    @Override
    public void onBackPressed() {
        returnBack();
    }

    private void returnBack() {
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected recognises this item only by its title, so the two "Ok" strings
        // must stay identical.
        SubMenu subMenu = menu.addSubMenu("Ok");
        MenuItem subMenuItem = subMenu.getItem();
        subMenuItem.setIcon(R.drawable.right);
        subMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // There is no return here; execution falls through to the title check below, which only
        // matches the Ok item.
        if (id == android.R.id.home) {
            returnBack();
        }
        if(item.getTitle()!=null && item.getTitle().equals("Ok")){

            // Notification, sound, auto-delete and image settings are written immediately and
            // never depend on the server.
            databaseHelper.updatedPropertyValue(Constant.SHOW_NOTIFICATION,String.valueOf(showNotification.isChecked()));
            databaseHelper.updatedPropertyValue(Constant.PLAY_SOUND,String.valueOf(sound.isChecked()));
            databaseHelper.updatedPropertyValue(Constant.AUTO_DELETE_NOTIFICATION,String.valueOf(autoDeleteNotificaton.isChecked()));
            databaseHelper.updatedPropertyValue(Constant.AUTO_DOWNLOAD_IMAGES,String.valueOf(autoDownloadImages.isChecked()));

            // Privacy settings only go to the server when one of them changed
            if(String.valueOf(shareWithFamily.isChecked()).equals(shareFamily)
                    && String.valueOf(shareWithRelative.isChecked()).equals(shareRelative)
                    && String.valueOf(shareWithFriend.isChecked()).equals(shareFriend)
                    && String.valueOf(shareWithOffice.isChecked()).equals(shareOffice)
                    && String.valueOf(shareWithNeighbour.isChecked()).equals(shareNeighbour))
                returnBack();
            else{
                // If building or showing the dialog throws, a toast shows the same text instead
                // and the update still runs.
                try{
                    progressBar = new ProgressDialog(findViewById(R.id.shareWithFamily).getRootView().getContext());
                    progressBar.setCancelable(false);
                    progressBar.setMessage("Updating privacy ...");
                    progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressBar.setProgress(10);
                    progressBar.setMax(100);
                    progressBar.show();
                }catch(Exception e){
                    Toast.makeText(getApplicationContext(),"Updating privacy ...",Toast.LENGTH_LONG).show();
                }
                // The switches are not saved here; UpdatePrivacy saves them only on success. After
                // a failure the stored values and share* fields are unchanged, so pressing Ok
                // again retries.
                new UpdatePrivacy().execute();
            }
        }
        return true;

    }

    @Override
    public void onClick(View v) {
        IMSDialog imsDialog = new IMSDialog();
        imsDialog.showDialog(getApplicationContext(), SettingsActivityOld.this, R.drawable.exit24, "Are you sure to deactivate the profile?"
                , new IMSCallBack.onOkPressListner() {

                    @Override
                    public void onOkPress() {
                        new UpdateService().execute(Constant.DEACTIVATE);
                    }
                });
    }

	/**
	 * Runs with params[0] set to Constant.DEACTIVATE or Constant.SIGNOUT. The action is kept in a
	 * field so onPostExecute can branch on it. Any other action returns null, and then the dialog
	 * is only dismissed.
	 */
	public class UpdateService extends AsyncTask<String, Integer, String> {
    	String action=null;
        @Override
        protected String doInBackground(String... params) {
        	action=params[0];
			// The device's ANDROID_ID is passed as both of the last two arguments of the Util
			// call.
			String android_id = Settings.Secure.getString(getApplicationContext().getContentResolver(),
						Settings.Secure.ANDROID_ID);

			String country_code=databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
			String phone_no=databaseHelper.getPropertyValue(Constant.MOBILE_NO_KEY);
			// Util's result is passed unchanged to onPostExecute.
			if(Constant.DEACTIVATE.equals(action))
				return Util.deactivateMobileNo(getApplicationContext(), country_code, phone_no, android_id, android_id);
			else if(Constant.SIGNOUT.equals(action))
            	return Util.signOutProfile(getApplicationContext(), country_code, phone_no, android_id, android_id);
             return null ;
        }


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            // onPostExecute already runs on the UI thread, so both runOnUiThread calls run their
            // code at once. The dialog is therefore dismissed before the result is examined.
            runOnUiThread(new Runnable() {
				public void run() {
                   	runOnUiThread(new Runnable() {
    					public void run() {
    						try {
    							if(progressBar != null){
    								progressBar.dismiss();
    							}
    						} catch (final Exception e) {
    							// Ignore
    						}
    					}
    				});
                   	if(result!=null){
                   		if(Constant.DEACTIVATE.equals(action)){
	                   		// Constant.PDS means deactivation succeeded. The database is removed
	                   		// and the cached phone number, country code and password in Util are
	                   		// cleared. WelcomeActivity then starts with FLAG_ACTIVITY_CLEAR_TOP,
	                   		// and this screen finishes.
	                   		if(Constant.PDS.equals(result)){
	                   			databaseHelper.removeDb(getApplicationContext());
	                   			
	                			Util.myPhoneNo="";
								Util.myCountryCode="";
								Util.imsPassword="";
								Intent intent = new Intent(SettingsActivityOld.this, WelcomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			         			startActivity(intent);
			         			
			                    finish();
	                   		}
	                   		else
	    						Toast.makeText(getApplicationContext(), "Unable to deactivate the profile.", Toast.LENGTH_LONG).show();
                   		}else if(Constant.SIGNOUT.equals(action)){
	                   		// Constant.SOS marks a successful sign-out and leads to the same local
	                   		// wipe and navigation as deactivation.
	                   		if(Constant.SOS.equals(result)){
	                   			databaseHelper.removeDb(getApplicationContext());
	                   			
	                			Util.myPhoneNo="";
								Util.myCountryCode="";
								Util.imsPassword="";
								Intent intent = new Intent(SettingsActivityOld.this, WelcomeActivity.class);
								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			         			startActivity(intent);
			         			
			                    finish();
	                   		}
	                   		else
	    						Toast.makeText(getApplicationContext(), "Unable to deactivate the profile.", Toast.LENGTH_LONG).show();
                   		}
    				}
                 }
            });
        }
    }
    /**
     * Sends the current five privacy switch states to the server; execute() is called without
     * arguments, so params goes unused.
     */
    public class UpdatePrivacy extends AsyncTask<String, Integer, String> {

        @Override
        protected String doInBackground(String... params) {
            return updatePrivacy();
        }
        String updatePrivacy(){

            // Each flag goes as "true" or "false", in this order: family, relative, friend,
            // office, neighbour.
            return Util.updatePrivacy(getApplicationContext(),String.valueOf(shareWithFamily.isChecked()),
                    String.valueOf(shareWithRelative.isChecked()),
                    String.valueOf(shareWithFriend.isChecked()),
                    String.valueOf(shareWithOffice.isChecked()),
                    String.valueOf(shareWithNeighbour.isChecked()));

        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            runOnUiThread(new Runnable() {
				public void run() {
                   	runOnUiThread(new Runnable() {
    					public void run() {
    						try {
    							if(progressBar != null){
    								progressBar.dismiss();
    							}
    						} catch (final Exception e) {
    							// Ignore
    						}
    					}
    				});
                	
                	// "PUHS" is the only result treated as success. The switch states are then
                	// stored under the five privacy keys and the screen closes. Any other result,
                	// including null, shows a failure toast and leaves the screen open.
                	if("PUHS".equals(result)){
                    	databaseHelper.updatedPropertyValue(Constant.SHARED_WITH_FAMILY,String.valueOf(shareWithFamily.isChecked()));
                        databaseHelper.updatedPropertyValue(Constant.SHARED_WITH_RELATIVE,String.valueOf(shareWithRelative.isChecked()));
                        databaseHelper.updatedPropertyValue(Constant.SHARED_WITH_FRIEND,String.valueOf(shareWithFriend.isChecked()));
                        databaseHelper.updatedPropertyValue(Constant.SHARED_WITH_OFFICE,String.valueOf(shareWithOffice.isChecked()));
                        databaseHelper.updatedPropertyValue(Constant.SHARED_WITH_NAIGHBOUR,String.valueOf(shareWithNeighbour.isChecked()));
                        Toast.makeText(getApplicationContext(), "Privacy has been updated successfully.", Toast.LENGTH_LONG).show();
                    	returnBack();
				
                	}else{
                		Toast.makeText(getApplicationContext(), "Privacy has not been updated successfully.", Toast.LENGTH_LONG).show();
                	}
                	
                 }
            });
        }
    }

}
