/*
 * Opens local or remote pages in a separate web activity and reports when such a page is closed.
 * The show action resolves the URL and builds a WebConfig from the options on an IO thread. It
 * then starts CordovaWebActivity on the main thread, with the work bound to the plugin lifecycle.
 * The hide action works only when this plugin runs inside that activity. It posts a WebCloseEvent
 * with the arguments and finishes the activity. Every plugin instance subscribes to EventBus
 * between initialize and onDestroy, so any instance that called subscribeCallback receives those
 * arguments.
 */
package com.zalrevio.plugin;

import android.net.Uri;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.rxlifecycle_cordova.RxBaseCordovaPlugin;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.plugin.cordova_webview.CordovaResParser;
import com.zalrevio.plugin.cordova_webview.CordovaWebActivity;
import com.zalrevio.plugin.cordova_webview.WebCloseEvent;
import com.zalrevio.plugin.cordova_webview.WebConfig;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.File;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class CordovaWebViewPlugin extends RxBaseCordovaPlugin {

    private enum Action {
        show,
        hide,
        subscribeCallback//监听隐藏web页面回调
    }

    private CallbackWrapper subscribeCallback;

    /**
     * Registering here and unregistering in onDestroy keeps the subscriber list in step with the
     * plugin's life.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper callback) throws JSONException {
        Action act;
        try {
            act = Action.valueOf(action);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }

        switch (act) {
            case show:
                final String url = args.optString(0);
                if (TextUtils.isEmpty(url)) {
                    callback.paramsError("url不能为空");
                    return true;
                }

                // A null result means a local page that does not exist on disk. Remote URLs pass
                // through unchanged.
                final String transUrl = transformUrl(url);
                if (TextUtils.isEmpty(transUrl)) {
                    callback.paramsError("本地页面不存在");
                    return true;
                }

                JSONObject params = args.optJSONObject(1);
                // Missing options fall back to an empty object, so the config parser always
                // receives a value.
                if (params == null) params = new JSONObject();

                Timber.d("url: %s", transUrl);
                CordovaResParser.execute(activity, params)
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .compose(this.<WebConfig>bindToLifecycle())
                        .subscribe(new BaseCordovaPlugin.LoadObserver<WebConfig>() {
                            @Override
                            public void onNext(WebConfig webConfig) {
                                CordovaWebActivity.start(CordovaWebViewPlugin.this.activity, transUrl, webConfig);
                                callback.success();
                            }

                            @Override
                            public void onError(String msg) {
                                callback.defError(msg);
                            }
                        });
                break;

            case hide:
                // The success reply is sent before the activity finishes.
                if (activity instanceof CordovaWebActivity) {
                    WebCloseEvent.post(args);
                    callback.success();
                    activity.finish();
                } else {
                    callback.defError("not support");
                }
                break;

            case subscribeCallback:
                // Kept open so that every later close event can be delivered to the same callback.
                subscribeCallback = callback.keep(true);
                break;
        }

        return true;
    }

    /**
     * Delivered on the main thread. Params are cast to JSONArray, and a missing value becomes an
     * empty array.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWebCloseEvent(WebCloseEvent event) {
        if (subscribeCallback != null) {
            subscribeCallback.success(event.getParams() == null ? new JSONArray() : (JSONArray) event.getParams());
        }
    }

    /**
     * Any URL starting with "http", which includes https, is returned as is. For other URLs, the
     * text after the first ".html" is split off and re-appended after the path is resolved. For
     * example, "pages/a.html?x=1" checks the file "pages/a.html" and keeps "?x=1".
     */
    private String transformUrl(String url) {
        if (!url.startsWith("http")) {
            //local
            int index = url.indexOf(".html");
            String search = "";
            // An index of 0 or less means there is no ".html" after the start, so the whole string
            // is treated as the path.
            if (index > 0) {
                index = index + ".html".length();
                search = url.substring(index);
                url = url.substring(0, index);
            }

            Timber.d("path: %s, search: %s", url, search);
            File file;
            if (url.startsWith("file")) {
                //本地绝对路径
                file = new File(FileManager.getAbsolutePath(url));
            } else {
                //www内置包
                file = new File(CordovaResParser.getWwwDir(activity), url);
            }

            // Only an existing regular file is accepted. A directory or a missing path yields
            // null.
            if (file.isFile()) {
                url = Uri.fromFile(file).toString();
            } else {
                return null;
            }

            return url + search;
        }

        return url;
    }
}
