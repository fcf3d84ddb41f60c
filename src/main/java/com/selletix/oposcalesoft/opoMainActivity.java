/*
 * Main screen of the scale app, which also acts as the SqlRunning database gateway. onCreate sets
 * up, in order: the touch click sound, text-to-speech, an optional second-screen presentation, the
 * PLU image folders, the Default.db copy, a check that decides whether deltableThread rebuilds the
 * state table, the HTTP controller, a file-server thread and opoScaleService. Each SqlRunning
 * method makes a new HttpDao, opens the old database (StartOld) or the new one (StartNew), and
 * passes the call on. If that open fails, the method does nothing or returns "". onResume and
 * onPause switch opoFmxjar.isBackTask and the ScalesSDK read thread.
 */
package com.selletix.oposcalesoft;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.Presentation;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.display.DisplayManager;
import android.media.SoundPool;
import android.os.Bundle;
import android.os.SystemClock;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;

import com.embarcadero.firemonkey.FMXNativeActivity;
import com.selletix.oposcalesoft.httpUtils.Common;
import com.selletix.oposcalesoft.httpUtils.FileServer;
import com.selletix.oposcalesoft.httpUtils.HttpController;
import com.selletix.oposcalesoft.httpUtils.HttpDao;
import com.selletix.oposcalesoft.httpUtils.ResponseService;
import com.selletix.oposcalesoft.httpUtils.SqlRunning;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Locale;

public class opoMainActivity extends FMXNativeActivity implements SqlRunning {

    private final String TAG1 = "http:::";
    private static final String TAG = "MainActivity";
    private static final int REQ = 1;
    /**
     * Static, so it outlives any one activity instance; opoFmxjar receives the same engine only
     * after onInit succeeds with a supported locale.
     */
    private static TextToSpeech textToSpeech;//TTS

    /**
     * Requested together by verifyStoragePermissions, though only the write permission is checked
     * before asking.
     */
    private static String PER[] = {
            "android.permission.INTERNET",
            "android.permission.WRITE_EXTERNAL_STORAGE",
            "android.permission.READ_EXTERNAL_STORAGE"};

    private SoundPool soundPool;
    private int soundID;
    /**
     * Stays null when no presentation-category display is attached.
     */
    private Presentation presentation = null;
    /**
     * Opened on port 8803 by the first ReceiveFile call and reused by later calls.
     */
    private ServerSocket server;
    /**
     * Serves on port 8800; it is started in onCreate and stopped in onDestroy.
     */
    private HttpController httpController = new HttpController(8800);

