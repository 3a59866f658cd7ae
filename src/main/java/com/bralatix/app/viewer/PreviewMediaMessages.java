/*
 * Shows one media file full screen: a video for existing .mp4 or .3gp paths, otherwise a picture.
 * onCreate reads the path from the "message" extra. It looks up the caller by phone number through
 * DatabaseHelper and decodes the caller's stored Base64 picture once into callerPicture. That
 * picture serves two purposes: the action bar icon, and the image shown when the file cannot be
 * decoded. When neither the file nor the caller picture gives a bitmap, the screen shows a toast
 * and closes. returnBack stops playback before finishing.
 */
package com.bralatix.app.viewer;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.bralatix.app.R;
import com.bralatix.app.bean.CallerDetails;
import com.bralatix.app.dao.DatabaseHelper;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import java.io.File;

/**
 * Shows one picture full screen or plays one video. The "message" extra is either a bare file path
 * or a media message of the form PREFIX#path#EXT=ext#...
 */
public class PreviewMediaMessages extends AppCompatActivity {

    private ImageView mediaImage;
    private VideoView mediaVideo;
    private DatabaseHelper databaseHelper;
    private CallerDetails callerDetails;
    /** The picture stored with the caller, decoded once for the action bar and as the fallback. */
    private Bitmap callerPicture;
    /**
     * All of these come from intent extras and may be null when an extra is absent.
     */
    private String callerName, callerPhoneNoStr, callerType, mediaInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_preview_media);

        mediaImage = findViewById(R.id.mediaImage);
        mediaVideo = findViewById(R.id.mediaVideo);
        databaseHelper = new DatabaseHelper(getApplicationContext());

        String path = null;
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            callerPhoneNoStr = bundle.getString("callerPhoneNoStr");
            callerName = bundle.getString("callerName");
            callerType = bundle.getString("callerType");
            mediaInfo = bundle.getString("mediaInfo");
            String message = bundle.getString("message");
            path = message;
            // Takes the text between the first '#' and the first "#EXT". For example,
            // "IMG#/sd/a.jpg#EXT=jpg#..." gives "/sd/a.jpg". A message without "#EXT" is used
            // whole as the path.
            if (message != null && message.indexOf("#EXT") != -1) {
                path = message.substring(message.indexOf("#") + 1, message.indexOf("#EXT"));
            }
        }
        if (callerPhoneNoStr != null) {
            // The caller is looked up only when a phone number was passed. Otherwise callerDetails
            // stays null and there is no caller picture.
            callerDetails = databaseHelper.getCallerByPhoneNo(callerPhoneNoStr);
        }
        if (callerDetails != null && callerDetails.getCallerPic() != null) {
            try {
                // The stored picture is URL-safe Base64. A decode failure is only logged and
                // leaves callerPicture null.
                byte[] decodedBytes = Base64.decode(callerDetails.getCallerPic().getBytes(), Base64.URL_SAFE);
                callerPicture = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // setupActionBar reads callerPicture, so it must run after the decoding above.
        setupActionBar();

        // The video branch needs an existing file whose lowercased name ends in "mp4" or "3gp".
        // The check has no dot, so "clip.MP4" qualifies.
        if (path != null && new File(path).exists() && (path.toLowerCase().endsWith("mp4") || path.toLowerCase().endsWith("3gp"))) {
            mediaImage.setVisibility(View.GONE);
            mediaVideo.setVisibility(View.VISIBLE);
            mediaVideo.setMediaController(new MediaController(this));
            mediaVideo.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    // Any playback error closes the screen. Returning true marks the error as
                    // handled, so MediaPlayer does not go on to the completion listener.
                    Toast.makeText(getApplicationContext(), "Unable to play this video", Toast.LENGTH_LONG).show();
                    returnBack();
                    return true;
                }
            });
            mediaVideo.setVideoPath(path);
            mediaVideo.start();
        } else {
            Bitmap bitmap = null;
            if (path != null && new File(path).exists()) {
                // decodeFile returns null for files that are not images, which leads to the
                // caller-picture fallback.
                bitmap = BitmapFactory.decodeFile(path);
            }
            // A profile picture file may be missing; the picture stored with the contact is shown
            // then
            if (bitmap == null) {
                bitmap = callerPicture;
            }
            // Returning here keeps a null bitmap from being set on the image view after finish has
            // been requested.
            if (bitmap == null) {
                Toast.makeText(getApplicationContext(), "File not found", Toast.LENGTH_LONG).show();
                returnBack();
                return;
            }
            mediaImage.setImageBitmap(bitmap);
        }
    }

    private void setupActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Hidden by setDisplayShowTitleEnabled(false). The custom view carries the caller name.
        actionBar.setTitle(callerName);
        actionBar.setDisplayShowHomeEnabled(false);
        actionBar.setDisplayShowTitleEnabled(false);
        LayoutInflater mInflater = LayoutInflater.from(this);
        View mCustomView = mInflater.inflate(R.layout.custom_actionbar, null);

        ImageView contactsIcon = mCustomView.findViewById(R.id.contactsIcon);
        TextView callerNameView = mCustomView.findViewById(R.id.lineOne);
        callerNameView.setText(callerName);
        TextView mediaInfoView = mCustomView.findViewById(R.id.lineTwo);
        if (mediaInfo != null && !"".equals(mediaInfo)) {
            mediaInfoView.setText(mediaInfo);
        } else {
            mediaInfoView.setVisibility(View.GONE);
        }
        try {
            Bitmap bm = callerPicture;
            if (bm == null) {
                // Without a stored picture, a drawable is taken from Util's resource arrays at
                // Util.getIndex(callerName). The group array is used when callerType equals
                // Constant.IMS_GROUP. Any failure is logged and leaves the icon as the layout
                // defines it.
                bm = BitmapFactory.decodeResource(getResources(), Constant.IMS_GROUP.equals(callerType) ?
                        Util.getGroupId()[Util.getIndex(callerName)] : Util.getId()[Util.getIndex(callerName)]);
            }
            contactsIcon.setImageBitmap(Util.getCroppedBitmap(bm));
        } catch (Exception e) {
            e.printStackTrace();
        }
        actionBar.setCustomView(mCustomView);
        actionBar.setDisplayShowCustomEnabled(true);
    }

    @Override
    public void onBackPressed() {
        // Back always closes this screen, because there is no in-screen history to step through.
        returnBack();
    }

    private void returnBack() {
        // Playback is stopped before finishing. This path also runs from the video error listener.
        mediaVideo.stopPlayback();
        if (!isFinishing()) {
            finish();
        }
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
        // Consumes every item; only the home button has an effect.
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        return true;
    }

}
