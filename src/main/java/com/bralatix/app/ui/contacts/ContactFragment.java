/*
 * Shows the fragment_contact layout: a one-column RecyclerView plus message and audio image
 * buttons. Of the two buttons, only the audio button does anything; it asks for the microphone
 * permission through checkAudioPermission. onCreateView finds the buttons on the inflated root,
 * and onActivityCreated later finds the list through the activity and creates the DatabaseHelper.
 * onResume and MemberReceiver both refresh the adapter field when it is set. The remaining members
 * hold camera, video and audio support: a HandlerThread pair, rotation tables, permission requests
 * and an output sample-rate query.
 */
package com.bralatix.app.ui.contacts;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.util.Size;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bralatix.app.MainActivity;
import com.bralatix.app.R;
import com.bralatix.app.adapter.DasboardAdapter;
import com.bralatix.app.adapter.MeetingAdapter;
import com.bralatix.app.bean.MeetingItems;
import com.bralatix.app.dao.DatabaseHelper;

import java.io.File;
import java.util.List;

public class ContactFragment extends Fragment {

    List<MeetingItems> categoryItems;

    RecyclerView listView;

    DatabaseHelper databaseHelper;
    MemberReceiver receiver;

    /**
     * Built by loadData and set on listView. It is separate from the adapter field that onResume
     * and MemberReceiver refresh.
     */
    MeetingAdapter categoryAdapter;

    /**
     * Non-static inner class, so onReceive can reach this fragment's adapter field. Every
     * broadcast it receives, whatever its action, triggers a full refresh when that adapter is
     * set.
     */
    public class MemberReceiver extends BroadcastReceiver {
        public static final String PROCESS_RESPONSE = "com.bralatix.app.ui.app.MEMBER_RESPONSE";

        @Override
        public void onReceive(Context context, Intent intent) {
            if(adapter!=null)
                adapter.notifyDataSetChanged();
        }
    }
    private ContactViewModel categoryViewModel;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        NavHostFragment.findNavController(this);
        // Scoped to this fragment, so the same ContactViewModel instance is returned across
        // configuration changes.
        categoryViewModel = ViewModelProviders.of(this).get(ContactViewModel.class);
        View root = inflater.inflate(R.layout.fragment_contact, container, false);
        // Found on the inflated root rather than the activity, because this view joins the
        // activity's hierarchy only after onCreateView returns.
        messageButton = (ImageButton) root.findViewById(R.id.messageButton);
        audioButton = (ImageButton) root.findViewById(R.id.audioButton);





        messageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        audioButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When status is false, the click requests RECORD_AUDIO; when it is true, the
                // click only resets status to false, so the next click requests again. Exceptions
                // are printed and swallowed inside the listener.
                try {
                    System.out.println("Starting 0 0 1");
                    if(!status)
                        checkAudioPermission();
                    else {
                        System.out.println("Starting 0 3");
                        status = false;

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        return root;
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        listView = getActivity().findViewById(R.id.categoryList);

        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(),1);

        listView.setLayoutManager(gridLayoutManager);

        databaseHelper = new DatabaseHelper(getActivity());




    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // receiver stays null until something registers it.
        if (receiver != null)
            ((MainActivity) getActivity()).unregisterReceiver(receiver);
    }

    public void startVideo(){
        System.out.println("Starting video 1");


    }

    /**
     * start() must come before getLooper(), which waits until the new thread has prepared its
     * Looper. Work posted to the resulting Handler then runs on that background thread.
     */
    protected void startBackgroundThread() {
        mBackgroundThread = new HandlerThread("Camera Background");
        mBackgroundThread.start();
        mBackgroundHandler = new Handler(mBackgroundThread.getLooper());
    }

    /**
     * mBackgroundThread is dereferenced directly, so startBackgroundThread must have run first.
     * join blocks the caller until the thread ends, and the fields are cleared only after join
     * returns.
     */
    protected void stopBackgroundThread() {
        try {
            mBackgroundThread.join();
            mBackgroundThread = null;
            mBackgroundHandler = null;
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps a Surface rotation constant to degrees. For example,
     * ORIENTATIONS.get(Surface.ROTATION_180) gives 90, while ORIENTATIONS_F gives 270 for the same
     * rotation; a missing key reads back as 0.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    private static final SparseIntArray ORIENTATIONS_F = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 0);
        ORIENTATIONS.append(Surface.ROTATION_90, 180);
        ORIENTATIONS.append(Surface.ROTATION_180, 90);
        ORIENTATIONS.append(Surface.ROTATION_270, 270);
        ORIENTATIONS_F.append(Surface.ROTATION_0, 90);
        ORIENTATIONS_F.append(Surface.ROTATION_90, 180);
        ORIENTATIONS_F.append(Surface.ROTATION_180, 270);
        ORIENTATIONS_F.append(Surface.ROTATION_270, 0);
    }

