/*
 * Extends Cordova's WebView chrome client so that file inputs asking for capture open the camera
 * directly. onShowFileChooser hands each call to the HookOnShowFileChooserMethod aspect advice,
 * packing its arguments into an AroundClosure; when the advice proceeds, control returns to
 * showFileChooserBody. That method picks photo or video from the accept types and calls
 * openCamera, which asks for camera permission through Cordova, launches the capture intent with
 * an output file and answers the page's ValueCallback. Other requests fall back to the default
 * chooser.
 */
package com.zalrevio.core.base;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.SystemHelper;
import com.zalrevio.plugin.webviewplus.HookOnShowFileChooserMethod;
import com.qmuiteam.qmui.widget.dialog.QMUIDialog;
import com.qmuiteam.qmui.widget.dialog.QMUIDialogAction;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.json.JSONException;

/**
 * desc   : 需要自己重写拍照方法注意拍照相应结果的回调到uri数组
 */
public class SystemWebChromeClientExt extends SystemWebChromeClient {

    /**
     * Used for both the permission request and the capture activity, and checked when each result
     * comes back.
     */
    private static final int CAMERA_REQUEST_CODE = 891;

    /**
     * Describes the onShowFileChooser method, so the join point built for each call carries its
     * signature; it is set once in the static initializer.
     */
    private static JoinPoint.StaticPart showFileChooserPart;

    static {
        initJoinPoints();
    }

    private static void initJoinPoints() {
        Factory factory = new Factory("SystemWebChromeClientExt.java", SystemWebChromeClientExt.class);
        showFileChooserPart = factory.makeSJP("method-execution",
                factory.makeMethodSig("1", "onShowFileChooser", "com.zalrevio.core.base.SystemWebChromeClientExt",
                        "android.webkit.WebView:android.webkit.ValueCallback:android.webkit.WebChromeClient$FileChooserParams",
                        "webView:filePathsCallback:fileChooserParams", "", "boolean"), 45);
    }

    public SystemWebChromeClientExt(SystemWebViewEngine parentEngine) {
        super(parentEngine);
    }

    // 经由HookOnShowFileChooserMethod切面执行，切面继续时回到showFileChooserBody
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathsCallback, FileChooserParams fileChooserParams) {
        try {
            // The join point records this call's target and arguments for the advice.
            JoinPoint joinPoint = Factory.makeJP(showFileChooserPart, this, this, new Object[]{webView, filePathsCallback, fileChooserParams});
            HookOnShowFileChooserMethod hook = HookOnShowFileChooserMethod.aspectOf();
            // This order must match what SystemWebChromeClientExt$AjcClosure1.run unpacks: this,
            // WebView, callback, params, join point.
            Object[] state = {this, webView, filePathsCallback, fileChooserParams, joinPoint};
            // The advice decides the result; it reaches showFileChooserBody only if it proceeds
            // through the closure.
            return hook.onCordovaShowFileChooser(new SystemWebChromeClientExt$AjcClosure1(state)
                    .linkClosureAndJoinPoint(69648));
        } catch (Throwable throwable) {
            // Any throwable, checked or not, is rethrown as it is, without wrapping.
            throw rethrow(throwable);
        }
    }

    /**
     * Returns true when it takes over the chooser, telling the WebView that the callback will be
     * answered later.
     */
    boolean showFileChooserBody(WebView webView, ValueCallback<Uri[]> filePathsCallback, FileChooserParams fileChooserParams, JoinPoint joinPoint) {
        if (fileChooserParams.isCaptureEnabled()) {
            // 可以直接指定使用相机或者摄像机拍摄
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            boolean isImage = false;
            boolean isVideo = false;
            A:
            for (String type : acceptTypes) {
                if (!TextUtils.isEmpty(type)) {
                    if (type.startsWith("image")) {
                        isImage = true;
                        break A;
                    } else if (type.startsWith("video")) {
                        isVideo = true;
                        break A;
                    }
                }
            }
            if (isImage) {
                openCamera(webView.getContext(), true, filePathsCallback);
                return true;
            } else if (isVideo) {
                openCamera(webView.getContext(), false, filePathsCallback);
                return true;
            }
        }
        // Without capture, or with no image or video type, Cordova's default chooser handles the
        // request.
        return super.onShowFileChooser(webView, filePathsCallback, fileChooserParams);
    }

    private void openCamera(Context context, boolean isImage, ValueCallback<Uri[]> filePathsCallback) {
        try {
            // The CordovaInterface comes from the engine's private cordova field, read by
            // reflection; if that or the request fails, the catch answers the callback with null.
            Field field = parentEngine.getClass().getDeclaredField("cordova");
            field.setAccessible(true);
            CordovaInterface cordovaInterface = (CordovaInterface) field.get(parentEngine);
            // A throwaway CordovaPlugin receives the permission result; only the first grant
            // result is checked, matching the single CAMERA permission requested.
            cordovaInterface.requestPermission(new CordovaPlugin() {
                @Override
                public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
                    if (requestCode == CAMERA_REQUEST_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // A random name in the external cache dir gives each capture its own file,
                        // .jpg for photos and .mp4 for video.
                        File file = new File(context.getExternalCacheDir(), UUID.randomUUID().toString() + (isImage ? ".jpg" : ".mp4"));
                        Uri uri = FileManager.getUriForFile(context, file);
                        Intent intent = isImage ? SystemHelper.generateSystemIntent(context, MediaStore.ACTION_IMAGE_CAPTURE) : SystemHelper.generateSystemIntent(context, MediaStore.ACTION_VIDEO_CAPTURE);
                        // The camera app writes into this content uri, so on success the page
                        // receives the same uri without the returned intent being read.
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                        cordovaInterface.startActivityForResult(new CordovaPlugin() {
                            @Override
                            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                                if (requestCode == CAMERA_REQUEST_CODE) {
                                    if (resultCode == Activity.RESULT_OK) {
                                        filePathsCallback.onReceiveValue(new Uri[]{uri});
                                    } else {
                                        // A cancelled or failed capture answers null, meaning no
                                        // file was chosen.
                                        filePathsCallback.onReceiveValue(null);
                                    }
                                }
                            }
                        }, intent, CAMERA_REQUEST_CODE);
                    } else {
                        // On refusal, a non-cancelable dialog offers cancel or the app's settings
                        // page; both buttons answer null, so the page's request is closed either
                        // way.
                        new QMUIDialog.MessageDialogBuilder(context).setMessage("未获得相机权限，请于设置中开启后才能使用相机功能")
                                .setCancelable(false).setCanceledOnTouchOutside(false)
                                .addAction("取消", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        dialog.dismiss();
                                        filePathsCallback.onReceiveValue(null);
                                    }
                                })
                                .addAction("去设置", new QMUIDialogAction.ActionListener() {
                                    @Override
                                    public void onClick(QMUIDialog dialog, int index) {
                                        Uri mPackageUri = Uri.fromParts("package", context.getPackageName(), null);
                                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, mPackageUri);
                                        context.startActivity(intent);
                                        dialog.dismiss();
                                        filePathsCallback.onReceiveValue(null);
                                    }
                                }).show();
                    }
                }
            }, CAMERA_REQUEST_CODE, Manifest.permission.CAMERA);
        } catch (Exception e) {
            filePathsCallback.onReceiveValue(null);
        }
    }

    /**
     * The unchecked cast to T lets a checked throwable pass without being declared, and the
     * RuntimeException return type lets callers write throw rethrow(...) as a statement that
     * always ends the method.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}
