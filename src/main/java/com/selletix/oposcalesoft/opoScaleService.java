/*
 * Foreground service that starts SyncSDK and reports its state in a notification. onCreate sets
 * the SDK's home and temp paths, opens files/Default.db with the native library folder, starts
 * networking and logs each result code. A result of 0 counts as failure and any other value as
 * success. Example: DBInit 1 and NetInit 0 give the title "DB：OK     UDP：Fail ". The notification,
 * id 11 on channel "oneplusone", opens the app's launch activity when tapped. onBind returns null,
 * so the service cannot be bound, and start commands keep the default behaviour.
 */
package com.selletix.oposcalesoft;

import ValneVex.ScaleSync.SyncSDK;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class opoScaleService extends Service {

    private  static  final String TAG = "oposcaleservice";
    private  SyncSDK syncSDK;
    @Override
    public IBinder onBind(Intent intent) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) { return super.onStartCommand(intent, flags, startId); }

    @Override
    public void onDestroy() { super.onDestroy(); }

    @Override
    public void onCreate() {
        //建立SyncSDK物件
        syncSDK = new SyncSDK(this);
        //設定APK 主目錄
        syncSDK.SetHomePath(this.getFilesDir().toString());
        //設定Log 檔案目錄  /sdcard/Android/data/資料夾
        syncSDK.SetTempPath(this.getExternalFilesDir(null).toString());
        //開啟資料庫
        int isDBOK =  syncSDK.DBInit(this.getFilesDir()+"/Default.db" , this.getApplicationInfo().nativeLibraryDir);
        syncSDK.WriteLog("DBInit " +  this.getFilesDir() + "/Default.db " +isDBOK,"opoService");


        String DBstatus = "";
        if(isDBOK ==0){
            DBstatus = "DB：Fail     ";
        }else {
            DBstatus = "DB：OK     ";
        }


        //開啟網路服務
        int isServicesOK = syncSDK.NetInit();

        syncSDK.WriteLog("NetInit "+ isServicesOK,"opoService");
        String NetStatus = "";
        if(isServicesOK ==0){
            NetStatus = "UDP：Fail ";
        }else {
            NetStatus = "UDP：OK ";
        }


        String status = DBstatus+NetStatus;

        final Intent notificationIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());

        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        /* 建立通知物件*/
        NotificationChannel channel = new NotificationChannel("oneplusone", getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW);
        NotificationManager manager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        manager.createNotificationChannel(channel);
        startForeground(11, new Notification.Builder(this, "oneplusone")
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(status)
                .setContentIntent(pendingIntent)
                .build());

        super.onCreate();
    }
}
