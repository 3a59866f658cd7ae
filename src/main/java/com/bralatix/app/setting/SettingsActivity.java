/*
 * Presents the main settings list, whose first row shows the stored first name and whose other
 * rows are fixed labels, and dispatches each tap by the row's name. Most rows open another screen;
 * the three rows Privacy, Notifications and Storage share one target. Sign-out, after
 * confirmation, deletes the database, blanks the phone number, country code and password held in
 * Util, and restarts at WelcomeActivity in a fresh task. Before opening the profile screen it
 * publishes itself through Constant.settingsActivity, and refresh re-reads the stored first name
 * into row 0 and redraws the list.
 */
package com.bralatix.app.setting;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.R;
import com.bralatix.app.account.ManageProfileActivity;
import com.bralatix.app.adapter.SettingAdapter;
import com.bralatix.app.bean.SettingItems;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SettingsActivity extends AppCompatActivity implements View.OnClickListener{


	private DatabaseHelper databaseHelper;
	ListView listView;
	SettingItems settingItem;
	SettingAdapter settingAdapter;
	List<SettingItems> settingItems;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		databaseHelper = new DatabaseHelper(getApplicationContext());

		listView = (ListView) findViewById(R.id.settingList);

		settingItems = new ArrayList<SettingItems>();
		// Row 0 shows the stored first name; refresh writes to index 0, so this row must stay
		// first.
		settingItems.add(new SettingItems(R.drawable.account96,databaseHelper.getPropertyValue(Constant.PROFILE_FIRST_NAME), "",Constant.STORE_PROFILE_KEY));
		settingItems.add(new SettingItems(R.drawable.lock24,"Privacy", ""));
		settingItems.add(new SettingItems(R.drawable.bell24, "Notifications", ""));
		settingItems.add(new SettingItems(R.drawable.data24, "Storage", ""));
		settingItems.add(new SettingItems(R.drawable.messages, "Message", ""));
		settingItems.add(new SettingItems(R.drawable.help24,"Help", ""));
		settingItems.add(new SettingItems(R.drawable.about,"About", ""));
		settingItems.add(new SettingItems(R.drawable.exit24,"Sign Out", ""));
		settingAdapter = new SettingAdapter(getApplicationContext(),this,databaseHelper,settingItems);
		listView.setAdapter(settingAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                 settingItem = (SettingItems) listView.getItemAtPosition(position);
                 // Fixed labels are tested before the profile name, so if the stored first name
                 // is, say, "Help", tapping row 0 opens HelpActivity instead of the profile
                 // screen.
                 if("Sign Out".equals(settingItem.getSettingName())){
                	 try{
                		 IMSDialog imsDialog = new IMSDialog();
                		 imsDialog.showDialog(getApplicationContext(),SettingsActivity.this, R.drawable.exit24, "Are you sure to sign out?"
          							, new IMSCallBack.onOkPressListner() {

          								@Override
          								public void onOkPress() {

          	                        		// The database is removed before the in-memory
          	                        		// identity values are blanked and the screen is left.
          	                        		databaseHelper.removeDb(getApplicationContext());
          	                        		Util.myPhoneNo = "";
          	                        		Util.myCountryCode = "";
          	                        		Util.imsPassword = "";
          	            					Intent intent = new Intent(SettingsActivity.this, WelcomeActivity.class);
             								// NEW_TASK with CLEAR_TASK makes WelcomeActivity the
             								// root of a new task and drops every earlier screen,
             								// so back cannot return into the signed-out session.
             								intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
             								startActivity(intent);
            	                            finish();
           									
          								}

          								@Override
          								public void onOkPress(boolean result) {
          								}

          							});
                 				 } catch(Exception exe) {
                     		 		exe.printStackTrace();
                 					 Toast.makeText(getApplicationContext(), "Unable to clean", Toast.LENGTH_LONG).show();
                 				 }
                 }else if("Privacy".equals(settingItem.getSettingName())){
                	 try{
                         // Privacy, Notifications and Storage all open this same activity.
                         Intent intent = new Intent(SettingsActivity.this, SettingsActivityOld.class);
           				// With CLEAR_TOP, an instance already in the back stack is brought forward
           				// and the screens above it are closed, instead of a second copy being
           				// stacked.
           				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			startActivity(intent);
     				 } catch(Exception exe) {
     					 Toast.makeText(getApplicationContext(), "Unable to clean", Toast.LENGTH_LONG).show();
     				 }
                 }else if("Notifications".equals(settingItem.getSettingName())){
                	 try{
                         Intent intent = new Intent(SettingsActivity.this, SettingsActivityOld.class);
           				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			startActivity(intent);
     				 } catch(Exception exe) {
     					 Toast.makeText(getApplicationContext(), "Unable to clean", Toast.LENGTH_LONG).show();
     				 }
                 }else if("Storage".equals(settingItem.getSettingName())){
                	 try{
                         Intent intent = new Intent(SettingsActivity.this, SettingsActivityOld.class);
           				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			startActivity(intent);
     				 } catch(Exception exe) {
     					 Toast.makeText(getApplicationContext(), "Unable to clean", Toast.LENGTH_LONG).show();
     				 }
                 }
                 else if("Message".equals(settingItem.getSettingName())){
                	 try{
                         Intent intent = new Intent(SettingsActivity.this, MessageSettingActivity.class);
           				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			startActivity(intent);
     				 } catch(Exception exe) {
     					 Toast.makeText(getApplicationContext(), "Unable to clean", Toast.LENGTH_LONG).show();
     				 }
                 }else if("About".equals(settingItem.getSettingName())){
                	 try{
                         Intent intent = new Intent(SettingsActivity.this, AboutActivity.class);
           				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			startActivity(intent);
     				 } catch(Exception exe) {
     					 Toast.makeText(getApplicationContext(), "Unable to clean", Toast.LENGTH_LONG).show();
     				 }
                 }else if("Help".equals(settingItem.getSettingName())){
                	 try{
                         Intent intent = new Intent(SettingsActivity.this, HelpActivity.class);
           				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            			startActivity(intent);
     				 } catch(Exception exe) {
     					 Toast.makeText(getApplicationContext(), "Unable to clean", Toast.LENGTH_LONG).show();
     				 }
                 }else if(databaseHelper.getPropertyValue(Constant.PROFILE_FIRST_NAME).equals(settingItem.getSettingName())){
                	 try{
                		 // Stores this instance in a shared static field so code outside this
                		 // activity can reach it, for example to call refresh.
                		 Constant.settingsActivity = SettingsActivity.this;
                         Intent intent = new Intent(SettingsActivity.this, ManageProfileActivity.class);
           				// REORDER_TO_FRONT brings an existing profile screen forward instead of
           				// creating another one.
           				intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            			startActivity(intent);
                	 } catch(Exception exe) {
     					 Toast.makeText(getApplicationContext(), "Unable to clean", Toast.LENGTH_LONG).show();
                 }

                 }


				
			}
		});
		setupActionBar();

	}


	@Override
	public void onClick(View v) {
	}


	public void refresh() {
		// Updates the row object in place and notifies the adapter, so the list redraws with the
		// new name without a new adapter being built.
		settingItems.get(0).setSettingName(databaseHelper.getPropertyValue(Constant.PROFILE_FIRST_NAME));
		settingAdapter.notifyDataSetChanged();
	}


	@Override
	protected void onResume() {
		super.onResume();
    	// Cleared again in onPause, so the shared flag is true only while this screen is in the
    	// foreground.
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
		// Clicks on the up arrow arrive in onOptionsItemSelected as android.R.id.home.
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
		// Returns true without inflating any items, so the options menu is created empty.
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == android.R.id.home){
			returnBack();
		}
		// The null checks guard items without a title; "Ok" does nothing, "Cancel" finishes, and
		// every item is reported as handled.
		if(item.getTitle()!=null && item.getTitle().equals("Ok")){
		} else if(item.getTitle()!=null && item.getTitle().equals("Cancel")){
			returnBack();
		}
		return true;
	}

	
}
