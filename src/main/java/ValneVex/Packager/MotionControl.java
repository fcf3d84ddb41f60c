/*
 * Controls a USB-attached packing machine through one shared instance built on USBInterface; most
 * device commands are native methods from the library loaded when the class initializes. The first
 * getInstance call runs the private constructor, which starts a reader thread: while the open flag
 * is set, it reads from the base class and passes each non-empty block to native RecvBytes, and
 * otherwise it sleeps. Listeners are kept in static fields and called through private dispatch
 * methods that log any exception the listener throws. Firmware uploads write the given bytes to a
 * temporary file under the app's external files directory and pass its path to native upload
 * routines.
 */
package ValneVex.Packager;

import ValneVex.USBInterface;

import android.content.Context;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class MotionControl extends USBInterface {
    private static final String TAG = "MotionControl";

    /**
     * The library must be loaded before any native method here runs; this block runs once, when
     * the class is initialized, so even the first getInstance call finds the natives linked.
     */
    static
    {
        System.loadLibrary("oposcalessdk");
    }

    /**
     * Set only by getInstance. The listener fields are static, so each setter replaces whatever
     * listener was registered before, and passing null turns that event off.
     */
    private static MotionControl instance = null;
    private static OnStatusChangedListener mStatusChangedListener = null;
    private static OnWriteTryChangedListener mWriteTryChangedListener = null;
    private static OnSensorStatusChangedListener mOnSensorStatusChangedListener = null;
    private static OnRecvPackageListener mOnRecvPackageListener = null;

    /**
     * Overwritten by the constructor, which only runs once; the upload methods need it to find the
     * external files directory.
     */
    private static Context mcontext;
    /**
     * Written by OpenUSB and CloseUSB, read by the reader thread to choose between reading and
     * sleeping.
     */
    private static boolean isOpenFlag;

    /**
     * Private, so only getInstance can build it, which keeps the process to a single reader
     * thread.
     */
    private MotionControl(Context context)
    {
        super(context);
        mcontext = context;
        Thread mReadThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop has no exit condition; an Exception in one pass is logged and the next
                // pass starts, so a failed read does not stop the thread.
                while (true)
                {
                    try
                    {
                        if(isOpenFlag)
                        {
                            // The qualified MotionControl.super call makes the base-class ReadData
                            // run from inside the anonymous Runnable.
                            byte[] readBuffer = MotionControl.super.ReadData(10);
                            // Null and zero-length reads are dropped, so RecvBytes is only called
                            // with data and a matching length.
                            if((null != readBuffer) && (readBuffer.length>0))
                            {
                                RecvBytes(readBuffer, readBuffer.length);
                            }
                        } else
                        {
                            // There is no sleep while open, so the pace of reading then depends
                            // only on how long ReadData blocks.
                            Thread.sleep(100);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.d(TAG, "OpenUSB Exception:"+e.toString());
                    }
                }
            }
        });
        mReadThread.start();
    }

    /// <summary>
    /// 状态变换事件
    /// </summary>
    /// <param name="idx">状态</param>
    private void onStatusChanged(int idx) {
        // With no listener the call does nothing; a listener exception is logged and does not
        // reach the caller.
        if (mStatusChangedListener != null) {
            try
            {
                mStatusChangedListener.onStatusChanged(idx);
            }
            catch (Exception e)
            {
                Log.d(TAG, "onStatusChanged Exception: " + e.toString());
            }
        }
    }

    /// <summary>
    /// 写操作尝试改变事件
    /// </summary>
    /// <param name="idx">尝试次数</param>
    /// <param name="Max_idx">最大尝试次数</param>
    private void onWriteTryChanged(int idx, int Max_idx)
    {
        if (mWriteTryChangedListener != null)
        {
            try
            {
                mWriteTryChangedListener.onWriteTryChanged(idx, Max_idx);
            }
            catch (Exception e)
            {
                Log.d(TAG, "onWriteTryChanged Exception: " + e.toString());
            }
        }
    }

    /// <summary>
    /// 打包机发过来的数据
    /// </summary>
    /// <param name="idx">索引</param>
    /// <param name="wparam">包类型</param>
    /// <param name="readbuffer">包数据</param>
    private void onRecvPackageChanged(int idx, int wparam, byte[] readbuffer)
    {
        // The wparam value is passed on as the listener's len argument.
        if (mOnRecvPackageListener != null)
        {
            try
            {
                mOnRecvPackageListener.onRecvPackage(idx, wparam, readbuffer);
            }
            catch (Exception e)
            {
                Log.d(TAG, "onRecvPackageChanged Exception: " + e.toString());
            }
        }
    }


    /*! 注册状态变换事件 */
    public void setOnStatusChangedListener(OnStatusChangedListener onStatusChangedListener)
    {
        mStatusChangedListener = onStatusChangedListener;
    }

    /*! 注册Write失败尝试事件 */
    public void setOnWriteTryChangedListener(OnWriteTryChangedListener onWriteTryChangedListener)
    {
        mWriteTryChangedListener = onWriteTryChangedListener;
    }

    /*! 注册设备传感器事件 */
    public void setOnSensorStatusChangedListener(OnSensorStatusChangedListener onSensorStatusChangedListener)
    {
        mOnSensorStatusChangedListener = onSensorStatusChangedListener;
    }

    /*! 注册打包机发来的数据事件 */
    public void setOnRecvPackageListener(OnRecvPackageListener onRecvPackageListener)
    {
        mOnRecvPackageListener = onRecvPackageListener;
    }

    /*! 获取MotionControl实例(单实例) */
    public static synchronized MotionControl getInstance(Context context)
    {
        // Synchronized on the class, so two first calls cannot build two instances; the context
        // from the first call is kept and later contexts are ignored.
        if (instance == null)
        {
            instance = new MotionControl(context);
        }
        return instance;
    }

    /*! 获取MotionControl实例(单实例)，并注册状态变换事件 */
    public static synchronized MotionControl getInstance(Context context, OnStatusChangedListener onStatusChangedListener)
    {
        // Replaces the status listener even when the instance already exists, then returns that
        // same instance.
        mStatusChangedListener = onStatusChangedListener;
        return getInstance(context);
    }

    /*! 打开USB */
    private boolean OpenUSB(int vec, int pid)
    {
        // The ints are written in decimal with nothing between them, e.g. vec 1234 and pid 5678
        // give "Vid_1234Pid_5678&GD32".
        super.setsDevice("Vid_"+vec+"Pid_"+pid+"&GD32");
        // Any earlier connection is closed first, so the flag is false until the new open
        // succeeds.
        CloseUSB();
        // super.Open calls the base-class Open, not the native Open declared below; the flag takes
        // its result, so the reader only starts reading after a successful open.
        isOpenFlag = super.Open();
        return isOpenFlag;
    }

    /*! 调用底层关闭USB */
    private void CloseUSB()
    {
        // The flag is cleared before the base-class Close runs, so the reader thread moves to its
        // sleeping path rather than reading from a closing connection.
        isOpenFlag = false;
        super.Close();
    }

    /*! MCU程序升级 返回值<0为错误*/
    public int UpLoadMcuProgramme(byte[] mcu_buffer, OnUpLoadProcessListener listener)
    {
        try
        {
            // getExternalFilesDir can return null when external storage is unavailable; the
            // NullPointerException is caught below and the method returns -1.
            File file = new File(mcontext.getExternalFilesDir(null).toString() + "/mcuTmp.bin");
            if (file.exists())
            {
                file.delete();
            }

            // try-with-resources flushes and closes the stream before the path is handed to native
            // code, so the file is complete when it is read.
            try (BufferedOutputStream bw = new BufferedOutputStream(new FileOutputStream(file))) {
                bw.write(mcu_buffer);
            }

            // The native result is returned as is; by the method's contract, values below zero
            // mean an error.
            int ret = UpLoadMcu(file.getAbsolutePath(), listener);
            file.delete();
            return ret;
        }
        catch (Exception e2)
        {
            Log.d(TAG, "UpLoadMcuProgramme Exception: " + e2.toString());
        }

        // Reached only when an exception was caught, keeping Java-side failures inside the
        // negative error range.
        return -1;
    }

    /*! FPGA程序升级 返回值<0为错误*/
    public int UpLoadFpgaProgramme(byte[] fpga_buffer, OnUpLoadProcessListener listener)
    {
        try
        {
            // Same steps as the MCU upload, but with its own file name and the native UpLoadFpga.
            File file = new File(mcontext.getExternalFilesDir(null).toString() + "/fpgaTmp.bin");
            if (file.exists())
            {
                file.delete();
            }

            try (BufferedOutputStream bw = new BufferedOutputStream(new FileOutputStream(file))) {
                bw.write(fpga_buffer);
            }

            int ret = UpLoadFpga(file.getAbsolutePath(), listener);
            file.delete();
            return ret;
        }
        catch (Exception e2)
        {
            Log.d(TAG, "UpLoadFpgaProgramme Exception: " + e2.toString());
        }

        return -1;
    }

    /*! 获取传感器实时状态 */
    public int GetSensorStatus(int sensor)
    {
        byte[] wbytes = new byte[1];
        // Only the low 8 bits are sent, e.g. 300 becomes 44.
        wbytes[0] = (byte)sensor;
        int result = SendPackager(0x27, wbytes);
        // The reply is fetched only when a sensor listener exists and the send returned 0; the
        // send result is returned either way.
        if (mOnSensorStatusChangedListener != null)
        {
            if (result == 0)
            {
                byte[] mReturnBuffer = GetRecvPackager();
                // Only a reply of exactly two bytes is passed on; bytes are signed, so 0xC8
                // reaches the listener as -56.
                if ((mReturnBuffer != null) && (mReturnBuffer.length == 2))
                {
                    mOnSensorStatusChangedListener.onSensorStatus(mReturnBuffer[0], mReturnBuffer[1]);
                }
            }
        }
        return result;
    }

    /*! 关闭设备连接 */
    @Override
    public native void Close();

    /*! 获取MCU 版本号 */
    public native String GetMcuVersion();

    /*! 获取FPGA版本号 */
    public native String GetFPGAVersion();

    /*! 设置制热风扇使能 */
    public native int SetFanEnable(boolean flag);

    /*! 获取制热风扇使能 */
    public native boolean GetFanEnable();

    /*! 加热丝开关 */
    public native int SetHeatEnable(boolean flag);

    /*! 获取加热丝使能 */
    public native boolean GetHeatEnable();

    /**
     * Native override of the base Open; OpenUSB bypasses it by calling super.Open.
     */
    @Override
    public native boolean Open();

    /**
     * GetSensorStatus treats a return of 0 as the condition for reading a reply with
     * GetRecvPackager.
     */
    public native int SendPackager(int command,byte[] param);

    public native int SendPackagerLast();

    public native byte[] GetRecvPackager();

    /*! 写升级文件到MCU */
    private native int UpLoadMcu(String fileString, OnUpLoadProcessListener listener);

    /*! 写升级文件到FPGA */
    private native int UpLoadFpga(String fileString, OnUpLoadProcessListener listener);

    /*! 打包机准备就绪 */
    public native int SetPackagReady();

    /*! 打包机启动打包 */
    public native int SetPackagStart();

    /*! 打包机停止打包 */
    public native int SetPackagStop();

    /*! 打包机一步继续 */
    public  native int SetPackagStep(int idx);

    /*! 打包机复位 */
    public native int SetPackagReset();

    /*! 底层接收数据 */
    private native void RecvBytes(byte[] mbytes,int iLen);

    /*! 脉冲封口标志打开 */
    public native int SetFilmyOpen();

    /*! 脉冲封口标志关闭 */
    public native int SetFilmyOut();

    /*! 脉冲封口标志安装 */
    public native int SetFilmyInstall();

    /*! 脉冲封口标志清除  */
    public native int SetFilmyClear();

    /*! 脉冲封口标志禁用 */
    public native int SetFilmyUnInstall();

    /*! 发送打包机参数设置 */
    public native int SetPackerParam(ParamPack pack);

    /*! 获取打包机参数设置 */
    public native int GetPackerParam(ParamPack pack);

    /*! 设置日志存储 */
    public native int SetEnableLog(boolean enable, String logfilename);

    /*! 设备传感器状态事件 */
    public interface OnSensorStatusChangedListener {
        /**
         * Gets the two bytes of the sensor reply, sign-extended to int.
         */
        void onSensorStatus(int sensor, int status);
    }

    /*! 打包机下发的数据 */
    public interface OnRecvPackageListener {
        /**
         * Called from onRecvPackageChanged, whose package-type argument arrives here as len.
         */
        void onRecvPackage(int idx, int len, byte[] mbuff);
    }

    /*! 注册Write失败尝试事件 */
    public interface OnWriteTryChangedListener {
        /**
         * Receives the current and maximum try counts given to onWriteTryChanged, unchanged.
         */
        void onWriteTryChanged(int curIdx, int MaxIdx);
    }

    /*! 注册OPOS状态变化事件 */
    public interface OnStatusChangedListener {
        void onStatusChanged(int idx);
    }

}
