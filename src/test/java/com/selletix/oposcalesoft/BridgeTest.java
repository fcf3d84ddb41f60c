/*
 * Robolectric tests of opoFmxjar's static bridge, run against a started activity with one PLU and
 * Chinese speech available. Two shadows registered through @Config record what Robolectric would
 * drop: the task moved to the front and the clock time set. The tests share static state such as
 * isBackTask, the speech engine, the player and the service binding, so @After clears isBackTask
 * after teardown. They cover serial output, device facts, ping, installing, speech and alarm
 * sound, time setting, restart, task moves, the floating weight window, text drawing, opening web
 * pages, the service binding and the upload's failure answer.
 */
package com.selletix.oposcalesoft;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** opoFmxjar's static methods, called as the FireMonkey engine calls them once the app has started. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {BridgeTest.RecordingActivityManager.class, BridgeTest.RecordingAlarmManager.class})
public class BridgeTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private ActivityController<opoMainActivity> app;
    private opoMainActivity activity;

    /** Records the task moved to the front, which Robolectric's task service drops. */
    @Implements(ActivityManager.class)
    public static class RecordingActivityManager extends ShadowActivityManager {
        /**
         * Static so the test can read it without the shadow instance; -1 means nothing moved, and
         * the test resets it before use.
         */
        static int movedTask = -1;

        @Implementation
        protected void moveTaskToFront(int taskId, int flags) {
            // Only records the id; no task moves.
            movedTask = taskId;
        }
    }

    /** Records the clock set, which Robolectric's alarm service drops. */
    @Implements(AlarmManager.class)
    public static class RecordingAlarmManager extends ShadowAlarmManager {
        /**
         * Starts at -1 and is never reset between tests, so the time test checks its exact
         * expected value.
         */
        static long time = -1;

        @Implementation
        protected void setTime(long millis) {
            time = millis;
        }
    }

    @Before
    public void startApp() throws Exception {
        AppFixture.scaleData(1);
        // Registered before the app starts, so the speech engine it creates finds Chinese
        // available.
        ShadowTextToSpeech.addLanguageAvailability(Locale.CHINESE);
        app = AppFixture.start();
        activity = app.get();
        // The app's clock starts near zero here; let time pass as it has on a running device.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @After
    public void stopApp() {
        // isBackTask is static and some tests set it, so it is cleared to give the next test the
        // started app's state.
        app.pause().stop().destroy();
        opoFmxjar.isBackTask = false;
    }

    @Test
    public void sendBarCodeWritesToTheSerialDeviceAndSwitchesPorts() throws Exception {
        // Temp files act as serial devices: each call writes to the path it is given, so switching
        // from first to second must write to the new one.
        File first = File.createTempFile("tty", "1");
        File second = File.createTempFile("tty", "2");
        opoFmxjar.SendBarCodeToHost(first.getPath(), "6901234");
        opoFmxjar.SendBarCodeToHost(second.getPath(), "42");
        assertEquals("6901234", Files.readString(first.toPath()));
        assertEquals("42", Files.readString(second.toPath()));

        // A path in a folder that doesn't exist yet fails and logs under "fmxjar"; once the folder
        // exists, the same path must work.
        File missing = new File(first.getParentFile(), "ttyDir" + System.nanoTime() + "/ttyS1");
        ShadowLog.clear();
        opoFmxjar.SendBarCodeToHost(missing.getPath(), "1");
        assertTrue(ShadowLog.getLogsForTag("fmxjar").get(0).msg.startsWith("SendBarCodeToHost"));
        missing.getParentFile().mkdirs();
        opoFmxjar.SendBarCodeToHost(missing.getPath(), "2");
        assertEquals("2", Files.readString(missing.toPath()));
    }

    @Test
    public void deviceFactsAnswer() throws Exception {
        // The expected text repeats V_1155P_22336 twice for one device that has two interfaces.
        UsbConfiguration config = new UsbConfiguration(1, "c", 0, 0);
        config.setInterfaces(new UsbInterface[]{new UsbInterface(0, 0, "a", 0, 0, 0), new UsbInterface(1, 0, "b", 0, 0, 0)});
        UsbDevice device = new UsbDevice.Builder("/dev/bus/usb/001/002", 1155, 22336, 0, 0, 0, "m", "p", "1",
                new UsbConfiguration[]{config}, "s", false, false, false, false, false).build(new IUsbSerialReader.Default());
        shadowOf((UsbManager) context.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, true);
        assertEquals("V_1155P_22336V_1155P_22336", opoFmxjar.getALLUSBVPID());

        // The gateway comes from the Wi-Fi DHCP info as dotted text; a zero gateway must give an
        // empty string.
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.gateway = 0x0101A8C0;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setDhcpInfo(dhcp);
        assertEquals("192.168.1.1", new opoFmxjar(activity).isWifiGeteWay());
        dhcp.gateway = 0;
        assertEquals("", new opoFmxjar(activity).isWifiGeteWay());

        // Only the prefix and non-null are checked, because the values depend on the machine
        // running the test.
        assertTrue(opoFmxjar.readMemoryIfno().startsWith("memory: "));
        assertNotNull(opoFmxjar.getSerial());
    }

    @Test
    public void pingAnswersItsLinesOrNothing() {
        // The ping is real: one packet to loopback must answer "success" with the summary line,
        // and a host under the reserved .invalid name gives "".
        String ping = opoFmxjar.isPingSuccess(1, "127.0.0.1");
        assertTrue(ping, ping.startsWith("success") && ping.contains("1 packets transmitted"));
        assertEquals("", opoFmxjar.isPingSuccess(1, "no-such-host.invalid"));
    }

    @Test
    public void installApkHandsAnUpdateToTheInstaller() throws Exception {
        // The build's resource archive is copied to external storage so it parses as an apk, and
        // it must be offered to the installer as a content URI through the app's file provider.
        File apk = new File(Environment.getExternalStorageDirectory(), "update.apk");
        apk.getParentFile().mkdirs();
        Files.copy(Paths.get("target/resources.ap_"), apk.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertTrue(opoFmxjar.installapk(apk.getPath()));
        Intent install = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.selletix.oposcalesoft_ai.fileProvider", install.getData().getAuthority());

        // A copy in the app's files folder installs too and is kept afterwards.
        File received = new File(context.getFilesDir(), "update.apk");
        Files.copy(apk.toPath(), received.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        assertTrue(opoFmxjar.installapk(received.getPath()));
        assertTrue(received.exists());

        // A file that isn't an apk gives false and is deleted.
        File broken = new File(Environment.getExternalStorageDirectory(), "broken.apk");
        Files.writeString(broken.toPath(), "not an apk");
        assertFalse(opoFmxjar.installapk(broken.getPath()));
        assertFalse(broken.exists());
    }

    @Test
    public void speechAndAlarmSound() throws Exception {
        // With opoFmxjar's engine field null, SpeakText must use the activity's static engine;
        // nothing is spoken until its init listener reports SUCCESS, and then the text is spoken
        // as given.
        opoFmxjar.textToSpeech = null;
        opoFmxjar.SpeakText("请取走商品");
        TextToSpeech tts = ReflectionHelpers.getStaticField(opoMainActivity.class, "textToSpeech");
        assertNull(shadowOf(tts).getLastSpokenText());
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        opoFmxjar.SpeakText("请取走商品");
        assertEquals("请取走商品", shadowOf(tts).getLastSpokenText());

        // The player can only prepare a source Robolectric knows, so the default alarm URI is
        // registered as 60000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, Settings.System.DEFAULT_ALARM_ALERT_URI),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The flag is set first so the test can see InitEnd clear it; InitEnd must also leave a
        // looping alarm player.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        opoFmxjar.InitEnd();
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        MediaPlayer player = ReflectionHelpers.getStaticField(opoFmxjar.class, "player");
        assertTrue(player.isLooping());
        // Start plays and stop stops; a later start leaves the player silent.
        opoFmxjar.RingtoneStartSound();
        assertTrue(player.isPlaying());
        opoFmxjar.RingtoneStopSound();
        assertFalse(player.isPlaying());
        opoFmxjar.RingtoneStartSound();
        assertFalse(player.isPlaying());
    }

    @Test
    public void setLocalTimeSetsZoneAndClockWithinRange() throws Exception {
        // Each setting is set to the opposite of what doSetLocalTime must leave: a 12-hour clock,
        // with automatic time and zone on.
        Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "12");
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1);
        Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 1);
        // The call must switch to 24-hour time and turn automatic time and zone off. It must also
        // give the default zone the GMT+8 offset and pass the millis to setTime unchanged.
        opoFmxjar.doSetLocalTime(context, 1700000000000L);
        assertEquals("24", Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24));
        assertEquals(0, Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME));
        assertEquals(0, Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE));
        assertEquals(TimeZone.getTimeZone("GMT+08:00").getRawOffset(), TimeZone.getDefault().getRawOffset());
        assertEquals(1700000000000L, RecordingAlarmManager.time);

        // (2147483647 + 1) × 1000 = 2147483648000 ms, whose seconds exceed Integer.MAX_VALUE, must
        // not reach setTime, so the recorded time stays 1700000000000.
        opoFmxjar.doSetLocalTime(context, (Integer.MAX_VALUE + 1L) * 1000);
        assertEquals(1700000000000L, RecordingAlarmManager.time);
    }

    @Test
    public void restartWithinFourHoursOfATouchReturns() {
        // A call this soon after start, with reStartAPP(true), must schedule no alarm and leave
        // the activity running.
        opoFmxjar.reStartAPP(true);
        assertNull(shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void tasksMoveBackOrFrontByBackTaskAndWindowResizes() {
        // A foreign task is listed first, so the front move must find ours, id 9, by its top
        // activity.
        ActivityManager.RunningTaskInfo other = new ActivityManager.RunningTaskInfo();
        other.id = 5;
        other.topActivity = new ComponentName("other.app", "other.app.Main");
        ActivityManager.RunningTaskInfo ours = new ActivityManager.RunningTaskInfo();
        ours.id = 9;
        ours.topActivity = new ComponentName(context.getPackageName(), opoMainActivity.class.getName());
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(other, ours));
        RecordingActivityManager.movedTask = -1;
        // While isBackTask is false, moveTaskToFont moves nothing.
        opoFmxjar.moveTaskToFont();
        assertEquals(-1, RecordingActivityManager.movedTask);
        opoFmxjar.moveTaskToBack();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // Once marked back, the front move picks task 9, the one whose top activity is
        // opoMainActivity.
        opoFmxjar.isBackTask = true;
        opoFmxjar.moveTaskToFont();
        assertEquals(9, RecordingActivityManager.movedTask);

        // The window becomes 90% of the display height by 85% of its width, truncated to int, with
        // no dimming; for example, a height of 470 gives 423.
        opoFmxjar.setFloatScreenWindow();
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        android.view.Display display = activity.getWindowManager().getDefaultDisplay();
        assertEquals((int) (display.getHeight() * 0.9), lp.height);
        assertEquals((int) (display.getWidth() * 0.85), lp.width);
        assertEquals(0f, lp.dimAmount, 0f);
    }

    // Builds an event with no meta state at the current uptime, used for both down and move.
    private static MotionEvent touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, x, y, 0);
    }

    @Test
    public void floatingWeightWindowShowsWeightTogglesAndDrags() throws Exception {
        // Setting the colours shows the floating window; it is picked out among all views the
        // window manager holds as the one containing tvWeight.
        opoFmxjar.setFloatWindowColor(Color.BLUE, Color.WHITE);
        WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        View window = null;
        for (View v : ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews()) {
            if (v.findViewById(R.id.tvWeight) != null) window = v;
        }
        assertNotNull(window);
        TextView weight = window.findViewById(R.id.tvWeight);
        TextView message = window.findViewById(R.id.tvMessage);
        assertEquals(View.VISIBLE, window.getVisibility());
        assertEquals(Color.BLUE, ((ColorDrawable) weight.getBackground()).getColor());
        assertEquals(Color.WHITE, weight.getCurrentTextColor());

        // The looper is idled before the check, since the new weight is expected only after queued
        // work runs.
        opoFmxjar.scaleWeightChange("1.250");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("1.250", weight.getText().toString());

        // Two clicks on the message must flip isStopAIShow once overall, for example false becomes
        // true.
        boolean stopped = opoFmxjar.isStopAIShow();
        message.performClick();
        message.performClick();
        assertEquals(!stopped, opoFmxjar.isStopAIShow());

        // A click on the weight sends the task to the back.
        weight.performClick();
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        // The touch moves from (10,10) to (30,50), 20 right and 40 down, so the stored TouchX and
        // TouchY must be the window's old position plus 20 and plus 40.
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) window.getLayoutParams();
        int x = lp.x;
        int y = lp.y;
        weight.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 10, 10));
        weight.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 30, 50));
        SharedPreferences prefs = context.getSharedPreferences("floatwindow", Context.MODE_PRIVATE);
        assertEquals(x + 20, prefs.getInt("TouchX", -1));
        assertEquals(y + 40, prefs.getInt("TouchY", -1));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void drawTextWebAndHardwareService() {
        // NATIVE graphics renders real pixels: the corner must be the black background, and more
        // than 20 white pixels show the text was drawn.
        Bitmap bitmap = opoFmxjar.opoDrawText_Font(120, 40, "PLU", 30, Color.BLACK, Color.WHITE);
        assertEquals(120, bitmap.getWidth());
        assertEquals(40, bitmap.getHeight());
        assertEquals(Color.BLACK, bitmap.getPixel(0, 0));
        int white = 0;
        for (int x = 0; x < 120; x++) {
            for (int y = 0; y < 40; y++) {
                if (bitmap.getPixel(x, y) == Color.WHITE) white++;
            }
        }
        assertTrue(white > 20);

        // OpenWeb must start a VIEW activity with the URL unchanged.
        opoFmxjar.OpenWeb("http://127.0.0.1:8800/index.html");
        Intent web = shadowOf(context).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals("http://127.0.0.1:8800/index.html", web.getDataString());

        // Robolectric hands back the given Binder for this component, and once the connection
        // callback has run on the main looper, the stored prtService must wrap that same binder.
        ComponentName prt = new ComponentName("com.prttech.hardwareinfo", "com.prttech.hardwareinfo.service.PrtService");
        Binder binder = new Binder();
        shadowOf(context).setComponentNameAndServiceForBindService(prt, binder);
        opoFmxjar.InitStart();
        shadowOf(Looper.getMainLooper()).idle();
        com.prttech.hardwareinfo.IPrtService service = ReflectionHelpers.getStaticField(opoFmxjar.class, "prtService");
        assertEquals(binder, service.asBinder());
    }

    @Test
    public void qiniuUploadAnswersFalseWithoutDataOrCloud() {
        // Empty data gives false, and so do real bytes when no upload service is reachable.
        assertFalse(opoFmxjar.UpLoadQiniu(new byte[0], "a.jpg"));
        assertFalse(opoFmxjar.UpLoadQiniu(new byte[]{1, 2, 3}, "a.jpg"));
    }
}
