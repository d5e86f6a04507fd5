/*
 * Base for Cordova plugins that gates actions behind a privacy-consent check, wraps each call in a
 * CallbackWrapper, and offers shared helpers. initialize caches the activity and, while consent is
 * missing, loads a static block list once; execute consults that list before storing the action,
 * params and wrapper and delegating to onExecute. Permission requests go through one lazily built
 * PermissionRequester, which receives the results that onRequestPermissionResult forwards. A
 * reference-counted loading dialog is driven by LoadObserver, and the last action and params are
 * saved and restored around activity recreation.
 */
package com.zalrevio.core.base;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import com.zalrevio.core.bean.PrivacyPluginBean;
import com.zalrevio.core.utils.AppPrefs;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.core.utils.PrefsHelper;
import com.qmuiteam.qmui.widget.dialog.QMUITipDialog;

import io.reactivex.Observer;
import io.reactivex.disposables.Disposable;

import java.util.concurrent.atomic.AtomicInteger;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * @Description Cordova插件基类
 */
public abstract class BaseCordovaPlugin extends CordovaPlugin {
    //公共属性
    public Activity activity;
    /**
     * These fields describe only the most recent execute call; each new call overwrites them, and
     * onRestoreStateForActivityResult rebuilds them.
     */
    public String actionStr;
    public JSONArray params;
    public CallbackWrapper callback;

