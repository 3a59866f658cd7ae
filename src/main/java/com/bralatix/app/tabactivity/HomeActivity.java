/*
 * Hosts the main conversation list: it loads one summary row per conversation from the local
 * database into helplineList, shows the rows through MessageAdapter, and rewrites each row's text
 * and avatar for display the first time the row is bound. A long press selects a row, stores it in
 * the static messageDetails and swaps the main button panel for pin, mute and delete buttons that
 * change that conversation's caller record or messages and then call refreshContent. onCreate also
 * starts the sync service and registers HomeSyncRequestReceiver, so sync broadcasts trigger list
 * refreshes, a sent-message sound or the incoming call screen. It also checks version expiry and
 * update flags and sends a changed Firebase token in the background, while the lifecycle methods
 * keep Util.IS_USER_ACTIVE in step with whether this screen, or a thread opened from it, is in
 * front.
 */
package com.bralatix.app.tabactivity;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.bralatix.app.R;
import com.bralatix.app.adapter.HomeOrderAdapter;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.ContactDetails;
import com.bralatix.app.bean.DashboardItems;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.bean.OrderItem;
import com.bralatix.app.bean.PropertyConfig;
import com.bralatix.app.call.CallActivity;
import com.bralatix.app.contacts.FindFriendActivity;
import com.bralatix.app.contacts.InviteFriendActivity;
import com.bralatix.app.contacts.SelectContactActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.receiver.SyncRequestReceiver;
import com.bralatix.app.setting.SettingsActivity;
import com.bralatix.app.util.ConnectionUtil;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.Util;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Selection state is spread over lastSelectedPos, isSelectedMode and the static messageDetails,
 * and every path that leaves selection mode goes through deSelectMessage or setSelectMode(false)
 * so the three stay consistent.
 */
public class HomeActivity extends AppCompatActivity implements View.OnClickListener {
    int viewId = 0;
    MessageAdapter adapter;
    LinearLayout mainButtonPanel;
    LinearLayout optionButtonPanel;
    ImageButton deleteButton;
    ImageButton volumeButton;
    ImageButton pinButton;

    private SubMenu searchMenu = null, callMenu = null, videoCallMenu = null, newMesasgeMenu = null, newContactMenu = null,
            newGroupMenu = null, deleteMenu = null, muteMenu = null, unMuteMenu = null, pinMenu = null, unPinMenu = null;
    Handler timerHandler = new Handler();
    Runnable timerRunnable = null;

    /**
     * Absolute list position of the highlighted row, or -1 when no row is selected;
     * deSelectMessage and selectMessage turn it into a child index to clear the highlight.
     */
    private int lastSelectedPos = -1;
    /**
     * Backing list shared with MessageAdapter, so it must be changed in place (clear and addAll)
     * rather than replaced, or the adapter would keep showing the old list.
     */
    ArrayList<MessageDetails> helplineList = new ArrayList<MessageDetails>();
    ArrayList<String> actionsArrayList;
    /**
     * Read once in onCreate; isExpire deletes expired messages only when this holds the string
     * "true", so changing the setting takes effect after the activity is recreated.
     */
    String autoDeleteNotificatonValue = null;
    /**
     * Captured when the activity is constructed and never updated, so every expiry check in this
     * instance compares against that fixed moment rather than the current time.
     */
    Date dt = new Date();
    List<DashboardItems> dashboardItems;
    DatabaseHelper databaseHelper;
    MediaPlayer mediaPlayer;
    /**
     * Kept in a field so onDestroy can unregister the same instance that onCreate registered.
     */
    private HomeSyncRequestReceiver receiver;

