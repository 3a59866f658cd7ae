/*
 * Starts the backend server on port 8080 and follows the launcher's chain of activities until one
 * stays open. It then lays that window out at 720 by 1280 pixels, prints its visible texts and
 * saves a PNG of it. The server is stopped in finally, so the port is released even when a launch
 * or the drawing throws.
 */
package com.bralatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import backend.BackendServer;

/**
 * The program's start: runs the app under Robolectric (the host of this Android code) beside the
 * backend replacement of stubs/, launches the manifest's launcher activity, follows the screens it
 * hands on to, prints the texts on the screen that stays and writes a picture of it to
 * target/start.png. README: mvn -B test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        BackendServer server = new BackendServer(8080, 0);
        server.start();
        try {
            Application application = RuntimeEnvironment.getApplication();
            // The start point is whatever activity the package declares as its launcher in the
            // manifest.
            Intent intent = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            Activity activity = launch(intent);
            // An activity that finishes during setup hands over by starting the next one. The loop
            // follows each such intent, for example welcome finishing and starting registration.
            // It stops at the first activity that stays open, or at one that finished without
            // starting another.
            while (activity.isFinishing() && (intent = shadowOf(activity).getNextStartedActivity()) != null) {
                activity = launch(intent);
            }
            // Runs queued main-thread work such as posts and fragment transactions, so the window
            // is complete before it is measured.
            shadowOf(Looper.getMainLooper()).idle();
            View root = activity.getWindow().getDecorView();
            // The decor view is measured with EXACTLY specs and laid out at 720x1280 so that every
            // view gets real bounds. The bitmap below uses the same size, so the drawing fills it.
            root.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 720, 1280);
            System.out.println("Screen: " + activity.getClass().getName() + " \"" + activity.getTitle() + "\"");
            printTexts(root);
            Bitmap bitmap = Bitmap.createBitmap(720, 1280, Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            // The relative path resolves against the working directory, so the picture lands in
            // target/ only when the run starts from the project root.
            try (FileOutputStream out = new FileOutputStream("target/start.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Picture: target/start.png");
        } finally {
            server.stop();
        }
    }

    private Activity launch(Intent intent) throws ClassNotFoundException {
        // Loads the class named in the intent's component by reflection, so any activity type in
        // the chain can be built; asSubclass throws ClassCastException if it is not an Activity.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Walks the view tree depth first and skips a view that is not VISIBLE together with its whole
     * subtree. A TextView prints its text, or its hint in brackets when the text is empty. This
     * also covers buttons and edit fields, which extend TextView.
     */
    private void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            // getText may be a styled Spanned, and toString flattens it to plain characters.
            String shown = text.getText().length() > 0 ? text.getText().toString() : "";
            if (shown.isEmpty() && text.getHint() != null) {
                shown = "[" + text.getHint() + "]";
            }
            // A TextView with neither text nor hint prints nothing, so empty labels add no blank
            // lines.
            if (!shown.isEmpty()) {
                System.out.println("  " + shown);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
