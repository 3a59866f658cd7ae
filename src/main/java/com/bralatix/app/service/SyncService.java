/*
 * Runs background message sync for the app as a queued IntentService: an "AUTO_SYNC_DATA" request
 * loads credentials and host settings from DatabaseHelper properties into the static fields of
 * Util and ConnectionUtil, syncs contacts and exchanges messages through MessagingUtil, while
 * "PULL_PERSONAL_DATA" syncs and pulls contacts. A server reply holding a received, delivered or
 * update marker is broadcast to two in-app receivers and then turned into notifications by
 * displayNotifications, which groups unread conversations and hands each group to
 * displayNotification. While the user is not active the service runs in the foreground under
 * notification id 222, which cancelNotification removes after each request and on destroy.
 * displayNotifications relies on the databaseHelper and pushResponseStr fields that onHandleIntent
 * sets first.
 */
package com.bralatix.app.service;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.TaskStackBuilder;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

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
import java.util.Date;
import java.util.List;

public class SyncService extends IntentService {

    /**
     * Intent extra key whose value picks the job, either "AUTO_SYNC_DATA" or "PULL_PERSONAL_DATA";
     * any other value, or none, runs no job.
     */
    public static final String REQUEST_STRING = "REQUEST_STRING";
    public static final String REQUEST_INSTANCE = "REQUEST_INSTANCE";
    /**
     * Extra keys of the outgoing broadcast; both are filled with the same push response string.
     */
    public static final String PULL_RESPONSE_STRING = "pullResponse";
    public static final String PUSH_RESPONSE_STRING = "pushResponse";
    /**
     * Created anew for every handled intent and read afterwards by displayNotifications, so that
     * method only works after onHandleIntent has set it.
     */
    private DatabaseHelper databaseHelper;
    /**
     * Last reply from the message exchange or the contact pull; displayNotifications checks it for
     * the update-available marker.
     */
    public String pushResponseStr;
    public SyncService() {
        // Worker thread name; IntentService handles the queued intents one at a time on this
        // thread.
        super("SyncServices");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The service goes foreground only while the user is not active, under id 222, the same id
        // cancelNotification removes. From API 26 a channel must exist first, which
        // startMyOwnForeground creates.
        if (!Util.IS_USER_ACTIVE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startMyOwnForeground();
            } else {
                startForeground(222, new Notification());
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the foreground notification 222 when the service stops.
        cancelNotification();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        try {
            // Shared flags in Util are reset at the start of every request, before the network
            // check.
            Util.IS_FORCE = false;
            Util.IN_ACTIVE_COUNT = 1;
            databaseHelper = new DatabaseHelper(getApplicationContext());

            String requestString = workIntent.getStringExtra(REQUEST_STRING);
            workIntent.getStringExtra(REQUEST_INSTANCE);
            Intent broadcastIntent = new Intent();

            // With no network neither job runs, and the request ends with only the foreground
            // notification being cancelled.
            if (ConnectionUtil.isConnected(this)) {
                if ("AUTO_SYNC_DATA".equals(requestString)){
                    // Settings are reloaded from the database only when Util holds no IMS number
                    // or the password is "123", which this code treats as not yet set; otherwise
                    // the in-memory values from an earlier request are reused.
                    if (Util.getIMSNo() == null || "".equals(Util.getIMSNo()) || "123".equals(Util.imsPassword)) {
                        String mobileNo = databaseHelper.getPropertyValue(Constant.MOBILE_NO_KEY);
                        String countryCode = databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
                        Util.setIMSNo(databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));
                        Util.imsPassword = databaseHelper.getPropertyValue(Constant.KEY);
                        Util.imsPrivateKey = databaseHelper.getPropertyValue(Constant.PRIVATE_KEY);
                        Util.imsPublicKey = databaseHelper.getPropertyValue(Constant.PUBLIC_KEY);
                        Util.imsBackupKey = databaseHelper.getPropertyValue(Constant.BACKUP_KEY);
                        String propertyStr = databaseHelper.getPropertyValue(Constant.USE_SECURE_CONNECTION);

                        // With no stored setting the connection mode is set from the string
                        // "false".
                        if (propertyStr != null) {
                            ConnectionUtil.setConnectionMode(propertyStr);
                        } else {
                            ConnectionUtil.setConnectionMode("false");
                        }

                        Util.myPhoneNo = mobileNo;
                        Util.myCountryCode = countryCode;

                        // Set the host url
                        String hostName = databaseHelper.getPropertyValue(Constant.HOST_NAME);
                        // On the first run the default ConnectionUtil.HOST is stored as a
                        // property, so later runs read the same host from the database.
                        if (hostName == null) {
                            PropertyConfig propertyConfig = new PropertyConfig();
                            propertyConfig.setKey(Constant.HOST_NAME);
                            propertyConfig.setValue(ConnectionUtil.HOST);
                            databaseHelper.createPropertyConfig(propertyConfig);
                            hostName = ConnectionUtil.HOST;
                        }
                        ConnectionUtil.hostUrl = hostName+"/";
                        // The base URL is the connection mode prefix, then the host, then a slash;
                        // for host "h" hostUrl becomes "h/" and hostURL becomes connectionMode +
                        // "h/".
                        ConnectionUtil.hostURL = ConnectionUtil.connectionMode + ConnectionUtil.hostUrl;
                    }

                    try {
                        // The exchange is skipped while the password is null or "123", so a device
                        // without stored credentials only loads settings on this path.
                        if (ConnectionUtil.isConnected(this) && !(Util.imsPassword == null || Util.imsPassword.equals("123"))) {
                            ContactUtil.syncContacts(SyncService.this, databaseHelper);
                            pushResponseStr = MessagingUtil.sendReceiveInfo(SyncService.this, databaseHelper);
                            // Broadcasts and notifications follow only a reply that is non-blank,
                            // is not the "Unable to connect" text and contains at least one of the
                            // received, delivered or update-available markers.
                            if (pushResponseStr != null && !"".equals(pushResponseStr.trim()) && !"Unable to connect".equals(pushResponseStr) && (pushResponseStr.indexOf(Constant.MESSAGE_RECEIVED) != -1 || pushResponseStr.indexOf(Constant.MESSAGE_DELIVERED) != -1 ||  pushResponseStr.indexOf(Constant.UPDATE_AVAILABLE) != -1)) {
                                if (Util.DEBUG) Log.v("pushResponseStr SENT", pushResponseStr);
                                // Setting the package limits delivery to this app; the same intent
                                // is then sent twice, once per action, so both the home tab and
                                // the message screen receivers get the reply.
                                broadcastIntent.setAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                broadcastIntent.setPackage(getPackageName());
                                broadcastIntent.putExtra(PUSH_RESPONSE_STRING, pushResponseStr);
                                broadcastIntent.putExtra(PULL_RESPONSE_STRING, pushResponseStr);
                                sendBroadcast(broadcastIntent);

                                broadcastIntent.setAction("com.arloai.assistant.MessageActivity.PROCESS_RESPONSE");
                                sendBroadcast(broadcastIntent);
                                displayNotifications();
                            }
                        }
                    } catch (Exception e) {
                        // Sync failures are swallowed here, so the request still reaches the
                        // cancel at its end.
                        if (Util.DEBUG) e.printStackTrace();
                    }
                } else if ("PULL_PERSONAL_DATA".equals(requestString)){
                    // This job syncs and pulls contacts without the credential check that the auto
                    // sync path makes.
                    ContactUtil.syncContacts(SyncService.this, databaseHelper);
                    pushResponseStr = ContactUtil.pullMyContacts(getApplicationContext(), databaseHelper);
                }

            }
        } catch (Exception e) {

        }
        // Runs after every request, whether it succeeded, failed or did nothing, clearing
        // foreground notification 222.
        cancelNotification();
    }