    /**
     * Order matters here: the database helper must exist before the receiver, connection mode and
     * property reads use it, and the adapter must be attached before refreshContent notifies it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_homenew);
        String value = null;
        databaseHelper = new DatabaseHelper(getApplicationContext());
        dashboardItems = new ArrayList<DashboardItems>();

        // The filter matches only the PROCESS_RESPONSE action with the default category, so
        // senders must use that action for HomeSyncRequestReceiver to be called.
        IntentFilter intentFilter = new IntentFilter(
                HomeSyncRequestReceiver.PROCESS_RESPONSE);
        intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new HomeSyncRequestReceiver();
        // Registered on the application context and not exported, so only broadcasts from this app
        // or the system reach it; onDestroy unregisters through the same application context,
        // which it must do because unregistering through a different context would fail.
        ContextCompat.registerReceiver(getApplicationContext(), receiver, intentFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        // Starts background syncing through the receiver's helper; the results come back as the
        // broadcasts handled by HomeSyncRequestReceiver.
        SyncRequestReceiver syncRequestReceiver = new SyncRequestReceiver();
        syncRequestReceiver.startService(getApplicationContext());
        // A missing property falls back to "false", so ConnectionUtil always receives a non-null
        // mode string.
        value = databaseHelper.getPropertyValue(Constant.USE_SECURE_CONNECTION);
        if (value != null) {
            ConnectionUtil.setConnectionMode(value);
        } else {
            ConnectionUtil.setConnectionMode("false");
        }
        // The two panels are shown alternately: setSelectMode hides one and shows the other, so
        // both must be found before any selection can happen.
        mainButtonPanel = (LinearLayout) findViewById(R.id.mainButtonPanel);
        optionButtonPanel = (LinearLayout) findViewById(R.id.optionButtonPanel);

        ImageButton settingButton = (ImageButton) findViewById(R.id.settingButton);
        settingButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent oIntent = new Intent(getApplicationContext(),
                            SettingsActivity.class);
                    // CLEAR_TOP reuses an existing settings screen in the task instead of stacking
                    // a second copy; the same flag is used for the other screens opened below.
                    oIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(oIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        ImageButton newGroupButton = (ImageButton) findViewById(R.id.newgroupButton);
        newGroupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Util.addGroup may return null, in which case nothing is started; any
                    // exception is only printed so a failed tap leaves the home screen usable.
                    Intent intent = Util.addGroup(HomeActivity.this, null,
                            HomeActivity.this.getApplicationContext());
                    if (intent != null) {
                        startActivity(intent);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        ImageButton newMessage = (ImageButton) findViewById(R.id.newMessage);
        newMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent oIntent = new Intent(getApplicationContext(),
                            SelectContactActivity.class);
                    oIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(oIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        ImageButton friends = (ImageButton) findViewById(R.id.friendsButton);
        friends.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent oIntent = new Intent(getApplicationContext(),
                            FindFriendActivity.class);
                    oIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(oIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        ImageButton inviteFriendsButton = (ImageButton) findViewById(R.id.inviteFriend);
        inviteFriendsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Intent oIntent = new Intent(getApplicationContext(),
                            InviteFriendActivity.class);
                    oIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(oIntent);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });


        ImageButton newContact = (ImageButton) findViewById(R.id.newContact);
        newContact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The empty string is passed as the third argument, so the new caller form
                    // opens without a preset value; a null intent starts nothing.
                    Intent intent = Util.addNewCaller(
                            getApplicationContext(),
                            getApplicationContext(), "");
                    if (intent != null) {
                        startActivity(intent);
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Acts on the conversation stored in the static messageDetails by the last long press; the
        // button is only visible in selection mode, which is entered after that field is set.
        pinButton = (ImageButton) findViewById(R.id.pinMessage);
        pinButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The current pin flag decides the direction: anything other than "Y"
                    // (including null) offers pinning, and "Y" offers unpinning.
                    if (!"Y".equals(messageDetails.getIsPinned())) {
                        new IMSDialog().showDialog(
                                getApplicationContext(),
                                HomeActivity.this, R.drawable.pinw,
                                "Are you sure to pin messages?",
                                new IMSCallBack.onOkPressListner() {
                                    @Override
                                    public void onOkPress() {
                                        // The flag is stored on the caller record found by the
                                        // conversation number, not on the message; if no caller
                                        // matches, the dialog closes with no change and no
                                        // refresh.
                                        CallerDetails callerDetails = databaseHelper.getCallerByPhoneNo(messageDetails.getNo());
                                        if (callerDetails != null) {
                                            callerDetails.setIsPinned("Y");
                                           databaseHelper.updatedCaller(callerDetails);
                                           // refreshContent reloads the list so the pin icon
                                           // updates, and also leaves selection mode through
                                           // deSelectMessage.
                                           refreshContent();
                                            System.out.println(" callerDetails " + callerDetails);
                                        }
                                    }

                                    @Override
                                    public void onOkPress(boolean isHistoryDelete) {

                                    }
                                });
                    } else if ("Y".equals(messageDetails.getIsPinned())) {
                        new IMSDialog().showDialog(
                                getApplicationContext(),
                                HomeActivity.this, R.drawable.pinoffw,
                                "Are you sure to Un Pin messages?",
                                new IMSCallBack.onOkPressListner() {
                                    @Override
                                    public void onOkPress() {
                                        // Mirror of the pin path: writes "N" to the caller record
                                        // and reloads, leaving the conversation unpinned.
                                        CallerDetails callerDetails = databaseHelper.getCallerByPhoneNo(messageDetails.getNo());
                                        if (callerDetails != null) {
                                            callerDetails.setIsPinned("N");
                                            databaseHelper.updatedCaller(callerDetails);
                                           refreshContent();
                                        }
                                    }

                                    @Override
                                    public void onOkPress(boolean isHistoryDelete) {

                                    }
                                });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        });

        // Works like the pin button but on the mute flag: "Y" means muted, and any other value
        // (including null) is treated as not muted.
        volumeButton = (ImageButton) findViewById(R.id.muteButton);
        volumeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    if (!"Y".equals(messageDetails.getIsMute())) {
                        new IMSDialog()
                                .showDialog(
                                        getApplicationContext(),
                                        HomeActivity.this,
                                        R.drawable.volumeoffw,
                                        "Are you sure to Mute notification?",
                                        new IMSCallBack.onOkPressListner() {

                                            @Override
                                            public void onOkPress() {
                                                // As with pinning, the mute flag lives on the caller
                                                // record matched by phone number; without a match
                                                // nothing is saved.
                                                CallerDetails callerDetails = databaseHelper
                                                        .getCallerByPhoneNo(messageDetails
                                                                .getNo());
                                                if (callerDetails != null) {
                                                    callerDetails
                                                            .setIsMute("Y");
                                                    databaseHelper
                                                            .updatedCaller(callerDetails);
                                                    refreshContent();
                                                }

                                            }

                                            @Override
                                            public void onOkPress(
                                                    boolean isHistoryDelete) {

                                            }
                                        });
                    } else if ("Y".equals(messageDetails
                            .getIsMute())) {

                        new IMSDialog()
                                .showDialog(
                                        getApplicationContext(),
                                        HomeActivity.this,
                                        R.drawable.volumew,
                                        "Are you sure to Un mute notification?",
                                        new IMSCallBack.onOkPressListner() {

                                            @Override
                                            public void onOkPress() {
                                                CallerDetails callerDetails = databaseHelper
                                                        .getCallerByPhoneNo(messageDetails
                                                                .getNo());
                                                if (callerDetails != null) {
                                                    callerDetails
                                                            .setIsMute("N");
                                                    databaseHelper
                                                            .updatedCaller(callerDetails);
                                                    refreshContent();
                                                }

                                            }

                                            @Override
                                            public void onOkPress(
                                                    boolean isHistoryDelete) {

                                            }
                                        });
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        // Deletes a whole conversation; setSelectMode hides this button for group and service
        // numbers, so it is only reachable for ordinary conversations.
        deleteButton = (ImageButton) findViewById(R.id.deleteMessage);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Guards against a tap before any row was long-pressed, when the static
                    // messageDetails is still null.
                    if (messageDetails != null) {
                        new IMSDialog()
                                .showDialog(
                                        getApplicationContext(),
                                        HomeActivity.this,
                                        R.drawable.delete,
                                        "Are you sure you want to remove all messages in this chat?",
                                        new IMSCallBack.onOkPressListner() {
                                            // The no-argument callback is left empty because this
                                            // dialog reports through the boolean variant, which
                                            // says whether stored media should be removed too.
                                            @Override
                                            public void onOkPress() {

                                            }

                                            @Override
                                            public void onOkPress(
                                                    boolean isHistoryDelete) {
                                                // When true, media files referenced by the
                                                // conversation's messages are deleted from storage
                                                // before the rows are removed; when false only the
                                                // database rows go.
                                                if (isHistoryDelete) {
                                                    // Loads every message of the selected number so each
                                                    // one's stored file path can be inspected.
                                                    List<MessageDetails> messageDetailsList = databaseHelper
                                                            .getMessageDetailsByNo(messageDetails
                                                                    .getNo());
                                                    for (MessageDetails details : messageDetailsList) {
                                                        // Util.checkHeader runs before the prefix test, so
                                                        // the message text checked below is the value after
                                                        // that call.
                                                        Util.checkHeader(details);
                                                        // Only media messages are considered; they use a
                                                        // prefix followed by "#" and, as the next lines
                                                        // assume, a file path as the second "#"-separated
                                                        // field.
                                                        if (details
                                                                .getMessage()
                                                                .startsWith(
                                                                        Constant.IMAGE_HASH)
                                                                || details
                                                                .getMessage()
                                                                .startsWith(
                                                                        "VIDEO#")
                                                                || details
                                                                .getMessage()
                                                                .startsWith(
                                                                        "AUDIO#")
                                                                || details
                                                                .getMessage()
                                                                .startsWith(
                                                                        "DOC#")) {
                                                            try {
                                                                // Needs at least two "#"-separated fields; for
                                                                // "VIDEO#/path/x.mp4" split gives ["VIDEO",
                                                                // "/path/x.mp4"] and index 1 is the path.
                                                                if (details
                                                                        .getMessage()
                                                                        .split(
                                                                                "#").length > 1) {
                                                                    // A file is deleted only if its path contains the
                                                                    // folder name tested here, so files stored elsewhere
                                                                    // are left on disk.
                                                                    if (details
                                                                            .getMessage()
                                                                            .split(
                                                                                    "#")[1]
                                                                            .indexOf(
                                                                                    "IMS Images") != -1) {
                                                                        // The existence check avoids calling delete on a
                                                                        // missing file; any exception from the path handling
                                                                        // is swallowed so one bad message does not stop the
                                                                        // loop.
                                                                        if (new File(
                                                                                details
                                                                                        .getMessage()
                                                                                        .split(
                                                                                                "#")[1])
                                                                                .exists()) {
                                                                            new File(
                                                                                    details
                                                                                            .getMessage()
                                                                                            .split(
                                                                                                    "#")[1])
                                                                                    .delete();
                                                                        }
                                                                    }
                                                                }
                                                            } catch (Exception ex) {

                                                            }
                                                        }
                                                        // Removes the database rows for the whole number; it
                                                        // runs inside the loop, once per message, after that
                                                        // message's file has been handled.
                                                        databaseHelper
                                                                .removeMessageByNo(messageDetails
                                                                        .getNo());
                                                    }
                                                    // The toast and refresh come after the loop, so the
                                                    // list is reloaded only once all files and rows have
                                                    // been processed.
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            "All messages and media has been removed.",
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                    refreshContent();
                                                } else {

                                                    // History-only delete: the rows are removed in one
                                                    // call and media files on disk are kept.
                                                    databaseHelper
                                                            .removeMessageByNo(messageDetails
                                                                    .getNo());
                                                    Toast.makeText(
                                                            getApplicationContext(),
                                                            "All messages has been removed.",
                                                            Toast.LENGTH_LONG)
                                                            .show();
                                                    refreshContent();
                                                }

                                            }
                                        }, true);
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });

        mListView = (ListView) findViewById(R.id.listview);
        try {

            // Returning false means this listener consumes nothing, so the list's own scrolling
            // and click handling still receive every touch.
            mListView.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
            // A long press is the only way into selection mode; it stores the row in the static
            // messageDetails before selectMessage, which the button handlers above rely on.
            mListView
                    .setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                        @Override
                        public boolean onItemLongClick(
                                AdapterView<?> parent, View view,
                                int position, long id) {
                            boolean value = true;
                            try {
                                messageDetails = (MessageDetails) mListView
                                        .getItemAtPosition(position);
                                System.out.println("Mute "
                                        + messageDetails.getIsMute());
                                // selectMessage always returns true, which marks the long press as
                                // handled so the ordinary click listener is not also fired.
                                value = selectMessage(position,
                                        messageDetails);
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // A failure is shown to the user as its exception message, and
                                // value stays true so the press still counts as handled.
                                Toast.makeText(
                                        getApplicationContext(),
                                        ex.getMessage(),
                                        Toast.LENGTH_LONG).show();
                            }
                            return value;
                        }

                    });
            mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                    // Every tap updates the static selection, even in selection mode, so the pin,
                    // mute and delete buttons act on the row tapped last.
                    messageDetails = (MessageDetails) mListView.getItemAtPosition(position);

                    // In selection mode a tap highlights the tapped row instead of opening it.
                    if (isSelectedMode) {
                        // index of the row among the currently visible children
                        int childPosition = position - (mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount());
                        // Only rows whose display type is 0 or 1 can be highlighted; other types
                        // update messageDetails but get no highlight and leave lastSelectedPos
                        // unchanged.
                        if (messageDetails.getDisplayType() == 1
                                || messageDetails.getDisplayType() == 0) {
                            // getChildAt only covers rows currently on screen, so an off-screen
                            // index returns null and is skipped.
                            if (mListView.getChildAt(childPosition) != null) {
                                mListView.getChildAt(childPosition).setBackgroundColor(
                                        Util.getColorWithAlpha(Color.LTGRAY, 0.5f));
                                lastSelectedPos = position;
                            }

                        }
                    } else {
                        // Leaving selection first resets the panels; HOME_DONT_CHANGE is set so
                        // the pause and stop that follow opening the thread do not mark the user
                        // inactive.
                        deSelectMessage();
                        Util.HOME_DONT_CHANGE = true;
                        Intent oIntent = Util.viewMessages(
                                getApplicationContext(),
                                messageDetails, HomeActivity.this);
                        if (oIntent != null) {
                            startActivity(oIntent);
                        }

                        // Opening a conversation clears all of this app's notifications, provided
                        // the notification manager field has been set.
                        if (mNotificationManager != null) {
                            mNotificationManager.cancelAll();
                        }
                    }
                }
            });

            // The adapter wraps helplineList directly, which is why refreshContent only needs to
            // refill that list and notify.
            adapter = new MessageAdapter(getApplicationContext(),
                    helplineList);
            mListView.setAdapter(adapter);
            autoDeleteNotificatonValue = databaseHelper
                    .getPropertyValue(Constant.AUTO_DELETE_NOTIFICATION);
            // Loads the rows, runs the expiry pass and resets selection before the rest of
            // start-up runs.
            refreshContent();
            adapter.notifyDataSetChanged();

            // Labels for ListActionAdapter rows; the adapter reads this list by position, so it
            // must be filled before that adapter is used.
            actionsArrayList = new ArrayList<String>();
            actionsArrayList.add("Delete all messages");
            actionsArrayList.add("Copy number");
            // The user's own number is cached in Util before any row is bound, since the adapter
            // compares senders against Util.getIMSNo(); debug mode switches on only when that
            // number equals Util.DEBUG_NO.
            Util.setIMSNo(databaseHelper
                    .getPropertyValue(Constant.IMS_NO_KEY));
            if (Util.DEBUG_NO.equals(Util.getIMSNo())) {
                Util.DEBUG = true;
            }
            String status = databaseHelper
                    .getPropertyValue(Constant.IS_UPDATE_AVAILABLE);
            // On first run the update flag is created with Constant.NO so later reads of it never
            // see null.
            if (status == null) {
                PropertyConfig propertyConfig = new PropertyConfig();
                propertyConfig.setKey(Constant.IS_UPDATE_AVAILABLE);
                propertyConfig.setValue(Constant.NO);
                databaseHelper.createPropertyConfig(propertyConfig);
            }
            // Dates are compared as fixed-width year-month-day strings, whose alphabetical order
            // matches calendar order, so compareTo below is a date comparison as long as the
            // stored value uses the same format.
            String date = new SimpleDateFormat("yyyy-MM-dd")
                    .format(new Date());
            String expireDate = databaseHelper
                    .getPropertyValue(Constant.EXPIRE_DATE);
            // The stored expiry date must be present: a null value throws here, and the catch at
            // the end of onCreate then skips every later step, including the country code and
            // token update.
            if (expireDate.compareTo(date) < 0) {
                new IMSDialog()
                        .showDialog(
                                getApplicationContext(),
                                HomeActivity.this,
                                R.drawable.upload,
                                "This version of IMS Messenger became out of date on "
                                        + expireDate
                                        + ". Please click on 'Ok' below to get the latest version from the Google Play Store",
                                new IMSCallBack.onOkPressListner() {

                                    // Accepting clears the update flag and opens the store page in
                                    // a browser or store app through ACTION_VIEW.
                                    @Override
                                    public void onOkPress() {
                                        databaseHelper
                                                .updatedPropertyValue(
                                                        Constant.IS_UPDATE_AVAILABLE,
                                                        Constant.NO);
                                        Intent goToMarket = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://chatapp.example/app"));
                                        startActivity(goToMarket);
                                    }

                                    @Override
                                    public void onOkPress(boolean isHistoryDelete) {

                                    }

                                    // Declining closes the app instead of continuing with an
                                    // out-of-date version: finishAffinity closes this activity and
                                    // those below it in the task on API 16 and later; older
                                    // systems finish and end the process.
                                    public void onCancelPress() {
                                        if (Build.VERSION.SDK_INT >= 16) {
                                            finishAffinity();
                                        } else {
                                            finish();
                                            System.exit(0);
                                        }
                                    }

                                });
            } else if (expireDate.compareTo(date) < 0) {
                new IMSDialog()
                        .showDialog(
                                getApplicationContext(),
                                HomeActivity.this,
                                R.drawable.upload,
                                "This version of IMS Messenger became out of date on "
                                        + expireDate
                                        + ". Please click on 'Ok' below to get the latest version from the Google Play Store",
                                new IMSCallBack.onOkPressListner() {

                                    @Override
                                    public void onOkPress() {
                                        databaseHelper
                                                .updatedPropertyValue(
                                                        Constant.IS_UPDATE_AVAILABLE,
                                                        Constant.NO);
                                        Intent goToMarket = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://chatapp.example/app"));
                                        startActivity(goToMarket);
                                    }

                                    @Override
                                    public void onOkPress(boolean isHistoryDelete) {

                                    }

                                    public void onCancelPress() {
                                        if (Build.VERSION.SDK_INT >= 16) {
                                            finishAffinity();
                                        } else {
                                            finish();
                                            System.exit(0);
                                        }
                                    }
                                });
            } else if (Constant.YES.equals(status)) {
                // The optional update prompt is shown only when the version has not expired and
                // the stored flag equals Constant.YES; accepting resets the flag so the prompt is
                // not repeated on the next start.
                new IMSDialog()
                        .showDialog(
                                getApplicationContext(),
                                HomeActivity.this,
                                R.drawable.update,
                                "Update. New update is available do you want to update now?",
                                new IMSCallBack.onOkPressListner() {
                                    @Override
                                    public void onOkPress() {
                                        databaseHelper
                                                .updatedPropertyValue(
                                                        Constant.IS_UPDATE_AVAILABLE,
                                                        Constant.NO);
                                        Intent goToMarket = new Intent(
                                                Intent.ACTION_VIEW,
                                                Uri.parse("https://chatapp.example/app"));
                                        startActivity(goToMarket);
                                    }

                                    @Override
                                    public void onOkPress(boolean isHistoryDelete) {

                                    }
                                });
            }
            // A stored country code replaces Util.myCountryCode; if none is stored, the value
            // already held by Util is kept.
            String myCountryCode = databaseHelper
                    .getPropertyValue(Constant.COUNTRY_CODE_KEY);
            if (myCountryCode != null) {
                Util.myCountryCode = myCountryCode;
            }

            // A session is initialized only while Util.imsPassword still equals this literal.
            if (Util.imsPassword.equals("123")) {
                Util.initializeSession(databaseHelper);
            }

            // The token is requested only when a Firebase app has been initialized; otherwise
            // getInstance would have no app to use.
            if (!FirebaseApp.getApps(this.getApplicationContext())
                    .isEmpty()) {
                FirebaseInstanceId.getInstance().getInstanceId()
                        .addOnCompleteListener(
                                new OnCompleteListener<InstanceIdResult>() {
                                    @Override
                                    public void onComplete(
                                            Task<InstanceIdResult> task) {
                                        // A failed token request is ignored and retried on the
                                        // next onCreate.
                                        if (!task.isSuccessful()) {
                                            return;
                                        }
                                        String token = task.getResult()
                                                .getToken();
                                        // The server is updated only when the token differs from
                                        // the one cached in Util, so restarting with an unchanged
                                        // token sends nothing.
                                        if (Util.InstanceToken == null
                                                || !Util.InstanceToken
                                                .equals(token)) {
                                            // Util.InstanceToken and InstanceID are set before the
                                            // task starts, because doInBackground reads them from
                                            // Util rather than taking parameters.
                                            Util.InstanceToken = token;
                                            Util.InstanceID = FirebaseInstanceId
                                                    .getInstance().getId();
                                            new UpdateToken().execute();
                                        }
                                    }
                                });
            }
        } catch (Exception e) {
            // Any start-up failure leaves the activity open: in debug mode the error details are
            // shown, otherwise a generic message.
            e.printStackTrace();
            if (Util.DEBUG) {
                Toast.makeText(
                        HomeActivity.this.getApplicationContext(),
                        Util.getErrorStr(e), Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(
                        HomeActivity.this.getApplicationContext(),
                        "Error occur",
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Background task that sends the Firebase instance ID and token held in Util to the server
     * through Util.updateInstance; execute() takes no arguments.
     */
    public class UpdateToken extends AsyncTask<String, Integer, String> {


        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }

