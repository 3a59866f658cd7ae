/*
 * Drives the home screen of the messenger. It shows one row per conversation from the local
 * database in a ListView, wires the activity's toolbar buttons to other screens, handles the back
 * key, and shows expiry or update prompts based on stored properties. onCreateView inflates the
 * layout and onActivityCreated does all the setup in a fixed order. refreshContent reloads
 * helplineList in place and tells MessageAdapter, which rewrites each MessageDetails for display
 * once, guarded by its transposed flag. HomeSyncRequestReceiver calls refreshContent when sync
 * results arrive, and UpdateToken sends a changed Firebase token off the main thread.
 */
package com.bralatix.app.ui.home;

import android.app.Activity;
import android.app.AlertDialog;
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
import android.view.MotionEvent;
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

import androidx.activity.OnBackPressedCallback;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.bralatix.app.MainActivity;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class HomeFragment extends Fragment {
    List<DashboardItems> dashboardItems;
    private HomeViewModel homeViewModel;
    HomeOrderAdapter homeOrderAdapter;
    /**
     * Backed by the same helplineList instance, so refreshContent only has to mutate that list and
     * call notifyDataSetChanged; the adapter is never rebuilt.
     */
    MessageAdapter adapter;
    /**
     * Host activity, assigned in onActivityCreated; the shown code itself calls getActivity()
     * instead.
     */
    Activity context;
    RecyclerView listView,orderListView;
    View root;
    int viewId = 0;
    DatabaseHelper databaseHelper;
    Handler timerHandler = new Handler();
    Runnable timerRunnable = null;
    /**
     * Row labels that ListActionAdapter reads by position, filled once in onActivityCreated.
     */
    ArrayList<String> actionsArrayList;
    ListView mListView;

    /**
     * Last row touched, clicked or long-pressed; the list listeners, selectMessage and onItemClick
     * all write it.
     */
    MessageDetails messageDetails = null;
    /**
     * Adapter position of the highlighted row, or -1 when none. selectMessage and select-mode taps
     * set it and deSelectMessage resets it.
     */
    private int lastSelectedPos = -1;
    /**
     * Conversation rows shown on the home list, rebuilt from
     * DatabaseHelper.getAllGroupedCallDetails on every refresh.
     */
    ArrayList<MessageDetails> helplineList = new ArrayList<MessageDetails>();

    /**
     * Registered in onActivityCreated and unregistered in onDestroyView.
     */
    private HomeSyncRequestReceiver receiver;

    private CardView ongoingMeetingLayout;
    private Button ongoingMeeting, joinMeeting, newMeeting, packedButton, shippedButton;

    /**
     * Auto-delete setting read once in onActivityCreated; isExpire deletes only when it is exactly
     * "true".
     */
    String autoDeleteNotificatonValue = null;
    /**
     * Captured when the fragment object is built, so every expiry check compares against that
     * moment rather than the time of the refresh.
     */
    Date dt = new Date();
    /**
     * Advanced once per bound row in MessageAdapter.getView and wrapped back to 0 after the last
     * index of Util.getId().
     */
    int count = 0;
    List<OrderItem> homeOrderItems;

    /**
     * When true, tapping a row highlights it instead of opening the chat; the shown code only
     * reads it.
     */
    boolean isSelectedMode = false;
    /**
     * X coordinates recorded by the list's touch listener on finger down and finger up.
     */
    private float x1, x2;
    /**
     * Used only to cancel all notifications when a chat is opened, and skipped while null.
     */
    NotificationManager mNotificationManager;
    /**
     * Replaced with a new player each time the message tone plays; each one releases itself when
     * its tone ends.
     */
    MediaPlayer mediaPlayer;
    /**
     * Inflates fragment_home without attaching it to the container, because the framework attaches
     * the returned view. It also remembers the root view's id and gets a HomeViewModel scoped to
     * this fragment.
     */
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        root = inflater.inflate(R.layout.fragment_home, container, false);
        viewId = root.getId();
        return root;
    }

    /**
     * Hides the host's action bar on every resume. The cast requires the host to be MainActivity.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).showActionBar(false);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((MainActivity) getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Runs the whole home setup. It registers the sync receiver, starts the sync service, sets the
     * connection mode and installs the back handler and toolbar buttons. It then wires the list,
     * loads it and checks the stored properties. The buttons and the list are looked up in the
     * activity's layout, not in root. Everything from the list listeners onward runs inside one
     * try block, so the first exception skips all later steps and shows only a toast.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        databaseHelper = new DatabaseHelper(getActivity());
        dashboardItems=new ArrayList<>();
        context = getActivity();
        // The action equals HomeSyncRequestReceiver.PROCESS_RESPONSE. Registering with
        // RECEIVER_NOT_EXPORTED means only broadcasts sent from within this app reach the
        // receiver.
        IntentFilter filter = new IntentFilter(
                HomeSyncRequestReceiver.PROCESS_RESPONSE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new HomeSyncRequestReceiver();
        ContextCompat.registerReceiver((MainActivity) getActivity(), receiver, filter,
                ContextCompat.RECEIVER_NOT_EXPORTED);

        // Starts background syncing through SyncRequestReceiver, using the host activity as
        // context.
        SyncRequestReceiver syncRequestReceiver = new SyncRequestReceiver();

        syncRequestReceiver.startService((MainActivity) getActivity());

        // Secure connection setting
        String secureConnection = databaseHelper.getPropertyValue(Constant.USE_SECURE_CONNECTION);
        // A missing property falls back to "false", so ConnectionUtil always gets a mode.
        if(secureConnection != null){
            ConnectionUtil.setConnectionMode(secureConnection);
        }else{
            ConnectionUtil.setConnectionMode("false");
        }

        // The back handler compares the nav graph's current destination label. From "Settings" or
        // "Messages" it navigates back to home through the matching action. Anywhere else it asks
        // before closing the app. It is tied to the activity's lifecycle, so it is removed when
        // the activity is destroyed.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                NavController navController = Navigation.findNavController(getActivity(), R.id.nav_host_fragment);
                if("Settings".equals(((MainActivity) getActivity()).getNavController().getCurrentDestination().getLabel())){
                    navController.navigate(R.id.action_setting_home);
                }else if("Messages".equals(((MainActivity) getActivity()).getNavController().getCurrentDestination().getLabel())){
                    navController.navigate(R.id.action_message_home);
                }else{
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage("Do you want to exit ?");
                    builder.setTitle("Alert !");
                    builder.setCancelable(false);
                    // Yes finishes the activity; No only dismisses the dialog.
                    builder.setPositiveButton(
                            "Yes", (dialog, which) -> {
                                ((MainActivity) getActivity()).finish();
                            });
                    builder.setNegativeButton(
                            "No", (dialog, which) -> {
                                dialog.cancel();
                            });
                    AlertDialog alertDialog = builder.create();
                    alertDialog.show();
                }
            }
        };
        ((MainActivity) getActivity()).getOnBackPressedDispatcher().addCallback(((MainActivity) getActivity()), callback);

        ((ImageButton) getActivity().findViewById(R.id.settingButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 try{
                     Intent i = new Intent(getActivity(), SettingsActivity.class);
                     i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     startActivity(i);
                 }catch (Exception e){
                     e.printStackTrace();
                 }
            }
        });

        // Create new group
        ((ImageButton) getActivity().findViewById(R.id.newgroupButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Util.addGroup may return null, and nothing is started in that case.
                    Intent intentGroup = Util.addGroup(getActivity(), null, (MainActivity) getActivity());
                    if(intentGroup != null){
                        startActivity(intentGroup);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Select Friend and send Message
        ((ImageButton) getActivity().findViewById(R.id.newMessage)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 try{
                     // Starts contact selection, from which a new conversation begins.
                     Intent i = new Intent(getActivity(), SelectContactActivity.class);
                     i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                     startActivity(i);
                 }catch (Exception e){
                     e.printStackTrace();
                 }
            }
        });

        // Find friend
        ((ImageButton) getActivity().findViewById(R.id.friendsButton)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 try{
                    Intent i = new Intent(getActivity(), FindFriendActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                 }catch (Exception e){
                     e.printStackTrace();
                 }
            }
        });

        // Invite friend
        ((ImageButton) getActivity().findViewById(R.id.inviteFriend)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                 try{
                    Intent i = new Intent(getActivity(), InviteFriendActivity.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(i);
                 }catch (Exception e){
                     e.printStackTrace();
                 }
            }
        });

        // Add new contact
        ((ImageButton) getActivity().findViewById(R.id.newContact)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // The empty string is passed as the number to prefill; a null intent means
                    // there is nothing to start.
                    Intent intentNewtContact = Util.addNewCaller((MainActivity) getActivity(), (MainActivity) getActivity(), "");
                    if(intentNewtContact != null){
                        startActivity(intentNewtContact);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // The list lives in the activity's layout, so this lookup works only after the activity's
        // views exist, which holds in onActivityCreated.
        mListView = (ListView) getActivity().findViewById(R.id.listview);
        try {

            // Records the finger's X on down and up. Returning false leaves the event unconsumed,
            // so the click and long-click listeners below still fire.
            mListView.setOnTouchListener(new View.OnTouchListener() {

                public boolean onTouch(View view, MotionEvent event) {
                    // getSelectedItem reports the keyboard or trackball selection, which is
                    // usually null in touch mode, so the toast shows only when such a selection
                    // exists.
                    messageDetails = (MessageDetails) mListView.getSelectedItem();
                    if (messageDetails != null) {
                        Toast.makeText(getActivity(), "Right to Left swipe", Toast.LENGTH_SHORT).show();
                    }
                    switch (event.getAction()) {

                        case MotionEvent.ACTION_DOWN:
                        {
                            x1 = event.getX();
                            break;
                        }
                        case MotionEvent.ACTION_UP:
                        {
                            x2 = event.getX();
                            float deltaX = x2 - x1;
                            break;
                        }
                    }
                    return false;
                }

            });

            // A long press toggles the highlight through selectMessage. Returning true consumes
            // the gesture so onItemClick does not also run. On an exception the message is toasted
            // and the press is still consumed.
            mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view,
                                               int pos, long id) {
                    try {
                        messageDetails = (MessageDetails) mListView.getItemAtPosition(pos);
                        return selectMessage(pos, messageDetails);
                    } catch (Exception e) {
                        e.printStackTrace();
                        Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }

            });

        // In select mode a tap highlights the row. Otherwise the tap clears any highlight, opens
        // the chat for that conversation and clears all notifications.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                messageDetails = (MessageDetails) mListView.getItemAtPosition(pos);
                if (isSelectedMode) {
                    // Converts an adapter position into a child index of the visible rows.
                    // Example: pos 12, first visible position 10, no headers gives 12 - (10 - 0) =
                    // 2, the third visible child.
                    int index = pos - (mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount());
                    // Only rows with display type 0 or 1 can be highlighted; a null child means
                    // the row has scrolled out of view.
                    if (messageDetails.getDisplayType() == 1 || messageDetails.getDisplayType() == 0) {
                        if (mListView.getChildAt(index) != null) {
                            mListView.getChildAt(index).setBackgroundColor(Util.getColorWithAlpha(Color.LTGRAY, 0.5f)); // 50% transparent
                            lastSelectedPos = pos;
                        }
                    }
                } else {
                    // Util.HOME_DONT_CHANGE is set before the chat intent is built;
                    // Util.viewMessages may return null, and then nothing starts.
                    deSelectMessage();
                    // Open Chat window
                    Util.HOME_DONT_CHANGE = true;
                    Intent i = Util.viewMessages((MainActivity) getActivity(), messageDetails, (MainActivity) getActivity());
                    if(i != null) {
                        startActivity(i);
                    }
                    // Cancel all notifications
                    if(mNotificationManager != null) {
                        mNotificationManager.cancelAll();
                    }
                }
            }
        });

        // The adapter must exist before refreshContent, because refreshContent calls
        // adapter.notifyDataSetChanged.
        adapter = new MessageAdapter(getActivity(), helplineList);
        mListView.setAdapter(adapter);

        // Replaces the helper made at the top of the method; isExpire and the receiver use
        // whichever instance the field holds.
        databaseHelper = new DatabaseHelper(getActivity());

        // Read before refreshContent so the first expiry pass already sees the auto-delete
        // setting.
        autoDeleteNotificatonValue = databaseHelper.getPropertyValue(Constant.AUTO_DELETE_NOTIFICATION);

        refreshContent();
        adapter.notifyDataSetChanged();

        actionsArrayList= new ArrayList<String>();
        actionsArrayList.add("Delete all messages");
        actionsArrayList.add("Copy number");

        // IMS No
        Util.setIMSNo(databaseHelper.getPropertyValue(Constant.IMS_NO_KEY));

        // When the stored number equals Util.DEBUG_NO, Util.DEBUG is turned on, which makes the
        // catch below toast full error text.
        if (Util.DEBUG_NO.equals(Util.getIMSNo())) {
            Util.DEBUG = true;
        }

        // Update Message
        String value = databaseHelper.getPropertyValue(Constant.IS_UPDATE_AVAILABLE);
        // Seeds IS_UPDATE_AVAILABLE with NO the first time, so later reads find a value.
        if (value == null) {
            PropertyConfig propertyConfig = new PropertyConfig();
            propertyConfig.setKey(Constant.IS_UPDATE_AVAILABLE);
            propertyConfig.setValue(Constant.NO);
            databaseHelper.createPropertyConfig(propertyConfig);
        }
        // Get the current date
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
        String currentDateString = sdf.format(new Date());
        String expireDateValue = databaseHelper.getPropertyValue(Constant.EXPIRE_DATE);
        // A stored expiry date earlier than today shows the out-of-date dialog.
        if (expireDateValue.compareTo(currentDateString) < 0) {
            // action on expire
            IMSDialog imsDialog = new IMSDialog();
            // Cancel closes every activity of the task (finishAffinity on API 16 and up, else
            // finish plus System.exit). OK clears the update flag and opens the app page in a
            // browser.
            imsDialog.showDialog((MainActivity) getActivity(), (MainActivity) getActivity(), R.drawable.upload, "This version of IMS Messenger became out of date on " + expireDateValue + ". Please click on 'Ok' below to get the latest version from the Google Play Store", new IMSCallBack.onOkPressListner() {
                @Override
                public void onCancelPress() {
                    if (Build.VERSION.SDK_INT >= 16) {
                        ((MainActivity) getActivity()).finishAffinity();
                    } else {
                        ((MainActivity) getActivity()).finish();
                        System.exit(0);
                    }
                }

                @Override
                public void onOkPress() {
                    databaseHelper.updatedPropertyValue(Constant.IS_UPDATE_AVAILABLE, Constant.NO);
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://messenger.example/app"));
                    startActivity(intent);
                }

                @Override
                public void onOkPress(boolean isCancel) {

                }
            });
        } else if (expireDateValue.compareTo(currentDateString) < 0) {
            // action on expire
            IMSDialog imsDialog = new IMSDialog();
            imsDialog.showDialog((MainActivity) getActivity(), (MainActivity) getActivity(), R.drawable.upload, "This version of IMS Messenger became out of date on " + expireDateValue + ". Please click on 'Ok' below to get the latest version from the Google Play Store", new IMSCallBack.onOkPressListner() {
                @Override
                public void onCancelPress() {
                    if (Build.VERSION.SDK_INT >= 16) {
                        ((MainActivity) getActivity()).finishAffinity();
                    } else {
                        ((MainActivity) getActivity()).finish();
                        System.exit(0);
                    }
                }

                @Override
                public void onOkPress() {
                    databaseHelper.updatedPropertyValue(Constant.IS_UPDATE_AVAILABLE, Constant.NO);
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://messenger.example/app"));
                    startActivity(intent);
                }

                @Override
                public void onOkPress(boolean isCancel) {

                }
            });
        } else if (Constant.YES.equals(value)) {
            IMSDialog imsDialog = new IMSDialog();
            imsDialog.showDialog((MainActivity) getActivity(), (MainActivity) getActivity(), R.drawable.update, "Update. New update is available do you want to update now?", new IMSCallBack.onOkPressListner() {
                @Override
                public void onOkPress() {

                    databaseHelper.updatedPropertyValue(Constant.IS_UPDATE_AVAILABLE, Constant.NO);
                    // Open the app page in a browser
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://messenger.example/app"));
                    startActivity(intent);
                }

                @Override
                public void onOkPress(boolean isCancel) {

                }
            });
        }

        // Country Code 
        String countryCode = databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);
        if (countryCode != null) {
            Util.myCountryCode = countryCode;
        }

        // Initialize session
        if (Util.imsPassword.equals("123")) {
            Util.initializeSession(databaseHelper);
        }

        // Token handling runs only when a FirebaseApp is initialised, since
        // FirebaseInstanceId.getInstance needs one.
        if (!FirebaseApp.getApps(getActivity()).isEmpty()) {
            // Handle changes to device registration tokens
            FirebaseInstanceId.getInstance().getInstanceId()
                    .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                        @Override
                        public void onComplete(Task<InstanceIdResult> task) {
                            // A failed token request is ignored; it is asked for again the next
                            // time this setup runs.
                            if (!task.isSuccessful()) {
                                return;
                            }

                            // Get new Instance ID token
                            String newToken = task.getResult().getToken();
                            // The server is updated only when the token differs from the one in
                            // Util.InstanceToken. The static field is set before UpdateToken runs,
                            // because doInBackground reads it from there.
                            if (Util.InstanceToken == null || !Util.InstanceToken.equals(newToken)) {
                                Util.InstanceToken = newToken;
                                Util.InstanceID = FirebaseInstanceId.getInstance().getId();
                                UpdateToken updateTokenTask = new UpdateToken();
                                updateTokenTask.execute();
                            }
                        }
                    });
        }


    } catch (Exception e) {
        // Any setup failure ends here. In debug mode the detail from Util.getErrorStr is shown,
        // otherwise a generic message.
        e.printStackTrace();
        if(Util.DEBUG) {
            Toast.makeText(getActivity(), Util.getErrorStr(e), Toast.LENGTH_LONG).show();
        }
        else {
            Toast.makeText(getActivity(),"Error occur",Toast.LENGTH_LONG).show();
        }
    }

    }

    /**
     * Clears the highlight of the selected row if it is still on screen, then always resets
     * lastSelectedPos. Example: lastSelectedPos 7, first visible position 5, no headers makes
     * child 2 lose its background.
     */
    public void deSelectMessage(){
        int firstPosition = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
        if (lastSelectedPos != -1) {
            if ((mListView.getChildAt(lastSelectedPos - firstPosition)) != null){
                mListView.getChildAt(lastSelectedPos - firstPosition).setBackgroundColor(Color.TRANSPARENT);
            }
        }
        lastSelectedPos = -1;
    }

    // Item Long Click - Select
    public boolean selectMessage(int pos, MessageDetails msgDtls){
        // Stored so other handlers know which row was picked; the method always returns true to
        // consume the long press.
        messageDetails = msgDtls;
        int firstPosition = mListView.getFirstVisiblePosition() - mListView.getHeaderViewsCount();
        int index = pos - firstPosition;

        // Any previous highlight is cleared first, so at most one row is tinted at a time.
        if(lastSelectedPos != -1 && mListView.getChildAt(lastSelectedPos - firstPosition) != null){
            mListView.getChildAt(lastSelectedPos - firstPosition).setBackgroundColor(Color.TRANSPARENT);
        }
        // Long-pressing the already-selected row toggles the selection off. Otherwise the pressed
        // row, which is visible because it was just pressed, gets the half-transparent grey tint.
        if(lastSelectedPos == pos){
            lastSelectedPos = -1;
        }else{
            mListView.getChildAt(index).setBackgroundColor(Util.getColorWithAlpha(Color.LTGRAY, 0.5f)); // 50% transparent
            lastSelectedPos = pos;
        }
        return true;
    }

    /**
     * Runs the expiry check on every loaded row. Matching rows are removed from the database;
     * helplineList itself keeps the rows as loaded, and the boolean results are not used.
     */
    protected void transposeMessage() {
        for (MessageDetails msgDetails : helplineList) {
            isExpire(msgDetails);
        }
    }

    /**
     * Applies only when the message has a nonzero expire duration and auto-delete is "true". The
     * duration is taken as days and converted to milliseconds: for 3 days, 3 * 24 * 60 * 60 * 1000
     * = 259,200,000 ms is added to the creation time. If dt is after that instant, the message is
     * deleted by id and true is returned.
     */
    private boolean isExpire(MessageDetails msgDetails) {
        if (msgDetails.getExpireDuration() != 0) {
            if ("true".equals(this.autoDeleteNotificatonValue)) {
                long timeInMillisecondToAdd = msgDetails.getExpireDuration() * 24L * 60 * 60 * 1000;

                long expireTime = msgDetails.getMessageCreatedOn().getTime() + timeInMillisecondToAdd;
                Date expireDate = new Date(expireTime);
                if (dt.after(expireDate) && "true".equals(this.autoDeleteNotificatonValue)) {
                    this.databaseHelper.removeMessage(msgDetails.getMessageId());
                    return true;
                } else {
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * Reloads the list in place so the adapter keeps the same backing list, runs the expiry pass,
     * then redraws. The highlight is cleared because row positions may have shifted. It touches
     * views, so it must run on the main thread, where onReceive of a receiver registered without a
     * handler is called.
     */
    public void refreshContent() {
        helplineList.clear();
        helplineList.addAll(this.databaseHelper.getAllGroupedCallDetails());
        System.out.print("no of messages: " + helplineList.size());
        transposeMessage();
        System.out.print("no of messages: " + helplineList.size());
        adapter.notifyDataSetChanged();
        deSelectMessage();

    }

    /**
     * Inner, non-static class, so it can call refreshContent and use databaseHelper from the
     * fragment. Its precedence: an incoming call first, then explicit refresh extras, then push or
     * pull responses.
     */
    public class HomeSyncRequestReceiver extends BroadcastReceiver {

        /**
         * PROCESS_RESPONSE is the action of the registered filter; REFRESH_CONTACTS and
         * REFRESH_MESSAGE are used as extra keys, not actions.
         */
        public static final String PROCESS_RESPONSE = "com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE";

        public static final String REFRESH_CONTACTS = "com.arloai.assistant.HomeTabActivity.REFRESH_CONTACTS";

        public static final String REFRESH_MESSAGE = "com.arloai.assistant.HomeTabActivity.REFRESH_MESSAGE";

        @Override
        public void onReceive(Context context, Intent intent) {

            String type = intent.getStringExtra("type");
            // An incoming call is announced by type "incCall"; the caller number and message
            // extras are copied into CallActivity's intent.
            if (type != null && type.equals("incCall")) {
                Intent intent2 = new Intent(context, CallActivity.class);
                intent2.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle extra = new Bundle();
                extra.putString("type", "incCall");
                extra.putString("callerPhoneNo",
                        intent.getStringExtra("callerPhoneNo"));
                extra.putString("message", intent.getStringExtra("message"));
                intent2.putExtras(extra);
                context.startActivity(intent2);
            } else {
                String refreshMessage = intent
                        .getStringExtra(REFRESH_MESSAGE);
                String refreshContacts = intent
                        .getStringExtra(REFRESH_CONTACTS);
                String pushResponse = intent.getStringExtra("pushResponse");
                String pullResponse = intent.getStringExtra("pullResponse");

                // Only the presence of the refresh extras matters, never their value, and both
                // cases do the same full reload.
                if (refreshMessage != null) {
                    refreshContent();
                } else if (refreshContacts != null) {
                    refreshContent();
                } else {

                    String playSound = databaseHelper
                            .getPropertyValue(Constant.PLAY_SOUND);
                    // A push response containing the sent or delivered marker reloads the list.
                    // Only the sent marker also plays the message tone.
                    if (pushResponse != null
                            && !"".equals(pushResponse.trim())) {
                        if (pushResponse.indexOf(Constant.MESSAGE_SENT) != -1
                                || pushResponse
                                .indexOf(Constant.MESSAGE_DELIVERED) != -1) {
                            refreshContent();
                            // Play message tone
                            if (pushResponse.indexOf(Constant.MESSAGE_SENT) != -1) {
                                try {
                                    // Builds an android.resource URI from the package name and the
                                    // raw resource id and plays it on the ring stream; playback
                                    // errors are only logged.
                                    String uriPath = "android.resource://" + ((MainActivity) getActivity()).getPackageName() + "/" + R.raw.messagetone;
                                    Uri uri = Uri.parse(uriPath);

                                    mediaPlayer = new MediaPlayer();
                                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                                    mediaPlayer.setDataSource(getActivity(), uri);
                                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                                    mediaPlayer.prepare();
                                    mediaPlayer.start();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                    // A pull response containing the received marker reloads the list. If both
                    // push and pull responses match, the list is reloaded twice.
                    if (pullResponse != null && !"".equals(pullResponse.trim())) {
                        if (pullResponse
                                .indexOf(Constant.MESSAGE_RECEIVED) != -1) {
                            refreshContent();
                        }
                    }
                }
            }
        }
    }

    /**
     * Inflates a fresh list_action_item for every row and appends the label to its text. Labels
     * come from actionsArrayList by position, so the list given to the constructor must match it
     * in size.
     */
    public class ListActionAdapter extends ArrayAdapter<String> {
        public ListActionAdapter(Context context, int textViewResourceId,
                                 ArrayList<String> objects) {
            super(context, textViewResourceId, objects);


        }
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View actionListItemView = inflater.inflate(R.layout.list_action_item, null);
            TextView buttonContactAction = (TextView)actionListItemView.findViewById(R.id.txtContactAction);
            buttonContactAction.append(actionsArrayList.get(position));
            return actionListItemView;
        }
    }

    /**
     * Binds conversation rows. The first bind of each MessageDetails rewrites its message, caller
     * name and unread count in place and marks it transposed. Later binds and reused rows then
     * show the stored result without adding prefixes such as "You " again.
     */
    public class MessageAdapter extends ArrayAdapter<MessageDetails> {

        public MessageAdapter(Context context, ArrayList<MessageDetails> calls) {
            super(context, 0, calls);


        }

        public View getView(int position, View convertView, ViewGroup parent) {
            try {
                final MessageDetails msgDetails = getItem(position);
                View rowView = convertView;
                // Util.checkHeader runs on every bind, before any view is inflated or reused.
                Util.checkHeader(msgDetails);
                // A recycled row is reused as is; a new one is inflated only when none is offered.
                if (convertView == null) {
                    rowView = LayoutInflater.from(getContext())
                            .inflate(R.layout.item_call_details, parent, false);
                }
                try {
                    // Lookup view for data population
                    TextView lineOne = (TextView) rowView.findViewById(R.id.lineOne);
                    TextView lineTwo = (TextView) rowView.findViewById(R.id.lineTwo);
                    TextView lineOneTime = (TextView) rowView.findViewById(R.id.lineOneTime);
                    ImageView mute = (ImageView) rowView.findViewById(R.id.mute);
                    ImageView pin = (ImageView) rowView.findViewById(R.id.pin);

                    TextView lineTwoUnread = (TextView) rowView.findViewById(R.id.lineTwoUnread);
                    LinearLayout unReadBackground = (LinearLayout) rowView.findViewById(R.id.unReadBackground);

                    // Mute and pin icons show only for the exact flag "Y".
                    if ("Y".equals(msgDetails.getIsMute())) {
                        mute.setVisibility(View.VISIBLE);
                    } else {
                        mute.setVisibility(View.GONE);
                    }
                    if ("Y".equals(msgDetails.getIsPinned())) {
                        pin.setVisibility(View.VISIBLE);
                    } else {
                        pin.setVisibility(View.GONE);
                    }
                    String msgText = msgDetails.getMessage();
                    // A "joined" notice is rewritten once and skips the regular transposing
                    if (msgText != null && msgDetails.getMessage().endsWith(Constant.JOINED_IMS) && msgDetails.getMessage().startsWith("#")) {
                        // The notice is read by position. Characters 0 to 10 are the new member's
                        // number, index 11 is a separator, and the sender's number runs from index
                        // 12 to the next space found from index 13.
                        String callerPhoneno = msgDetails.getMessage().substring(0, 11);
                        String sentBy = msgDetails.getMessage().substring(12, msgDetails.getMessage().indexOf(" ", 13));
                        CallerDetails callerDetails = databaseHelper.getCallerByPhoneNo(callerPhoneno);
                        // If the member is unknown but the sender is known, the sender's record is
                        // reused as a new friend entry for the member's number (id 0, country "1",
                        // sync action "A") and saved. Then the member's number is replaced by the
                        // name and the sender is dropped; with neither known, only the sender is
                        // dropped.
                        if (callerDetails == null) {
                            callerDetails = databaseHelper.getCallerByPhoneNo(sentBy);
                            if (callerDetails != null) {
                                callerDetails.setCallerType("IMS");
                                callerDetails.setCallerSubType("Friend");
                                callerDetails.setCallerPhoneNo(callerPhoneno);
                                callerDetails.setCallerId(Long.valueOf("0"));
                                callerDetails.setCallerCountry("1");
                                callerDetails.setSyncAction("A");
                                databaseHelper.createCaller(callerDetails);
                                msgDetails.setMessage(msgDetails.getMessage().replace(callerPhoneno, callerDetails.getCallerName()).replace(sentBy + " ", ""));
                            } else {
                                msgDetails.setMessage(msgDetails.getMessage().replace(sentBy + " ", ""));
                            }
                        } else {
                            msgDetails.setMessage(msgDetails.getMessage().replace(callerPhoneno, callerDetails.getCallerName()).replace(sentBy + " ", ""));
                        }
                    } else if (!msgDetails.isTransposed() && !"You removed from the group".equals(msgDetails.getMessage().trim())) {
                        // Media, live and app payloads are replaced by a symbol from
                        // Util.getEmijoByUnicode and a one-word label, so raw payload text never
                        // reaches the row.
                        if (msgDetails.getMessage().startsWith("IMAGE#")) {
                            msgDetails.setMessage(Util.getEmijoByUnicode(0x1F4F7) + " Image");
                        } else if (msgDetails.getMessage().startsWith("VIDEO#")) {
                            msgDetails.setMessage(Util.getEmijoByUnicode(0x1F3AC) + " Video");
                        } else if (msgDetails.getMessage().startsWith("AUDIO#")) {
                            msgDetails.setMessage(Util.getEmijoByUnicode(0x1F3A7) + " Audio");
                        } else if (msgDetails.getMessage().startsWith("DOC#")) {
                            msgDetails.setMessage(Util.getEmijoByUnicode(0x1F4DD) + " Doc");
                        } else if (msgDetails.getMessage().trim().startsWith("LIVE#")) {
                            msgDetails.setMessage(Util.getEmijoByUnicode(0x231B) + " Live");
                        } else if (msgDetails.getMessage().trim().startsWith("APP#")) {
                            msgDetails.setMessage(Util.getEmijoByUnicode(0x2699) + " App");
                        } else if (msgDetails.getMessage().startsWith(Constant.INVALID_MESSAGE_BEG)) {
                            msgDetails.setMessage(msgDetails.getMessage().replace(Constant.INVALID_MESSAGE_BEG, ""));
                        } else if (msgDetails.getMessage().equals(Constant.MESSAGE_DELETED_BY_ME)) {
                            if (msgDetails.getFromNo().equals(Util.getIMSNo())) {
                                msgDetails.setMessage(Util.getEmijoByUnicode(0x1F6AB) + " You deleted this message");
                            } else {
                                msgDetails.setMessage(Util.getEmijoByUnicode(0x1F6AB) + " This message was deleted");
                            }
                        }
                        // When the name is missing or equals the raw number, a record from
                        // getCallerByLocation supplies it, shown as "Name [number]".
                        if (msgDetails.getCallerName() == null || "".equals(msgDetails.getCallerName()) || msgDetails.getNo().equals(msgDetails.getCallerName())) {
                            CallerDetails callerDetails = databaseHelper.getCallerByLocation(msgDetails.getNo());
                            if (callerDetails != null) {
                                msgDetails.setCallerName(callerDetails.getCallerName() + " [" + msgDetails.getNo() + "]");
                            }
                        }
                        // A group sender stored as a '#'-prefixed number is replaced by that
                        // caller's name when one exists.
                        if ("Y".equals(msgDetails.getIsGroupMessage()) && msgDetails.getSentToGroupBy() != null && msgDetails.getSentToGroupBy().startsWith("#")) {
                            CallerDetails callerDetails = databaseHelper.getCallerByPhoneNo(msgDetails.getSentToGroupBy());
                            if (callerDetails != null) {
                                msgDetails.setSentToGroupBy(callerDetails.getCallerName());
                            }
                        }
                        // Group messages from others, except types G, N and ON, get a "sender : "
                        // prefix with HTML stripped. The sender's stored number or name is used,
                        // else getSentToGroupByName.
                        if ("Y".equals(msgDetails.getIsGroupMessage()) && (!msgDetails.isMe() && (!"G".equals(msgDetails.getMessageType()) && (!"N".equals(msgDetails.getMessageType()) && !"ON".equals(msgDetails.getMessageType()))))) {
                            if (msgDetails.getSentToGroupBy() != null) {
                                msgDetails.setMessage(msgDetails.getSentToGroupBy() + " : " + Util.removeHTML(msgDetails.getMessage()));
                            } else {
                                msgDetails.setMessage(msgDetails.getSentToGroupByName() + " : " + Util.removeHTML(msgDetails.getMessage()));
                            }
                        }
                        // N and ON notices get their subject prepended: "You" for the own number,
                        // the caller name in one-to-one chats, or the group sender in groups.
                        if ("N".equals(msgDetails.getMessageType()) || "ON".equals(msgDetails.getMessageType())) {
                            if (msgDetails.getFromNo().equals(Util.getIMSNo())) {
                                msgDetails.setMessage("You " + msgDetails.getMessage());
                            } else if (!"Y".equals(msgDetails.getIsGroupMessage())) {
                                msgDetails.setMessage(msgDetails.getCallerName() + " " + msgDetails.getMessage());
                            } else if ("Y".equals(msgDetails.getIsGroupMessage())) {
                                if (msgDetails.getSentToGroupBy() != null) {
                                    msgDetails.setMessage(msgDetails.getSentToGroupBy() + " " + msgDetails.getMessage());
                                } else {
                                    msgDetails.setMessage(msgDetails.getSentToGroupByName() + " " + msgDetails.getMessage());
                                }
                            }
                            // A group notice that mentions someone holds '#' at index 3 or later.
                            // The search starts at 3 to pass over the subject just prepended. The
                            // mention runs to the next space or to the end, and becomes "you" for
                            // the own number or the caller's name when known.
                            if ("Y".equals(msgDetails.getIsGroupMessage()) && msgDetails.getMessage().indexOf("#", 3) != -1) {
                                // Check for space exist or not
                                String mentionedNo;
                                if (msgDetails.getMessage().indexOf(" ", msgDetails.getMessage().indexOf("#", 3)) != -1) {
                                    mentionedNo = msgDetails.getMessage().substring(msgDetails.getMessage().indexOf("#", 3), msgDetails.getMessage().indexOf(" ", msgDetails.getMessage().indexOf("#", 3)));
                                } else {
                                    mentionedNo = msgDetails.getMessage().substring(msgDetails.getMessage().indexOf("#", 3), msgDetails.getMessage().length());
                                }
                                if (mentionedNo != null) {
                                    if (mentionedNo.equals(Util.getIMSNo())) {
                                        msgDetails.setMessage(msgDetails.getMessage().replace(mentionedNo, "you"));
                                    } else {
                                        CallerDetails callerDetails = databaseHelper.getCallerByPhoneNo(mentionedNo);
                                        if (callerDetails != null) {
                                            msgDetails.setMessage(msgDetails.getMessage().replace(mentionedNo, callerDetails.getCallerName()));
                                        }
                                    }
                                }
                            }
                        }
                        // The unread count is fetched only during this first pass, and the row is
                        // marked done before the final HTML strip.
                        msgDetails.setUnread(databaseHelper.getGetUnreadMessageCount(msgDetails.getNo()));
                        msgDetails.setTransposed(true);
                        msgDetails.setMessage(Util.removeHTML(msgDetails.getMessage()));
                    }

                    // Set data in View
                    lineTwo.setText(Html.fromHtml(msgDetails.getMessage()));
                    if(msgDetails.getUnread()>0) {
                        lineTwo.setTypeface(null, Typeface.BOLD);
                    }
                    else{
                        lineTwo.setTypeface(null, Typeface.NORMAL);
                    }

                    if(msgDetails.getCallerName() != null && !"".equals(msgDetails.getCallerName())) {
                        lineOne.setText(msgDetails.getCallerName());
                    }
                    else{
                        // Without a caller name the row title falls back to Util.transformName of
                        // the conversation number.
                        lineOne.setText(Util.transformName(msgDetails.getNo()));
                    }
                    lineOneTime.setText(msgDetails.getStrCreatedOn());

                    ImageView lineTwoStatus = (ImageView) rowView.findViewById(R.id.lineTwoStatus);
                    lineTwoStatus.setVisibility(View.VISIBLE);
                    // Delivery ticks are shown only for types O and ON. Status N, S, D and R map
                    // to their icons, and any other status leaves the blank image.
                    if ("O".equals(msgDetails.getMessageType()) || "ON".equals(msgDetails.getMessageType())) {
                        lineTwoStatus.setImageResource(R.drawable.blank);
                        if ("N".equals(msgDetails.getStatus())) {
                            lineTwoStatus.setImageResource(R.drawable.initiate);
                        } else if ("S".equals(msgDetails.getStatus())) {
                            lineTwoStatus.setImageResource(R.drawable.sent);
                        } else if ("D".equals(msgDetails.getStatus())) {
                            lineTwoStatus.setImageResource(R.drawable.delivered);
                        } else if ("R".equals(msgDetails.getStatus())) {
                            lineTwoStatus.setImageResource(R.drawable.read);
                        }
                    } else {
                        lineTwoStatus.setVisibility(View.GONE);
                    }

                    // The badge is hidden at zero and otherwise shows the count as text.
                    if(msgDetails.getUnread() == 0){
                        unReadBackground.setVisibility(View.GONE);
                    }
                    else {
                        lineTwoUnread.setText(msgDetails.getUnread()+"");
                        unReadBackground.setVisibility(View.VISIBLE);
                    }

                    ImageView left_thumbnail_image = (ImageView) rowView.findViewById(R.id.calledContactPhoto);
                    try {

                        // Stored picture text is decoded from URL-safe Base64 once and cached on
                        // the object. BitmapFactory yields null for undecodable bytes, which, like
                        // an exception, leaves the later fallbacks to choose an image.
                        if (msgDetails.getCallerPic() != null) {
                            Bitmap bitmaps = msgDetails.getCallerImage();
                            if(msgDetails.getCallerImage() == null){
                                try {
                                    byte[] imageAsBytes = android.util.Base64.decode(msgDetails.getCallerPic().getBytes(), android.util.Base64.URL_SAFE);
                                    if (imageAsBytes != null) {
                                        bitmaps = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                                        msgDetails.setCallerImage(bitmaps);
                                    }
                                } catch (Exception e) {
                                    // Invalid picture data, fall back to defaults below
                                }

                            }
                        }
                        // With no picture yet, the device contact's photo of the number is tried
                        // before the default images below.
                        if(msgDetails.getCallerImage() == null){
                            ContactDetails contactDisplayNameSingle = Util.getContactDisplayNameByNumber(getContext(),msgDetails.getNo());
                            if(contactDisplayNameSingle != null) {
                                msgDetails.setCallerImage(Util.queryContactImage((MainActivity) getActivity(), contactDisplayNameSingle.getContactPhotoId()));
                            }
                        }
                        // Service accounts use fixed images, others a default one if none is set
                        if("#IMS".equals(msgDetails.getNo())) {
                            msgDetails.setCallerImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.imsn64));
                        }else if("#INFO".equals(msgDetails.getNo())) {
                            msgDetails.setCallerImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.info));
                        }else if("#NEWS".equals(msgDetails.getNo())) {
                            msgDetails.setCallerImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.news));
                        }else if("#ALERT".equals(msgDetails.getNo())) {
                            msgDetails.setCallerImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.alert));
                        }else if("#BIRTHDAY".equals(msgDetails.getNo())) {
                            msgDetails.setCallerImage(BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.birthday1));
                        }
                        else if (msgDetails.getCallerImage() == null) {
                            // The fallback drawable is picked by Util.getIndex of the caller name,
                            // from the group array for type "IMS Group" and from the personal
                            // array otherwise.
                            msgDetails.setCallerImage(BitmapFactory.decodeResource(getActivity().getResources(), ("IMS Group".equals(msgDetails.getCallerType()) ? Util.getGroupId()[Util.getIndex(msgDetails.getCallerName())] : Util.getId()[Util.getIndex(msgDetails.getCallerName())])));
                        }
                        left_thumbnail_image.setImageBitmap(Util.getCroppedBitmap(msgDetails.getCallerImage()));
                        // Tapping the avatar opens the caller details, except for the fixed
                        // service numbers, which have no contact record.
                        left_thumbnail_image.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Service accounts have no caller details
                                if (!"#IMS".equals(msgDetails.getNo()) && !"#INFO".equals(msgDetails.getNo())
                                        && !"#NEWS".equals(msgDetails.getNo()) && !"#ALERT".equals(msgDetails.getNo())
                                        && !"#BIRTHDAY".equals(msgDetails.getNo())) {
                                    CallerDetails callerDetails = databaseHelper.getContactsListByNumber(msgDetails.getNo());
                                    if (callerDetails != null) {
                                        Util.showCallerDetails((MainActivity) getActivity(), (MainActivity) getActivity(), callerDetails, msgDetails);
                                    }
                                }
                            }
                        });
                        count++;
                        if(count > Util.getId().length-1)
                            count=0;

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Return the completed view to render on screen
                return rowView;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return convertView;
        }
    }
    /**
     * Sends Util.InstanceID and Util.InstanceToken to the server through Util.updateInstance on a
     * background thread; it reads the static fields, not any arguments.
     */
    public class UpdateToken extends AsyncTask<String, Integer, String> {

        protected String doInBackground(String... arg0) {
            return Util.updateInstance((MainActivity) getActivity(), Util.InstanceID,
                    Util.InstanceToken);
        }

        /**
         * Runs on the main thread once the call returns; the result string is not inspected.
         */
        protected void onPostExecute(final String result) {
            super.onPostExecute(result);
            ((MainActivity) getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                }
            });
        }
    }
}
