/*
 * Shows the details screen for one contact or group, identified by the callerPhoneNo, callerId and
 * source extras of the launching intent. onCreate loads the matching caller record and fills
 * buttonList with ButtonDetails rows for the number, status, the mute, disappearing-message and
 * content-protection toggles, type, subtype and contact or group actions; MessageAdapter draws
 * them, and "BLANK" rows act as spacers. A tap on a row is dispatched on its label text, so the
 * label is the command. Each toggle asks for confirmation, updates the caller record, stores a
 * local "ON" message and calls Util.sendMsg. For groups, a second list shows the members, and
 * tapping one opens an action dialog that works on the shared callerDetails field. Both lists get
 * a fixed height equal to the sum of their measured rows.
 */
package com.bralatix.app.contacts;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.util.Base64;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.bralatix.app.AlphaForegroundColorSpan;
import com.bralatix.app.ButtonDetails;
import com.bralatix.app.R;
import com.bralatix.app.activity.CallHistoryActivity;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.GroupDetails;
import com.bralatix.app.bean.LinkDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.messaging.VerifyCodeActivity;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.ContactUtil;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.Util;
import com.bralatix.app.viewer.PreviewMediaMessages;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * Also registered as an OnClickListener, but its own onClick is empty, so every working click
 * handler is an anonymous listener set in onCreate or in the adapters.
 */
public class ContactsActivity extends AppCompatActivity implements OnClickListener {
    private static final String TAG = "ContactsActivity";
    /**
     * Id passed to showDialog and matched in onCreateDialog for the member action dialog.
     */
    static final int CUSTOM_DIALOG_ID1 = 1;
    /**
     * Created once by onCreateDialog and reused on later showDialog calls with the same id; the
     * action handlers cancel it after each action.
     */
    Dialog dialog = null;
    private ProgressDialog progressBar;
    /**
     * Incremented on each member row bind and wrapped back to 0 once it passes the last index of
     * Util.getId().
     */
    int count = 0;
    /**
     * Holds the value returned by databaseHelper.getIsAdmin for the local number in this group.
     * Any nonzero value shows the Add member and Update group rows, but the admin actions in the
     * member dialog are added only when it equals exactly 1.
     */
    int isAdmin = 0;

    /**
     * Backs adapter1 and is filled only for groups; "Remove from group" removes the tapped entry
     * from it.
     */
    ArrayList<CallerDetails> memberList = new ArrayList<CallerDetails>();
    ContactMessageAdapter adapter1 = null;
    private TextView membersCount = null;

