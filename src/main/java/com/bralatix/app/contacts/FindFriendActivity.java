/*
 * Reads the device contacts, saves each phone number as a caller row in the local database, sends
 * the numbers that are not yet linked to a sync call, and saves the matches as friend entries.
 * onCreate asks for the contacts permissions, and findFriend runs once they are granted. If
 * nothing is loaded yet, findFriend starts LoadContact, which fills phoneCallerList, callerList
 * and pramMap and then starts SyncContact. Otherwise findFriend rebuilds pramMap from
 * phoneCallerList and starts SyncContact itself. SyncContact records each returned link, then
 * addFriends writes callerList to the database and the screen finishes. The lists and pramMap are
 * filled on background threads and read on the UI thread.
 */
package com.bralatix.app.contacts;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.R;
import com.bralatix.app.account.AccountActivity;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.GroupDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.service.SyncPicService;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class FindFriendActivity extends AppCompatActivity implements View.OnClickListener {

	private FrameLayout background;
	EditText callerName = null;
	/**
	 * Rows shown in the list and later written as friends by addFriends; the adapter wraps this
	 * same list, so notifyDataSetChanged is enough to show added entries.
	 */
	ArrayList<CallerDetails> callerList = new ArrayList<CallerDetails>();
	/**
	 * Device numbers whose location does not start with "#"; findFriend uses its emptiness to
	 * decide whether contacts must be loaded first.
	 */
	ArrayList<CallerDetails> phoneCallerList = new ArrayList<CallerDetails>();
	List<GroupDetails> groupContacts;
	MessageAdapter adapter = null;
	CallerDetails callerDetails = null;
	DatabaseHelper databaseHelper;
	private ProgressDialog progressBar;
	private ListView mListView;
	long callerId = 0;
	/**
	 * Index into Util.getId() for placeholder images; getView advances it and wraps it back to 0.
	 */
	int count = 0;
	private LinearLayout linear;
	String source;
	String activationCode;
	String callerPhoneNoStr;
	boolean isUpdate;
	private final static int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
	/**
	 * Keys are the phone numbers to send to the sync call. The "N" value only marks presence,
	 * which also lets LoadContact skip a number it has already seen.
	 */
	HashMap<String, String> pramMap = new HashMap<String, String>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_contacts);
		callerName = (EditText) findViewById(R.id.callerName);
		background = (FrameLayout) findViewById(R.id.background);
		linear = (LinearLayout) findViewById(R.id.linear);
		mListView = (ListView) findViewById(R.id.listview);
		Bundle b = getIntent().getExtras();
		if (b != null) {
			source = b.getString("SOURCE");
		}

		adapter = new MessageAdapter(this, callerList);
		mListView.setAdapter(adapter);
		databaseHelper = new DatabaseHelper(getApplicationContext());
		setupActionBar();

		linear.setVisibility(View.GONE);
		background.setBackgroundColor(getResources().getColor(R.color.welcomeBackgroundColor));
		// On Android M and later findFriend runs only from onRequestPermissionsResult; on older
		// versions it runs at once.
		checkAndroidVersion();
	}

	@Override
	public void onClick(View v) {
	}

	public void findFriend() {
		// An empty list means contacts were never read, so the full load-then-sync chain runs;
		// LoadContact starts SyncContact on its own when it finishes.
		if (phoneCallerList.size() == 0) {
			try {
				// If building or showing the dialog throws, a toast is shown instead and loading
				// continues without a dialog.
				progressBar = new ProgressDialog(findViewById(R.id.listview).getRootView().getContext());
				progressBar.setCancelable(false);
				progressBar.setMessage("Loading ...");
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressBar.setProgress(10);
				progressBar.setMax(100);
				progressBar.show();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Loading contacts ....", Toast.LENGTH_LONG).show();
			}
			try {
				ContentResolver contentResolver = getContentResolver();
				Cursor cursor = contentResolver.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
						ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			new LoadContact().execute();
		} else {
			// Entries already linked (location starting with "#") are shown again: the entry
			// itself when no local caller holds that number, or the stored caller when it is a
			// Group Contact; every other number is queued for sync.
			pramMap.clear();
			for (CallerDetails pc : phoneCallerList) {
				if (pc.getCallerLocation() != null && pc.getCallerLocation().startsWith("#")) {
					CallerDetails ims = databaseHelper.getCallerByPhoneNo(pc.getCallerLocation());
					if (ims == null)
						callerList.add(pc);
					else if (ims != null && ("Group Contact").equals(ims.getCallerSubType()))
						callerList.add(ims);
				} else {
					pramMap.put(pc.getCallerPhoneNo(), "N");
				}
			}
			try {
				progressBar = new ProgressDialog(findViewById(R.id.listview).getRootView().getContext());
				progressBar.setCancelable(false);
				progressBar.setMessage("Finding ...");
				progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				progressBar.setProgress(10);
				progressBar.setMax(100);
				progressBar.show();
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), "Finding ....", Toast.LENGTH_LONG).show();
			}
			new SyncContact().execute();
		}
	}

	public void checkAndroidVersion() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			try {
				// Code 555 must match the check in onRequestPermissionsResult, which looks only at
				// the first result, READ_CONTACTS.
				requestPermissions(new String[] { Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS },
						555);
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else
			findFriend();

	}

	private void setupActionBar() {
		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		// When opened from profile creation, no up arrow is shown.
		if (("CreateProfile").equals(source))
			getSupportActionBar().setDisplayHomeAsUpEnabled(false);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Shared global flag: true while this screen is in the foreground, false after onPause.
		Util.IS_ACTIVE = true;
	}

	@Override
	public void onPause() {
		super.onPause();
		Util.IS_ACTIVE = false;
	}

	/**
	 * Sends the queued numbers to the sync call and links each matched device number to the number
	 * returned for it.
	 */
	public class SyncContact extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... urls) {
			// Keys are joined with "^", e.g. keys 111 and 222 give "111^222"; HashMap sets no
			// order, so the order of the numbers is not fixed.
			StringBuffer allMobileNo = new StringBuffer();
			for (String key : pramMap.keySet()) {
				if (allMobileNo.length() != 0) {
					allMobileNo.append("^");
				}
				allMobileNo.append(key);
			}
			return Util.SyncContact(getApplicationContext(), allMobileNo.toString());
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
							try {
								// Error replies are skipped; any other reply is read as records
								// split by "^", each "phone~linked", e.g. "111~#9^222~#8".
								if (response != null && !response.equals("Unable to sync") && !response.equals("") && !response.equals("Unable to sync (Error)") && !response.startsWith("NCF")) {
									StringTokenizer tokenizer = new StringTokenizer(response.trim(), "^");
									int pos = 0;
									while (tokenizer.hasMoreTokens()) {
										String subtoken = tokenizer.nextToken();

										StringTokenizer subtokenizer = new StringTokenizer(subtoken, "~");
										if (subtokenizer.hasMoreTokens()) {
											String callerPhoneNo = subtokenizer.nextToken();
											// A record with no "~" makes this call throw, which
											// ends the parse in the catch below.
											String imsNoStr = subtokenizer.nextToken();
											for (CallerDetails pc : phoneCallerList) {
												// Only the first entry with the same phone number is
												// handled, because of the break. pos counts the
												// links saved.
												if (pc.getCallerPhoneNo().equals(callerPhoneNo)) {
													CallerDetails ims = databaseHelper.getCallerByPhoneNo(imsNoStr);
													// The link is saved only when no local caller holds
													// the returned number or that caller is a Group
													// Contact; otherwise the entry is left as it is.
													if (ims == null || ("Group Contact").equals(ims.getCallerSubType())) {
														callerList.add(pc);
														pc.setCallerLocation(imsNoStr);
														databaseHelper.updatedCaller(pc);
														pos++;
													}

													break;
												}
											}
										}
									}
									// From profile creation, friends are added only if something
									// matched, and then the home tabs open; elsewhere the match
									// count is shown.
									if (("CreateProfile").equals(source)) {
										if (pos != 0) {
											addFriends();
										}
									} else {
										Toast.makeText(getApplicationContext(), pos + " friends found.", Toast.LENGTH_LONG).show();
										adapter.notifyDataSetChanged();
									}
								}
								if (("CreateProfile").equals(source)) {
									Intent intent = new Intent(FindFriendActivity.this, HomeTabActivity.class);
									intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
									startActivity(intent);
									finish();
								}
							} catch (Exception e) {
								Toast.makeText(getApplicationContext(), count + " contacts found.", Toast.LENGTH_LONG).show();
								adapter.notifyDataSetChanged();

							}
							// Runs on every path, so with matches from profile creation addFriends
							// runs twice; the second pass finds the rows by number and updates
							// them.
							addFriends();
							Toast.makeText(getApplicationContext(), "Friends has been added successfully.", Toast.LENGTH_LONG).show();
							returnBack();

							// Dismissing the dialog and restyling the screen come last, and any
							// error here is ignored.
							try {
								linear.setVisibility(View.VISIBLE);
								background.setBackgroundColor(Color.parseColor("#FFFFFF"));
								if (progressBar != null)
									progressBar.dismiss();
							} catch (Exception e) {
							}
						}
					});
				}
			});
		}
	}

	/**
	 * Reads every device contact on a background thread, saves its numbers as Phone Contact rows,
	 * and fills the lists and pramMap for SyncContact.
	 */
	public class LoadContact extends AsyncTask<String, Integer, String> {
		@Override
		protected String doInBackground(String... urls) {
			try {
				ContentResolver cr = getContentResolver();
				Cursor phones = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, ContactsContract.Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
				databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
				pramMap.clear();
				// Contacts come sorted by display name. A second query reads each contact's phone
				// rows.
				if (phones.getCount() > 0) {
					while (phones.moveToNext()) {
						try {
							String id = phones.getString(phones.getColumnIndex(ContactsContract.Contacts._ID));
							String name = phones.getString(phones.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
							// Contacts with no phone number are skipped. An exception on one
							// contact is caught inside the loop, so the rest still load.
							int hasPhoneNumber = Integer.parseInt(phones.getString(phones.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER)));
							if (hasPhoneNumber > 0) {
								// Query and loop for every phone number of the contact
								Cursor phoneNumbers = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[] { id }, null);
								while (phoneNumbers.moveToNext()) {
									int phoneType = phoneNumbers.getInt(phoneNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));
									String mobileNo = phoneNumbers.getString(phoneNumbers.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
									// Numbers starting with "#" are never loaded from the device.
									if (mobileNo != null && !mobileNo.startsWith("#")) {

										String phoneTypeStr = "Phone";
										// Phone types other than these four keep the label
										// "Phone".
										switch (phoneType) {
										case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
											phoneTypeStr = "Home";
											break;
										case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
											phoneTypeStr = "Mobile";
											break;
										case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
											phoneTypeStr = "Work";
											break;
										case ContactsContract.CommonDataKinds.Phone.TYPE_OTHER:
											phoneTypeStr = "Other";
											break;
										}

										mobileNo = Util.getPhoneNo(Util.myCountryCode, mobileNo);
										CallerDetails pc = new CallerDetails();
										pc.setCallerName(name);
										// "0" means not linked yet; it is replaced by the stored
										// location when a local row exists.
										pc.setCallerLocation("0");
										pc.setCallerCountry(Util.getCountry(mobileNo));
										pc.setCallerPhoneNo(mobileNo.toString().replace(" ", ""));
										pc.setCallerType("Phone Contact");
										pc.setCallerSubType(phoneTypeStr);
										// Numbers whose normalised form starts with "null" are
										// dropped, and so are numbers already in pramMap.
										if (mobileNo != null && !mobileNo.startsWith("null") && pramMap.get(pc.getCallerPhoneNo()) == null) {
											CallerDetails ims = null;

											ims = databaseHelper.getCallerByPhoneNo(mobileNo);
											// A stored row is rewritten only when its number or
											// name differs, marked unsynced with action "U"; a new
											// row gets action "A" and keeps the created id.
											if (ims != null) {
												pc.setCallerLocation(ims.getCallerLocation());
												if (!(pc.getCallerPhoneNo().equals(ims.getCallerPhoneNo())) || !(pc.getCallerName().equals(ims.getCallerName()))) {
													// Update phone detail if it changed
													pc.setIsSync("N");
													pc.setCallerId(ims.getCallerId());
													pc.setSyncAction("U");
													databaseHelper.updatedCaller(pc);
												}
											} else {
												pc.setIsSync("N");
												pc.setSyncAction("A");
												long calledId = databaseHelper.createCaller(pc);
												pc.setCallerId(calledId);
											}
											// Numbers already linked to an IMS number are not synced again
											if (pc.getCallerLocation() != null && pc.getCallerLocation().startsWith("#")) {
												// ims is not null here, since a new row keeps
												// location "0"; a linked number is shown only when
												// its stored row is a Group Contact.
												if (("Group Contact").equals(ims.getCallerSubType()))
													callerList.add(ims);
											} else {
												phoneCallerList.add(pc);
												pramMap.put(mobileNo, "N");
											}
										}
									}
								}
								phoneNumbers.close();
							}
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
				}
			});
			// The UI is refreshed for entries added in the background, and the open dialog is
			// reused for the sync step.
			adapter.notifyDataSetChanged();
			if (progressBar != null) {
				progressBar.setMessage("Finding ...");
			}
			new SyncContact().execute();
		}
	}

	/**
	 * Builds one contact row per CallerDetails, with name, type, country and number, a selection
	 * box and a photo.
	 */
	public class MessageAdapter extends ArrayAdapter<CallerDetails> {

		public MessageAdapter(Context context, ArrayList<CallerDetails> users) {
			super(context, 0, users);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			CallerDetails user = getItem(position);
			if (convertView == null) {
				convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_details, parent, false);
			}
			TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne);
			TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo);
			TextView lineThree = (TextView) convertView.findViewById(R.id.lineThree);
			CheckBox isSelected = (CheckBox) convertView.findViewById(R.id.isSelected);
			// The linked number is appended to the name only when it is set.
			if (user.getImsNo() != null) {
				lineOne.setText(user.getCallerName() + ", " + user.getImsNo());
			} else {
				lineOne.setText(user.getCallerName());
			}
			// The subtype is shown only for IMS entries, e.g. "IMS, Friend"; other types show the
			// type alone.
			lineTwo.setText(user.getCallerType() + ("IMS".equals(user.getCallerType()) ? ", " + user.getCallerSubType() : ""));
			lineThree.setText(user.getCallerCountry() + ", " + user.getCallerPhoneNo());
			// The checkbox is shown only for selected entries and hidden otherwise.
			if (user.isSelected()) {
				isSelected.setSelected(true);
				isSelected.setVisibility(View.VISIBLE);
			} else {
				isSelected.setVisibility(View.GONE);
			}

			ImageView callIcon = (ImageView) convertView.findViewById(R.id.callIcon);
			callIcon.setVisibility(View.GONE);
			// A placeholder is chosen only when the entry has no image, and it is stored on the
			// entry, so later redraws keep it. With five ids, count runs 0 to 4 and then back to
			// 0.
			if (user.getCallerImage() == null) {
				user.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), Util.getId()[count]));
			}
			count++;
			if (count > Util.getId().length - 1) {
				count = 0;
			}
			ImageView calledContactPhoto = (ImageView) convertView.findViewById(R.id.calledContactPhoto);
			calledContactPhoto.setImageBitmap(Util.getCroppedBitmap(user.getCallerImage()));
			return convertView;
		}
	}

	/**
	 * Adds one "Close" item, always shown in the bar; onOptionsItemSelected matches items by this
	 * title.
	 */
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem item;
		SubMenu subMenu1 = menu.addSubMenu("Close");
		item = subMenu1.getItem();
		item.setIcon(R.drawable.close);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Up finishes the screen, but the title checks below still run.
		if (item.getItemId() == android.R.id.home) {
			returnBack();
		}
		if (item.getTitle().equals("Close")) {
			// During account registration, Close returns to the account screen; otherwise it opens
			// the home tabs.
			if (Util.IS_ACCOUNT_REGISTRATION) {
				Intent intent = new Intent(this, AccountActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				// The account is still to be added: register on the account screen creates it.
				intent.putExtra("ARG_IS_ADDING_NEW_ACCOUNT", true);
				startActivity(intent);
				finish();
			} else {
				Intent intent = new Intent(this, HomeTabActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				finish();
			}
		}
		// Matches by title: saves callerList as friends and closes the screen.
		if (item.getTitle().equals("Sync Contact")) {
			addFriends();
			Toast.makeText(getApplicationContext(), "Friends has been added successfully.", Toast.LENGTH_LONG).show();
			returnBack();
		}

		return true;
	}

	private void returnBack() {
		finish();
	}

	/**
	 * Saves each callerList entry. A phone contact with a stored id takes its linked number as its
	 * phone number, and it and any Group Contact become an IMS "Friend". Each entry is then looked
	 * up by that number: it is created with id 0 and action "A", or updated with the found id and
	 * action "U". Saved rows get country "1". Afterwards SyncPicService is asked to pull profile
	 * pictures.
	 */
	private void addFriends() {
		for (CallerDetails pc : callerList) {
			pc.setCallerCountry("0");
			if (pc != null && pc.getCallerId() != 0 && (("Group Contact").equals(pc.getCallerSubType()) || ("Phone Contact").equals(pc.getCallerType()))) {
				if (("Phone Contact").equals(pc.getCallerType()))
					pc.setCallerPhoneNo(pc.getCallerLocation());
				pc.setCallerType("IMS");
				pc.setCallerSubType("Friend");
			}
			// Runs after the number is swapped, so the lookup uses the linked number.
			CallerDetails ims = databaseHelper.getCallerByPhoneNo(pc.getCallerPhoneNo());
			// Create contact if not exist
			if (ims == null) {
				pc.setCallerId(0l);
				pc.setCallerCountry("1");
				pc.setSyncAction("A");
				databaseHelper.createCaller(pc);
			} else {
				pc.setCallerId(ims.getCallerId());
				pc.setCallerCountry("1");
				pc.setSyncAction("U");
				databaseHelper.updatedCaller(pc);
			}
		}
		// Start service
		Intent intent = new Intent(this, SyncPicService.class);
		intent.putExtra("REQUEST_STRING", "PULL_PROFILE_PIC");
		startService(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// If request is cancelled, the result arrays are empty.
		if (requestCode == 555 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
			// Loading starts only after READ_CONTACTS is granted.
			findFriend();
		} else {
			// Without the contacts permission no friends can be found, so the screen closes.
			Toast.makeText(getApplicationContext(), "Permission denied. Unable to find friends.", Toast.LENGTH_LONG).show();
			returnBack();
		}
	}
}
