/*
 * Hosts the app's two-tab home screen, with a conversation list and a contact list running as
 * embedded activities, and drives the action-bar menu for both. onCreate builds the tabs and
 * registers an inner broadcast receiver that either refreshes a tab or opens the call screen. It
 * then starts the background sync receiver, copies stored properties into static Util settings,
 * checks the expiry date and update flag, and requests a Firebase instance token that an AsyncTask
 * sends to the server. The conversation list calls setSelectMode and showMenuItems to switch the
 * menu between selection and normal mode, and the menu handlers act on the conversation that
 * setSelectMode stored. The lifecycle callbacks keep Util.IS_USER_ACTIVE in step with whether this
 * screen is showing, unless Util.HOME_DONT_CHANGE is set.
 */
package com.bralatix.app.tabactivity;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.bean.PropertyConfig;
import com.bralatix.app.call.CallActivity;
import com.bralatix.app.contacts.ContactSearchActivity;
import com.bralatix.app.contacts.FindFriendActivity;
import com.bralatix.app.contacts.InviteFriendActivity;
import com.bralatix.app.contacts.SelectContactActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.receiver.SyncRequestReceiver;
import com.bralatix.app.util.ConnectionUtil;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * Tab container whose tags "Messages" and "Contacts" are also the keys used to reach the embedded
 * activities through getLocalActivityManager().
 */
public class HomeTabActivity extends TabActivity {

	private TabHost tabHost = null;
	/**
	 * The SubMenu fields stay null until onCreateOptionsMenu runs, and setSelectMode and
	 * showMenuItems dereference them, so those two must not be called before the menu is created.
	 */
	private SubMenu searchMenu = null;
	private SubMenu callMenu = null;
	private SubMenu videoCallMenu = null;
	/**
	 * True while a conversation is selected in the list; only setSelectMode changes it.
	 */
	public boolean isSelectedMode=false;
	/**
	 * Index of the visible tab (0 is Messages, 1 is Contacts), kept current by the tab-change
	 * listener and read by showMenuItems to pick the menu items.
	 */
	public int currentTab = 0;
	private SubMenu newMesasgeMenu = null;
	private SubMenu newContactMenu = null;
	private SubMenu newGroupMenu = null;
	private SubMenu deleteMenu = null;
	private SubMenu muteMenu = null;
	private SubMenu unMuteMenu = null;
	private SubMenu pinMenu = null;
	private SubMenu unPinMenu = null;
	private HomeSyncRequestReceiver receiver;
	private ProgressDialog progressBar;
	/**
	 * The conversation list and the chat selected in it, both stored by setSelectMode; the Delete,
	 * Mute and Pin handlers read them, so they are null until setSelectMode has been called.
	 */
	AllMessagesActivity allMessagesActivity=null;
	MessageDetails messageDetails=null;

