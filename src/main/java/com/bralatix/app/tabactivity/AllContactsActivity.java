/*
 * Lists the contacts that DatabaseHelper.getContactsList() returns, each row showing name, type
 * and number with a round avatar. A tap opens ContactsActivity through Util.addCaller. The list is
 * backed by callerList, which onCreate fills and refreshContent reloads, so refreshContent works
 * only after onCreate has set databaseHelper and adapter. A first back press shows a warning and a
 * second one sends the user to the home screen.
 */
package com.bralatix.app.tabactivity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Util;

import java.util.ArrayList;

/**
 * Contacts tab of HomeTabActivity: lists the saved contacts and groups; a tap opens the contact's
 * screen. HomeTabActivity calls refreshContent() when the contacts change.
 */
public class AllContactsActivity extends Activity{
	int backButtonCount;
	DatabaseHelper databaseHelper ;
	
	int count = 0;
	
	ArrayList<CallerDetails> callerList = new ArrayList<CallerDetails>();
	MessageAdapter adapter = null;
	
	private ListView mListView;
	CallerDetails callerDetails = null ;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.all_messages_layout);
		
		mListView  = (ListView)findViewById(R.id.listview);
		
		// Any failure while setting up or loading is caught and reported as a toast; the full
		// stack trace appears only when Util.DEBUG is on.
		try{
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> arg0, View arg1, int position,long arg3) {
					
					callerDetails = (CallerDetails) mListView.getItemAtPosition(position); 
					// With non-null details the Intent carries the contact's number and id, and
					// names this activity as its source.
					Intent intent = Util.addCaller(getApplicationContext(), callerDetails, AllContactsActivity.this, "");
					if(intent != null){
						startActivity(intent);
					}
				}
			});
			// The adapter wraps callerList itself, so clearing and refilling it in place is enough
			// to redraw the list.
			adapter = new MessageAdapter(this, callerList);
			mListView.setAdapter(adapter);
		
			databaseHelper = new DatabaseHelper(getApplicationContext());
			callerList.addAll(databaseHelper.getContactsList());
			adapter.notifyDataSetChanged();
		}
		 catch (Exception ex) {
				ex.printStackTrace();
				if(Util.DEBUG){
					Toast.makeText(getApplicationContext(), Util.getErrorStr(ex), Toast.LENGTH_LONG).show();
				}else{
					Toast.makeText(getApplicationContext(), "Error occur", Toast.LENGTH_LONG).show();
				}
		}
	}
	
	public void refreshContent(){
		
		// The list is cleared before it is refilled, so a reload never shows a contact twice.
		callerList.clear();
		callerList.addAll(databaseHelper.getContactsList());
		adapter.notifyDataSetChanged();
	}

	public class MessageAdapter extends ArrayAdapter<CallerDetails> {

		public MessageAdapter(Context context, ArrayList<CallerDetails> callerList) {
			super(context, 0, callerList);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CallerDetails caller = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_details, parent, false);
			}
			TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne);
			TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo);
			TextView lineThree = (TextView) convertView.findViewById(R.id.lineThree);
			CheckBox isSelected = (CheckBox) convertView.findViewById(R.id.isSelected);

			lineOne.setText(caller.getCallerName());
			// The subtype is appended only for IMS contacts, for example "IMS, Friend"; other
			// types show the type alone.
			lineTwo.setText(caller.getCallerType()+("IMS".equals(caller.getCallerType())?", "+caller.getCallerSubType():""));
			lineThree.setText(caller.getCallerPhoneNo());
			isSelected.setVisibility(View.GONE);
			ImageView callIcon = (ImageView) convertView.findViewById(R.id.callIcon);
			callIcon.setVisibility(View.GONE);

			// The decoded picture is kept on the item; without one a default picture is used.
			if (caller.getCallerImage() == null) {
				if (caller.getCallerPic() != null) {
					// Stored pictures are URL-safe Base64. When decoding gives no bitmap, the
					// default avatar below is used.
					byte[] bytes = Base64.decode(caller.getCallerPic().getBytes(), Base64.URL_SAFE);
					if (bytes != null) {
						caller.setCallerImage(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
					}
				}
				if (caller.getCallerImage() == null) {
					// The default avatar is picked by the shared count, not by the row's position.
					caller.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), Util.getId()[count]));
				}
			}
			// count advances on every getView call. Util.getId() has two entries, so it runs 0, 1,
			// 0, 1 and so on, and an avatar once stored on the item is kept after that.
			count++;
			if (count > (Util.getId().length - 1)) {
				count = 0;
			}
			ImageView viewPhoto = (ImageView) convertView.findViewById(R.id.calledContactPhoto);
			// The avatar is cut to a circle again on every bind; only the uncropped bitmap is kept
			// on the item.
			viewPhoto.setImageBitmap(Util.getCroppedBitmap(caller.getCallerImage()));
			return convertView;
		}
	}
	
	@Override
	public void onBackPressed() {
		// The first back press only warns; a second one sends the app to the home screen.
		if (backButtonCount >= 1) {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_HOME);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			// The counter is reset, so the warning shows again when the user comes back to this
			// screen.
			backButtonCount = 0;
		} else {
			Toast.makeText(this,"Press the back button once again to close the application.",Toast.LENGTH_SHORT).show();
			backButtonCount++;
		}
	}
}
