package com.example.myapplication;

import android.content.Context;
import android.os.Looper;
import android.view.View;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import adserver.AdServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Runs against the ad server stand-in on 127.0.0.1; the first poll comes 6 s after start. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    private AdServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void syncDownloadsEachListedFileAndHidesTheButton() throws Exception {
        File served = temporaryFolder.newFolder();
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2, (byte) 0xFF};
        Files.write(new File(served, "a.txt").toPath(), "广告".getBytes(StandardCharsets.UTF_8));
        Files.write(new File(served, "b.png").toPath(), image);
        MainActivity activity = start(served);

        // A downMap value of "true" marks a finished download; 15 s leaves room for the first poll
        // at 6 s.
        await(() -> "true".equals(activity.downMap.get("/file/a.txt")) && "true".equals(activity.downMap.get("/file/b.png")), 15000);
        // Compared byte for byte: the image holds 0 and 0xFF, which a text round trip would
        // mangle.
        assertArrayEquals("广告".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(activity.adsDir, "a.txt").toPath()));
        assertArrayEquals(image, Files.readAllBytes(new File(activity.adsDir, "b.png").toPath()));
        await(() -> activity.button.getVisibility() == View.GONE, 5000);

        // A path that climbs out of the folder is refused before anything is recorded for it.
        activity.initData("/../outside.txt");
        assertFalse(activity.downMap.containsKey("/../outside.txt"));
    }

    @Test
    public void nextPollDeletesAFileTheListingDidNotName() throws Exception {
        File served = temporaryFolder.newFolder();
        Files.write(new File(served, "a.txt").toPath(), new byte[] {'a'});
        Files.write(new File(served, "b.txt").toPath(), new byte[] {'b'});
        MainActivity activity = start(served);
        // Calling initData directly fetches a.txt without waiting for a poll; b.txt below only
        // arrives through the poll.
        activity.initData("/file/a.txt");
        await(() -> "true".equals(activity.downMap.get("/file/a.txt")), 5000);

        await(() -> "true".equals(activity.downMap.get("/file/b.txt")), 15000);
        // Created after the first poll, so only a later listing can remove it; 40 s allows for
        // that next poll.
        File stray = write(activity, "old.txt");
        await(() -> !stray.exists(), 40000);
        assertTrue(new File(activity.adsDir, "a.txt").exists());
        assertTrue(new File(activity.adsDir, "b.txt").exists());
    }

    @Test
    public void delAsksTheServerToDeleteTheFile() throws Exception {
        File served = temporaryFolder.newFolder();
        File file = new File(served, "a.mp4");
        Files.write(file.toPath(), new byte[] {1});
        MainActivity activity = start(served);

        activity.del("a.mp4");
        await(() -> !file.exists(), 5000);
    }

    @Test
    public void anUnsuccessfulListingChangesNothing() throws Exception {
        // A missing folder makes the server answer {"success":false}.
        MainActivity activity = start(new File(temporaryFolder.getRoot(), "missing"));
        write(activity, "kept.txt");

        // 8.5 s runs past the first poll at 6 s.
        Thread.sleep(8500);
        shadowOf(Looper.getMainLooper()).idle();
        assertArrayEquals(new String[] {"kept.txt"}, activity.adsDir.list());
        assertTrue(activity.downMap.isEmpty());
    }

    private MainActivity start(File served) throws IOException {
        // Port 0 lets the system pick a free port; port() reports the one actually bound.
        server = new AdServer(0, served);
        RuntimeEnvironment.getApplication().getSharedPreferences("data1", Context.MODE_PRIVATE)
                .edit().putString("host", "127.0.0.1:" + server.port()).commit();
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static File write(MainActivity activity, String name) throws IOException {
        activity.adsDir.mkdirs();
        File file = new File(activity.adsDir, name);
        Files.write(file.toPath(), new byte[] {'x'});
        return file;
    }

    /** The activity's HTTP callbacks run on the main thread, which the test idles; none may hold it. */
    private static boolean idleThen(BooleanSupplier condition) {
        long start = System.currentTimeMillis();
        shadowOf(Looper.getMainLooper()).idle();
        // An idle that takes 1.5 s or more means some callback blocked the main thread.
        assertTrue("main thread held", System.currentTimeMillis() - start < 1500);
        return condition.getAsBoolean();
    }

    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!idleThen(condition)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(100);
        }
    }
}