	/**
	 * Database helper.
	 */
	private DatabaseHelper databaseHelper;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home_tab);

		setupActionBar();
		
		tabHost = getTabHost();
		databaseHelper = new DatabaseHelper(getApplicationContext());

		try {
			// The tag "Messages" is the id later passed to getActivity("Messages"), so renaming it
			// breaks every lookup of the conversation list.
			TabHost.TabSpec spec1 = tabHost.newTabSpec("Messages");
			spec1.setIndicator("Messages", getResources().getDrawable(R.drawable.blank24));
			Intent intent1 = new Intent(this, AllMessagesActivity.class);
			intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
			spec1.setContent(intent1);

			TabHost.TabSpec spec2 = tabHost.newTabSpec("Contacts");
			spec2.setIndicator("Contacts", getResources().getDrawable(R.drawable.blank24));
			Intent intent2 = new Intent(this, AllContactsActivity.class);
			intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |Intent.FLAG_ACTIVITY_NEW_TASK);
			spec2.setContent(intent2);

			tabHost.addTab(spec1);
			tabHost.addTab(spec2);
			// Selecting tab 1 and then tab 0 makes the TabHost start both embedded activities now,
			// so receiver lookups of "Contacts" find a started activity, and the screen ends on
			// Messages.
			tabHost.setCurrentTab(1);
			tabHost.setCurrentTab(0);
			// Two passes, one per tab, recolour each tab's standard title view to white.
			for (int i = 0; i < 2; i++) {
				TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
				tv.setTextColor(Color.parseColor("#ffffff"));
			}
			// register broadcast receiver
			IntentFilter filter = new IntentFilter(HomeSyncRequestReceiver.PROCESS_RESPONSE);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			receiver = new HomeSyncRequestReceiver();
			// From API 33 the flag form is available; RECEIVER_NOT_EXPORTED keeps broadcasts from
			// other apps from reaching this receiver.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
				registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
			} else {
				registerReceiver(receiver, filter);
			}

			//start SyncRequestReceiver in background for sent and receive message response
			SyncRequestReceiver syncRequestReceiver= new SyncRequestReceiver();
			syncRequestReceiver.startService(getApplicationContext());
			
			// With no stored value the connection mode falls back to "false".
			String secureConnection = databaseHelper.getPropertyValue(Constant.USE_SECURE_CONNECTION);
			if(secureConnection!=null){
				ConnectionUtil.setConnectionMode(secureConnection);	
			}else{
				ConnectionUtil.setConnectionMode("false");
			}
			tabHost.getTabWidget().setStripEnabled(true);
			tabHost.getTabWidget().setRightStripDrawable(R.drawable.blankline);
			tabHost.getTabWidget().setLeftStripDrawable(R.drawable.blankline);
			// Keeps currentTab, and with it the menu items showMenuItems shows, in step with the
			// visible tab.
			tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
				@Override
				public void onTabChanged(String tabId) {
					currentTab = getTabHost().getCurrentTab();	
					showMenuItems();
				}
			});
			
			// The stored IMS number becomes the process-wide number; if it equals Util.DEBUG_NO,
			// debug mode is switched on and error toasts show the exception text.
			Util.setIMSNo(databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
			if(Util.DEBUG_NO.equals(Util.getIMSNo()))
				Util.DEBUG=true;
			String IS_UPDATE_AVAILABLE = databaseHelper.getPropertyValue(Constant.IS_UPDATE_AVAILABLE);
			// On first run the update flag is created with NO, so later reads of this property
			// find a value.
			if(IS_UPDATE_AVAILABLE==null){
				PropertyConfig config= new PropertyConfig();
				config.setKey(Constant.IS_UPDATE_AVAILABLE);
				config.setValue(Constant.NO);
				databaseHelper.createPropertyConfig(config);
			}
			// yyyy-MM-dd is zero-padded and ordered year, month, day, so plain string comparison
			// orders dates by time and compareTo below is a date comparison.
			SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");  
			Date date = new Date();  
			String currentDate=formatter.format(date);
			String expireDate = databaseHelper.getPropertyValue(Constant.EXPIRE_DATE);
			// A stored expiry that sorts before today's string means expired: OK resets the update
			// flag and opens the store page, and Cancel closes the app.
			if(expireDate.compareTo(currentDate)<0){
				new IMSDialog().showDialog(getApplicationContext(), HomeTabActivity.this, R.drawable.upload, "This version of IMS Messenger became out of date on "+expireDate+". Please click on 'Ok' below to get the latest version from the Google Play Store", new IMSCallBack.onOkPressListner() {

					@Override
					public void onOkPress() {
						databaseHelper.updatedPropertyValue(Constant.IS_UPDATE_AVAILABLE, Constant.NO);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/app"));
						startActivity(intent);
					}

					@Override
					public void onOkPress(boolean isBlockEntireConversation) {
					}

					@Override
					public void onCancelPress() {
						// finishAffinity, available from API 16, closes every activity of this
						// task; older versions finish this activity and end the process.
						if (Build.VERSION.SDK_INT >= 16) {
							HomeTabActivity.this.finishAffinity();
						} else {
							HomeTabActivity.this.finish();
							System.exit(0);
						}
					}
				});
			}else if(expireDate.compareTo(currentDate)<0){
				new IMSDialog().showDialog(getApplicationContext(), HomeTabActivity.this, R.drawable.upload, "This version of IMS Messenger became out of date on "+expireDate+". Please click on 'Ok' below to get the latest version from the Google Play Store", new IMSCallBack.onOkPressListner() {

					@Override
					public void onOkPress() {
						databaseHelper.updatedPropertyValue(Constant.IS_UPDATE_AVAILABLE, Constant.NO);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/app"));
						startActivity(intent);
					}

					@Override
					public void onOkPress(boolean isBlockEntireConversation) {
					}

					@Override
					public void onCancelPress() {
						if (Build.VERSION.SDK_INT >= 16) {
							HomeTabActivity.this.finishAffinity();
						} else {
							HomeTabActivity.this.finish();
							System.exit(0);
						}
					}
				});
			}
			else if(Constant.YES.equals(IS_UPDATE_AVAILABLE)){
				new IMSDialog().showDialog(getApplicationContext(), HomeTabActivity.this, R.drawable.update, "Update. New update is available do you want to update now?", new IMSCallBack.onOkPressListner() {

					@Override
					public void onOkPress() {
						databaseHelper.updatedPropertyValue(Constant.IS_UPDATE_AVAILABLE, Constant.NO);
						Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://messenger.example/app"));
						startActivity(intent);
					}

					@Override
					public void onOkPress(boolean isBlockEntireConversation) {
					}
				});
			}

			// The country code overrides the Util default only when one has been stored.
			String myCountryCode=databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
			if(myCountryCode!=null)
				Util.myCountryCode=myCountryCode;
			
			if(Util.imsPassword.equals("123")){
				Util.initializeSession(databaseHelper);
			}
			
			//generate InstanceID
			if(!FirebaseApp.getApps(getApplicationContext()).isEmpty()){
				Util.InstanceID = FirebaseInstanceId.getInstance().getId();
				FirebaseInstanceId.getInstance().getInstanceId()
				.addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
					@Override
					public void onComplete(Task<InstanceIdResult> task) {
						// A failed token request is ignored, so the server keeps whatever token it
						// had before.
						if (!task.isSuccessful()) {
							return;
						}

						// Get new Instance ID token
						String instanceToken = task.getResult().getToken();

						// The token is uploaded only when it is new or has changed; on first start
						// Util.InstanceToken is null, so the first token is always sent.
						if(Util.InstanceToken==null || !Util.InstanceToken.equals(instanceToken)){
							Util.InstanceToken = instanceToken;
							new UpdateToken().execute();
						}
					}
				});
			}

			// Marks the user as present and clears HOME_DONT_CHANGE so the following pause or stop
			// can mark the user away again.
			Util.IS_USER_ACTIVE=true;
			Util.HOME_DONT_CHANGE=false;

		} catch (Exception e) {
			e.printStackTrace();
			if (Util.DEBUG)
				Toast.makeText(getApplicationContext(), Util.getErrorStr(e), Toast.LENGTH_LONG).show();
			else
				Toast.makeText(getApplicationContext(), "Error occur", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Called by the conversation list: with selection on and a chat given, it hides the compose,
	 * search and call items, shows Delete except for group and service numbers, and shows Mute or
	 * Un Mute and Pin or Un Pin from the chat's flags. Turning selection off only clears the flag,
	 * and showMenuItems restores the normal items.
	 */
	public void setSelectMode(AllMessagesActivity allMessagesActivity,MessageDetails messageDetails, boolean isSelectedMode) {
		this.allMessagesActivity=allMessagesActivity;
		this.messageDetails=messageDetails;
		if (isSelectedMode) {
			if(messageDetails!=null){
				newGroupMenu.getItem().setVisible(false);
				newContactMenu.getItem().setVisible(false);
				newMesasgeMenu.getItem().setVisible(false);
				searchMenu.getItem().setVisible(false);
				videoCallMenu.getItem().setVisible(false);
				callMenu.getItem().setVisible(false);
				this.isSelectedMode = true;
				if (messageDetails==null || (messageDetails != null && (Util.isGroup(messageDetails.getNo()) || Util.isService(messageDetails.getNo())) )) {
					deleteMenu.getItem().setVisible(false);
				} else {
					deleteMenu.getItem().setVisible(true);
				}
				// "Y" means muted, so Un Mute is offered; any other value, null included, counts
				// as not muted and offers Mute.
				if("Y".equals(messageDetails.getIsMute())){
					muteMenu.getItem().setVisible(false);
					unMuteMenu.getItem().setVisible(true);
				}else{
					muteMenu.getItem().setVisible(true);
					unMuteMenu.getItem().setVisible(false);
				}
				if("Y".equals(messageDetails.getIsPinned())){
					unPinMenu.getItem().setVisible(true);
					pinMenu.getItem().setVisible(false);
				}else{
					unPinMenu.getItem().setVisible(false);
					pinMenu.getItem().setVisible(true);
				}
			}
		} else {
			this.isSelectedMode = false;
		}
	}

	/**
	 * Restores the normal menu for the current tab: the mute and pin items are always hidden, tab
	 * 0 shows New message and Search, and tab 1 shows New contact, New group unless the own number
	 * is a service number, and Call and Video Call as Util.CALL and Util.VIDEO_CALL allow. Delete
	 * is not changed here.
	 */
	public void showMenuItems() {
		muteMenu.getItem().setVisible(false);
		pinMenu.getItem().setVisible(false);
		unMuteMenu.getItem().setVisible(false);
		unPinMenu.getItem().setVisible(false);
		if (currentTab == 0) {
			newGroupMenu.getItem().setVisible(false);
			newContactMenu.getItem().setVisible(false);
			newMesasgeMenu.getItem().setVisible(true);
			searchMenu.getItem().setVisible(true);
			videoCallMenu.getItem().setVisible(false);
			callMenu.getItem().setVisible(false);
		} else if (currentTab == 1) {
			if(!Util.isService(Util.getIMSNo()))
				newGroupMenu.getItem().setVisible(true);
			else
				newGroupMenu.getItem().setVisible(false);
			newContactMenu.getItem().setVisible(true);
			newMesasgeMenu.getItem().setVisible(false);
			searchMenu.getItem().setVisible(false);
			if(Util.VIDEO_CALL)
				videoCallMenu.getItem().setVisible(true);
			else
				videoCallMenu.getItem().setVisible(false);
			if(Util.CALL)
				callMenu.getItem().setVisible(true);
			else
				callMenu.getItem().setVisible(false);

		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(receiver);

		// HOME_DONT_CHANGE, when set, keeps the user marked active while this screen goes away.
		if(!Util.HOME_DONT_CHANGE)
			Util.IS_USER_ACTIVE=false;
	}
	
	@Override
	protected void onResume() {
		super.onResume();

		Util.IS_USER_ACTIVE=true;
		Util.HOME_DONT_CHANGE=false;
		//cancel all notification received
		NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Opening the home screen clears every notification this app has posted.
		nMgr.cancelAll();
	}

	@Override
	public void onPause() {
		super.onPause();
		if(!Util.HOME_DONT_CHANGE)
			Util.IS_USER_ACTIVE=false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		if(!Util.HOME_DONT_CHANGE)
			Util.IS_USER_ACTIVE=false;
	}

	/**
	 * Set up the task description shown in the recent apps list.
	 */
	private void setupActionBar() {
		// TaskDescription exists from API 21, so older versions keep the default entry in the
		// recent apps list.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.imsn64);
			ActivityManager.TaskDescription taskDesc = new ActivityManager.TaskDescription(getString(R.string.app_name),
					icon, getResources().getColor(R.color.statusBarColor));
			setTaskDescription(taskDesc);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_home, menu);

		// Items added here are matched by title in onOptionsItemSelected, so each title must stay
		// identical in both places; Search and New message start visible to match the Messages tab
		// shown first.
		callMenu = menu.addSubMenu("Call");
		MenuItem item = callMenu.getItem();
		item.setIcon(R.drawable.call24);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		callMenu.getItem().setVisible(false);

		videoCallMenu = menu.addSubMenu("Video Call");
		item = videoCallMenu.getItem();
		item.setIcon(R.drawable.videocall24);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		videoCallMenu.getItem().setVisible(false);

		searchMenu = menu.addSubMenu("Search");
		item = searchMenu.getItem();
		item.setIcon(R.drawable.search);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		newMesasgeMenu = menu.addSubMenu("New message");
		item = newMesasgeMenu.getItem();
		item.setIcon(R.drawable.plus124);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		newContactMenu = menu.addSubMenu("New contact");
		newContactMenu.getItem().setVisible(false);
		item = newContactMenu.getItem();
		item.setIcon(R.drawable.newaccount);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		newGroupMenu = menu.addSubMenu("New group");
		newGroupMenu.getItem().setVisible(false);
		item = newGroupMenu.getItem();
		item.setIcon(R.drawable.newgroup);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		deleteMenu = menu.addSubMenu("Delete");
		deleteMenu.getItem().setVisible(false);
		item = deleteMenu.getItem();
		item.setIcon(R.drawable.delete);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		muteMenu = menu.addSubMenu("Mute");
		muteMenu.getItem().setVisible(false);
		item = muteMenu.getItem();
		item.setIcon(R.drawable.volumewoff);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		pinMenu = menu.addSubMenu("Pin");
		pinMenu.getItem().setVisible(false);
		item = pinMenu.getItem();
		item.setIcon(R.drawable.pinw);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
		
		unMuteMenu = menu.addSubMenu("Un Mute");
		unMuteMenu.getItem().setVisible(false);
		item = unMuteMenu.getItem();
		item.setIcon(R.drawable.volumew);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		unPinMenu = menu.addSubMenu("Un Pin");
		unPinMenu.getItem().setVisible(false);
		item = unPinMenu.getItem();
		item.setIcon(R.drawable.pinoffw);
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();
		// This check stands on its own, so the if/else chain below is still tested for the same
		// item.
		if (id == R.id.action_invite_friend) {
			Intent intent = new Intent(this, InviteFriendActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		if (id == R.id.action_find_friend) {
			Intent intent = new Intent(this, FindFriendActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} 
		else if (item.getTitle().equals("New contact")) {
			// Util.addNewCaller may return null, in which case nothing is started.
			Intent intent=Util.addNewCaller(getApplicationContext(), HomeTabActivity.this, "");
			if(intent!=null){
				startActivity(intent);
			}
		}else if (item.getTitle().equals("New group")) {
			Intent intent=Util.addGroup(getApplicationContext(), null, HomeTabActivity.this);
			if(intent!=null){
				startActivity(intent);
			}
		} else if (item.getTitle().equals("Call") || item.getTitle().equals("Video Call")) {
			// Call, Video Call and New message open the same contact picker; only the calls pass
			// type "newCall", and Video Call also "video".
			Intent intent = new Intent(this, SelectContactActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			Bundle data = new Bundle();
			data.putString("type", "newCall");
			data.putBoolean("video", item.getTitle().equals("Video Call"));
			intent.putExtras(data);
			startActivity(intent);
		}else if (item.getTitle().equals("Search")) {
			Intent intent = new Intent(this, ContactSearchActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (item.getTitle().equals("New message")) {
			Intent intent = new Intent(this, SelectContactActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		} else if (id == -11111) {
			// Clears every stored message and refreshes the conversation list unless it is
			// finishing.
			databaseHelper.clearMessages();
			AllMessagesActivity messagesActivity = ((AllMessagesActivity) getLocalActivityManager().getActivity("Messages"));
			if (!messagesActivity.isFinishing())
				messagesActivity.refreshContent();
			Toast.makeText(this, " Message has been cleaned.", Toast.LENGTH_SHORT).show();
		} else if (item.getTitle().equals("Delete")) {
			if(messageDetails!=null){
				// The trailing true argument goes to IMSDialog; the user's choice comes back
				// through onOkPress(boolean), where true also deletes stored media files and false
				// removes only the messages.
				new IMSDialog().showDialog(getApplicationContext(), this, R.drawable.delete, "Are you sure you want to remove all messages in this chat?", new IMSCallBack.onOkPressListner() {
					
					@Override
					public void onOkPress() {
					}
					@Override
					public void onOkPress(boolean isBlockEntireConversation) {
						if(isBlockEntireConversation){
							List<MessageDetails> list = databaseHelper.getMessageDetailsByNo(messageDetails.getNo());
							for(MessageDetails messageDetails: list){
								Util.checkHeader(messageDetails);
								// media files stored by the app are removed along with the messages
	                            if((messageDetails.getMessage().startsWith(Constant.IMAGE_HASH) || messageDetails.getMessage().startsWith("VIDEO#") || messageDetails.getMessage().startsWith("AUDIO#") || messageDetails.getMessage().startsWith("DOC#")) 
	                                    && messageDetails.getMessage().split("#").length>1){
	                                try{
	                                    if(messageDetails.getMessage().split("#")[1].indexOf("IMS Images")!=-1){
	                                        if(new File(messageDetails.getMessage().split("#")[1]).exists())
	                                        	new File(messageDetails.getMessage().split("#")[1]).delete();
	                                    }
	                                }catch(Exception io){}
	                            }
								databaseHelper.removeMessageByNo(HomeTabActivity.this.messageDetails.getNo());
								
							}
							Toast.makeText(HomeTabActivity.this.getApplicationContext(), "All messages and media has been removed.", Toast.LENGTH_LONG).show();
							allMessagesActivity.refreshContent();
						}else{
							HomeTabActivity.this.databaseHelper.removeMessageByNo(HomeTabActivity.this.messageDetails.getNo());
							Toast.makeText(HomeTabActivity.this.getApplicationContext(), "All messages has been removed.", Toast.LENGTH_LONG).show();
							allMessagesActivity.refreshContent();
						}						
					}
				}, true);
			}
		}else if (item.getTitle().equals("Mute")) {
			new IMSDialog().showDialog(getApplicationContext(), this, R.drawable.volumeoffw, "Are you sure to Mute notification?", new IMSCallBack.onOkPressListner() {
				
				@Override
				public void onOkPress() {
					// Mute is written to the caller record for the selected number; when no record
					// exists nothing changes and the list is not refreshed.
					CallerDetails callerDetails1=databaseHelper.getCallerByPhoneNo(messageDetails.getNo());
					if(callerDetails1!=null){
						callerDetails1.setIsMute("Y");
						databaseHelper.updatedCaller(callerDetails1);
						allMessagesActivity.refreshContent();
					}
					
				}
				@Override
				public void onOkPress(boolean isBlockEntireConversation) {
				}
			});
		}else if (item.getTitle().equals("Un Mute")) {
			new IMSDialog().showDialog(getApplicationContext(), this, R.drawable.volumew, "Are you sure to Un mute notification?", new IMSCallBack.onOkPressListner() {
				
				@Override
				public void onOkPress() {
					// Same as Mute, but stores "N" so notifications for this caller resume.
					CallerDetails callerDetails1=databaseHelper.getCallerByPhoneNo(messageDetails.getNo());
					if(callerDetails1!=null){
						callerDetails1.setIsMute("N");
						databaseHelper.updatedCaller(callerDetails1);
						allMessagesActivity.refreshContent();
					}
					
				}
				@Override
				public void onOkPress(boolean isBlockEntireConversation) {
				}
			});
		}else if (item.getTitle().equals("Pin")) {
			new IMSDialog().showDialog(getApplicationContext(), this, R.drawable.pinw, "Are you sure to pin messages?", new IMSCallBack.onOkPressListner() {
				
				@Override
				public void onOkPress() {
					// Pinning works the same way through the caller record's pinned flag, and the
					// refresh lets the list show the new state.
					CallerDetails callerDetails1=databaseHelper.getCallerByPhoneNo(messageDetails.getNo());
					if(callerDetails1!=null){
						callerDetails1.setIsPinned("Y");
						databaseHelper.updatedCaller(callerDetails1);
						allMessagesActivity.refreshContent();
					}
					
				}
				@Override
				public void onOkPress(boolean isBlockEntireConversation) {
				}
			});
		}else if (item.getTitle().equals("Un Pin")) {
			new IMSDialog().showDialog(getApplicationContext(), this, R.drawable.pinoffw, "Are you sure to Un Pin messages?", new IMSCallBack.onOkPressListner() {
				
				@Override
				public void onOkPress() {
					CallerDetails callerDetails1=databaseHelper.getCallerByPhoneNo(messageDetails.getNo());
					if(callerDetails1!=null){
						callerDetails1.setIsPinned("N");
						databaseHelper.updatedCaller(callerDetails1);
						allMessagesActivity.refreshContent();
					}
					
				}
				@Override
				public void onOkPress(boolean isBlockEntireConversation) {
				}
			});
		}		
		return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Holds the player for the message-sent sound started by the receiver below.
	 */
	MediaPlayer mediaPlayer = null;
	/**
	 * 
	 * Home screen broadcast to receive call and different update call for refresh on push message receiver and sync message receiver
	 *
	 */
	public class HomeSyncRequestReceiver extends BroadcastReceiver {
		/**
		 * PROCESS_RESPONSE is the action registered in onCreate; the two REFRESH names are used as
		 * extra keys on that broadcast, not as actions.
		 */
		public static final String PROCESS_RESPONSE = "com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE";
		public static final String REFRESH_MESSAGE = "com.arloai.assistant.HomeTabActivity.REFRESH_MESSAGE";
		public static final String REFRESH_CONTACTS = "com.arloai.assistant.HomeTabActivity.REFRESH_CONTACTS";

		@Override
		public void onReceive(Context context, Intent intent) {
			String type = intent.getStringExtra("type");
			// An incoming call opens CallActivity and passes on the caller's number and message.
			if(type!=null && type.equals("incCall")){
				Intent intent1 = new Intent(context, CallActivity.class);
				intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				Bundle data = new Bundle();
				data.putString("type", "incCall");
				data.putString("callerPhoneNo", intent.getStringExtra("callerPhoneNo"));
				data.putString("message", intent.getStringExtra("message"));
				intent1.putExtras(data);
				context.startActivity(intent1);			
			}else{
				String refreshMessage = intent.getStringExtra(REFRESH_MESSAGE);
				String refreshContacts = intent.getStringExtra(REFRESH_CONTACTS);
				String pushResponse = intent.getStringExtra("pushResponse");
				String pullResponse = intent.getStringExtra("pullResponse");
					
				// Only the first present case is handled: a message refresh, then a contacts
				// refresh, then the push and pull responses.
				if (refreshMessage != null) {
					AllMessagesActivity messagesActivity = (AllMessagesActivity) getLocalActivityManager().getActivity("Messages");
					if (!messagesActivity.isFinishing())
						messagesActivity.refreshContent();
				} else if (refreshContacts != null) {
					AllContactsActivity contactsActivity = (AllContactsActivity) getLocalActivityManager().getActivity("Contacts");
					if (!contactsActivity.isFinishing())
						contactsActivity.refreshContent();
				} else {
					databaseHelper.getPropertyValue(Constant.PLAY_SOUND);
					// A push response containing the sent or delivered marker refreshes the
					// conversation list, and a sent marker also plays the app resource at this URI
					// on the ring stream.
					if (pushResponse != null && !"".equals(pushResponse.trim()) && (pushResponse.indexOf(Constant.MESSAGE_SENT)!=-1||pushResponse.indexOf(Constant.MESSAGE_DELIVERED)!=-1)) {
						AllMessagesActivity messagesActivity = (AllMessagesActivity) getLocalActivityManager().getActivity("Messages");
						if (!messagesActivity.isFinishing())
							messagesActivity.refreshContent();
						if(pushResponse.indexOf(Constant.MESSAGE_SENT)!=-1){
							try {
								Uri notification = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.messagetone);
								mediaPlayer = new MediaPlayer();
								mediaPlayer.setOnCompletionListener(MediaPlayer::release);
								mediaPlayer.setDataSource(getApplicationContext(), notification);
								mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
								mediaPlayer.prepare();
								mediaPlayer.start();
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
					}
					// Checked after the push response, so a single broadcast can trigger both
					// refreshes; a received marker refreshes the conversation list.
					if (pullResponse != null && !"".equals(pullResponse.trim())) {
						if ((pullResponse.indexOf(Constant.MESSAGE_RECEIVED)!=-1)) {
							AllMessagesActivity messagesActivity = (AllMessagesActivity) getLocalActivityManager().getActivity("Messages");
							if (!messagesActivity.isFinishing())
								messagesActivity.refreshContent();
						}
					}
				}
			}
		}
	}
	
	/*
	 *  UpdateToken AsyncTask use to update Instance ID and Instance Token to Server  
	 */
	public class UpdateToken extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			runOnUiThread(new Runnable() {
				public void run() {

				}
			});
		}

		@Override
		protected String doInBackground(String... params) {
			return Util.updateInstance(getApplicationContext(), Util.InstanceID, Util.InstanceToken);
		}
	}

	public class ViewDialog {

	}

}
