/*
 * Runs one chat conversation screen. On activity creation it binds views from the host activity,
 * reads the caller from the fragment arguments and loads the stored messages through
 * DatabaseHelper into messageList, which MessageAdapter renders; it also wires the send, camera,
 * reply, link-preview and options-menu actions. Outgoing text goes through sendTextMessage, which
 * stores the row, appends it with displayMessage and starts SendMessage in the background. Media
 * goes through sendMedia, while uploadImage and SendImageMessage upload the file bytes and later
 * rewrite the stored row with its final path and status. The list listeners and the options menu
 * share the selection state (messageDetails, lastSelectedPos, isSelectedMode), and a broadcast
 * receiver rebuilds the list whenever sent, received or delivered notices arrive.
 */
package com.bralatix.app.ui.message;

import android.Manifest;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.NavController;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.storage.OnPausedListener;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageException;
import com.google.firebase.storage.StorageMetadata;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.adapter.MessageAdapter;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.LinkDetails;
import com.bralatix.app.bean.MediaDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.bean.PropertyConfig;
import com.bralatix.app.call.CallClient;
import com.bralatix.app.contacts.SelectContactActivity;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.editor.EditMediaMessages;
import com.bralatix.app.tabactivity.HomeTabActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.ContactUtil;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.ImageUtil;
import com.bralatix.app.util.MessagingUtil;
import com.bralatix.app.util.SecurityUtil;
import com.bralatix.app.util.StorageUtil;
import com.bralatix.app.util.Util;
import com.bralatix.app.viewer.PreviewAppMessages;
import com.bralatix.app.viewer.PreviewLiveMessages;
import com.bralatix.app.viewer.PreviewMediaMessages;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Views are looked up through getActivity() rather than the inflated root, so every view access in
 * this class assumes the fragment layout is already attached to the activity window.
 */
public class MessageFragment extends Fragment implements View.OnClickListener {

    private static final int CERTIFICATES = 0x1;

    /**
     * Obtained once in onCreateView and scoped to this fragment; nothing else in the class reads
     * it.
     */
    private MessageViewModel productViewModel;
    /**
     * When true, each tick of the reload loop started in onActivityCreated calls
     * notifyDataSetChanged, so live rows are redrawn without touching the database.
     */
    private boolean liveMessage=false;
    /**
     * Reload interval in seconds: 3*60*1 = 180, so the loop first fires and then repeats every
     * 180000 ms. A value of -1 stops the loop from posting itself again.
     */
    private int liveMessageReload=3*60*1;
    /**
     * Set in onActivityCreated when the caller's type equals Constant.IMS_GROUP. It changes the
     * media-info captions, the action bar subtitle and the group fields of outgoing messages.
     */
    private boolean isGroupMessage=false;

    private MessageAdapter adapter;
    /**
     * Backing list shared with MessageAdapter. Besides real messages it holds synthetic rows:
     * displayType 2 for a date separator and 3 for the marker placed first when older messages
     * were left out. Stored rows of type N or ON are switched to displayType 4.
     */
    private ArrayList<MessageDetails> messageList = new ArrayList<MessageDetails>();
    private ListView messagesContainer;
    private EditText messageET;
    private ImageButton sendBtn,smilyBtn,cameraBtn,replyCloseBtn;
    /**
     * replied and link select which header sendTextMessage prepends, and repliedImage decides
     * whether a thumbnail from replyImage is encoded into it. All share the one repliedPanel, so
     * clearing one kind of panel resets the other.
     */
    private boolean forwarded=false,replied=false,repliedImage=false,link=false;
    private String callerName,callerType;
    /**
     * Conversation key read from the arguments; every database lookup, removal and outgoing
     * message in this class uses it.
     */
    public String callerPhoneNoStr;
    CallerDetails callerDetails;
    CheckBox checkBox;
    MediaPlayer mediaPlayer;
    private DatabaseHelper databaseHelper;
    private MessageDetails messageDetails,replyMessageDetails;
    /**
     * Adapter position of the highlighted row, or -1 when nothing is selected. It is also used as
     * the index into messageList when a local delete runs.
     */
    private int lastSelectedPos=-1;
    /**
     * The SubMenu fields stay null until onCreateOptionsMenu runs; selectMessage, deSelect and the
     * menu handlers dereference them without checks.
     */
    private SubMenu deleteMenu=null;
    private SubMenu shareMenu=null;
    private SubMenu forwardMenu=null;
    private SubMenu replyMenu=null;
    private SubMenu copyMenu=null;
    private SubMenu creatShortcut=null;
    private SubMenu attachmentMenu,searchMenu;
    private FrameLayout background;
    /**
     * Request codes that onActivityResult matches. Gallery, camera and video all use
     * RESULT_LOAD_IMAGE because each returns through EditMediaMessages.
     */
    private static int RESULT_LOAD_IMAGE = 1;
    private static int RESULT_LOAD_DOC = 2;
    private static int RESULT_LOAD_AUDIO = 3;
    private ArrayList<MessageDetails> lastMessages;
    private boolean smily=false;
    /**
     * Paging window: messageCount starts at MAX_MESSAGE (40) and grows by 40 with each
     * loadOldMessage. loadOldMessages starts at size - messageCount, so with 100 stored messages
     * and a window of 40 it shows rows 60 to 99.
     */
    private int startMessage=0;
    private int MAX_MESSAGE=40;
    private int messageCount=MAX_MESSAGE;
    private boolean sendVideo=false;
    /**
     * Stays true for one-to-one chats. For groups it is set false and becomes true again only when
     * the user's own number appears among the members; while false, input, themes and attachments
     * are blocked.
     */
    boolean existInGroup=true;
    /**
     * Running state used while appending rows. lastDate is the date text of the last separator and
     * form is the sender of the last counted row; they decide when a date row is inserted and
     * whether a message continues the previous sender's run.
     */
    String lastDate=null,form=null;
    /**
     * Reference date handed to getStrDate and to the adapter, so the date labels are computed
     * against the moment the screen was set up.
     */
    Date dt=new Date();
    /**
     * Comma-joined member names, filled before setupActionBar shows them as the subtitle.
     */
    StringBuffer groupMembers=new StringBuffer();
    public boolean isSelectedMode=false;
    NotificationManager mNotificationManager=null;
    private TextView replyFrom,replyTxtMessage,replyTxtMessage2;
    private LinearLayout replyHeader;
    LinearLayout repliedPanel;
    ImageView replyImage;
    /**
     * Registered in onActivityCreated and unregistered in onDestroy.
     */
    private MessageSyncRequestReceiver receiver;
    String replyFromTxt;
    private ProgressDialog progressBar;
    /**
     * startFetch is true while FetchLinkDetails runs, so further keystrokes do not start another
     * fetch. url holds the link whose preview is shown, and null means no preview.
     */
    boolean startFetch=false;
    String url="";
    /**
     * Created on a background thread by CallManager. The __CALL__ command runs only while this is
     * null, and __SEND__ and __RTEST run only once it is set.
     */
    CallClient client=null;
    /**
     * Created with the fragment and posted to by the reload loop; returnBack removes every pending
     * callback, which ends the loop.
     */
    Handler handler = new Handler();

    /**
     * Snapshot loaded once in onActivityCreated. loadOldMessage re-windows this same list, whereas
     * refreshMessage queries the database again.
     */
    List<MessageDetails> messages;


    /**
     * Only inflates the layout and enables the options menu. Enabling the menu matters because
     * onCreateOptionsMenu creates the submenus that selection handling depends on.
     */
    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        productViewModel =
                ViewModelProviders.of(this).get(MessageViewModel.class);
        View root = inflater.inflate(R.layout.fragment_message, container, false);
        setHasOptionsMenu(true);


