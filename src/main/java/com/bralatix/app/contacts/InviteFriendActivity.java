/*
 * Shows the device's phone contacts as stored in the local database, filters them by name as the
 * user types, and sends an invite either for a tapped row or for a number typed into the invite
 * field. The "Sync Contact" menu item chains two background tasks: LoadContact reads the device
 * contacts, writes new or changed numbers to the database and collects the numbers to check in
 * pramMap. SyncContact then sends those numbers to the server and stores the location returned for
 * each match. The tasks share callerList, pramMap, callerPhoneNoStr, activationCode and the single
 * progressBar field, so whichever dialog was shown last is the one the next onPostExecute
 * dismisses.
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
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.bean.GroupDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.Util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;

public class InviteFriendActivity extends AppCompatActivity implements View.OnClickListener {


    /**
     * Request code passed to requestPermissions in onCreate and matched again in
     * onRequestPermissionsResult; the two must stay equal.
     */
    private final static int MY_PERMISSIONS_REQUEST_READ_CONTACTS = 1;
    LinearLayout inviteLayout;
    EditText searchText;

    EditText callerName = null;


    /**
     * The adapter is built over this same list instance, so every refill clears and refills it in
     * place and then calls notifyDataSetChanged rather than replacing the reference.
     */
    ArrayList<CallerDetails> callerList = new ArrayList<CallerDetails>();
    private ListView mListView;
    MessageAdapter adapter = null;
    DatabaseHelper databaseHelper;

    /**
     * The row most recently tapped; its number is copied into callerPhoneNoStr before the invite
     * task starts.
     */
    CallerDetails callerDetails = null;

    long callerId = 0;
    String source;
    boolean isUpdate;
    /**
     * Index into Util.getId() that MessageAdapter uses to pick a default picture; it is shared by
     * all rows and advances on every getView call.
     */
    int count = 0;
    /**
     * Keys are normalized phone numbers with spaces removed; LoadContact fills it and SyncContact
     * sends only its keys, so the "N" values are never read.
     */
    HashMap<String, String> pramMap = new HashMap<String, String>();
    /**
     * One field reused by every progress dialog in this screen; showing a new dialog overwrites
     * the reference, so the previous one must already be dismissed.
     */
    private ProgressDialog progressBar;

    Button inviteButton;
    EditText phoneNoText;

    List<GroupDetails> groupContacts;
    /**
     * Number the invite task sends; both invite paths set it on the UI thread before calling
     * execute, because doInBackground reads it on another thread.
     */
    String callerPhoneNoStr;

    /**
     * Written by invite.doInBackground and read in its onPostExecute to build the share message.
     */
    String activationCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_contacts);

        searchText = (EditText) findViewById(R.id.searchText);
        inviteLayout = (LinearLayout) findViewById(R.id.inviteLayout);

        callerName = (EditText) findViewById(R.id.callerName);

        phoneNoText = (EditText) findViewById(R.id.phoneNoText);
        inviteButton = (Button) findViewById(R.id.inviteButton);

        inviteLayout.setVisibility(View.VISIBLE);
        inviteButton.setOnClickListener(this);

        mListView = (ListView) findViewById(R.id.listview);

        // The permission is requested only when no rationale is due; if the system asks for a
        // rationale, nothing is requested here, and the contacts query in LoadContact then throws
        // and loads nothing.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat
                .checkSelfPermission(this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.READ_CONTACTS)) {

                // No explanation needed, we can request the permission.

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.READ_CONTACTS},
                        MY_PERMISSIONS_REQUEST_READ_CONTACTS);

                // MY_PERMISSIONS_REQUEST_READ_CONTACTS is an
                // app-defined int constant. The callback method gets the
                // result of the request.
            }
        }


        // Tapping a row starts an invite at once, without the confirmation dialog that the invite
        // button shows.
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                callerDetails = (CallerDetails) mListView
                        .getItemAtPosition(position);

                callerPhoneNoStr = callerDetails.getCallerPhoneNo();

                try {
                    // If the dialog cannot be built or shown, a toast is shown instead and the
                    // invite still runs.
                    progressBar = new ProgressDialog(findViewById(R.id.searchText).getRootView()
                            .getContext());
                    progressBar.setCancelable(false);
                    progressBar.setMessage("Inviting ...");
                    progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressBar.setProgress(10);
                    progressBar.setMax(100);
                    progressBar.show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Inviting ....", Toast.LENGTH_LONG).show();
                }

                // Each tap starts a new task; the result is handled in invite.onPostExecute, which
                // also dismisses the dialog shown above.
                new invite().execute();

            }
        });


        // The list is filled from the database, not from the device; device contacts are read only
        // when the user picks "Sync Contact".
        adapter = new MessageAdapter(this, callerList);

        mListView.setAdapter(adapter);
        databaseHelper = new DatabaseHelper(getApplicationContext());


        // This initial load runs on the UI thread, before the search listener is attached.
        callerList.addAll(databaseHelper.getPhoneContactsList());
        adapter.notifyDataSetChanged();


        setupActionBar();


        searchText.setVisibility(View.VISIBLE);

        searchText.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Every keystroke clears the list and reloads it from the database, so the rows
                // always reflect the current search text.
                callerList.clear();

                if (searchText.getText() == null || searchText.getText().equals("")) {
                    callerList.addAll(databaseHelper.getPhoneContactsList());
                } else {
                    // The whole current text is passed on each change, so typing "an" queries by
                    // "an" rather than narrowing the previous result.
                    callerList.addAll(databaseHelper.getPhoneContactsListByName(searchText.getText().toString()));
                }

                adapter.notifyDataSetChanged();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }


        });


    }


    /**
     * The up arrow enabled here arrives in onOptionsItemSelected as android.R.id.home.
     */
    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Util.IS_ACTIVE is true only between onResume and onPause of this screen.
        Util.IS_ACTIVE = true;

    }

    @Override
    public void onPause() {
        super.onPause();

        Util.IS_ACTIVE = false;

    }

    @Override
    public void onClick(View v) {

        // Only the invite button registers this activity as its click listener.
        if (v == inviteButton) {
            // An empty field only shows a toast; no dialog and no task are started.
            if (phoneNoText.getText().toString().equals("")) {
                Toast.makeText(getApplicationContext(), "Please phone number", Toast.LENGTH_LONG).show();
            } else {


                // The typed number is normalized with the user's country code through
                // Util.getPhoneNo, the same call LoadContact applies to device numbers.
                callerPhoneNoStr = Util.getPhoneNo(Util.myCountryCode, phoneNoText.getText().toString());

                // The invite starts only when OK is pressed in the confirmation dialog; the retry
                // variant of the callback does nothing.
                new IMSDialog().showDialog(getApplicationContext(), this,
                        R.drawable.info, "Are you sure to invite " + callerPhoneNoStr,
                        new IMSCallBack.onOkPressListner() {
                            @Override
                            public void onOkPress() {
                                try {
                                    progressBar = new ProgressDialog(findViewById(R.id.searchText).getRootView()
                                            .getContext());
                                    progressBar.setCancelable(false);
                                    progressBar.setMessage("Inviting ...");
                                    progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                                    progressBar.setProgress(10);
                                    progressBar.setMax(100);
                                    progressBar.show();
                                } catch (Exception e) {
                                    Toast.makeText(getApplicationContext(), "Inviting ....", Toast.LENGTH_LONG).show();
                                }

                                new invite().execute();
                            }

                            @Override
                            public void onOkPress(boolean isretry) {


                            }
                        });

            }


        }

    }


    /**
     * Called for the toolbar's up arrow; it finishes this activity.
     */
    private void returnBack() {


        finish();


    }


    public boolean onCreateOptionsMenu(Menu m) {
        // The item is added as a submenu and has no id, so onOptionsItemSelected recognises it by
        // its title; both strings must stay the same.
        MenuItem contacts = m.addSubMenu("Sync Contact")
                .getItem();

        contacts.setIcon(R.drawable.synccontacts);

        contacts.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);


        return true;
    }


    public boolean onOptionsItemSelected(MenuItem m) {

        // After finishing, the method still goes on to the title check and returns true.
        if (m.getItemId() == android.R.id.home) {
            returnBack();
        }


        // The title check compares against the same string used in onCreateOptionsMenu.
        if (m.getTitle() != null
                && m.getTitle().equals("Sync Contact")) {


            try {
                progressBar = new ProgressDialog(findViewById(R.id.listview).getRootView()
                        .getContext());
                progressBar.setCancelable(false);
                progressBar.setMessage("Loading ...");
                progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressBar.setProgress(10);
                progressBar.setMax(100);
                progressBar.show();
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), "Loading ....", Toast.LENGTH_LONG).show();
            }

            // Starts the two-task chain; LoadContact.onPostExecute dismisses this "Loading" dialog
            // and, if contacts were found, starts SyncContact.
            new LoadContact().execute();
        }


        return true;
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only the contacts request code is handled; a later sync attempt picks up the granted
        // permission.
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                // Nothing is done with the result.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                }
                return;
            }
        }
    }


    /**
     * Reads every device contact with a phone number off the UI thread, records new or changed
     * numbers in the database, and hands the list to the UI thread, which then starts SyncContact.
     */
    public class LoadContact extends AsyncTask<String, Integer, String> {
        // The contacts loaded off the UI thread; callerList takes them in onPostExecute.
        ArrayList<CallerDetails> loadedList = new ArrayList<CallerDetails>();


        /**
         * Runs on the UI thread: it swaps the loaded contacts into callerList and either reports
         * that none were found or opens a "Finding" dialog and starts SyncContact.
         */
        protected void onPostExecute(String str) {
            super.onPostExecute(str);
            // Called from the UI thread, runOnUiThread runs the Runnable at once, so the "Loading"
            // dialog is dismissed before the "Finding" dialog below replaces the progressBar
            // reference.
            runOnUiThread(new Runnable() {
                public void run() {


                    try {

                        if (progressBar != null) {
                            progressBar.dismiss();
                        }
                    } catch (Exception e) {
                    }


                }
            });


            // Clearing first means the list shows only the contacts just loaded, not database rows
            // kept from the search.
            callerList.clear();
            callerList.addAll(loadedList);
            adapter.notifyDataSetChanged();
            // With no contacts, SyncContact is not started and no second dialog is shown.
            if (callerList.size() == 0) {

                Toast.makeText(getApplicationContext(), "No contacts found.", Toast.LENGTH_LONG).show();
            } else {

                adapter.notifyDataSetChanged();
                try {
                    progressBar = new ProgressDialog(findViewById(R.id.listview).getRootView()
                            .getContext());
                    progressBar.setCancelable(false);
                    progressBar.setMessage("Finding ...");
                    progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progressBar.setProgress(10);
                    progressBar.setMax(100);
                    progressBar.show();
                } catch (Exception e) {
                    Toast.makeText(getApplicationContext(), "Finding ....", Toast.LENGTH_LONG).show();
                }
                // SyncContact reads pramMap, which this task's doInBackground has already filled
                // by now.
                new SyncContact().execute();


            }

        }


        /**
         * Runs off the UI thread and fills loadedList; callerList, which the list adapter is
         * bound to, is only changed on the UI thread in onPostExecute.
         */
        protected String doInBackground(String... param) {


            // Contacts come back sorted by display name in the device's locale order.
            ContentResolver cr = getContentResolver();
            Cursor cur = null;
            // Without the contacts permission the query throws, and no contacts are loaded.
            try {
                cur = cr.query(ContactsContract.Contacts.CONTENT_URI,
                        null, null, null,
                        ContactsContract.Contacts.DISPLAY_NAME
                                + " COLLATE LOCALIZED ASC");
            } catch (Exception e) {
                e.printStackTrace();
            }


            databaseHelper.getPropertyValue(Constant.COUNTRY_CODE_KEY);


            // pramMap is cleared as loading starts so that the numbers SyncContact sends
            // always match the contacts just loaded.
            pramMap.clear();

            // A null or empty cursor skips the loop and leaves loadedList empty, which
            // onPostExecute reports as "No contacts found."
            if (cur != null && cur.getCount() > 0) {
                while (cur.moveToNext()) {
                    // Each contact is wrapped on its own, so an exception in one contact is
                    // printed and the loop continues with the next.
                    try {
                        String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                        String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));


                        // HAS_PHONE_NUMBER comes back as a numeric string, so it is parsed; only
                        // contacts with a value above zero get the phone query.
                        if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                            // One extra query per contact reads all of that contact's numbers from
                            // the Phone table, matched by CONTACT_ID.
                            Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                            while (pCur.moveToNext()) {


                                int phoneType = pCur.getInt(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE));

                                String phoneNo = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));


                                // Null numbers and numbers starting with "#" are skipped before
                                // any object is built.
                                if (phoneNo == null || phoneNo.startsWith("#")) {
                                    continue;

                                }

                                // Any phone type other than home, mobile, work or other keeps the
                                // default label "Phone".
                                String phoneTypeStr = "Phone";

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


                                // The normalized number is used for the country lookup, the stored
                                // number and the database lookup below.
                                phoneNo = Util.getPhoneNo(Util.myCountryCode, phoneNo);


                                CallerDetails caller = new CallerDetails();


                                caller.setCallerName(name);
                                // "0" is the default location; it is replaced by the stored
                                // location when the number is already in the database.
                                caller.setCallerLocation("0");

                                caller.setCallerCountry(Util.getCountry(phoneNo));
                                // The stored number has its spaces removed; this form is the
                                // pramMap key, the value sent to the server, and what SyncContact
                                // compares replies against.
                                caller.setCallerPhoneNo(phoneNo.toString().replace(" ", ""));

                                caller.setCallerType("Phone Contact");
                                caller.setCallerSubType(phoneTypeStr);

                                // A normalized number starting with "null" is dropped here, after
                                // the object is built but before anything is written.
                                if (phoneNo == null || phoneNo.startsWith("null")) {
                                    continue;
                                }


                                // pramMap doubles as a seen-set: a number found under several
                                // contacts or entries is added to loadedList and the database
                                // once, keyed by the number with spaces removed.
                                if (pramMap.get(caller
                                        .getCallerPhoneNo()) == null) {


                                    // The lookup is by the normalized number, to decide between
                                    // updating an existing row and creating a new one.
                                    CallerDetails existingCallerDetail = databaseHelper
                                            .getCallerByPhoneNo(phoneNo);
                                    if (existingCallerDetail != null) {
                                        // Keeping the stored location preserves a "#" mark from an
                                        // earlier sync, so the row still shows the IMS logo after
                                        // a reload.
                                        caller.setCallerLocation(existingCallerDetail.getCallerLocation());

                                        // An existing row is rewritten only when its number or
                                        // name differs; an unchanged contact causes no database
                                        // write.
                                        if (!caller.getCallerPhoneNo()
                                                .equals(existingCallerDetail.getCallerPhoneNo())
                                                || !caller
                                                .getCallerName()
                                                .equals(existingCallerDetail.getCallerName())) {
                                            // A changed row is flagged unsynced with action "U"
                                            // and keeps its existing id so that the update
                                            // replaces it.
                                            caller.setIsSync("N");
                                            caller.setCallerId(existingCallerDetail.getCallerId());
                                            caller.setSyncAction("U");
                                            databaseHelper.updatedCaller(caller);
                                        }
                                    } else {

                                        // A new number is stored as unsynced with action "A"; the
                                        // id returned by createCaller is kept on the object.
                                        caller.setIsSync("N");
                                        caller.setSyncAction("A");
                                        caller.setCallerId(databaseHelper
                                                .createCaller(caller));

                                    }


                                    // New, changed and unchanged contacts are all added, so the
                                    // list shows every distinct number found.
                                    loadedList.add(caller);

                                    // Contacts already known to have IMS are not synced again
                                    if (caller.getCallerLocation() != null
                                            && caller.getCallerLocation()
                                            .startsWith("#")) {
                                    } else {


                                        // Only numbers not yet marked with "#" are queued for
                                        // SyncContact; the value stored is never read.
                                        pramMap.put(caller.getCallerPhoneNo(),
                                                "N");
                                    }

                                }


                            }
                            // Each per-contact cursor is closed after its numbers are read; an
                            // exception before this line leaves that cursor open.
                            pCur.close();
                        }

                    } catch (Exception e) {
                        e.printStackTrace();

                    }
                }
            }
            // The main cursor is closed once the loop ends.
            if (cur != null)
                cur.close();


            return null;


        }
    }

    /**
     * Sends the numbers collected in pramMap to the server and copies the location returned for
     * each number onto the matching row in callerList and the database.
     */
    public class SyncContact extends AsyncTask<String, Integer, String> {


        /**
         * The reply is read on the UI thread; the "Finding" dialog is dismissed whatever the reply
         * is.
         */
        protected void onPostExecute(final String response) {
            super.onPostExecute(response);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {


                    runOnUiThread(new Runnable() {
                        public void run() {


                            // Null, empty and the three literal error strings are treated as
                            // failure, so no row changes and only the dialog is dismissed.
                            if (response != null && !(response.equals("Unable to connect")) && !(response.equals("Unable to sync"))
                                    && !(response.equals("")) && !(response.equals("Unable to sync (Error)"))) {


                                // A reply starting with "NCF" leaves the list unchanged and shows
                                // no toast.
                                if (response.startsWith("NCF")) {


                                } else {
                                    // Response entries are "^"-separated, each "phoneNo~location"
                                    StringTokenizer st = new StringTokenizer(response.trim(), "^");

                                    // Counts the reply entries that matched a row in the list.
                                    int cnt = 0;
                                    while (st.hasMoreTokens()) {


                                        String token = st.nextToken();

                                        // Example: a reply of "+15550001~#A^+15550002~B" splits on
                                        // "^" into two entries, and the first gives number
                                        // "+15550001" and location "#A".
                                        StringTokenizer stLevel1 = new StringTokenizer(token, "~");

                                        if (stLevel1.hasMoreTokens()) {

                                            String callerPhnoneNo = stLevel1.nextToken();
                                            String callerLocation = stLevel1.nextToken();

                                            // Linear search: only the first row with exactly the
                                            // same number is updated and saved, and numbers not in
                                            // the list are ignored.
                                            for (CallerDetails caller : callerList) {
                                                if (caller.getCallerPhoneNo().equals(callerPhnoneNo)) {
                                                    caller.setCallerLocation(callerLocation);

                                                    databaseHelper.updatedCaller(caller);
                                                    cnt++;
                                                    break;
                                                }
                                            }


                                        }
                                    }

                                    // The count covers every matched entry, whatever location the
                                    // server returned for it.
                                    Toast.makeText(getApplicationContext(), cnt + " contacts have IMS.", Toast.LENGTH_LONG).show();
                                    adapter.notifyDataSetChanged();


                                }


                            }


                            // This runs after the reply is handled, so the dialog is closed on
                            // both success and failure.
                            try {

                                if (progressBar != null) {
                                    progressBar.dismiss();
                                }
                            } catch (Exception e) {
                            }

                        }
                    });
                }

            });

        }

        /**
         * Joins the pramMap keys with "^", for example keys A and B give "A^B"; the order follows
         * HashMap iteration, and an empty map sends "".
         */
        protected String doInBackground(String... param) {


            StringBuffer numberBuffer = new StringBuffer("");

            for (String number : pramMap.keySet()) {

                if (numberBuffer.length() != 0) {
                    numberBuffer.append("^");

                }
                numberBuffer.append(number);
            }


            // The blocking network call runs here on the background thread, and its reply goes to
            // onPostExecute.
            return Util.SyncContact(getApplicationContext(), numberBuffer.toString());
        }

    }


    /**
     * Gets an activation code for the user's own number and the invitee's number, sends the
     * invite, then on success offers the invite text through the system share chooser.
     */
    public class invite extends AsyncTask<String, Integer, String> {


        /**
         * The progress dialog is dismissed first, then the reply picks one of three outcomes.
         */
        protected void onPostExecute(final String str) {
            super.onPostExecute(str);

            runOnUiThread(new Runnable() {

                @Override
                public void run() {


                    runOnUiThread(new Runnable() {
                        public void run() {


                            try {

                                if (progressBar != null) {
                                    progressBar.dismiss();
                                }
                            } catch (Exception e) {
                            }


                            // "IHBS" is the success reply; the message joins the constant text,
                            // the activation code from doInBackground and the user's own IMS
                            // number.
                            if ("IHBS".equals(str)) {


                                String message = Constant.INVITE_MESSAGE
                                        + activationCode
                                        + ". My IMS no is "
                                        + Util.getIMSNo() + ".";

                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                                sendIntent.setType("text/plain");
                                // The chooser lets the user pick any app that accepts plain text
                                // to send the invitation.
                                startActivity(Intent.createChooser(sendIntent, "Invite"));


                                Toast.makeText(getApplicationContext(), "Invitation has been generated", Toast.LENGTH_LONG).show();
                            } else if (str.contains("no is already joined in IMS.IMS No is ")) {


                                // An "already joined" reply is detected by substring, and the
                                // alert names the number that was invited.
                                Util.showAlert(getApplicationContext(), "\n" + callerPhoneNoStr + " is already joined in IMS\n", InviteFriendActivity.this);

                            } else {

                                // Any other reply is shown to the user as a toast, unchanged.
                                Toast.makeText(getApplicationContext(), str, Toast.LENGTH_LONG).show();
                            }


                        }
                    });
                }

            });

        }

        /**
         * The user's own number is normalized with their country code, just as the invitee's
         * number was, before both are used.
         */
        protected String doInBackground(String... param) {


            // The code is kept in a field because onPostExecute needs it for the share message; it
            // is passed with the empty third argument to Util.getValidationCode.
            activationCode = Util.getValidationCode(Util.getPhoneNo(Util.myCountryCode, Util.myPhoneNo),
                    callerPhoneNoStr, "");

            return Util.invite(getApplicationContext(), Util.getPhoneNo(Util.myCountryCode, Util.myPhoneNo),
                    callerPhoneNoStr, activationCode);
        }

    }

    /**
     * Row view for a contact: name and IMS number, type, country and number, a selection box, an
     * IMS logo for "#" locations, and a round picture.
     */
    public class MessageAdapter extends ArrayAdapter<CallerDetails> {
        public MessageAdapter(Context context, ArrayList<CallerDetails> callerList) {

            // Resource id 0 is passed because getView inflates the row layout itself.
            super(context, 0, callerList);
        }

        /**
         * Fills one row from the item at this position, reusing convertView when the list supplies
         * one.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position


            final CallerDetails caller = getItem(position);


            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                // A row layout is inflated only when no recycled view is passed in.
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_contact_details, parent, false);
            }
            // Lookup view for data population
            TextView lineOne = (TextView) convertView.findViewById(R.id.lineOne);
            TextView lineTwo = (TextView) convertView.findViewById(R.id.lineTwo);
            TextView lineThree = (TextView) convertView.findViewById(R.id.lineThree);
            CheckBox isSelectedIcon = (CheckBox) convertView.findViewById(R.id.isSelected);

            // The IMS number is appended to the name only when one is set.
            if (caller.getImsNo() != null) {
                lineOne.setText(caller.getCallerName() + ", "
                        + caller.getImsNo());
            } else {
                lineOne.setText(caller.getCallerName());
            }

            // The subtype is shown only for type "IMS"; rows created by LoadContact have type
            // "Phone Contact", so they show the type alone.
            lineTwo.setText(caller.getCallerType()
                    + (("IMS".equals(caller.getCallerType())) ? ", "
                    + caller.getCallerSubType() : ""));
            lineThree.setText(caller.getCallerCountry() + ", "
                    + caller.getCallerPhoneNo());

            // The checkbox is visible only for selected contacts and is set to selected when
            // shown.
            if (caller.isSelected()) {
                isSelectedIcon.setSelected(true);
                isSelectedIcon.setVisibility(View.VISIBLE);

            } else {
                isSelectedIcon.setVisibility(View.GONE);
            }

            ImageView call_icon = (ImageView) convertView.findViewById(R.id.callIcon);
            // The call icon is always hidden in this list.
            call_icon.setVisibility(View.GONE);


            // A default picture is chosen only once per contact and stored on the object, so the
            // row keeps the same picture on later redraws.
            if (caller.getCallerImage() == null) {
                caller.setCallerImage(BitmapFactory.decodeResource(
                        getApplicationContext().getResources(),
                        Util.getId()[count]));
            }

            ImageView tick = (ImageView) convertView.findViewById(R.id.imsLogo);


            // A location starting with "#" shows the IMS logo; INVISIBLE rather than GONE keeps
            // the row layout the same width.
            if (caller.getCallerLocation() != null
                    && caller.getCallerLocation().startsWith("#")) {

                tick.setVisibility(View.VISIBLE);

            } else {
                tick.setVisibility(View.INVISIBLE);
            }


            // The index advances on every call, even when the contact already has a picture.
            count++;

            // Wraps to the start: with an array of 4 ids, the index goes 0, 1, 2, 3 and then back
            // to 0.
            if (count > (Util.getId().length - 1)) {
                count = 0;
            }


            ImageView calledContactPhoto = (ImageView) convertView.findViewById(R.id.calledContactPhoto);

            // The stored picture is passed through Util.getCroppedBitmap on every redraw.
            calledContactPhoto.setImageBitmap(Util.getCroppedBitmap(caller.getCallerImage()));

            return convertView;
        }
    }
}
