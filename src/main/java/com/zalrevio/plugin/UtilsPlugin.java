/*
 * Exposes a Cordova plugin whose onExecute maps action strings from JavaScript to handlers for
 * device queries, files and images, crypto, cookies, downloads, notifications, calendar events and
 * system screens, and handlers report back through the CallbackWrapper they receive. Short lookups
 * answer on the calling thread, while WebView and window changes are posted to the UI thread and
 * file, bitmap, crypto and process work is submitted to Cordova's thread pool. Some state lives
 * across calls: lazily built screenshot helpers, a battery receiver, and callbacks held for the
 * share sheet and the install-permission screen, which onResume, onActivityResult and onDestroy
 * later complete or release. A flag in the DetworkProxy preferences decides whether the global
 * OkGo client bypasses proxies; initialize reads it and skipProxy writes it.
 */
package com.zalrevio.plugin;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Point;
import android.graphics.drawable.AdaptiveIconDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.WindowManager;

import com.lzy.okgo.OkGo;
import com.lzy.okgo.callback.AbsCallback;
import com.lzy.okgo.callback.FileCallback;
import com.lzy.okgo.convert.FileConvert;
import com.lzy.okgo.interceptor.HttpLoggingInterceptor;
import com.lzy.okgo.model.Progress;
import com.lzy.okgo.model.Response;
import com.lzy.okgo.request.base.Request;
import com.lzy.okgo.utils.HttpUtils;
import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.core.APPContext;
import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.NotificationController;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.StrUtils;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.core.utils.UIToast;
import com.zalrevio.plugin.utils.AESHelper;
import com.zalrevio.plugin.utils.CalendarReminderUtils;
import com.zalrevio.plugin.utils.CallLogReader;
import com.zalrevio.plugin.utils.DeviceHelper;
import com.zalrevio.plugin.utils.MessageDialogActivity;
import com.zalrevio.plugin.utils.PermissionChecker;
import com.zalrevio.plugin.utils.RSAHelper;
import com.zalrevio.plugin.utils.RealScreenSize;
import com.zalrevio.plugin.utils.ScreenshotMgr;
import com.zalrevio.plugin.utils.ScreenshotVideoHelper;
import com.snail.antifake.jni.EmulatorDetectUtil;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Headers;
import okhttp3.OkHttpClient;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.Manifest.permission.READ_CALENDAR;
import static android.Manifest.permission.READ_CALL_LOG;
import static android.Manifest.permission.READ_CONTACTS;
import static android.Manifest.permission.WRITE_CALENDAR;

/**
 * Plugin entry point; every action arrives through onExecute, and lifecycle callbacks from the
 * base class finish, forward or release the state kept in the fields below.
 */
public class UtilsPlugin extends BaseCordovaPlugin {
    /**
     * Created on the first monitorScreenshot call and reused afterwards; removeMonitorScreenshot
     * and onDestroy unregister it but keep the instance.
     */
    private ScreenshotMgr screenshotMgr;

    /**
     * Only set on devices below Lollipop by getBatteryLevel; it stays registered until the next
     * battery query replaces it or onDestroy unregisters it.
     */
    private BroadcastReceiver batteryReceiver;
    /**
     * Built on the first screenshotForVideo call and reused; onActivityResult forwards every
     * result to it and onDestroy destroys it.
     */
    private ScreenshotVideoHelper screenshotVideoHelper;

    /**
     * Holds the shareFile callback after the chooser opens, so onResume can report code 2
     * "onClose" once the user returns, then drops it.
     */
    private CallbackWrapper shareCallback;

