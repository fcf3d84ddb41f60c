/*
 * Gathers static helpers for an Android host app: sending barcode text out a serial port, reading
 * device details (board serial, USB vendor/product IDs, Wi-Fi gateway, ping output, memory),
 * uploading bytes to Qiniu storage, installing a newer build of this same app, alarm sound and
 * speech, setting the system clock, restarting the app, moving its task and sizing its window,
 * drawing text to bitmaps and opening a browser. Almost every method reads the static mcontext, so
 * an instance must be constructed first. InitEnd creates the alarm player used by the ringtone
 * methods, and InitStart binds the hardware-info service whose binder lands in prtService.
 */
package com.selletix.oposcalesoft;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.speech.tts.TextToSpeech;
import android.support.v4.content.FileProvider;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.WindowManager;

import android_serialport_api.SerialPort;

import com.prttech.hardwareinfo.IPrtService;
import com.qiniu.android.storage.Configuration;
import com.qiniu.android.storage.UploadManager;
import com.qiniu.util.Auth;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.List;

import net.dongliu.apk.parser.ApkFile;
import net.dongliu.apk.parser.bean.ApkMeta;

public class opoFmxjar {
    private static final String TAG = "fmxjar";

    static {
        // Loads liboposcalesoft when the class initialises, before any of the native methods
        // declared here can be called.
        System.loadLibrary("oposcalesoft");
    }

    public opoFmxjar(Context con) {
        // The context is stored in a static field, so constructing a second instance replaces the
        // context used by every static method.
        mcontext = con;
        // Starts the uptime baseline that reStartAPP measures its four-hour window from.
        dispatchTouch = SystemClock.uptimeMillis();
    }

    //region ALL Init
    public static native int setExecFile();

    public static native String getNetDevice();//获取网卡设备

    public static String getBuildTime() {
        return BuildConfig.BUILD_TIMESTAMP;
    } //获取打包时间

    public static String getFlavor() {
        return BuildConfig.FLAVOR;
    }//获取版本编译后的标记


