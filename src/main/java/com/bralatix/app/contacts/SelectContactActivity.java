/*
 * Lets the user pick one contact from a searchable list, then acts on that pick according to the
 * "type" extra in the launching intent. onCreate reads the extras, loads the matching contact
 * query from DatabaseHelper into callerList, and binds that list through MessageAdapter. Each
 * search keystroke clears and refills the same list and notifies the adapter. Tapping a row stores
 * the contact in callerDetails and branches to one of four actions: forward after a confirm
 * dialog, start a call, add a group member, or open the conversation. The click handler, the
 * search watcher and the adapter all share callerList, databaseHelper and the mode fields read
 * once from the extras.
 */
package com.bralatix.app.contacts;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.GroupDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.call.CallActivity;
import com.bralatix.app.call.VideoCallActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.MessagingUtil;
import com.bralatix.app.util.Util;

import java.util.ArrayList;
import java.util.Date;

public class SelectContactActivity extends AppCompatActivity implements View.OnClickListener {
    EditText callerName = null;

    /**
     * The adapter holds this same instance, so it is always cleared and refilled in place and
     * never reassigned; a new list object would leave the adapter showing stale rows.
     */
    ArrayList<CallerDetails> callerList = new ArrayList<>();
    private ListView mListView;
    MessageAdapter adapter = null;
    /**
     * Last tapped contact. The forward dialog's callback reads this field when OK is pressed, so
     * it uses whatever row was tapped most recently.
     */
    CallerDetails callerDetails = null;
    EditText searchText;
    /**
     * Rotating index into Util.getId(), used by the adapter to pick a fallback picture. It
     * advances once per bound row and wraps back to zero.
     */
    int count = 0;
    DatabaseHelper databaseHelper;
    /**
     * In addMember mode this extra is used as the group id and also as the phone number of the
     * group's caller record and of the group notice message.
     */
    String message;
    String linkMsg;
    /**
     * Selects the action: Constant.FORWARD, "newCall", "addMember", or anything else, including
     * null, which opens the conversation.
     */
    String type;
    String frdmessage;
    /**
     * Parsed with Long.valueOf after a member is added, so it must hold a numeric caller id when
     * present.
     */
    String groupCallerId = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);
        searchText = (EditText) findViewById(R.id.searchText);
        searchText.setHint("Search ...");
        callerName = (EditText) findViewById(R.id.callerName);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View v, int position, long id) {
                callerDetails = (CallerDetails) mListView.getItemAtPosition(position);
                if (type!= null && Constant.FORWARD.equals(type)) {

                    // Nothing is sent until OK is pressed. Then only the number and name are
                    // filled in, and type, message, frdmessage and linkMsg are passed to
                    // Util.viewMessages.
                    IMSDialog imsDialog = new IMSDialog();
                    imsDialog.showDialog(getApplicationContext(), SelectContactActivity.this, R.drawable.forward,
                            "Are you sure to forward to " + callerDetails.getCallerName() +
                                    "?", new IMSCallBack.onOkPressListner() {
                                @Override
                                public void onOkPress() {
                                    MessageDetails messageDetails = new MessageDetails();
                                    messageDetails.setNo(callerDetails.getCallerPhoneNo());
                                    messageDetails.setCallerName(callerDetails.getCallerName());
                                    Intent msgIntent = Util.viewMessages(getApplicationContext(), messageDetails, SelectContactActivity.this, type, message, frdmessage,linkMsg);
                                    // Util.viewMessages can return null, in which case no screen
                                    // opens and the picker stays visible.
                                    if (msgIntent != null) {
                                        startActivity(msgIntent);
                                    }
                                }

                                // This overload is left empty, so forwarding runs only through the
                                // no-argument onOkPress.
                                @Override
                                public void onOkPress(boolean checked) {

                                }
                            });

                } else if (type != null && "newCall".equals(type)) {
                    Intent newCallIntent = new Intent(SelectContactActivity.this, getIntent().getBooleanExtra("video", false) ? VideoCallActivity.class : CallActivity.class);
                    // With CLEAR_TOP, a CallActivity already in the task is brought forward and
                    // everything above it is cleared. finish() then keeps the picker off the back
                    // stack.
                    newCallIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle bundle = new Bundle();
                    bundle.putString("type", "newCall");
                    bundle.putString("callerPhoneNo",callerDetails.getCallerPhoneNo());
                    newCallIntent.putExtras(bundle);
                    startActivity(newCallIntent);
                    finish();
                } else if (type != null && "addMember".equals(type)) {
                    // Members on app version 13 or lower only get an alert and nothing is written.
                    // Version 14 and above continue.
                    if (callerDetails.getAppVersionInt() < 14) {
                        Util.showAlert(getApplicationContext(),
                                "\nSelected member is using old version of app. Please inform member to update the app.\n",
                                SelectContactActivity.this);
                    } else {
                        // Local membership row: active "A", unsynced "N", not admin, created by
                        // "SELF". It is written before Util.syncAll runs below.
                        GroupDetails gd = new GroupDetails();
                        gd.setGroupCallerId(callerDetails.getCallerPhoneNo());
                        gd.setGroupId(message);
                        gd.setStatus("A");
                        gd.setIsSync("N");
                        gd.setIsAdmin("N");
                        gd.setCreatedBy("SELF");
                        databaseHelper.createGroupDetails(gd);
                        // Reads the caller record whose phone number equals the group id. Its
                        // private key goes to the new member as a STORE_PK command, with the
                        // fields joined by "##@@".
                        CallerDetails caller = databaseHelper.getCallerByPhoneNo(message);
                        MessagingUtil.resend(getApplicationContext(), databaseHelper, callerDetails.getCallerPhoneNo(),
                                Constant.COMMAND + "STORE_PK" + "##@@" + message + "##@@" + caller.getPrivateKey(), false);
                        // Group notice "added <number>", marked as this user's own outgoing group
                        // message, status "N" and uploading. It is stored before syncAll so that
                        // the sync sees it.
                        MessageDetails messageDetails = new MessageDetails();
                        messageDetails.setToNo(message);
                        messageDetails.setNo(message);
                        messageDetails.setStatus("N");
                        messageDetails.setFromNo(Util.getIMSNo());
                        messageDetails.setMessage("added " + callerDetails.getCallerPhoneNo());
                        messageDetails.setMessageCreatedOn(new Date());
                        messageDetails.setMessageType("ON");
                        messageDetails.setIsGroupMessage("Y");
                        messageDetails.setSentToGroupBy(Util.getIMSNo());
                        messageDetails.setIsMe(true);
                        messageDetails.setUploading(true);
                        databaseHelper.createMessage(messageDetails);
                        Util.syncAll(getApplicationContext());
                        // The group screen reopens through Util.addCaller only when the
                        // groupCallerId extra was supplied. This branch never calls finish, so the
                        // picker remains below it.
                        if(groupCallerId!=null) {
                            CallerDetails callerDetails2 = databaseHelper.getCaller(Long.valueOf(groupCallerId));
                            Intent addCallerIntent = Util.addCaller(getApplicationContext(), callerDetails2, SelectContactActivity.this, "");
                            if (addCallerIntent != null) {
                                startActivity(addCallerIntent);
                            }
                        }
                    }
                } else {
                    // Default action: opens the conversation with the tapped contact and finishes
                    // the picker, even when the returned intent is null.
                    MessageDetails messageDetails = new MessageDetails();
                    messageDetails.setNo(callerDetails.getCallerPhoneNo());
                    messageDetails.setCallerName(callerDetails.getCallerName());
                    Intent msgIntent = Util.viewMessages(getApplicationContext(), messageDetails,SelectContactActivity.this);
                    if (msgIntent != null) {
                        startActivity(msgIntent);
                    }
                    finish();
                }
            }
        });
        // Without extras, type stays null, so the full contact list loads and taps take the
        // default branch. The listener above runs only on a later tap, so it sees these values.
        Bundle bundle = getIntent().getExtras();
        if(bundle!=null) {
            type = bundle.getString("type");
            message = bundle.getString("message");
            linkMsg = bundle.getString("linkMsg");
            frdmessage = bundle.getString("forward");
            groupCallerId = bundle.getString("groupCallerId");
        }
        // The adapter wraps the still-empty list. The rows appear after notifyDataSetChanged
        // below.
        adapter = new MessageAdapter(this, callerList);
        mListView.setAdapter(adapter);
        databaseHelper = new DatabaseHelper(getApplicationContext());
        // One query per mode: addMember leaves out contacts already in group "message", newCall
        // uses the list without groups, and every other mode loads all contacts.
        if(type!=null && "addMember".equals(type)) {
            callerList.addAll(databaseHelper.getContactsListExceptGroupMember(message));
        } else if(type!=null && "newCall".equals(type)) {
            callerList.addAll(databaseHelper.getContactsListWithoutGroup());
        } else {
            callerList.addAll(databaseHelper.getContactsList());
        }

        adapter.notifyDataSetChanged();
        setupActionBar();
        searchText.setVisibility(View.VISIBLE);
        searchText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each text change runs a fresh query. Clearing first keeps rows from the previous
                // query out of the result.
                callerList.clear();
                if(searchText.getText() != null && !searchText.getText().equals("")){
                    // Each mode has a by-name query, taking the current search text, that matches
                    // its unfiltered query.
                    if(type!=null && "addMember".equals(type)) {
                        callerList.addAll(databaseHelper.getContactsListExceptGroupMemberByName(message, searchText.getText().toString()));
                    } else if(type!=null && "newCall".equals(type)) {
                        callerList.addAll(databaseHelper.getContactsListWithoutGroupByName(searchText.getText().toString()));
                    } else {
                        callerList.addAll(databaseHelper.getContactsListByName(searchText.getText().toString()));
                    }
                } else {
                    // The unfiltered branch reloads exactly the queries onCreate used.
                    if(type!=null && "addMember".equals(type)) {
                        callerList.addAll(databaseHelper.getContactsListExceptGroupMember(message));
                    } else if(type!=null && "newCall".equals(type)) {
                        callerList.addAll(databaseHelper.getContactsListWithoutGroup());
                    } else {
                        callerList.addAll(databaseHelper.getContactsList());
                    }
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The up arrow is handled in onOptionsItemSelected, which finishes the activity.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the toolbar carries only the up arrow.
        return true;
    }

    @Override
    public void onClick(View v) {
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Static flag that is true while this screen is in the foreground and reset to false in
        // onPause.
        Util.IS_ACTIVE = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.IS_ACTIVE = false;
    }

    private void returnBack() {
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The up arrow finishes the activity, then still falls through to the superclass,
            // whose result is returned.
            case android.R.id.home:
                returnBack();
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    public class MessageAdapter extends ArrayAdapter<CallerDetails> {
        public MessageAdapter(Context context, ArrayList<CallerDetails> callerList) {
            // Resource id 0 is passed because getView always inflates its own row layout.
            super(context, 0, callerList);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            CallerDetails caller = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_details, parent, false);
            }
            // Lookup view for data population
            TextView caller_name = (TextView) convertView.findViewById(R.id.lineOne);
            TextView caller_type = (TextView) convertView.findViewById(R.id.lineTwo);
            TextView caller_phone_no = (TextView) convertView.findViewById(R.id.lineThree);
            CheckBox isSelected = (CheckBox) convertView.findViewById(R.id.isSelected);

            caller_name.setText(caller.getCallerName());
            // Shows the caller type, and for "IMS" appends ", " plus the subtype. Any other type
            // shows alone.
            caller_type.setText(caller.getCallerType()+("IMS".equals(caller.getCallerType())?", "+caller.getCallerSubType():""));
            caller_phone_no.setText(caller.getCallerPhoneNo());
            // The shared row layout has a checkbox and a call icon, both hidden on this screen.
            isSelected.setVisibility(View.GONE);
            ImageView callIcon = (ImageView) convertView.findViewById(R.id.callIcon);
            callIcon.setVisibility(View.GONE);

            // Use the stored picture, or fall back to one of the default images in rotation
            if (caller.getCallerImage() == null) {
                if (caller.getCallerPic() != null) {
                    // The URL_SAFE Base64 alphabet is decoded once, and the bitmap is cached on
                    // the CallerDetails object, so later binds of the same contact skip decoding.
                    // A failed bitmap decode leaves the image null and falls through to the
                    // default picture.
                    byte[] bytes = Base64.decode(caller.getCallerPic().getBytes(), Base64.URL_SAFE);
                    if (bytes != null) {
                        caller.setCallerImage(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                    }
                }
                if (caller.getCallerImage() == null) {
                    // The default picture comes from the rotating count, so which image a contact
                    // gets depends on binding order, not on the contact. Once set, it stays
                    // cached.
                    caller.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), Util.getId()[count]));
                }
            }
            // Advances on every bind, cached image or not. With five ids, for example, count runs
            // 0, 1, 2, 3, 4 and then wraps to 0.
            count++;
            if (count > (Util.getId().length - 1)) {
                count = 0;
            }
            ImageView viewPhoto = (ImageView) convertView.findViewById(R.id.calledContactPhoto);
            // The cached bitmap is cropped again through Util.getCroppedBitmap on every bind.
            viewPhoto.setImageBitmap(Util.getCroppedBitmap(caller.getCallerImage()));
            // Return the completed view to render on screen
            return convertView;
        }
    }

}
