/*
 * Declares the state a meeting screen would hold: a meeting list with its adapter and database
 * helper, camera2 capture objects with a background handler thread, 16-bit mono audio settings,
 * media buttons and views, and flags for meeting and playback state. A static table maps display
 * rotation to image rotation degrees. onCreateView returns null, so the framework attaches no view
 * of its own for this fragment, and no field is assigned beyond its initializer.
 */
package com.bralatix.app.ui.newmeeting;

import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CaptureRequest;
import android.media.AudioFormat;
import android.media.ImageReader;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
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
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bralatix.app.adapter.MeetingAdapter;
import com.bralatix.app.bean.MeetingItems;
import com.bralatix.app.dao.DatabaseHelper;

import java.io.File;
import java.util.List;

public class NewMeetingFragment extends Fragment {

    private RecyclerView listView;
    private MeetingAdapter categoryAdapter;
    private List<MeetingItems> categoryItems;
    private DatabaseHelper databaseHelper;
    private NewMeetingViewModel categoryViewModel;

    private TextView appId;
    protected CameraDevice cameraDevice;
    protected CameraCaptureSession cameraCaptureSessions;
    protected CaptureRequest captureRequest;
    protected CaptureRequest.Builder captureRequestBuilder;
    private Size imageDimension;
    private ImageReader imageReader;
    private File file;
    private static final int REQUEST_CAMERA_PERMISSION = 200;
    private boolean mFlashSupported;
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    private String cameraId;
    private TextView appLink;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    private ImageButton audioButton;
    private ImageButton videoButton;
    private ImageButton speakerButton;
    private VideoView videoView;
    private ImageButton shareButton;

    /**
     * Sixteen thousand samples per second, mono, at 16 bits each gives 32000 bytes of PCM data for
     * every second of audio.
     */
    private int sampleRate = 16000; // 16 kHz
    private int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;


    private TextureView textureView;
    private Button appButton;

    private boolean newMeeting=false;
    private boolean status=false;
    private boolean videoPlaying=false;


    /**
     * Keyed by Surface rotation constant and filled once in the static block when the class loads;
     * for example ROTATION_0 maps to 90 and ROTATION_90 maps to 0, and each value is 90 degrees
     * away from its display angle.
     */
    private static final SparseIntArray ORIENTATIONS = new SparseIntArray();
    static {
        ORIENTATIONS.append(Surface.ROTATION_0, 90);
        ORIENTATIONS.append(Surface.ROTATION_90, 0);
        ORIENTATIONS.append(Surface.ROTATION_180, 270);
        ORIENTATIONS.append(Surface.ROTATION_270, 180);
    }



    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        return null;
    }

}
