/*
 * Captures a screenshot of the view registered through setView, shrinks it to a JPEG thumbnail,
 * and queues it for FastMgr to store and upload. The thumbnail is sent as one "anr" item, with the
 * EXTRA_LOG preferences JSON as "base". The single shared instance holds only a weak reference, so
 * the view can still be collected; when it is gone, run logs and returns. setView must be called
 * before run for anything to be reported.
 */
package com.zalrevio.fastlib.log;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import com.zalrevio.fastlib.FastMgr;
import com.zalrevio.fastlib.utils.PrefsMgr;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;

import org.json.JSONArray;
import org.json.JSONObject;

public class ANRRunner implements Runnable {
    private static final String TAG = "ANRRunner";
    private static ANRRunner instance = new ANRRunner();

    private ANRRunner() {

    }

    public static ANRRunner getInstance() {
        return instance;
    }

    // 缩略图宽度
    public static final int THUMB_WIDTH = 320;

    private WeakReference<View> weakView;

    /**
     * Re-wrapping is skipped only when this exact view instance is already held; any other view
     * replaces it.
     */
    public void setView(View view) {
        if (weakView != null && weakView.get() == view) {
            return;
        }
        weakView = new WeakReference<>(view);
    }

    @Override
    public void run() {
        try {

            if (weakView == null || weakView.get() == null) {
                Log.e(TAG, "run: webview已销毁，无法上报ANR日志");
                return;
            }
            View view = weakView.get();
            SharedPreferences preferences = PrefsMgr.get(view.getContext());
            String extraLog = preferences.getString(PrefsMgr.EXTRA_LOG, "");
            // 发生事件的webview截图
            int imgWidth = view.getWidth();
            int imgHeight = view.getHeight();
            Bitmap bitmap = Bitmap.createBitmap(imgWidth, imgHeight, Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));
            // 压缩webview截图
            String thumbBase64 = bitmapToBase64(Bitmap.createScaledBitmap(bitmap, THUMB_WIDTH, imgHeight * THUMB_WIDTH / imgWidth, true));
            LogTask task = new LogTask(0);
            // LogRunner writes event type 1 only while PrefsMgr's ANR switch is on.
            task.setEventType(1);

            JSONObject content = new JSONObject();
            JSONObject base = TextUtils.isEmpty(extraLog) ? new JSONObject() : new JSONObject(extraLog);
            content.put("base", base);
            // 每条分析日志
            JSONObject single = new JSONObject();
            single.put("e", "anr");
            single.put("t", System.currentTimeMillis());

            JSONObject js_ex = new JSONObject();
            js_ex.put("img", thumbBase64);
            single.put("l", js_ex);
            // 组装所有分析日志
            JSONArray items = new JSONArray();
            items.put(single);
            content.put("items", items);

            task.setContent(content.toString());
            FastMgr.addTask(task);
            FastMgr.upload();

            // This runs after setContent has already taken the full JSON string, so the queued log
            // keeps the image and only the logcat line below shows the placeholder.
            js_ex.put("img", "base64"); // 用字符串替换掉图片内容，避免打印特别长的日志
            Log.e(TAG, "write webview anr log " + content);
        } catch (Exception e) {
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();//设置中断状态
            }
            Log.e(TAG, "write webview anr log failed:" + e);
        }
    }

    /**
     * base64对图片处理方式
     */
    public static String bitmapToBase64(Bitmap bitmap) {
        String result = null;
        try (ByteArrayOutputStream baos = new ByteArrayOutputStream()) {
            if (bitmap != null) {
                // 60为JPEG压缩质量
                bitmap.compress(Bitmap.CompressFormat.JPEG, 60, baos);
                baos.flush();
                byte[] bytes = baos.toByteArray();
                result = Base64.encodeToString(bytes, Base64.NO_WRAP);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }
}
