/*
 * Shows a full-screen image and video browser over the Cordova activity and relays its events back
 * to JavaScript. "open" turns the JS arguments into sources and a config and asks for storage
 * write permission. Once permission is granted, it adds a FrameLayout to the window on the UI
 * thread and places a MediaBrowserFragment inside it. A non-null frameLayout is the shared marker
 * that the browser is open: showDialog and replace refuse without it, and open refuses with it.
 * MediaEvent codes arrive on the main thread via EventBus and are forwarded to the callback saved
 * by open, or to the one saved by replace. Back press, the "close" action and event code 4 all
 * tear down the view and send a final result.
 */
package com.zalrevio.plugin;

import android.Manifest;
import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.media_browser.MediaBrowserFragment;
import com.zalrevio.media_browser.bean.BottomBarConfig;
import com.zalrevio.media_browser.bean.MediaBrowserConfig;
import com.zalrevio.media_browser.bean.MediaBrowserSource;
import com.zalrevio.media_browser.bean.TextPropertyConfig;
import com.zalrevio.media_browser.event.MediaEvent;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * 查看媒体文件,图片/视频预览
 */
public class MMediaPreviewer extends BaseCordovaPlugin {
    /**
     * Status values passed as the first argument of success() so JS can tell result kinds apart;
     * the event handler reuses 0 and 1 and also sends raw 3, 4 and 5.
     */
    private static final int OPEN_DIALOG_SUCCESS = 0;
    private static final int CLICK_DIALOG = 1;             //选择dialog意义
    private static final int CANCEL_DIALOG = 2;
    /**
     * Menu from showDialog; checked so only one is showing at a time, and dismissed when the
     * browser closes.
     */
    private QMUIDialog qmuiDialog;
    private static final int ERROR_DIALOG = 3;
    /**
     * Callback saved by open and kept alive for repeated results; back press only uses it while
     * frameLayout is set, which happens only after open has stored it.
     */
    private CallbackWrapper baseCallback;
    /**
     * Callback of the latest replace call, answered by event codes 10 and 11.
     */
    private CallbackWrapper replaceCallback;
    private FrameLayout frameLayout;
    private FragmentManager fragmentManager;
    private MediaBrowserFragment mediaBrowserFragment;
    /**
     * Updated by onResume and onPause; close ignores requests while this is false.
     */
    private boolean isFront = true;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Registration is what lets onMediaEvent receive events; it is paired with unregister in
        // onDestroy.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public Object onMessage(String id, Object data) {
        // Back-press messages return whether the browser consumed them; any other id returns null.
        if ("onBackPressed".equals(id)) {
            return onBackPressed();
        }
        return null;
    }

    private boolean onBackPressed() {
        if (frameLayout != null) {
            // Removal is posted to the UI thread, so the callback and dialog dismissal below run
            // first; keep(false) makes this the last result on the open callback.
            runOnUiThread(this::removeView);
            baseCallback.keep(false).success(CANCEL_DIALOG, "close");
            if (qmuiDialog != null && qmuiDialog.isShowing()) {
                qmuiDialog.dismiss();
            }
            return true;
        }
        return false;
    }

    private void removeView() {
        if (fragmentManager != null && mediaBrowserFragment != null) {
            // Clearing the fragment reference lets removeView run again without a second removal
            // transaction.
            fragmentManager.beginTransaction().remove(mediaBrowserFragment).commit();
            mediaBrowserFragment = null;
        }
        if (frameLayout != null && frameLayout.getParent() != null) {
            ((ViewGroup) frameLayout.getParent()).removeView(frameLayout);
        }
        // Clearing this marks the browser closed, so open may run again and showDialog and replace
        // refuse.
        frameLayout = null;
    }

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackWrapper callbackWrapper) throws JSONException {
        // Unknown actions return false to the Cordova host.
        switch (action) {
            case "open":
                open(args, callbackWrapper);
                break;
            case "replace":
                replace(args, callbackWrapper);
                break;
            case "showDialog":
                showDialog(args, callbackWrapper);
                break;
            case "close":
                close(callbackWrapper);
                break;
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        isFront = true;
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        isFront = false;
    }

    private void close(CallbackWrapper callbackWrapper) {
        // While paused, close returns without ever answering the callback.
        if (!isFront) {
            //后台不能执行onBackPressed
            return;
        }
        onBackPressed();
        // Success is sent even when nothing was open, because the result of onBackPressed is
        // ignored.
        callbackWrapper.success();
    }

    private void showDialog(JSONArray args, CallbackWrapper wrapper) {
        if (frameLayout == null) {
            wrapper.success(ERROR_DIALOG, CallbackWrapper.errorJSON(-1, "请先打开图片浏览界面"));
            return;
        }
        if (qmuiDialog != null && qmuiDialog.isShowing()) {
            wrapper.success(ERROR_DIALOG, CallbackWrapper.errorJSON(-1, "已经打开弹框"));
            return;
        }
        String[] result = null;
        try {
            // args[0] must be an array of labels; for example, ["Save","Share"] gives two items,
            // and tapping "Share" sends CLICK_DIALOG with which = 1.
            JSONArray array = args.getJSONArray(0);
            result = new String[array.length()];
            for (int i = 0; i < array.length(); i++) {
                result[i] = array.optString(i, "");
            }

        } catch (Exception e) {
            // A parse failure leaves result null, which falls through to the 1001 error below.
            e.printStackTrace();
        }

        if (result != null && result.length > 0) {
            qmuiDialog = new QMUIDialog.MenuDialogBuilder(activity)
                    .addItems(result, (dialog, which) -> {
                        wrapper.success(CLICK_DIALOG, which);
                        dialog.dismiss();
                    })
                    .show();
            // Back or an outside tap cancels and sends CANCEL_DIALOG; a plain dismiss() after an
            // item click does not fire this listener.
            qmuiDialog.setOnCancelListener(dialog -> wrapper.success(CANCEL_DIALOG, ""));
            // keep(true) holds the callback open so the later click or cancel result can still
            // reach JS.
            wrapper.keep(true).success(OPEN_DIALOG_SUCCESS, "");
        } else {
            wrapper.success(ERROR_DIALOG, CallbackWrapper.errorJSON(1001, "请传入数组参数"));
        }
    }

    private void replace(JSONArray args, CallbackWrapper jsCallback) {
        // When the browser is not open, this returns without answering the callback.
        if (frameLayout == null) return;
        // Overwrites any earlier replace callback, so only the latest call hears the outcome.
        replaceCallback = jsCallback;
        // 9: replace request
        MediaEvent.post(9, args);
    }

    private void open(JSONArray args, CallbackWrapper jsCallback) {
        if (frameLayout != null) {
            // The duplicate request is answered, but its callback is not stored.
            jsCallback.keep(true).success(1, -1, "不能重复打开");
            return;
        }
        // Stored before validation, so even a rejected open replaces the earlier callback.
        baseCallback = jsCallback;
        JSONArray mediaUrls = args.optJSONArray(0);
        JSONObject config = args.optJSONObject(1);
        // A missing or empty first argument is rejected before empty entries are filtered.
        if (mediaUrls == null || mediaUrls.length() == 0) {
            jsCallback.paramsError("mediaUrls 不能为空");
            return;
        }

        if (config == null) {
            config = new JSONObject();
        }
        List<String> sources = GsonInit.toList(mediaUrls, String.class);
        // Defaults to 0 and is passed on unchecked; it indexes the list after empty entries are
        // removed.
        int startPosition = config.optInt("selectedIndex", 0);
        JSONObject textProperty = config.optJSONObject("textProperty");

        boolean noCache = config.optBoolean("noCache");
        // TextUtils.isEmpty is true for both null and "", so both kinds of entry are dropped here.
        Iterator<String> iterator = sources.iterator();
        while (iterator.hasNext()) {
            String value = iterator.next();
            if (TextUtils.isEmpty(value)) {
                iterator.remove();
            }
        }

        // Reached when every entry was empty, for example ["", ""]; it reports status 1 with code
        // 1001.
        if (sources.isEmpty()) {
            jsCallback.success(1, 1001, "mediaUrls is empty");
            return;
        }

        ArrayList<MediaBrowserSource> browserSources = new ArrayList<>();
        for (String url : sources) {
            MediaBrowserSource mediaBrowserSource = getMediaBrowserSource(url);
            browserSources.add(mediaBrowserSource);
        }
        MediaBrowserConfig browserConfig = new MediaBrowserConfig();
        //设置默认值
        browserConfig.setCanLongPressWithSave(true);
        browserConfig.setText("");
        browserConfig.setHorizontalOrientation(2);
        browserConfig.setVerticalOrientation(2);
        BottomBarConfig bottomBarConfig = new BottomBarConfig();
        bottomBarConfig.setShow(true);
        bottomBarConfig.setShowChange(true);
        browserConfig.setBottomBar(bottomBarConfig);
        // Each of shadow, leftBtn and rightBtn is applied only when present as an object.
        if (textProperty != null) {
            JSONObject shadow = textProperty.optJSONObject("shadow");
            JSONObject leftBtn = textProperty.optJSONObject("leftBtn");
            JSONObject rightBtn = textProperty.optJSONObject("rightBtn");
            if (shadow != null) {
                browserConfig.setShadow(GsonInit.fromJson(shadow, TextPropertyConfig.class));
            }
            if (leftBtn != null) {
                browserConfig.setLeftBtn(GsonInit.fromJson(leftBtn, TextPropertyConfig.class));

            }
            if (rightBtn != null) {
                browserConfig.setRightBtn(GsonInit.fromJson(rightBtn, TextPropertyConfig.class));
            }
        }
        browserConfig.setNoCache(noCache);
        // The layout is built only from the granted callback and is posted to the UI thread
        // because view and fragment work must happen there.
        requestPermission(jsCallback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                MMediaPreviewer.this.runOnUiThread(() -> generateLayout(browserSources, startPosition, browserConfig));
            }
        }, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    @NotNull
    private MediaBrowserSource getMediaBrowserSource(String url) {
        MediaBrowserSource source = new MediaBrowserSource();
        // The match is case-insensitive on the string's end: "a/clip.MP4" becomes a video, while
        // "a/clip.mp4?x=1" becomes an image; anything unmatched is an image.
        if (url.toLowerCase().endsWith(".mp4") ||
                url.toLowerCase().endsWith(".avi") ||
                url.toLowerCase().endsWith(".asf") ||
                url.toLowerCase().endsWith(".mkv") ||
                url.toLowerCase().endsWith(".wmv") ||
                url.toLowerCase().endsWith(".mpeg4") ||
                url.toLowerCase().endsWith(".rm") ||
                url.toLowerCase().endsWith(".mov") ||
                url.toLowerCase().endsWith(".rmvb") ||
                url.toLowerCase().endsWith(".flv")
        ) {
            source.setVideoSource(url);
        } else {
            source.setImageSource(url);
        }
        return source;
    }

    @SuppressLint("ResourceType")
    final void generateLayout(ArrayList<MediaBrowserSource> mediaBrowserSources, int startPosition, MediaBrowserConfig config) {
        // Sources reach the fragment through a static field, not through newInstance arguments.
        MediaBrowserFragment.mBrowserSources = mediaBrowserSources;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        frameLayout = new FrameLayout(activity);
        // The fixed id is what the fragment transaction targets, and the tag is the same id as a
        // string.
        frameLayout.setId(MediaBrowserFragment.FRAGMENT_ID);
        frameLayout.setFitsSystemWindows(true);
        if (activity == null || activity.getWindow() == null) return;
        activity.getWindow().addContentView(frameLayout, params);

        // The cast requires the host activity to be a FragmentActivity.
        fragmentManager = ((FragmentActivity) activity).getSupportFragmentManager();
        mediaBrowserFragment = MediaBrowserFragment.newInstance(startPosition, config);
        fragmentManager.beginTransaction().replace(frameLayout.getId(), mediaBrowserFragment, MediaBrowserFragment.FRAGMENT_ID + "").commit();
    }

    /**
     * Main-thread delivery keeps the callbacks and onBackPressed on the UI thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMediaEvent(MediaEvent event) {
        switch (event.code) {
            case 1:
                Timber.d("onMediaEvent: OPEN");
                // Code 1 reports the browser as opened with status 0.
                baseCallback.keep(true).success(OPEN_DIALOG_SUCCESS, "open success");
                break;
            case 2:
                Timber.d("onMediaEvent: ERROR");
                // Code 2 forwards event.obj under status 1.
                baseCallback.keep(true).success(CLICK_DIALOG, event.obj);
                break;
            case 4:
                Timber.d("onMediaEvent: CLOSE");
                // Code 4 closes exactly as a back press does, including the final cancel result.
                onBackPressed();
                break;
            case 3:
                Timber.d("onMediaEvent: DOWNLOAD_IMAGE: %s", event.obj.toString());
                break;
            case 7:
                Timber.d("onMediaEvent: TOGGLE_IMAGE%s", event.obj.toString());
                break;
            case 12:
                // Codes 12 and 13 send status 5 with "left" or "right" and skip when no open
                // callback exists.
                if (baseCallback != null) {
                    baseCallback.keep(true).success(5, "left");
                }
                break;
            case 13:
                if (baseCallback != null) {
                    baseCallback.keep(true).success(5, "right");
                }
                break;
            case 5:
                Timber.d("onMediaEvent: SAVE,%s", event.obj);
                // Code 5 sends status 3 with obj as a string, while code 8 sends status 4 with the
                // raw obj.
                baseCallback.keep(true).success(3, event.obj + "");
                break;
            case 8:
                Timber.d("onMediaEvent: SAVE,%s", event.obj);
                baseCallback.keep(true).success(4, event.obj);
                break;

            case 10:
                if (replaceCallback != null) {
                    // Code 10 reports replace success; code 11 casts obj to JSONObject and sends
                    // it as the error.
                    replaceCallback.success("替换成功");
                }
                break;

            case 11:
                if (replaceCallback != null) {
                    replaceCallback.error((JSONObject) event.obj);
                }
                break;
        }
    }
}
