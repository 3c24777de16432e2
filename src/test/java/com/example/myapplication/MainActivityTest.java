package com.example.myapplication;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.qihuan.system.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startComesUpFullscreenAsksForStorageAndKeepsTheButtonWithoutAServer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.findViewById(R.id.txt1) instanceof TextView);
        assertTrue(activity.findViewById(R.id.img1) instanceof ImageView);
        assertTrue(activity.findViewById(R.id.sur1) instanceof SurfaceView);
        assertTrue(activity.findViewById(R.id.bt1) instanceof Button);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertNull(activity.getSupportActionBar());
        // Robolectric grants nothing by default, so the first start has to ask for storage.
        assertTrue(Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                .contains(Manifest.permission.WRITE_EXTERNAL_STORAGE));

        // After 1.7 s of waiting and running posted work the button is still there, because no
        // server address is saved.
        Thread.sleep(1700);
        idle();
        assertEquals(View.VISIBLE, activity.button.getVisibility());

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With both permissions granted, a fresh activity must not ask again.
        MainActivity granted = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(granted).getLastRequestedPermission());
    }

    @Test
    public void serverAddressIsNormalisedSavedAndHidesTheButtonButAnEmptyOneIsNot() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Input that is only blanks is neither saved nor hides the button.
        Start.enterHost(activity, "  ");
        assertFalse(prefs().contains("host"));
        assertEquals(View.VISIBLE, activity.button.getVisibility());

        Start.enterHost(activity, " 127.0.0. 1：9 ");
        assertEquals("127.0.0.1:9", prefs().getString("host", null));
        assertEquals(View.GONE, activity.button.getVisibility());

        // An address with no port gets :8000 added, and a new activity reads that saved value
        // back.
        Start.enterHost(activity, "127.0.0.1");
        assertEquals("127.0.0.1:8000", activity.host);
        assertEquals("127.0.0.1:8000",
                Robolectric.buildActivity(MainActivity.class).setup().get().host);
    }

    @Test
    public void videoComesFirstAndLoopsThenAnImageReplacesItAndReleasesThePlayer() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File video = video(activity, "a.mp4");
        // Odd 4 by 3 dimensions prove that this exact file is the one decoded and shown.
        Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.PNG, 100, new FileOutputStream(new File(activity.adsDir, "b.png")));
        write(activity, "c.txt", "text");

        // With a video, an image and a text all present, the video wins.
        activity.initView();
        assertEquals(View.VISIBLE, activity.surfaceView.getVisibility());
        assertEquals(View.GONE, activity.imageView.getVisibility());
        assertEquals(View.GONE, activity.textView.getVisibility());
        MediaPlayer player = attachedPlayer(activity);
        assertEquals(DataSource.toDataSource(video.getAbsolutePath()), shadowOf(player).getDataSource());
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());

        // Once the video is gone the image takes over, and the old player has to be released, not
        // just hidden.
        assertTrue(video.delete());
        activity.initView();
        assertEquals(View.VISIBLE, activity.imageView.getVisibility());
        assertEquals(View.GONE, activity.surfaceView.getVisibility());
        assertEquals(View.GONE, activity.textView.getVisibility());
        Bitmap shown = ((BitmapDrawable) activity.imageView.getDrawable()).getBitmap();
        assertEquals(4, shown.getWidth());
        assertEquals(3, shown.getHeight());
        assertNull(activity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());

        // The second initView comes before the 2 s delayed attach; after that delay fires, no
        // player may come back over the image.
        File next = video(activity, "d.mp4");
        activity.initView();
        assertTrue(next.delete());
        activity.initView();
        Thread.sleep(2500);
        idle();
        assertEquals(View.VISIBLE, activity.imageView.getVisibility());
        assertNull(activity.mediaPlayer);
    }

    @Test
    public void textTakesSizeAndColourFromItsFirstLineOrTheDefaults() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The first line carries the settings and is not shown; size 60 and red apply to the rest.
        File settings = write(activity, "a.txt", "字体大小=60,字体颜色=红\n第一行\n第二行");
        activity.initView();
        assertEquals(View.VISIBLE, activity.textView.getVisibility());
        assertEquals(View.GONE, activity.imageView.getVisibility());
        assertEquals(View.GONE, activity.surfaceView.getVisibility());
        assertEquals("第一行\n第二行", activity.textView.getText().toString());
        assertEquals(60f, activity.textView.getTextSize(), 0.01f);
        assertEquals(Color.RED, activity.textView.getCurrentTextColor());

        assertTrue(settings.delete());
        // Without a settings line every line is shown, with the defaults of size 50 and blue.
        write(activity, "b.txt", "第一行\n第二行");
        activity.initView();
        assertEquals("第一行\n第二行", activity.textView.getText().toString());
        assertEquals(50f, activity.textView.getTextSize(), 0.01f);
        assertEquals(Color.BLUE, activity.textView.getCurrentTextColor());
    }

    @Test
    public void surfaceCallbacksDetachAndAttachThePlayerAndDestroyReleasesIt() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        video(activity, "a.mp4");
        activity.initView();
        MediaPlayer player = attachedPlayer(activity);
        SurfaceHolder holder = activity.surfaceView.getHolder();

        // The fake holder never fires its callbacks itself, so the test calls them by hand.
        for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
        // mSurfaceHolder is MediaPlayer's private field; null here means the player was detached
        // from the surface.
        assertNull(ReflectionHelpers.getField(player, "mSurfaceHolder"));
        for (SurfaceHolder.Callback callback : shadowOf(activity.surfaceView).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        assertSame(holder, ReflectionHelpers.getField(player, "mSurfaceHolder"));

        // Destroying the activity must release the player and clear the field.
        controller.pause().stop().destroy();
        assertNull(activity.mediaPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    /** The player is set up 2 s after initView when the surface is not ready, as it is here. */
    private static MediaPlayer attachedPlayer(MainActivity activity) throws InterruptedException {
        MediaPlayer player = activity.mediaPlayer;
        Thread.sleep(2500);
        idle();
        assertSame(activity.surfaceView.getHolder(), ReflectionHelpers.getField(player, "mSurfaceHolder"));
        return player;
    }

    private static File video(MainActivity activity, String name) throws IOException {
        File video = write(activity, name, "video");
        // Registers the file with the shadow player, which otherwise rejects the data source; 1000
        // ms long, ready without delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getAbsolutePath()),
                new ShadowMediaPlayer.MediaInfo(1000, 0));
        return video;
    }

    private static File write(MainActivity activity, String name, String text) throws IOException {
        // The ads folder may not exist yet in a fresh run.
        activity.adsDir.mkdirs();
        File file = new File(activity.adsDir, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return file;
    }

    private static android.content.SharedPreferences prefs() {
        // data1 has to be the same preferences name the app uses, or these checks read an empty
        // store.
        return RuntimeEnvironment.getApplication().getSharedPreferences("data1", Context.MODE_PRIVATE);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
