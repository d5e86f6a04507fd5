/*
 * Downloads a zipped web bundle from a URL given by the JavaScript side, resuming a partial
 * download when it can, then unzips it into the web directory and adds meta tags from an asset
 * file to index.html. onExecute starts the download on Cordova's thread pool, and the download
 * task passes the finished temp file to Runner on the same pool, which unzips it, clears the saved
 * state and calls injectMeta. The URL, target directory and ETag are kept in shared preferences,
 * so a network callback registered in initialize can restart an unfinished download whenever a
 * network becomes available. The isDownloading flag and curCallback are shared across these
 * threads, and progress (status 1), completion (status 2) and errors all go to whichever callback
 * was attached last.
 */
package com.zalrevio.plugin;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.text.TextUtils;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PrefsHelper;
import com.zalrevio.core.utils.StrUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import okhttp3.Response;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HotUpdatePlugin extends BaseCordovaPlugin {

    /**
     * Preference keys. A non-empty WWW_URL means a download was started and its Runner has not yet
     * cleared it, which is what resumeDownload checks.
     */
    private static final String WWW_URL = "WWW_URL";
    private static final String WWW_DIR = "WWW_DIR";
    private static final String E_TAG = "E_TAG";

    /**
     * Read and written from pool threads and the network callback, hence volatile. It is set
     * before the task is submitted and cleared on each failure path and at the end of Runner.
     */
    private volatile boolean isDownloading = false;
    /**
     * Replaced when the same URL is requested again during a download, so only the newest caller
     * receives progress and results.
     */
    private CallbackWrapper curCallback;
    /**
     * Kept so onDestroy can unregister it. It stays null below Lollipop, where nothing is
     * registered.
     */
    private ConnectivityManager.NetworkCallback networkCallback;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        initRegisterNetwork();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (networkCallback != null) {
            ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).unregisterNetworkCallback(networkCallback);
        }
    }

    @Override
    protected synchronized boolean onExecute(String action, JSONArray args, CallbackWrapper callbackContext) throws JSONException {

        if ("downloadWebContent".equalsIgnoreCase(action)) {
            String url = args.getString(0);
            if (TextUtils.isEmpty(url) || !url.startsWith("http")) {
                callbackContext.defError("不合法的url地址");
                return true;
            }
            //下载中
            if (isDownloading) {
                // A repeat request for the URL already downloading only re-attaches the callback.
                // A different URL is refused rather than queued.
                if (url.equals(getSharePrefs(WWW_URL))) {
                    this.curCallback = callbackContext;
                } else {
                    callbackContext.defError("当前有下载任务正在进行");
                }
            } else {
                this.curCallback = callbackContext;
                downloadWebContent(url, getWebDir(activity));
            }
            return true;
        }

        return false;
    }

    private void downloadWebContent(final String url, final String webDir) {
        // The preferences are written before the task runs, so a later network callback can resume
        // this URL even if the first attempt fails.
        isDownloading = true;
        setSharePrefs(WWW_URL, url);
        setSharePrefs(WWW_DIR, webDir);
        cordova.getThreadPool().submit(() -> {
            InputStream is = null;
            RandomAccessFile accessFile = null;
            long downloadLength = 0;
            String fileName = url.substring(url.lastIndexOf("/"));
            String cacheDir = FileManager.getTempDir(activity).getPath();
            //缓存文件 不需要求缓存文件的名字  需要一直重复使用这个文件名
            File tempFile = new File(cacheDir + fileName);
            try {
                // Resuming needs both a leftover temp file and a saved ETag. If the HEAD ETag
                // differs, downloadLength stays 0 and the whole file is fetched again.
                if (tempFile.exists() && !TextUtils.isEmpty(getSharePrefs(E_TAG))) {
                    //判断 前后Etag是否一致 如果是死链，前后的Etag也应该是一致的
                    Response head = OkGo.head(url).execute();
                    // 前后Etag一致
                    if (getSharePrefs(E_TAG).equals(head.headers().get("ETag"))) {
                        // 从已下载的长度处续传
                        downloadLength = tempFile.length();
                    }
                }
                // With nothing to resume this sends "bytes=0-", asking for the whole file.
                Response response = OkGo.get(url).headers("RANGE", "bytes=" + downloadLength + "-").execute();
                if (response == null) {
                    isDownloading = false;
                    callbackError(-1, "response is empty");
                    return;
                }
                //缓存response的ETag
                setSharePrefs(E_TAG, response.headers().get("ETag"));
                if (response.isSuccessful() && response.body() != null) {
                    // For a 206 reply this is only the remaining bytes, e.g. a 10 MB file with 4
                    // MB on disk gives 6 MB, which is why totalSize + downloadLength is passed as
                    // the total below.
                    long totalSize = response.body().contentLength();
                    is = response.body().byteStream();
                    accessFile = new RandomAccessFile(tempFile, "rw");
                    // 服务器未按Range续传时（非206）从头写入；截掉旧文件多出的字节
                    if (response.code() != HttpURLConnection.HTTP_PARTIAL) {
                        downloadLength = 0;
                    }
                    // Truncating to the write position drops stale bytes from an older, longer
                    // temp file when writing restarts at 0.
                    accessFile.setLength(downloadLength);
                    accessFile.seek(downloadLength);
                    byte[] bytes = new byte[1024 * 8];
                    Progress progress = new Progress();
                    // Progress starts at the bytes already on disk, so the percentage covers the
                    // whole file and not just this request.
                    progress.currentSize = downloadLength;
                    int len;
                    while ((len = is.read(bytes)) != -1) {
                        //已下载字节
                        accessFile.write(bytes, 0, len);
                        Progress.changeProgress(progress, len, totalSize + downloadLength, changed -> {
                            //下载进度
                            String percent = String.format(Locale.getDefault(), "%.2f", changed.currentSize * 1.0F / changed.totalSize);
                            if (curCallback != null) {
                                curCallback.keep(true).success(1, percent);
                            }
                        });
                    }
                    response.body().close();
                    //下载完成，解压
                    this.cordova.getThreadPool().submit(new Runner(tempFile, webDir));
                } else {
                    isDownloading = false;
                    callbackError(response.code(), response.message());
                }
            } catch (IOException e) {
                e.printStackTrace();
                callbackError(-1, e.getMessage());
                isDownloading = false;
            } finally {
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(accessFile);
            }
        });
    }

    private class Runner implements Runnable {
        private final File file;
        private final String wwwDir;

        Runner(File file, String webDir) {
            this.file = file;
            this.wwwDir = webDir;
        }

        @Override
        public void run() {
            boolean unZip = FileManager.unZip(file, new File(wwwDir));
            // State is cleared and the temp file deleted whether or not unzipping succeeded, so a
            // failed archive is not resumed and the next request starts from zero.
            setSharePrefs(WWW_URL, "");
            setSharePrefs(WWW_DIR, "");
            setSharePrefs(E_TAG, "");
            file.delete();
            if (unZip) {
                // A missing variables.json is not an error. The bundle is reported complete with
                // status 2 either way.
                injectMeta(activity, new OnInjectMetaCallback() {
                    @Override
                    public void onMetaFileNotFound() {
                        if (curCallback != null) curCallback.success(2, "热更新完成");
                    }

                    @Override
                    public void onSuccess() {
                        if (curCallback != null) curCallback.success(2, "热更新完成");
                    }

                    @Override
                    public void onError(String error) {
                        callbackError(-1, error);
                    }
                });
            } else {
                callbackError(-1, file.getPath() + " 文件解压失败");
            }
            // Cleared only after meta injection, so a request arriving meanwhile is still treated
            // as in progress.
            isDownloading = false;
        }
    }

    /**
     * Each identifier gets its own subdirectory under the www dir. With no identifier the bundle
     * goes into the www dir itself.
     */
    public static String getWebDir(Activity activity) {
        String companyId = PrefsHelper.getPrefs(AppPrefs.class).getIdentifier();
        return TextUtils.isEmpty(companyId) ? FileManager.getWwwDir(activity) : new File(FileManager.getWwwDir(activity), companyId).getAbsolutePath();
    }

    /**
     * Reads variables.json from assets, keeps its non-empty values, and rewrites index.html in the
     * web dir with a meta name/content tag for each one. If the asset cannot be opened, only
     * onMetaFileNotFound is called and nothing is written.
     */
    public static void injectMeta(Activity activity, OnInjectMetaCallback listener) {
        //从 assets 中取出FE的配置 注入meta
        InputStream in = null;
        try {
            in = activity.getAssets().open("variables.json");
        } catch (IOException ignored) {
            if (listener != null) listener.onMetaFileNotFound();
            return;
        }
        InputStreamReader isr = null;
        BufferedReader reader = null;
        OutputStreamWriter outputStreamWriter = null;
        BufferedWriter bufferedWriter = null;
        try {
            isr = new InputStreamReader(in, StandardCharsets.UTF_8);
            reader = new BufferedReader(isr);
            String line;
            StringBuilder json = new StringBuilder();
            while ((line = reader.readLine()) != null) {
                json.append(line);
            }
            JSONObject jsonObject = new JSONObject(json.toString());
            //获取env配置
            Map<String, String> variables = new HashMap<>();
            Iterator<String> keys = jsonObject.keys();
            while (keys.hasNext()) {
                String name = keys.next();
                String content = jsonObject.optString(name);
                // optString turns a JSON null into the text "null", so that case is filtered along
                // with empty values. Nested objects or arrays are kept as their JSON text.
                if (!TextUtils.isEmpty(content) && !"null".equals(content)) {
                    variables.put(name, content);
                }
            }
            //获取html文件路径
            File file = new File(getWebDir(activity), "index.html");
            //解析html，获取head结点
            Document document = Jsoup.parse(file, "UTF-8");
            Element head = document.head();
            for (Map.Entry<String, String> entry : variables.entrySet()) {
                boolean contains = false;
                String name = entry.getKey();
                String content = entry.getValue();
                Elements meta = head.select("meta");
                for (Element element : meta) {
                    // Only an exact name and content pair counts as present. An existing meta
                    // env=dev does not stop env=prod being appended, which leaves two tags named
                    // env.
                    if (name.equals(element.attr("name"))
                            && content.equals(element.attr("content"))) {
                        contains = true;
                        break;
                    }
                }
                if (!contains) {
                    head.appendElement("meta").attr("name", name).attr("content", content);
                }
            }
            // Overwrites index.html with the whole serialized document, not only the changed head.
            outputStreamWriter = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8);
            bufferedWriter = new BufferedWriter(outputStreamWriter);
            bufferedWriter.write(document.toString());
            bufferedWriter.flush();
            if (listener != null) listener.onSuccess();
        } catch (Exception e) {
            e.printStackTrace();
            if (listener != null) {
                listener.onError(StrUtils.transformThrowable(e));
            }
        } finally {
            //关流
            IOUtils.closeQuietly(bufferedWriter);
            IOUtils.closeQuietly(outputStreamWriter);
            IOUtils.closeQuietly(reader);
            IOUtils.closeQuietly(isr);
            IOUtils.closeQuietly(in);
        }
    }

    public interface OnInjectMetaCallback {
        void onMetaFileNotFound();

        void onError(String error);

        void onSuccess();
    }

    /**
     * Errors are dropped when no callback is attached.
     */
    private void callbackError(int status, String message) {
        if (curCallback != null) {
            curCallback.keep(true).error(status, message);
        }
    }

    private void initRegisterNetwork() {
        // Below API 21 no callback is registered, so interrupted downloads are only retried by a
        // new JS request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return;
        }
        ConnectivityManager connectivityManager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkRequest networkRequest = new NetworkRequest.Builder().build();
        connectivityManager.registerNetworkCallback(networkRequest, networkCallback = new ConnectivityManager.NetworkCallback() {

            @Override
            public void onAvailable(Network network) {
                super.onAvailable(network);
                // Runs on a ConnectivityManager thread and can fire once for each network that
                // becomes available. The checks in resumeDownload keep this from starting a second
                // download.
                resumeDownload();
            }
        });
    }

    /**
     * Uses the saved target directory rather than recomputing getWebDir, so a resumed download
     * unpacks where the original request pointed.
     */
    private synchronized void resumeDownload() {
        String cacheUrl = getSharePrefs(WWW_URL);
        if (!TextUtils.isEmpty(cacheUrl) && !isDownloading) {
            String cacheDir = getSharePrefs(WWW_DIR);
            downloadWebContent(cacheUrl, cacheDir);
        }
    }

    public String getSharePrefs(String key) {
        // All keys share one preference file named after this class. A missing key reads as an
        // empty string, which callers treat as no saved state.
        return PrefsHelper.getSharePrefs(HotUpdatePlugin.class.getSimpleName()).getString(key, "");
    }

    public void setSharePrefs(String key, String value) {
        PrefsHelper.getSharePrefs(HotUpdatePlugin.class.getSimpleName()).edit().putString(key, value).apply();
    }
}
