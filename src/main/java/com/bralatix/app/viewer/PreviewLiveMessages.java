/*
 * Shows a web page taken from a '#'-separated message in a WebView and reloads it on a fixed
 * interval while the screen is open. onCreate splits the "message" extra and keeps three fields:
 * the caption with its HTML stripped, the interval in seconds, and the URL. It loads the URL, then
 * posts a Handler runnable that reloads the page and reposts itself. returnBack and onDestroy
 * clear that Handler, which ends the loop. If the device is offline, a dialog appears whose Ok
 * closes the screen. Util.IS_ACTIVE is true only between onResume and onPause.
 */
package com.bralatix.app.viewer;

import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.R;
import com.bralatix.app.util.IMSCallBack;
import com.bralatix.app.util.IMSDialog;
import com.bralatix.app.util.Util;

/**
 * Shows the page of a LIVE# message full screen and reloads it at the message's interval.
 * Message fields: [1] reload interval in seconds, [3] page URL, [4] caption.
 */
public class PreviewLiveMessages extends AppCompatActivity {

    private WebView liveView;
    private String callerName, mediaInfo;
    private String caption;
    /**
     * The reload runnable is queued on this Handler, so clearing it with
     * removeCallbacksAndMessages(null) is the only thing that stops the loop.
     */
    Handler handler = new Handler();
    /**
     * Reload interval in seconds. It is multiplied by 1000 for postDelayed.
     */
    private int delay = 60;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_app);

        this.liveView = findViewById(R.id.liveView);
        liveView.setWebChromeClient(new WebChromeClient());

        liveView.setWebViewClient(new WebViewClient(){

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {

                // Only the offline error gets the dialog. Every other error goes only to the
                // default handling below.
                if ("net::ERR_INTERNET_DISCONNECTED".equals(description)) {

                    try{
                        view.stopLoading();
                    }catch(Exception ex){}

                    // Pressing Ok goes through returnBack, so the reload loop is stopped before
                    // the screen finishes.
                    new IMSDialog()
                            .showDialog(getApplicationContext(), PreviewLiveMessages.this,
                                    R.drawable.networkerrot,
                                    "Check your internet connection and try again. ",
                                    new IMSCallBack.onOkPressListner() {
                                        @Override
                                        public void onOkPress() {
                                            returnBack();
                                        }

                                        // The boolean variant of the callback is not used on this
                                        // screen.
                                        @Override
                                        public void onOkPress(boolean isLogin) {
                                        }
                                    });
                }

                super.onReceivedError(view, errorCode, description, failingUrl);
            }

        });

        liveView.getSettings().setJavaScriptEnabled(true);
        liveView.getSettings().setDomStorageEnabled(true);
        liveView.setOverScrollMode(View.OVER_SCROLL_NEVER);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            callerName = bundle.getString("callerName");
            mediaInfo = bundle.getString("mediaInfo");
            // Index [4] is read, so the message needs at least five fields. For example,
            // "LIVE#30#x#url#cap" splits into [LIVE, 30, x, url, cap].
            String [] splitString = bundle.getString("message").trim().split("#");
            caption = Html.fromHtml(splitString[4]).toString();
            try {
                // "30" gives a 30 s interval. A field that cannot be parsed, such as "abc", leaves
                // the default of 60.
                delay = Integer.valueOf(splitString[1]);
            } catch (Exception ex) {
                delay = 60;
            }

            // For URLs containing the expected host, the VER and USR placeholders are replaced
            // with MD5 hashes of the app version and the user's IMS number. Other URLs load
            // unchanged.
            if(splitString[3] != null && splitString[3].indexOf("www.chatapp.example") != -1){
                liveView.loadUrl(splitString[3].replace("VER", Util.md5(Util.VERSION)).replace("USR", Util.md5(Util.getIMSNo())));
            }else {
                liveView.loadUrl(splitString[3]);
            }

            // The page is reloaded every delay seconds while the screen is open
            handler.postDelayed(new Runnable(){
                public void run(){
                    reload();
                    // Reposting itself makes the runnable repeat. With delay 30, reloads happen at
                    // 30 s, 60 s, 90 s and so on after creation.
                    handler.postDelayed(this, delay*1000);
                }
            }, delay*1000);
        }

        setupActionBar();
    }

    private void reload() {
        if (liveView != null) {
            liveView.reload();
        }
    }

    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        // The plain title is set but then hidden by setDisplayShowTitleEnabled(false). The custom
        // view below shows the text instead.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle(caption);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);

        ImageView contactsIcon = mCustomView.findViewById(R.id.contactsIcon);
        TextView captionView = mCustomView.findViewById(R.id.lineOne);
        // The caption is shown when it is non-empty. Otherwise the caller name is shown.
        captionView.setText(caption != null && !"".equals(caption) ? caption : callerName);
        TextView mediaInfoView = mCustomView.findViewById(R.id.lineTwo);
        if (mediaInfo != null && !"".equals(mediaInfo)) {
            mediaInfoView.setText(mediaInfo);
        } else {
            mediaInfoView.setVisibility(View.GONE);
        }
        contactsIcon.setImageDrawable(getApplicationContext().getResources().getDrawable(R.drawable.appw));
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onBackPressed() {

        // Back first steps through the WebView's own history. The screen closes only when there is
        // no earlier page.
        if (liveView.canGoBack()) {
            liveView.goBack();
        } else {
            returnBack();
        }
    }

    private void returnBack(){
        handler.removeCallbacksAndMessages(null);

        // Skips finish() if the screen is already finishing, for example when both the dialog and
        // back lead here.
        if(!isFinishing()){
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Util.IS_ACTIVE = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        Util.IS_ACTIVE = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();
        if (id == android.R.id.home) {
            returnBack();
        }
        // Returns true for every item, so all menu selections are treated as handled.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

}
