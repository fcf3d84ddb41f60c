/*
 * Runs a camera preview in the background and feeds its NV21 frames to the native library loaded
 * when the class is initialised. OpenCamera opens the camera, picks a preview size and installs a
 * callback that stores the latest frame and a timestamp in shared static fields. getYuvBuf takes
 * that frame under the class lock, and getJpgArray and getAIFeatureLFCode pass it to the native
 * side with the remembered width and height. OpenCamera must succeed before those calls, since
 * they rely on the camWidth, camHeight and camIndex it records.
 */
package com.selletix.oposcalesoft;

import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class opoCameraImage {

    private static Camera mCamera=null;
    private static long camTimerTick;
    private static int camWidth, camHeight, camIndex;
    private static byte[] yuvFrame = null;
     public static native boolean setAIFeatureStudy(int weightTick, String LFCode);
    public static native boolean setAIFeatureDel(int weightTick);
    public static native int loadInitPath(String path);
    public static native void setAIFeatureClearResult();

    private static native int[] getAIFeatureResult();

      private static native int getInitProcessIndex();
    private static native int getInitProcessTotal();
    private static native void setCL9Device(boolean nFlag);
    private static native int setYuvImg(byte[] buf, int nWidth, int nHeight);

    private static native int getJpeg(byte[] jpgMap);
    private static native int getResizeBmp(int nSize, byte[] bmpMap);
      public static native void setRotate(boolean LRFlag);

    static {
        System.loadLibrary("opoimage");
    }

    private static final String TAG = "opoCameraImage";
    /**
     * Hands out each frame at most once: the field is cleared, so a later call returns null until
     * the callback delivers a new frame. When more than 3000 ms have passed since the last frame
     * or open, the camera is closed and reopened with the saved settings and null is returned; for
     * example, a tick of 10000 and an uptime of 13500 trigger a reopen.
     */
    private static synchronized byte[] getYuvBuf() {
        // 超过一定时间，没有数据过来就重新打开摄像头
        if (SystemClock.uptimeMillis() - camTimerTick > 3000) {
            CloseCamera();
            OpenCamera(camWidth, camHeight, camIndex);
            camTimerTick = SystemClock.uptimeMillis();
            return null;
        }

        byte[] yuvBuf = yuvFrame;
        yuvFrame = null;
        return yuvBuf;
    }

    private static SurfaceTexture mSurfaceTexture = null;
    public static boolean OpenCamera(int width, int height, int index) {
        if (width == 0 || height == 0)
            return false;
        // The texture is created only on API 26 and later; on older releases no preview texture is
        // set.
        if (mSurfaceTexture == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                mSurfaceTexture = new SurfaceTexture(false); // 非单缓冲模式
        }
        try {
            if (android.os.Build.MODEL.indexOf("C-L9") == 0) {
                setCL9Device(true);
            } else {
                setCL9Device(false);
            }
            // A camera that is already open is reused as is, so a new width, height or index takes
            // effect only after CloseCamera.
            if (mCamera != null)
                return true;
            mCamera = Camera.open(index);
            if (mCamera == null)
                return false;

            Camera.Parameters parameters = mCamera.getParameters();
            List<Camera.Size> previewSizes = parameters.getSupportedPreviewSizes();
            boolean sizeFlag = false;
            // 840x480 is preferred whenever it is listed and ends the search; otherwise the
            // requested size is kept if listed, and failing both the first supported size is used.
            // For example, asking for 640x480 on a camera listing 1280x720 and 640x480 yields
            // 640x480.
            for (int i = 0; i < previewSizes.size(); i++) {
                if (previewSizes.get(i).height == 480 && previewSizes.get(i).width == 840) {
                    sizeFlag = true;
                    width = 840;
                    height = 480;
                    break;
                }

                if (previewSizes.get(i).height == height && previewSizes.get(i).width == width) {
                    sizeFlag = true;
                }
            }
            if (!sizeFlag) {
                width = previewSizes.get(0).width;
                height = previewSizes.get(0).height;
            }

            parameters.setPreviewFormat(ImageFormat.NV21);
            parameters.setPreviewSize(width, height);

            mCamera.setParameters(parameters);

            if (mSurfaceTexture != null)
                mCamera.setPreviewTexture(mSurfaceTexture);

            // The callback stores the raw NV21 buffer as is and refreshes the tick that getYuvBuf
            // uses to detect a stalled camera, under the class lock that getYuvBuf holds.
            mCamera.setPreviewCallback(new Camera.PreviewCallback() {
                @Override
                public void onPreviewFrame(byte[] data, Camera camera) {
                    synchronized (opoCameraImage.class) {
                        yuvFrame = data;
                        camTimerTick = SystemClock.uptimeMillis();
                    }
                }
            });

            mCamera.startPreview();
            // The size actually chosen is stored rather than the one requested, because later
            // buffers and native calls use camWidth and camHeight to describe the frames.
            camWidth = width;
            camHeight = height;
            camIndex = index;
            camTimerTick = SystemClock.uptimeMillis();
        } catch (Exception e) {
            Log.d(TAG, "OpenCamera Exception: " + e.toString());
            return false;
        }
        return true;
    }

    public static void CloseCamera() {
        if (mCamera != null) {
            try {
                mCamera.stopPreview();
                // Clearing the callback before release stops further frames from being written to
                // yuvFrame.
                mCamera.setPreviewCallback(null);
                mCamera.release();
                mCamera = null;
            } catch (Exception e) {
                Log.d(TAG, "CloseCamera Exception: " + e.toString());
            }

        }

    }

    // 获取当前摄像头数据的jpg图像数据
    public static byte[] getJpgArray(boolean bLowSave) {

        int nRet = 0;

        // With bLowSave false, getJpeg runs without a fresh frame being passed first.
        if (bLowSave) {
            nRet = setYuvImg(getYuvBuf(), camWidth, camHeight);
            if (nRet != 1)
                return null;
        }

        // The output buffer holds camWidth*camHeight bytes, for example 403200 for 840x480; a
        // positive return is taken as the encoded length and the array is trimmed to it, while
        // zero or less gives null.
        byte[] jpgmap = new byte[camWidth * camHeight];
        int jpgsize = getJpeg(jpgmap);
        if (jpgsize > 0) {
            return Arrays.copyOf(jpgmap, jpgsize);
        }
        return null;
    }

// 设置引擎yuv数据，并获取当前学习到的商品索引
    public static int[] getAIFeatureLFCode() {
        int nRet;
        nRet = setYuvImg(getYuvBuf(), camWidth, camHeight);
        // Any return other than 1 gives null, while a null feature result becomes the one-element
        // array {0}, so callers can tell a failed frame from an empty result.
        if (nRet != 1)
            return null;
        int[] result = getAIFeatureResult();
        if (result != null) {
            return result;
        }

        return new int[]{0};
    }

    // 获取当前摄像头是否840*480.
    public static boolean is800480Camera() {
        // True only for the exact 840x480 size that OpenCamera prefers.
        if (camHeight == 480 && camWidth == 840) {
            return true;
        }
        return false;
    }
}
