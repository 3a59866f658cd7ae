/*
 * Shows a three-row list (help, terms and privacy, rating) on the shared settings layout, and
 * opens a web page for the tapped row through an ACTION_VIEW intent. Rows are told apart by their
 * display name, so the labels built in onCreate and the strings compared in the click listener
 * must stay identical. The lifecycle methods keep the shared Util.IS_ACTIVE flag true only while
 * this screen is resumed. Back, up and a "Cancel" item all go through returnBack to finish the
 * activity.
 */
package com.bralatix.app.setting;

import android.content.Intent;
import android.net.Uri;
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
import com.bralatix.app.adapter.SettingAdapter;
import com.bralatix.app.bean.SettingItems;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Util;

import java.util.ArrayList;
import java.util.List;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener{


	/**
	 * Only handed to the adapter; this screen itself reads and writes nothing through it.
	 */
	private DatabaseHelper databaseHelper;
	ListView listView;
	/**
	 * Holds the most recently tapped row and is overwritten on every click.
	 */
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
		settingItems.add(new SettingItems(R.drawable.help24,"Help", ""));
		settingItems.add(new SettingItems(R.drawable.shield32,"Terms & Privacy Policy", ""));
		settingItems.add(new SettingItems(R.drawable.star24, "Rate Us", ""));
		settingAdapter = new SettingAdapter(getApplicationContext(),this,databaseHelper,settingItems);
		listView.setAdapter(settingAdapter);
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Matching by name rather than by position means the rows above can be reordered
                // without touching these branches.
                settingItem = (SettingItems) listView.getItemAtPosition(position);
                if("Help".equals(settingItem.getSettingName())){
                	try{
                        Uri uri = Uri.parse("https://messenger.example/help");
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
    	         		// startActivity throws when no installed app can handle the link, and the
    	         		// catch turns that into a long toast instead of a crash.
    	         		startActivity(mIntent);
     				 } catch(Exception exe) {
     					 Toast.makeText(getApplicationContext(), "Unable to clean", Toast.LENGTH_LONG).show();
     				 }
                 }else if("Rate Us".equals(settingItem.getSettingName())){
                	 try{
                         Uri uri = Uri.parse("https://messenger.example/app");
                         Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
    	         		startActivity(mIntent);
     				 } catch(Exception exe) {
     					 Toast.makeText(getApplicationContext(), "Unable to clean", Toast.LENGTH_LONG).show();
     				 }
                 }else if("Terms & Privacy Policy".equals(settingItem.getSettingName())){
                	 try{
                         Uri uri = Uri.parse("https://messenger.example/termsandprivacy");
                         Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
    	         		startActivity(mIntent);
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


	/**
	 * Asks the ListView to defer a data-set-changed notice; the row list here is fixed, so nothing
	 * is rebuilt.
	 */
	public void refresh() {
		listView.deferNotifyDataSetChanged();
	}


	@Override
	protected void onResume() {
		super.onResume();
    	// Set here and cleared in onPause, so the static flag reflects whether this screen is in
    	// the foreground.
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
		// Sends back through the same finish path as up and "Cancel".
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
		// An "Ok" title does nothing and only "Cancel" closes the screen; the method returns true
		// for every item, marking it handled.
		if(item.getTitle().equals("Ok")) {
		} else if(item.getTitle().equals("Cancel")){
			returnBack();
		}
		return true;
	}

	
}
