/*
 * Shows a message's web content in a WebView, taking the address and token inputs from a
 * '#'-separated string passed as the "message" intent extra. onCreate splits that string to choose
 * between two ways of loading it. The WebViewClient splits the stored initialUrl again when it
 * retries after an error, so both places depend on the same field positions. errorCount is shared
 * across every error for the life of the activity and caps the retries. The action bar is set up
 * last because its title reads callerName, which only the token path assigns. Back navigation
 * walks the WebView history before leaving the activity.
 */
package com.bralatix.app.viewer;

import android.app.DownloadManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.URLUtil;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.R;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.Util;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class PreviewAppMessages extends AppCompatActivity implements View.OnClickListener, View.OnTouchListener{

    private TextView txtMessage;
    private TextView mediaInfo;
    private DatabaseHelper databaseHelper;
    private WebView liveView;
    private String callerName, callerPhoneNoStr, callerType;
    Handler handler = new Handler();
    private ImageButton playButton;
    private boolean bVideoIsBeingTouched = false;
    private Handler mHandler = new Handler();
    private int delay = 3*60;
    /**
     * Raw '#'-separated message, kept so error retries can rebuild the request; field 3 is the
     * page address, 4 the caller name, 5 the value hashed into the token and 6 the key.
     */
    private String initialUrl = "";
    /**
     * Never reset, and the post-increment compares the old value: counts 0, 1 and 2 pass the check
     * and 3 fails, so at most three retries happen in total.
     */
    private int errorCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_app);

        this.liveView = findViewById(R.id.liveView);
        liveView.setWebChromeClient(new WebChromeClient());

        liveView.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                if ("net::ERR_INTERNET_DISCONNECTED".equals(description)) {

                    try{
                        view.stopLoading();
                    }catch(Exception ex){}

                    if (view.canGoBack()) {
                        view.goBack();
                    }

                    // Only the no-argument onOkPress acts, finishing the activity; the boolean
                    // variant does nothing.
                    new IMSDialog()
                            .showDialog(getApplicationContext(), PreviewAppMessages.this,
                                    R.drawable.networkerrot,
                                    "Check your internet connection and try again. ",
                                    new IMSCallBack.onOkPressListner() {
                                        @Override
                                        public void onOkPress() {
                                            finish();
                                        }

                                        @Override
                                        public void onOkPress(boolean isLogin) {
                                        }
                                    });

                }else if (errorCount++ < 3) {

                    try{
                        view.stopLoading();
                    }catch(Exception ex){}

                    if (view.canGoBack()) {
                        view.goBack();
                    }

                    // Reload the original target with a fresh time-based token, at most three
                    // times, since a page that cannot be reached fails again
                    String [] splitString = initialUrl.split("#");

                    DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh");
                    DateFormat df2 = new SimpleDateFormat("mm");
                    df.setTimeZone(TimeZone.getTimeZone("GMT"));
                    df2.setTimeZone(TimeZone.getTimeZone("GMT"));
                    String time_now = df.format(new Date()) + Integer.valueOf(df2.format(new Date())) / 30;

                    view.loadUrl(splitString[3]+"?key="+splitString[6]+"&token="+ Util.md5(splitString[5]+time_now).toLowerCase());
                }

                // Runs after either branch, so the default handling still sees every error.
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        // These settings are applied before either loadUrl below, so the first page load already
        // has JavaScript and DOM storage.
        liveView.getSettings().setJavaScriptEnabled(true);
        liveView.getSettings().setDomStorageEnabled(true);
        liveView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        Bundle bundle = getIntent().getExtras();
        // Without extras nothing is loaded and callerName stays null, so the action bar title is
        // empty.
        if (bundle != null) {
            this.initialUrl = bundle.getString("message");
            bundle.getString("mediaInfo");
            databaseHelper = new DatabaseHelper(getApplicationContext());
            // Index 3 must exist for the host check and index 6 for the token path, or the array
            // access throws ArrayIndexOutOfBoundsException. A missing "message" extra makes split
            // throw NullPointerException.
            String [] splitString = initialUrl.split("#");

            if(splitString[3] != null && splitString[3].indexOf("www.messaging-app.example") != -1){
                // The placeholder text VER becomes the MD5 of Util.VERSION, and USR becomes the
                // MD5 of Util.getIMSNo() followed by "P". This path never sets callerName or the
                // download listener.
                liveView.loadUrl(splitString[3].replace("VER", Util.md5(Util.VERSION)).replace("USR",Util.md5(Util.getIMSNo())+"P"));

            }else {

                this.callerName = splitString[4];
                // Token is derived from the current GMT hour and half-hour slot
                DateFormat df = new SimpleDateFormat("yyyy-MM-dd hh");
                DateFormat df2 = new SimpleDateFormat("mm");
                df.setTimeZone(TimeZone.getTimeZone("GMT"));
                df2.setTimeZone(TimeZone.getTimeZone("GMT"));
                // The minutes are integer-divided by 30, so 10 gives 0 and 45 gives 1. time_now is
                // the formatted date and hour followed by that single digit, and it changes every
                // half hour.
                String time_now = df.format(new Date()) + Integer.valueOf(df2.format(new Date())) / 30;

                // The token is the lowercased MD5 of field 5 concatenated with time_now. The key
                // is appended as-is from field 6.
                liveView.loadUrl(splitString[3] + "?key=" + splitString[6] + "&token=" + Util.md5(splitString[5]+time_now).toLowerCase());

                // Hands every download the page starts to the system DownloadManager instead of
                // the WebView.
                liveView.setDownloadListener(new DownloadListener() {
                    @Override
                    public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
                        DownloadManager.Request request = new DownloadManager.Request(Uri.parse(url));
                        request.setMimeType(mimeType);
                        String cookies = CookieManager.getInstance().getCookie(url);
                        // Copying the WebView's cookies and user agent onto the request makes
                        // DownloadManager fetch with the same session the page used.
                        request.addRequestHeader("cookie", cookies);
                        request.addRequestHeader("User-Agent", userAgent);
                        request.setDescription("Downloading File...");
                        request.setTitle(URLUtil.guessFileName(url, contentDisposition, mimeType));
                        request.allowScanningByMediaScanner();
                        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                        // The file goes to the public Downloads folder under the same guessed name
                        // used for the title and the toast.
                        request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, URLUtil.guessFileName(url, contentDisposition, mimeType));
                        DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
                        dm.enqueue(request);
                        Toast.makeText(getApplicationContext(), "Downloading File " + URLUtil.guessFileName(url, contentDisposition, mimeType), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }

        setupActionBar();
    }

    private void reload() {
        if (liveView != null) {
            liveView.reload();
        }
    }

        /**
         * Replaces the default title area with the custom_actionbar layout, showing callerName and
         * a fixed icon, and keeps the home-as-up arrow.
         */
        private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(callerName);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(true);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);

        ImageView contactsIcon = mCustomView.findViewById(R.id.contactsIcon);
        TextView callerNameView = mCustomView.findViewById(R.id.lineOne);
        callerNameView.setText(callerName);
        TextView callerPhoneNoView = mCustomView.findViewById(R.id.lineTwo);
        contactsIcon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.appw));
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onBackPressed() {

        // Pages visited inside the WebView are undone one by one before the activity itself is
        // closed.
        if (liveView.canGoBack()) {
            liveView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The isFinishing check avoids calling finish twice. Passing null to
     * removeCallbacksAndMessages drops every pending callback and message on handler.
     */
    private void returnBack(){
        if(!isFinishing()){
            finish();
        }

        handler.removeCallbacksAndMessages(null);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            returnBack();
        }
        // Returns true for every item, so all selections count as handled here, not only home.
        return true;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // Returning false leaves touch events unconsumed, so the view still handles them normally.
        return false;
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Returning true without inflating anything keeps the options menu enabled but empty.
        return true;
    }

}
