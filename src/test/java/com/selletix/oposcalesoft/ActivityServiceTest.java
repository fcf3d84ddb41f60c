/*
 * Robolectric tests that start opoMainActivity through AppFixture with two PLUs and check what it
 * does beyond itself. They cover the foreground notification of opoScaleService, the boot
 * receiver, the presentation second screen and the file receiver on port 8803. They also cover the
 * touch sound and back-task move, the scale reading tied to pause and resume, the shutdown of
 * speech and the HTTP server, and storage permission requests. The @After hook tears down
 * whichever activity a test left in app.
 */
package com.selletix.oposcalesoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.media.SoundPool;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.view.Display;
import android.view.MotionEvent;
import android.view.ViewGroup;

import ValneVex.ScalesOS.ScalesSDK;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.file.Files;
import java.util.concurrent.CompletableFuture;

/** What Android starts: the activity's own jobs, the service, the receivers and the second screen. */
@RunWith(RobolectricTestRunner.class)
public class ActivityServiceTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ActivityController<opoMainActivity> app;

    @Before
    public void data() throws Exception {
        // Fresh folders and two PLUs before every test; the barcode flag is cleared because pause
        // keeps the scale reading while it is set.
        AppFixture.scaleData(2);
        opoFmxjar.setIsLoadBarcode(false);
    }

    @After
    public void stopApp() {
        if (app != null) {
            app.pause().stop().destroy();
        }
    }

    /** Whether the scale stand-in's weight reading is on. */
    private static boolean reading() {
        // Read by reflection, so renaming the field in ScalesSDK breaks this check only at run
        // time, not at compile time.
        return ReflectionHelpers.getStaticField(ScalesSDK.class, "reading");
    }

    private opoScaleService startService() throws Exception {
        app = AppFixture.start();
        // The activity must have asked for opoScaleService; the service is then built by hand from
        // that very intent, since Robolectric records startService without running the service.
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(opoScaleService.class.getName(), started.getComponent().getClassName());
        return Robolectric.buildService(opoScaleService.class, started).create().get();
    }

    @Test
    public void serviceShowsDatabaseAndUdpStatusInItsForegroundNotification() throws Exception {
        opoScaleService service = startService();
        Notification n = shadowOf(service).getLastForegroundNotification();
        // Id 11 and channel "oneplusone" are what the service must use, and the channel must not
        // be muted or the notification would never show.
        assertEquals(11, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("oneplusone", n.getChannelId());
        assertEquals("DB：OK     UDP：OK ", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(R.drawable.logo, n.getSmallIcon().getResId());
        Intent content = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(opoMainActivity.class.getName(), content.getComponent().getClassName());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotEquals(NotificationManager.IMPORTANCE_NONE, manager.getNotificationChannel("oneplusone").getImportance());

        // Turning Default.db into a folder makes opening the database fail, so a newly created
        // service must report DB：Fail while UDP stays OK.
        File db = new File(service.getFilesDir(), "Default.db");
        db.delete();
        db.mkdirs();
        opoScaleService failing = Robolectric.buildService(opoScaleService.class).create().get();
        assertEquals("DB：Fail     UDP：OK ", shadowOf(failing).getLastForegroundNotification().extras.getString(Notification.EXTRA_TITLE));
        // Removed so later tests find no folder there; delete succeeds because the folder is
        // empty.
        db.delete();
    }

    @Test
    public void receiversStartTheAppOnBootAndLog() {
        ShadowLog.clear();
        // The boot broadcast must launch the activity as a new task, since a receiver has no task
        // of its own, and must leave the keyguard disabled.
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(opoMainActivity.class.getName(), started.getComponent().getClassName());
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        assertFalse(shadowOf(km.newKeyguardLock("check")).isEnabled());

        // An explicit intent reaches opoNotification, whose only checked effect is its log line.
        context.sendBroadcast(new Intent(context, opoNotification.class));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("onReceive", ShadowLog.getLogsForTag("opoNotification").get(0).msg);
    }

    @Test
    public void secondScreenShowsOnAPresentationDisplayOnly() throws Exception {
        // With just the default display no second-screen dialog appears; the app is stopped so the
        // next start sees the added display.
        app = AppFixture.start();
        assertNull(ShadowDialog.getLatestDialog());
        stopApp();

        // An external display flagged FLAG_PRESENTATION is the one the activity must choose for
        // opoSecondScreen.
        int id = ShadowDisplayManager.addDisplay("w480dp-h320dp", Display.TYPE_EXTERNAL);
        DisplayManager dm = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
        shadowOf(dm.getDisplay(id)).setFlags(Display.FLAG_PRESENTATION);
        app = AppFixture.start();
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown instanceof opoSecondScreen);
        assertTrue(shown.isShowing());
        assertEquals(id, ((opoSecondScreen) shown).getDisplay().getDisplayId());
        ViewGroup content = shown.findViewById(android.R.id.content);
        assertTrue(content.getChildAt(0).getBackground() instanceof ColorDrawable);
    }

    @Test
    public void receiveFileTakesNameThenBytesIntoMyMusic() throws Exception {
        app = AppFixture.start();
        new File("/sdcard/MyMusic/song.txt").delete();
        // ReceiveFile blocks until both connections arrive, so it runs on another thread while the
        // test sends.
        CompletableFuture<String> got = CompletableFuture.supplyAsync(app.get()::ReceiveFile);
        // The name line goes on the first connection and the bytes on the second, the same pairing
        // FileServer uses.
        AppFixture.send(8803, "song.txt\n");
        AppFixture.send(8803, "la la");
        assertEquals("song.txt 接收完成", got.get());
        assertEquals("la la", Files.readString(new File("/sdcard/MyMusic/song.txt").toPath()));

        new File("/sdcard/x").delete();
        got = CompletableFuture.supplyAsync(app.get()::ReceiveFile);
        // A name that climbs out of MyMusic must give the error message and leave nothing at the
        // resolved path.
        AppFixture.send(8803, "../x\n");
        AppFixture.send(8803, "bad");
        assertTrue(got.get().startsWith("接收错误"));
        assertFalse(new File("/sdcard/x").exists());
    }

    @Test
    public void touchLifecycleAndDestroy() throws Exception {
        app = AppFixture.start();
        opoMainActivity activity = app.get();
        // The click sound plays on ACTION_DOWN through dispatchTouchEvent; an ACTION_UP handed to
        // onTouchEvent sends the task to the back.
        SoundPool soundPool = ReflectionHelpers.getField(activity, "soundPool");
        long now = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        assertTrue(shadowOf(soundPool).wasResourcePlayed(R.raw.opoclicksound));
        activity.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // Pause stops the weight reading and marks the task as in the back, and resume undoes
        // both.
        assertTrue(reading());
        app.pause();
        assertTrue(opoFmxjar.isBackTask);
        assertFalse(reading());
        app.resume();
        assertFalse(opoFmxjar.isBackTask);
        assertTrue(reading());
        // With barcode loading on, pause must keep the reading running.
        opoFmxjar.setIsLoadBarcode(true);
        app.pause();
        assertTrue(reading());
        opoFmxjar.setIsLoadBarcode(false);
        app.resume();

        app.pause().stop().destroy();
        app = null;
        // After destroy, the activity's static speech engine must be shut down.
        TextToSpeech tts = ReflectionHelpers.getStaticField(opoMainActivity.class, "textToSpeech");
        assertTrue(shadowOf(tts).isShutdown());
        // Nothing may accept on 8800 any more: a ConnectException is the pass, while a connection
        // fails the test.
        try (Socket s = new Socket("127.0.0.1", 8800)) {
            throw new AssertionError("HTTP server still answers");
        } catch (ConnectException expected) {
        }
    }

    @Test
    public void storagePermissionsAreAskedOnlyWhenWritingIsNotGranted() throws Exception {
        app = AppFixture.start();
        // With writing denied, the request lists three permissions with INTERNET first.
        shadowOf(context).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        opoMainActivity.verifyStoragePermissions(app.get());
        String[] asked = shadowOf(app.get()).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.INTERNET, asked[0]);
        assertEquals(3, asked.length);

        stopApp();
        // A new app is started so the last-request record is empty; with writing granted, no
        // request may be made at all.
        app = AppFixture.start();
        shadowOf(context).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        opoMainActivity.verifyStoragePermissions(app.get());
        assertNull(shadowOf(app.get()).getLastRequestedPermission());
    }
}