    @Override
    protected void onDestroy()
    {
        if(textToSpeech!=null){
            textToSpeech.shutdown();
        }

        // Kills this package's background processes and then the current process; any exception is
        // only logged.
        ActivityManager m = (ActivityManager)getSystemService( Context.ACTIVITY_SERVICE );
        try {
            m.killBackgroundProcesses(getBaseContext().getPackageName());
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        catch (Exception e)
        {
            Log.e(TAG,e.toString());
        }
        super.onDestroy();
        httpController.stop();  //停止http服务器
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Built before super.onCreate and not kept in a field here.
        new opoFmxjar(this);
        //解除按钮锁
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        /*设置声音类型*/
        soundPool = new SoundPool.Builder().build();
        // Loading is asynchronous; the returned id is what dispatchTouchEvent plays on each touch
        // down.
        soundID = soundPool.load (this, R.raw.opoclicksound, 1);

//语音类
        textToSpeech = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                // opoFmxjar.textToSpeech is set only when init succeeds and Locale.CHINA is
                // available at language or country level; in every other case it is left as it
                // was.
                if (status == TextToSpeech.SUCCESS) {
                    int supported = textToSpeech.setLanguage(Locale.CHINA);
                    if ((supported == TextToSpeech.LANG_AVAILABLE) || (supported == TextToSpeech.LANG_COUNTRY_AVAILABLE)) {
                        opoFmxjar.textToSpeech =textToSpeech;
                    }
                }
            }
        });
        super.onCreate(savedInstanceState);

        //副屏显示
        Display[] displays = ((DisplayManager) getSystemService(Context.DISPLAY_SERVICE)).getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION);
        // Only the first presentation display is used, and the presentation is shown at once.
        if (displays.length > 0) {
            presentation = new opoSecondScreen(this, displays[0]);
            presentation.show();
        }

        //判断PLU文件夹是否存在 不存在创建
        File file1 = new File("/sdcard/Android/data/com.selletix.oposcalesoft_ai/files/DCIM/PLU");
        ResponseService.makeFolder(file1);
        // The xxx.jpg placeholder is why deltableThread skips the id "xxx" when it scans this
        // folder.
        ResponseService.insNotPointImage("/sdcard/Android/data/com.selletix.oposcalesoft_ai/files/DCIM/PLU/xxx.jpg");
        //判断Cache文件夹是否存在 不存在创建

        File file2 = new File("/sdcard/Android/data/com.selletix.oposcalesoft_ai/files/DCIM/Cache");
        ResponseService.makeFolder(file2);
        try (InputStream is = getAssets().open("internal/Default.db")) {//getAssets读取assets文件
            File file3 = new File("/data/data/com.selletix.oposcalesoft_ai/databases/Default.db");
            ResponseService.makeFolder(file3.getParentFile());
            // The asset copy happens only when the database file is missing; both streams are
            // closed on every path.
            if (!file3.exists()) {

                try (FileOutputStream fos = new FileOutputStream(file3)) {
                    byte[] buffer = new byte[8192];
                    int count = 0;
                    while ((count = is.read(buffer)) != -1) {
                        fos.write(buffer, 0, count);
                    }
                }
             }
            // The database just checked or copied from assets is removed, and files/Default.db is
            // copied into its place, so databases/Default.db ends up as that copy.
            file3.delete();
            File source = new File("/data/data/com.selletix.oposcalesoft_ai/files/Default.db");
            File dest = new File("/data/data/com.selletix.oposcalesoft_ai/databases/Default.db");
            ResponseService.copyFileUsingFileStreams(source, dest);
        }catch(Exception e) {
            e.printStackTrace();
        }

        try {
            HttpDao dao = new HttpDao();
            // Both counts start at 0, so a database that cannot be opened counts as 0. Example:
            // old PLU count 120 and state count 118 set the flag to true, while both databases
            // failing gives 0 and 0, which sets it to false.
            Integer oldPLUID =0 ;
            Integer newPLUIDCount = 0;
            if(dao.StartOld(this)){
                oldPLUID =Integer.parseInt(dao.queryPLUCount()) ;
            }
            if(dao.StartNew(this)){
                newPLUIDCount = Integer.parseInt(dao.queryStateCount()) ;
            }
            // equals compares the Integer values; == would compare object references.
            if (!oldPLUID.equals(newPLUIDCount)){
                Common.threadFlag= true;
            }else{
                Common.threadFlag= false;
            }
            // The flag has to be set before this start, because the thread reads it only once, as
            // it begins.
            deltableThread.start();
            //启动http
            httpController.start();
            httpController.setMainActivity(this);

        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d(TAG1, "Http  Start");

        // FileServer.run is called on its own thread so onCreate does not wait for it to return.
        Thread t1 = new Thread(new Runnable() {
            @Override
            public void run()
            {
                FileServer fileServer = new FileServer();
                fileServer.run();
            }
        });

        t1.start();
        // The service opens files/Default.db through SyncSDK and shows the foreground status
        // notification.
        startService(new Intent(this, opoScaleService.class));
    }

    /**
     * Runs once per activity instance, and does work only when onCreate found the two counts
     * different. On the old database it calls queryIDFromPLU. On the new database it drops and
     * recreates the tables, then marks with state "1" each image id in the PLU folder that the new
     * database already counts.
     */
    Thread deltableThread = new Thread(new Runnable() {
        @Override
        public void run() {
            if (Common.threadFlag) {
                HttpDao dao = new HttpDao();
                if(dao.StartOld(opoMainActivity.this)){
                    dao.queryIDFromPLU();
                }
                if(dao.StartNew(opoMainActivity.this)){
                    dao.dropDatabase();
                    dao.initNew();
                    String path = "/sdcard/Android/data/com.selletix.oposcalesoft_ai/files/DCIM/PLU";
                    String temp = ResponseService.search(path);
                    // search reports an empty result as the literal string "null", not as a null
                    // reference.
                    if (!temp.equals("null")){
                        String[] idlist = ResponseService.splitString(temp);
                        for (int i =0;i<idlist.length;i++){
                            if (!idlist[i].equals("xxx")) {
                                // The count comes back as a string. Example: "2" parses to 2, so
                                // the id's state is set to "1", while "0" leaves it as it was.
                                Integer count = Integer.parseInt(dao.isCountById(idlist[i]));
                                if (count > 0) {
                                    dao.editByIdState(idlist[i], "1");
                                }
                            }
                        }
                    }
                }
                // The flag is cleared only here, once the rebuild pass has run.
                Common.threadFlag = false;
            }
        }
    });

    @Override
    public void onResume() { //回到当前Activity  显示Activity
        super.onResume();
        // opoFmxjar.isBackTask is false while the activity is in front and true after onPause.
        opoFmxjar.isBackTask = false;
        // The scale read thread is left alone while barcode loading is active; otherwise it runs
        // only while the activity is resumed.
        if(!opoFmxjar.isLoadBarcode){
            ValneVex.ScalesOS.ScalesSDK.ReadThread(true);
        }
    }

    @Override  //离开当前Activity
    public void onPause() { // 不是退出功能   把当前Activity设置成后台运行模式
        super.onPause();
        opoFmxjar.isBackTask = true;
        if(!opoFmxjar.isLoadBarcode) {
            ValneVex.ScalesOS.ScalesSDK.ReadThread(false);
        }
    }



    @Override
    public boolean dispatchTouchEvent(MotionEvent ev)
    {
        // Every touch, not just a press, updates the last-touch time in uptime milliseconds.
        opoFmxjar.dispatchTouch =SystemClock.uptimeMillis();
        switch(ev.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Both volumes are 1, priority 0, no loop and normal rate, played only on
                // ACTION_DOWN; the event is still passed on below.
                soundPool.play (soundID, 1f, 1f, 0, 0, 1);
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * The SqlRunning methods below use the new database for the state and cache tables and the old
     * one for PLU names, paths and ids.
     */
    @Override
    public void queryByIdState(String id) {
        HttpDao dao = new HttpDao();
        if(dao.StartNew(this)){
            dao.queryByIdState(id);
        }
    }

    @Override
    public void editByIdState(String Id,String State) {
        HttpDao dao = new HttpDao();
        if (dao.StartNew(this)){
            dao.editByIdState(Id,State);
        }
    }

    @Override
    public void queryPathById(String Id) {
        HttpDao dao = new HttpDao();
        if(dao.StartOld(this)) {
            dao.queryPathById(Id);
        }
    }

    @Override
    public void initTableNew() {
        HttpDao dao =new HttpDao();
        if(dao.StartNew(this)) {
            dao.initNew();
        }
    }

    @Override
    public void dropDatabase() {
        HttpDao dao = new HttpDao();
        if (dao.StartNew(this)){
            dao.dropDatabase();
        }
    }

    /**
     * Returns the DAO's count string, or "" when the new database cannot be opened, so callers get
     * "" rather than a number in that case.
     */
    @Override
    public String isCountById(String id) {
        HttpDao dao = new HttpDao();
        if (dao.StartNew(this)){
            return dao.isCountById(id);
        }
        return "";
    }

    @Override
    public void insToCache(String Id, String name, String price) {
        HttpDao dao = new HttpDao();
        if (dao.StartNew(this)){
            dao.insToCache(Id,name,price);
        }
    }

    @Override
    public String isIdToCache(String Id) {
        HttpDao dao = new HttpDao();
        if (dao.StartNew(this)){
            return dao.isIdToCache(Id);
        }
        return "";
    }

    @Override
    public void editCacheById(String id, String name, String price) {
        HttpDao dao = new HttpDao();
        if (dao.StartNew(this)) {
            dao.editCacheById(id,name,price);
        }
    }

    @Override
    public void delCacheById(String id) {
        HttpDao dao = new HttpDao();
        if (dao.StartNew(this)) {
            dao.delCacheById(id);
        }
    }

    @Override
    public void delCacheAll() {
        HttpDao dao = new HttpDao();
        if (dao.StartNew(this)) {
            dao.delCacheAll();
        }
    }

    @Override
    public String queryBaseByIdToCache(String id) {
        HttpDao dao = new HttpDao();
        if (dao.StartNew(this)) {
           return dao.queryBaseByIdToCache(id);
        }
        return "";
    }

    @Override
    public String queryIdsToCache() {
        HttpDao dao = new HttpDao();
        if (dao.StartNew(this)) {
            return dao.queryIdsToCache();
        }
        return "";
    }

    /**
     * onCreate compares this old-database count with queryStateCount from the new database.
     */
    @Override
    public String queryPLUCount() {
        HttpDao dao = new HttpDao();
        if(dao.StartOld(this)) {
            return dao.queryPLUCount();
        }
        return "";
    }


    @Override
    public void queryName(String id) {
        HttpDao dao = new HttpDao();
        if(dao.StartOld(this)) {
            dao.queryName(id);
        }
    }

    @Override
    public void queryAllName() {
        HttpDao dao = new HttpDao();
        if(dao.StartOld(this)) {
            dao.queryAllName();
        }
    }

    @Override
    public String FuzzyQueryById(String id) {
        HttpDao dao = new HttpDao();
        if(dao.StartOld(this)) {
            return dao.FuzzyQueryById(id);
        }
        return "";
    }

    @Override
    public String FuzzyQueryByName(String id) {
        HttpDao dao = new HttpDao();
        if(dao.StartOld(this)) {
            return dao.FuzzyQueryByName(id);
        }
        return "";
    }

    @Override
    public String queryNameFromPLUById(String id) {
        HttpDao dao = new HttpDao();
        if(dao.StartOld(this)) {
            return dao.queryNameFromPLUById(id);
        }
        return "";
    }

    @Override
    public String pagingQueryIdFromPlu(String page) {
        HttpDao dao = new HttpDao();
        if(dao.StartOld(this)) {
            return dao.pagingQueryIdFromPlu(page);
        }
        return "";
    }

    @Override
    public String pagingQueryIdFromState(String page) {
        HttpDao dao = new HttpDao();
        if(dao.StartNew(this)) {
            return dao.pagingQueryIdFromState(page);
        }
        return "";
    }

    @Override
    public void insState(String id, String state) {
        HttpDao dao = new HttpDao();
        if(dao.StartNew(this)) {
            dao.insState(id,state);
        }
    }

    @Override
    public void queryID() {
        HttpDao dao = new HttpDao();
        if(dao.StartOld(this)) {
            dao.queryID();
        }
    }

    @Override
    public String queryStateCount() {
        HttpDao dao = new HttpDao();
        if(dao.StartNew(this)) {
           return dao.queryStateCount();
        }
        return "";
    }

    /**
     * 沒有權限需先要求權限
     *
     * @param activity
     */
    public static void verifyStoragePermissions(Activity activity) {

        try {
            //檢測是否有寫的權限
            int permission = ActivityCompat.checkSelfPermission(activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 沒有寫的權限，去申請寫的權限，會彈出對話框
                ActivityCompat.requestPermissions(activity, PER, REQ);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }




    /**
     * 1.接收一個Client端socket的連接
     * 2.由Client端發送至SERVER端資料讀取
     */
    public String ReceiveFile() {
        // Receives one file over two connections in turn: the first carries the file name line,
        // the second the file bytes. The server socket is opened on first use.
        String Msg = "";
        // Blocks in accept until a client connects, twice per call.
        try {
            if (server == null)
                server = new ServerSocket(8803);
            Socket socket = server.accept();
            InputStream is = socket.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            // The first connection carries only the file name, read as one line; that connection
            // is closed before the data connection is accepted.
            String fileName = br.readLine();
            br.close();
            isr.close();
            is.close();
            socket.close();
            socket = server.accept();
            is = socket.getInputStream();
            //產生一個檔案路徑
            File folder = new File("/sdcard/MyMusic");
            if (!folder.exists())
                folder.mkdirs();
            String path = "/sdcard/MyMusic/" + fileName; //由接收到的檔名來產生所要儲存的路徑
            // Example: "song.mp3" resolves to /sdcard/MyMusic/song.mp3 and is written, while
            // "../x" resolves outside the folder and is refused with an IOException.
            if (!new File(path).getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator)) {
                is.close();
                socket.close();
                throw new IOException("Invalid file name: " + fileName);
            }

            // 新增一個FileOutputStream來寫入該路徑
            FileOutputStream fos = new FileOutputStream(path, false);
            byte[] buffer = new byte[1024];
            int length = 0;
            // 從socket讀取資料到buffer裡，再由FileOutputStream將buffer裡的資料寫入檔案中
            while ((length = is.read(buffer)) != -1) {
                fos.write(buffer, 0, length);
            }
            fos.close();
            is.close();
            socket.close();
            // Errors are not thrown to the caller; on success or failure a message string is the
            // result.
            Msg = fileName + " 接收完成";
        } catch (Exception e) {
            Msg = "接收错误:\n" + e.getMessage();
        }
        return Msg;
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A finger lift that no view consumed sends the task to the background, and false is
        // returned for it.
        if(event.getAction()==MotionEvent.ACTION_UP) {
            opoFmxjar.moveTaskToBack();
            return false;
        }else {
            return super.onTouchEvent(event);
        }
    }

}
