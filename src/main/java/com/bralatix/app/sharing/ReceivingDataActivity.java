/*
 * Receives content shared from other apps and lets the user pick a stored contact to send it to.
 * onCreate checks that an IMS number property is stored, loads the contact list from
 * DatabaseHelper, then reads the incoming intent into sharedText, imageUri or imageUris and
 * records which kinds arrived in share_type. The list's click handler reads those fields to route
 * the content either to the conversation built by Util.viewMessages or to EditMediaMessages. A
 * search box reloads the same callerList that the inner adapter renders, so the list data and the
 * adapter share one backing ArrayList.
 */
package com.bralatix.app.sharing;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.GroupDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.editor.EditMediaMessages;
import com.bralatix.app.tabactivity.WelcomeActivity;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class ReceivingDataActivity extends AppCompatActivity implements View.OnClickListener {
    String input_type,message;
    EditText callerName=null;
    EditText searchText;
    /**
     * Backing list handed to the adapter; it is only ever cleared and refilled in place, so the
     * adapter keeps seeing the same object.
     */
    ArrayList<CallerDetails> callerList=new ArrayList<CallerDetails>();
    MessageAdapter adapter=null;
    DatabaseHelper databaseHelper;
    CallerDetails callerDetails=null;
    long callerId=0;
    private ListView mListView;
    String callerPhoneNoStr;

    /**
     * share_type stays empty when the incoming intent carried nothing usable, which sends a tap to
     * the plain conversation branch.
     */
    String source,share_type,sharedText;
    Uri imageUri;
    ArrayList<Uri> imageUris;
    boolean isUpdate;
    List<GroupDetails> groupContacts;
    /**
     * Index into the default image array from Util.getId(), carried across every getView call.
     */
    int count=0;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);
        databaseHelper=new DatabaseHelper(getApplicationContext());

        // Without a stored IMS number the user is sent to WelcomeActivity, with CLEAR_TOP removing
        // activities above it, and this screen finishes.
        if (databaseHelper.getPropertyValue(Constant.IMS_NO_KEY) == null) {
            Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
            welcomeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(welcomeIntent);
            finish();
        }

        callerName=(EditText)findViewById(R.id.callerName);
        mListView = (ListView) findViewById(R.id.listview);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                // The tapped contact overwrites the callerDetails field before any branch below
                // reads it.
                callerDetails = (CallerDetails) mListView.getItemAtPosition(position);
                // Text-only share: open the contact's conversation with the shared text passed
                // along.
                if(share_type!=null && Constant.TEXT_SHARE.equals(share_type)) {
                    MessageDetails messageDetails=new MessageDetails();
                    messageDetails.setNo(callerDetails.getCallerPhoneNo());
                    messageDetails.setCallerName(callerDetails.getCallerName());
                    Intent intent=Util.viewMessages(getApplicationContext(), messageDetails, ReceivingDataActivity.this,Constant.TEXT_SHARE,sharedText,null,null);
                    if(intent!=null)
                        startActivity(intent);
                    finish();
                }
                else if(share_type!=null && (Constant.IMAGE_SHARE.equals(share_type) || Constant.TEXT_IMAGE_SHARE.equals(share_type) || Constant.MULTIPLE_SHARE.equals(share_type))) {
                    Intent intent=new Intent(ReceivingDataActivity.this,EditMediaMessages.class);
                    intent.putExtra(Constant.TEXT_SHARE,sharedText);
                    intent.putExtra(Constant.IMAGE_SHARE,imageUri);
                    intent.putParcelableArrayListExtra(Constant.MULTIPLE_SHARE, imageUris);
                    intent.setAction(share_type);
                    Bundle bundle=new Bundle();
                    bundle.putString("callerPhoneNoStr", callerDetails.getCallerPhoneNo());
                    bundle.putString("callerName",callerDetails.getCallerName());
                    bundle.putLong("callerId", callerDetails.getCallerId());
                    bundle.putString("message", sharedText);
                    // The bundle names this class as the source of the request.
                    bundle.putString("source",ReceivingDataActivity.this.getClass().getName());
                    intent.putExtras(bundle);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }
                else {
                    MessageDetails messageDetails=new MessageDetails();
                    messageDetails.setNo(callerDetails.getCallerPhoneNo());
                    messageDetails.setCallerName(callerDetails.getCallerName());
                    Intent intent=Util.viewMessages(getApplicationContext(), messageDetails, ReceivingDataActivity.this);
                    if(intent!=null)
                        startActivity(intent);
                    finish();
                }
            }
        });

        Bundle bundleObject = getIntent().getExtras();
        if(bundleObject != null){
            input_type = bundleObject.getString("type");
            message=bundleObject.getString("message");
        }


        // The adapter is bound to the still-empty list first; notifyDataSetChanged after addAll
        // makes the loaded contacts appear.
        adapter = new MessageAdapter(this, callerList);
        mListView.setAdapter(adapter);
        databaseHelper=new DatabaseHelper(getApplicationContext());
        callerList.addAll(databaseHelper.getContactsList());
        adapter.notifyDataSetChanged();
        setupActionBar();// initialise the toolbar
        // Starting from an empty string lets the checks below build the type by concatenation:
        // text only gives TEXT_SHARE, a stream only gives IMAGE_SHARE, and both give TEXT_SHARE
        // followed by IMAGE_SHARE.
        share_type="";
        Intent intent = getIntent();
        String action = intent.getAction();
        String type = intent.getType();
        if (Intent.ACTION_SEND.equals(action) && type != null) {
            sharedText  = intent.getStringExtra(Intent.EXTRA_TEXT);
            if(sharedText != null) {
                share_type=Constant.TEXT_SHARE;
            }
            imageUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (imageUri != null) {
                share_type=share_type+Constant.IMAGE_SHARE;
            }

        } else if (Intent.ACTION_SEND_MULTIPLE.equals(action) && type != null) {
            // For SEND_MULTIPLE only the stream list is read; any text extra is ignored.
            imageUris = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (imageUris != null) {
                share_type=Constant.MULTIPLE_SHARE;
            }
        } else{
            // Other share actions are not supported
            Toast.makeText(getApplicationContext(), "Format not supported", Toast.LENGTH_LONG).show();
            // Any other action shows a toast and closes the screen.
            finish();
        }

        searchText=(EditText)findViewById(R.id.searchText);
        searchText.setHint("Search ...");
        searchText.setVisibility(View.VISIBLE);
        searchText.addTextChangedListener(new TextWatcher() {
            public void afterTextChanged(Editable s) {
            }

            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {

            }

            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {
                // Each text change empties the list and reloads it from the database, either by
                // name match or as the full contact list.
                callerList.clear();

                if (searchText.getText() != null && !searchText.getText().equals("")) {
                    callerList.addAll(databaseHelper.getContactsListByName(
                            searchText.getText().toString()));
                }else{
                    callerList.addAll(databaseHelper.getContactsList());
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Queries the content resolver for the MediaStore DATA column of the given URI and returns
     * that column from the first row; the finally block closes the cursor even when the query or
     * read throws.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri,  proj, null, null, null);
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // function to create the toolbar
    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Util.IS_ACTIVE is true only between onResume and onPause of this screen.
        Util.IS_ACTIVE=true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.IS_ACTIVE=false;
    }

    @Override
    public void onClick(View v) {
    }

    public class MessageAdapter extends ArrayAdapter<CallerDetails> {

        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd-MM-yyyy");
        public MessageAdapter(Context context, ArrayList<CallerDetails> users) {
            super(context, 0, users);
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            CallerDetails callerDetails = getItem(position);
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
            // The second line shows the caller type, plus the subtype when the type equals
            // Constant.IMS, for example "IMS, subtype".
            lineTwo.setText((callerDetails.getCallerType()) + ((Constant.IMS.equals(callerDetails.getCallerType())) ? ", " + callerDetails.getCallerSubType() : ""));
            lineThree.setText(callerDetails.getCallerPhoneNo());
            // The shared contact item layout is reused here with its selection checkbox and call
            // icon hidden.
            isSelected.setVisibility(View.GONE);
            ImageView callIcon = (ImageView) convertView.findViewById(R.id.callIcon);
            callIcon.setVisibility(View.GONE);

            // The bitmap is built only once per contact and stored on the CallerDetails object, so
            // later getView calls for that item reuse it.
            if(callerDetails.getCallerImage() == null) {
                if(callerDetails.getCallerPic() != null) {
                    // The stored picture is a URL-safe Base64 string that is decoded to bytes and
                    // then to a bitmap.
                    byte[] imageBytes = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
                    if(imageBytes != null)
                        callerDetails.setCallerImage(BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length));
                }
                // If there was no picture or it failed to decode, a default drawable is chosen by
                // the current count.
                if(callerDetails.getCallerImage() == null) {
                    callerDetails.setCallerImage(BitmapFactory.decodeResource(getApplicationContext().getResources(), Util.getId()[count]));
                }
            }
            // Cycle through the default images
            count++;
            if(count > Util.getId().length - 1)
                count = 0;
            // Populate the caller photo
            ImageView imageView = (ImageView) convertView.findViewById(R.id.calledContactPhoto);
            // The bitmap is passed through Util.getCroppedBitmap before display.
            Bitmap bitmap = Util.getCroppedBitmap(callerDetails.getCallerImage());
            imageView.setImageBitmap(bitmap);
            // Return the completed view to render on screen
            return convertView;
        }
    }
    private void returnBack()
    {
        finish();
    }
}