    private File file;
    private String videoMsg;

    static final int REQUEST_VIDEO_CAPTURE = 1;

    private static final int REQUEST_CAMERA_PERMISSION = 200;


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Acts only when the request code is 1 and the result is RESULT_OK. A cancelled capture or
        // any other request leaves videoView untouched; data.getData() supplies the video's Uri.
        if (requestCode == REQUEST_VIDEO_CAPTURE && resultCode == Activity.RESULT_OK) {
            Uri videoUri = data.getData();
            videoView.setVideoURI(videoUri);
        }
    }

    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;



    ImageButton messageButton;
    ImageButton videoButton, audioButton;
    ImageButton speakerButton;
    VideoView videoView;



    DasboardAdapter adapter;
    Button appButton;




    /**
     * On API 23 and later, this asks for RECORD_AUDIO with request code 555, and the answer
     * arrives through the fragment's permission-result callback. Older releases grant the
     * permission at install, so that branch only logs.
     */
    public void checkAudioPermission(){

        System.out.println("Starting 0 1");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                System.out.println("Starting 0 11");
                requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 555);
            } catch (Exception e) {
                System.out.println("Starting 0 133");
                e.printStackTrace();
            }
        }else{
            System.out.println("Starting 0 2");
        }
    }

    public void checkVideoPermission(){

        System.out.println("Starting 0 1");

        // From API 23 the CAMERA request goes out with code 556. On older releases the permission
        // is granted at install, so startVideo is called directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            try {
                System.out.println("Starting 0 11");
                requestPermissions(new String[]{Manifest.permission.CAMERA}, 556);
            } catch (Exception e) {
                System.out.println("Starting 0 133");
                e.printStackTrace();
            }
        }else{
            startVideo();
        }
    }

    @Override
    public void onResume() {
        // The cast requires the host to be MainActivity; any other host throws ClassCastException.
        // notifyDataSetChanged then rebinds every visible row from the adapter's current data.
        super.onResume();
        ((MainActivity) getActivity()).showActionBar(true);
        if(adapter!=null)
            adapter.notifyDataSetChanged();
    }



    public void startAudio(){

    }



    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the fragment, so
     * runnables posted to either timer handler run on that thread.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = null;

    Handler videoTimerHandler = new Handler();
    Runnable videoTimerRunnable = null;
    private boolean videoPlaying = false;

    protected CameraCaptureSession cameraCaptureSessions;
    protected CaptureRequest captureRequest;
    protected CaptureRequest.Builder captureRequestBuilder;
    private Size imageDimension;
    private boolean mFlashSupported;
    private boolean status = false;
    private TextureView textureView;

    TextureView.SurfaceTextureListener textureListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        // Returning false tells TextureView not to release the SurfaceTexture itself; releasing it
        // is then left to the code holding it.
        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {

        }
    };

    /**
     * From API 17, reads the device's output sample rate from AudioManager. If the property is
     * null, or on older releases, it returns 44100 Hz.
     */
    public int getBestSampleRate() {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            AudioManager am = (AudioManager) ((MainActivity)getActivity()).getSystemService(Context.AUDIO_SERVICE);

            String samplerateString = am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE);

            // For example, a property of "48000" yields 48000, while a non-numeric string makes
            // Integer.parseInt throw NumberFormatException.
            return (samplerateString == null ? 44100 : Integer.parseInt(samplerateString));

        }else{
            return 44100;
        }


    }

    private SurfaceView mSurfaceView;

    private SurfaceHolder mSurfaceHolder;
    private String cameraId;

    /**
     * Must run after onActivityCreated has set listView. The adapter wraps whatever categoryItems
     * holds at that moment.
     */
    private void loadData(Activity activity) {

        categoryAdapter = new MeetingAdapter(categoryItems, activity);
        listView.setAdapter(categoryAdapter);

    }

    private final CameraDevice.StateCallback stateCallback = new CameraDevice.StateCallback() {
        @Override
        public void onOpened(CameraDevice camera) {
            //This is called when the camera is open
            Log.e("MotionScene", "onOpened");
        }
        @Override
        public void onDisconnected(CameraDevice camera) {

        }
        @Override
        public void onError(CameraDevice camera, int error) {

        }
    };


    /**
     * At 16000 Hz mono 16-bit PCM, one second of audio is 16000 samples of 2 bytes each, which is
     * 32000 bytes; 100 ms is 3200 bytes.
     */
    private int sampleRate = 16000;
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

    private boolean newMeeting = false;
}
