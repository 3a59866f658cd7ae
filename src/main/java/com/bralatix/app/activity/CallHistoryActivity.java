package com.bralatix.app.activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.R;
import com.bralatix.app.adapter.SettingAdapter;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.bean.SettingItems;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Util;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Lists the calls with one number. A call leaves a "CALL ..." message of type "M" in the
 * conversation (CallActivity, VideoCallActivity); each one is a row, newest first.
 */
public class CallHistoryActivity extends AppCompatActivity {


	private DatabaseHelper databaseHelper;
	ListView listView;
	SettingAdapter settingAdapter;
	List<SettingItems> settingItems;
	String callerPhoneNoStr;
	String callerName;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_settings);
		databaseHelper = new DatabaseHelper(getApplicationContext());

		listView = (ListView) findViewById(R.id.settingList);

		Bundle bundle = getIntent().getExtras();
		if(bundle != null) {
			callerPhoneNoStr = bundle.getString("callerPhoneNo");
		}
		callerName = callerPhoneNoStr;
		CallerDetails callerDetails = databaseHelper.getCallerByPhoneNo(callerPhoneNoStr);
		if(callerDetails != null && callerDetails.getCallerName() != null) {
			callerName = callerDetails.getCallerName();
		}

		settingItems = new ArrayList<SettingItems>();
		for (MessageDetails messageDetails : databaseHelper.getMessageDetailsByNo(callerPhoneNoStr)) {
			if("M".equals(messageDetails.getMessageType()) && messageDetails.getMessage() != null && messageDetails.getMessage().startsWith("CALL ")) {
				String call = Util.getIMSNo().equals(messageDetails.getFromNo()) ? "Outgoing call" : "Incoming call";
				settingItems.add(0, new SettingItems(R.drawable.phonecall, call,
						messageDetails.getStrDate(new Date()) + ", " + messageDetails.getStrCreatedOn()));
			}
		}
		if(settingItems.size() == 0) {
			settingItems.add(new SettingItems(R.drawable.blank, "No calls", ""));
		}
		settingAdapter = new SettingAdapter(getApplicationContext(),this,databaseHelper,settingItems);
		listView.setAdapter(settingAdapter);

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
    	Util.IS_ACTIVE = false;
	}


	private void setupActionBar() {
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(callerName);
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
