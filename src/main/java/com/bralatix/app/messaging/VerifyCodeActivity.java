/*
 * Shows a numeric verification code for a contact or group whose name, phone number, public key
 * and type arrive as intent extras. onCreate hashes either the group's key alone, or both keys
 * joined by "#" in an order chosen by comparing the phone numbers, so the order does not depend on
 * which party computes it. It maps hex letters to digits and splits the result into two
 * 16-character halves, each shown as four space-separated blocks. onResume and onPause keep
 * Util.IS_ACTIVE true only while this screen is in the foreground.
 */
package com.bralatix.app.messaging;

import android.app.Activity;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.bralatix.app.R;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

public class VerifyCodeActivity extends Activity implements
		View.OnClickListener {
	
	private DatabaseHelper databaseHelper;
	TextView code, code2, label, name;
	String callerName, callerPhoneNo, callerPubKey, callerType;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_verify_code);		
		databaseHelper = new DatabaseHelper(getApplicationContext());
		
		code2 = (TextView)findViewById(R.id.code2);
		code = (TextView)findViewById(R.id.code);
		label = (TextView)findViewById(R.id.label);
		name = (TextView)findViewById(R.id.name);

		Bundle bundle = getIntent().getExtras();
		callerName = bundle.getString("callerName");
		callerPhoneNo = bundle.getString("callerPhoneNo");
		callerPubKey = bundle.getString("callerPubKey");
		callerType = bundle.getString("callerType");
		
		// Groups hash their own key; for a contact both keys are hashed in phone-number order
		String code = null;
		// Line breaks are stripped from each key first, so the same key formatted across several
		// lines gives the same hash; compareTo is lexicographic, so when the contact's number
		// sorts after the own number, the own key comes first.
		if(Constant.IMS_GROUP.equals(callerType))
			code = Util.md5(callerPubKey.replace("\n", "").replace("\r", ""));
		else if(callerPhoneNo.compareTo(Util.getIMSNo())>0)
			code = Util.md5(Util.imsPublicKey.replace("\n", "").replace("\r", "") + "#"	+ callerPubKey.replace("\n", "").replace("\r", ""));
		else
			code = Util.md5(callerPubKey.replace("\n", "").replace("\r", "") + "#"	+ Util.imsPublicKey.replace("\n", "").replace("\r", ""));

		// Map hex letters to digits so the code is numeric only
		code = code.replace("A", "1")
				.replace("B", "2")
				.replace("C", "3")
				.replace("D", "4")
				.replace("E", "5")
				.replace("F", "6");		
		
		// With a 32-character digest, each half holds 16 characters.
		String code2 = code.substring(16);
		code = code.substring(0, 16);
						
		// Split each half into blocks of four digits
		code = code.substring(0, 4) + " " + code.substring(4);
		// Each insert shifts later positions by one, hence offsets 4, 9 and 14: "1234567890123456"
		// becomes "1234 567890123456", then "1234 5678 90123456", then "1234 5678 9012 3456".
		code = code.substring(0, 9) + " " + code.substring(9);
		code = code.substring(0, 14) + " " + code.substring(14);
		
		code2 = code2.substring(0, 4) + " " + code2.substring(4);
		code2 = code2.substring(0, 9) + " " + code2.substring(9);
		code2 = code2.substring(0, 14) + " " + code2.substring(14);
		
		this.code.setText(code);
		this.code2.setText(code2);
		this.name.setText(callerName);
		String labelStr = getResources().getString(R.string.verify_label);
		// The label string holds a Constant.VALUE placeholder that is replaced by the caller's
		// name.
		labelStr = labelStr.replace(Constant.VALUE, callerName);
		this.label.setText(labelStr);
		
		setupActionBar();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		Util.IS_ACTIVE=true;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		Util.IS_ACTIVE=false;
	}

	private void setupActionBar() {
		Util.setupActionBar(this, getApplicationContext());
	}

	@Override
	public void onBackPressed() {
		returnBack();
	}

	private void returnBack() {
		finish();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			returnBack();
		}
		// Together the two tests close the screen only when the item's title is exactly "Cancel".
		if (!item.getTitle().equals("Ok") && item.getTitle().equals("Cancel")) {
			returnBack();
		}
		// Every item counts as handled, including ones that match neither test.
		return true;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return true;
	}

	@Override
	public void onClick(View view) {
		
	}

	public void refresh() {
	}
}