    private android.graphics.RectF mRect1 = new android.graphics.RectF();
    private android.graphics.RectF mRect2 = new android.graphics.RectF();
    /**
     * Shared by nearly every handler. It holds the shown contact or group, is swapped to a member
     * while the member dialog is open, and is re-read from the database when that dialog closes.
     */
    CallerDetails callerDetails = new CallerDetails();
    private TypedValue mTypedValue = new TypedValue();
    /**
     * Backs MessageAdapter. Rows are appended in onCreate in display order, and their labels are
     * compared as text in the row click handler.
     */
    ArrayList<ButtonDetails> buttonList = new ArrayList<ButtonDetails>();
    MessageAdapter adapter = null;
    private LinearLayout membersHeader;
    private ListView mListView;
    private ListView aListView;
    MessageDetails messageDetails = null;
    ImageView profilePic;
    ImageView contactPhoto = null;
    private ImageView mHeaderLogo;
    private SpannableString mSpannableString;
    private AlphaForegroundColorSpan mAlphaForegroundColorSpan;
    private ListView mListView1;
    private int mMinHeaderTranslation;
    private AccelerateDecelerateInterpolator mSmoothInterpolator;
    private int mHeaderHeight;
    private int mActionBarTitleColor;
    private int mActionBarHeight;
    /**
     * Taken from the intent. The values -1 and 0 are treated as "no saved record", which sends
     * onCreate down the number-only branch; the dialog dismiss listener also reloads the screen's
     * caller by this id.
     */
    long callerId;
    /**
     * Numbers starting with "#" get the message row icon, the messaging toggles and a background
     * profile refresh.
     */
    String callerPhoneNoStr;
    DatabaseHelper databaseHelper;
    /**
     * Only forwarded to CreateCallerActivity by addCaller.
     */
    String source;
    ListView listView_Actions;
    ArrayAdapter<String> actionsAdapter;
    /**
     * Actions offered for a member who is not an admin; built at the end of onCreate.
     */
    ArrayList<String> actionsArrayList;
    /**
     * Actions offered for a member who is already an admin: dismiss instead of make admin.
     */
    ArrayList<String> actionsArrayList2;
    /**
     * Builds the whole screen in a single pass. The order matters: buttonList rows are appended in
     * display order, callerDetails must be loaded before the type checks that pick the group or
     * contact rows, and the list heights are measured only after all rows exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSmoothInterpolator = new AccelerateDecelerateInterpolator();
        mHeaderHeight = getResources().getDimensionPixelSize(R.dimen.header_height);
        // Example: with a 300 px header and a 56 px action bar, the header may move up to -244 px.
        // getActionBarHeight is usable before setContentView because it reads only the theme.
        mMinHeaderTranslation = -mHeaderHeight + getActionBarHeight();
        setContentView(R.layout.activity_contacts);
        membersHeader = (LinearLayout) findViewById(R.id.membersHeader);
        membersCount = (TextView) findViewById(R.id.membersCount);
        mListView = (ListView) findViewById(R.id.listview);
        // The adapter is attached while buttonList is still empty; rows are added below and shown
        // by the notifyDataSetChanged call after they are all appended.
        adapter = new MessageAdapter(this, buttonList);
        mListView.setAdapter(adapter);
        // Chooses the action by comparing the tapped row's label with fixed strings. Renaming a
        // label in the row-building code below without changing it here silently disables that
        // row.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                final ButtonDetails buttonDetails = (ButtonDetails) mListView.getItemAtPosition(position);
                // Only offered when the local number is among the members and the group's
                // createdBy is "PUBLIC"; confirming calls exitGroup with the group record.
                if ("Exit group".equals(buttonDetails.getLabel())) {
                    new IMSDialog().showDialog(getApplicationContext(), ContactsActivity.this, R.drawable.exit, "Exit from group "
                            + callerDetails.getCallerName() + "Are you sure to exit from the group? ", new IMSCallBack.onOkPressListner() {
                        @Override
                        public void onOkPress() {
                            exitGroup(callerDetails);
                        }

                        @Override
                        public void onOkPress(boolean okSelected) {
                        }
                    });

                } else if ("Delete group".equals(buttonDetails.getLabel())) {
                    // Offered when the local number is not among the group members. Confirming
                    // removes the caller row and every message for the group number, broadcasts a
                    // contacts refresh to the home screen and closes this screen.
                    new IMSDialog().showDialog(getApplicationContext(), ContactsActivity.this, R.drawable.deletew, "Delete group "
                            + callerDetails.getCallerName() + "Are you sure to delete the group ?", new IMSCallBack.onOkPressListner() {
                        @Override
                        public void onOkPress() {
                            databaseHelper.removeCallers(callerDetails.getCallerId());
                            databaseHelper.removeMessageByNo(callerDetails.getCallerPhoneNo());
                            Intent intent = new Intent();
                            // The home screen reloads its contact list when it receives this
                            // action with the REFRESH_CONTACTS extra.
                            intent.setAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
                            intent.addCategory(Intent.CATEGORY_DEFAULT);
                            intent.putExtra("com.arloai.assistant.HomeTabActivity.REFRESH_CONTACTS", "REFRESH_CONTACTS");
                            sendBroadcast(intent);
                            Toast.makeText(getApplicationContext(), callerDetails.getCallerName() + " has been deleted.", Toast.LENGTH_LONG).show();
                            returnBack();
                        }

                        @Override
                        public void onOkPress(boolean okSelected) {
                        }
                    });
                } else if ("Save to contacts".equals(buttonDetails.getLabel())) addCaller(false);
                else if ("Update group".equals(buttonDetails.getLabel())) {
                    // Util.addGroup may return null, in which case nothing is started.
                    Intent intent = Util.addGroup(getApplicationContext(), callerDetails, ContactsActivity.this);
                    if (intent != null) {
                        startActivity(intent);
                    }
                } else if ("Add member".equals(buttonDetails.getLabel())) {

                    // A group without a stored private key cannot take new members yet, so an
                    // alert is shown and no member picker is opened.
                    if (callerDetails.getPrivateKey() == null || "".equals(callerDetails.getPrivateKey())) {
                        Util.showAlert(getApplicationContext(), "\nYou may recently joined or reinstall your app. Please wait till receive message from other members.\n", ContactsActivity.this);
                        return;
                    }
                    // Opens the contact picker in addMember mode. The group number and its caller
                    // id are passed as strings, the id built by string concatenation.
                    Intent intent = new Intent(ContactsActivity.this, SelectContactActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle b = new Bundle();
                    b.putString("type", "addMember");
                    b.putString("message", callerDetails.getCallerPhoneNo() + "");
                    b.putString("groupCallerId", callerDetails.getCallerId() + "");
                    intent.putExtras(b);
                    startActivity(intent);
                } else if ("Update contact".equals(buttonDetails.getLabel())) addCaller(true);
                else if ("View call history".equals(buttonDetails.getLabel())) viewCallHistory();
                else if (buttonDetails.getLabel() != null && buttonDetails.getLabel().startsWith("Disappearing messages")) {
                    // The label shows the current state, and the dialog asks for the opposite one.
                    // Example: "Disappearing messages : Off" contains "Off", so the prompt reads
                    // "Are you sure to On Disappearing messages?".
                    new IMSDialog().showDialog(getApplicationContext(), ContactsActivity.this, R.drawable.disappearw, "Are you sure to " + (buttonDetails.getLabel().indexOf("Off") == -1 ? "Off" : "On") + " Disappearing messages?",

                            new IMSCallBack.onOkPressListner() {
                                @Override
                                public void onOkPress() {
                                    // Records the change as a local outgoing message of type "ON"
                                    // with status "N", addressed to the same number; Util.sendMsg
                                    // is called at the end of this handler.
                                    MessageDetails messageDetails = new MessageDetails();
                                    messageDetails.setToNo(callerPhoneNoStr);
                                    messageDetails.setNo(callerPhoneNoStr);
                                    messageDetails.setStatus("N");
                                    messageDetails.setFromNo(Util.getIMSNo());
                                    // Example: from the label "... : Off" the stored text becomes
                                    // "On Disappearing messages".
                                    messageDetails.setMessage((buttonDetails.getLabel().indexOf("Off") != -1 ? "On" : "Off") + " Disappearing messages");
                                    messageDetails.setMessageCreatedOn(new Date());
                                    messageDetails.setMessageType("ON");
                                    messageDetails.setIsMe(true);
                                    databaseHelper.createMessage(messageDetails);

                                    // Every expression up to the setLabel call reads the old
                                    // label. The label must therefore change last: moving setLabel
                                    // up would invert the stored flag, the duration and the
                                    // message text.
                                    callerDetails.setDisappearing(buttonDetails.getLabel().indexOf("Off") != -1 ? "Y" : "N");
                                    // Builds the duration string by concatenation. Turning the
                                    // feature on stores "10000" + "003" = "10000003", and turning
                                    // it off stores "10000000".
                                    callerDetails.setDisappearingDur((10000 + "") + (buttonDetails.getLabel().indexOf("Off") != -1 ? "003" : "000"));
                                    databaseHelper.updatedCaller(callerDetails);
                                    buttonDetails.setLabel("Disappearing messages : " + (buttonDetails.getLabel().indexOf("Off") != -1 ? "On" : "Off"));
                                    adapter.notifyDataSetChanged();

                                    Util.sendMsg(getApplicationContext());
                                    // Broadcasts REFRESH_CONTACT to the message screen through
                                    // refreshMessageContact.
                                    refreshMessageContact();
                                }

                                @Override
                                public void onOkPress(boolean okSelected) {
                                }
                            });
                } else if (buttonDetails.getLabel() != null && buttonDetails.getLabel().startsWith("Content protection")) {
                    // Same flow as the disappearing-messages toggle, applied to the
                    // contentProtection flag: "Y" when the old label contained "Off", otherwise
                    // "N".
                    new IMSDialog().showDialog(getApplicationContext(), ContactsActivity.this, R.drawable.contentprotectw, "Are you sure to " + (buttonDetails.getLabel().indexOf("Off") == -1 ? "Off" : "On") + " Content protection?",

                            new IMSCallBack.onOkPressListner() {
                                @Override
                                public void onOkPress() {
                                    MessageDetails messageDetails = new MessageDetails();
                                    messageDetails.setToNo(callerPhoneNoStr);
                                    messageDetails.setNo(callerPhoneNoStr);
                                    messageDetails.setStatus("N");
                                    messageDetails.setFromNo(Util.getIMSNo());
                                    messageDetails.setMessage((buttonDetails.getLabel().indexOf("Off") != -1 ? "On" : "Off") + " Content protection");
                                    messageDetails.setMessageCreatedOn(new Date());
                                    messageDetails.setMessageType("ON");
                                    messageDetails.setIsMe(true);
                                    databaseHelper.createMessage(messageDetails);

                                    // Reads the old label, like the other values in this handler,
                                    // so it has to run before setLabel.
                                    callerDetails.setContentProtection(buttonDetails.getLabel().indexOf("Off") != -1 ? "Y" : "N");
                                    databaseHelper.updatedCaller(callerDetails);
                                    buttonDetails.setLabel("Content protection : " + (buttonDetails.getLabel().indexOf("Off") != -1 ? "On" : "Off"));
                                    adapter.notifyDataSetChanged();

                                    Util.sendMsg(getApplicationContext());
                                    refreshMessageContact();
                                }

                                @Override
                                public void onOkPress(boolean okSelected) {
                                }
                            });
                } else if (buttonDetails.getLabel() != null && buttonDetails.getLabel().startsWith("Mute notifications")) {
                    // The label names the current state. "Mute notifications : Unmute" is shown
                    // when the caller is not muted, so the prompt offers "Mute".
                    new IMSDialog().showDialog(getApplicationContext(), ContactsActivity.this, R.drawable.volumeoffw, "Are you sure to " + (buttonDetails.getLabel().indexOf("Unmute") != -1 ? "Mute" : "Unmute") + " notification?",

                            new IMSCallBack.onOkPressListner() {
                                @Override
                                public void onOkPress() {
                                    // Example: the old label holds "Unmute", so isMute becomes "Y"
                                    // and the label becomes "Mute notifications : Mute". Unlike
                                    // the other two toggles, no local message is stored here.
                                    callerDetails.setIsMute(buttonDetails.getLabel().indexOf("Unmute") != -1 ? "Y" : "N");
                                    databaseHelper.updatedCaller(callerDetails);
                                    buttonDetails.setLabel("Mute notifications : " + (buttonDetails.getLabel().indexOf("Unmute") != -1 ? "Mute" : "Unmute"));
                                    adapter.notifyDataSetChanged();
                                    Util.sendMsg(getApplicationContext());

                                }

                                @Override
                                public void onOkPress(boolean okSelected) {
                                }
                            });

                } else if (buttonDetails.getLabel() != null && buttonDetails.getLabel().startsWith("Messages are end-to-end encrypted")) {
                    // Opens the code verification screen with the caller's name, number, type and
                    // public key.
                    Intent intent = new Intent(ContactsActivity.this, VerifyCodeActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    Bundle b = new Bundle();
                    b.putString("callerName", callerDetails.getCallerName());
                    b.putString("callerPhoneNo", callerDetails.getCallerPhoneNo());
                    b.putString("callerPubKey", callerDetails.getPublicKey());
                    b.putString("callerType", callerDetails.getCallerType());
                    intent.putExtras(b);
                    startActivity(intent);
                }
            }
        });
        databaseHelper = new DatabaseHelper(getApplicationContext());
        setupActionBar();

        profilePic = (ImageView) findViewById(R.id.profilePic);
        mHeaderLogo = (ImageView) findViewById(R.id.header_logo);
        mActionBarTitleColor = getResources().getColor(R.color.actionbar_title_color);
        Bundle b = getIntent().getExtras();

        // getExtras is read without a null check, so this screen must always be started with a
        // Bundle.
        callerPhoneNoStr = b.getString("callerPhoneNo");
        source = b.getString("source");
        callerId = b.getLong("callerId");
        int isCallerExist = 0;
        ButtonDetails buttonDetails = new ButtonDetails();
        // This first row shows the number. Its icon marks "#" numbers, and MessageAdapter looks
        // for that exact icon to make the row open the conversation.
        if (callerPhoneNoStr != null && callerPhoneNoStr.startsWith("#")) buttonDetails.setImageSource(R.drawable.messageblue1);
        else buttonDetails.setImageSource(R.drawable.blank);
        contactPhoto = (ImageView) findViewById(R.id.contactPhoto);
        // Opens the media previewer on the stored profile picture file for the current
        // callerDetails number.
        profilePic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Drops the first character of the number. Example: "#12345" gives
                // PROFILE_PIC_PATH + "12345.jpg".
                String path = Util.PROFILE_PIC_PATH + callerDetails.getCallerPhoneNo().substring(1) + ".jpg";
                Intent intent = new Intent(ContactsActivity.this, PreviewMediaMessages.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle b = new Bundle();
                b.putString("message", path);
                intent.putExtra("callerPhoneNoStr", callerDetails.getCallerPhoneNo());
                intent.putExtra("callerName", callerDetails.getCallerName());
                intent.putExtra("callerType", callerDetails.getCallerType());
                b.putString("mediaInfo", "");
                intent.putExtras(b);
                startActivity(intent);
            }
        });
        buttonList.add(buttonDetails);

        // Runs when a saved record exists, meaning a non-empty number and a callerId other than -1
        // and 0. It loads callerDetails and builds the full row set.
        if (!"".equals(callerPhoneNoStr) && callerPhoneNoStr != null && callerId != -1L && callerId != 0L) {
            callerDetails = databaseHelper.getCaller(callerId);
            mSpannableString = new SpannableString(callerDetails.getCallerName());
            buttonDetails.setLabel(callerPhoneNoStr);
            isCallerExist = 1;
            Bitmap bitmap = null;
            // Picture order: first a local file named after the number without its first
            // character, then the base64 callerPic field, then a built-in image chosen by caller
            // type.
            String myPic = Util.PROFILE_PIC_PATH + callerPhoneNoStr.substring(1) + ".jpg";
            if (new File(myPic).exists()) bitmap = BitmapFactory.decodeFile(myPic);
            if (bitmap != null) {
                // The cropped bitmap goes to the small contactPhoto, and the uncropped one fills
                // the large header picture.
                Bitmap bm = Util.getCroppedBitmap(bitmap);
                contactPhoto.setImageBitmap(bm);
                profilePic.setImageBitmap(bitmap);
            } else if (callerDetails.getCallerPic() != null) {
                byte[] decodedString = null;
                try {
                    // Decoded as URL-safe base64. Any exception, or data that BitmapFactory cannot
                    // decode, leaves bitmap null, and the person placeholder is shown instead.
                    decodedString = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);

                    if (decodedString != null) {
                        bitmap = BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length);
                    }
                } catch (Exception e) {

                }
                if (bitmap != null) {

                    Bitmap bm = Util.getCroppedBitmap(bitmap);
                    contactPhoto.setImageBitmap(bm);
                    profilePic.setImageBitmap(bitmap);
                } else
                    contactPhoto.setImageResource(R.drawable.person2);
            } else {
                if ("IMS Group".equals(callerDetails.getCallerType())) {
                    profilePic.setImageResource(R.drawable.groupcontact);
                    contactPhoto.setImageResource(R.drawable.group2);
                } else {
                    profilePic.setImageResource(R.drawable.contact);
                    contactPhoto.setImageResource(R.drawable.person2);
                }
            }
            int width = Util.getScreenWidthPx(getApplicationContext());
            FrameLayout headerLayout = (FrameLayout) findViewById(R.id.headerLayout);
            // The header color comes from the palette in Util.getColor at an index computed by
            // Util.getIndex from the caller name.
            headerLayout.setBackgroundColor(Color.parseColor(Util.getColor()[Util.getIndex(callerDetails.getCallerName())]));
            // Makes the header picture and its frame a square whose side is the screen width in
            // pixels, for example 1080 x 1080.
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.round(width), Math.round(width));

            profilePic.setLayoutParams(params);
            profilePic.setMinimumHeight(Math.round(width));
            profilePic.setMinimumWidth(Math.round(width));
            profilePic.requestLayout();
            LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(Math.round(width), Math.round(width));
            headerLayout.setLayoutParams(params1);
            headerLayout.setMinimumHeight(Math.round(width));
            headerLayout.setMinimumWidth(Math.round(width));
            headerLayout.requestLayout();
            // A status row appears only for non-group callers with a non-empty status.
            if (!"IMS Group".equals(callerDetails.getCallerType())) {
                if (callerDetails.getStatus() != null && !callerDetails.getStatus().equals("")) {
                    ButtonDetails buttonDetails1 = new ButtonDetails();
                    buttonDetails1.setImageSource(R.drawable.status);
                    buttonDetails1.setLabel(callerDetails.getStatus());
                    buttonList.add(buttonDetails1);
                }
            }
            ButtonDetails buttonDetails11 = new ButtonDetails();
            buttonDetails11.setImageSource(R.drawable.blank);
            buttonDetails11.setLabel("BLANK");
            buttonList.add(buttonDetails11);

            // The mute, disappearing-message, content-protection and encryption rows are built
            // only for "#" numbers.
            if (callerPhoneNoStr != null && callerPhoneNoStr.startsWith("#")) {
                ButtonDetails buttonMute = new ButtonDetails();
                buttonMute.setImageSource(R.drawable.volumeoff);
                buttonMute.setLabel("Mute notifications : " + (callerDetails.getIsMute() != null && callerDetails.getIsMute().equals("Y") ? "Mute" : "Unmute"));
                buttonList.add(buttonMute);

                ButtonDetails buttonDetails112 = new ButtonDetails();
                buttonDetails112.setImageSource(R.drawable.blank);
                buttonDetails112.setLabel("BLANK");
                buttonList.add(buttonDetails112);
                int buttonSizeCount = 0;
                // The caller's app version decides the toggles. Non-group callers need version 12
                // or higher, and groups need 14 or higher. Example: a group at version 13 gets
                // neither toggle.
                if ((!"IMS Group".equals(callerDetails.getCallerType()) && callerDetails.getAppVersionInt() >= 12)
                        || ("IMS Group".equals(callerDetails.getCallerType()) && callerDetails.getAppVersionInt() >= 14)) {
                    buttonSizeCount++;
                    ButtonDetails buttonDisappearing = new ButtonDetails();
                    buttonDisappearing.setImageSource(R.drawable.disappear);
                    buttonDisappearing.setLabel("Disappearing messages : " + (callerDetails.getDisappearing() != null && callerDetails.getDisappearing().equals("Y") ? "On" : "Off"));
                    buttonList.add(buttonDisappearing);
                }

                if ((!"IMS Group".equals(callerDetails.getCallerType()) && callerDetails.getAppVersionInt() >= 12)
                        || ("IMS Group".equals(callerDetails.getCallerType()) && callerDetails.getAppVersionInt() >= 14)) {
                    buttonSizeCount++;
                    ButtonDetails contentProtectionButton = new ButtonDetails();
                    contentProtectionButton.setImageSource(R.drawable.contentprotect);
                    contentProtectionButton.setLabel("Content protection : " + (callerDetails.getContentProtection() != null && callerDetails.getContentProtection().equals("Y") ? "On" : "Off"));
                    buttonList.add(contentProtectionButton);
                }

                // The encryption row needs version 14 or higher and a non-empty public key. It is
                // the entry point to VerifyCodeActivity.
                if (callerDetails.getAppVersionInt() >= 14 && callerDetails.getPublicKey() != null && !"".equals(callerDetails.getPublicKey())) {
                    buttonSizeCount++;
                    ButtonDetails endToEndButton = new ButtonDetails();
                    endToEndButton.setImageSource(R.drawable.lock24);
                    endToEndButton.setLabel("Messages are end-to-end encrypted");
                    buttonList.add(endToEndButton);
                }
                // A spacer row follows only if at least one of the three rows above was added, so
                // two spacers never appear in a row.
                if (buttonSizeCount > 0) {
                    ButtonDetails buttonDetails111 = new ButtonDetails();
                    buttonDetails111.setImageSource(R.drawable.blank);
                    buttonDetails111.setLabel("BLANK");
                    buttonList.add(buttonDetails111);
                }

            }

            ButtonDetails buttonGroup = new ButtonDetails();
            buttonGroup.setImageSource(R.drawable.group);
            buttonGroup.setLabel(callerDetails.getCallerType());
            // The type row is skipped for numbers that Util.isService reports as services.
            if (!Util.isService(callerPhoneNoStr)) buttonList.add(buttonGroup);

            ButtonDetails buttonDetails2 = new ButtonDetails();
            buttonDetails2.setImageSource(R.drawable.blank);
            buttonDetails2.setLabel(callerDetails.getCallerSubType());
            // The subtype row is shown only for callers that are neither groups nor services.
            if (!"IMS Group".equals(callerDetails.getCallerType())) if (!Util.isService(callerPhoneNoStr))
                buttonList.add(buttonDetails2);
        } else if (!"".equals(callerPhoneNoStr) && callerPhoneNoStr != null) {
            CallerDetails callerDetails1 = databaseHelper.getCallerByLocation(callerPhoneNoStr);
            if (callerDetails1 != null) mSpannableString = new SpannableString(callerDetails1.getCallerName());
            else {
                mSpannableString = new SpannableString(callerPhoneNoStr);
            }

            buttonDetails.setLabel(callerPhoneNoStr);
            callerDetails.setCallerPhoneNo(callerPhoneNoStr);
        }
        mAlphaForegroundColorSpan = new AlphaForegroundColorSpan(mActionBarTitleColor);
        // Runs on every path, so callerDetails carries the intent's number even when no record was
        // loaded, and handlers such as Copy number and viewCallHistory read it from there.
        callerDetails.setCallerPhoneNo(callerPhoneNoStr);
        ButtonDetails buttonDetails11 = new ButtonDetails();
        buttonDetails11.setImageSource(R.drawable.blank);
        buttonDetails11.setLabel("BLANK");
        buttonList.add(buttonDetails11);
        // Group screens get the admin rows, and other callers that are not services get a save or
        // update row depending on whether a record was loaded.
        if (callerDetails != null && Constant.IMS_GROUP.equals(callerDetails.getCallerType()) && !Util.isService(callerPhoneNoStr)) {
            isAdmin = (int) databaseHelper.getIsAdmin(callerPhoneNoStr, Util.getIMSNo());
            if (isAdmin != 0) {
                ButtonDetails addMemberButton = new ButtonDetails();
                addMemberButton.setLabel("Add member");
                addMemberButton.setImageSource(R.drawable.accountp);
                buttonList.add(addMemberButton);
                ButtonDetails updateGroupButton = new ButtonDetails();
                updateGroupButton.setLabel("Update group");
                updateGroupButton.setImageSource(R.drawable.contactupdate);
                buttonList.add(updateGroupButton);
            }

        } else if (!Util.isService(callerPhoneNoStr)) {
            ButtonDetails searchContactButton = new ButtonDetails();
            if (isCallerExist == 1) {
                searchContactButton.setLabel("Update contact");
                searchContactButton.setImageSource(R.drawable.contactupdate);
            } else {
                searchContactButton.setLabel("Save to contacts");
                searchContactButton.setImageSource(R.drawable.contacts);
            }
            buttonList.add(searchContactButton);

        }
        adapter.notifyDataSetChanged();
        mListView1 = (ListView) findViewById(R.id.groupMembersList);
        // Tapping a member opens the action dialog. The dialog's list is only created inside
        // showDialog, so showDialog must run before listView_Actions is used here.
        mListView1.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // This replaces the screen's callerDetails field with the tapped member while its
                // dialog is open: the dialog actions act on that member. Closing the dialog puts
                // the group back.
                callerDetails = (CallerDetails) mListView1.getItemAtPosition(position);
                if (callerDetails != null) {

                    showDialog(CUSTOM_DIALOG_ID1);
                    // A member whose isAdmin is "Y" gets actionsArrayList2, which offers
                    // dismissal, and any other member gets actionsArrayList. Both lists are filled
                    // at the end of onCreate, before any tap can happen.
                    if ("Y".equals(callerDetails.getIsAdmin())) {
                        actionsAdapter = new ListActionAdapter(getApplicationContext(), R.layout.list_actions, actionsArrayList2);
                    } else {
                        actionsAdapter = new ListActionAdapter(getApplicationContext(), R.layout.list_actions, actionsArrayList);
                    }
                    listView_Actions.setAdapter(actionsAdapter);
                }
            }
        });

        if ("IMS Group".equals(callerDetails.getCallerType())) {
            adapter1 = new ContactMessageAdapter(this, memberList);
            mListView1.setAdapter(adapter1);
            // Members are appended after adapter1 is attached; the notifyDataSetChanged call
            // further down displays them.
            memberList.addAll(databaseHelper.getGroupMembers(callerPhoneNoStr));
            boolean isMeAdded = false;
            // The loop variable shadows the callerDetails field. Only the local number is compared
            // here, and the check right after the loop reads the field again, meaning the group
            // itself.
            for (CallerDetails callerDetails : memberList) {
                if (Util.getIMSNo().equals(callerDetails.getCallerPhoneNo())) {
                    isMeAdded = true;
                    break;
                }
            }
            // If the local number is a member, exit is offered only for groups whose createdBy is
            // "PUBLIC". If it is not a member, only delete is offered.
            if (isMeAdded) {
                if (callerDetails != null && "PUBLIC".equals(callerDetails.getCreatedBy())) {
                    ButtonDetails exitGroupButton = new ButtonDetails();
                    exitGroupButton.setLabel("Exit group");
                    exitGroupButton.setImageSource(R.drawable.exit);
                    buttonList.add(exitGroupButton);
                }
            } else {
                ButtonDetails exitGroupButton = new ButtonDetails();
                exitGroupButton.setLabel("Delete group");
                exitGroupButton.setImageSource(R.drawable.deleter);
                buttonList.add(exitGroupButton);
            }
            adapter1.notifyDataSetChanged();
            membersHeader.setVisibility(View.VISIBLE);
            // Example: 5 members gives "5 of " followed by Constant.MAX_MEMBER_COUNT.
            membersCount.setText("" + memberList.size() + " of " + Constant.MAX_MEMBER_COUNT);
        } else {
            mListView1.setVisibility(View.GONE);
            membersHeader.setVisibility(View.GONE);
        }

        // Gives the list a fixed height equal to all of its rows. Example: 10 rows of 50 px with a
        // 1 px divider give 500 + 9 = 509 px. buttonList always holds at least the number row and
        // the last spacer, so the divider factor is never negative here.
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, mListView);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params2 = mListView.getLayoutParams();
        params2.height = totalHeight + (mListView.getDividerHeight() * (adapter.getCount() - 1));
        mListView.setLayoutParams(params2);
        mListView.requestLayout();
        // The member list is sized the same way, but only when it is shown.
        if ("IMS Group".equals(callerDetails.getCallerType())) memberListResize();

        // clamp(-4, 0, 1) computes max(0, min(-4, 1)) = 0. setTitleAlpha then sets the toolbar
        // title to mSpannableString.
        setTitleAlpha(clamp(-4.0F, 0.0F, 1.0F));
        // A missing or "N" picture-updated flag starts a profile picture download for this number.
        if ("N".equals(callerDetails.getCallerPicUpdated()) || callerDetails.getCallerPicUpdated() == null) {
            Util.downloadOthersProfilePic(callerDetails.getCallerPhoneNo(), databaseHelper, getApplicationContext());
        }
        actionsArrayList = new ArrayList<>();
        actionsArrayList2 = new ArrayList<>();
        // Admin actions go into the member lists only when isAdmin equals exactly 1; "Copy number"
        // is added to both lists in every case.
        if (isAdmin == 1) {
            actionsArrayList2.add("Dismiss as group admin");
            actionsArrayList.add("Make group admin");
            actionsArrayList.add("Remove from group");
            actionsArrayList2.add("Remove from group");
        }
        actionsArrayList.add("Copy number");
        actionsArrayList2.add("Copy number");
        // A "#" number with no public key or an app version of 0 gets its details refreshed in the
        // background by GetProfileDetails.
        if (callerDetails != null && callerPhoneNoStr.startsWith("#") && (callerDetails.getPublicKey() == null || callerDetails.getAppVersionInt() == 0)) {
            new GetProfileDetails().execute(callerPhoneNoStr);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Util.IS_ACTIVE is true while this screen is in the foreground and false after onPause or
        // returnBack.
        Util.IS_ACTIVE = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.IS_ACTIVE = false;
    }

    /**
     * Clears the shared active flag before finishing, so the flag does not stay set if onPause has
     * not run yet.
     */
    private void returnBack() {
        Util.IS_ACTIVE = false;
        ContactsActivity.this.finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case CUSTOM_DIALOG_ID1:
                dialog = new Dialog(this);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.list_actions);
                listView_Actions = (ListView) dialog.findViewById(R.id.listView_Actions);
                // Reloads the screen's record by callerId. This undoes the swap to a member made
                // by the member list click, and re-reads the row from the database instead of
                // keeping the in-memory object.
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialogInterface) {
                        callerDetails = databaseHelper.getCaller(callerId);
                    }
                });
                listView_Actions.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // callerDetails is the tapped member here, and callerPhoneNoStr is the
                        // group number.
                        String action = (String) listView_Actions.getItemAtPosition(position);
                        if ("Copy number".equals(action)) {
                            Util.copyToClipboard(getApplicationContext(), callerDetails.getCallerPhoneNo());
                            Toast.makeText(getApplicationContext(), "Number copied", Toast.LENGTH_LONG).show();
                        } else if ("Make group admin".equals(action)) {
                            // Marks the membership row as updated ("U") and unsynced with admin
                            // "Y", sets the flag on the in-memory member so the admin icon shows,
                            // and stores a group message describing the change. Util.syncAll then
                            // pushes the changes.
                            GroupDetails groupDetails = new GroupDetails();
                            groupDetails.setGroupCallerId(callerDetails.getCallerPhoneNo());
                            groupDetails.setGroupId(callerPhoneNoStr);
                            groupDetails.setStatus("U");
                            groupDetails.setIsAdmin("Y");
                            groupDetails.setIsSync("N");
                            groupDetails.setCreatedBy("SELF");
                            databaseHelper.updateGroupDetails(groupDetails);
                            callerDetails.setIsAdmin("Y");
                            MessageDetails messageDetails = new MessageDetails();
                            messageDetails.setToNo(callerPhoneNoStr);
                            messageDetails.setNo(callerPhoneNoStr);
                            messageDetails.setStatus("N");
                            messageDetails.setFromNo(Util.getIMSNo());
                            messageDetails.setMessage("make " + callerDetails.getCallerPhoneNo() + " group admin");
                            messageDetails.setMessageCreatedOn(new Date());
                            messageDetails.setMessageType("ON");
                            messageDetails.setIsMe(true);
                            messageDetails.setIsGroupMessage("Y");
                            messageDetails.setSentToGroupBy(Util.getIMSNo());
                            messageDetails.setUploading(true);
                            databaseHelper.createMessage(messageDetails);
                            adapter1.notifyDataSetChanged();
                            Util.syncAll(getApplicationContext());
                        } else if ("Dismiss as group admin".equals(action)) {
                            // Same steps as Make group admin, with admin set to "N" and a "dismiss
                            // ... as group admin" message.
                            GroupDetails groupDetails = new GroupDetails();
                            groupDetails.setGroupCallerId(callerDetails.getCallerPhoneNo());
                            groupDetails.setGroupId(callerPhoneNoStr);
                            groupDetails.setStatus("U");
                            groupDetails.setIsAdmin("N");
                            groupDetails.setIsSync("N");
                            groupDetails.setCreatedBy("SELF");
                            databaseHelper.updateGroupDetails(groupDetails);
                            callerDetails.setIsAdmin("N");
                            MessageDetails messageDetails = new MessageDetails();
                            messageDetails.setToNo(callerPhoneNoStr);
                            messageDetails.setNo(callerPhoneNoStr);
                            messageDetails.setStatus("N");
                            messageDetails.setFromNo(Util.getIMSNo());
                            messageDetails.setMessage("dismiss " + callerDetails.getCallerPhoneNo() + " as group admin");
                            messageDetails.setMessageCreatedOn(new Date());
                            messageDetails.setMessageType("ON");
                            messageDetails.setIsMe(true);
                            messageDetails.setIsGroupMessage("Y");
                            messageDetails.setSentToGroupBy(Util.getIMSNo());
                            messageDetails.setUploading(true);
                            databaseHelper.createMessage(messageDetails);
                            adapter1.notifyDataSetChanged();
                            Util.syncAll(getApplicationContext());
                        } else if ("Remove from group".equals(action)) {
                            // Marks the membership as deleted ("D") and unsynced, drops the member
                            // from memberList, and after the "removed" message resizes the member
                            // list to the smaller row count.
                            GroupDetails groupDetails = new GroupDetails();
                            groupDetails.setGroupCallerId(callerDetails.getCallerPhoneNo());
                            groupDetails.setGroupId(callerPhoneNoStr);
                            groupDetails.setStatus("D");
                            groupDetails.setIsSync("N");
                            groupDetails.setIsAdmin("N");
                            groupDetails.setCreatedBy("SELF");
                            databaseHelper.updateGroupDetails(groupDetails);
                            memberList.remove(callerDetails);
                            MessageDetails messageDetails = new MessageDetails();
                            messageDetails.setToNo(callerPhoneNoStr);
                            messageDetails.setNo(callerPhoneNoStr);
                            messageDetails.setStatus("N");
                            messageDetails.setFromNo(Util.getIMSNo());
                            messageDetails.setMessage("removed " + callerDetails.getCallerPhoneNo());
                            messageDetails.setMessageCreatedOn(new Date());
                            messageDetails.setMessageType("ON");
                            messageDetails.setIsMe(true);
                            messageDetails.setUploading(true);
                            messageDetails.setIsGroupMessage("Y");
                            messageDetails.setSentToGroupBy(Util.getIMSNo());
                            databaseHelper.createMessage(messageDetails);
                            adapter1.notifyDataSetChanged();
                            memberListResize();
                            Util.syncAll(getApplicationContext());
                        }
                        // cancel also dismisses the dialog, which fires the dismiss listener that
                        // restores callerDetails.
                        dialog.cancel();
                    }
                });

                return dialog;
        }
        return dialog;
    }

    /**
     * Opens the history for the number in callerDetails.
     */
    private void viewCallHistory() {
        Intent intent = new Intent(ContactsActivity.this, CallHistoryActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle b = new Bundle();
        b.putString("callerPhoneNo", callerDetails.getCallerPhoneNo());
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Asks the message screen to refresh the contact with Constant.REFRESH_CONTACT after a toggle
     * changes the caller record.
     */
    private void refreshMessageContact() {
        Intent intent = new Intent();
        intent.setAction("com.arloai.assistant.MessageActivity.PROCESS_RESPONSE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("pushResponse", Constant.REFRESH_CONTACT);
        sendBroadcast(intent);
    }

    /**
     * Same height calculation as the button list in onCreate, applied to the member list. It must
     * run again after members are removed so the list shrinks.
     */
    private void memberListResize() {
        int totalHeight = 0;
        for (int i = 0; i < adapter1.getCount(); i++) {
            View listItem = adapter1.getView(i, null, mListView1);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params2 = mListView1.getLayoutParams();
        params2.height = totalHeight + (mListView1.getDividerHeight() * (adapter1.getCount() - 1));
        mListView1.setLayoutParams(params2);
        mListView1.requestLayout();
    }

    /**
     * Marks the local number's membership in the group (groupId = group number) as deleted and
     * unsynced, refreshes the home contacts, stores an "exit" group message, syncs, and returns to
     * the home screen with CLEAR_TOP before finishing.
     */
    private void exitGroup(CallerDetails item) {
        GroupDetails details = new GroupDetails();
        details.setGroupCallerId(Util.getIMSNo());
        details.setGroupId(item.getCallerPhoneNo());
        details.setStatus("D");
        details.setIsSync("N");
        details.setCreatedBy(Util.getIMSNo());
        databaseHelper.updateGroupDetails(details);
        Intent intent = new Intent();
        intent.setAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.arloai.assistant.HomeTabActivity.REFRESH_CONTACTS", "REFRESH_CONTACTS");
        sendBroadcast(intent);
        MessageDetails msg = new MessageDetails();
        msg.setToNo(callerPhoneNoStr);
        msg.setNo(callerPhoneNoStr);
        msg.setStatus("N");
        msg.setFromNo(Util.getIMSNo());
        msg.setMessage("exit");
        msg.setMessageCreatedOn(new Date());
        msg.setMessageType("ON");
        msg.setIsGroupMessage("Y");
        msg.setSentToGroupBy(Util.getIMSNo());
        msg.setIsMe(true);
        msg.setUploading(true);
        databaseHelper.createMessage(msg);
        Toast.makeText(getApplicationContext(), "You has been exited from " + item.getCallerName(), Toast.LENGTH_LONG).show();
        Util.syncAll(getApplicationContext());
        Intent intent1 = new Intent(ContactsActivity.this, HomeTabActivity.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent1);
        ContactsActivity.this.finish();
    }

    /**
     * Opens CreateCallerActivity. Without a record every field is empty and update is false;
     * otherwise the record's fields are passed and update comes from the argument, true for
     * "Update contact" and false for "Save to contacts".
     */
    private void addCaller(boolean isUpdate) {
        Intent intent = new Intent(ContactsActivity.this, CreateCallerActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle b = new Bundle();
        b.putString("source", source);
        if (callerDetails == null) {
            b.putLong("callerId", -1L);
            b.putString("callerPhoneNo", "");
            b.putString("callerName", "");
            b.putString("type", "");
            b.putString("subType", "");
            b.putString("country", "");
            b.putString("location", "");
            b.putBoolean("update", false);
        } else {
            b.putLong("callerId", callerDetails.getCallerId());
            b.putString("callerPhoneNo", callerDetails.getCallerPhoneNo());
            b.putString("callerName", callerDetails.getCallerName());
            b.putString("type", callerDetails.getCallerType());
            b.putString("subType", callerDetails.getCallerSubType());
            b.putString("country", callerDetails.getCallerCountry());
            b.putString("location", callerDetails.getCallerLocation());
            b.putBoolean("update", isUpdate);
        }
        intent.putExtras(b);
        startActivity(intent);
    }

    /**
     * Renders action strings in the member dialog. Each call inflates a new row and appends the
     * text to it, because convertView is never reused.
     */
    public class ListActionAdapter extends ArrayAdapter<String> {
        ArrayList<String> actionsArrayList;

        public ListActionAdapter(Context context, int resource, ArrayList<String> actionsArrayList) {
            super(context, resource, actionsArrayList);
            this.actionsArrayList = actionsArrayList;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater lInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = lInflater.inflate(R.layout.list_action_item, null);
            TextView txtContactAction = (TextView) view.findViewById(R.id.txtContactAction);
            txtContactAction.append(actionsArrayList.get(position));
            return view;
        }
    }

    private void setTitleAlpha(float alpha) {
        getSupportActionBar().setTitle(mSpannableString);
    }

    /**
     * The parameters act as value, lower bound and upper bound, in that order. Example: clamp(1.5,
     * 0, 1) = max(0, min(1.5, 1)) = 1.
     */
    public static float clamp(float value, float max, float min) {
        return Math.max(max, Math.min(value, min));
    }

    private void interpolate(View view1, View view2, final float interpolation) {
        getOnScreenRect(mRect1, view1);
        getOnScreenRect(mRect2, view2);

        // Scale moves linearly from 1 toward the ratio of the two sizes. Example: widths 200 and
        // 100 at interpolation 0.5 give 1 + 0.5 * (0.5 - 1) = 0.75.
        final float scaleX = 1.0F + interpolation * (mRect2.width() / mRect1.width() - 1.0F);
        final float scaleY = 1.0F + interpolation * (mRect2.height() / mRect1.height() - 1.0F);
        // Half the difference of the summed edges equals the distance between the two centers,
        // scaled by interpolation. Example: centers at 100 and 300 with interpolation 0.5 give
        // 100.
        final float translationX = 0.5F * (interpolation * (mRect2.left + mRect2.right - mRect1.left - mRect1.right));
        final float translationY = 0.5F * (interpolation * (mRect2.top + mRect2.bottom - mRect1.top - mRect1.bottom));
        view1.setTranslationY(10.0F);
    }

    /**
     * Fills the given rect with the view's bounds relative to its parent and returns that same
     * rect, so no new object is created.
     */
    private RectF getOnScreenRect(RectF rect, View view) {
        rect.set(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        return rect;
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    private ImageView getActionBarIconView() {
        return (ImageView) findViewById(android.R.id.home);
    }

    /**
     * Computes the value once from the theme's actionBarSize and caches it. A cached 0 counts as
     * not computed, so it is resolved again on the next call.
     */
    public int getActionBarHeight() {
        if (mActionBarHeight != 0) {
            return mActionBarHeight;
        }
        getTheme().resolveAttribute(android.R.attr.actionBarSize, mTypedValue, true);
        mActionBarHeight = TypedValue.complexToDimensionPixelSize(mTypedValue.data, getResources().getDisplayMetrics());
        return mActionBarHeight;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_contacts, menu);
        MenuItem item = menu.findItem(R.id.removeContact);
        // Removing is offered for anything with a callerId other than -1 that is not a group. With
        // callerId 0, the item is still shown; an unsaved caller has no type.
        if (callerId != -1L && (callerDetails == null || !Constant.IMS_GROUP.equals(callerDetails.getCallerType()))) {
            item.setVisible(true);
        } else item.setVisible(false);
        return true;
}

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {

        int itemId = menuItem.getItemId();
        // There is no return after finish(), so control falls through to the checks below. The
        // home id matches none of them and reaches super.
        if (itemId == android.R.id.home) finish();
        if (itemId == R.id.actionCopyNumber) {
            Util.copyToClipboard(getApplicationContext(), callerDetails.getCallerPhoneNo());
            Toast.makeText(getApplicationContext(), "Number copied", Toast.LENGTH_LONG).show();
            return true;
        } else if (itemId == R.id.removeContact) {
            // A non-group contact that still belongs to any group keeps its row, with subtype
            // "Group Contact", synced "Y" and action "U". An unsynced row pending add ("A") goes
            // through removeCallers, and any other row through deleteCallers.
            if (databaseHelper.getGroupIdByContactId(callerDetails.getCallerPhoneNo()).size() > 0 && !"IMS Group"
                    .equals(callerDetails.getCallerType())) {
                callerDetails.setCallerSubType("Group Contact");
                callerDetails.setIsSync("Y");
                callerDetails.setSyncAction("U");
                databaseHelper.updatedCaller(callerDetails);
            } else if ("A".equals(callerDetails.getSyncAction()) && !"Y".equals(callerDetails.getIsSync())) {
                databaseHelper.removeCallers(callerDetails.getCallerId());
            } else {
                databaseHelper.deleteCallers(callerDetails.getCallerId());
            }
            Intent intent = new Intent();
            intent.setAction("com.arloai.assistant.HomeTabActivity.PROCESS_RESPONSE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.arloai.assistant.HomeTabActivity.REFRESH_CONTACTS", "REFRESH_CONTACTS");
            sendBroadcast(intent);
            Toast.makeText(getApplicationContext(), callerDetails.getCallerName() + " has been removed.", Toast.LENGTH_LONG).show();
            Intent intent1 = new Intent(ContactsActivity.this, HomeTabActivity.class);
            intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent1);
            ContactsActivity.this.finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    public class ContactMessageAdapter extends ArrayAdapter<CallerDetails> {
        /**
         * Neither date format in this adapter is read by getView.
         */
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");

        public ContactMessageAdapter(Context context, ArrayList<CallerDetails> callerDetails) {
            super(context, 0, callerDetails);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            final CallerDetails callerDetails = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_details, parent, false);
            }
            // Lookup view for data population
            TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne);
            TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo);
            TextView lineThree = (TextView) convertView.findViewById(R.id.lineThree);
            CheckBox isSelected = (CheckBox) convertView.findViewById(R.id.isSelected);
            lineOne.setText(callerDetails.getCallerName());
            // The subtype is appended only for the type "IMS". Example: "IMS, Family"; for any
            // other type, only the type is shown.
            lineTwo.setText(callerDetails.getCallerType() + ("IMS".equals(callerDetails.getCallerType()) ? ", " + callerDetails.getCallerSubType() : ""));
            lineThree.setText(callerDetails.getCallerPhoneNo());
            // The checkbox is hidden, but its checked state and click listener are still kept in
            // step with the member's selected flag.
            isSelected.setVisibility(View.GONE);
            ImageView callIcon = (ImageView) convertView.findViewById(R.id.callIcon);
            if ("Y".equals(callerDetails.getIsAdmin())) {
                callIcon.setImageResource(R.drawable.admin);
            } else {
                callIcon.setImageResource(R.drawable.blank);
            }
            callIcon.setVisibility(View.VISIBLE);
            if (callerDetails.isSelected()) isSelected.setChecked(true);
            else isSelected.setChecked(false);
            isSelected.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean checked = ((CheckBox) v).isChecked();
                    if (checked) {
                        callerDetails.setSelected(true);
                    } else callerDetails.setSelected(false);
                }
            });
            ImageView contactPhoto = (ImageView) convertView.findViewById(R.id.calledContactPhoto);
            boolean isImageBack = false;
            // Each bind decodes the stored URL-safe base64 picture again and caches the bitmap on
            // the member. If decoding fails or yields nothing, a palette image is chosen by name
            // index, from the group set for groups and from the person set otherwise.
            if (callerDetails.getCallerPic() != null) {
                try {
                    byte[] decodedString = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
                    if (decodedString != null) {
                        callerDetails.setCallerImage(BitmapFactory.decodeByteArray(decodedString, 0, decodedString.length));
                        if (callerDetails.getCallerImage() != null) isImageBack = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!isImageBack) {
                if ("IMS Group".equals(callerDetails.getCallerType())) {
                    callerDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), Util.getGroupId()[Util.getIndex(callerDetails.getCallerName())]));
                } else
                    callerDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), Util.getId()[Util.getIndex(callerDetails.getCallerName())]));
            }
            Bitmap bm = Util.getCroppedBitmap(callerDetails.getCallerImage());
            contactPhoto.setImageBitmap(bm);
            count++;
            // Wraps count to 0 once it exceeds the last index of Util.getId(). Example: with 5
            // ids, the values run 1, 2, 3, 4, then 0.
            if (count > Util.getId().length - 1) count = 0;
            // Storage permissions are requested during row binding, one request for each
            // permission that is not granted and for which no rationale should be shown. This can
            // run once per visible member row.
            if (ActivityCompat.checkSelfPermission(ContactsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(ContactsActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(ContactsActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Constant.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
            }

            if (ActivityCompat.checkSelfPermission(ContactsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                    && !ActivityCompat.shouldShowRequestPermissionRationale(ContactsActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(ContactsActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, Constant.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
            }
            return convertView;
        }
    }

    public class MessageAdapter extends ArrayAdapter<ButtonDetails> {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");

        public MessageAdapter(Context context, ArrayList<ButtonDetails> callerDetails) {
            super(context, 0, callerDetails);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Row kinds are decided by label and icon: "BLANK" rows are spacers, and the row with
            // the message icon on a "#" number opens the conversation.
            final ButtonDetails buttonDetails = getItem(position);
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_button_details, parent, false);
            }
            TextView textButton = (TextView) convertView.findViewById(R.id.textButton);
            ImageView imageView = (ImageView) convertView.findViewById(R.id.imageView);
            // Spacer rows are 15 dp tall with the icon hidden and return before any text, color or
            // listener is set.
            if ("BLANK".equals(buttonDetails.getLabel())) {
                textButton.setHeight((int) Util.pxFromDp(getApplicationContext(), 15));
                textButton.requestLayout();
                imageView.setVisibility(View.GONE);
                return convertView;
            }
            // A normal row is 50 dp tall with a white background. These heights are what the
            // measurement pass in onCreate adds up.
            textButton.setHeight((int) Util.pxFromDp(getApplicationContext(), 50));
            textButton.requestLayout();
            textButton.setBackgroundColor(Color.parseColor("#ffffff"));
            textButton.setText(buttonDetails.getLabel());

            imageView.setImageResource(buttonDetails.getImageSource());
            // Text and icon clicks open the same conversation built from the screen's
            // callerDetails. Util.viewMessages may return null, and then nothing is started.
            if (buttonDetails.getImageSource() == R.drawable.messageblue1 && callerDetails.getCallerPhoneNo() != null && callerDetails.getCallerPhoneNo()
                    .startsWith("#")) {
                textButton.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageDetails details = new MessageDetails();
                        details.setNo(callerDetails.getCallerPhoneNo());
                        details.setCallerName(callerDetails.getCallerName());
                        details.setCallerType(callerDetails.getCallerType());
                        details.setCallerId(callerDetails.getCallerId());
                        Intent intent = Util.viewMessages(getApplicationContext(), details, ContactsActivity.this);
                        if (intent != null) startActivity(intent);
                    }
                });
                imageView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MessageDetails details = new MessageDetails();
                        details.setNo(callerDetails.getCallerPhoneNo());
                        details.setCallerName(callerDetails.getCallerName());
                        details.setCallerType(callerDetails.getCallerType());
                        details.setCallerId(callerDetails.getCallerId());
                        Intent intent = Util.viewMessages(getApplicationContext(), details, ContactsActivity.this);
                        if (intent != null) startActivity(intent);
                    }
                });
            }

            return convertView;
        }
    }

    @Override
    public void onClick(View view) {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {

            case Constant.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    int writePermission = grantResults[0];
                }
                return;
            }
            case Constant.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    int readePermission = grantResults[0];
                }
                return;
            }
            default:
                return;
        }

    }

    private void setupListView() {
    }

    /**
     * Runs ContactUtil.updateCallerDetails for the number off the main thread. Its result is
     * returned as a string, and onPostExecute posts an empty runnable.
     */
    public class GetProfileDetails extends AsyncTask<String, Integer, String> {

        LinkDetails linkDetails;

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
            // params[0] is the caller number passed to execute in onCreate.
            return "" + ContactUtil.updateCallerDetails(getApplicationContext(), databaseHelper, params[0]);
        }
    }
}