    /**
     * Rebuilds all of the app's notifications from the database: earlier ones are cancelled,
     * unread conversations are summarised into four buckets, and each bucket is posted through
     * displayNotification under the show-notification and user-activity checks.
     */
    protected void displayNotifications() {
        NotificationManager notificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
        List<MessageDetails> messageCallLogList = databaseHelper.getAllGroupedCallDetails();
        int imsCount = 0;
        int newsCount = 0;
        int alertCount = 0;
        int birthdayCount = 0;
        ArrayList<String> imsMessageArray = new ArrayList<String>();
        ArrayList<String> newsMessageArray = new ArrayList<String>();
        ArrayList<String> birthdayMessageArray = new ArrayList<String>();
        ArrayList<String> alertMessageArray = new ArrayList<String>();
        ArrayList<Bitmap> iconList = new ArrayList<Bitmap>();
        String message;
        // Muted conversations ("Y") and those whose unread count comes back as 0 are skipped
        // entirely and produce no line or icon.
        for (MessageDetails item : messageCallLogList) {
            if (!"Y".equals(item.getIsMute())) {
                item.setUnread(databaseHelper.getGetUnreadMessageCount(item.getNo()));
                Util.checkHeader(item);
                if (item.getUnread() != 0) {
                    // Media messages, recognised by their hash prefix, are replaced by the caller
                    // name, " # ", an emoji and a type word; with no caller name the line is just
                    // the number.
                    message = Util.removeHTML(item.getMessage());
                    if (item.getMessage().startsWith(Constant.IMAGE_HASH)) {
                        message = new String((item.getCallerName() == null ? item.getNo() : item.getCallerName() + " # " + Util.getEmijoByUnicode(0x1F4F7) + " Image"));
                    } else if (item.getMessage().startsWith(Constant.VIDEO_HASH)) {
                        message = new String((item.getCallerName() == null ? item.getNo() : item.getCallerName() + " # " + Util.getEmijoByUnicode(0x1F4F9) + " Video"));
                    } else if (item.getMessage().startsWith(Constant.AUDIO_HASH)) {
                        message = new String((item.getCallerName() == null ? item.getNo() : item.getCallerName() + " # " + Util.getEmijoByUnicode(0x1F3A7) + " Audio"));
                    } else if (item.getMessage().startsWith(Constant.DOC_HASH)) {
                        message = new String((item.getCallerName() == null ? item.getNo() : item.getCallerName() + " # " + Util.getEmijoByUnicode(0x1F4DD) + " Doc"));
                    } else if (item.getMessageType().equals("G")) {
                        if (message.length() > Constant.SHORT_MESSAGE_LENGTH) {
                            message = message.substring(0, Constant.SHORT_MESSAGE_LENGTH) + "...";
                        }
                    } else {
                        message = (item.getCallerName() == null ? (item.getNo() + " # " + (message.length() > Constant.SHORT_MESSAGE_LENGTH ? (message.substring(0, Constant.SHORT_MESSAGE_LENGTH) + "...") : message))
                                : (item.getCallerName() + " : " + (message.length() > Constant.SHORT_MESSAGE_LENGTH ? (message.substring(0, Constant.SHORT_MESSAGE_LENGTH) + "...") : message).replace("\n", " ").replace("\r", " ")));
                    }
                    // Each line goes to one bucket by conversation number, and unread counts add
                    // up per bucket; two news rows with 3 and 2 unread give newsCount 5.
                    if ("#NEWS".equals(item.getNo())) {
                        newsMessageArray.add(message);
                        newsCount += item.getUnread();
                    } else if ("#BIRTHDAY".equals(item.getNo())) {
                        birthdayMessageArray.add(message);
                        birthdayCount += item.getUnread();
                    } else if ("#ALERT".equals(item.getNo())) {
                        alertMessageArray.add(message);
                        alertCount += item.getUnread();
                    } else {
                        imsMessageArray.add(message);
                        imsCount += item.getUnread();
                    }
                    // A stored picture string is decoded as URL-safe Base64 into a bitmap only
                    // when no image is cached yet; a decoding failure leaves the image null.
                    if (item.getCallerPic() != null && item.getCallerImage() == null) {
                        try {
                            byte [] encodeByte= Base64.decode(item.getCallerPic().getBytes(), Base64.URL_SAFE);
                            if (encodeByte != null) {
                                item.setCallerImage(BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length));
                            }
                        } catch (Exception e) {

                        }
                    }
                    // System numbers always get a fixed drawable, replacing any decoded picture; a
                    // contact still without an image gets a drawable chosen by an index from the
                    // caller name, from the group table when the caller type is IMS_GROUP.
                    if ("#IMS".equals(item.getNo()) || "#IMS_SYSTEM".equals(item.getNo())) {
                        item.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.imsn64));
                    } else if ("#INFO".equals(item.getNo())) {
                        item.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.info));
                    } else if ("#NEWS".equals(item.getNo())) {
                        item.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.news));
                    } else if ("#ALERT".equals(item.getNo())) {
                        item.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.alert));
                    } else if ("#BIRTHDAY".equals(item.getNo())) {
                        item.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.birthday1));
                    } else if (item.getCallerImage() == null) {
                        item.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), Constant.IMS_GROUP.equals(item.getCallerType()) ? Util.getGroupId()[Util.getIndex(item.getCallerName())] : Util.getId()[Util.getIndex(item.getCallerName())]));
                    }
                    // iconList gets one entry for every IMS item, so the loop below reads it by the
                    // same index as imsMessageArray.
                    if (!"#NEWS".equals(item.getNo()) && !"#BIRTHDAY".equals(item.getNo()) && !"#ALERT".equals(item.getNo())) {
                        iconList.add(item.getCallerImage());
                    }
                }
            }
        }

        // The value "false" in this property turns off the IMS, news, birthday and alert
        // notifications; the update notice below does not check it.
        String shownotif = databaseHelper.getPropertyValue(Constant.SHOW_NOTIFICATION);
        if (Util.DEBUG) Log.e("Util.IS_USER_ACTIVE", String.valueOf(Util.IS_USER_ACTIVE));

        // Do we have any new messages
        int iconArrIndex = 0;
        // Each IMS line becomes its own notification: the text before " : ", or else before " # ",
        // is the title and the text after it the only inbox line; "Ann : hi" gives title "Ann" and
        // line "hi", and a line with neither separator is used whole for both.
        for(String item: imsMessageArray) {
            ArrayList<String> inboxMessageArr  = new ArrayList<String>();
            String[] inboxMessageArrTemp = item.split(" : ");
            if (inboxMessageArrTemp.length > 1) {
                inboxMessageArr.add(inboxMessageArrTemp[1]);
            } else {
                inboxMessageArrTemp = item.split(" # ");
                if (inboxMessageArrTemp.length > 1) {
                    inboxMessageArr.add(inboxMessageArrTemp[1]);
                } else {
                    inboxMessageArr.add(item);
                }
            }

            if (imsCount != 0 && !("false".equals(shownotif)) && !Util.IS_USER_ACTIVE) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // The id passed is the current time in milliseconds, not a per-conversation
                    // value; displayNotification narrows it to int.
                    displayNotification(R.drawable.message1, iconList.get(iconArrIndex), "IMS ", inboxMessageArrTemp[0], new Date().getTime(), inboxMessageArr);
                } else {
                    displayNotification(R.drawable.message1, iconList.get(iconArrIndex), "IMS ", inboxMessageArrTemp[0], new Date().getTime(), inboxMessageArr);
                }
            }
            iconArrIndex++;
        }

        // Display New Update Available
        if (pushResponseStr.indexOf(Constant.UPDATE_AVAILABLE) != -1){
            // The update notice uses fixed id 101 and no message list, and is posted whatever the
            // user activity or the show-notification setting.
            displayNotification(R.drawable.message1, BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.imsn64), "IMS Update",
            "New update is available.",101, null);
        }

        // The news, birthday and alert summaries use fixed ids 204–206, posted once per sync.
        if (newsCount != 0 && !("false".equals(shownotif)) && !Util.IS_USER_ACTIVE)
            displayNotification(R.drawable.news1, BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.news), "News ", newsCount + " new news received",204, newsMessageArray);
        if (birthdayCount != 0 && !("false".equals(shownotif)) && !Util.IS_USER_ACTIVE)
            displayNotification(R.drawable.birthday2, BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.birthday1), "Birthday ", birthdayCount + " new birthday alert",205, birthdayMessageArray);
        if (alertCount != 0 && !("false".equals(shownotif)) && !Util.IS_USER_ACTIVE)
            displayNotification(R.drawable.alert1, BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.alert), "Alert ", alertCount + " new alert received",206, alertMessageArray);
    }

    /**
     * Posts one notification under the given id. On API 26+ it also registers the high-importance
     * "com.bralatix.app" channel each time, which the builder also names.
     */
    protected void displayNotification(int icon, Bitmap largeIcon, String category, String title, long notifId, ArrayList<String>messageArray) {
        if (Util.DEBUG) Log.e("displayNotification", "displayNotification");
        Intent intent = null;
        NotificationCompat.Builder mBuilder = null;
        // The channel id named here must match the channel created further down on API 26+, or the
        // notification has no channel to post to.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mBuilder = new NotificationCompat.Builder(this, "com.bralatix.app").setSmallIcon(icon);
        } else {
            mBuilder = new NotificationCompat.Builder(this).setSmallIcon(icon);
        }

        // Tapping opens WelcomeActivity; below KitKat no intent is built and no content action is
        // set.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
            intent = new Intent(this, WelcomeActivity.class);
        }

        NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
        inboxStyle.setBigContentTitle(title);
        String lastMessage= "";
        // Every message becomes an inbox line, and lastMessage ends as the final one, used as the
        // collapsed text on API 26+.
        if (messageArray != null) {
            for (int i = 0; i < messageArray.size(); i++) {
                inboxStyle.addLine(String.valueOf(messageArray.get(i)));
                lastMessage = String.valueOf(messageArray.get(i));
            }
        }

        // Before API 26 there are no channels, so auto-cancel, priority and category go on the
        // builder; from API 26 the channel's importance applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                mBuilder.setAutoCancel(true);
                mBuilder.setPriority(NotificationCompat.PRIORITY_MAX);

            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mBuilder.setCategory(NotificationCompat.CATEGORY_MESSAGE);
            }
        }

        PendingIntent resultPendingIntent =null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // The stack builder object will contain an artificial back stack for the
            // started Activity.
            // This ensures that navigating backward from the Activity leads out of
            // your app to the Home screen.
            TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
            // Adds the back stack for the Intent (but not the Intent itself)
            stackBuilder.addParentStack(HomeTabActivity.class);
            // Adds the Intent that starts the Activity to the top of the stack
            stackBuilder.addNextIntent(intent);
            // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
            // PendingIntent, whose extras are replaced by the latest call.
            resultPendingIntent = stackBuilder.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
            mBuilder.setContentIntent(resultPendingIntent);
        }

        NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                    .setLegacyStreamType(AudioManager.STREAM_NOTIFICATION)
                    .build();

            // Creating a channel whose id already exists does not reset its importance or sound,
            // so the settings below only take effect the first time.
            NotificationChannel notificationChannel = new NotificationChannel("com.bralatix.app", "IMS messages", NotificationManager.IMPORTANCE_HIGH);

            // Configure the notification channel.
            notificationChannel.setLightColor(Color.WHITE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(true);
            notificationChannel.enableLights(true);
            notificationChannel.enableVibration(true);
            notificationChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attrs);
            mNotificationManager.createNotificationChannel(notificationChannel);

            android.graphics.Color.parseColor("#FC3F7F");
            mBuilder.setContentTitle(title);
            mBuilder.setStyle(inboxStyle);
            if (lastMessage == null || "".equals(lastMessage)) {
                lastMessage = "test";
            }
            // The long id is cast to int here, so a millisecond timestamp keeps only its low 32
            // bits.
            mNotificationManager.notify((int) notifId, mBuilder.setOngoing(false)
                    .setLargeIcon(Util.getCroppedBitmap(largeIcon))
                    .setContentText(lastMessage)
                    .setContentTitle(title)
                    .setPriority(4)
                    .setAutoCancel(true)
                    .setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setCategory(Notification.CATEGORY_MESSAGE).build());

        } else {
            // Below API 26 the category becomes the title, while the title becomes the text and is
            // also added as the last inbox line.
            mBuilder.setContentTitle(category);
            mBuilder.setContentText(title);
            inboxStyle.addLine(title);
            mBuilder.setStyle(inboxStyle);

            mNotificationManager.notify((int) notifId,
                    mBuilder.build());
        }
    }

    /**
     * Posts the foreground notification on a channel with IMPORTANCE_NONE and secret lock-screen
     * visibility, then starts foreground under id 222; if the user has become active since
     * onCreate's check, nothing is posted and the service is not made foreground.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(){
        if (!Util.IS_USER_ACTIVE) {
            NotificationChannel notificationChannel = new NotificationChannel("com.bralatix.app.check", "Checking new messages", NotificationManager.IMPORTANCE_NONE);
            notificationChannel.setLightColor(Color.BLUE);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(notificationChannel);
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "com.bralatix.app.check");
            Notification notification = notificationBuilder.setOngoing(true)
                    .setSmallIcon(R.drawable.message1)
                    .setContentTitle("Checking new messages")
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(this, 0, new Intent(), 0))
                    .build();
            startForeground(222, notification);
        }
    }

    /**
     * Cancels id 222 only while the user is not active, the same condition under which onCreate
     * put it up.
     */
    public void cancelNotification() {
        if (!Util.IS_USER_ACTIVE) {
            NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            nMgr.cancel(222);
        }
    }
}
