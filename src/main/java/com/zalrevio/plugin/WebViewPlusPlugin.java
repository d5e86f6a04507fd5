/*
 * Opens a page in a separate WebViewActivity and reports back to JS twice through one kept
 * callback. It sends CODE_SUCCESS when the activity starts and CODE_CLOSE with a return string
 * when it finishes. isOpen and openCallback hold that single session, set in open and cleared in
 * onActivityResult, so only one page can be open at a time.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.libwebview.WebUtils;
import com.zalrevio.libwebview.WebViewActivity;
import com.zalrevio.libwebview.WebViewOptions;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * WebViewPlus 插件
 */
public class WebViewPlusPlugin extends BaseCordovaPlugin {

    /**
     * Serves both as the request code for startActivityForResult and as the first result code sent
     * to JS.
     */
    private static final int CODE_SUCCESS = 1;
    private static final int CODE_CLOSE = 2;

    /**
     * Blocks a second open until the first page's result arrives.
     */
    private boolean isOpen = false;
    private CallbackWrapper openCallback;

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper cb) throws JSONException {
        if ("open".equals(action)) {
            open(args, cb);
            return true;
        }
        else {
            // Any other action goes to the base class.
            return super.onExecute(action, args, cb);
        }
    }

    /**
     * 打开 webview
     * @param args 参数
     * @param cb js 回调
     */
    private void open(final JSONArray args, CallbackWrapper cb) {
        if (isOpen) {
            cb.defError("重复打开");
            return;
        }
        // 解析参数
        final String url = args.optString(0);
        JSONObject options = args.optJSONObject(1);

        // 地址传递的是相对路径，所以转换为绝对路径。
        if (StrUtils.isEmpty(url)) {
            cb.paramsError("url不能为空");
            return;
        }
        // Relative and file paths become file URIs; an empty result means the local file is
        // missing.
        String uri = transformUrl(url);
        if (TextUtils.isEmpty(uri)) {
            cb.paramsError("本地页面不存在");
            return;
        }
        
        if (options == null) {
            options = new JSONObject();
        }
        // An absent options object becomes {}, so Gson parses an empty object instead of null.
        WebViewOptions webViewOptions = GsonInit.fromJson(options, WebViewOptions.class);

        // 打开新的 page
        Intent intent = new Intent(activity, WebViewActivity.class);
        intent.putExtra(WebViewActivity.EXTRA_URL, uri);
        intent.putExtra(WebViewActivity.EXTRA_OPTIONS, webViewOptions);
        cordova.startActivityForResult(this, intent, CODE_SUCCESS);
        isOpen = true;

        // 保留回调，页面关闭时再通知
        openCallback = cb;
        // keep(true) leaves the JS callback open so onActivityResult can send the close result
        // later.
        cb.keep(true).success(CODE_SUCCESS, "onSuccess");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // 关闭 webview
        if (requestCode == CODE_SUCCESS) {
            if (null != openCallback) {
                // 提供回调结果
                String result = "";
                if (intent != null) {
                    String ret = intent.getStringExtra(Intent.EXTRA_RETURN_RESULT);
                    if (!StrUtils.isEmpty(ret)) {
                        result = ret;
                    }
                }

                // keep(false) makes this the final message on the callback.
                openCallback.keep(false).success(CODE_CLOSE, result);
            }
            isOpen = false;
            openCallback = null;
        }
    }

    /**
     * 转换 url: 非 http 地址转换为本地文件地址，保留 ".html" 之后的查询部分
     * @param url 页面地址
     * @return 转换后的地址，本地文件不存在时返回 null
     */
    private String transformUrl(String url) {
        // Any url starting with "http", including "https", is returned unchanged.
        if (!url.startsWith("http")) {
            String filePath = url;
            String params = "";
            int index = url.indexOf(".html");
            // Splits right after the first ".html": "pages/a.html?id=3" gives filePath
            // "pages/a.html" and params "?id=3". A url without ".html", or one starting with it,
            // is used whole as the path.
            if (index > 0) {
                index += ".html".length();
                filePath = url.substring(0, index);
                params = url.substring(index);
            }
            Timber.d("path: %s, search: %s", filePath, params);

            File file;
            // file 开头的路径
            if (filePath.startsWith("file")) {
                file = new File(FileManager.getAbsolutePath(filePath));
            }
            // 本地路径
            else {
                file = new File(WebUtils.getWwwDir(activity), filePath);
            }
            // Only an existing regular file counts; a directory or a missing path gives null.
            if (file.isFile()) {
                url = Uri.fromFile(file).toString() + params;
            }
            else {
                url = null;
            }
        }

        return url;
    }

}
