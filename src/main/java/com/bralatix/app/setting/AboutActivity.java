/*
 * Shows a two-row settings-style list, built with SettingAdapter: the first row holds the app name
 * and version, and a tap on the second ("FAQ") row opens Constant.URL_FAQ_PAGE in whatever app
 * handles ACTION_VIEW. While the screen is in front it sets the shared Util.IS_ACTIVE flag, and it
 * clears it on pause. Back and the toolbar's Up arrow both just finish the activity.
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
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows the app's name and version, and opens the FAQ page.
 */
public class AboutActivity extends AppCompatActivity {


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
		// With Util.VERSION "1.14" and Util.VERSION_CODE "14" the subtitle reads "Version 1.14
		// (14)".
		settingItems.add(new SettingItems(R.drawable.about, getString(R.string.app_name), "Version " + Util.VERSION + " (" + Util.VERSION_CODE + ")"));
		settingItems.add(new SettingItems(R.drawable.help24, "FAQ", ""));
		settingAdapter = new SettingAdapter(getApplicationContext(),this,databaseHelper,settingItems);
		listView.setAdapter(settingAdapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                settingItem = (SettingItems) listView.getItemAtPosition(position);
                // Rows are told apart by their title, so this text must match the name given to
                // the FAQ row above; any other row does nothing on a tap.
                if("FAQ".equals(settingItem.getSettingName())){
                	try{
                        Uri uri = Uri.parse(Constant.URL_FAQ_PAGE);
                        Intent mIntent = new Intent(Intent.ACTION_VIEW, uri);
    	         		startActivity(mIntent);
     				 } catch(Exception exe) {
     					 // startActivity throws when no app can open the link, and the toast is
     					 // shown instead of a crash.
     					 Toast.makeText(getApplicationContext(), "Unable to open", Toast.LENGTH_LONG).show();
     				 }
                 }
			}
		});
		setupActionBar();

	}


	@Override
	protected void onResume() {
		super.onResume();
    	Util.IS_ACTIVE = true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
    	// Set false on every pause so the flag only stays true while this screen is visible.
    	Util.IS_ACTIVE = false;
	}


	private void setupActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle("About");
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
		// No menu is inflated; returning true only lets the action bar show, and the Up arrow is
		// the one item handled.
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if(item.getItemId() == android.R.id.home){
			returnBack();
		}
		return true;
	}

	
}