    /**
     * Restores the proxy choice saved by skipProxy before any request is made, so a bypass chosen
     * in an earlier session still applies at start-up.
     */
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // Same preference file and key that skipProxy writes; both must keep these names in step
        // or the saved choice is lost.
        SharedPreferences sharedPreferences = activity.getSharedPreferences("DetworkProxy", Context.MODE_PRIVATE);
        //获取检查代理信息
        boolean isSkip = sharedPreferences.getBoolean("isSkip", false);
        // Only a saved true rebuilds the client; with false or no saved value the OkGo client is
        // left as configured elsewhere.
        if (isSkip) {
            setOkGoProxy(isSkip);
        }
    }

    /**
     * Returning to the activity is taken as the share sheet having closed, so a pending share
     * callback is completed here and cleared to avoid reporting twice.
     */
    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        if (shareCallback != null) {
            shareCallback.success(2, "onClose");
            shareCallback = null;
        }
        // Lets PermissionChecker re-check state after the user comes back, for example from a
        // settings screen it opened.
        PermissionChecker.onResume();
    }

    /**
     * Releases the screenshot monitor, battery receiver and video helper before the base class
     * tears down; each is null-checked because they are created only on demand.
     */
    @Override
    public void onDestroy() {
        if (screenshotMgr != null) {
            screenshotMgr.unregister();
        }
        if (batteryReceiver != null) {
            activity.unregisterReceiver(batteryReceiver);
        }
        if (screenshotVideoHelper != null) {
            screenshotVideoHelper.destroy();
        }
        super.onDestroy();
    }

    /**
     * Dispatches by action name and always returns true, so unknown actions are answered through
     * defError rather than through Cordova's invalid-action result.
     */
    @Override
    protected boolean onExecute(String action, JSONArray data, CallbackWrapper callback) throws JSONException {
        // Handlers may reply immediately or later from another thread; onExecute itself never
        // waits for them.
        switch (action) {
            case "openUrlInBrowser":
                openUrlInBrowser(data, callback);
                break;
            case "saveTextToClipboard":
                saveTextToClipboard(data, callback);
                break;
            case "getTextOfClipboard":
                getTextOfClipboard(callback);
                break;
            case "getAppVersion":
                getAppVersion(callback);
                break;
            case "getDeviceScreenResolution":
                getDeviceScreenResolution(callback);
                break;
            case "encryptFile":
                encryptAndDecryptFile(data, callback, true);
                break;
            case "decryptFile":
                encryptAndDecryptFile(data, callback, false);
                break;
            case "encryptStringWithRSA":
                encryptAndDecryptStringWithRSA(data, callback, true);
                break;
            case "decryptStringWithRSA":
                encryptAndDecryptStringWithRSA(data, callback, false);
                break;
            case "digestStringWithHMACSha256":
                digestStringWithHMACSha256(data, callback);
                break;
            case "getAppID":
                getAppID(callback);
                break;
            case "getFileList":
                getFileList(data, callback);
                break;
            case "setKeyboardModel":
                setKeyboardModel(data);
                break;
            case "openPdf":
                openPdf(data, callback);
                break;
            case "monitorScreenshot":
                monitorScreenshot(callback);
                break;
            case "removeMonitorScreenshot":
                removeMonitorScreenshot(callback);
                break;
            case "screenshot":
                screenshot(data, callback);
                break;
            case "screenshotForVideo":
                screenshotForVideo(data, callback);
                break;
            case "openPrefsSettings":
                openPrefsSettings(callback);
                break;
            case "imageWithBase64String":
                imageWithBase64String(data, callback);
                break;
            case "imageToBase64String":
                imageToBase64String(data, callback);
                break;
            case "getStorageSize":
                getStorageSize(callback);
                break;
            case "savePicToAlbum":
            // Pictures and videos share one handler because both only need the file downloaded or
            // located and then passed to the media scanner.
            case "saveVideoToPhotosAlbum":
                saveMediaToAlbum(data, callback);
                break;
            case "downloadApp":
                downloadApp(data, callback);
                break;
            case "hasInstallPermission":
                hasInstallPermission(callback);
                break;
            case "toInstallPermissionSetting":
                toInstallPermissionSetting(callback);
                break;
            case "installApp":
                installApp(data, callback);
                break;
            case "startPing":
                startPing(data, callback);
                break;
            case "setCookiesEnabled":
                setCookiesEnabled(data, callback);
                break;
            case "setCookie":
                setCookie(data, callback);
                break;
            case "getCookie":
                getCookie(data, callback);
                break;
            case "clearCookies":
                clearCookies(callback);
                break;
            case "clearWebViewCache":
                clearWebViewCache(callback);
                break;
            // The action string is matched exactly as "roateImg", so JavaScript callers must use
            // that spelling.
            case "roateImg":
                rotateImage(data, callback);
                break;
            case "appScore":
                appScore(callback);
                break;
            // Permission checks are handled entirely by PermissionChecker, which receives this
            // plugin so it can act on its behalf.
            case "checkPermission":
                PermissionChecker.execute(this, data, callback);
                break;
            case "getBatteryLevel":
                getBatteryLevel(callback);
                break;
            case "sendLocalNotification":
                sendLocalNotification(data, callback);
                break;
            case "removeLocalNotification":
                removeLocalNotification(data, callback);
                break;
            case "toast":
                toast(data, callback);
                break;
            case "goHome":
                goHome(callback);
                break;
            case "isBluetoothEnable":
                isBluetoothEnable(callback);
                break;
            case "getChannel":
                getChannel(callback);
                break;
            case "getDeviceInfo":
                getDeviceInfo(callback);
                break;
            case "getCallLogInfo":
                getCallLogInfo(data, callback);
                break;
            case "setDeviceOrientation":
                setDeviceOrientation(data, callback);
                break;
            case "appStore":
                appStore(data, callback);
                break;
            case "isWifiEnabled":
                isWifiEnabled(callback);
                break;
            case "toWifiSetting":
                toWifiSetting(callback);
                break;
            case "isDarkMode":
                isDarkMode(callback);
                break;
            case "toWhiteListSetting":
                toWhiteListSetting(callback);
                break;
            case "addScheduleEvent":
                addScheduleEvent(data, callback);
                break;
            case "removeScheduleEvent":
                removeScheduleEvent(data, callback);
                break;
            case "hasNetworkProxy":
                hasNetworkProxy(callback);
                break;
            case "skipProxy":
                skipProxy(data, callback);
                break;
            case "shareFile":
                shareFile(data, callback);
                break;
            case "isVirtualMachine":
                isVirtualMachine(callback);
                break;
            case "disableScreenShot":
                disableScreenShot(callback);
                break;
            case "enableScreenShot":
                enableScreenShot(callback);
                break;
            case "showAlert":
                showAlert(callback,data);
                break;
            case "exitApp":
                exitApp(callback);
                break;
            case "getAppIcon":
                getAppIcon(callback);
                break;
            // Any action not listed falls through here and gets an error naming the action.
            default:
                callback.defError("android not support " + action);
        }
        return true;
    }

    /**
     * Builds a dialog from the first argument object: title, message and an "actions" array turned
     * into a string list; the click listener is callback::success, so the callback receives
     * whatever value the dialog passes for the chosen action.
     */
    private void showAlert(CallbackWrapper callback, JSONArray data) {
        JSONObject object = data.optJSONObject(0);
        new MessageDialogActivity.Builder(activity)
                .setTitle(object.optString("title"))
                .setMessage(object.optString("message"))
                .setonConfirmClickListener(GsonInit.toList(object.optJSONArray("actions"), String.class), callback::success)
                .show();
    }

    /**
     * Opens a vendor-specific auto-start or security screen picked from Build.BRAND; unlisted
     * brands get an error and success is reported only after a launch call returns without
     * throwing.
     */
    private void toWhiteListSetting(CallbackWrapper callback) {
        // An empty brand string cannot be matched against any vendor, so the call stops early with
        // an error.
        if (TextUtils.isEmpty(Build.BRAND)) {
            callback.error("获取平台信息失败");
            return;
        }
        try {
            // Brand comparison is done in lower case, so a reported brand in any letter case
            // matches the same branch.
            if (Build.BRAND.toLowerCase().equals("huawei") || Build.BRAND.toLowerCase().equals("honor")) {
                //huawei
                try {
                    showActivity("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity");
                } catch (Exception e) {
                    showActivity("com.huawei.systemmanager", "com.huawei.systemmanager.optimize.bootstart.BootStartActivity");
                }
            } else if (Build.BRAND.toLowerCase().equals("xiaomi")) {
                showActivity("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity");
            } else if (Build.BRAND.toLowerCase().equals("oppo")) {
                // Tries several package names in turn; when one launch throws, the next candidate
                // is tried, and if the last one also throws the outer catch reports its message.
                try {
                    showActivity("com.coloros.phonemanager");
                } catch (Exception e) {
                    try {
                        showActivity("com.oppo.safe");
                    } catch (Exception e1) {
                        try {
                            showActivity("com.coloros.oppoguardelf");
                        } catch (Exception e2) {
                            showActivity("com.coloros.safecenter");
                        }
                    }
                }
            } else if (Build.BRAND.toLowerCase().equals("vivo")) {
                showActivity("com.iqoo.secure");
            } else if (Build.BRAND.toLowerCase().equals("meizu")) {
                showActivity("com.meizu.safe");
            } else if (Build.BRAND.toLowerCase().equals("samsung")) {
                try {
                    showActivity("com.samsung.android.sm_cn");
                } catch (Exception e) {
                    showActivity("com.samsung.android.sm");
                }
            } else if (Build.BRAND.toLowerCase().equals("letv")) {
                showActivity("com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity");
            } else if (Build.BRAND.toLowerCase().equals("smartisan")) {
                showActivity("com.smartisanos.security");
            } else {
                // Returns before the shared success call below so an unsupported brand is reported
                // only as an error.
                callback.error("不支持此机型");
                return;
            }
            // Reached only when the chosen launch, or one of its fallbacks, returned normally.
            callback.success();
        } catch (Exception e) {
            callback.error(e.getMessage());
        }
    }

    /**
     * Starts the package's launcher entry; when the package has no launch intent,
     * getLaunchIntentForPackage returns null and that null is passed on as is.
     */
    private void showActivity(String packageName) {
        Intent intent = activity.getPackageManager().getLaunchIntentForPackage(packageName);
        activity.startActivity(intent);
    }

    /**
     * Starts one explicit activity by package and class name; the new-task flag is added so the
     * launch does not depend on the caller's task.
     */
    private void showActivity(String packageName, String className) {
        Intent intent = new Intent();
        intent.setComponent(new ComponentName(packageName, className));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        activity.startActivity(intent);
    }

    /**
     * Reads night mode from the application's current configuration rather than the system setting
     * screen.
     */
    private void isDarkMode(CallbackWrapper callback) {
        Configuration configuration = APPContext.get().getResources().getConfiguration();
        // Masking keeps only the night bits of uiMode, so other mode bits such as the UI type do
        // not affect the comparison.
        int uiMode = configuration.uiMode & Configuration.UI_MODE_NIGHT_MASK;
        callback.success(uiMode == Configuration.UI_MODE_NIGHT_YES);
    }

    /**
     * Opens the system Wi-Fi settings and reports success as soon as the screen is launched, not
     * when the user changes anything.
     */
    private void toWifiSetting(CallbackWrapper callback) {
        try {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.error(e.toString());
        }
    }

    /**
     * Uses the application context for WifiManager; a missing service counts as Wi-Fi being off
     * instead of throwing.
     */
    private void isWifiEnabled(CallbackWrapper callback) {
        WifiManager wifiManager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean enable = wifiManager != null && wifiManager.isWifiEnabled();
        callback.success(enable);
    }

    /**
     * Opens any URI given as the first argument with ACTION_VIEW, so the scheme chosen by the
     * caller decides which app handles it.
     */
    private void appStore(JSONArray params, CallbackWrapper callback) {
        final String schema = params.optString(0);
        if (StrUtils.isEmpty(schema)) {
            callback.paramsError("schema不能为空");
            return;
        }
        try {
            // If no app can handle the URI, startActivity throws and the catch reports the
            // exception text.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(schema));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    /**
     * Orientation must be requested on the UI thread, so the whole change including the reply runs
     * there.
     */
    private void setDeviceOrientation(final JSONArray params, final CallbackWrapper callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    String type = params.optString(0);
                    // Only the exact string "landscape" selects landscape; any other value, or a
                    // missing argument, falls back to portrait.
                    if ("landscape".equals(type)) {
                        //横屏(普通)
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        //竖屏
                        activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    }
                    callback.success();
                } catch (Exception e) {
                    callback.defError(e.toString());
                }
            }
        });
    }

    /**
     * Reads call history for the given phone numbers, with at most limit entries per lookup as
     * passed to CallLogReader, once call-log and contacts permissions are granted.
     */
    private void getCallLogInfo(final JSONArray params, final CallbackWrapper callback) {
        final JSONArray phoneArray = params.optJSONArray(0);
        // The optional second argument defaults to 5 when absent or not a number.
        final int limit = params.optInt(1, 5);
        if (phoneArray == null) {
            callback.paramsError("phones不能为空");
            return;
        }
        // The query runs only from granted(), and then on the thread pool so the content-provider
        // reads stay off the UI thread.
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                cordova.getThreadPool().submit(new Runnable() {
                    @Override
                    public void run() {
                        List<String> phones = GsonInit.toList(phoneArray, String.class);
                        // Numbers are converted from the JSON array to a String array because
                        // CallLogReader takes an array.
                        Map<String, List<CallLogReader.CallLogInfo>> map = CallLogReader.execute(activity, phones.toArray(new String[0]), limit);
                        // An empty map, meaning no records matched any number, is reported as an
                        // error rather than as an empty success.
                        if (map.isEmpty()) {
                            callback.defError("无通话记录");
                        } else {
                            callback.success(GsonInit.toJson(map));
                        }
                    }
                });
            }
        }, READ_CALL_LOG, READ_CONTACTS);
    }

    /**
     * Collects memory, storage, CPU, root, package, device and channel details into one JSON
     * object; all puts share one try block.
     */
    private void getDeviceInfo(CallbackWrapper callback) {
        JSONObject param = new JSONObject();
        // If any step throws, the fields put before it stay in the object and it is still returned
        // through success; for example a failed app-name lookup leaves every earlier field but no
        // appName.
        try {
            Pair<Long, Long> memoryPair = DeviceHelper.getMemoryPair(activity);
            param.put("availableMemorySize", memoryPair.first);
            param.put("memorySize", memoryPair.second);
            Pair<Long, Long> storagePair = DeviceHelper.getStoragePair();
            param.put("availableStorageSize", storagePair.first);
            param.put("totalStorageSize", storagePair.second);
            param.put("cpuType", DeviceHelper.getCpuType());
            param.put("isRoot", DeviceHelper.isRoot());
            param.put("applicationId", activity.getPackageName());
            param.put("manufacturer", Build.MANUFACTURER);
            param.put("brand", Build.BRAND);
            param.put("model", Build.MODEL);
            param.put("channel", SystemHelper.getChannel(activity));
            PackageManager packageManager = activity.getPackageManager();
            // Looks up this app's own package info only to reach its label resource id.
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            // When the label was not given as a resource, labelRes is 0 and getString throws,
            // which leaves appName out as described above.
            int labelRes = packageInfo.applicationInfo.labelRes;
            String appName = activity.getResources().getString(labelRes);
            param.put("appName", appName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Success is sent even after a caught exception, so callers must treat every field as
        // optional.
        callback.success(param);
    }

    private void getChannel(CallbackWrapper callback) {
        callback.success(SystemHelper.getChannel(activity));
    }

    /**
     * Reports whether the default Bluetooth adapter is switched on.
     */
    private void isBluetoothEnable(CallbackWrapper callback) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        callback.success(adapter.isEnabled());
    }


    /**
     * Sends the user to the home screen with the standard main/home intent; the app keeps running
     * in the background.
     */
    private void goHome(CallbackWrapper callback) {
        try {
            Intent home = new Intent();
            home.setAction(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            activity.startActivity(home);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    /**
     * Validates text before posting, because the toast itself must be shown from the UI thread.
     */
    private void toast(JSONArray params, final CallbackWrapper callback) {
        final String text = params.optString(0);
        if (StrUtils.isEmpty(text)) {
            callback.paramsError("text不能为空");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                UIToast.show(activity, text);
                callback.success();
            }
        });
    }

    /**
     * The first argument is the notification id; optInt returns 0 when it is missing.
     */
    private void removeLocalNotification(JSONArray params, final CallbackWrapper callback) {
        int id = params.optInt(0);
        // The value -1 selects the NotificationController overload that takes no id; any other
        // value cancels that single id.
        if (id == -1) {
            NotificationController.cancel(activity);
        } else {
            NotificationController.cancel(activity, id);
        }

        callback.success();
    }

    /**
     * Posts a local notification built from the first argument's id, title and body, with id
     * defaulting to 0 and text to empty strings.
     */
    private void sendLocalNotification(JSONArray params, CallbackWrapper callback) {
        JSONObject object = params.optJSONObject(0);
        if (object == null) {
            callback.paramsError("推送信息不能为空");
            return;
        }
        // Reusing an id passes the same id to NotificationController again, so the caller controls
        // whether notifications stack or replace one another.
        int id = object.optInt("id", 0);
        String title = object.optString("title", "");
        String body = object.optString("body", "");
        try {
            // Builds an intent URI whose host is this app's package name; the formatted string is
            // handed to NotificationController as the notification's target.
            String schema = String.format(Locale.getDefault(),
                    "mic_scheme://%s/notify#Intent;launchFlags=0x24000000;end", activity.getPackageName());
            NotificationController.send(activity, schema, id, title, title, body);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    /**
     * Lollipop and later read the capacity property directly and reply once; older versions listen
     * for battery broadcasts instead.
     */
    private void getBatteryLevel(final CallbackWrapper callback) {
        // BATTERY_PROPERTY_CAPACITY gives the remaining charge as a percentage on the versions
        // that support BatteryManager.getIntProperty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BatteryManager manager = (BatteryManager) activity.getSystemService(Context.BATTERY_SERVICE);
            int property = manager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY);
            callback.success(property);
        } else {
            // A receiver from an earlier call is removed first so only one listener and one
            // callback are active at a time.
            if (batteryReceiver != null) {
                activity.unregisterReceiver(batteryReceiver);
            }
            // Each battery broadcast calls success again with the raw EXTRA_LEVEL value,
            // defaulting to 0 when the extra is absent.
            batteryReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                    callback.success(level);
                }
            };
            // ACTION_BATTERY_CHANGED is a sticky broadcast, so the receiver gets the last known
            // state right after registering and again on each change.
            IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
            activity.registerReceiver(batteryReceiver, filter);
        }
    }

    private void appScore(CallbackWrapper callback) {
        try {
            Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            e.printStackTrace();
            callback.defError(e.toString());
        }
    }

    /**
     * Rotates an image file on the thread pool and writes the result as PNG to the target path,
     * which may equal the source.
     */
    private void rotateImage(final JSONArray params, final CallbackWrapper callback) {
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                String sourcePath = params.optString(0);
                String rotatePath = params.optString(1);
                // Degrees default to 90 when the third argument is missing; positive values rotate
                // clockwise as Matrix.postRotate defines.
                int degree = params.optInt(2, 90);
                if (StrUtils.isEmpty(sourcePath) || StrUtils.isEmpty(rotatePath)) {
                    callback.paramsError("sourcePath或rotatePath不能为空");
                    return;
                }
                File source = new File(FileManager.getAbsolutePath(sourcePath));
                File rotate = new File(FileManager.getAbsolutePath(rotatePath));
                if (!(source.exists() && source.isFile())) {
                    callback.paramsError("图片不存在");
                    return;
                }
                Bitmap originBitmap = null;
                Bitmap rotateBitmap = null;
                try {
                    originBitmap = BitmapFactory.decodeFile(source.getAbsolutePath());
                    Matrix matrix = new Matrix();
                    matrix.postRotate(degree);
                    rotateBitmap = Bitmap.createBitmap(originBitmap, 0, 0, originBitmap.getWidth(), originBitmap.getHeight(), matrix, true);

                    // When source and target are the same file, the source is deleted after
                    // decoding, which is safe because the rotated bitmap is already in memory;
                    // otherwise the target's folder is created.
                    if (source.getAbsolutePath().equals(rotate.getAbsolutePath())) {
                        IOUtils.delFileOrFolder(source);
                    } else {
                        IOUtils.createFolder(rotate.getParent());
                    }
                    // Output is always PNG at quality 100 whatever the target file's extension is.
                    try (FileOutputStream out = new FileOutputStream(rotate)) {
                        rotateBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    }

                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                } finally {
                    if (originBitmap != null) {
                        originBitmap.recycle();
                    }
                    if (rotateBitmap != null) {
                        rotateBitmap.recycle();
                    }
                }
            }
        });
    }

    /**
     * Clears the WebView cache and its back history on the UI thread, which WebView calls require.
     */
    private void clearWebViewCache(CallbackWrapper callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.clearCache();
                webView.clearHistory();
                callback.success();
            }
        });
    }

    /**
     * Clears all WebView cookies, then flushes so the change is written out, not only held in
     * memory.
     */
    private void clearCookies(final CallbackWrapper callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.getCookieManager().clearCookies();
                webView.getCookieManager().flush();
                callback.success();
            }
        });
    }

    /**
     * Reads the cookie string for a URL on the UI thread; an empty or null result is reported as
     * an error.
     */
    private void getCookie(JSONArray params, final CallbackWrapper callback) {
        final String url = params.optString(0);
        if (StrUtils.isEmpty(url)) {
            callback.paramsError("url不能为空");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String cookie = webView.getCookieManager().getCookie(url);
                if (TextUtils.isEmpty(cookie)) {
                    callback.defError("cookie is null");
                } else {
                    callback.success(cookie);
                }
            }
        });
    }

    /**
     * Sets one cookie for the URL; value is the raw cookie string, and flush persists it right
     * away.
     */
    private void setCookie(JSONArray params, final CallbackWrapper callback) {
        final String url = params.optString(0);
        final String value = params.optString(1);
        if (StrUtils.isEmpty(url) || StrUtils.isEmpty(value)) {
            callback.paramsError("url或value不能为空");
            return;
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                webView.getCookieManager().setCookie(url, value);
                webView.getCookieManager().flush();
                callback.success();
            }
        });
    }

    /**
     * Turns cookie acceptance on or off for the WebView; a missing argument enables cookies.
     */
    private void setCookiesEnabled(final JSONArray params, final CallbackWrapper callback) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // optBoolean returns true for an absent value, so only an explicit false disables
                // cookies.
                boolean enabled = params.optBoolean(0, true);
                webView.getCookieManager().setCookiesEnabled(enabled);
                webView.getCookieManager().flush();
                callback.success();
            }
        });
    }

    /**
     * Runs the ping command on the thread pool and reports only the packet-loss percentage from
     * its summary line.
     */
    private void startPing(JSONArray params, final CallbackWrapper callback) {
        // Host falls back to a fixed default when absent and count to 4; an explicit empty string
        // still fails the check below.
        final String host = params.optString(0, "www.baidu.com");
        final int num = params.optInt(1, 4);
        if (StrUtils.isEmpty(host)) {
            callback.paramsError("host不能为空");
            return;
        }
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                BufferedReader bufferedReader = null;
                try {
                    // host is passed as a single argument so it cannot add extra options
                    Process process = Runtime.getRuntime().exec(new String[]{"ping", "-c", String.valueOf(num), host});
                    // Only standard output is read; the loop ends at the summary line or at end of
                    // output.
                    bufferedReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // The first line containing "packet loss" is the summary, and the method
                        // returns right after reporting it.
                        if (line.contains("packet loss")) {
                            int index = line.indexOf("received");
                            int index2 = line.indexOf("%");
                            // Skips "received" plus the following comma and space (10 characters)
                            // and keeps up to and including "%"; for "4 packets transmitted, 4
                            // received, 0% packet loss" the result is "0%".
                            String msg = line.substring(index + 10, index2 + 1);
                            callback.success(msg);
                            return;
                        }
                    }
                    // Reached when the output ends without a summary line, for example when ping
                    // cannot run against the host.
                    callback.defError("ping失败");
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                } finally {
                    IOUtils.closeQuietly(bufferedReader);
                }
            }
        });
    }

    /**
     * Downloads an APK with a cache check first: a HEAD request reads the ETag, a matching cached
     * file is returned at once, otherwise realDownloadApp does the full GET. The first success
     * argument marks the stage: 0 start, 1 progress, 2 finished path, 3 failure.
     */
    private void downloadApp(JSONArray params, final CallbackWrapper callback) {
        final String url = params.optString(0);
        if (TextUtils.isEmpty(url)) {
            callback.keep(false).success(3, "url不能为空");
            return;
        }
        // The HEAD response has no body to save; convertResponse only maps its headers to an
        // existing cached file or null.
        OkGo.<File>head(url)
                .execute(new AbsCallback<File>() {
                    @Override
                    public File convertResponse(okhttp3.Response response) throws Throwable {
                        //获取文件的md5(sha1)值
                        String md5 = response.header("ETag");
                        // Without an ETag no cache name can be formed, so the file is always
                        // downloaded again.
                        if (!TextUtils.isEmpty(md5)) {
                            // Cached APKs are named by the ETag's String.hashCode, which can be
                            // negative, so a name such as "-1234567.apk" is normal;
                            // realDownloadApp uses the same naming so later calls find its files.
                            File file = new File(getApkDir(), md5.hashCode() + ".apk");
                            if (file.exists() && file.isFile()) {
                                return file;
                            }
                        }
                        return null;
                    }

                    // A null body means no cached copy, so the real download starts; a file means
                    // the cached APK is reported with code 2.
                    @Override
                    public void onSuccess(Response<File> response) {
                        File file = response.body();
                        if (file == null) {
                            //没有文件，需要下载
                            realDownloadApp(url, callback);
                            return;
                        }
                        callback.keep(true).success(2, file.getAbsolutePath());
                    }

                    // Failure of the HEAD request itself is reported with code 3 and no download
                    // is attempted.
                    @Override
                    public void onError(Response<File> response) {
                        callback.keep(false).success(3, "code: " + response.code() + ", message: " + response.getException());
                    }
                });
    }

    /**
     * Prefers the external cache directory and falls back to internal cache when external storage
     * is not available.
     */
    private File getApkDir() {
        File dir = activity.getExternalCacheDir();
        if (dir == null) {
            dir = activity.getCacheDir();
        }
        return dir;
    }

    /**
     * Fetches the APK into the cache directory, reporting start (0) and progress (1, current size,
     * total size), then renames it to the ETag-based name so downloadApp can reuse it.
     */
    private void realDownloadApp(String url, final CallbackWrapper callback) {
        OkGo.<File>get(url)
                .execute(new FileCallback(getApkDir().getAbsolutePath(), null) {
                    @Override
                    public void onStart(Request<File, ? extends Request> request) {
                        callback.keep(true).success(0, "onDownloadStart");
                    }

                    @Override
                    public void downloadProgress(Progress progress) {
                        callback.keep(true).success(1, progress.currentSize, progress.totalSize);
                    }

                    @Override
                    public void onSuccess(Response<File> response) {
                        Headers headers = response.headers();
                        File file = response.body();
                        // A missing or non-regular file after a reported success is treated as a
                        // failed download.
                        if (!(file.exists() && file.isFile())) {
                            callback.keep(false).success(3, "文件下载失败");
                        } else {
                            // When the response has an ETag, the file is moved to the cache name
                            // that downloadApp checks on later calls.
                            if (headers != null) {
                                String md5 = headers.get("ETag");
                                if (!TextUtils.isEmpty(md5)) {
                                    // Name is computed exactly as in downloadApp's HEAD check;
                                    // changing one without the other breaks cache hits.
                                    File newFile = new File(getApkDir(), md5.hashCode() + ".apk");
                                    // Removes any existing file at the target name so the rename
                                    // has a free destination.
                                    newFile.delete();
                                    if (file.renameTo(newFile)) {
                                        callback.keep(true).success(2, newFile.getAbsolutePath());
                                        return;
                                    }
                                }
                            }
                            // Used when there is no ETag or the rename failed; the file keeps the
                            // name OkGo gave it, so the next call downloads again.
                            callback.keep(true).success(2, file.getAbsolutePath());
                        }
                    }

                    @Override
                    public void onError(Response<File> response) {
                        callback.keep(false).success(3, "code: " + response.code() + ", message: " + response.getException());
                    }
                });
    }

    /**
     * Before Android O there is no per-app install permission, so true is reported; from O on the
     * package manager is asked.
     */
    private void hasInstallPermission(CallbackWrapper callback) {
        boolean isOpenUnknownApp = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            isOpenUnknownApp = activity.getPackageManager().canRequestPackageInstalls();
        }
        callback.success(isOpenUnknownApp);
    }

    /**
     * Set by toInstallPermissionSetting and completed in onActivityResult for request code 1000,
     * the code that method passes to startActivityForResult.
     */
    private CallbackWrapper installPermissionSettingCallback;

    /**
     * Opens the unknown-sources screen for this package and waits for the result instead of
     * replying now.
     */
    private void toInstallPermissionSetting(CallbackWrapper callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Uri packageURI = Uri.parse("package:" + activity.getPackageName());
            Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
            // Request code 1000 is what onActivityResult checks to recognise this screen's return.
            cordova.startActivityForResult(this, intent, 1000);
            // Stored after launching; onActivityResult reads the permission state again and
            // reports it through this callback.
            installPermissionSettingCallback = callback;
        } else {
            callback.defError("only support android o");
        }
    }

    /**
     * Resolves the path and hands an existing APK file to SystemHelper; success only means the
     * install was started.
     */
    private void installApp(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        File apk = new File(FileManager.getAbsolutePath(path));
        // The file must exist and be a regular file; directories are rejected.
        if (!apk.isFile() || !apk.exists()) {
            callback.paramsError("apk不存在");
        } else {
            SystemHelper.installApk(activity, apk);
            callback.success();
        }
    }

    /**
     * Makes a local or downloaded image or video visible in the gallery by having the media
     * scanner index it; work runs on the thread pool because downloading blocks.
     */
    private void saveMediaToAlbum(JSONArray params, final CallbackWrapper callback) {
        final String path = params.optString(0);
        if (TextUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    File source;
                    // Any path starting with "http", https included, is downloaded synchronously
                    // before scanning.
                    if (path.startsWith("http")) {
                        okhttp3.Response response = OkGo.get(path).execute();
                        try {
                            // Downloads go to a "mysoft" folder under the external storage root,
                            // not to the app's own directories.
                            File file = new File(Environment.getExternalStorageDirectory(), "mysoft");
                            String fileName = HttpUtils.getNetFileName(response, path);
                            // A name with no dot gets ".png" added so the saved file has an image
                            // extension; names that already contain a dot are kept.
                            if (!TextUtils.isEmpty(fileName) && !fileName.contains(".")) {
                                fileName = fileName + ".png";
                            }
                            // FileConvert writes the response body into the chosen folder and name
                            // and returns the resulting File.
                            FileConvert convert = new FileConvert(file.getAbsolutePath(), fileName);
                            source = convert.convertResponse(response);
                        } catch (Throwable throwable) {
                            // convertResponse can throw any Throwable; wrapping it lets the single
                            // catch below report it through defError.
                            throw new Exception(throwable);
                        }
                    } else {
                        source = new File(FileManager.getAbsolutePath(path));
                    }
                    if (!(source.exists() && source.isFile())) {
                        callback.paramsError("文件不存在");
                        return;
                    }
                    // KitKat and later index the file with MediaScannerConnection; older versions
                    // fall back to a media-mounted broadcast.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        MediaScannerConnection.scanFile(activity,
                                new String[]{source.getAbsolutePath()},
                                null,
                                new MediaScannerConnection.OnScanCompletedListener() {
                                    @Override
                                    public void onScanCompleted(String s, Uri uri) {
                                        // After the scanner finishes, a scan-file broadcast is
                                        // sent with the content URI it returned.
                                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
                                    }
                                });
                    } else {
                        // The media-mounted broadcast asks the system to rescan storage on
                        // versions below KitKat.
                        activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(source)));
                    }
                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                }
            }
        });
    }

    /**
     * Reports free and total storage from DeviceHelper; on a JSON error the object may be
     * incomplete but success is still sent.
     */
    private void getStorageSize(CallbackWrapper callback) {
        JSONObject object = new JSONObject();
        try {
            Pair<Long, Long> storagePair = DeviceHelper.getStoragePair();
            object.put("freeSize", storagePair.first);
            object.put("totalSize", storagePair.second);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(object);
    }

    /**
     * Decodes an image file and returns it re-encoded as PNG in Base64; existence is checked
     * before the background work starts.
     */
    private void imageToBase64String(JSONArray params, CallbackWrapper callback) {
        final String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        final File image = new File(FileManager.getAbsolutePath(path));
        if (!(image.exists() && image.isFile())) {
            callback.paramsError("图片不存在");
            return;
        }
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // decodeFile returns null for data it cannot decode, so the compress call
                    // below throws and the catch reports it through defError.
                    bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                    // Always PNG at quality 100, so a JPEG input comes back as PNG bytes and
                    // usually grows.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream);
                    // NO_WRAP gives one line with no newlines, which is suitable for data URIs.
                    String resultBase64 = Base64.encodeToString(byteArrayOutputStream.toByteArray(), Base64.NO_WRAP);
                    callback.success(resultBase64);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                } finally {
                    if (bitmap != null) {
                        bitmap.recycle();
                    }
                }

            }
        });

    }

    /**
     * Decodes Base64 content and writes the raw bytes to the target path; the content is not
     * checked to be an image.
     */
    private void imageWithBase64String(JSONArray params, final CallbackWrapper callback) {
        final String content = params.optString(0);
        final String path = params.optString(1);
        if (StrUtils.isEmpty(content) || StrUtils.isEmpty(path)) {
            callback.paramsError("path或content不能为空");
            return;
        }
        final File destFile = new File(FileManager.getAbsolutePath(path));
        // Parent folders are created before the work is queued so the stream below can open the
        // file.
        IOUtils.createFolder(destFile.getParent());
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                FileOutputStream outputStream = null;
                try {
                    // Only the PNG data-URI prefix is removed; another prefix stays in the string,
                    // and Base64.decode throws on its characters, which the catch reports.
                    String realContent = content.replace("data:image/png;base64,", "");
                    // The decoded bytes are written as they are, so the file format is whatever
                    // the caller encoded.
                    byte[] decode = Base64.decode(realContent, Base64.NO_WRAP);
                    outputStream = new FileOutputStream(destFile);
                    outputStream.write(decode);
                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                } finally {
                    IOUtils.closeQuietly(outputStream);
                }
            }
        });
    }

    /**
     * Opens this app's details page in system settings so the user can change its permissions.
     */
    private void openPrefsSettings(CallbackWrapper callback) {
        try {
            Uri packageURI = Uri.fromParts("package", activity.getPackageName(), null);
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            callback.defError(e.toString());
        }
    }

    /**
     * Draws the current WebView into a bitmap, scales it to the requested size and saves it as
     * JPEG; replies with the path given, not the resolved absolute path.
     */
    private void screenshot(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        if (TextUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        // The optional second argument may hold width, height and ratio; without it the view's own
        // size and quality 80 are used.
        JSONObject imgLocation = params.optJSONObject(1);
        if (imgLocation == null) {
            imgLocation = new JSONObject();
        }
        Bitmap b1 = null;
        Bitmap b2 = null;
        try {
            //获取网页截图
            int width = webView.getView().getWidth();
            int height = webView.getView().getHeight();

            // Missing width or height default to the view's size; for example a 1080x1920 view
            // with width 540 and height 960 saves a half-size image, and uneven values stretch it.
            int imgWidth = imgLocation.optInt("width", width);
            int imgHeight = imgLocation.optInt("height", height);
            // ratio is the JPEG quality from 0 to 100 passed to compress.
            int ratio = imgLocation.optInt("ratio", 80);
            File picFile = new File(FileManager.getAbsolutePath(path));
            IOUtils.createFolder(picFile.getParent());
            // A full-size ARGB_8888 bitmap of the view; a zero width or height makes createBitmap
            // throw, which is reported as an error.
            b1 = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas c1 = new Canvas(b1);
            webView.getView().draw(c1);
            // Filtering is on so scaling down smooths the image.
            b2 = Bitmap.createScaledBitmap(b1, imgWidth, imgHeight, true);
            //保存图片
            try (FileOutputStream out = new FileOutputStream(picFile)) {
                // The stream is closed by try-with-resources even if compress fails.
                b2.compress(Bitmap.CompressFormat.JPEG, ratio, out);
            }
            callback.success(path);
        } catch (Exception e) {
            callback.defError(e.getMessage());
        } finally {
            if (b1 != null) {
                b1.recycle();
            }
            if (b2 != null) {
                b2.recycle();
            }
        }
    }

    /**
     * Parses capture options from the second argument, replaces their path with the resolved
     * absolute one and starts video-frame capture through the shared helper.
     */
    private void screenshotForVideo(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        JSONObject param = params.optJSONObject(1);
        if (param == null) {
            callback.paramsError("imgLocation不能为空");
            return;
        }
        // Gson fills Params from the JSON text, so option names must match that class's field
        // names.
        ScreenshotVideoHelper.Params p = GsonInit.fromJson(param.toString(), ScreenshotVideoHelper.Params.class);
        p.path = FileManager.getAbsolutePath(path);
        // The helper is kept for later calls and for forwarding activity results in
        // onActivityResult.
        if (screenshotVideoHelper == null) {
            screenshotVideoHelper = new ScreenshotVideoHelper(webView.getView(), cordova);
        }
        // Passing this plugin lets the helper start activities whose results come back through
        // this plugin's onActivityResult.
        screenshotVideoHelper.startCapture(this, p, callback);
    }

    /**
     * Stops screenshot notifications but keeps the manager object, so a later monitorScreenshot
     * reuses it.
     */
    private void removeMonitorScreenshot(CallbackWrapper callback) {
        if (screenshotMgr != null) {
            screenshotMgr.unregister();
        }
        callback.success();
    }

    /**
     * Registers a listener that reports each detected screenshot's file path through the same
     * callback, which is kept open for repeated results.
     */
    private void monitorScreenshot(final CallbackWrapper callback) {
        if (screenshotMgr == null) {
            screenshotMgr = new ScreenshotMgr(activity);
        }
        screenshotMgr.register(new ScreenshotMgr.Callback() {
            @Override
            public void onScreenshot(String file) {
                callback.keep(true).success(file);
            }

        });
    }

    /**
     * Opens a local PDF in an app the user picks, sharing it through a content URI from
     * FileManager.
     */
    private void openPdf(JSONArray params, CallbackWrapper callback) {
        String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        File file = new File(FileManager.getAbsolutePath(path));
        if (!file.isFile() || !file.exists()) {
            callback.paramsError("文件不存在");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The content URI together with the read-grant flag lets the chosen viewer read a file
            // it could not access by path.
            intent.setDataAndType(FileManager.getUriForFile(activity, file), "application/pdf");
            // A chooser is always shown, titled with the file name, even when only one app can
            // open PDFs.
            Intent finalIntent = Intent.createChooser(intent, "打开" + file.getName());
            activity.startActivity(finalIntent);
            callback.success();
        } catch (Exception e) {
            callback.defError(e.toString());
        }

    }

    /**
     * Sets how the window reacts to the soft keyboard; it sends no reply, so JavaScript gets no
     * success or error for this action.
     */
    private void setKeyboardModel(final JSONArray params) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int type = params.optInt(0, 2);
                // 1 selects resize, shrinking the layout above the keyboard; any other value,
                // including the default 2, selects pan, shifting the window instead.
                if (type == 1) {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
                } else {
                    activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
                }
            }
        });

    }

    /**
     * Lists a directory's direct children with their details; the directory is checked on the
     * calling thread and listed on the thread pool.
     */
    private void getFileList(JSONArray params, final CallbackWrapper callback) {
        final String path = params.optString(0);
        if (StrUtils.isEmpty(path)) {
            callback.paramsError("path不能为空");
            return;
        }
        final File dir = new File(FileManager.getAbsolutePath(path));
        if (!(dir.exists() && dir.isDirectory())) {
            callback.paramsError("无效的path");
            return;
        }
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONArray array = new JSONArray();
                    // listFiles returns null when the directory cannot be read, which is reported
                    // like an invalid path.
                    File[] files = dir.listFiles();
                    if (files == null) {
                        callback.paramsError("无效的path");
                        return;
                    }
                    for (File file : files) {
                        JSONObject object = new JSONObject();
                        object.put("path", file.getAbsolutePath());
                        object.put("name", file.getName());
                        object.put("isFile", file.isFile());
                        object.put("isHidden", file.isHidden());
                        object.put("isDirectory", file.isDirectory());
                        object.put("lastModified", file.lastModified());
                        // Directories report the total size of all files below them, found
                        // recursively; files report their own length.
                        if (file.isDirectory()) {
                            object.put("length", calculateDirectorySize(file));
                        } else {
                            object.put("length", file.length());
                        }
                        array.put(object);
                    }
                    callback.success(array);
                } catch (JSONException e) {
                    callback.error(StrUtils.transformThrowable(e));
                }
            }

            /**
             * 计算目录大小
             * @param directory 目录
             * @return long
             */
            private long calculateDirectorySize(File directory) {
                // Sums file lengths through every level below; for a folder holding a 100-byte
                // file and a subfolder with 10- and 20-byte files, the result is 130.
                File[] files = directory.listFiles();
                long size = 0;
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.isFile()) {
                            size += file.length();
                        } else if (file.isDirectory()) {
                            size += calculateDirectorySize(file);
                        }
                    }
                }
                return size;
            }
        });
    }

    /**
     * Replies with this app's package name as its id.
     */
    private void getAppID(CallbackWrapper callback) {
        callback.success(activity.getPackageName());
    }

    /**
     * Computes an HMAC-SHA256 of content keyed with secret and replies with it as upper-case hex.
     */
    private void digestStringWithHMACSha256(JSONArray params, final CallbackWrapper callback) {
        final String secret = params.optString(0);
        final String content = params.optString(1);
        if (StrUtils.isEmpty(secret) || StrUtils.isEmpty(content)) {
            callback.paramsError("secret或content不能为空");
            return;
        }
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String hmacAlgorithm = "HmacSHA256";
                    // String.getBytes uses the platform default charset, which is UTF-8 on
                    // Android, so other platforms must encode both strings as UTF-8 to match.
                    SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(), hmacAlgorithm);

                    Mac mac = Mac.getInstance(hmacAlgorithm);
                    mac.init(secretKey);

                    // SHA-256 gives 32 bytes, so the final hex string is always 64 characters
                    // long.
                    byte[] hmacData = mac.doFinal(content.getBytes());

                    StringBuilder result = new StringBuilder();
                    // Each byte is masked to 0–255 first so negative bytes do not give
                    // sign-extended hex; byte -1 becomes "ff".
                    for (byte b : hmacData) {
                        String hex = Integer.toHexString(0xff & b);
                        // Pads single-digit values so every byte takes two characters; 0x0A gives
                        // "a", written as "0a".
                        if (hex.length() == 1) {
                            result.append('0');
                        }
                        result.append(hex);
                    }

                    // Upper case is applied at the end, so "0a" is reported as "0A".
                    String signature = result.toString().toUpperCase();
                    callback.success(signature);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                }
            }
        });
    }

    /**
     * The key comes first and the content second; isEncrypt picks the RSAHelper direction, and the
     * work runs on the thread pool.
     */
    private void encryptAndDecryptStringWithRSA(JSONArray params, final CallbackWrapper callback, final boolean isEncrypt) {
        final String key = params.optString(0);
        final String content = params.optString(1);
        if (StrUtils.isEmpty(key) || StrUtils.isEmpty(content)) {
            callback.paramsError("key或content不能为空");
            return;
        }
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    String result;
                    if (isEncrypt) {
                        result = RSAHelper.encrypt(content, key);
                    } else {
                        result = RSAHelper.decrypt(content, key);
                    }
                    callback.success(result);
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                }
            }
        });
    }

    private static final String key = "YOUR_KEY";

    /**
     * Encrypts or decrypts a whole file with AESHelper; paths are checked and the target folder
     * created on the calling thread before the work is queued.
     */
    private void encryptAndDecryptFile(JSONArray params, final CallbackWrapper callback, final boolean isEncrypt) {
        String srcFile = params.optString(0);
        String destFile = params.optString(1);
        if (StrUtils.isEmpty(srcFile) || StrUtils.isEmpty(destFile)) {
            callback.paramsError("srcFile或destFile不能为空");
            return;
        }
        final File src = new File(FileManager.getAbsolutePath(srcFile));
        if (!src.exists() || !src.isFile()) {
            callback.paramsError("srcFile不存在");
            return;
        }
        final File dest = new File(FileManager.getAbsolutePath(destFile));
        // The target's parent folders must exist before AESHelper writes the output file.
        IOUtils.createFolder(dest.getParent());
        cordova.getThreadPool().submit(new Runnable() {
            @Override
            public void run() {
                try {
                    if (isEncrypt) {
                        AESHelper.encryptFile(src, dest);
                    } else {
                        AESHelper.decryptFile(src, dest);
                    }
                    callback.success();
                } catch (Exception e) {
                    e.printStackTrace();
                    callback.defError(e.toString());
                }
            }
        });
    }

    /**
     * Replies with the device's screen size in pixels as width and height.
     */
    private void getDeviceScreenResolution(CallbackWrapper callback) {
        // init must run before region is read, since region is the static value init fills in.
        RealScreenSize.init(activity);
        Point point = RealScreenSize.region;
        JSONObject object = new JSONObject();
        try {
            object.put("width", point.x);
            object.put("height", point.y);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        callback.success(object);
    }

    /**
     * Replies with the version name from SystemHelper; an empty or missing name is reported as an
     * error.
     */
    private void getAppVersion(CallbackWrapper callback) {
        String versionName = SystemHelper.getVersionName(activity);
        if (TextUtils.isEmpty(versionName)) {
            callback.defError("无版本号");
        } else {
            callback.success(versionName);
        }
    }

    /**
     * Returns the text of the primary clip; an empty clipboard, a non-text item or empty text all
     * end in the same error.
     */
    private void getTextOfClipboard(CallbackWrapper callback) {
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            ClipData data = cm.getPrimaryClip();
            if (data != null && data.getItemCount() > 0) {
                // When a clip holds several items, the last one is read.
                ClipData.Item item = data.getItemAt(data.getItemCount() - 1);
                if (item != null) {
                    CharSequence text = item.getText();
                    if (!TextUtils.isEmpty(text)) {
                        callback.success(text.toString());
                        return;
                    }
                }
            }
        }
        callback.defError("获取剪切板内容失败");
    }

    /**
     * Puts plain text on the clipboard, using the text itself as the clip label.
     */
    private void saveTextToClipboard(JSONArray params, CallbackWrapper callback) {
        String text = params.optString(0, "");
        if (StrUtils.isEmpty(text)) {
            callback.paramsError("text不能为空");
            return;
        }
        ClipboardManager cm = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm != null) {
            // The first argument of newPlainText is the label, so the same string serves as label
            // and content.
            ClipData clipData = ClipData.newPlainText(text, text);
            cm.setPrimaryClip(clipData);
            callback.success();
        } else {
            callback.defError("复制失败");
        }
    }

    /**
     * Opens a URL with ACTION_VIEW in whatever app handles it.
     */
    private void openUrlInBrowser(JSONArray params, CallbackWrapper callback) {
        String url = params.optString(0, "");
        if (StrUtils.isEmpty(url)) {
            callback.paramsError("url不能为空");
            return;
        }
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
            callback.success();
        } catch (Exception e) {
            // Every launch failure, including an unparseable or unsupported URI, gets this one
            // fixed message.
            callback.defError("未安装浏览器");
        }
    }

    /**
     * Adds a calendar event after calendar read and write permissions are granted, doing the
     * provider work on the thread pool.
     */
    private void addScheduleEvent(JSONArray params, CallbackWrapper callback) {
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                cordova.getThreadPool().submit(() -> {
                    try {
                        // title, notes, alarmMinutes, startDate and endDate are all required; a
                        // missing key throws JSONException, which is reported through defError.
                        JSONObject item = params.getJSONObject(0);
                        String title = item.getString("title");
                        String notes = item.getString("notes");
                        int alarmMinutes = item.getInt("alarmMinutes");
                        long startDate = item.getLong("startDate");
                        long endDate = item.getLong("endDate");
                        // CalendarReminderUtils returns null on success and an error message
                        // otherwise.
                        String errorMsg = CalendarReminderUtils.addCalendarEvent(activity, title, notes, startDate, endDate, alarmMinutes);
                        if (errorMsg != null) {
                            callback.defError(errorMsg);
                        } else {
                            callback.success();
                        }
                    } catch (Exception e) {
                        callback.defError(e);
                    }
                });
            }
        }, READ_CALENDAR, WRITE_CALENDAR);
    }

    /**
     * Deletes calendar events by title after calendar permissions are granted, using the same
     * null-means-success reply rule as adding.
     */
    private void removeScheduleEvent(JSONArray params, CallbackWrapper callback) {
        requestPermission(callback, new PermissionRequester.Callback() {
            @Override
            public void granted() {
                cordova.getThreadPool().submit(() -> {
                    try {
                        // Only the title is read, so matching is done purely by title inside
                        // CalendarReminderUtils.
                        String title = params.getJSONObject(0).getString("title");
                        String errorMsg = CalendarReminderUtils.deleteCalendarEvent(activity, title);
                        if (errorMsg != null) {
                            callback.defError(errorMsg);
                        } else {
                            callback.success();
                        }
                    } catch (Exception e) {
                        callback.defError(e);
                    }
                });
            }
        }, READ_CALENDAR, WRITE_CALENDAR);
    }

    /**
     * Completes the install-permission request and passes every result to the video capture
     * helper, which filters for its own requests.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only request code 1000 with a waiting callback is answered; the reply is the permission
        // state read again, not the result code.
        if (requestCode == 1000 && installPermissionSettingCallback != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                boolean isOpenUnknownApp = activity.getPackageManager().canRequestPackageInstalls();
                installPermissionSettingCallback.success(isOpenUnknownApp);
            }
        }
        // Forwarding happens for all request codes, so the helper must ignore codes it did not
        // start.
        if (screenshotVideoHelper != null) {
            screenshotVideoHelper.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Detects a system HTTP proxy from the http.proxyHost and http.proxyPort properties.
     */
    private void hasNetworkProxy(CallbackWrapper callback) {
        try {
            String proxyAddress = System.getProperty("http.proxyHost");
            String proxyPort = System.getProperty("http.proxyPort");
            // A missing port becomes "-1", which counts as no proxy; a non-numeric port makes
            // parseInt throw and is reported as an error.
            proxyPort = proxyPort == null ? "-1" : proxyPort;
            int port = Integer.parseInt(proxyPort);
            boolean isProxy = !TextUtils.isEmpty(proxyAddress) && port != -1;
            callback.success(isProxy);
        } catch (Exception e) {
            callback.error(e.getMessage());
        }
    }

    /**
     * Saves whether OkGo should bypass proxies and rebuilds the client only when the value
     * changes.
     */
    private void skipProxy(JSONArray params, CallbackWrapper callback) {
        boolean isSkip = params.optBoolean(0);
        SharedPreferences sharedPreferences = activity.getSharedPreferences("DetworkProxy", Context.MODE_PRIVATE);
        boolean isSkipOld = sharedPreferences.getBoolean("isSkip", false);
        // An unchanged value leaves the current client in place; a change is saved and applied at
        // once.
        if (isSkipOld != isSkip) {
            //跳过代理
            sharedPreferences.edit().putBoolean("isSkip", isSkip).apply();
            setOkGoProxy(isSkip);
        }
        callback.success();
    }

    /**
     * Builds a new OkHttp client with body-level logging and OkGo's default timeouts and installs
     * it as OkGo's global client.
     */
    private void setOkGoProxy(boolean isSkip) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        final HttpLoggingInterceptor loggingInterceptor = new HttpLoggingInterceptor("OkGo");
        loggingInterceptor.setPrintLevel(HttpLoggingInterceptor.Level.BODY);        //log打印级别，决定了log显示的详细程度
        loggingInterceptor.setColorLevel(Level.INFO);                               //log颜色级别，决定了log在控制台显示的颜色
        builder.addInterceptor(loggingInterceptor);                                 //添加OkGo默认debug日志

        builder.readTimeout(OkGo.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS);     //全局的读取超时时间
        builder.writeTimeout(OkGo.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS);    //全局的写入超时时间
        builder.connectTimeout(OkGo.DEFAULT_MILLISECONDS, TimeUnit.MILLISECONDS);  //全局的连接超时时间

        // With skipping on, both the fixed proxy and the selector return NO_PROXY so no system
        // proxy is used; otherwise the client's default proxy lookup is left alone.
        if (isSkip) {
            builder.proxy(Proxy.NO_PROXY);
            // The selector answers NO_PROXY for every URI; connectFailed does nothing because
            // there is no proxy to report.
            builder.proxySelector(new ProxySelector() {
                @Override
                public List<Proxy> select(URI uri) {
                    return Collections.singletonList(Proxy.NO_PROXY);
                }

                @Override
                public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
                }
            });
        }
        // Replaces the global client, so requests started afterwards use the new settings.
        OkGo.getInstance().setOkHttpClient(builder.build());
    }

    /**
     * Opens the system share sheet for a file through a content URI and keeps the callback so
     * onResume can report the sheet closing.
     */
    private void shareFile(JSONArray params, CallbackWrapper callback) {
        String filePath = params.optString(0);
        if (TextUtils.isEmpty(filePath)) {
            callback.defError("path不能为空");
            return;
        }
        File file = new File(FileManager.getAbsolutePath(filePath));
        if (file.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            // The file is sent as a content URI from FileManager so the receiving app does not
            // need direct file access.
            shareIntent.putExtra(Intent.EXTRA_STREAM, FileManager.getUriForFile(activity, file));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            shareIntent.setType("*/*");
            // setFlags replaces every flag set so far, including the read grant, which is why the
            // grant is added again on the next line.
            shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            activity.startActivity(Intent.createChooser(shareIntent, "分享文件"));
            // Code 1 "onOpen" is sent now; the callback is kept open for the later code 2
            // "onClose" from onResume.
            callback.keep(true).success(1, "onOpen");
            // Saved after replying so the next onResume completes this share.
            shareCallback = callback;
        } else {
            callback.defError("文件不存在");
        }
    }

    /**
     * Emulator detection runs on the thread pool because the check is done through native code and
     * may take time.
     */
    private void isVirtualMachine(CallbackWrapper callback) {
        cordova.getThreadPool().submit(() -> {
            boolean isEmulator = EmulatorDetectUtil.isEmulator(cordova.getContext());
            callback.success(isEmulator);
        });
    }

    /**
     * Sets FLAG_SECURE on the window, which blocks screenshots and screen recording of it; it must
     * run on the UI thread.
     */
    private void disableScreenShot(CallbackWrapper callback) {
        activity.runOnUiThread(() -> {
            try {
                activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
                callback.success();
            } catch (Exception e) {
                e.printStackTrace();
                callback.error(Log.getStackTraceString(e));
            }
        });
    }

    /**
     * Clears FLAG_SECURE so the window can be captured again.
     */
    private void enableScreenShot(CallbackWrapper callback) {
        activity.runOnUiThread(() -> {
            try {
                activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
                callback.success();
            } catch (Exception e) {
                e.printStackTrace();
                callback.error(Log.getStackTraceString(e));
            }
        });
    }

    /**
     * Success is sent first because nothing after System.exit runs.
     */
    private void exitApp(CallbackWrapper callback){
        callback.success();
        // Posts "exit" to all plugins through the plugin manager before the process ends.
        webView.getPluginManager().postMessage("exit", null);
        // Ends the whole process with status 0.
        System.exit(0);
    }

    /**
     * Saves the app's launcher icon as app_icon.png in the www directory and replies with its
     * absolute path.
     */
    private void getAppIcon(CallbackWrapper callback) {
        String filePath = FileManager.getWwwDir(activity) + "/app_icon.png";
        FileOutputStream outputStream = null;
        try {
            PackageManager pm = activity.getPackageManager();
            Drawable appDrawable = pm.getApplicationInfo(activity.getPackageName(), 0).loadIcon(pm);
            Bitmap bitmap = null;
            // A plain bitmap icon is used directly without redrawing.
            if (appDrawable instanceof BitmapDrawable) {
                bitmap = ((BitmapDrawable) appDrawable).getBitmap();
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {                                //适配androidO以上
                callback.error("暂不支持此机型获取应用logo");
                return;
            } else if (appDrawable instanceof AdaptiveIconDrawable) {
                //使用使用AdaptiveIconDrawable
                AdaptiveIconDrawable adaptiveIconDrawable = (AdaptiveIconDrawable) appDrawable;
                // Background is drawn first and foreground on top, matching the two layers of an
                // adaptive icon.
                Drawable[] drawables = new Drawable[2];
                drawables[0] = adaptiveIconDrawable.getBackground();
                drawables[1] = adaptiveIconDrawable.getForeground();
                LayerDrawable layerDrawable = new LayerDrawable(drawables);
                int width = layerDrawable.getIntrinsicWidth();
                int height = layerDrawable.getIntrinsicHeight();
                // The bitmap takes the layers' intrinsic size and the drawable is bounded to the
                // whole canvas before drawing.
                bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                layerDrawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
                layerDrawable.draw(canvas);
            }

            File iconFile = new File(filePath);
            // Any previous icon file is deleted and recreated so no stale bytes remain.
            if (iconFile.exists()) {
                iconFile.delete();
            }
            iconFile.createNewFile();
            outputStream = new FileOutputStream(iconFile);
            // PNG is lossless, so the quality value 80 does not change the output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, outputStream);
            outputStream.flush();
            outputStream.close();
            // The stream is already flushed and closed when the path is sent.
            callback.success(iconFile.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the stream may still be open, so it is closed quietly before the error is
            // sent.
            IOUtils.closeQuietly(outputStream);
            callback.error("logo获取失败:"+e.getMessage());
        }
    }
}