    public static void InitStart() {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName("com.prttech.hardwareinfo", "com.prttech.hardwareinfo.service.PrtService"));
        // Binding is asynchronous: prtService stays null until onServiceConnected runs. A
        // disconnect leaves the old reference in place, and nothing here unbinds.
        mcontext.bindService(intent, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                prtService = IPrtService.Stub.asInterface(service);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {

            }
        }, Context.BIND_AUTO_CREATE);
    }

    /**
     * Casts mcontext to Activity, so the constructor must have been given an Activity.
     */
    public static void InitEnd() {
        ((Activity) mcontext).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
        // Creates the alarm-sound player used by RingtoneStartSound and RingtoneStopSound. Looping
        // keeps it sounding until it is paused.
        player = MediaPlayer.create(mcontext, notification);
        player.setLooping(true);
    }

    public static boolean isBackTask = false;
    //endregion

    public static boolean isLoadBarcode = false;
    /**
     * Holds the name of the serial device that outputStream is open on. An empty string means no
     * port is open, or the last write failed.
     */
    private static String FDevNameCom = "";
    private static OutputStream outputStream = null;

    public static void SendBarCodeToHost(String devName, String SzkeyCode) {
        try {
            // The port is reopened only when the device name changes. The previous stream and port
            // are closed first whenever a stream exists, also after a failure cleared the name.
            if (!FDevNameCom.equals(devName)) {
                if (null != outputStream) {
                    outputStream.close();
                    SerialPort.close();
                    outputStream = null;
                }
                // Opens the port at 9600 baud with flags 0. If devName is empty on the first call,
                // nothing is opened, and the check below then skips the write.
                SerialPort sp = new SerialPort(new File(devName), 9600, 0);
                outputStream = sp.getOutputStream();

                FDevNameCom = devName;
            }
            if (!FDevNameCom.equals("")) {
                // The text is converted with the platform default charset.
                outputStream.write(SzkeyCode.getBytes());
            }
        } catch (Exception e) {
            Log.d(TAG, "SendBarCodeToHost: " + e.toString());
            // Clearing the name makes the next call reopen the port, even when the device name is
            // unchanged.
            FDevNameCom = "";
        }
    }


    public static Context mcontext;                     //声明目标Context
    private static IPrtService prtService;        //android系统信息调用

    public static String getSerial() {
        return Build.SERIAL;
    } //获取主板序列号

    /**
     * Appends "V_<vid>P_<pid>" with decimal IDs and no separator between entries. The pair is
     * appended once per interface, so a device with two interfaces adds its pair twice. A device
     * with none adds nothing.
     */
    public static String getALLUSBVPID() {
        String vpid = "";
        UsbManager usbManager = (UsbManager) mcontext.getSystemService(Context.USB_SERVICE);
        for (UsbDevice device : usbManager.getDeviceList().values()) {
            int count = device.getInterfaceCount();
            for (int i = 0; i < count; i++) {
                device.getInterface(i);
                vpid = vpid + "V_" + device.getVendorId() + "P_" + device.getProductId();
            }
        }
        return vpid;
    } //获取所有USB设备的VID/PID

    /**
     * DhcpInfo stores the first octet in the low byte, so the value is read from the low byte up.
     * For example 0x0101A8C0 becomes 192.168.1.1.
     */
    private static String long2ip(long ip) {
        return new StringBuffer().append(String.valueOf((int) (ip & 0xff))).append('.').append(String
                .valueOf((int) (ip >> 8 & 0xff))).append('.').append(String.valueOf((int) (ip >> 16 & 0xff)))
                .append('.').append(String.valueOf((int) (ip >> 24 & 0xff))).toString();
    }

    public String isWifiGeteWay() {
        String gateway = "";
        WifiManager wifiManager = (WifiManager) mcontext.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
        // A gateway of 0 means no DHCP gateway is known. The method then returns an empty string.
        long ipAddress = dhcpInfo.gateway;
        if (ipAddress != 0) {
            gateway = long2ip(ipAddress);
        }

        return gateway;
    }

    public static String isPingSuccess(int Times, String NetAddr) {
        StringBuffer SBPing = new StringBuffer();
        Process p = null;

        try {
            // Runs the system ping with a count of Times. waitFor blocks until all the pings
            // finish.
            String ip = "ping -c " + Times + " " + NetAddr;
            p = Runtime.getRuntime().exec(ip);
            int status = p.waitFor();

            // Output is read only after the process exits, and only on exit status 0. The result
            // is "success" followed by each non-empty trimmed line ending in \r\n.
            if (status == 0) {
                SBPing.append("success");
                BufferedReader buf = new BufferedReader(new InputStreamReader(p.getInputStream()));
                String str;
                while ((str = buf.readLine()) != null) {
                    if (!str.trim().isEmpty())
                        SBPing.append(str.trim() + "\r\n");
                }

                return SBPing.toString();
            }
        } catch (Exception e) {
        } finally {
            // destroy also closes the process's streams.
            if (p != null)
                p.destroy();
        }
        // An empty string covers both a non-zero exit status and any exception.
        return "";
    }


    private static String bucket_name = "YOUR_BUCKET_NAME";//仓库名称
    private static String access_key = "YOUR_ACCESS_KEY";//七牛密钥
    private static String secret_key = "YOUR_SECRET_KEY";//七牛secret_key

    public static boolean UpLoadQiniu(byte[] filedata, String SName) {
        try {
            // Empty data is refused without contacting the service. Null data throws, and the
            // catch turns that into false.
            if (filedata.length == 0) {
                return false;
            }

            Auth auth = Auth.create(access_key, secret_key);
            // The upload token is scoped to the bucket and to the key SName.
            String upToken = auth.uploadToken(bucket_name, SName);

            Configuration cfg = new Configuration.Builder().build();
            UploadManager uploadManager = new UploadManager(cfg);
            // syncPut blocks until the upload completes, so this must not run on the UI thread.
            if (uploadManager.syncPut(filedata, SName, upToken, null).isOK()) {
                return true;
            }

        } catch (Exception e) {
            return false;
        }
        return false;
    }

    public static boolean installapk(String fn) {
        File file = new File(fn);
        try {
            if (file != null && file.exists() && file.isFile()) {
                try (ApkFile apkfile = new ApkFile(file)) {
                    ApkMeta meta = apkfile.getApkMeta();

                    // Only packages with this app's own package name and a version code of at least
                    // this build's are handed to the installer. Anything else returns false and
                    // leaves the file in place.
                    if (meta.getPackageName().equals(mcontext.getPackageName())) {
                        Log.d(TAG, "应用名称 :" + meta.getLabel());
                        Log.d(TAG, "包名     :" + meta.getPackageName());
                        Log.d(TAG, "版本名   :" + meta.getVersionName());
                        Log.d(TAG, "版本号   :" + meta.getVersionCode());

                        // An equal version code is accepted, so the same build can be reinstalled.
                        if (BuildConfig.VERSION_CODE <= meta.getVersionCode()) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//如果 SDK 版本 >= 24
                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                // getUriForFile throws if no provider with this authority is set
                                // up. That exception goes to the catch below, which deletes the
                                // file.
                                Uri contentUri = FileProvider.getUriForFile(mcontext, mcontext.getPackageName() + ".fileProvider", file);
                                intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                            } else {
                                intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
                            }
                            Log.d(TAG, "installapk start");
                            mcontext.startActivity(intent);
                            return true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.d(TAG, "installapk: " + e.toString());
            // Any parse or launch exception deletes the APK, so a corrupt download is not retried
            // from the same file.
            if (file != null && file.exists() && file.isFile()) {
                file.delete();
            }
        }
        return false;
    }

    private static boolean analysisInstallApk(String filepath) {
        try {
            File file = new File(filepath);
            if (file != null && file.exists() && file.isFile()) {
                try (ApkFile apkfile = new ApkFile(file)) {
                    ApkMeta meta = apkfile.getApkMeta();

                    Log.d(TAG, "应用名称 :" + meta.getLabel());
                    Log.d(TAG, "包名     :" + meta.getPackageName());
                    Log.d(TAG, "版本名   :" + meta.getVersionName());
                    Log.d(TAG, "版本号   :" + meta.getVersionCode());
                    // Integer division truncates to two decimals. For example, 5,400,000 bytes
                    // gives 540,000,000 / 1024 = 527,343, then / 1024 = 514, then / 100.0 = 5.14
                    // MB.
                    Log.d(TAG, "大小     :" + (file.length() * 100 / 1024 / 1024) / 100.0 + " MB");
                    return true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    private static MediaPlayer player;
    /**
     * Nothing in this class creates the engine, so SpeakText does nothing until this field is
     * assigned.
     */
    public static TextToSpeech textToSpeech;

    public static void SpeakText(String a) {
        if (null != textToSpeech) {
            // QUEUE_ADD appends to the speech queue instead of cutting off the current utterance.
            textToSpeech.speak(a, TextToSpeech.QUEUE_ADD, null);
        }
    }

    private static long RingLastTime = 0;

    public static void RingtoneStartSound() {
        // Calls within 2000 ms of the last accepted call are ignored. The timestamp is updated
        // even when player is null or already playing, so those calls also restart the window.
        if (System.currentTimeMillis() - RingLastTime < 2000)
            return;
        RingLastTime = System.currentTimeMillis();
        if ((null != player) && (!player.isPlaying())) {
            player.start();
        }
    } // 开始听的响声

    public static void RingtoneStopSound() {
        if (null != player) {
            if (player.isPlaying()) {
                // Pause rather than stop keeps the player prepared, so a later start resumes
                // without preparing it again.
                player.pause();
            }
        }
    }// 停止听的响声

    public static void doSetLocalTime(Context context, long timeStamp) {
        // Switches the system to 24-hour display before the clock is changed.
        if (!android.text.format.DateFormat.is24HourFormat(context)) {
            Settings.System.putString(context.getContentResolver(),
                    Settings.System.TIME_12_24, "24");
        }
        try {
            // Automatic time zone and automatic time are both turned off, so the network cannot
            // overwrite the zone and time set below. A missing setting is only logged.
            boolean bAutoTimezone = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE) > 0;
            if (bAutoTimezone)
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME_ZONE, 0);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        try {
            boolean bAutotime = Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME) > 0;
            if (bAutotime)
                Settings.Global.putInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 0);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }

        // The value is in milliseconds. Only times whose seconds fit in a signed 32-bit int are
        // applied, and the zone is fixed to GMT+08:00 before the clock is set. AlarmManager takes
        // only Olson ids, where GMT+08:00 is Etc/GMT-8 (the Etc zones invert the sign).
        if (timeStamp / 1000 < Integer.MAX_VALUE) {
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTimeZone("Etc/GMT-8");
            ((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setTime(timeStamp);
        }
    }//设置系统时间

    /**
     * Public, so other code can move the baseline forward. With checkMin, a restart happens only
     * 14,400,000 ms (four hours) after the last value stored here.
     */
    public static long dispatchTouch = 0;

    public static void reStartAPP(boolean checkMin) {
        if (checkMin && (4 * 60 * 60 * 1000 > (SystemClock.uptimeMillis() - dispatchTouch)))
            return;

        Intent intent = mcontext.getPackageManager().getLaunchIntentForPackage(mcontext.getPackageName());
        // The alarm relaunches the app's launch activity one second after this process is killed
        // by System.exit. FLAG_ONE_SHOT lets the pending intent fire once.
        PendingIntent restartIntent = PendingIntent.getActivity(mcontext, 0, intent,
                PendingIntent.FLAG_ONE_SHOT);
        //退出程序
        AlarmManager mgr = (AlarmManager) mcontext.getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC,
                System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
        System.exit(0);
    } //重启APP

    public static String readMemoryIfno() {
        // The memory class is already in MB. The three Runtime figures are bytes divided by
        // 1,048,576 to give MB as floats.
        String memo = "memory: " + ((ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryClass()
                + " maxMemory: " + (float) (Runtime.getRuntime().maxMemory() * 1.0 / 1048576)
                + " totalMemory: " + (float) (Runtime.getRuntime().totalMemory() * 1.0 / 1048576) + " freeMemory: " +
                (float) (Runtime.getRuntime().freeMemory() * 1.0 / 1048576);
        return memo;
    }


    public static void scaleWeightChange(String SerialInfo) { //重量
        // Passes raw scale data straight to opoFloatView without parsing it.
        opoFloatView.onWeightchange(SerialInfo);
    } //称重数据更新时


    public static boolean isStopAIShow() {

        return opoFloatView.AIStopShowWindow;
    }


    public static void moveTaskToFont() {
        Log.d(TAG, "moveTaskToFont: " + isBackTask);
        // Runs only when isBackTask is true. Neither this method nor moveTaskToBack changes that
        // flag.
        if (!isBackTask) return;
        ActivityManager activityManager = (ActivityManager) mcontext.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningTaskInfo> tasksInfo = activityManager.getRunningTasks(Integer.MAX_VALUE);
        for (int i = 0; i < tasksInfo.size(); i++) {
            // Brings forward the first running task whose top activity belongs to this package. If
            // none matches, nothing happens.
            if (tasksInfo.get(i).topActivity.getPackageName().equals(mcontext.getPackageName())) {
                activityManager.moveTaskToFront(tasksInfo.get(i).id, ActivityManager.MOVE_TASK_WITH_HOME);
                return;
            }
        }
    }

    public static void moveTaskToBack() {

        // Sends the task back only while isBackTask is false. true lets any activity of the task
        // be moved, not only the root.
        if (isBackTask) return;
        ((Activity) mcontext).moveTaskToBack(true);
    }


    public static void setFloatScreenWindow() {
        WindowManager.LayoutParams layoutParams = ((Activity) mcontext).getWindow().getAttributes();
        //窗口高度为屏幕高度的90%
        layoutParams.height = (int) (((Activity) mcontext).getWindow().getWindowManager().getDefaultDisplay().getHeight() * 0.9);
        //窗口宽度为屏幕宽度的85%
        layoutParams.width = (int) (((Activity) mcontext).getWindow().getWindowManager().getDefaultDisplay().getWidth() * 0.85);
        // A dim amount of 0 leaves whatever is behind the smaller window undimmed.
        layoutParams.dimAmount = 0;
        //将属性设置给窗体
        ((Activity) mcontext).getWindow().setAttributes(layoutParams);
    } //设置浮动窗口尺寸

    public static void setFloatWindowColor(int color, int textColor) {
        isLoadBarcode = true;
        // getInstance must run before setColor so the floating view exists with mcontext when the
        // colours are applied.
        opoFloatView.getInstance(mcontext);
        opoFloatView.setColor(color, textColor);
    }

    public static void setIsLoadBarcode(boolean isloadbar) {
        isLoadBarcode = isloadbar;
    }

    /**
     * The body is empty, so calls have no effect.
     */
    public static void sendKeyBarCode(String tmp) {
    }

    public static Bitmap opoDrawText_Font(int w, int h, String szText, int Size, int FBColor, int FColor) {
        Bitmap background = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Paint p = new Paint();
        p.setStyle(Paint.Style.FILL);
        p.setColor(FColor);
        p.setAntiAlias(true);            // 设置画笔的抗锯齿效果
        p.setTextSize(Size);             // 设置绘制文字大小
        p.setFakeBoldText(true);          //设置加粗
        Canvas canvas = new Canvas(background);
        canvas.drawColor(FBColor); //给bitmap图片绘制背景,为了方便，直接填充能够的颜色了。

        Rect bounds = new Rect();
        p.getTextBounds(szText, 0, szText.length(), bounds);  // 能够获取文本最小的矩形区域
        // Centres the text bounds. For example, with w=200, h=50 and bounds 80×20, left = 60 and
        // top = 35, and the baseline is drawn at 30 after the 5-pixel upward shift.
        int TextLeft = (w - bounds.width()) / 2;
        int TextTop = (h + bounds.height()) / 2;
        canvas.drawText(szText, TextLeft, TextTop - 5, p);

        return background;

    } //将字符写入图片

    public static void OpenWeb(String url) {
        Uri uri = Uri.parse(url);
        //指定意图为浏览器
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // No FLAG_ACTIVITY_NEW_TASK is added, unlike installapk, so this depends on mcontext being
        // an Activity context.
        mcontext.startActivity(intent);
    }

}
