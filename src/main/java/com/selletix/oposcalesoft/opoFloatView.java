/*
 * Shows a small draggable overlay window with a weight readout and a message button, built once by
 * getInstance and held in static fields. The private constructor inflates the layout, wires click
 * and touch listeners, restores the last position from SharedPreferences and adds the view hidden;
 * setColor applies colours and makes it visible. onWeightchange posts text and colour updates to
 * the main thread, where the message button blinks red while AIStopShowWindow is set. setColor and
 * onWeightchange change no views until getInstance has run.
 */
package com.selletix.oposcalesoft;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

//悬浮窗类
public class opoFloatView {
    private static final String TAG = "opoFloatView";
    private static WindowManager windowManager;
    private static View floatwindow;
    private static WindowManager.LayoutParams layoutParams;
    private static opoFloatView instance = null;
    private static TextView tvWeight;
    private static TextView tvMessage;
    private static SharedPreferences spFloat;
    public static boolean AIStopShowWindow = false;
    private static int nIndexCount = 0;
    private static int nBackColor = 0;

    // 动态设置颜色
    public static void setColor(int nBackColor, int m_TextColor) {
        // The colour is stored even before the window exists, so later weight updates use it as
        // the normal background.
        opoFloatView.nBackColor = nBackColor;
        if (instance != null) {
            tvWeight.setBackgroundColor(nBackColor);
            tvWeight.setTextColor(m_TextColor);
            tvMessage.setBackgroundColor(nBackColor);
            tvMessage.setTextColor(m_TextColor);
            floatwindow.setVisibility(View.VISIBLE);
        }
    }
    // 刷新重量变化
    public static void onWeightchange(String weight) {
        if (instance != null) {
            // Posting to the main looper lets callers on any thread update the views, which may
            // only be touched on the UI thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // nIndexCount cycles through 0 to 9, one step per update; while
                    // AIStopShowWindow is set, counts 0 to 4 keep the normal colour and 5 to 9
                    // show red, so the button switches colour every five updates.
                    nIndexCount++;
                    if (nIndexCount >= 10)
                        nIndexCount = 0;
                    tvWeight.setText(weight);
                    if (!AIStopShowWindow) {
                        tvMessage.setText("暂停\n弹窗");
                        tvMessage.setBackgroundColor(nBackColor);
                    } else {
                        tvMessage.setText("启用\n弹窗");
                        if (nIndexCount < 5) {
                            tvMessage.setBackgroundColor(nBackColor);
                        } else {
                            tvMessage.setBackgroundColor(Color.RED);
                        }
                    }
                }
            });
        }
    }

    private opoFloatView(Context context) {
        spFloat = context.getSharedPreferences("floatwindow", Context.MODE_PRIVATE);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        DisplayMetrics outMetrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(outMetrics);

        floatwindow = LayoutInflater.from(context).inflate(R.layout.activity_float_item, null);

        tvWeight = floatwindow.findViewById(R.id.tvWeight);
        tvMessage = floatwindow.findViewById(R.id.tvMessage);
        // The window starts hidden and becomes visible only through setColor.
        floatwindow.setVisibility(View.GONE);

        //添加点击事件
        tvMessage.setOnClickListener(new View.OnClickListener() {
            // Each listener keeps its own last-click time and ignores clicks within 500 ms of the
            // previous accepted one, so a quick double tap counts only once.
            private long onClickTickCount = 0;

            @Override
            public void onClick(View view) {
                if (System.currentTimeMillis() - onClickTickCount < 500) {
                    return;
                }
                onClickTickCount = System.currentTimeMillis();
                AIStopShowWindow = !AIStopShowWindow;
            }
        });
        tvWeight.setOnClickListener(new View.OnClickListener() {
            private long onClickTickCount = 0;

            @Override
            public void onClick(View view) {
                if (System.currentTimeMillis() - onClickTickCount < 500) {
                    return;
                }
                onClickTickCount = System.currentTimeMillis();
                // Tapping the weight readout moves the app task to the front or the back depending
                // on opoFmxjar.isBackTask.
                if (opoFmxjar.isBackTask)
                    opoFmxjar.moveTaskToFont();
                else
                    opoFmxjar.moveTaskToBack();
            }
        });

        //添加拖动事件
        tvWeight.setOnTouchListener(new View.OnTouchListener() {
            private float onTouchX = 0;
            private float onTouchY = 0;

            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // The window moves by the raw screen delta since the previous event; for example,
                // going from (100,200) to (112,195) shifts it by +12 and -5, and any fractional
                // part is dropped when added to the int coordinates.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN://点击的时候
                        onTouchX = event.getRawX();
                        onTouchY = event.getRawY();
                        break;
                    case MotionEvent.ACTION_MOVE://移动的时候
                        float newTouchX = event.getRawX();
                        float newTouchY = event.getRawY();
                        float moveX = newTouchX - onTouchX;
                        float moveY = newTouchY - onTouchY;

                        onTouchX = newTouchX;
                        onTouchY = newTouchY;

                        layoutParams.x += moveX;
                        layoutParams.y += moveY;
                        windowManager.updateViewLayout(floatwindow, layoutParams);

                        // The position is saved with a synchronous commit on every move event, so
                        // the last spot survives a restart and is read back further down in the
                        // constructor.
                        SharedPreferences.Editor editor = spFloat.edit();
                        editor.putInt("TouchX", layoutParams.x);
                        editor.putInt("TouchY", layoutParams.y);
                        editor.commit();
                        break;
                }
                return false;//需要关闭false否则onClick不监听
            }
        });

        layoutParams = new WindowManager.LayoutParams();
        // Width and height are fixed pixel values that do not depend on the display density.
        layoutParams.width = 185;
        layoutParams.height = 60;
        layoutParams.gravity = Gravity.LEFT | Gravity.TOP;//设置居左居上
        // TYPE_APPLICATION_OVERLAY requires API 26 or later and the overlay permission; without
        // them addView throws.
        layoutParams.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        //设置flag不能获取焦点
        layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        layoutParams.format = PixelFormat.TRANSLUCENT;
        // Without a saved position, the window starts at the top-left corner.
        layoutParams.x = spFloat.getInt("TouchX", 0);
        layoutParams.y = spFloat.getInt("TouchY", 0);
        windowManager.addView(floatwindow, layoutParams);
    }

    /**
     * The lock guards only the creation step; once an instance exists, the Context passed in later
     * calls is ignored.
     */
    public static opoFloatView getInstance(Context context) {
        synchronized (opoFloatView.class) {
            if (instance == null) {
                instance = new opoFloatView(context);
            }
        }
        return instance;
    }

}