        return root;
    }

    /**
     * Performs all setup here rather than in onCreateView because the views are found through the
     * activity. An exception anywhere in the try block skips the remaining setup, but the
     * permission requests, folder setup, reload loop and back handling after it still run.
     */
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            dt = new Date();
            // These lookups succeed only because the fragment's inflated layout is already part of
            // the activity hierarchy at this point in the lifecycle.
            background = (FrameLayout)getActivity().findViewById(R.id.background);
            messagesContainer = (ListView)getActivity().findViewById(R.id.messagesContainer);
            messageET = (EditText)getActivity().findViewById(R.id.messageEdit);
            sendBtn = (ImageButton)getActivity().findViewById(R.id.chatSendButton);
            cameraBtn = (ImageButton)getActivity().findViewById(R.id.cameraBtn);
            smilyBtn = (ImageButton)getActivity().findViewById(R.id.smily);
            // The helper must exist before the caller lookup below and before the adapter, which
            // receives the same instance.
            databaseHelper=new DatabaseHelper((MainActivity)getActivity());
            replyCloseBtn =(ImageButton) getActivity().findViewById(R.id.replyCloseBtn);
            sendBtn.setOnClickListener(this);
            cameraBtn.setOnClickListener(this);
            replyCloseBtn.setOnClickListener(this);
            repliedPanel = (LinearLayout)getActivity().findViewById(R.id.repliedPanel);
            repliedPanel.setVisibility(View.GONE);
            // The arguments must carry callerPhoneNo, callerName and callerType. Missing arguments
            // throw here, and the catch at the end then skips the remaining setup.
            callerPhoneNoStr = getArguments().getString("callerPhoneNo");
            callerName = getArguments().getString("callerName");
            callerType =getArguments().getString("callerType");
            callerDetails = databaseHelper.getCallerByPhoneNo(callerPhoneNoStr);
            // FLAG_SECURE keeps the window out of screenshots and non-secure displays while a
            // content-protected chat is open.
            if(callerDetails!=null&&"Y".equals(callerDetails.getContentProtection())){
                ((MainActivity)getActivity()).getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
            }
            replyFrom=(TextView) getActivity().findViewById(R.id.replyFrom);
            replyTxtMessage=(TextView) getActivity().findViewById(R.id.replyTxtMessage);
            replyTxtMessage2=(TextView) getActivity().findViewById(R.id.replyTxtMessage2);
            replyHeader=(LinearLayout) getActivity().findViewById(R.id.replyHeader);
            replyImage=(ImageView) getActivity().findViewById(R.id.replyImage);
            repliedPanel.setVisibility(View.GONE);
            forwarded=false;
            replied =false;
            mNotificationManager =(NotificationManager) ((MainActivity)getActivity()).getSystemService(Context.NOTIFICATION_SERVICE);
            lastMessages = new ArrayList<MessageDetails>();
            // The adapter wraps the same messageList object, so rows added or cleared elsewhere
            // appear after notifyDataSetChanged. It also receives this fragment and dt.
            adapter = new MessageAdapter((MainActivity)getActivity(), this, messageList,databaseHelper,dt,callerName);
            messagesContainer.setAdapter(adapter);


            // For a group, builds the member-name subtitle and checks membership in one pass. For
            // example, members named A and B give "A,B", and finding the user's own number among
            // them restores existInGroup.
            if(callerDetails!=null&&Constant.IMS_GROUP.equals(callerDetails.getCallerType())){
                isGroupMessage=true;
                existInGroup=false;
                List<CallerDetails> memberList = databaseHelper.getGroupMembers(callerPhoneNoStr);
                for (CallerDetails c : memberList) {
                    if(groupMembers.length()==0){
                        groupMembers.append(c.getCallerName());
                    }else{
                        groupMembers.append(",");
                        groupMembers.append(c.getCallerName());
                    }
                    if(Util.getIMSNo().equals(c.getCallerPhoneNo())){
                        existInGroup=true;
                    }
                }
                // The emoji button is hidden for every group chat, whether or not the user is
                // still a member.
                smilyBtn.setVisibility(View.GONE);
            }
            // Must run after the member loop, because the subtitle reads groupMembers.
            setupActionBar();

            // These arguments are present only when the screen is opened to forward or share; type
            // decides which branch further down sends something immediately.
            String type=getArguments().getString("type");
            String message=getArguments().getString("message");
            String linkMsg=getArguments().getString("linkMsg");
            String frdmessage=getArguments().getString("frdmessage");


            /**************************Reading last messages*********************/
                messages = databaseHelper.getMessageDetailsByNo(callerPhoneNoStr);
                // Shows the newest messageCount rows of the snapshot; messageList is still empty
                // here, so nothing needs clearing first.
                loadOldMessages(messages, callerPhoneNoStr);

            messagesContainer.setLongClickable(true);
            messagesContainer.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

                // A long press routes to selectMessage, which toggles the selection and the
                // contextual menu items. An exception is shown as a toast and the press is still
                // consumed.
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                    try {
                        messageDetails = (MessageDetails)messagesContainer.getItemAtPosition(position);
                        return  selectMessage( position, messageDetails);
                    } catch (Exception e) {
                        Toast.makeText(((MainActivity)getActivity()), e.getMessage(), Toast.LENGTH_LONG).show();
                    }
                    return true;
                }
            });

            messagesContainer.setOnItemClickListener (new AdapterView.OnItemClickListener() {
                // In selection mode a tap highlights another visible row. The child index is the
                // position minus (first visible minus header count): position 25 with row 20 first
                // visible and no headers gives child 5.
                @Override
                public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {

                    try {
                        messageDetails = (MessageDetails)messagesContainer.getItemAtPosition(position);
                        if(isSelectedMode){
                            int selectedPos=(position-(messagesContainer.getFirstVisiblePosition()-messagesContainer.getHeaderViewsCount()));
                            // Only message rows of display type 0 or 1 can be highlighted, never
                            // date or marker rows, and only while the row is on screen.
                            if ((messageDetails.getDisplayType() == 1 || messageDetails.getDisplayType() == 0) && messagesContainer.getChildAt(selectedPos) != null) {
                                messagesContainer.getChildAt(selectedPos).setBackgroundColor(Util.getColorWithAlpha(Color.LTGRAY, 0.5f));
                                lastSelectedPos = position;
                            }
                        }
                    } catch (Exception e) {
                        Toast.makeText(((MainActivity)getActivity()), e.getMessage(), Toast.LENGTH_LONG).show();
                    }

                }
            });

            // Watches the input box to drive the link preview, which shares repliedPanel with the
            // reply preview.
            messageET.addTextChangedListener(new TextWatcher() {
                public void afterTextChanged(Editable s) {}
                public void beforeTextChanged(CharSequence s, int start,int count, int after) {}
                public void onTextChanged(CharSequence s, int start,int before, int count) {
                    if (s.length() != 0) {
                        // Nothing happens while a fetch is running or a reply is pending, so a
                        // link preview cannot overwrite the reply panel.
                        if(!startFetch&&!replied) {
                            if (messageET.getText().toString().indexOf("http://") != -1 ||
                                    messageET.getText().toString().indexOf("https://") != -1) {
                                // Util.getIndex and Util.getUrl decide whether the text contains a
                                // usable link. If they find none, the preview state is cleared.
                                if(Util.getIndex(messageET.getText().toString(),0)!=-1) {
                                     String foundUrl=Util.getUrl(messageET.getText().toString());
                                    // A new fetch starts only when the detected URL differs from
                                    // the one already previewed; that one keeps its preview.
                                    if(foundUrl!=null&&(url==null||!url.equals(foundUrl))) {
                                        // A previous preview is hidden and its url forgotten
                                        // before the fetch for the new link starts.
                                        if (url != null) {
                                            repliedPanel.setVisibility(View.GONE);
                                            url = null;
                                            link = false;
                                        }
                                        startFetch = true;
                                        // The fetch result is applied in
                                        // FetchLinkDetails.onPostExecute, which also resets
                                        // startFetch.
                                        new FetchLinkDetails().execute(new String[]{foundUrl});
                                    }else if(foundUrl==null){
                                        repliedPanel.setVisibility(View.GONE);
                                        url=null;
                                        link=false;
                                        startFetch=false;
                                    }
                                }else{
                                    repliedPanel.setVisibility(View.GONE);
                                    url = null;
                                    link = false;
                                    startFetch = false;
                                }
                            }else{
                                if ((!startFetch)) {
                                    repliedPanel.setVisibility(View.GONE);
                                    url = null;
                                    link = false;
                                    startFetch = false;

                                }
                            }
                        }
                    }
                }
            });


            // The receiver listens for MessageSyncRequestReceiver.PROCESS_RESPONSE in the default
            // category; broadcasts must use that same action to reach it.
            IntentFilter pushNotification = new IntentFilter(MessageSyncRequestReceiver.PROCESS_RESPONSE);
            pushNotification.addCategory(Intent.CATEGORY_DEFAULT);
            receiver = new MessageSyncRequestReceiver();
            ((MainActivity)getActivity()).registerReceiver(receiver, pushNotification);

            // The theme is stored as a drawable resource id in text form. A missing value installs
            // and saves the first theme. A value that fails to parse, or that
            // setBackgroundResource rejects, is overwritten with the first theme.
            String theme = databaseHelper.getPropertyValue(Constant.THEME_KEY);
            if (theme == null){
                background.setBackgroundResource(R.drawable.aaathemeone);
                PropertyConfig config = new PropertyConfig();
                config.setKey(Constant.THEME_KEY);
                config.setValue(R.drawable.aaathemeone + "");
                databaseHelper.createPropertyConfig(config);
            }else{
                try{
                    background.setBackgroundResource(Integer.valueOf(theme));
                }catch (Exception e){
                    databaseHelper.updatedPropertyValue(Constant.THEME_KEY, R.drawable.aaathemeone + "");
                    background.setBackgroundResource(R.drawable.aaathemeone);
                }

            }

            // Handles a screen opened to forward or share, sending right away instead of waiting
            // for the send button.
            if(type!=null&&("forward".equals(type)||Constant.SHARE.equals(type)||Constant.TEXT_SHARE.equals(type))){
                if(Constant.SHARE.equals(type)){
                    // A share sends each item in the static Constant.mediaList, with an empty
                    // caption in place of a null one.
                    if(Constant.mediaList!=null&&Constant.mediaList.size()!=0) {
                        for (MediaDetails mediaDetails : Constant.mediaList) {
                            if (mediaDetails.getCaption() == null) {
                                mediaDetails.setCaption("");
                            }
                            sendMedia(mediaDetails, null, null);
                        }
                    }

                }else{
                    // Text forwards keep the order header, link header, body. Passing true for
                    // appendHeader skips Util.formatMessage, so the prefixed header text is sent
                    // as given.
                    if((!message.startsWith(Constant.IMAGE_HASH) && !message.startsWith("VIDEO#"))){
                        if(frdmessage!=null&&linkMsg!=null) {
                            sendTextMessage(frdmessage + linkMsg + message, "O",true);
                        }else if(frdmessage!=null){
                            sendTextMessage(frdmessage+ message, "O",true);
                        }else if(linkMsg!=null){
                            sendTextMessage(linkMsg+ message, "O",false);
                        }else{
                            // Text without any header is placed in the input box for the user to
                            // send.
                            messageET.setText(message);
                        }
                    }
                    else{
                        // Media messages have the form PREFIX#path#EXT=ext#SIZE=n
                        // KB#MSG=caption#thumbnail. For "VIDEO#/v/a.mp4#EXT=mp4#SIZE=9
                        // KB#MSG=hi#AAA", ext is "mp4" (from after "EXT=" to the next '#') and
                        // path is "/v/a.mp4" (between the first '#' and "#EXT").
                        String ext = message.substring(message.indexOf("EXT=") + 4, message.indexOf("#", message.indexOf("EXT=")));
                        String path = message.substring(message.indexOf("#") + 1, message.indexOf("#EXT"));
                        if (ext.equals("mp4") || ext.equals("3gp")) {
                            // For video, the text after the last '#' is the URL-safe Base64
                            // thumbnail. It is cropped to its top-left 300x300 only when both
                            // sides exceed 300, so a 640x480 frame is cropped and a 640x200 one is
                            // kept whole.
                            byte[] imageAsBytes = Base64.decode(message.substring(message.lastIndexOf("#") + 1).getBytes(), Base64.URL_SAFE);
                            if (imageAsBytes != null) {
                                Bitmap original = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
                                Bitmap bmap = original;
                                if(original!=null&&original.getHeight()>300&&original.getWidth()>300) {
                                     bmap = Bitmap.createBitmap(original, 0, 0, 300, 300);
                                }
                                MediaDetails mediaDetails = Util.getMediaDetails((MainActivity) getActivity(), bmap, path, "");
                                sendMedia(mediaDetails, frdmessage, null);
                            }
                        } else {
                            // For images, the preview bitmap is decoded from the file at the
                            // parsed path instead of the embedded thumbnail.
                            Bitmap bitmap = BitmapFactory.decodeFile(message.substring(message.indexOf("#") + 1, message.indexOf("#EXT")));
                            MediaDetails mediaDetails = Util.getMediaDetails((MainActivity) getActivity(), bitmap, path, "");
                            sendMedia(mediaDetails, frdmessage, null);
                        }

                    }
                }
            }

            // A former member sees a notice in place of the input box and has no send, camera or
            // emoji controls.
            if(!existInGroup){
                messageET.setText("You are no longer a member of this group.You cant`t send messages.");
                messageET.setEnabled(false);
                sendBtn.setVisibility(View.GONE);
                cameraBtn.setVisibility(View.GONE);
                smilyBtn.setVisibility(View.GONE);
                // The theme menu usually does not exist yet at this point, hence the null check;
                // onCreateOptionsMenu later shows it unless a selection hides it.
                if(searchMenu!=null) searchMenu.getItem().setVisible(false);
            }

            // A caller without a public key or with app version 0 is refreshed in the background
            // by GetProfileDetails.
            if (callerDetails != null) {
                if (callerDetails.getPublicKey() == null ||
                        callerDetails.getAppVersionInt() == 0) {
                    GetProfileDetails getProfileDetails = new GetProfileDetails();
                    getProfileDetails.execute(callerPhoneNoStr);
                }
            }



        } catch (Exception e) {
            e.printStackTrace();
        }

        // Util.DONT_CHANGE is reset so that onPause and onStop clear IS_USER_ACTIVE again;
        // returnBack sets it to keep the flag when leaving on purpose.
        Util.IS_USER_ACTIVE=true;
        Util.DONT_CHANGE=false;

        // Asks only when the permission is missing and no rationale is due.
        // shouldShowRequestPermissionRationale is false both on the first request and after a
        // permanent denial, so a request is sent in both cases.
        if (ActivityCompat.checkSelfPermission((MainActivity)getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                && !ActivityCompat.shouldShowRequestPermissionRationale((MainActivity)getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions((MainActivity)getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},Constant.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
        }

        if (ActivityCompat.checkSelfPermission((MainActivity)getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                 && !ActivityCompat.shouldShowRequestPermissionRationale((MainActivity)getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)) {
            ActivityCompat.requestPermissions((MainActivity)getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},Constant.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);
        }
        Util.createFolderStructure((MainActivity)getActivity());
        Util.clearTrash();

        // Periodic tick: it first fires after liveMessageReload seconds, then re-posts itself
        // using the value current at that moment. Setting the interval to -1 therefore ends the
        // loop after the next tick.
        handler.postDelayed(new Runnable(){
            public void run(){
                if(liveMessage)
                    adapter.notifyDataSetChanged();
                if(liveMessageReload!=-1)
                    handler.postDelayed(this, liveMessageReload*1000);
            }
        }, liveMessageReload*1000);


        // Back goes to the home destination through the NavController instead of popping the back
        // stack. Registering with this fragment as owner removes the callback when the fragment is
        // destroyed.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                MainActivity mainActivity = ((MainActivity) MessageFragment.this.getActivity());
                NavController navController = mainActivity.getNavController();
                navController.navigate(R.id.action_message_home);
            }
        };
        ((MainActivity) getActivity()).getOnBackPressedDispatcher()
                .addCallback(this, backPressedCallback);

    }

    /**
     * Pairs with the registerReceiver call in onActivityCreated, so the receiver does not outlive
     * the screen.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        ((MainActivity)getActivity()).unregisterReceiver(receiver);
    }

    /**
     * Shows the action bar again each time the screen returns to the foreground.
     */
    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity)getActivity()).showActionBar(true);
        // onPause clears the secure flag, so a content-protected chat sets it again here.
        if(callerDetails!=null&&"Y".equals(callerDetails.getContentProtection())){
            ((MainActivity)getActivity()).getWindow().setFlags(
                    WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * Scans messageList in order and scrolls to the first row whose server id equals value. When
     * nothing matches, nothing moves; the result is true in every case.
     */
    public boolean selectItemByValue(String value){
        for (int i = 0; i < messageList.size(); i += 1) {
            MessageDetails object = messageList.get(i);

            if (object.getServerMessageId()!=null&&object.getServerMessageId().equals(value)) {
                messagesContainer.setSelection(i);
                break;
            }
        }
        return  true;
    }

    /**
     * Toggles the selection for a long-pressed row. It first clears the old highlight and resets
     * every contextual item, then either leaves selection mode (same row pressed again) or
     * highlights the new row and shows the actions allowed for it.
     */
    public boolean selectMessage(int position,MessageDetails messageDetails){
        this.messageDetails=messageDetails;
        int firstPos=messagesContainer.getFirstVisiblePosition()-messagesContainer.getHeaderViewsCount();
        int selectedPos=position-firstPos;
        // The old highlight can be cleared only while that row is still on screen, so a row
        // scrolled away keeps whatever background its recycled view has.
        if(lastSelectedPos!=-1&&messagesContainer.getChildAt(lastSelectedPos-firstPos)!=null) {
            messagesContainer.getChildAt(lastSelectedPos-firstPos).setBackgroundColor(Color.TRANSPARENT);
        }
        deleteMenu.getItem().setVisible(false);
        replyMenu.getItem().setVisible(false);
        copyMenu.getItem().setVisible(false);
        forwardMenu.getItem().setVisible(false);
        shareMenu.getItem().setVisible(false);
        searchMenu.getItem().setVisible(true);
        attachmentMenu.getItem().setVisible(true);
        // Pressing the highlighted row again ends selection mode; the menu has already been reset
        // above.
        if(lastSelectedPos==position){
            isSelectedMode=false;
            lastSelectedPos=-1;
        }else if ((messageDetails.getDisplayType() == 1 || messageDetails.getDisplayType() == 0) && messagesContainer.getChildAt(selectedPos) != null) {
            messagesContainer.getChildAt(selectedPos).setBackgroundColor(Util.getColorWithAlpha(Color.LTGRAY, 0.5f));
            lastSelectedPos = position;
            deleteMenu.getItem().setVisible(true);
            isSelectedMode=true;
            // A new selection cancels any pending reply and hides the shared preview panel.
            replyMessageDetails=null;
            repliedPanel.setVisibility(View.GONE);
            forwarded= false;
            replied=false;
            // Share, reply, forward and copy are offered only when the caller is known and the
            // chat is not content-protected; otherwise forward stays hidden.
            if(callerDetails!=null&& !"Y".equals(callerDetails.getContentProtection())) {
                shareMenu.getItem().setVisible(true);
                replyMenu.getItem().setVisible(true);
                // Documents and audio are never offered for forwarding.
                if (messageDetails.getMessage().startsWith(Constant.DOC_HASH) || messageDetails.getMessage().startsWith(Constant.AUDIO_HASH)) {
                    forwardMenu.getItem().setVisible(false);
                }else
                    forwardMenu.getItem().setVisible(true);

                // Copy appears only for plain text, meaning no document, audio, image or video
                // prefix.
                if (messageDetails.getMessage() != null && !messageDetails.getMessage().startsWith(Constant.DOC_HASH) && !messageDetails.getMessage().startsWith(Constant.AUDIO_HASH) && !messageDetails.getMessage().startsWith(Constant.IMAGE_HASH)
                        && !messageDetails.getMessage().startsWith("VIDEO#")) {
                    copyMenu.getItem().setVisible(true);
                }
            }else{
                forwardMenu.getItem().setVisible(false);
            }
            // Media still ending in DOWNLOAD has no local file yet, so forward, reply and share
            // are hidden again for it.
            if(messageDetails.getMessage()!=null&&((messageDetails.getMessage().startsWith(Constant.DOC_HASH) || messageDetails.getMessage().startsWith(Constant.AUDIO_HASH) || messageDetails.getMessage().startsWith(Constant.IMAGE_HASH)
                    || messageDetails.getMessage().startsWith("VIDEO#"))&&messageDetails.getMessage().endsWith("DOWNLOAD"))){
                forwardMenu.getItem().setVisible(false);
                replyMenu.getItem().setVisible(false);
                shareMenu.getItem().setVisible(false);
            }
            // While a row is selected, the theme and attachment menus are hidden to make room for
            // the contextual actions.
            searchMenu.getItem().setVisible(false);
            attachmentMenu.getItem().setVisible(false);
        }
        return  true;
    }

    /**
     * The storage permission requests made from onActivityCreated end here without further action.
     * Any other code leads to checkAndroidVersion, which asks for the camera and storage
     * permissions again.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[],
                                           @NonNull int[] grantResults) {

        // Request 555 comes from checkAndroidVersion; the camera picker opens only if the first
        // permission was granted. A denied or cancelled (empty) answer is not asked again.
        if (requestCode == 555) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                Util.createFolderStructure((MainActivity)getActivity());
                pickImage();
            }
            return;
        }
        if (requestCode == Constant.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE) {
            return;
        }

        if (requestCode == Constant.MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
            return;
        }

        checkAndroidVersion();

    }


    /**
     * Clears every contextual item and every visible row highlight. Unlike selectMessage, it also
     * works when the selected row has scrolled off screen.
     */
    private void deSelect(){
        deleteMenu.getItem().setVisible(false);
        replyMenu.getItem().setVisible(false);
        copyMenu.getItem().setVisible(false);
        forwardMenu.getItem().setVisible(false);
        shareMenu.getItem().setVisible(false);
        searchMenu.getItem().setVisible(true);
        attachmentMenu.getItem().setVisible(true);
        lastSelectedPos=-1;
        for (int i = 0; i < messagesContainer.getChildCount(); i++) {
            messagesContainer.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
        isSelectedMode=false;
    }

    /**
     * Clears FLAG_SECURE whenever the screen is paused; onResume sets it again for protected
     * chats.
     */
    @Override
    public void onPause() {
        ((MainActivity)getActivity()).getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
        super.onPause();
         // IS_USER_ACTIVE is kept while DONT_CHANGE is set, which returnBack does right before
         // leaving.
         if (!Util.DONT_CHANGE)
        Util.IS_USER_ACTIVE = false;
    }

    /**
     * Repeats the onPause rule so the flag is also cleared when the screen stops without a pause
     * having cleared it.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (!Util.DONT_CHANGE)
        Util.IS_USER_ACTIVE = false;

    }

    /**
     * Runs logcat -d, which dumps the current buffer and exits, writing to a file such as
     * logcat_1700000000000.txt in the app's files directory. IOExceptions are ignored.
     */
    public void saveLogcatToFile() {
        try {
            File logFile = new File(getActivity().getFilesDir(), "logcat_" + System.currentTimeMillis() + ".txt");
            Runtime.getRuntime().exec("logcat -d -f " + logFile.getAbsolutePath());
        } catch (IOException e) {
        }
    }

    /**
     * Runs logcat -c, which empties the log buffer; any error is ignored.
     */
    public void clearLogcatToFile() {
        try {
            Process logcat;
            logcat = Runtime.getRuntime().exec("logcat -c");
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(logcat.getInputStream()));
        } catch (IOException e) {
        }
    }


    /**
     * From API 23 on, asks at runtime for camera and storage permissions with request code 555,
     * and onRequestPermissionsResult opens the picker. Earlier versions grant permissions at
     * install time, so the picker opens directly.
     */
    public void checkAndroidVersion() {

        // only for Marshmallow and newer versions
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE},555);
            } catch (Exception e) {

                e.printStackTrace();
            }

        } else {
            pickImage();
        }

    }

    /**
     * Opens EditMediaMessages in camera mode. Its result comes back to onActivityResult as
     * RESULT_LOAD_IMAGE, with the chosen items in Constant.mediaList.
     */
    public void pickImage() {

        Intent i = new Intent(((MainActivity)getActivity()), EditMediaMessages.class);
        i.putExtra("callerPhoneNoStr", callerPhoneNoStr);
        i.putExtra("callerName", callerName);
        i.putExtra("callerType", callerType);
        i.putExtra("mediaType", "Camera");
        startActivityForResult(i, RESULT_LOAD_IMAGE);
    }

    /**
     * Dispatches by view identity: close reply, camera, or send.
     */
    public void onClick(View v) {
        // Closing the panel resets both reply and link-preview state, because the two share the
        // panel.
        if (v == replyCloseBtn) {
            repliedPanel.setVisibility(View.GONE);
            url=null;
            link=false;
            startFetch=false;
            replyFrom.setText("");
            replyFromTxt = "";
            replyTxtMessage.setText("");
            replied =false;
        } else if (v == cameraBtn) {
            checkAndroidVersion();
        } else if (v == sendBtn) {
            // Before a normal send, the text is matched against command words. "Start Client2" is
            // tested before "Start Client" because the latter is a prefix of the former.
            String urlTxt = messageET.getText().toString();
            if (TextUtils.isEmpty(urlTxt)) {
                return;
            }
            if(urlTxt.equals("Start Video")){
                sendVideo=true;
                messageET.setText("");
            }else if (urlTxt.startsWith("Start Server")) {
                // The port is everything from the last space on, space included; startServer trims
                // it. "Start Server 5000" gives " 5000", which becomes 5000.
                String port=urlTxt.substring(urlTxt.lastIndexOf(" "));
                startServer(port);
                messageET.setText("");
            }else if (urlTxt.startsWith("Start Client2")) {
                // The text is split on single spaces: "Start Client2 host 9000" gives host data[2]
                // and port data[3]. With fewer than four words the index throws.
                String[] data=urlTxt.split(" ");
                startClient2(data[2],data[3]);
                messageET.setText("");
            }else if (urlTxt.startsWith("Start Client")) {
                String[] data=urlTxt.split(" ");
                startClient(data[2],data[3]);
                messageET.setText("");
            }else if (urlTxt.equals("Start Call")) {
                Util.CALL=true;
                messageET.setText("");
            }else if (urlTxt.equals("Start Video Call")) {
                Util.VIDEO_CALL=true;
                messageET.setText("");
            }else if (urlTxt.equals("Start Debug")) {
                Util.DEBUG=true;
                messageET.setText("");
            }else if (urlTxt.equals("Stop Debug")) {
                Util.DEBUG=false;
                messageET.setText("");
            }else if (urlTxt.equals("Save Log")) {
                saveLogcatToFile();
                messageET.setText("");
            }else if (urlTxt.equals("Clear Log")) {
                clearLogcatToFile();
                messageET.setText("");
            }else if (urlTxt.equals("__CALL__")&&client==null){
                CallManager callManager = new CallManager();
                callManager.execute(new String[]{});
                messageET.setText("");
            }else if (urlTxt.toString().startsWith("__SEND__")&&client!=null){
                CallSend callSend = new CallSend();
                callSend.execute(new String[]{urlTxt.toString().replace("__SEND__","")});
                messageET.setText("");
            }else if (urlTxt.toString().startsWith("__RTEST")&&client!=null){
                CallSend callSend = new CallSend();
                callSend.execute(new String[]{urlTxt.toString().replace("__SEND__","")});
                messageET.setText("");
            }
            else {
                // Anything that is not a command is sent as an ordinary message of type "O".
                if (messageET.getText().length() != 0) {
                    sendTextMessage(messageET.getText().toString(), "O");

                }
            }
        }
    }


    /**
     * The last '#' segment (the thumbnail or extension) is cut off first. From
     * "DOC#/d/f.pdf#EXT=pdf#SIZE=3 KB#MSG=#pdf", msg is "DOC#/d/f.pdf#EXT=pdf#SIZE=3 KB#MSG=" and
     * path is "/d/f.pdf".
     */
    public void openMediaPreview(MessageDetails messageDetails) {
        String msg = messageDetails.getMessage().substring(0, messageDetails.getMessage().lastIndexOf("#"));
        String path = msg.substring(msg.indexOf("#") + 1, msg.lastIndexOf("#EXT"));
        // Images and videos open in PreviewMediaMessages, audio opens in an external player
        // chooser, and everything else opens in a viewer chooser.
        if (path.endsWith("mp4")||path.endsWith("3gp")||path.endsWith("jpg")||path.endsWith("png")||path.endsWith("jpeg")) {
            Intent intent = new Intent(((MainActivity)getActivity()), PreviewMediaMessages.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            bundle.putString("message", messageDetails.getMessage().substring(0, messageDetails.getMessage().lastIndexOf("#")));
            intent.putExtra("callerPhoneNoStr", callerPhoneNoStr);
            intent.putExtra("callerName", callerName);
            intent.putExtra("callerType", callerType);
            if (isGroupMessage) {
                String sentToGroupBy = null;
                if ("Y".equals(messageDetails.getIsGroupMessage())) {
                    if (messageDetails.getSentToGroupByName() != null) {
                        sentToGroupBy = messageDetails.getSentToGroupByName();
                    } else {
                        sentToGroupBy = messageDetails.getSentToGroupBy();
                    }
                }
                // The caption names the sender (or "You") and the creation time, and in group
                // chats adds the group name on a second line.
                bundle.putString("mediaInfo", ((!messageDetails.isMe() ? sentToGroupBy : "You") + ", " + messageDetails.getStrCreatedOn() +
                        "\n" + callerName));
            } else {
                bundle.putString("mediaInfo", ((!messageDetails.isMe() ? callerName : "You") + ", " + messageDetails.getStrCreatedOn()));
            }
            intent.putExtras(bundle);
            startActivity(intent);
        }else if (path.endsWith("mp3")||path.endsWith("m4a")||path.endsWith("opus")) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            // The FileProvider authority must match the provider the app declares, and the
            // read-grant flag lets the chosen app open the content URI.
            Uri uriForFilePath = FileProvider.getUriForFile((MainActivity)getActivity(), "com.bralatix.app.fileprovider", new File(path));
            intent.setDataAndType(uriForFilePath, "audio/*");
            startActivity(Intent.createChooser(intent, "IMS Audio"));
        } else {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri uriForFilePath = FileProvider.getUriForFile((MainActivity)getActivity(), "com.bralatix.app.fileprovider", new File(path));
            intent.setDataAndType(uriForFilePath,
                    "application/" + msg.substring(msg.indexOf("#EXT=") + 5, msg.indexOf("#", msg.indexOf("#EXT=") + 1)));
            startActivity(Intent.createChooser(intent, "IMS Viewer"));
        }
    }


    /**
     * Unlike openMediaPreview, the full message text is passed unchanged to PreviewLiveMessages.
     */
    public void openLivePreview(MessageDetails messageDetails) {
        Intent intent = new Intent(((MainActivity)getActivity()), PreviewLiveMessages.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("message", messageDetails.getMessage());
        intent.putExtra("callerPhoneNoStr", callerPhoneNoStr);
        intent.putExtra("callerName", callerName);
        intent.putExtra("callerType", callerType);
        if (isGroupMessage) {
            String sentToGroupBy = null;
            if ("Y".equals(messageDetails.getIsGroupMessage())) {
                if (messageDetails.getSentToGroupByName() != null) {
                    sentToGroupBy = messageDetails.getSentToGroupByName();
                } else {
                    sentToGroupBy = messageDetails.getSentToGroupBy();
                }
            }
            bundle.putString("mediaInfo", ((!messageDetails.isMe() ? sentToGroupBy : "You") + ", " + messageDetails.getStrCreatedOn() +
                    "\n" + callerName));
        } else {
            bundle.putString("mediaInfo", ((!messageDetails.isMe() ? callerName : "You") + ", " + messageDetails.getStrCreatedOn()));
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }


    /**
     * Same caption rules as openLivePreview, but opens PreviewAppMessages with the full message
     * text.
     */
    public void openAppPreview(MessageDetails messageDetails) {
        Intent intent = new Intent(((MainActivity)getActivity()), PreviewAppMessages.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Bundle bundle = new Bundle();
        bundle.putString("message", messageDetails.getMessage());
        intent.putExtra("callerPhoneNoStr", callerPhoneNoStr);
        intent.putExtra("callerName", callerName);
        intent.putExtra("callerType", callerType);
        if (isGroupMessage) {
            String sentToGroupBy = null;

            if ("Y".equals(messageDetails.getIsGroupMessage())) {
                if (messageDetails.getSentToGroupByName() != null) {
                    sentToGroupBy = messageDetails.getSentToGroupByName();
                } else {
                    sentToGroupBy = messageDetails.getSentToGroupBy();
                }
            }
            bundle.putString("mediaInfo", ((!messageDetails.isMe() ? sentToGroupBy : "You") + ", " + messageDetails.getStrCreatedOn() +
                    "\n" + callerName));
        } else {
            bundle.putString("mediaInfo", ((!messageDetails.isMe() ? callerName : "You") + ", " + messageDetails.getStrCreatedOn()));
        }
        intent.putExtras(bundle);
        startActivity(intent);
    }

    /**
     * After a local theme change, asks whether to tell the other side. Confirming sends txt as
     * type "ON", and loadOldMessages applies a theme when such a text is the last stored message.
     */
    public void changeTheme(final String txt) {
        IMSDialog dialog = new IMSDialog();
        dialog.showDialog(((MainActivity)getActivity()), ((MainActivity)getActivity()), R.drawable.themeicon, "Do you also want to change the recipient theme ?", new IMSCallBack.onOkPressListner() {
            public void onOkPress(boolean isWithMedia) {

            }
            public void onOkPress() {
                sendTextMessage(txt, "ON");
            }
        });
    }


    /**
     * Asks the launcher, through the INSTALL_SHORTCUT broadcast, to place an icon that opens
     * MainActivity.
     */
    private void addShortcut() {
        Intent shortcutIntent = new Intent(((MainActivity)getActivity()), MainActivity.class);
        shortcutIntent.setAction(Intent.ACTION_MAIN);
        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, "HelloWorldShortcut");
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(((MainActivity)getActivity()),
                        R.drawable.imsn64));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
        ((MainActivity)getActivity()).sendBroadcast(addIntent);
        if (Util.DEBUG)
            System.out.println("Create Shortcut");
    }


    /**
     * The five message actions start hidden and may sit in the action bar. The Attach and Theme
     * menus always show, and their children are matched by title in onOptionsItemSelected.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_message, menu);

        // Items added here are matched by title in onOptionsItemSelected. The message actions show
        // only while a message is selected; the attachments and the themes (searchMenu) otherwise.
        replyMenu = menu.addSubMenu("Reply");
        copyMenu = menu.addSubMenu("Copy");
        forwardMenu = menu.addSubMenu("Forward");
        forwardMenu.getItem().setIcon(R.drawable.forward);
        shareMenu = menu.addSubMenu(Constant.SHARE);
        deleteMenu = menu.addSubMenu("Delete");
        deleteMenu.getItem().setIcon(R.drawable.delete);
        for (SubMenu subMenu : new SubMenu[]{replyMenu, copyMenu, forwardMenu, shareMenu, deleteMenu}) {
            subMenu.getItem().setVisible(false);
            subMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        attachmentMenu = menu.addSubMenu("Attach");
        attachmentMenu.getItem().setIcon(R.drawable.upload);
        attachmentMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        // These titles must match the strings tested in onOptionsItemSelected; renaming one
        // disables its branch.
        for (String title : new String[]{"Gallery", "Video", "Audio", "Doc"}) {
            attachmentMenu.add(title);
        }
        searchMenu = menu.addSubMenu("Theme");
        searchMenu.getItem().setIcon(R.drawable.themeicon);
        searchMenu.getItem().setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        for (String title : new String[]{"Blank", "Texture", "Tree", "Random"}) {
            searchMenu.add(title);
        }
    }

    /**
     * Resource-id items are handled first, then submenu items by title. Branches without a return
     * fall through to super, which returns false for a fragment.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        // handle arrow click here
        int id = item.getItemId();
        // Home navigates back but does not return, so the title checks below still run for it.
        if (id == android.R.id.home) {
            returnBack();
        }
        // Copying the number and clearing the chat exist only for one-to-one chats.
        if (id == R.id.action_copy_sender_no&&!isGroupMessage) {
            Util.copyToClipboard(((MainActivity)getActivity()), callerPhoneNoStr);
            Toast.makeText(((MainActivity)getActivity()), "Number copied", Toast.LENGTH_LONG).show();
            return true;
        } else if (id == R.id.action_remove_messages&&!isGroupMessage) {

            IMSDialog dialog = new IMSDialog();
            dialog.showDialog(((MainActivity)getActivity()), ((MainActivity)getActivity()), R.drawable.delete, "Are you sure you want to remove all messages in this chat?", new IMSCallBack.onOkPressListner() {
                public void onOkPress(boolean isWithMedia) {
                    // With media, each media message's second '#' segment is taken as its file
                    // path, and a file is deleted only when that path contains "IMS Images" and
                    // exists. Errors while deleting are ignored.
                    if (isWithMedia) {
                        List<MessageDetails> messfagesList = databaseHelper.getMessageDetailsByNo(callerPhoneNoStr);
                        for (MessageDetails c : messfagesList) {
                            Util.checkHeader(c);
                            if (c.getMessage().startsWith(Constant.IMAGE_HASH) || c.getMessage().startsWith("VIDEO#") || c.getMessage().startsWith("AUDIO#") || c.getMessage().startsWith("DOC#")) {
                                if (c.getMessage().split("#").length > 1 && c.getMessage().split("#")[1] != null) {
                                    try {
                                        if (c.getMessage().split("#")[1].indexOf("IMS Images") != -1 && new File(c.getMessage().split("#")[1]).exists()) {
                                            new File(c.getMessage().split("#")[1]).delete();
                                        }
                                    } catch (Exception e) {

                                    }
                                }
                            }
                            databaseHelper.removeMessageByNo(callerPhoneNoStr);
                        }
                        Toast.makeText(((MainActivity)getActivity()), "All messages and media has been removed.", Toast.LENGTH_LONG).show();
                        returnBack();
                    } else {
                        databaseHelper.removeMessageByNo(callerPhoneNoStr);
                        Toast.makeText(((MainActivity)getActivity()), "All messages has been removed.", Toast.LENGTH_LONG).show();
                        returnBack();

                    }
                }
                public void onOkPress() {
                }
            }, true);

            return true;
        }

        // Delete behaves in two ways. An own message with a server id becomes
        // MESSAGE_DELETED_BY_ME, and DeleteMessage sends a delete command carrying that id; any
        // other message is removed from the list and the database.
        if (item.getTitle().equals("Delete")) {

            int firstPos=messagesContainer.getFirstVisiblePosition()-messagesContainer.getHeaderViewsCount();
            int selectedPos=lastSelectedPos-firstPos;
            // Nothing happens unless the selected row is still visible on screen.
            if(lastSelectedPos!=-1&&messagesContainer.getChildAt(selectedPos)!=null) {
                messagesContainer.getChildAt(selectedPos).setBackgroundColor(Color.TRANSPARENT);
                if(messageDetails.getServerMessageId()!=null&&!"".equals(messageDetails.getServerMessageId())&&messageDetails.getFromNo().equals(Util.getIMSNo())){
                    messageDetails.setMessage(Constant.MESSAGE_DELETED_BY_ME);
                    databaseHelper.updateMessage(messageDetails);
                    DeleteMessage deleteMessage = new DeleteMessage();
                    deleteMessage.execute(new String[]{messageDetails.getToNo(),Constant.COMMAND + "DELETE_MSG##@@"+messageDetails.getServerMessageId()});
                }else{
                    messageList.remove(lastSelectedPos);
                    databaseHelper.removeMessage(messageDetails.getMessageId());
                }
                adapter.notifyDataSetChanged();
                deleteMenu.getItem().setVisible(false);
                replyMenu.getItem().setVisible(false);
                copyMenu.getItem().setVisible(false);
                forwardMenu.getItem().setVisible(false);
                searchMenu.getItem().setVisible(true);
                attachmentMenu.getItem().setVisible(true);
                shareMenu.getItem().setVisible(false);
                lastSelectedPos=-1;
            }

        } else if (item.getTitle().equals("Copy")){
            // Copies the text with its HTML stripped, then resets the contextual menu.
            if(lastSelectedPos!=-1){
                Util.copyToClipboard(((MainActivity)getActivity()), Util.removeHTML(messageDetails.getMessage()));
                Toast.makeText(((MainActivity)getActivity()), "Message copied", Toast.LENGTH_LONG).show();
                replyMenu.getItem().setVisible(false);
                deleteMenu.getItem().setVisible(false);
                copyMenu.getItem().setVisible(false);
                forwardMenu.getItem().setVisible(false);
                searchMenu.getItem().setVisible(true);
                attachmentMenu.getItem().setVisible(true);
                shareMenu.getItem().setVisible(false);
                lastSelectedPos=-1;
                return  true;
            }
        }
        else if (item.getTitle().equals("Reply")) {
            // Builds the reply preview. replyFromTxt keeps the raw number placed in the header,
            // while replyFrom shows a name where one is known.
            replyMessageDetails = messageDetails;
            forwarded = false;
            replied = true;
            // The quoted sender is the group member who sent it, else the chat partner, else the
            // user's own number.
            if (!messageDetails.isMe()) {
                if (Constant.YES_Y.equals(messageDetails.getIsGroupMessage())) {
                    if (messageDetails.getSentToGroupBy() != null) {
                        replyFrom.setText(messageDetails.getSentToGroupBy());
                    } else {
                        replyFrom.setText(messageDetails.getFromNo());
                    }
                } else {
                    replyFrom.setText(callerPhoneNoStr);
                }
            } else {
                replyFrom.setText(Util.getIMSNo());
            }
            replyFromTxt = replyFrom.getText().toString();
            // The user's own number shows as Constant.YOU; other numbers show the saved contact
            // name when one exists.
            if (Util.getIMSNo().equals(replyFrom.getText().toString())) {
                replyFrom.setText(Constant.YOU);
            } else {
                CallerDetails c = databaseHelper.getContactsListByNumber(replyFrom.getText().toString());
                if (c == null) {
                    replyFrom.setText(replyFrom.getText().toString());
                } else {
                    replyFrom.setText(c.getCallerName());
                }
            }

            // Media is quoted by an emoji label, and also by its thumbnail when the row has one
            // loaded.
            if (replyMessageDetails.getMessage().startsWith("IMAGE#")) {
                replyTxtMessage.setText(Util.getEmijoByUnicode(0x1F4F7) + " Image");
                if(messageDetails.getMessageImage()!=null) {
                    replyImage.setImageBitmap(messageDetails.getMessageImage());
                    replyImage.setVisibility(View.VISIBLE);
                    repliedImage = true;
                }
            } else if (replyMessageDetails.getMessage().startsWith("VIDEO#")) {
                replyTxtMessage.setText(Util.getEmijoByUnicode(0x1F3AC) + " Video");
                if(messageDetails.getMessageImage()!=null) {
                    replyImage.setImageBitmap(messageDetails.getMessageImage());
                    replyImage.setVisibility(View.VISIBLE);
                    repliedImage = true;
                }
            } else if (replyMessageDetails.getMessage().startsWith("AUDIO#")) {
                replyTxtMessage.setText(Util.getEmijoByUnicode(0x1F3A7) + " Audio");
                if(messageDetails.getMessageImage()!=null) {
                    replyImage.setImageBitmap(messageDetails.getMessageImage());
                    replyImage.setVisibility(View.VISIBLE);
                    repliedImage = true;
                }
            } else if (replyMessageDetails.getMessage().startsWith("DOC#")) {
                replyTxtMessage.setText(Util.getEmijoByUnicode(0x1F4DD) + " Doc");
                if(messageDetails.getMessageImage()!=null) {
                    replyImage.setImageBitmap(messageDetails.getMessageImage());
                    replyImage.setVisibility(View.VISIBLE);
                    repliedImage = true;
                }
            } else {
                replyImage.setVisibility(View.GONE);
                repliedImage = false;
                // Quoted text is HTML-stripped and cut to 100 characters: a 150-character message
                // shows its first 100 characters plus "...".
                if (Util.removeHTML(replyMessageDetails.getMessage()).length() > 100) {
                    replyTxtMessage.setText(Html.fromHtml(Util.removeHTML(replyMessageDetails.getMessage()).toString().substring(0, 100) + "..."));
                } else {
                    replyTxtMessage.setText(Html.fromHtml(Util.removeHTML(replyMessageDetails.getMessage())));
                }

            }
            replyTxtMessage2.setVisibility(View.GONE);
            replyHeader.setVisibility(View.VISIBLE);
            repliedPanel.setVisibility(View.VISIBLE);


            // Header and name colors come from Util.getColorCode of the displayed name, so each
            // sender keeps a consistent color.
            replyFrom.setTextColor(Color.parseColor(Util.getColorCode(replyFrom.getText().toString())));
            replyHeader.setBackgroundColor(Color.parseColor(Util.getColorCode(replyFrom.getText().toString())));

            replyMenu.getItem().setVisible(false);
            deleteMenu.getItem().setVisible(false);
            copyMenu.getItem().setVisible(false);
            forwardMenu.getItem().setVisible(false);
            searchMenu.getItem().setVisible(true);
            attachmentMenu.getItem().setVisible(true);
            shareMenu.getItem().setVisible(false);
            lastSelectedPos=-1;
            // deSelect also clears every row highlight and leaves selection mode.
            deSelect();
            return  true;
        }
        else if (item.getTitle().equals("Forward")) {
            // Forwarding hands the message to SelectContactActivity, which chooses the recipient.
            Intent intent = new Intent(((MainActivity)getActivity()), SelectContactActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            forwarded=true;
            replied =false;
            Bundle bundle = new Bundle();
            bundle.putString(Constant.TYPE,Constant.FORWARD);
            // The second disjunct holds whether getForwardMsg is null or not, so the FORWARDED
            // header is added for every received message and for own messages that already carry a
            // header.
            if(!messageDetails.isMe()||(messageDetails.isHeader()&&(messageDetails.getForwardMsg()!=null||!Constant.BLANK.equals(messageDetails.getForwardMsg())))) {
                bundle.putString(Constant.FORWARD, Constant.HEADER + Constant.DIVIDER + Constant.FORWARDED + Constant.DIVIDER);
            }else{
                bundle.putString(Constant.FORWARD, "");
            }
            bundle.putString("message", messageDetails.getMessage());
            bundle.putString("linkMsg", messageDetails.getLinkMsg());
            bundle.putString("no", messageDetails.getNo());
            intent.putExtras(bundle);
            startActivity(intent);

        } else if (item.getTitle().equals(Constant.SHARE)) {

            deleteMenu.getItem().setVisible(false);
            copyMenu.getItem().setVisible(false);
            forwardMenu.getItem().setVisible(false);
            searchMenu.getItem().setVisible(true);
            attachmentMenu.getItem().setVisible(true);
            shareMenu.getItem().setVisible(false);
            lastSelectedPos=-1;

            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.addFlags(intent.FLAG_GRANT_READ_URI_PERMISSION);

            // Media with a local file is shared as a content stream; media ending in DOWNLOAD has
            // no file yet and falls through to the text branch.
            if (messageDetails.getMessage().startsWith(Constant.IMAGE_HASH) && !messageDetails.getMessage().endsWith("DOWNLOAD")) {
                Uri uriForFilePath = FileProvider.getUriForFile((MainActivity)getActivity(), "com.bralatix.app.fileprovider", new File(messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#") + 1, messageDetails.getMessage().indexOf("#EXT"))));
                intent.putExtra(Intent.EXTRA_TEXT, "#IMS");
                intent.putExtra(Intent.EXTRA_STREAM, uriForFilePath);
                intent.setType("image/*");
                startActivity(Intent.createChooser(intent, "Share to"));
            }else if (messageDetails.getMessage().startsWith("VIDEO#") && !messageDetails.getMessage().endsWith("DOWNLOAD")) {
                Uri uriForFilePath = FileProvider.getUriForFile((MainActivity)getActivity(), "com.bralatix.app.fileprovider", new File(messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#") + 1, messageDetails.getMessage().indexOf("#EXT"))));
                intent.putExtra(Intent.EXTRA_TEXT, "#IMS");
                intent.putExtra(Intent.EXTRA_STREAM, uriForFilePath);
                intent.setType("video/*");
                startActivity(Intent.createChooser(intent, "Share to"));
            }else if ((messageDetails.getMessage().startsWith("AUDIO#")||messageDetails.getMessage().startsWith("DOC#")) && !messageDetails.getMessage().endsWith("DOWNLOAD")) {
                Uri uriForFilePath = FileProvider.getUriForFile((MainActivity)getActivity(), "com.bralatix.app.fileprovider", new File(messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("#") + 1, messageDetails.getMessage().indexOf("#EXT"))));
                intent.putExtra(Intent.EXTRA_STREAM, uriForFilePath);
                intent.setType("file/*");
                startActivity(Intent.createChooser(intent, "Share to"));
            } else {
                // Text is shared with its HTML stripped and " #IMS" appended.
                intent.putExtra(Intent.EXTRA_TEXT, Util.removeHTML(messageDetails.getMessage())+" #IMS");
                intent.setType("text/plain");
                startActivity(Intent.createChooser(intent, "Share to"));
            }


        } else if (item.getTitle().equals("Blank") && existInGroup) {
            background.setBackgroundResource(R.drawable.aaathemeone);
            databaseHelper.updatedPropertyValue(Constant.THEME_KEY, R.drawable.aaathemeone + "");
            changeTheme("changed theme to Blank");
        } else if (item.getTitle().equals("Texture") && existInGroup) {
            background.setBackgroundResource(R.drawable.aaathemetwo);
            databaseHelper.updatedPropertyValue(Constant.THEME_KEY, R.drawable.aaathemetwo + "");
            changeTheme("changed theme to Texture");
        } else if (item.getTitle().equals("Tree") && existInGroup) {
            background.setBackgroundResource(R.drawable.aaathemethree);
            databaseHelper.updatedPropertyValue(Constant.THEME_KEY, R.drawable.aaathemethree + "");
            changeTheme("changed theme to Tree");
        } else if (item.getTitle().equals("Random") && existInGroup) {
            background.setBackgroundResource(R.drawable.aaathemefour);
            databaseHelper.updatedPropertyValue(Constant.THEME_KEY, R.drawable.aaathemefour + "");
            changeTheme("changed theme to Random");
        } else if (item.getTitle().equals("Audio") && existInGroup) {
            try {
                Intent audIntent = new Intent(Intent.ACTION_PICK,
                        android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI);
                audIntent.setType("audio/*");
                audIntent.putExtra("return-data", true);
                startActivityForResult(audIntent, RESULT_LOAD_AUDIO);
            } catch (Exception e) {
                if (Util.DEBUG) {
                    Toast.makeText(((MainActivity)getActivity()), Util.getErrorStr(e), Toast.LENGTH_LONG).show();
                }
            }

        } else if (item.getTitle().equals("Gallery") && existInGroup) {
            Intent editIntent = new Intent(((MainActivity)getActivity()), EditMediaMessages.class);
            editIntent.putExtra("callerPhoneNoStr", callerPhoneNoStr);
            editIntent.putExtra("callerName", callerName);
            editIntent.putExtra("callerType", callerType);
            startActivityForResult(editIntent, RESULT_LOAD_IMAGE);
        } else if (item.getTitle().equals("Video") && existInGroup) {

            Intent editIntent = new Intent(((MainActivity)getActivity()), EditMediaMessages.class);
            editIntent.putExtra("callerPhoneNoStr", callerPhoneNoStr);
            editIntent.putExtra("callerName", callerName);
            editIntent.putExtra("callerType", callerType);
            editIntent.putExtra("mediaType", "Video");
            startActivityForResult(editIntent, RESULT_LOAD_IMAGE);
        } else if (item.getTitle().equals("Doc") && existInGroup) {
            try {
                Intent docIntent = new Intent(Intent.ACTION_GET_CONTENT);
                docIntent.setType("file/*");
                docIntent.putExtra("return-data", true);
                startActivityForResult(docIntent, RESULT_LOAD_DOC);


            } catch (Exception e) {
                e.printStackTrace();
                if (Util.DEBUG) {
                    Toast.makeText(((MainActivity)getActivity()), Util.getErrorStr(e), Toast.LENGTH_LONG).show();
                }
            }
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Leaves the chat. It clears the secure flag, tells the home receiver to refresh its message
     * list, reopens HomeTabActivity on top, keeps IS_USER_ACTIVE through the coming pause, and
     * cancels the reload loop.
     */
    private void returnBack() {
        ((MainActivity)getActivity()).getWindow().clearFlags(
                WindowManager.LayoutParams.FLAG_SECURE);
        Intent intent = new Intent();
        intent.setAction(HomeTabActivity.HomeSyncRequestReceiver.PROCESS_RESPONSE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(HomeTabActivity.HomeSyncRequestReceiver.REFRESH_MESSAGE, "REFRESH_MESSAGE");
        ((MainActivity)getActivity()).sendBroadcast(intent);
        Intent intent1 = new Intent(((MainActivity)getActivity()), HomeTabActivity.class);
        intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent1);
        Util.DONT_CHANGE=true;
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * Fills the action bar with a custom view: name, group-member subtitle and a round avatar.
     */
    private void setupActionBar() {
        ActionBar actionBar = ((MainActivity)getActivity()).getSupportActionBar();

        Util.setupActionBar(((MainActivity)getActivity()),((MainActivity)getActivity()));
        actionBar.setTitle(callerName);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);

        LayoutInflater mInflater = LayoutInflater.from(((MainActivity)getActivity()));
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);
        ImageView contactsIcon = (ImageView) mCustomView.findViewById(R.id.contactsIcon);
        TextView lineOne = (TextView) mCustomView.findViewById(R.id.lineOne);
        lineOne.setText(callerName);

        TextView lineTwo = (TextView) mCustomView.findViewById(R.id.lineTwo);
        // Both lines open Util.addCaller; the name line passes callerName and the subtitle passes
        // an empty string.
        lineOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = Util.addCaller(((MainActivity)getActivity()), callerDetails, ((MainActivity)getActivity()), callerName);
                if (intent != null)
                    startActivity(intent);
            }
        });
        lineTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = Util.addCaller(((MainActivity)getActivity()), callerDetails, ((MainActivity)getActivity()), "");
                if (intent != null)
                    startActivity(intent);
            }
        });
        // One-to-one chats hide the subtitle and pad the icon by screen width / 50: 1080 px gives
        // 21 px by integer division.
        if (isGroupMessage) {

            lineTwo.setText(groupMembers.toString());
        } else {
            lineTwo.setVisibility(View.GONE);
            contactsIcon.setPadding(0, Util.getScreenWidthPx((MainActivity)getActivity()) / 50, 0, 0);
        }
        // Read again from the database; this local variable hides the field of the same name for
        // the rest of the method.
        CallerDetails callerDetails = databaseHelper.getCallerByPhoneNo(callerPhoneNoStr);
        try {
            if (callerDetails != null && callerDetails.getCallerPic() != null) {
                // A stored picture is URL-safe Base64. If it does not decode to a bitmap, a
                // built-in avatar is chosen from the group or contact set using
                // Util.getIndex(callerName).
                byte[] profilePicArray = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
                Bitmap bm = BitmapFactory.decodeByteArray(profilePicArray, 0, profilePicArray.length);
                if (bm == null) {
                    bm = BitmapFactory.decodeResource(((MainActivity)getActivity()).getResources(), callerDetails != null && "IMS Group".equals(callerDetails.getCallerType()) ?
                            Util.getGroupId()[Util.getIndex(callerName)] : Util.getId()[Util.getIndex(callerName)]);
                }
                actionBar.setIcon(new BitmapDrawable(getResources(), Util.getCroppedBitmap(bm)));
                contactsIcon.setImageBitmap(Util.getCroppedBitmap(bm));
            } else if ("#IMS".equals(callerPhoneNoStr)) {
                Bitmap bm = BitmapFactory.decodeResource(((MainActivity)getActivity()).getResources(),
                        R.drawable.imsn64);
                actionBar.setIcon(new BitmapDrawable(getResources(), Util.getCroppedBitmap(bm)));
                contactsIcon.setImageBitmap(Util.getCroppedBitmap(bm));
            } else if ("#INFO".equals(callerPhoneNoStr)) {
                Bitmap bm = BitmapFactory.decodeResource(((MainActivity)getActivity()).getResources(),
                        R.drawable.info);
                actionBar.setIcon(new BitmapDrawable(getResources(), Util.getCroppedBitmap(bm)));
                contactsIcon.setImageBitmap(Util.getCroppedBitmap(bm));
            } else if ("#NEWS".equals(callerPhoneNoStr)) {
                Bitmap bm = BitmapFactory.decodeResource(((MainActivity)getActivity()).getResources(),
                        R.drawable.news);
                actionBar.setIcon(new BitmapDrawable(getResources(), Util.getCroppedBitmap(bm)));
                contactsIcon.setImageBitmap(Util.getCroppedBitmap(bm));
            } else if ("#ALERT".equals(callerPhoneNoStr)) {
                Bitmap bm = BitmapFactory.decodeResource(((MainActivity)getActivity()).getResources(),
                        R.drawable.alert);
                actionBar.setIcon(new BitmapDrawable(getResources(), Util.getCroppedBitmap(bm)));
                contactsIcon.setImageBitmap(Util.getCroppedBitmap(bm));
            } else if ("#BIRTHDAY".equals(callerPhoneNoStr)) {
                Bitmap bm = BitmapFactory.decodeResource(((MainActivity)getActivity()).getResources(),
                        R.drawable.birthday1);
                actionBar.setIcon(new BitmapDrawable(getResources(), Util.getCroppedBitmap(bm)));
                contactsIcon.setImageBitmap(Util.getCroppedBitmap(bm));
            } else {
                Bitmap bm = BitmapFactory.decodeResource(((MainActivity)getActivity()).getResources(), callerDetails != null && "IMS Group".equals(callerDetails.getCallerType()) ? Util.getGroupId()[Util.getIndex(callerName)] : Util.getId()[Util.getIndex(callerName)]);
                actionBar.setIcon(new BitmapDrawable(getResources(), Util.getCroppedBitmap(bm)));
                contactsIcon.setImageBitmap(Util.getCroppedBitmap(bm));
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (Util.DEBUG) {
                Toast.makeText(((MainActivity)getActivity()), Util.getErrorStr(e), Toast.LENGTH_LONG).show();
            }
        }

        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    /**
     * Appends one message at the end. It adds a date row when the date text changes and marks the
     * message as continuing when the sender matches the previous one, so senders A, A, B give
     * false, true, false.
     */
    public void displayMessage(MessageDetails messageDetails) {
        Util.checkHeader(messageDetails);
        if (lastDate == null || !lastDate.equals(messageDetails.getStrDate(dt))) {
            MessageDetails dateMessageDetails = new MessageDetails();
            dateMessageDetails.setDisplayType(2);
            dateMessageDetails.setMessageCreatedOn(messageDetails.getMessageCreatedOn());
            lastDate=messageDetails.getStrDate(dt);
            messageList.add(dateMessageDetails);
            form=null;
        }
        if(form==null){
            form=messageDetails.getFromNo();
            messageDetails.setCont(false);
        }else if (form.equals(messageDetails.getFromNo())) {
            messageDetails.setCont(true);
        } else {
            messageDetails.setCont(false);
            form = messageDetails.getFromNo();
        }
        adapter.add(messageDetails);
        adapter.notifyDataSetChanged();
        scroll();
    }

    /**
     * Widens the window by 40 rows (40 to 80, for example) and rebuilds from the cached snapshot
     * without querying again.
     */
    public void loadOldMessage() {
        messageCount = messageCount + MAX_MESSAGE;
        messageList.clear();
        loadOldMessages(messages,callerPhoneNoStr);
    }
    /**
     * Moves the list to its last row so the newest message is visible.
     */
    private void scroll() {
        messagesContainer.setSelection(messagesContainer.getCount() - 1);
    }

    /**
     * Appends rows for messagesList to messageList and recomputes the date and sender runs from
     * scratch. Callers clear messageList first, because this method only appends.
     */
    private void loadOldMessages(List<MessageDetails> messagesList,String callerPhoneNo) {
        lastDate=null;
        form=null;
        // With 100 messages and messageCount 40, the start is 60 and the marker row goes first.
        // With 30 messages everything is shown and no marker is added.
        if (messagesList.size() > messageCount) {
            startMessage = messagesList.size() - messageCount;
            MessageDetails loadDetails = new MessageDetails();
            loadDetails.setDisplayType(3);
            messageList.add(loadDetails);
        } else
            startMessage = 0;
        for (int i = startMessage; i < messagesList.size(); i++) {
            MessageDetails messageDetails1 = messagesList.get(i);
            // Null messages and those beginning with Constant.COMMAND are never shown.
            if (messageDetails1.getMessage() != null && !messageDetails1.getMessage().startsWith(Constant.COMMAND)) {
                Util.checkHeader(messageDetails1);
                try {

                    if (lastDate == null || !lastDate.equals(messageDetails1.getStrDate(dt))) {
                        MessageDetails dateMessageDetails = new MessageDetails();
                        dateMessageDetails.setDisplayType(2);
                        dateMessageDetails.setMessageCreatedOn(messageDetails1.getMessageCreatedOn());
                        lastDate=messageDetails1.getStrDate(dt);
                        messageList.add(dateMessageDetails);
                        form=null;
                    }
                        // Messages of type N or ON become display type 4 and break the sender run,
                        // so the next message starts a new run.
                        if(!"N".equals(messageDetails1.getMessageType())&&!"ON".equals(messageDetails1.getMessageType())) {
                            if(form==null){
                                // Group messages are grouped by the member who sent them, and
                                // other messages by fromNo.
                                if (messageDetails1.getSentToGroupBy() != null) {
                                    form = messageDetails1.getSentToGroupBy();
                                }else {
                                    form = messageDetails1.getFromNo();
                                }
                                messageDetails1.setCont(false);
                            }else if ((messageDetails1.getSentToGroupBy()==null&&form.equals(messageDetails1.getFromNo())) || (messageDetails1.getSentToGroupBy()!=null&&form.equals(messageDetails1.getSentToGroupBy()))) {
                                messageDetails1.setCont(true);
                            } else {
                                if (messageDetails1.getSentToGroupBy() != null) {
                                    form = messageDetails1.getSentToGroupBy();
                                }else {
                                    form = messageDetails1.getFromNo();
                                }
                                messageDetails1.setCont(false);
                            }

                        }else{
                            messageDetails1.setDisplayType(4);
                            form=null;
                            messageDetails1.setCont(false);
                        }

                        // A row counts as the user's own unless its fromNo equals the conversation
                        // number.
                        if (messageDetails1.getFromNo().equals(callerPhoneNo)) {
                            messageDetails1.setIsMe(false);
                        } else {
                            messageDetails1.setIsMe(true);
                        }
                        messageList.add(messageDetails1);
                } catch (Exception e) {

                }
            }
        }
        // Looks at the last stored message, even one outside the window, and switches to the theme
        // it names when a theme is saved and differs.
        if(messagesList.size()!=0){
            MessageDetails messageDetails=messagesList.get((messagesList.size()-1));
            if("changed theme to Blank".equals(messageDetails.getMessage())||"changed theme to Texture".equals(messageDetails.getMessage())||"changed theme to Tree".equals(messageDetails.getMessage())||"changed theme to Random".equals(messageDetails.getMessage())) {
                String theme = databaseHelper.getPropertyValue(Constant.THEME_KEY);
                if("changed theme to Blank".equals(messageDetails.getMessage())&&theme!=null&&!theme.equals(R.drawable.aaathemeone + "")){
                    background.setBackgroundResource(R.drawable.aaathemeone);
                    databaseHelper.updatedPropertyValue(Constant.THEME_KEY, R.drawable.aaathemeone + "");
                }else if("changed theme to Texture".equals(messageDetails.getMessage())&&theme!=null&&!theme.equals(R.drawable.aaathemetwo + "")){
                    background.setBackgroundResource(R.drawable.aaathemetwo);
                    databaseHelper.updatedPropertyValue(Constant.THEME_KEY, R.drawable.aaathemetwo+ "");
                }else if("changed theme to Tree".equals(messageDetails.getMessage())&&theme!=null&&!theme.equals(R.drawable.aaathemethree+ "")){
                    background.setBackgroundResource(R.drawable.aaathemethree);
                    databaseHelper.updatedPropertyValue(Constant.THEME_KEY, R.drawable.aaathemethree + "");
                }else if("changed theme to Random".equals(messageDetails.getMessage())&&theme!=null&&!theme.equals(R.drawable.aaathemefour + "")){
                    background.setBackgroundResource(R.drawable.aaathemefour);
                    databaseHelper.updatedPropertyValue(Constant.THEME_KEY, R.drawable.aaathemefour + "");
                }



            }
        }
        // After the rebuild, the list is redrawn, scrolled to the end and every message of this
        // conversation is marked read.
        adapter.notifyDataSetChanged();
        scroll();
        databaseHelper.updateMessageReadStatus(callerPhoneNo);
    }

    public boolean isLiveMessage() {
        return liveMessage;
    }

    public void setLiveMessage(boolean liveMessage) {
        this.liveMessage = liveMessage;
    }

    public int getLiveMessageReload() {
        return liveMessageReload;
    }

    /**
     * -1 stops the reload loop after its next tick; any other value sets the next delay in
     * seconds.
     */
    public void setLiveMessageReload(int liveMessageReload) {
        this.liveMessageReload = liveMessageReload;
    }

    /**
     * Queries the database again and rebuilds with the current window size; the field messages
     * keeps its earlier snapshot.
     */
    public void refreshMessage() {
        List<MessageDetails> messages = databaseHelper.getMessageDetailsByNo(callerPhoneNoStr);
        messageList.clear();
        loadOldMessages(messages, callerPhoneNoStr);
    }

    /**
     * Gallery, camera and video results come back as a status extra, with the items in the static
     * Constant.mediaList. Audio and document picks are turned from a content Uri into a path
     * first. A null data intent throws and is caught below.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            super.onActivityResult(requestCode, resultCode, data);
            if (Util.DEBUG)
                Log.d("requestCode ", "" + requestCode + " " + requestCode);
            if (requestCode == RESULT_LOAD_IMAGE && resultCode  == ((MainActivity)getActivity()).RESULT_OK) {

                String status = data.getStringExtra(Constant.STATUS);
                if(Constant.SUCCESS.equals(status)) {
                    if(Constant.mediaList!=null&&Constant.mediaList.size()!=0) {
                        for (MediaDetails mediaDetails : Constant.mediaList) {
                            if (mediaDetails.getCaption() == null) {
                                mediaDetails.setCaption("");
                            }
                            sendMedia(mediaDetails, null, null);
                        }
                    }
                }

            }else if (requestCode == RESULT_LOAD_AUDIO && resultCode  == ((MainActivity)getActivity()).RESULT_OK && null != data) {
                String mediaPath=Util.getPathFromUri((MainActivity)getActivity(), data.getData());
                sendMedia(Util.getOtherMediaDetails(((MainActivity)getActivity()),mediaPath, "AUDIO"),null,null);
            } else if (requestCode == RESULT_LOAD_DOC && resultCode  == ((MainActivity)getActivity()).RESULT_OK && null != data) {
                String mediaPath=Util.getPathFromUri((MainActivity)getActivity(), data.getData());
                sendMedia(Util.getOtherMediaDetails(((MainActivity)getActivity()),mediaPath, "DOC"),null,null);

            }

        } catch (Exception e) {
            e.printStackTrace();
            if (Util.DEBUG) {
                Toast.makeText(((MainActivity)getActivity()), Util.getErrorStr(e), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Shortcut for ordinary sends: appendHeader false, so the text is formatted unless it is a
     * LIVE# or APP# message.
     */
    public void sendTextMessage(String txt, String messageType) {
        sendTextMessage(txt, messageType, false);
    }

    /**
     * Stores a new outgoing message, shows it at once and starts the background send. The text
     * gets a reply or link header first, built from the shared preview panel.
     */
    public void sendTextMessage(String txt, String messageType, boolean appendHeader) {
        MessageDetails messageDetails = new MessageDetails();
        if(!appendHeader&&!txt.trim().startsWith("LIVE#")&&!txt.trim().startsWith("APP#")) {
            txt = Util.formatMessage(txt);
        }
        if (replied) {
            String reply = null;
            if (repliedImage) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // The reply thumbnail is the top-left 50x50 of the quoted image, blurred and
                // encoded as URL-safe Base64 PNG; the quality 10 is ignored because PNG is
                // lossless. A source smaller than 50x50 throws.
                Bitmap blurBitmap = Bitmap.createBitmap(((BitmapDrawable) replyImage.getDrawable()).getBitmap(), 0, 0, 50, 50);
                blurBitmap = ImageUtil.blur((MainActivity)getActivity(), blurBitmap, 25f, 25);
                blurBitmap.compress(Bitmap.CompressFormat.PNG, 10, stream);
                byte[] byteArray = stream.toByteArray();
                reply = Base64.encodeToString(byteArray, Base64.URL_SAFE);
            } else {
                reply = "N";
            }
            // Reply header fields, joined by Constant.DIVIDER: HEADER, REPLIED, raw sender number,
            // quoted text, thumbnail or "N", quoted server id, then the new text.
            txt = Constant.HEADER + Constant.DIVIDER + Constant.REPLIED + Constant.DIVIDER + replyFromTxt + Constant.DIVIDER + replyTxtMessage.getText() + Constant.DIVIDER + reply + Constant.DIVIDER + replyMessageDetails.getServerMessageId() + Constant.DIVIDER +
                    txt;

        } else  if (link) {
            String reply = null;
            if (repliedImage) {
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // Link previews use a 40x40 crop without blur.
                Bitmap blurBitmap = Bitmap.createBitmap(((BitmapDrawable) replyImage.getDrawable()).getBitmap(), 0, 0, 40, 40);
                blurBitmap.compress(Bitmap.CompressFormat.PNG, 10, stream);
                byte[] byteArray = stream.toByteArray();
                reply = Base64.encodeToString(byteArray, Base64.URL_SAFE);
            } else {
                reply = "N";
            }
            // Link header fields: HEADER, LINK, host, title, description, thumbnail or "N", then
            // the text.
            txt = Constant.HEADER +Constant.DIVIDER+ Constant.LINK+ Constant.DIVIDER+ replyFrom.getText() + Constant.DIVIDER + replyTxtMessage.getText() + Constant.DIVIDER + replyTxtMessage2.getText() + Constant.DIVIDER
                    + reply + Constant.DIVIDER + txt;

        }

        messageDetails.setToNo(callerPhoneNoStr);
        messageDetails.setNo(callerPhoneNoStr);
        messageDetails.setStatus("N");
        messageDetails.setFromNo(Util.getIMSNo());
        messageDetails.setMessage(txt);
        messageDetails.setMessageCreatedOn(new Date());
        messageDetails.setMessageType(messageType);
        // Priority 1 marks messages sent in content-protected chats; every other message is 0.
        if(callerDetails!=null&& "Y".equals(callerDetails.getContentProtection())){
            messageDetails.setMessagePriority(1);
        }else{
            messageDetails.setMessagePriority(0);
        }
        messageDetails.setIsMe(true);
        // Group messages record the user's own number as the sender inside the group.
        if (isGroupMessage) {
            messageDetails.setIsGroupMessage("Y");
            messageDetails.setSentToGroupBy(Util.getIMSNo());
        }
        messageDetails.setUploading(true);
        if(callerDetails!=null&& "Y".equals(callerDetails.getDisappearing())){
            messageDetails.setExpireDuration(10000003);
        }
        // The row is stored before it is displayed. SendMessage receives no message data; it only
        // sets Util flags and calls Util.sendMsg.
        databaseHelper.createMessage(messageDetails);
        messageET.setText("");
        displayMessage(messageDetails);
        SendMessage sendMessage = new SendMessage();
        sendMessage.execute(new String[]{});
        Util.IS_USER_ACTIVE = true;
        // Hides the shared panel and ends forward and reply mode, so the next message goes out
        // without a header.
        repliedPanel.setVisibility(View.GONE);
        forwarded = false;
        replied = false;

    }

    /**
     * Builds and stores an outgoing media message. For images and videos it makes a blurred
     * thumbnail and writes the file bytes (Base64 in getMessageText) to a new file under Sent,
     * deleting the original. It then composes the message string, stores and displays it, and
     * flags it for upload.
     */
    public void sendMedia(MediaDetails mediaDetails, String frwdmssg, String otherinfo) {
        byte[] imageAsBytes=null;
        String imgByte="";
        if(!mediaDetails.isAudio()&&!mediaDetails.isDoc()) {
          imageAsBytes = Base64.decode(mediaDetails.getImageDetails().getEncodingString().getBytes(), Base64.URL_SAFE);
          if (imageAsBytes != null) {
            Bitmap original = BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length);
            Bitmap blured = ImageUtil.blur((MainActivity)getActivity(), original, 15f, 5);
           imgByte = ImageUtil.getEncodeImage(blured, mediaDetails.getPicturePath());
          }
        }

        int filesize = mediaDetails.getSize();
        String picturePath = mediaDetails.getPicturePath();

        if (picturePath != null && (picturePath.endsWith(".mp4") || picturePath.endsWith(".3gp"))) {
            // The new name joins two Util.getStrSysTime values, for example VIDEO_PATH +
            // "Sent/VID-<t>-IMS-<t>.mp4"; the extension is taken from the old path in lower case.
            picturePath = Util.VIDEO_PATH + "Sent/VID-" + Util.getStrSysTime() + "-IMS-" + Util.getStrSysTime() + "." + picturePath.toLowerCase().substring(picturePath.toLowerCase().lastIndexOf(".") + 1);
            try {
                File file = new File(picturePath);
                OutputStream outStream = new FileOutputStream(file);
                byte[] imageAsBytes2 = Base64.decode(mediaDetails.getMessageText().getBytes(), Base64.URL_SAFE);
                if (imageAsBytes2 != null) {
                    outStream.write(imageAsBytes2);
                    outStream.close();
                    outStream.flush();
                    // the original is removed only once the copy was written
                    try {
                        if (new File(mediaDetails.getPicturePath()).exists()) {
                            new File(mediaDetails.getPicturePath()).delete();
                        }
                    } catch (Exception e) {

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (picturePath != null && (picturePath.endsWith(".jpeg") || picturePath.endsWith(".jpg") || picturePath.endsWith(".png"))){
            picturePath = Util.IMAGE_PATH + "Sent/IMG-" + Util.getStrSysTime() + "-IMS" + Util.getStrSysTime() + "." +picturePath.toLowerCase().substring(picturePath.toLowerCase().lastIndexOf(".") + 1);

            try {

                File file = new File(picturePath);
                OutputStream outStream = new FileOutputStream(file);
                byte[] imageAsBytes2 = Base64.decode(mediaDetails.getMessageText().getBytes(), Base64.URL_SAFE);
                if (imageAsBytes2 != null) {
                    outStream.write(imageAsBytes2);
                    outStream.flush();
                    outStream.close();
                    // the original is removed only once the copy was written
                    try {
                        if (new File(mediaDetails.getPicturePath()).exists()) {
                            new File(mediaDetails.getPicturePath()).delete();
                        }
                    } catch (Exception e) {

                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        MessageDetails messageDetails = new MessageDetails();
        messageDetails.setToNo(callerPhoneNoStr);
        messageDetails.setNo(callerPhoneNoStr);
        messageDetails.setStatus("U");
        messageDetails.setFromNo(Util.getIMSNo());
        if (mediaDetails.isAudio()) {
            // Audio and documents end with their extension after the last '#', while images and
            // videos end with the thumbnail. A 120 KB jpg with caption hi becomes IMAGE_HASH +
            // path + "#EXT=jpg#SIZE=120 KB#MSG=" + formatted caption + "#" + thumbnail.
            messageDetails.setMessage(Constant.AUDIO_HASH + picturePath + "#EXT="+mediaDetails.getExtention()+"#SIZE=" + filesize + " KB#MSG=" + Util.formatMessage(mediaDetails.getCaption())+"#"+ mediaDetails.getExtention());
        }else if (mediaDetails.isDoc()) {
            messageDetails.setMessage(Constant.DOC_HASH + picturePath + "#EXT="+mediaDetails.getExtention()+"#SIZE=" + filesize + " KB#MSG=" + Util.formatMessage(mediaDetails.getCaption())+"#"+ mediaDetails.getExtention());

        }else if (picturePath != null && (picturePath.endsWith(".mp4") || picturePath.endsWith(".3gp"))) {
            messageDetails.setMessage(Constant.VIDEO_HASH + picturePath + "#EXT=" + picturePath.toLowerCase().substring(picturePath.toLowerCase().lastIndexOf(".") + 1) + "#SIZE=" + filesize + " KB#MSG=" + Util.formatMessage(mediaDetails.getCaption()) + "#" + imgByte);
        }
        else {
            messageDetails.setMessage(Constant.IMAGE_HASH + picturePath + "#EXT=" + picturePath.toLowerCase().substring(picturePath.toLowerCase().lastIndexOf(".") + 1) + "#SIZE=" + filesize + " KB#MSG=" + Util.formatMessage(mediaDetails.getCaption()) + "#" + imgByte);
        }
        messageDetails.setMessageCreatedOn(new Date());
        messageDetails.setMessageType("O");
        messageDetails.setIsMe(true);
        // A forward header takes precedence; otherinfo is used only when there is no forward
        // header.
        if (frwdmssg != null) {
            messageDetails.setMessage(frwdmssg + messageDetails.getMessage());
        } else if (otherinfo != null) {
            messageDetails.setMessage(otherinfo + messageDetails.getMessage());
        }
        // The id returned by createMessage is kept so later status updates can find this row.
        messageDetails.setMessageId(databaseHelper.createMessage(messageDetails));
        messageDetails.setStartUpload(true);
        messageDetails.setUploading(true);
        displayMessage(messageDetails);
        Util.IS_USER_ACTIVE = true;
    }

    /**
     * The storage name is md5 of txt (the Base64 content) plus the extension, so identical content
     * maps to one path and is uploaded only once. The folder is chosen by extension, with
     * documents as the default.
     */
    public void uploadImage(byte[] data,String toNo, String txt, final String messageId, String extension, String thumbnailData,String uploadedPath, String comPicturePath, String header, String msg, final ProgressBar progressBar) {
        String hashedName = Util.md5(txt);
        hashedName = hashedName + "." + extension;
        String root_path=Constant.DOC_STORAGE_PATH;
        if(extension!=null&&(extension.equals("mp4")||extension.equals("3gp"))){
            root_path=Constant.VID_STORAGE_PATH;
        }else  if(extension!=null&&(extension.equals("mp3")||extension.equals("m4a")||extension.equals("opus"))){
            root_path=Constant.AUDIO_STORAGE_PATH;
        }else  if(extension!=null&&(extension.equals("jpg")||extension.equals("png")||extension.equals("jpeg"))) {
            root_path=Constant.PIC_STORAGE_PATH;
        }
        final String path=root_path+ hashedName;
        final StorageReference storageRef=StorageUtil.getStorageReference().child(path);
        // Size in whole KB: 2,500,000 bytes gives 2441.
        final String size=(data.length/(1024))+"";

        storageRef.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            // The object already exists at that path, so the upload is skipped and the message is
            // sent right away.
            @Override
            public void onSuccess(Uri downloadUrl) {
                // already uploaded
                sendImageMessage(toNo, txt,messageId+"",extension,thumbnailData,uploadedPath,size,comPicturePath,header,msg);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception exception) {
                // Only an object-not-found error starts an upload; any other lookup failure ends
                // without sending.
                if ((exception instanceof StorageException
                        && ((StorageException) exception).getErrorCode() == StorageException.ERROR_OBJECT_NOT_FOUND)) {
                    StorageMetadata metadata = new StorageMetadata.Builder()
                            .build();
                    UploadTask uploadTask = storageRef.putBytes(data,metadata);

                    uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onProgress(UploadTask.TaskSnapshot taskSnapshot) {
                                    // calculating progress percentage
                                    double progress = (double) taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount();
                                    progressBar.showContextMenu();
                                    // Progress is transferred / total times 100, truncated: 512 of
                                    // 2048 bytes shows 25.
                                    progressBar.setProgress((int) (100 * progress));
                                }
                            })
                            .addOnPausedListener(new OnPausedListener<UploadTask.TaskSnapshot>() {
                                @Override
                                public void onPaused(UploadTask.TaskSnapshot taskSnapshot) {
                                    // Upload is paused
                                    System.out.println("Upload is paused");
                                }
                            });
                    uploadTask.continueWithTask(new Continuation<UploadTask.TaskSnapshot, Task<Uri>>() {
                        // Rethrowing makes a failed upload reach the complete listener as
                        // unsuccessful; on success it continues by fetching the download URL.
                        @Override
                        public Task<Uri> then(@NonNull Task<UploadTask.TaskSnapshot> task) throws Exception {
                            if (!task.isSuccessful()) {
                                throw task.getException();
                            }

                            // Continue with the task to get the download URL
                            return storageRef.getDownloadUrl();
                        }
                    }).addOnCompleteListener(new OnCompleteListener<Uri>() {
                        @Override
                        public void onComplete(@NonNull Task<Uri> task) {
                            // The message goes out only after both the upload and the URL lookup
                            // have succeeded; otherwise a toast is shown.
                            if (task.isSuccessful()) {
                                sendImageMessage(toNo,txt,messageId+"",extension,thumbnailData,uploadedPath,size,comPicturePath,header,msg);
                            } else {
                                Toast.makeText(((MainActivity)getActivity()), "Error occur.", Toast.LENGTH_LONG).show();

                            }
                        }
                    });
                }
            }
        });



    }

    /**
     * Packs the arguments in the order SendImageMessage reads them; the "1" at index 5 selects its
     * send path.
     */
    public void sendImageMessage(String toNo, String txt, String messageId, String extension, String thumbnailData,String uploadedPath, String size, String comPicturePath, String header, String msg) {

        SendImageMessage sm = new SendImageMessage();
        sm.execute(new String[]{toNo, txt, messageId+"",extension,thumbnailData,"1",uploadedPath,size,comPicturePath,header,msg});

    }

    /**
     * On a background thread, listens on the trimmed port, waits for a single connection and logs
     * the peer address. A port that is not a number throws and is logged as a connection error.
     */
    public void startServer( String port ){

        new Thread(new Runnable() {
    @Override
    public void run() {
        try{
            ServerSocket serverSocket = new ServerSocket(Integer.valueOf(port.trim()));
            System.out.println( "Waiting for client on port " + serverSocket.getLocalPort() + "..." );
            Socket server = serverSocket.accept();
            System.out.println( "Just connected to " + server.getRemoteSocketAddress() );

            System.out.println( "Just connected to " + server.getRemoteSocketAddress() );
        }catch(Exception e){
            System.out.println("Connection error "+e.getMessage());
        }

    }
}).start();
    }

    /**
     * Over UDP, sends the bytes of "DDD" ten times one second apart (about 10 s in all), then
     * receives 1024-byte packets in an endless loop, logging each one.
     */
    public void startClient2( String host, String port ){

        new Thread(new Runnable() {
            @Override
            public void run() {
                try{

                    DatagramSocket socket = new DatagramSocket();
                    InetAddress address = InetAddress.getByName(host);
                    byte[] buf = new byte[1024];
                    int count=0;
                    byte[] sendData = "DDD".getBytes();
                    DatagramPacket sendPack = new DatagramPacket(sendData, sendData.length, address, Integer.valueOf(port));

                    while (count < 10) {
                        Log.d("Client2", "SENDING V2");
                        socket.send(sendPack);
                        Thread.currentThread().sleep(1000);
                        count++;
                    }

                    while (true) {
                        DatagramPacket packet = new DatagramPacket(buf, buf.length);
                        socket.receive(packet);

                        String received = new String(packet.getData());
                        Log.d("Client2", "FROM SERVER: 1 " + received);
                    }

                } catch(Exception e) {
                    e.printStackTrace();
                    System.out.println("Failed to connect");
                }
            }
        }).start();


    }

    /**
     * Opens a TCP connection on a background thread, shows the local socket address in the input
     * box on the UI thread, then loops while isConnected reports true.
     */
    public void startClient( String host, String port ){

        new Thread(new Runnable(){
            public void run() {
                try{
                    System.out.println("Connecting to "+host+" on port "+port );
                    final Socket client = new Socket( host, Integer.valueOf(port) );
                    client.setReuseAddress(true);
                    System.out.println( "Connected with "+host+" on "+port );
                    System.out.println( "Connected with "+client.getLocalSocketAddress().toString() );

                    ((MainActivity)getActivity()).runOnUiThread(new Runnable(){
                        public void run() {
                            messageET.setText(client.getLocalSocketAddress().toString());
                        }
                    });
                    while(client.isConnected()){

                    }
                    System.out.println("Closed");
                }catch(Exception e){
                    System.out.println("Failed to connect");
                }

            }
        }).start();


    }


    /**
     * Refreshes the caller's details through ContactUtil in the background. The result is ignored;
     * the field callerDetails is reloaded only when a REFRESH_CONTACT notice arrives.
     */
    public class GetProfileDetails extends AsyncTask<String, Integer, String> {

        LinkDetails linkDetails;
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            ((MainActivity)getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        protected String doInBackground(String... param) {
            boolean status;
              status= ContactUtil.updateCallerDetails(((MainActivity)getActivity()),databaseHelper, param[0]);
            return status+"";
        }
    }

    /**
     * Loads the page details for a typed link in the background and fills the shared panel with
     * them. Setting link makes the next send prepend the link header.
     */
    public class FetchLinkDetails extends AsyncTask<String, Integer, String> {

        LinkDetails linkDetails;
        /**
         * Because status is the page title, a page whose title comes back null is handled like a
         * failed fetch. startFetch is reset in both cases so the watcher can fetch again.
         */
        protected void onPostExecute(final String status) {
            super.onPostExecute(status);
            ((MainActivity)getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (status != null && linkDetails != null) {
                        replyFrom.setText(linkDetails.getHost());
                        if (!linkDetails.getTitle().equals("") && linkDetails.getTitle() != null) {
                            // The title and description are passed through
                            // SecurityUtil.decryptHTML and cut to 60 characters: a 75-character
                            // title shows its first 60 characters plus "...".
                            if (SecurityUtil.decryptHTML(linkDetails.getTitle()).length() > 60) {
                                replyTxtMessage.setText(Html.fromHtml(SecurityUtil.decryptHTML(linkDetails.getTitle()).toString().substring(0, 60) + "..."));
                            } else {
                                replyTxtMessage.setText(Html.fromHtml(SecurityUtil.decryptHTML(linkDetails.getTitle())));
                            }
                        }else{
                            replyTxtMessage.setText(linkDetails.getHost());
                        }
                        replyTxtMessage2.setVisibility(View.GONE);
                        if (linkDetails.getDescription() != null && !linkDetails.getDescription().equals("")) {
                            if (SecurityUtil.decryptHTML(linkDetails.getDescription()).length() > 60) {
                                replyTxtMessage2.setText(Html.fromHtml(SecurityUtil.decryptHTML(linkDetails.getDescription()).toString().substring(0, 60) + "..."));
                                replyTxtMessage2.setVisibility(View.VISIBLE);
                            } else {
                                replyTxtMessage2.setText(Html.fromHtml(SecurityUtil.decryptHTML(linkDetails.getDescription())));
                                replyTxtMessage2.setVisibility(View.VISIBLE);
                            }
                        }else{
                            replyTxtMessage2.setText(linkDetails.getTitle());
                        }
                        // The reply thumbnail and sender header are hidden, so the panel shows
                        // only host, title and description.
                        replyImage.setVisibility(View.GONE);
                        replyHeader.setVisibility(View.GONE);
                        url=linkDetails.getLink();
                        repliedPanel.setVisibility(View.VISIBLE);
                        link=true;

                    }else{
                        repliedPanel.setVisibility(View.GONE);
                        url=null;
                        link=false;
                    }
                    startFetch = false;
                }
            });
        }

        protected String doInBackground(final String... param) {
            if(param.length>0) {
                linkDetails= Util.getLinkDetails(param[0]);
                if(linkDetails!=null) {
                    return linkDetails.getTitle();
                }
                return null;
            }
            return null;
        }
    }

    /**
     * Sends the media message text once the file is stored, then rewrites the local row. On
     * success the row gets status S, its server id and a file renamed after it; on failure the row
     * is marked T.
     */
    public class SendImageMessage extends AsyncTask<String, Integer, String> {

        public String comPicturePath;
        public String extension;
        public String fileSize;
        public String header;
        public String img;
        public String messageId;
        public String msgTxt;
        public String to;
        public String tumbImageText;

        /**
         * Success means a non-null status beginning with "MHBS" that is not one of the error
         * strings; the server id is the status with "MHBS~" removed.
         */
        protected void onPostExecute(final String status) {
            super.onPostExecute(status);
            ((MainActivity)getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (messageId != null&&status!=null&&!status.equals("Unable to send")&&!status.equals("")&&!status.equals("Unable to send (Error)")&&status.startsWith("MHBS")) {
                        MessageDetails messageDetails = databaseHelper.getMessageDetails(Long.valueOf(messageId));
                        if(messageDetails!=null) {
                            messageDetails.setStatus("S");
                            messageDetails.setServerMessageId(status.trim().replace("MHBS~", ""));
                            if (extension.equals("mp4") || extension.equals("3gp")) {
                                // The server id is folded into the name: "gr_" becomes "000", then
                                // each remaining "_" becomes "0". Id "gr_12_34" with row 7 gives
                                // VID-7-IMS00012034.mp4.
                                String filePath = Util.VIDEO_PATH + "Sent/" + "VID-" + messageDetails.getMessageId() + "-IMS" + (messageDetails.getServerMessageId().replace("gr_", "000").replace("_", "0")) + "." + extension;
                                try {
                                    File file = new File(filePath);
                                    OutputStream outStream = new FileOutputStream(file);
                                    byte[] imageAsBytes2 = Base64.decode(img.getBytes(), Base64.URL_SAFE);
                                    if (imageAsBytes2 != null) {
                                        outStream.write(imageAsBytes2);
                                        outStream.close();
                                        outStream.flush();
                                        int filesize = (int) (file.length() / 1024);
                                        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                                        retriever.setDataSource(filePath);
                                        // getFrameAtTime takes microseconds, so 5000 picks the
                                        // frame at 5 ms as the thumbnail source.
                                        Bitmap bMap1 = retriever.getFrameAtTime(5000);

                                        MediaPlayer mp = MediaPlayer.create(((MainActivity)getActivity()), Util.getUriFromFile(filePath));
                                        int duration = mp.getDuration();
                                        mp.release();

                                        String.format("%%02d:%02d", TimeUnit.MILLISECONDS.toMinutes(duration), TimeUnit.MILLISECONDS.toSeconds(duration) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(duration)));

                                        // The caption is the text between "MSG=" and the next '#'
                                        // of the stored message: "...#MSG=hello#thumb" keeps
                                        // "hello". Video thumbnails use 400x400, image and
                                        // document thumbnails 300x300.
                                        messageDetails.setMessage(header +Constant.VIDEO_HASH + filePath + "#EXT=" + filePath.toLowerCase().substring(filePath.toLowerCase().lastIndexOf(".") + 1) + "#SIZE=" + filesize + " KB#MSG=" + messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("MSG=") + 4, messageDetails.getMessage().indexOf("#", messageDetails.getMessage().indexOf("MSG=") + 4)) + "#" + ImageUtil.getEncodedThumbal(((MainActivity)getActivity()), bMap1, filePath, 400, 400, ""));
                                        try {
                                            if (new File(comPicturePath).exists()) {
                                                new File(comPicturePath).delete();
                                            }
                                        } catch (Exception e) {

                                        }

                                        databaseHelper.updateMessage(messageDetails);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else if (extension.equals("png") || extension.equals("jpg") || extension.equals("jpeg")) {
                                String filePath = Util.IMAGE_PATH + "Sent/" + "IMG-" + messageDetails.getMessageId() + "-IMS" + (messageDetails.getServerMessageId().replace("gr_", "000").replace("_", "0")) + "." + extension;
                                try {
                                    File file = new File(filePath);
                                    OutputStream outStream = new FileOutputStream(file);
                                    byte[] imageAsBytes2 = Base64.decode(img.getBytes(), Base64.URL_SAFE);
                                    if (imageAsBytes2 != null) {
                                        outStream.write(imageAsBytes2);
                                        outStream.flush();
                                        outStream.close();
                                        int filesize = (int) (file.length() / 1024);
                                        Bitmap bMap = BitmapFactory.decodeFile(filePath);

                                        messageDetails.setMessage(header +Constant.IMAGE_HASH + filePath + "#EXT=" + filePath.toLowerCase().substring(filePath.toLowerCase().lastIndexOf(".") + 1) + "#SIZE=" + filesize + " KB#MSG=" + messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("MSG=") + 4, messageDetails.getMessage().indexOf("#", messageDetails.getMessage().indexOf("MSG=") + 4)) + "#" + ImageUtil.getEncodedThumbal(((MainActivity)getActivity()), bMap, filePath, 300, 300, ""));
                                        databaseHelper.updateMessage(messageDetails);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else if (extension.equals("mp3") || extension.equals("m4a") || extension.equals("opus")) {
                                String filePath = Util.AUDIO_PATH + "Sent/" + "AUD-" + messageDetails.getMessageId() + "-IMS" + (messageDetails.getServerMessageId().replace("gr_", "000").replace("_", "0")) + "." + extension;
                                try {
                                    File file = new File(filePath);
                                    OutputStream outStream = new FileOutputStream(file);
                                    byte[] imageAsBytes2 = Base64.decode(img.getBytes(), Base64.URL_SAFE);
                                    if (imageAsBytes2 != null) {
                                        outStream.write(imageAsBytes2);
                                        outStream.close();
                                        outStream.flush();
                                        int filesize = (int) (file.length() / 1024);


                                        MediaStore.Images.Media.insertImage(((MainActivity)getActivity()).getContentResolver(),
                                                file.getAbsolutePath(), file.getName(), file.getName());

                                        // Audio keeps the thumbnail text passed in rather than
                                        // generating one from the file.
                                        messageDetails.setMessage(header + "AUDIO#" + filePath + "#EXT=" + filePath.toLowerCase().substring(filePath.toLowerCase().lastIndexOf(".") + 1) + "#SIZE=" + filesize + " KB#MSG=" + messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("MSG=") + 4, messageDetails.getMessage().indexOf("#", messageDetails.getMessage().indexOf("MSG=") + 4)) + "#" + tumbImageText);
                                        databaseHelper.updateMessage(messageDetails);

                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            } else {
                                String filePath = Util.DOC_PATH + "Sent/" + "DOC-" + messageDetails.getMessageId() + "-IMS" + (messageDetails.getServerMessageId().replace("gr_", "000").replace("_", "0")) + "." + extension;
                                try {
                                    File file = new File(filePath);
                                    OutputStream outStream = new FileOutputStream(file);
                                    byte[] imageAsBytes2 = Base64.decode(img.getBytes(), Base64.URL_SAFE);
                                    if (imageAsBytes2 != null) {
                                        outStream.write(imageAsBytes2);
                                        outStream.flush();
                                        outStream.close();

                                        int filesize = (int) (file.length() / 1024);
                                        Bitmap bMap = BitmapFactory.decodeFile(filePath);
                                        messageDetails.setMessage(header + Constant.DOC_HASH + filePath + "#EXT=" + filePath.toLowerCase().substring(filePath.toLowerCase().lastIndexOf(".") + 1) + "#SIZE=" + filesize + " KB#MSG=" + messageDetails.getMessage().substring(messageDetails.getMessage().indexOf("MSG=") + 4, messageDetails.getMessage().indexOf("#", messageDetails.getMessage().indexOf("MSG=") + 4)) + "#" + ImageUtil.getEncodedThumbal(((MainActivity)getActivity()), bMap, filePath, 300, 300, ""));
                                        databaseHelper.updateMessage(messageDetails);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }

                            }

                            // Both update calls run before refreshMessage, which reads the rows
                            // back from the database.
                            databaseHelper.updateMessageDetails(messageDetails);
                            refreshMessage();
                        }

                    } else {
                        // A failed send marks the row T and redraws the list.
                        if (messageId != null) {
                            MessageDetails messageDetails = databaseHelper.getMessageDetails(Long.valueOf(messageId).longValue());
                            if(messageDetails!=null){
                            messageDetails.setStatus("T");
                            databaseHelper.updateMessageDetails(messageDetails);
                            refreshMessage();
                            }
                        }
                    }
                }
            });
        }


        /**
         * param[1] is the Base64 file content and is later written out as img. Its md5 matches the
         * storage name built in uploadImage. The text is encrypted with the recipient number
         * before Util.sendPicMessage sends it.
         */
        protected String doInBackground(final String... param) {
            String status=null;
            to = param[0];
            img = param[1];
            messageId=param[2];
            extension=param[3];
            tumbImageText=param[4];
            fileSize=param[7];
            comPicturePath=param[8];
            header=param[9];
            String data=Util.md5(param[1]);
            msgTxt=param[10];
            if (param[5].equals("1")) {
                msgTxt=SecurityUtil.encryptV1Enc(msgTxt,to);
                status=Util.sendPicMessage(((MainActivity)getActivity()), param[0], msgTxt, param[3],tumbImageText,data,fileSize,header);
            }
            return status;
        }
    }


    /**
     * Reacts to push notices: it reloads the caller on REFRESH_CONTACT, plays a sound on
     * MESSAGE_SENT, and rebuilds the list on sent, received or delivered notices.
     */
    public class MessageSyncRequestReceiver extends BroadcastReceiver {

        public static final String PROCESS_RESPONSE = "com.arloai.assistant.MessageActivity.PROCESS_RESPONSE";
        @Override
        public void onReceive(Context context, Intent intent) {


            String pushString = intent.getStringExtra("pushResponse");
            if (pushString == null) {
                return;
            }
            if(pushString.indexOf(Constant.REFRESH_CONTACT) != -1) {
                callerDetails = databaseHelper.getCallerByPhoneNo(callerPhoneNoStr);
            }else if(pushString.indexOf(Constant.MESSAGE_SENT) != -1) {
                try {

                    Uri alert = Uri.parse("android.resource://" + ((MainActivity)getActivity()).getPackageName() + "/" + R.raw.send);
                    mediaPlayer = new MediaPlayer();
                    // Each notice builds its own player on the ring stream, and the completion
                    // listener releases it once the sound ends.
                    mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                    mediaPlayer.setDataSource(((MainActivity)getActivity()), alert);
                    mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
                    mediaPlayer.prepare();
                    mediaPlayer.start();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A contact-only notice skips the rebuild; one notice may match several branches, such
            // as MESSAGE_SENT playing the sound and then refreshing.
            if (pushString != null && !"".equals(pushString.trim())&&(pushString.indexOf(Constant.MESSAGE_SENT)!=-1||pushString.indexOf(Constant.MESSAGE_RECEIVED)!=-1||pushString.indexOf(Constant.MESSAGE_DELIVERED)!=-1)) {

                refreshMessage();

            }
        }
    }

    /**
     * Sends the delete command for a message through MessagingUtil.resend in the background; the
     * first parameter is the recipient and the second the command text.
     */
    public class DeleteMessage extends AsyncTask<String, Integer, String> {

        LinkDetails linkDetails;
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            ((MainActivity)getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        protected String doInBackground(String... param) {
            MessagingUtil.resend(((MainActivity)getActivity()),databaseHelper,param[0],param[1]);
            return "";
        }
    }

    /**
     * Creates and runs a CallClient on a background thread; once the field is set, the __SEND__
     * and __RTEST commands can use it.
     */
    public class CallManager extends AsyncTask<String, Integer, String> {

        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            ((MainActivity)getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        protected String doInBackground(String... param) {
            client = new CallClient("203.0.113.10",8443);
            client.execute();
            return "ok";
        }
    }

    /**
     * Sends one text through the existing CallClient on a background thread.
     */
    public class CallSend extends AsyncTask<String, Integer, String> {

        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            ((MainActivity)getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        protected String doInBackground(String... param) {
            client.sendMsg(param[0]);
            return "ok";
        }
    }



    /**
     * Same body as CallSend: passes its first parameter to the existing CallClient.
     */
    public class ReceiveTest extends AsyncTask<String, Integer, String> {

        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            ((MainActivity)getActivity()).runOnUiThread(new Runnable() {
                @Override
                public void run() {

                }
            });
        }

        protected String doInBackground(String... param) {
            client.sendMsg(param[0]);
            return "ok";
        }
    }

    /**
     * Background send step. It sets Util.IS_FORCE, makes sure IS_USER_ACTIVE is true, then calls
     * Util.sendMsg with the host activity.
     */
    public class SendMessage extends AsyncTask<String, Integer, String> {


        protected void onPostExecute(String result) {
            super.onPostExecute(result);
        }

        protected String doInBackground(final String... param) {
            Util.IS_FORCE = true;
            if (!Util.IS_USER_ACTIVE) {
                Util.IS_USER_ACTIVE = true;
            }

            Util.sendMsg((MainActivity)getActivity());
            return null;
        }
    }

}