    //加载中-计数资源
    private final AtomicInteger loadDialogNum = new AtomicInteger();
    private QMUITipDialog loadDialog;
    //权限请求器
    private PermissionRequester permissionRequester;
    private AppPrefs appPrefs;
    /**
     * Shared by every plugin instance, so the block list is read once unless setPrivacyPluginBean
     * replaces it.
     */
    private static PrivacyPluginBean privacyPluginBean;


    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        this.activity = cordova.getActivity();
        appPrefs = PrefsHelper.getPrefs(AppPrefs.class);
        // Loading is skipped once consent is recorded or another instance has already loaded the
        // list.
        if (!appPrefs.isAgreePrivacy() && null == privacyPluginBean) {
            setPrivacyPluginBean(FileManager.fromFilename(activity, "privacy_plugin.json", PrivacyPluginBean.class));
        }
    }

    @Override
    public boolean execute(String action, JSONArray params, CallbackContext callbackContext) throws JSONException {
        // A blocked action returns false without touching the callback, so Cordova reports it as
        // an invalid action and the fields keep their previous values.
        if (!appPrefs.isAgreePrivacy() && parsePrivacyPlugin(action)) {
            return false;
        }
        this.actionStr = action;
        this.params = params;
        this.callback = new CallbackWrapper(this, action, params, callbackContext);
        return onExecute(actionStr, this.params, callback);
    }

    /**
     * Finds the first entry whose service name equals this plugin's service name and whose action
     * list is null, empty or contains the action; an empty list blocks every action of the
     * service. Example: an entry for this service with actions ["open"] blocks "open" but lets
     * "close" through. A match also logs a console.error in the page with the entry's tip
     * appended.
     */
    private boolean parsePrivacyPlugin(String action) {
        boolean hasFind = false;
        String tip = "";
        String serviceName = getServiceName();
        if (privacyPluginBean != null && privacyPluginBean.getPlugin() != null) {
            for (PrivacyPluginBean.PluginDTO pluginDTO : privacyPluginBean.getPlugin()) {
                String name = pluginDTO.getServiceName();
                if (!TextUtils.isEmpty(name) && name.equals(serviceName)) {
                    if (pluginDTO.getAction() == null || pluginDTO.getAction().isEmpty() || pluginDTO.getAction().contains(action)) {
                        tip = pluginDTO.getTip();
                        hasFind = true;
                        break;
                    }
                }
            }
        }
        if (hasFind) {
            final String consoleErrTip = "console.error(\"" + action + "为隐私敏感插件方法，请先在同意隐私政策后，调用MicCore.setAgreePrivacy(true)方可正常使用。" + tip + "\")";

            // evaluateJavascript is run on the UI thread because the WebView must be used from
            // that thread.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    webView.getEngine().evaluateJavascript(consoleErrTip, null);
                }
            });
        }
        return hasFind;
    }


    public synchronized void setPrivacyPluginBean(PrivacyPluginBean pluginBean) {
        BaseCordovaPlugin.privacyPluginBean = pluginBean;
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        if (permissionRequester != null) {
            permissionRequester.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * The default handles no action; subclasses override it and receive the wrapper already built
     * for this call.
     */
    protected boolean onExecute(String action, JSONArray params, CallbackWrapper callback) throws JSONException {
        return false;
    }


    /**
     * One requester is created on first use and reused, so onRequestPermissionResult can forward
     * results to it.
     */
    public void requestPermission(PermissionRequester.Callback callback, String... permission) {
        if (permissionRequester == null) {
            permissionRequester = new PermissionRequester(this);
        }
        permissionRequester.execute(callback, permission);
    }

    /**
     * Refusals are reported to the page before the optional callback runs: denied names go out
     * with code 1100 and cancelled names with 1101, with errMsg holding a JSON array string such
     * as ["android.permission.CAMERA"].
     */
    public void requestPermission(CallbackWrapper cbc, PermissionRequester.Callback requestCallback, String... permission) {
        requestPermission(new PermissionRequester.Callback() {
            @Override
            public void granted() {
                if (requestCallback != null) {
                    requestCallback.granted();
                }
            }

            @Override
            public void denied(String[] deniedPermissions) {
                if (cbc != null) {
                    JSONArray array = new JSONArray();
                    for (String p : deniedPermissions) {
                        array.put(p);
                    }
                    cbc.error(CallbackWrapper.PERMISSION_DENIED_CODE, array.toString());
                }
                if (requestCallback != null) {
                    requestCallback.denied(deniedPermissions);
                }
            }

            @Override
            public void cancel(String[] cancelledPermissions) {
                if (cbc != null) {
                    JSONArray array = new JSONArray();
                    for (String p : cancelledPermissions) {
                        array.put(p);
                    }
                    cbc.error(CallbackWrapper.PERMISSION_CANCEL_CODE, array.toString());
                }
                if (requestCallback != null) {
                    requestCallback.cancel(cancelledPermissions);
                }
            }
        }, permission);
    }


    /*公共方法*/
    //rx请求基类
    public abstract class LoadObserver<T> extends MainObserver<T> {
        private String message;

        public LoadObserver() {
        }

        public LoadObserver(String message) {
            this.message = message;
        }

        /**
         * Runs on the UI thread because MainObserver posts it there; a null message shows the
         * default loading text.
         */
        @Override
        public void onStart(Disposable d) {
            showLoadDialog(message);
        }

        @Override
        public void onError(Throwable e) {
            hideLoadDialog();
            // Passes on only the throwable's message, which can be null.
            onError(e.getMessage());
        }

        @Override
        public void onComplete() {
            hideLoadDialog();
        }

        public abstract void onError(String errMsg);

    }

    /**
     * Moves onStart onto the UI thread, so subclasses can show dialogs or touch views when a
     * subscription begins.
     */
    public abstract class MainObserver<T> implements Observer<T> {
        @Override
        public void onSubscribe(final Disposable d) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onStart(d);
                }
            });
        }

        public abstract void onStart(Disposable d);

    }

    public void showLoadDialog() {
        showLoadDialog(null);
    }

    public void showLoadDialog(CharSequence message) {
        // The count is raised even when the activity is gone, so the paired hideLoadDialog call
        // still balances it.
        loadDialogNum.incrementAndGet();
        boolean finish = activity == null || activity.isFinishing();
        // isDestroyed exists only from API 17, so older devices check isFinishing alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            finish = finish || activity.isDestroyed();
        }
        if (finish) {
            return;
        }
        // A non-empty message replaces any existing dialog with a new one carrying that text;
        // otherwise the existing dialog is reused and shown again if it is hidden.
        if (loadDialog == null || !TextUtils.isEmpty(message)) {
            if (loadDialog != null) {
                loadDialog.dismiss();
            }
            loadDialog = new QMUITipDialog.Builder(activity)
                    .setIconType(QMUITipDialog.Builder.ICON_TYPE_LOADING)
                    .setTipWord(TextUtils.isEmpty(message) ? "正在加载" : message)
                    .create();
            loadDialog.show();
        } else if (!loadDialog.isShowing()) {
            loadDialog.show();
        }
    }

    public void hideLoadDialog() {
        loadDialogNum.decrementAndGet();
        boolean finish = activity == null || activity.isFinishing();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            finish = finish || activity.isDestroyed();
        }
        // Example: two overlapping loads raise the count to 2; the first hide leaves 1 and the
        // dialog stays, and the second reaches 0 and dismisses it.
        if (loadDialog != null && !finish && loadDialogNum.get() <= 0) {
            loadDialog.dismiss();
        }
    }

    public void runOnUiThread(Runnable runnable) {
        activity.runOnUiThread(runnable);
    }

    /*状态保留与恢复*/
    //保留
    @Override
    public Bundle onSaveInstanceState() {
        Bundle bundle = new Bundle();
        //保存action
        bundle.putString("action", actionStr);
        //保存execute的执行参数
        synchronized (this) {
            if (params != null) {
                String paramsStr = params.toString();
                // Params are saved only when their JSON text is under 1024 characters; larger
                // params are dropped and not restored.
                if (paramsStr.length() < 1024) {
                    bundle.putString("params", paramsStr);
                }
            }
        }
        //自定义
        Bundle outState = new Bundle();
        // Subclasses write their own state into a nested bundle stored under outState.
        onSaveInstanceState(outState);
        bundle.putBundle("outState", outState);
        return bundle;
    }

    protected void onSaveInstanceState(Bundle outState) {

    }

    //恢复
    @Override
    public void onRestoreStateForActivityResult(Bundle state, CallbackContext callbackContext) {
        actionStr = state.getString("action");
        String paramsStr = state.getString("params");
        // If params were not saved or fail to parse, the current params field is kept unchanged.
        if (paramsStr != null) {
            try {
                this.params = new JSONArray(paramsStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // The wrapper is rebuilt around the new CallbackContext, so results of the pending
        // activity reach the restored callback.
        this.callback = new CallbackWrapper(this, actionStr, params, callbackContext);
        onRestoreInstanceState(state.getBundle("outState"));
    }

    protected void onRestoreInstanceState(Bundle outState) {

    }


}