        @Override
        protected String doInBackground(String... params) {
            // Runs off the UI thread because it makes a network request; the returned string
            // reaches onPostExecute, which does nothing with it.
            return Util.updateInstance(
                    HomeActivity.this.getApplicationContext(),
                    Util.InstanceID, Util.InstanceToken);
        }
    }

    private float x1, x2;

    /**
     * mode true switches to the option panel only if the static messageDetails is set, and it
     * ignores the parameter of the same name; mode false always restores the main panel.
     */
    public void setSelectMode(MessageDetails messageDetails, boolean mode) {
        if (mode) {
            if (this.messageDetails != null) {
                mainButtonPanel.setVisibility(View.GONE);
                optionButtonPanel.setVisibility(View.VISIBLE);
                isSelectedMode = true;
                // Entering selection resets the double-back counter, so a back press here first
                // leaves selection rather than counting toward closing the app.
                backButtonCount = 0;
                // Group and service conversations hide the delete button; Java evaluates this as
                // (non-null and group) or service.
                if (this.messageDetails != null
                        && Util.isGroup(this.messageDetails.getNo())
                        || Util.isService(this.messageDetails.getNo())) {
                    deleteButton.setVisibility(View.GONE);
                } else {
                    deleteButton.setVisibility(View.VISIBLE);
                }
                // The mute and pin icons follow the selected conversation's current flags, so each
                // button's picture matches what its dialog will offer.
                if ("Y".equals(this.messageDetails.getIsMute())) {
                    volumeButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.volumeo));
                } else {
                    volumeButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.volumeoffo));
                }
                if ("Y".equals(this.messageDetails.getIsPinned())) {
                    pinButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.pinoffo));
                } else {
                    pinButton.setImageDrawable(getResources().getDrawable(
                            R.drawable.pino));
                }
            }
        } else {
            // Only the mode and panels change here; clearing the row highlight and lastSelectedPos
            // is left to deSelectMessage.
            isSelectedMode = false;
            mainButtonPanel.setVisibility(View.VISIBLE);
            optionButtonPanel.setVisibility(View.GONE);
        }
    }

    /**
     * Clears the highlight and selection state in one place; refreshContent calls it so a reload
     * never leaves a stale highlight.
     */
    public void deSelectMessage() {
        // Converts an absolute adapter position to a child index. With the first visible position
        // at 10 and no headers the offset is 10, so position 12 maps to child 2.
        int offset = mListView.getFirstVisiblePosition()
                - mListView.getHeaderViewsCount();
        if (lastSelectedPos != -1) {
            // A row that has scrolled off screen has no child view; its highlight is not cleared
            // here, but its recycled view is rebound by getView.
            if (mListView.getChildAt(lastSelectedPos - offset) != null) {
                mListView.getChildAt(lastSelectedPos - offset)
                        .setBackgroundColor(Color.TRANSPARENT);
            }
        }
        lastSelectedPos = -1;
        setSelectMode(messageDetails, false);
    }

    /**
     * A long press on the already-selected row toggles selection off; a press on another row moves
     * the highlight there. The return value is always true.
     */
    public boolean selectMessage(int position,
                                 MessageDetails messageDetails) {
        boolean value = true;
        int offset = mListView.getFirstVisiblePosition()
                - mListView.getHeaderViewsCount();
        // Clears the old highlight first so at most one visible row is highlighted at a time.
        if (lastSelectedPos != -1) {
            if (mListView.getChildAt(lastSelectedPos - offset) != null) {
                mListView.getChildAt(lastSelectedPos - offset)
                        .setBackgroundColor(Color.TRANSPARENT);
            }

        }
        // Same position as before means a second long press on the same row, which ends selection
        // mode.
        if (lastSelectedPos == position) {
            setSelectMode(this.messageDetails, false);
            lastSelectedPos = -1;
        } else {
            // The pressed row is on screen, so its child index is position minus the offset; it
            // gets a half-transparent light grey background.
            mListView.getChildAt(position - offset).setBackgroundColor(
                    Util.getColorWithAlpha(Color.LTGRAY, 0.5f));
            lastSelectedPos = position;
            // Passes this.messageDetails, which the long-click listener has just set to this row.
            setSelectMode(this.messageDetails, true);
        }

        return value;
    }




    @Override
    protected void onDestroy() {
        super.onDestroy();
        getApplicationContext().unregisterReceiver(receiver);
        if (!Util.HOME_DONT_CHANGE) {
            Util.IS_USER_ACTIVE = false;
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.IS_USER_ACTIVE = true;
        Util.HOME_DONT_CHANGE = false;
        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        notificationManager.cancelAll();

    }

    @Override
    public void onPause() {
        super.onPause();
        if (!Util.HOME_DONT_CHANGE) {
            Util.IS_USER_ACTIVE = false;
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        if (!Util.HOME_DONT_CHANGE) {
            Util.IS_USER_ACTIVE = false;
        }

    }


    public void refresh() {

    }

    /**
     * Reloads the conversation summaries from the database in place, runs the expiry pass, redraws
     * the list and exits selection mode; pin, mute, delete and sync broadcasts all end here.
     */
    public void refreshContent() {
        helplineList.clear();
        // One row per conversation, as returned by getAllGroupedCallDetails.
        helplineList.addAll(databaseHelper.getAllGroupedCallDetails());
        // The expiry pass runs on the freshly loaded rows before the adapter is told to redraw.
        transposeMessage();
        adapter.notifyDataSetChanged();
        deSelectMessage();
    }

    /**
     * Checks every loaded row for expiry; rows deleted from the database stay in helplineList
     * until the next reload.
     */
    protected void transposeMessage() {
        for (MessageDetails details : helplineList) {
            isExpire(details);
        }
    }

    /**
     * Returns true after deleting the message whose expiry has passed; a zero duration means the
     * message never expires.
     */
    private boolean isExpire(MessageDetails messageDetails) {
        if (messageDetails.getExpireDuration() != 0) {
            // Auto-delete must be enabled, and the check is repeated before deleting, so with the
            // setting off nothing is removed.
            if ("true".equals(autoDeleteNotificatonValue)) {

                // expire duration is given in days
                long timeDifference = messageDetails.getExpireDuration()
                        * 24L * 60 * 60 * 1000;

                // Expiry time is creation time plus the duration; with a duration of 2 the added
                // span is 2 × 86,400,000 = 172,800,000 ms.
                Date expDate = new Date(messageDetails
                        .getMessageCreatedOn().getTime()
                        + timeDifference);
                // Compares against dt, fixed when the activity was created, not against the
                // current time.
                if (dt.after(expDate)) {
                    if ("true".equals(autoDeleteNotificatonValue)) {
                        databaseHelper.removeMessage(messageDetails
                                .getMessageId());
                        return true;
                    }

                }
            }

        }
        return false;
    }

    /**
     * Inner, non-static receiver, so it can call refreshContent and use the activity's database
     * helper; it is registered only while the activity exists.
     */
    public class HomeSyncRequestReceiver extends BroadcastReceiver {
        /**
         * PROCESS_RESPONSE is the action the filter in onCreate matches; REFRESH_MESSAGE and
         * REFRESH_CONTACTS are used as extra keys, not actions.
         */
        public static final String PROCESS_RESPONSE = "com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE";
        public static final String REFRESH_MESSAGE = "com.arloai.assistant.HomeTabActivity.REFRESH_MESSAGE";
        public static final String REFRESH_CONTACTS = "com.arloai.assistant.HomeTabActivity.REFRESH_CONTACTS";

        @Override
        public void onReceive(Context context, Intent intent) {
            // The "type" extra takes precedence: "incCall" opens the call screen, and any other
            // value (or none) falls through to the refresh and response handling.
            String type = intent.getStringExtra("type");
            if (type != null && type.equals("incCall")) {
                Intent intent2 = new Intent(context, CallActivity.class);
                // The receiver is registered on the application context, so the call screen
                // needs a task of its own.
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                // The caller number and message are copied from the broadcast into the call
                // screen's extras under the same keys.
                Bundle bundle = new Bundle();
                bundle.putString("type", "incCall");
                bundle.putString("callerPhoneNo",
                        intent.getStringExtra("callerPhoneNo"));
                bundle.putString("message", intent.getStringExtra("message"));
                intent2.putExtras(bundle);
                context.startActivity(intent2);
            } else {
                // Only whether each extra is present is checked, not its value; a refresh request
                // is handled first and skips the push and pull checks.
                String refreshMessage = intent.getStringExtra(REFRESH_MESSAGE);
                String refreshContacts = intent.getStringExtra(REFRESH_CONTACTS);
                String pushResponse = intent.getStringExtra("pushResponse");
                String pullResponse = intent.getStringExtra("pullResponse");
                if (refreshMessage != null) {
                    refreshContent();
                } else if (refreshContacts != null) {
                    refreshContent();
                } else {
                    databaseHelper.getPropertyValue(Constant.PLAY_SOUND);
                    // Blank or whitespace-only responses are ignored.
                    if (pushResponse != null && !"".equals(pushResponse.trim())) {

                        // Sent and delivered responses both reload the list so status icons
                        // update; only a sent response also plays the sound.
                        if (pushResponse.indexOf(Constant.MESSAGE_SENT) != -1
                                || pushResponse
                                .indexOf(Constant.MESSAGE_DELIVERED) != -1) {
                            refreshContent();
                            // The sound is a raw resource addressed through an android.resource
                            // URI built from the package name and resource ID.
                            if (pushResponse.indexOf(Constant.MESSAGE_SENT) != -1) {
                                try {

                                    Uri uri = Uri
                                            .parse("android.resource://"
                                                    + getApplicationContext()
                                                    .getPackageName()
                                                    + "/"
                                                    + R.raw.mp3);
                                    // A new player is created for each sent message, replacing the
                                    // reference to the previous one; it releases itself when done.
                                    mediaPlayer = new MediaPlayer();
                                    // Releasing on completion frees the player's native resources
                                    // once the sound ends.
                                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                                    mediaPlayer.setDataSource(
                                            HomeActivity.this, uri);
                                    // Plays on the ring stream, so its volume follows the ringer
                                    // volume; prepare is synchronous, which is acceptable for a
                                    // short local resource.
                                    mediaPlayer
                                            .setAudioStreamType(AudioManager.STREAM_RING);
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // Checked independently of the push response, so one broadcast carrying both
                    // can trigger two reloads.
                    if (pullResponse != null
                            && !"".equals(pullResponse.trim())) {
                        // Only responses containing MESSAGE_RECEIVED reload the list; other pull
                        // results are ignored.
                        if (pullResponse.indexOf(Constant.MESSAGE_RECEIVED) != -1) {
                            refreshContent();
                        }
                    }
                }
            }

        }
    }


    /**
     * Renders one conversation summary per row; resource ID 0 is passed because getView inflates
     * its own layout.
     */
    public class MessageAdapter extends ArrayAdapter<MessageDetails> {
        public MessageAdapter(Context context, ArrayList<MessageDetails> users) {
            super(context, 0, users);
        }

        /**
         * On the first bind of an item its message and caller fields are rewritten into display
         * text and the item is marked transposed; later binds reuse the stored text. Any exception
         * is printed and the view, possibly part-filled, is still returned.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            View view = convertView;
            MessageDetails messageDetails = null;

            try {
                messageDetails = getItem(position);
                // Util.checkHeader runs before any text check, so the rewriting below sees the
                // value after that call.
                Util.checkHeader(messageDetails);

                // Check if an existing view is being reused, otherwise inflate the view
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.item_call_details, parent, false);
                }
                TextView lineOne = (TextView) view.findViewById(R.id.lineOne);
                TextView lineTwo = (TextView) view.findViewById(R.id.lineTwo);
                TextView lineOneTime = (TextView) view.findViewById(R.id.lineOneTime);
                ImageView mute = (ImageView) view.findViewById(R.id.mute);
                ImageView pin = (ImageView) view.findViewById(R.id.pin);
                TextView lineTwoUnread = (TextView) view.findViewById(R.id.lineTwoUnread);
                LinearLayout unReadBackground = (LinearLayout) view.findViewById(R.id.unReadBackground);

                // Both flags are set every bind because views are recycled; setting only the
                // visible case would leave a stale icon from another row.
                if ("Y".equals(messageDetails.getIsMute())) {
                    mute.setVisibility(View.VISIBLE);
                } else {
                    mute.setVisibility(View.GONE);
                }
                if ("Y".equals(messageDetails.getIsPinned())) {
                    pin.setVisibility(View.VISIBLE);
                } else {
                    pin.setVisibility(View.GONE);
                }

                // Join notices start with "#" and end with Constant.JOINED_IMS; they are rewritten
                // on every bind because the transposed flag is not used for them.
                if (messageDetails.getMessage() != null
                        && messageDetails.getMessage().endsWith(
                        Constant.JOINED_IMS)
                        && messageDetails.getMessage().startsWith("#")) {

                    // The first 11 characters are the joined number; for "#1234567890 ABC rest"
                    // joinNo is "#1234567890".
                    String joinNo = messageDetails.getMessage().substring(0,
                            11);
                    // The text between index 12 and the next space from index 13 is a second
                    // identifier; in the example above that is "ABC", ending at the space at index
                    // 15. Without such a space, substring throws and the row keeps its previous
                    // content.
                    String joinedDisplayMessage = messageDetails.getMessage()
                            .substring(12,
                                    messageDetails.getMessage().indexOf(" ", 13));
                    CallerDetails callerDetails = databaseHelper
                            .getCallerByPhoneNo(joinNo);
                    // A known joined number is replaced by its caller name and the identifier and
                    // its trailing space are removed.
                    if (callerDetails != null) {
                        messageDetails.setMessage(messageDetails.getMessage()
                                .replace(joinNo, callerDetails.getCallerName())
                                .replace(joinedDisplayMessage + " ", ""));
                    } else {
                        callerDetails = databaseHelper
                                .getCallerByPhoneNo(joinedDisplayMessage);
                        // Otherwise a caller stored under the identifier is copied into a new IMS
                        // friend record under the joined number with ID 0 and sync action "A", and
                        // the text is then rewritten with its name.
                        if (callerDetails != null) {
                            callerDetails.setCallerType("IMS");
                            callerDetails.setCallerSubType("Friend");
                            callerDetails.setCallerPhoneNo(joinNo);
                            callerDetails.setCallerId(0L);
                            callerDetails
                                    .setCallerCountry("1");
                            callerDetails.setSyncAction("A");
                            databaseHelper.createCaller(callerDetails);
                            messageDetails.setMessage(messageDetails
                                    .getMessage()
                                    .replace(joinNo,
                                            callerDetails.getCallerName())
                                    .replace(joinedDisplayMessage + " ", ""));
                        } else {
                            // With neither match only the identifier is removed, leaving the raw
                            // number in the text.
                            messageDetails.setMessage(messageDetails
                                    .getMessage().replace(
                                            joinedDisplayMessage + " ", ""));
                        }
                    }

                } else if (!messageDetails.isTransposed() && !"You removed from the group".equals(messageDetails.getMessage().trim())) {

                    // Media and special messages are shown as an emoji plus a short label instead
                    // of their stored content; the first matching prefix wins.
                    if (messageDetails.getMessage().startsWith("IMAGE#")) {
                        messageDetails.setMessage(Util
                                .getEmijoByUnicode(0x1F4F7) + " Image");
                    } else if (messageDetails.getMessage().startsWith("VIDEO#")) {
                        messageDetails
                                .setMessage(Util.getEmijoByUnicode(0x1F3AC)
                                        + " Video");
                    } else if (messageDetails.getMessage().startsWith("AUDIO#")) {
                        messageDetails.setMessage(Util
                                .getEmijoByUnicode(0x1F3A7) + " Audio");
                    } else if (messageDetails.getMessage().startsWith("DOC#")) {
                        messageDetails.setMessage(Util
                                .getEmijoByUnicode(0x1F4DD) + " Doc");
                    } else if (messageDetails.getMessage().trim()
                            .startsWith("LIVE#")) {
                        messageDetails.setMessage(Util
                                .getEmijoByUnicode(0x231B) + " Live");
                    } else if (messageDetails.getMessage().trim()
                            .startsWith("APP#")) {
                        messageDetails.setMessage(Util
                                .getEmijoByUnicode(0x2699) + " App");
                    } else if (messageDetails.getMessage().startsWith(
                            Constant.INVALID_MESSAGE_BEG)) {
                        // The marker prefix is removed and the rest of the message is shown.
                        messageDetails.setMessage(messageDetails.getMessage()
                                .replace(Constant.INVALID_MESSAGE_BEG, ""));

                    } else if (messageDetails.getMessage().equals(
                            Constant.MESSAGE_DELETED_BY_ME)) {
                        // A deleted message reads differently for the sender, identified by
                        // comparing fromNo with the user's own number.
                        if (messageDetails.getFromNo()
                                .equals(Util.getIMSNo())) {
                            messageDetails.setMessage(Util
                                    .getEmijoByUnicode(0x1F6AB)
                                    + " You deleted this message");
                        } else {
                            messageDetails.setMessage(Util
                                    .getEmijoByUnicode(0x1F6AB)
                                    + " This message was deleted");
                        }


                    }

                    // A missing name, or one equal to the number itself, is replaced by a
                    // location-based caller lookup, shown as "Name [number]".
                    if (messageDetails.getCallerName() == null
                            || "".equals(messageDetails.getCallerName())
                            || messageDetails.getNo().equals(messageDetails.getCallerName())) {
                        CallerDetails callerDetails = databaseHelper
                                .getCallerByLocation(messageDetails.getNo());
                        if (callerDetails != null) {
                            messageDetails.setCallerName(callerDetails
                                    .getCallerName()
                                    + " ["
                                    + messageDetails.getNo()
                                    + "]");
                        }
                    }

                    // A group sender stored as a "#" number is replaced by that caller's name when
                    // known.
                    if ("Y".equals(messageDetails.getIsGroupMessage())
                            && messageDetails.getSentToGroupBy() != null
                            && messageDetails.getSentToGroupBy().startsWith(
                            "#")) {
                        CallerDetails callerDetails = databaseHelper
                                .getCallerByPhoneNo(messageDetails
                                        .getSentToGroupBy());
                        if (callerDetails != null) {
                            messageDetails.setSentToGroupBy(callerDetails
                                    .getCallerName());
                        }
                    }

                    // Other people's chat messages in groups get a "sender : " prefix; types "G",
                    // "N" and "ON" are left out because they are not ordinary messages, and own
                    // messages keep no prefix.
                    if ("Y".equals(messageDetails.getIsGroupMessage())) {
                        if (!messageDetails.isMe()) {
                            if (!"G".equals(messageDetails.getMessageType())
                                    && !"N".equals(messageDetails
                                    .getMessageType())
                                    && !"ON".equals(messageDetails
                                    .getMessageType())) {
                                // Prefers the resolved sender number or name, falling back to
                                // getSentToGroupByName when that is null.
                                if (messageDetails.getSentToGroupBy() != null) {
                                    messageDetails.setMessage(messageDetails
                                            .getSentToGroupBy()
                                            + " : "
                                            + Util.removeHTML(messageDetails.getMessage()));
                                } else {
                                    messageDetails.setMessage(messageDetails
                                            .getSentToGroupByName()
                                            + " : "
                                            + Util.removeHTML(messageDetails.getMessage()));
                                }

                            }
                        }
                    }
                    // Types "N" and "ON" carry a phrase that needs a subject: "You" for the user's
                    // own events, else the caller name (one-to-one) or the group sender.
                    if ("N".equals(messageDetails.getMessageType())|| "ON".equals(messageDetails.getMessageType())) {
                        if (messageDetails.getFromNo().equals(Util.getIMSNo())) {
                            messageDetails.setMessage("You "
                                    + messageDetails.getMessage());
                        } else {
                            if (!"Y".equals(messageDetails.getIsGroupMessage())) {
                                messageDetails.setMessage(messageDetails
                                        .getCallerName() + " "
                                        + messageDetails.getMessage());

                            } else if ("Y".equals(messageDetails.getIsGroupMessage())) {
                                if (messageDetails.getSentToGroupBy() != null) {
                                    messageDetails.setMessage(messageDetails
                                            .getSentToGroupBy()
                                            + " "
                                            + messageDetails.getMessage());
                                } else {
                                    messageDetails.setMessage(messageDetails
                                            .getSentToGroupByName()
                                            + " "
                                            + messageDetails.getMessage());
                                }
                            }
                        }
                        // Group notices can name a member as a "#" number after the first three
                        // characters; the search starts at index 3 so a leading "#" is skipped.
                        if ("Y".equals(messageDetails.getIsGroupMessage())
                                && messageDetails.getMessage().indexOf("#", 3) != -1) {
                            String number = null;
                            // The number runs from the "#" to the next space or the end; in "You
                            // added #5551234 to group" the "#" is at 10, the space at 18, giving
                            // "#5551234".
                            if (messageDetails.getMessage().indexOf(
                                    " ",
                                    messageDetails.getMessage().indexOf(
                                            "#", 3)) != -1) {
                                number = messageDetails.getMessage().substring(
                                        messageDetails.getMessage().indexOf(
                                                "#", 3),
                                        messageDetails.getMessage().indexOf(
                                                " ", messageDetails.getMessage().indexOf("#", 3)));
                            } else {
                                number = messageDetails.getMessage().substring(
                                        messageDetails.getMessage().indexOf(
                                                "#", 3),
                                        messageDetails.getMessage().length());
                            }

                            if (number != null) {

                                // The user's own number becomes "you"; another number becomes its
                                // caller name when known, else it stays as is.
                                if (number.equals(Util.getIMSNo())) {
                                    messageDetails.setMessage(messageDetails
                                            .getMessage().replace(number, "you"));
                                } else {
                                    CallerDetails callerDetails = databaseHelper
                                            .getCallerByPhoneNo(number);
                                    if (callerDetails != null) {
                                        messageDetails.setMessage(messageDetails
                                                .getMessage().replace(
                                                        number,
                                                        callerDetails
                                                                .getCallerName()));
                                    }
                                }
                            }

                        }
                    }
                    // The unread count is read once, at first bind; it is updated again only when
                    // the items are reloaded by refreshContent.
                    messageDetails.setUnread(databaseHelper
                            .getGetUnreadMessageCount(messageDetails.getNo()));
                    // Marking the item stops a rebind during scrolling from rewriting it again,
                    // which would otherwise repeat prefixes such as "You " or "sender : ".
                    messageDetails.setTransposed(true);
                    messageDetails.setMessage(Util
                            .removeHTML(messageDetails.getMessage()));
                }

                // Rendered as HTML, so any markup left after removeHTML is interpreted; unread
                // conversations are shown in bold.
                lineTwo.setText(Html.fromHtml(messageDetails.getMessage()));
                if (messageDetails.getUnread() > 0) {
                    lineTwo.setTypeface(null, Typeface.BOLD);
                } else {
                    lineTwo.setTypeface(null, Typeface.NORMAL);
                }
                // An empty caller name falls back to a transformed form of the number.
                if (messageDetails.getCallerName() != null
                        && !"".equals(messageDetails.getCallerName())) {
                    lineOne.setText(messageDetails.getCallerName());
                } else {
                    lineOne.setText(Util.transformName(messageDetails.getNo()));
                }

                lineOneTime.setText(messageDetails.getStrCreatedOn());
                ImageView lineTwoStatus = (ImageView) view
                        .findViewById(R.id.lineTwoStatus);
                lineTwoStatus.setVisibility(View.VISIBLE);
                // Delivery status is shown only for types "O" and "ON": N, S, D and R pick their
                // icons, and any other status keeps the blank image.
                if ("O".equals(messageDetails.getMessageType())
                        || "ON".equals(messageDetails.getMessageType())) {
                    lineTwoStatus.setImageResource(R.drawable.blank);
                    if ("N".equals(messageDetails.getStatus())) {
                        lineTwoStatus.setImageResource(R.drawable.initiate);
                    } else if ("S".equals(messageDetails.getStatus())) {
                        lineTwoStatus.setImageResource(R.drawable.sent);
                    } else if ("D".equals(messageDetails.getStatus())) {
                        lineTwoStatus.setImageResource(R.drawable.delivered);
                    } else if ("R".equals(messageDetails.getStatus())) {
                        lineTwoStatus.setImageResource(R.drawable.read);
                    }
                } else {
                    lineTwoStatus.setVisibility(View.GONE);
                }


                // The badge is hidden at zero and otherwise shows the count.
                if (messageDetails.getUnread() == 0) {
                    unReadBackground.setVisibility(View.GONE);
                } else {
                    lineTwoUnread.setText(messageDetails.getUnread() + "");
                    unReadBackground.setVisibility(View.VISIBLE);
                }
                ImageView callerPhotoView = (ImageView) view.findViewById(R.id.calledContactPhoto);
                // A stored Base64 picture is decoded only once, since the bitmap is cached on the
                // item; decoding errors are ignored and the fallbacks below apply.
                if (messageDetails.getCallerPic() != null && messageDetails.getCallerImage() == null) {

                    try {
                        // URL_SAFE decoding is used, so the stored text must use the URL-safe
                        // alphabet or decoding fails and is skipped.
                        byte[] imagebyteArray = Base64.decode(messageDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
                        if (imagebyteArray != null) {
                            Bitmap bmp = BitmapFactory.decodeByteArray(imagebyteArray, 0, imagebyteArray.length);
                            messageDetails.setCallerImage(bmp);
                        }

                    } catch (Exception e) {

                    }
                }
                // With no picture yet, the device contact's photo of the number is tried before
                // the default images below.
                if (messageDetails.getCallerImage() == null) {
                    ContactDetails contactsDetails = Util
                            .getContactDisplayNameByNumber(getContext(),
                                    messageDetails.getNo());
                    if (contactsDetails != null) {
                        messageDetails.setCallerImage(Util.queryContactImage(
                                getApplicationContext(),
                                contactsDetails.getContactPhotoId()));
                    }
                }
                // Fixed service numbers always get their built-in icon, overriding any picture
                // found above.
                if ("#IMS".equals(messageDetails.getNo())) {
                    messageDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.imsn64));

                } else if ("#INFO".equals(messageDetails.getNo())) {
                    messageDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.info));

                } else if ("#NEWS".equals(messageDetails.getNo())) {
                    messageDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.news));

                } else if ("#ALERT".equals(messageDetails.getNo())) {
                    messageDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.alert));

                } else if ("#BIRTHDAY".equals(messageDetails.getNo())) {
                    messageDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.drawable.birthday1));

                } else if (messageDetails.getCallerImage() == null) {
                    // Any other row still without a picture gets a default image chosen by an
                    // index computed from the caller name, using the group image set when the
                    // caller type is "IMS Group".
                    messageDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(),
                            "IMS Group".equals(messageDetails.getCallerType()) ? Util.getGroupId()[Util.getIndex(messageDetails.getCallerName())] : Util.getId()[Util.getIndex(messageDetails.getCallerName())]));

                }

                // The bitmap is cropped by Util.getCroppedBitmap before display.
                callerPhotoView.setImageBitmap(Util.getCroppedBitmap(messageDetails.getCallerImage()));
                // Copied to a final local so the click listener refers to this row's item rather
                // than a later binding of the recycled view.
                final MessageDetails selectedDetails = messageDetails;
                callerPhotoView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Service conversations have no contact card, so taps on their pictures
                        // are ignored.
                        if ("#IMS".equals(selectedDetails.getNo())
                                || "#INFO".equals(selectedDetails.getNo())
                                || "#NEWS".equals(selectedDetails.getNo())
                                || "#ALERT".equals(selectedDetails.getNo())
                                || "#BIRTHDAY".equals(selectedDetails.getNo())) {
                            return;
                        }
                        // Contact details are shown only if the number matches a saved contact.
                        CallerDetails callerDetails = databaseHelper.getContactsListByNumber(selectedDetails.getNo());
                        if (callerDetails != null) {
                            Util.showCallerDetails(getApplicationContext(), HomeActivity.this, callerDetails, selectedDetails);
                        }
                    }
                });

                count++;
                if (count > Util.getId().length - 1) {
                    count = 0;
                }

                return view;

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Return the completed view to render on screen
            return view;
        }
    }

    @Override
    public void onClick(View view) {
    }


    /**
     * Adapter for the list of chat actions.
     */
    public class ListActionAdapter extends ArrayAdapter<String> {
        /**
         * Simple string adapter whose rows show the labels from actionsArrayList.
         */
        public ListActionAdapter(Context aContext, int aTextViewId,
                                 ArrayList<String> aRowList) {
            super(aContext, aTextViewId, aRowList);
        }

        @Override
        public View getView(int aPosition, View aConvertView, ViewGroup aParent) {
            // A new row is inflated on every call instead of reusing aConvertView, so no earlier
            // text stays behind when append adds the label.
            LayoutInflater lLayoutInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View lRowView = lLayoutInflater.inflate(R.layout.list_action_item,
                    null);
            TextView lTextView = (TextView) lRowView
                    .findViewById(R.id.txtContactAction);
            lTextView.append(actionsArrayList.get(aPosition));
            return lRowView;
        }
    }

    private Button newMeeting, ongoingMeeting, joinMeeting;
    private CardView ongoingMeetingLayout;

    List<OrderItem> homeOrderItems;
    HomeOrderAdapter homeOrderAdapter;

    RecyclerView listView, orderListView;

    /**
     * Static, so the selected conversation is shared by all instances and outlives this activity;
     * the long-click and click listeners set it and the pin, mute and delete handlers read it.
     */
    public static MessageDetails messageDetails;

    /**
     * True while the option panel is shown; taps then highlight rows and back presses leave
     * selection instead of counting toward exit.
     */
    boolean isSelectedMode = false;
    /**
     * Counts back presses outside selection mode: the first shows a hint, and the second sends the
     * user to the home screen.
     */
    int backButtonCount = 0;
    private Button shippedButton, packedButton;
    NotificationManager mNotificationManager;
    View root;
    ListView mListView;

    int count = 0;

    /**
     * Returns true with no items, so the options menu is shown but stays empty.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                returnBack();
                break;
        }
        return true;
    }

    private void setupActionBar() {
    }


    @Override
    public void onBackPressed() {
        returnBack();
    }


    /**
     * In selection mode back only ends selection; otherwise the first press warns and the second
     * launches the home screen, leaving this activity in its task instead of finishing it.
     */
    private void returnBack() {
        if (!isSelectedMode) {
            if (backButtonCount >= 1) {
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // NEW_TASK lets the home launcher start in its own task, and the counter is reset
                // so the next return needs two presses again.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                backButtonCount = 0;
            } else {
                Toast.makeText(this, "Press the back button once again to close the application.", Toast.LENGTH_SHORT).show();
                backButtonCount++;
            }

        } else {
            deSelectMessage();
        }
    }
}
