/*
 * Runs the app's background sync work on its own handler thread. onStartCommand turns each start
 * request into an action code in msg.arg1 and queues it to ServiceHandler. When a connection is
 * available, ServiceHandler loads cached account and host settings into Util and ConnectionUtil,
 * syncs contacts, exchanges messages with the server, or refreshes the Firebase instance token. A
 * usable server reply is broadcast to the home and message screens, and displayNotifications turns
 * unread conversations into notifications. The handler sets databaseHelper and pushResponseStr
 * before displayNotifications reads them, so that call order must be kept.
 */
package com.bralatix.app.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.bralatix.app.R;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.bean.PropertyConfig;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.ConnectionUtil;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.ContactUtil;
import com.bralatix.app.util.MessagingUtil;
import com.bralatix.app.util.Util;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class IMSMessageService extends Service {
	
	/**
	 * Intent extra keys read in onStartCommand: REQUEST_STRING chooses AUTO_SYNC_DATA,
	 * AUTO_PUSH_DATA or PULL_PERSONAL_DATA, and REQUEST_INSTANCE equal to SYNC_INSTANCE asks for
	 * the token refresh.
	 */
	public static final String REQUEST_STRING = "REQUEST_STRING";
	public static final String REQUEST_INSTANCE = "REQUEST_INSTANCE";
	private static final String TAG = "RegIntentService";
	/**
	 * Keys for the broadcast extras; both carry the same reply string.
	 */
	public static final String PUSH_RESPONSE_STRING = "pushResponse";
	public static final String PULL_RESPONSE_STRING = "pullResponse";

	/**
	 * Created in onCreate and bound to the HandlerThread looper, so every request is queued to
	 * that one background thread.
	 */
	private ServiceHandler serviceHandler;
	private Looper serviceLooper;
	/**
	 * Replaced on each handled message and then reused by displayNotifications and
	 * displayNotification.
	 */
	private DatabaseHelper databaseHelper;

	/**
	 * Last server reply, written by the handler and read by displayNotifications to look for the
	 * update marker.
	 */
	public String pushResponseStr;

	/**
	 * Handles queued requests one at a time on the HandlerThread, so two requests never run at the
	 * same time.
	 */
	private final class ServiceHandler extends Handler {
		public ServiceHandler(Looper looper) {
			super(looper);
		}

		/**
		 * arg1 picks the work: 1 is a full sync, 2 is a message exchange only, and 3 is a contact
		 * pull. Any value above 3 runs only the token refresh.
		 */
		@Override
		public void handleMessage(Message msg) {
			try {
				// Resets these shared Util flags on every message, whatever the action.
				Util.IS_FORCE =false;
				Util.IN_ACTIVE_COUNT = 1;
				databaseHelper = new DatabaseHelper(getApplicationContext());
				// Without a connection every step is skipped, including the token refresh, but
				// stopSelf below still runs.
				if (ConnectionUtil.isConnected(IMSMessageService.this)){
				if (msg.arg1 == 1) {

					// Fills Util's account fields from stored properties only when the IMS number
					// is null or empty; once it is set, later messages reuse the cached values.
					if(Util.getIMSNo() == null || "".equals(Util.getIMSNo())){
						String myMobileNo = databaseHelper.getPropertyValue(Constant.MOBILE_NO_KEY);
				        String countryCode = databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
				        Util.setIMSNo(databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
				        Util.imsPassword = databaseHelper.getPropertyValue(Constant.KEY);
				        Util.imsPrivateKey = databaseHelper.getPropertyValue(Constant.PRIVATE_KEY);
				        Util.imsPublicKey = databaseHelper.getPropertyValue(Constant.PUBLIC_KEY);
				        Util.imsBackupKey = databaseHelper.getPropertyValue(Constant.BACKUP_KEY);

						 // When no setting is stored, the string false is passed to
						 // setConnectionMode.
						 String useSecureConnection = databaseHelper.getPropertyValue(Constant.USE_SECURE_CONNECTION);
						if(useSecureConnection!=null) {
							ConnectionUtil.setConnectionMode(useSecureConnection);
						}else{
							ConnectionUtil.setConnectionMode("false");
						}

				        Util.myPhoneNo = myMobileNo;
						Util.myCountryCode = countryCode;

						// When no host is stored, ConnectionUtil.HOST is saved as the property and
						// used, so later loads find it in the database.
						String hostName = databaseHelper.getPropertyValue(Constant.HOST_NAME);
						if (hostName == null) {
							PropertyConfig hostProperty = new PropertyConfig();
							hostProperty.setKey(Constant.HOST_NAME);
							hostProperty.setValue(ConnectionUtil.HOST);
							databaseHelper.createPropertyConfig(hostProperty);
							hostName = ConnectionUtil.HOST;
						}
						// hostURL joins connectionMode with hostUrl, so hostUrl has to be assigned
						// first.
						ConnectionUtil.hostUrl = hostName + "/";
				        ConnectionUtil.hostURL = ConnectionUtil.connectionMode+ConnectionUtil.hostUrl;
					}
					
					// Sync Contacts from Phone contacts
					String syncContact="";
	                    // Any exception in this block ends it quietly; the token step and stopSelf
	                    // still run afterwards.
	                    try {
							if (ConnectionUtil.isConnected(IMSMessageService.this)) {
								// Contacts sync before messages; the text returned here is checked
								// for PUSHED further down.
								syncContact = ContactUtil.syncContacts(IMSMessageService.this, databaseHelper);
								pushResponseStr = MessagingUtil.sendReceiveInfo(IMSMessageService.this, databaseHelper);
								// A null, blank or "Unable to connect" reply produces no
								// notification and no broadcast.
								if (pushResponseStr != null && !"".equals(pushResponseStr.trim()) && !"Unable to connect".equals(pushResponseStr)) {
									// Action 1 notifies and broadcasts only when the reply
									// contains the received, delivered or update marker.
									if (pushResponseStr.indexOf(Constant.MESSAGE_RECEIVED) != -1
											|| pushResponseStr.indexOf(Constant.MESSAGE_DELIVERED) != -1 || pushResponseStr.indexOf(Constant.UPDATE_AVAILABLE) != -1) {

										// Must follow the assignment of pushResponseStr, because
										// displayNotifications reads it.
										displayNotifications();
										// One Intent is broadcast twice, first with the home
										// screen action and then retargeted to the message screen
										// action; setPackage limits delivery to this app.
										Intent intent = new Intent();
										intent.setAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
										intent.addCategory(Intent.CATEGORY_DEFAULT);
										intent.setPackage(getPackageName());
										intent.putExtra(PUSH_RESPONSE_STRING,
												pushResponseStr);
										intent.putExtra(PULL_RESPONSE_STRING,
												pushResponseStr);
										sendBroadcast(intent);

										intent.setAction("com.arloai.assistant.MessageActivity.PROCESS_RESPONSE");
										sendBroadcast(intent);
									}
								}

								// When the contact sync result contains PUSHED, the home screen is
								// told to refresh its contacts.
								if (syncContact.indexOf("PUSHED") != -1) {
									Intent intent = new Intent();
									intent.setAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
									intent.addCategory(Intent.CATEGORY_DEFAULT);
									intent.setPackage(getPackageName());
									intent.putExtra("com.arloai.assistant.HomeTabActivity" +
											".REFRESH_CONTACTS", "REFRESH_CONTACTS");
									sendBroadcast(intent);
								}
							}
						}catch(Exception e){}

				} else if (msg.arg1 == 2){
					// Action 2 notifies and broadcasts for any usable reply, without checking for
					// markers.
					pushResponseStr = MessagingUtil.sendReceiveInfo(getApplicationContext(), databaseHelper);
					
					if (pushResponseStr != null && !"".equals(pushResponseStr.trim()) && !"Unable to connect".equals(pushResponseStr)) {
						displayNotifications();
						Intent intent = new Intent();
						intent.setAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
						intent.addCategory(Intent.CATEGORY_DEFAULT);
						intent.setPackage(getPackageName());
						intent.putExtra(PUSH_RESPONSE_STRING, pushResponseStr);
						intent.putExtra(PULL_RESPONSE_STRING, pushResponseStr);
						sendBroadcast(intent);
						
						intent.setAction("com.arloai.assistant.MessageActivity.PROCESS_RESPONSE");
						sendBroadcast(intent);
					}
	                    
				} else if (msg.arg1 == 3){
					
					// Action 3 keeps the pull result in pushResponseStr but sends no broadcast.
					ContactUtil.syncContacts(IMSMessageService.this, databaseHelper);
					pushResponseStr = ContactUtil.pullMyContacts(getApplicationContext(), databaseHelper);
				}
				
				// Sync google instance 
				if (msg.arg1 > 3){
                    try {
						if (Util.DEBUG) Log.d(TAG, "Token "+"Setting token");

						// Runs only when at least one FirebaseApp has been initialized.
						List<FirebaseApp> apps = FirebaseApp.getApps(getApplicationContext());
						if (!apps.isEmpty()) {
							Util.InstanceID = FirebaseInstanceId.getInstance().getId();

							// Get new Instance ID token: this runs on the service's handler thread,
							// so it waits for the token before the check below.
							Util.InstanceToken = Tasks.await(FirebaseInstanceId.getInstance().getInstanceId()).getToken();
                        if (Util.DEBUG) Log.d(TAG, "Token id "+FirebaseInstanceId.getInstance().getId());
                        // The server is called only when the new token differs from the saved one.
                        // The id and token are stored only when updateInstance returns IHUS, so
                        // after any other result the old token stays saved and the next refresh
                        // tries again.
                        String savedInstanceToken= databaseHelper.getPropertyValue(Constant.INSTANCE_TOKEN);
						databaseHelper.getPropertyValue(Constant.INSTANCE_ID);
                        if(Util.InstanceToken != null && !Util.InstanceToken.equals(savedInstanceToken)
                            && "IHUS".equals(Util.updateInstance(getApplicationContext(), Util.InstanceID, Util.InstanceToken))) {
							databaseHelper.updatedPropertyValue(Constant.INSTANCE_ID, Util.InstanceID);
                            databaseHelper.updatedPropertyValue(Constant.INSTANCE_TOKEN, Util.InstanceToken);
                            if (Util.DEBUG) Log.d(TAG, "Updated");
                        }
                        if (Util.DEBUG) Log.d(TAG, "Updated not required");
						}
					} catch (Exception e) {
						// Token failures are only logged, and the service still reaches stopSelf.
						Log.d(TAG, "Failed to complete token refresh", e);
					}
				}

				}	
			} catch (Exception e) {
				// Any other failure marks the handler thread as interrupted; stopSelf still runs
				// below.
				Thread.currentThread().interrupt();
			}
			// stopSelf(int) stops the service only when its argument equals the latest startId
			// given to onStartCommand; the argument here is the arg1 code set there.
			stopSelf(msg.arg1);
		}
	}

	@Override
	public void onCreate() {

		// Gives the service one background looper, which keeps database and network calls off the
		// main thread.
		HandlerThread thread = new HandlerThread("ServiceStartArguments");
		thread.start();
		serviceLooper = thread.getLooper();
		serviceHandler = new ServiceHandler(serviceLooper);
	}

	/**
	 * A null intent, which a START_STICKY restart can deliver, leaves both request strings empty.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String REQUEST_STR = "";
		String REQUEST_INS = "";
		if (intent != null) {
			REQUEST_STR = intent.getStringExtra(REQUEST_STRING);
			REQUEST_INS = intent.getStringExtra(REQUEST_INSTANCE);
		}
		Message msg = serviceHandler.obtainMessage();
		// When REQUEST_STRING matches none of the names below, arg1 stays the startId and
		// handleMessage reads it as an action code like any other.
		msg.arg1 = startId;
		
		if ("AUTO_SYNC_DATA".equals(REQUEST_STR)){
			msg.arg1 = 1;
		} else if ("AUTO_PUSH_DATA".equals(REQUEST_STR)){
			msg.arg1 = 2;
		} else if ("PULL_PERSONAL_DATA".equals(REQUEST_STR)){
			msg.arg1 = 3;
		}
		
		if ("SYNC_INSTANCE".equals(REQUEST_INS)){
			// For example, AUTO_PUSH_DATA with SYNC_INSTANCE gives 2+4=6.
			msg.arg1 = msg.arg1+4;
		}

		// message processing is going to happen on the other thread
		serviceHandler.sendMessage(msg);
		// make sure that if this is stopped by system. it will restart itself
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent arg0) {
		// We don't provide binding, so return null
		return null;
	}

	@Override
	public void onDestroy() {
	}
	
	
	/**
	 * Walks all grouped conversations that have unread messages. Each one gets a one-line summary,
	 * is filed by its number into the news, birthday, alert or general list, and adds its unread
	 * count to that list's total. It then posts an update notice if the reply contains the update
	 * marker. It also posts one notification for each list with a nonzero total, unless
	 * SHOW_NOTIFICATION is the string false or Util.IS_USER_ACTIVE is set.
	 */
	protected void displayNotifications() {
		// Display notification
		List<MessageDetails> allCallDetails = databaseHelper.getAllGroupedCallDetails();
		
		ArrayList<String> grpMsgLst = new ArrayList<String>();
		ArrayList<String> newsMsgLst = new ArrayList<String>();
		ArrayList<String> birthdayMsgLst = new ArrayList<String>();
		ArrayList<String> alertMsgLst = new ArrayList<String>();
		
		int groupCount = 0;
		int newsCount = 0;
		int birthdayCount = 0;
		int alertCount = 0;
		
		for (Iterator<MessageDetails> iterator = allCallDetails.iterator(); iterator.hasNext();) {
			MessageDetails messageDetails = iterator.next();
			Util.checkHeader(messageDetails);
			
			// The unread count is queried per conversation number, and conversations with zero are
			// skipped.
			messageDetails.setUnread(databaseHelper.getGetUnreadMessageCount(messageDetails.getNo()));
			if (messageDetails.getUnread()!=0) {
				
				String msgStr = "";
				
				// Media messages are recognized by prefix and shown as the caller name plus an
				// emoji and a label; without a caller name only the number is shown.
				if (messageDetails.getMessage().startsWith(Constant.IMAGE_HASH)) {
					String str = (messageDetails.getCallerName() == null ? messageDetails.getNo()
							: (messageDetails.getCallerName() + " # " +Util.getEmijoByUnicode(0x1F4F7)+" Image"));
					msgStr = new String(str);
				} else if (messageDetails.getMessage().startsWith(Constant.VIDEO_HASH)) {
					String str = (messageDetails.getCallerName() == null ? messageDetails.getNo()
							: (messageDetails.getCallerName() + " # " +Util.getEmijoByUnicode(0x1F4F9)+" Video"));
					msgStr = new String(str);
				} else if (messageDetails.getMessage().startsWith(Constant.AUDIO_HASH)) {
					String str = (messageDetails.getCallerName() == null ? messageDetails.getNo()
							: (messageDetails.getCallerName() + " # " +Util.getEmijoByUnicode(0x1F3A7)+" Audio"));
					msgStr = new String(str);
				} else if (messageDetails.getMessage().startsWith(Constant.DOC_HASH)) {
					String str = (messageDetails.getCallerName() == null ? messageDetails.getNo()
							: (messageDetails.getCallerName() + " # " +Util.getEmijoByUnicode(0x1F4DD)+" Doc"));
					msgStr = new String(str);
				} else if (messageDetails.getMessageType().equals("G") ) { // for group message
					String str = Util.removeHTML(messageDetails.getMessage());
					msgStr = (str.length() > Constant.SHORT_MESSAGE_LENGTH ? str.substring(0,Constant.SHORT_MESSAGE_LENGTH)+"..." : str);
				} else {
					// The text is cut before line breaks become spaces and HTML is removed, so the
					// shown line can be shorter than the limit.
					String str = (messageDetails.getCallerName() == null ? messageDetails.getNo() : (messageDetails.getCallerName() + " # " + (messageDetails.getMessage().length() >Constant.SHORT_MESSAGE_LENGTH ? 
							(messageDetails.getMessage().substring(0,Constant.SHORT_MESSAGE_LENGTH)+"...") : messageDetails.getMessage())));
	
					msgStr = Util.removeHTML(str.replace("\n", " ").replace("\r", " "));
				}
				// Conversations numbered #NEWS, #BIRTHDAY and #ALERT get their own notifications;
				// every other number goes into the general message list.
				if ("#NEWS".equals(messageDetails.getNo())) {
					newsMsgLst.add(msgStr);
					newsCount = (int) (newsCount+messageDetails.getUnread());
				} else if ("#BIRTHDAY".equals(messageDetails.getNo())) {
					birthdayMsgLst.add(msgStr);
					birthdayCount = (int) (birthdayCount+messageDetails.getUnread());
				} else if ("#ALERT".equals(messageDetails.getNo())) {
					alertMsgLst.add(msgStr);
					alertCount = (int) (alertCount+messageDetails.getUnread());
				} else {
					grpMsgLst.add(msgStr);
					groupCount = (int) (groupCount+messageDetails.getUnread());
				}
			}
		}
		
		String showNotif = databaseHelper.getPropertyValue(Constant.SHOW_NOTIFICATION);
		// The update notice ignores both SHOW_NOTIFICATION and user activity.
		if(pushResponseStr.indexOf(Constant.UPDATE_AVAILABLE) != -1) {
			displayNotification(R.drawable.message1, "IMS Update", "New update is available.", 101, null);
		}
		if (groupCount != 0 && !("false".equals(showNotif))  && !Util.IS_USER_ACTIVE) {
			// Each category uses a fixed notification id, so a new notification replaces the
			// earlier one of its kind instead of stacking.
			displayNotification(R.drawable.message1, "IMS ", groupCount+" new message received", 203, grpMsgLst);
		}
		if (newsCount != 0 && !("false".equals(showNotif)) && !Util.IS_USER_ACTIVE) {
			displayNotification(R.drawable.news1, "News ", newsCount+" new news received", 204, newsMsgLst);
		}
		if (birthdayCount != 0 && !("false".equals(showNotif)) && !Util.IS_USER_ACTIVE) {
			displayNotification(R.drawable.birthday2, "Birthday ", birthdayCount+" new birthday alert", 205, birthdayMsgLst);
		}
		if (alertCount != 0 && !("false".equals(showNotif)) && !Util.IS_USER_ACTIVE) {
			displayNotification(R.drawable.alert1, "Alert ", alertCount+" new alert received", 206, alertMsgLst);
		}
	}
	
	/**
	 * Posts one inbox-style notification with each list line followed by the summary text. Tapping
	 * it opens WelcomeActivity with HomeTabActivity's parent stack as back history. The default
	 * notification sound plays unless PLAY_SOUND is the string false.
	 */
	protected void displayNotification(int drawableImg, String title, String text, long notifId, ArrayList<String> msgLst) {
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(drawableImg).setContentTitle(title).setContentText(text);

		Intent resultIntent = new Intent(this, WelcomeActivity.class);
		
		NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
		// Sets a title for the Inbox in expanded layout
		inboxStyle.setBigContentTitle(title);
		// Moves events into the expanded layout

		if (msgLst != null) {
			// A null list leaves only the summary line in the expanded view.
			for (int i = 0; i < msgLst.size(); i++) {
				inboxStyle.addLine(String.valueOf(msgLst.get(i)));
			}
		}

		// Moves the expanded layout object into the notification object.
		inboxStyle.addLine(text);
		mBuilder.setStyle(inboxStyle);
		mBuilder.setAutoCancel(true);
		mBuilder.setPriority(Notification.PRIORITY_MAX);
		// setCategory is applied only on Lollipop and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
			mBuilder.setCategory(Notification.CATEGORY_MESSAGE);
		}

		// The tap action is attached only on KitKat and later.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT)  {
			TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
			stackBuilder.addParentStack(HomeTabActivity.class);
			stackBuilder.addNextIntent(resultIntent);
			// Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
			// PendingIntent, which is updated in place.
			PendingIntent resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
			mBuilder.setContentIntent(resultPendingIntent);
		}
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify((int) notifId, mBuilder.build());
		String notifSound = databaseHelper.getPropertyValue(Constant.PLAY_SOUND);
		try {
			Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			// A new MediaPlayer is created for each notification and released when playback
			// completes; any failure is only printed.
			if (notification != null && !("false".equals(notifSound))) {
				MediaPlayer mp = new MediaPlayer();
				mp.setDataSource(getApplicationContext(), notification);
				mp.setAudioStreamType(AudioManager.STREAM_NOTIFICATION);
				// prepare() blocks while loading the sound; here it runs on the caller's thread,
				// which is the handler thread when called from the service.
				mp.prepare();
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
					}
				});
				mp.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
