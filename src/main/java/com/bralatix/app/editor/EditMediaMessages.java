package com.bralatix.app.editor;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralatix.app.R;
import com.bralatix.app.adapter.MediaAdapter;
import com.bralatix.app.bean.MediaDetails;
import com.bralatix.app.bean.MessageDetails;
import com.bralatix.app.util.Constant;
import com.bralatix.app.util.Util;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user pick, capture or receive pictures and videos, add a caption to each and send them.
 * Started for a result by the chat, it puts the items in Constant.mediaList and returns STATUS =
 * SUCCESS; started from the share screen (extra "source"), it opens the chat with type Share.
 */
public class EditMediaMessages extends AppCompatActivity implements View.OnClickListener {

    private static int RESULT_CAMERA = 1;
    private static int RESULT_LOAD_IMAGE = 2;
    private static int RESULT_LOAD_VIDEO = 3;

    private ImageView mediaImage;
    private VideoView mediaVideo;
    private EditText caption;
    private ImageButton sendButton;
    private RecyclerView mediaListView;
    private MediaAdapter mediaAdapter;
    private List<MediaDetails> mediaList = new ArrayList<MediaDetails>();
    private MediaDetails selectedMedia = null;
    private String callerPhoneNoStr, callerName, mediaType, source, message;
    private long callerId = 0;
    private String cameraPath = null;
    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_media);

        mediaImage = (ImageView) findViewById(R.id.mediaImage);
        mediaVideo = (VideoView) findViewById(R.id.mediaVideo);
        mediaVideo.setMediaController(new MediaController(this));
        caption = (EditText) findViewById(R.id.caption);
        sendButton = (ImageButton) findViewById(R.id.sendButton);
        sendButton.setOnClickListener(this);

        mediaListView = (RecyclerView) findViewById(R.id.mediaList);
        mediaListView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        mediaAdapter = new MediaAdapter(mediaList, this);
        mediaListView.setAdapter(mediaAdapter);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            callerPhoneNoStr = bundle.getString("callerPhoneNoStr");
            callerName = bundle.getString("callerName");
            mediaType = bundle.getString("mediaType");
            source = bundle.getString("source");
            message = bundle.getString("message");
            callerId = bundle.getLong("callerId");
        }
        setupActionBar();
        Util.createFolderStructure(this);

        if (source != null) {
            // Shared from another app: one picture or several, handed on by the share screen
            ArrayList<Uri> uris = new ArrayList<Uri>();
            if (Constant.MULTIPLE_SHARE.equals(getIntent().getAction())) {
                ArrayList<Uri> sharedUris = getIntent().getParcelableArrayListExtra(Constant.MULTIPLE_SHARE);
                if (sharedUris != null)
                    uris.addAll(sharedUris);
            } else {
                Uri sharedUri = (Uri) getIntent().getParcelableExtra(Constant.IMAGE_SHARE);
                if (sharedUri != null)
                    uris.add(sharedUri);
            }
            new LoadMedia().execute(uris.toArray(new Uri[uris.size()]));
        } else if ("Camera".equals(mediaType)) {
            takePicture();
        } else if ("Video".equals(mediaType)) {
            pickMedia("video/*", false, RESULT_LOAD_VIDEO);
        } else {
            pickMedia("image/*", true, RESULT_LOAD_IMAGE);
        }
    }

    private void takePicture() {
        try {
            cameraPath = Util.IMAGE_PATH + "Sent/IMG-" + Util.getStrSysTime() + "-IMS.jpg";
            Uri uri = FileProvider.getUriForFile(this, "com.bralatix.app.fileprovider", new File(cameraPath));
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, RESULT_CAMERA);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Unable to open camera", Toast.LENGTH_LONG).show();
            returnBack();
        }
    }

    private void pickMedia(String type, boolean multiple, int requestCode) {
        try {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.setType(type);
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            startActivityForResult(Intent.createChooser(intent, "Select"), requestCode);
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(getApplicationContext(), "Unable to open gallery", Toast.LENGTH_LONG).show();
            returnBack();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            // Nothing was picked: leave, unless items are already on screen
            if (mediaList.size() == 0)
                returnBack();
            return;
        }
        ArrayList<Uri> uris = new ArrayList<Uri>();
        if (requestCode == RESULT_CAMERA) {
            uris.add(Uri.fromFile(new File(cameraPath)));
        } else if (data != null) {
            ClipData clipData = data.getClipData();
            if (clipData != null) {
                for (int i = 0; i < clipData.getItemCount(); i++) {
                    uris.add(clipData.getItemAt(i).getUri());
                }
            } else if (data.getData() != null) {
                uris.add(data.getData());
            }
        }
        new LoadMedia().execute(uris.toArray(new Uri[uris.size()]));
    }

    /**
     * Shows one item large with its caption; called for the first item and by MediaAdapter when a
     * thumbnail is tapped. The caption typed for the item shown before is kept on that item.
     */
    public void setMedia(MediaDetails media, int position) {
        if (selectedMedia != null) {
            selectedMedia.setCaption(caption.getText().toString());
        }
        selectedMedia = media;
        caption.setText(media.getCaption() != null ? media.getCaption() : "");
        if (media.isVideo()) {
            mediaImage.setVisibility(View.GONE);
            mediaVideo.setVisibility(View.VISIBLE);
            mediaVideo.setVideoPath(media.getPicturePath());
            mediaVideo.start();
        } else {
            mediaVideo.stopPlayback();
            mediaVideo.setVisibility(View.GONE);
            mediaImage.setVisibility(View.VISIBLE);
            mediaImage.setImageBitmap(media.getImage());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == sendButton) {
            sendMedia();
        }
    }

    private void sendMedia() {
        if (selectedMedia == null) {
            return;
        }
        selectedMedia.setCaption(caption.getText().toString());
        mediaVideo.stopPlayback();
        // A fresh list each time: the chat sends every item of it and never clears it
        Constant.mediaList = new ArrayList<MediaDetails>(mediaList);
        if (source != null) {
            // Started from the share screen, which has finished: open the chat to send them
            MessageDetails messageDetails = new MessageDetails();
            messageDetails.setNo(callerPhoneNoStr);
            messageDetails.setCallerName(callerName);
            messageDetails.setCallerId(callerId);
            Intent intent = Util.viewMessages(getApplicationContext(), messageDetails, EditMediaMessages.this, Constant.SHARE, null, null, null);
            if (intent != null)
                startActivity(intent);
        } else {
            Intent data = new Intent();
            data.putExtra(Constant.STATUS, Constant.SUCCESS);
            setResult(RESULT_OK, data);
        }
        finish();
    }

    /**
     * Copies a picked or shared item into the app's own Sent folder, because sending may delete
     * the file it is given.
     */
    private String copyMedia(Uri uri, int index) throws Exception {
        String type = getContentResolver().getType(uri);
        String extension = type != null ? MimeTypeMap.getSingleton().getExtensionFromMimeType(type) : null;
        if (extension == null && uri.getPath() != null && uri.getPath().lastIndexOf(".") != -1) {
            extension = uri.getPath().substring(uri.getPath().lastIndexOf(".") + 1);
        }
        boolean isVideo = (type != null && type.startsWith("video/")) || "mp4".equalsIgnoreCase(extension) || "3gp".equalsIgnoreCase(extension);
        if (extension == null) {
            extension = isVideo ? "mp4" : "jpg";
        }
        String path = (isVideo ? Util.VIDEO_PATH + "Sent/VID-" : Util.IMAGE_PATH + "Sent/IMG-") + Util.getStrSysTime() + "-IMS" + index + "." + extension.toLowerCase();
        Util.writeStream(getContentResolver().openInputStream(uri), new File(path));
        return path;
    }

    private MediaDetails getMedia(String path) throws Exception {
        String extension = path.toLowerCase().substring(path.lastIndexOf(".") + 1);
        Bitmap bitmap;
        if (extension.equals("mp4") || extension.equals("3gp")) {
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(path);
            bitmap = retriever.getFrameAtTime(5000);
            retriever.release();
        } else {
            bitmap = BitmapFactory.decodeFile(path);
        }
        if (bitmap == null)
            return null;
        MediaDetails media = Util.getMediaDetails(getApplicationContext(), bitmap, path);
        media.setThumbnailImage(ThumbnailUtils.extractThumbnail(media.getImage(), 150, 150));
        return media;
    }

    /**
     * Reads the chosen items off the UI thread and adds them to the thumbnail list.
     */
    public class LoadMedia extends AsyncTask<Uri, Integer, String> {
        List<MediaDetails> loaded = new ArrayList<MediaDetails>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                progressBar = new ProgressDialog(EditMediaMessages.this);
                progressBar.setCancelable(false);
                progressBar.setMessage("Loading ...");
                progressBar.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                progressBar.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(Uri... uris) {
            for (Uri uri : uris) {
                try {
                    // The camera writes straight into the Sent folder; anything else is copied
                    String path = (cameraPath != null && cameraPath.equals(uri.getPath())) ? cameraPath : copyMedia(uri, mediaList.size() + loaded.size());
                    MediaDetails media = getMedia(path);
                    if (media != null)
                        loaded.add(media);
                    else
                        new File(path).delete();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            return loaded.size() != 0 ? Constant.SUCCESS : Constant.FAILED;
        }

        @Override
        protected void onPostExecute(String status) {
            super.onPostExecute(status);
            try {
                if (progressBar != null)
                    progressBar.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (isFinishing())
                return;
            if (!Constant.SUCCESS.equals(status) && mediaList.size() == 0) {
                Toast.makeText(getApplicationContext(), "Unable to load media", Toast.LENGTH_LONG).show();
                returnBack();
                return;
            }
            boolean first = mediaList.size() == 0;
            mediaList.addAll(loaded);
            mediaAdapter.notifyDataSetChanged();
            mediaListView.setVisibility(mediaList.size() > 1 ? View.VISIBLE : View.GONE);
            if (first) {
                // Text shared together with the pictures becomes the first caption
                if (message != null)
                    mediaList.get(0).setCaption(message);
                setMedia(mediaList.get(0), 0);
            }
        }
    }

    private void setupActionBar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(callerName);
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
    public void onBackPressed() {
        returnBack();
    }

    /**
     * Leaves without sending; the copies made for this screen are removed.
     */
    private void returnBack() {
        for (MediaDetails media : mediaList) {
            new File(media.getPicturePath()).delete();
        }
        if (cameraPath != null)
            new File(cameraPath).delete();
        mediaList.clear();
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            returnBack();
        }
        return true;
    }
}
