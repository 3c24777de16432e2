package com.example.myapplication;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.qihuan.system.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start, not a test: Robolectric hosts the real MainActivity for -Dads.seconds (default 60),
 * with -Dads.host (if given) entered through the app's own button and dialog, and prints what the
 * screen shows each time it changes. Run: mvn test -Dtest=Start -Dads.host=127.0.0.1:8000
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() throws Exception {
        // The device's decoder stand-in: every file the app plays counts as a 10 s video.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String host = System.getProperty("ads.host", "");
        // With no -Dads.host nothing is typed, so the app keeps whatever address it already has
        // saved.
        if (!host.isEmpty()) {
            enterHost(activity, host);
        }
        System.out.println("ads folder: " + activity.adsDir);
        // -Dads.seconds counts whole seconds; the default 60 becomes 60000 ms.
        long end = System.currentTimeMillis() + Long.getLong("ads.seconds", 60) * 1000;
        String shown = "";
        while (System.currentTimeMillis() < end) {
            // Runs the work posted to the main thread, HTTP callbacks included; without it the
            // screen would never change.
            shadowOf(Looper.getMainLooper()).idle();
            String now = screen(activity);
            // Printing only on a change keeps the output to one line per new screen rather than
            // five lines a second.
            if (!now.equals(shown)) {
                System.out.println(now);
                shown = now;
            }
            Thread.sleep(200);
        }
    }

    /** Taps the server button, types the address into the dialog and closes it, as a user would. */
    static void enterHost(MainActivity activity, String host) {
        activity.findViewById(R.id.bt1).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The first EditText found depth-first gets the text; if the dialog holds none, editText
        // gives null and this throws.
        editText(dialog.getWindow().getDecorView()).setText(host);
        dialog.dismiss();
        // Running posted work before returning lets callers check the saved address straight away.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static EditText editText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        // Children are searched in order, and a view that is not a ViewGroup ends the loop at
        // once.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String screen(MainActivity activity) {
        StringBuilder screen = new StringBuilder("screen:");
        if (activity.surfaceView.getVisibility() == View.VISIBLE) {
            screen.append(" video [").append(activity.videoFile).append(activity.mediaPlayer != null
                    && activity.mediaPlayer.isPlaying() ? ", playing" : "").append(']');
        }
        if (activity.imageView.getVisibility() == View.VISIBLE) {
            // An empty picFile means no file was picked, so the line reads placeholder.
            screen.append(" image [").append(activity.picFile.isEmpty() ? "placeholder" : activity.picFile).append(']');
        }
        if (activity.textView.getVisibility() == View.VISIBLE) {
            // Masking with 0xFFFFFF drops the alpha byte, so opaque red prints as #FF0000.
            screen.append(String.format(" text [%s, size %.0f, colour #%06X] \"%s\"", activity.txtFile,
                    activity.textView.getTextSize(), activity.textView.getCurrentTextColor() & 0xFFFFFF,
                    activity.textView.getText()));
        }
        if (activity.button.getVisibility() == View.VISIBLE) {
            screen.append(" button [").append(activity.button.getText()).append(']');
        }
        return screen.toString();
    }
}
