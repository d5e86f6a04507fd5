/*
 * An AspectJ aspect that intercepts onShowFileChooser in Cordova's SystemWebChromeClient, in
 * SystemWebChromeClientExt and in XWebView's WebChromeClientImpl, and also wraps the XWebView
 * client's onActivityResult. For a capture-enabled image or video request it asks for camera
 * permission and starts a capture intent that writes to a fresh cache file, whose Uri waits in the
 * static tempUri until the result comes back. Outside Cordova with an Activity context, an
 * ordinary chooser request is sent out with request code 7001. In that case the callback is stored
 * in the target's uploadMessageAboveL field so that onWebViewActivityResult can read it back and
 * deliver the chosen Uris. Anything not handled goes to the original method through proceed().
 */
package com.zalrevio.plugin.webviewplus;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.provider.Settings;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.SystemHelper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.UUID;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.engine.SystemWebChromeClient;
import org.apache.cordova.engine.SystemWebViewEngine;
import org.aspectj.lang.NoAspectBoundException;
import org.aspectj.lang.ProceedingJoinPoint;
import org.aspectj.lang.annotation.Around;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Pointcut;
import org.json.JSONException;

/**
 * AOP - 拦截webview的onShowFileChooser方法
 */
@Aspect
public class HookOnShowFileChooserMethod {

    /**
     * Used both when capture is launched and when results are matched, so every launch site and
     * every result handler must agree on these values.
     */
    private static final int CAMERA_REQUEST_CODE = 7000;
    private static final int OTHER_REQUEST_CODE = 7001;

    /**
     * Shared by all clients and both capture paths, so a second capture started before the first
     * returns replaces the Uri. It is cleared only after a successful capture; after a cancel it
     * stays until the next capture overwrites it.
     */
    private static volatile Uri tempUri;

    /**
     * The one instance the woven classes call through, as the AspectJ compiler adds it to a
     * singleton aspect (SystemWebChromeClientExt is woven already; no weaver runs on this build).
     */
    private static final HookOnShowFileChooserMethod INSTANCE = new HookOnShowFileChooserMethod();

    /**
     * Hands out the single static instance that the woven call sites use.
     */
    public static HookOnShowFileChooserMethod aspectOf() {
        return INSTANCE;
    }

    // 对SystemWebChromeClientExt的onShowFileChooser方法进行拦截
    @Pointcut("execution(* com.zalrevio.core.base.SystemWebChromeClientExt.onShowFileChooser(..))")
    public void SystemWebChromeClientExtOnShowFileChooser() {
    }

    // CordovaWebView
    @Pointcut("execution(* org.apache.cordova.engine.SystemWebChromeClient.onShowFileChooser(..))")
    public void SystemWebChromeClientOnShowFileChooser() {
    }

    // 处理cordova的ChromeClient
    @Around("SystemWebChromeClientOnShowFileChooser() || SystemWebChromeClientExtOnShowFileChooser()")
    public boolean onCordovaShowFileChooser(ProceedingJoinPoint joinPoint) throws Throwable {
        // When the aspect handles the request, the original method is skipped. Otherwise the
        // original runs, its return value is dropped, and the caller still gets true.
        boolean result = onShowFileChooser(joinPoint, true);
        if (!result) {
            joinPoint.proceed();
        }
        return true;
    }

    // 处理XWebView的ChromeClient
    @Around("execution(* com.zalrevio.library_webview.view.XWebView$WebChromeClientImpl.onShowFileChooser(..))")
    public boolean onWebViewShowFileChooser(ProceedingJoinPoint joinPoint) throws Throwable {
        // Same pattern as the Cordova advice, with the non-Cordova branches enabled.
        boolean result = onShowFileChooser(joinPoint, false);
        if (!result) {
            joinPoint.proceed();
        }
        return true;
    }

    // 处理XWebView的ChromeClient的onActivityResult
    @Around("execution(* com.zalrevio.library_webview.view.XWebView$WebChromeClientImpl.onActivityResult(..))")
    public void onWebViewActivityResult(ProceedingJoinPoint joinPoint) throws Throwable {

        Object[] args = joinPoint.getArgs();
        // Only the three-argument form (requestCode, resultCode, data) is handled here. Any other
        // shape goes straight to the original method.
        if (args != null && args.length == 3) {

            int requestCode = (int) args[0];
            int resultCode = (int) args[1];
            Intent data = (Intent) args[2];

            try {
                // Results with other request codes are left entirely to the original handler.
                if (requestCode == CAMERA_REQUEST_CODE || requestCode == OTHER_REQUEST_CODE) {
                    // XWebView中保存回调的字段名为uploadMessageAboveL
                    Field field = joinPoint.getTarget().getClass().getDeclaredField("uploadMessageAboveL");
                    field.setAccessible(true);
                    // The callback was stored in this field by onShowFileChooser or
                    // openCameraInWebView. If the field is missing or still null, the exception
                    // below is caught and the original method runs.
                    ValueCallback<Uri[]> uploadMessageAboveL = (ValueCallback<Uri[]>) field.get(joinPoint.getTarget());

                    switch (requestCode) {
                        // 处理相机启动返回回来的值
                        case CAMERA_REQUEST_CODE:
                            // With no pending capture Uri, the break falls through to proceed(),
                            // so the original handler sees the result.
                            if (tempUri != null) {
                                if (resultCode == Activity.RESULT_OK) {
                                    uploadMessageAboveL.onReceiveValue(new Uri[]{tempUri});
                                    tempUri = null;
                                } else {
                                    uploadMessageAboveL.onReceiveValue(null);
                                }
                                // Returning here keeps the original handler from delivering a
                                // second value to the same callback.
                                return;
                            }
                            break;
                        // 处理其他选择文件（例如：多选文件），这个只能是 Build.VERSION.SDK_INT >= 21
                        case OTHER_REQUEST_CODE:
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                Uri[] results = null;
                                if (resultCode == Activity.RESULT_OK && data != null) {
                                    // With EXTRA_ALLOW_MULTIPLE set, several picks arrive as
                                    // ClipData, one Uri per item. A single pick arrives through
                                    // getData() and is parsed by the platform. If neither is
                                    // present, null is delivered.
                                    if (data.getClipData() != null) {
                                        int numSelectedFiles = data.getClipData().getItemCount();
                                        results = new Uri[numSelectedFiles];
                                        for (int i = 0; i < numSelectedFiles; i++) {
                                            results[i] = data.getClipData().getItemAt(i).getUri();
                                        }
                                    } else if (data.getData() != null) {
                                        results = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                                    }
                                    uploadMessageAboveL.onReceiveValue(results);
                                } else {
                                    uploadMessageAboveL.onReceiveValue(null);
                                }
                                return;
                            }
                            break;
                    }
                }
            } catch (Exception e) {
                // Any reflection or callback failure is logged, and control falls through to the
                // original onActivityResult.
                e.printStackTrace();
            }
        }
        joinPoint.proceed();
    }


    // 处理拍摄，以及非cordova情况下的文件选择；返回true表示已处理
    private boolean onShowFileChooser(ProceedingJoinPoint joinPoint, boolean isCordova) throws Throwable {
        // FileChooserParams exists only from API 21, so older devices keep the original behaviour.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return false;
        }

        Object[] args = joinPoint.getArgs();
        if (args == null || args.length != 3) {
            return false;
        }

        WebView webView = (WebView) args[0];
        ValueCallback<Uri[]> filePathsCallback = (ValueCallback<Uri[]>) args[1];
        WebChromeClient.FileChooserParams fileChooserParams = (WebChromeClient.FileChooserParams) args[2];

        // 触发拍摄 (outside Cordova only in an Activity; another context goes to the original handler)
        if (fileChooserParams.isCaptureEnabled() && (isCordova || webView.getContext() instanceof Activity)) {
            String[] acceptTypes = fileChooserParams.getAcceptTypes();
            // The first non-empty accept type that contains "image" or "video" decides the mode.
            // For example, ["video/mp4", "image/png"] opens video capture. If no entry matches,
            // flow continues to the chooser branch below.
            for (String acceptType : acceptTypes) {
                if (TextUtils.isEmpty(acceptType)) {
                    continue;
                }
                boolean isImage = acceptType.contains("image");
                if (isImage) {
                    if (isCordova) {
                        openCameraInCordova(joinPoint, webView.getContext(), true, filePathsCallback);
                    } else {
                        openCameraInWebView(joinPoint, webView.getContext(), true, filePathsCallback);
                    }
                    return true;
                }
                boolean isVideo = acceptType.contains("video");
                if (isVideo) {
                    if (isCordova) {
                        openCameraInCordova(joinPoint, webView.getContext(), false, filePathsCallback);
                    } else {
                        openCameraInWebView(joinPoint, webView.getContext(), false, filePathsCallback);
                    }
                    return true;
                }
            }
        }

        // 只处理非cordova的情况
        if (!isCordova) {
            // 如果上下文为Activity，用startActivityForResult触发选择
            if (webView.getContext() instanceof Activity) {
                Activity activity = (Activity) webView.getContext();
                // The callback is parked on the target so that onWebViewActivityResult can find it
                // when OTHER_REQUEST_CODE returns.
                Field field = joinPoint.getTarget().getClass().getDeclaredField("uploadMessageAboveL");
                field.setAccessible(true);
                field.set(joinPoint.getTarget(), filePathsCallback);
                Intent intent = fileChooserParams.createIntent();
                // 是否允许多选文件
                boolean allowMultiple = fileChooserParams.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
                // When multiple selection is allowed, the result comes back as ClipData, which the
                // OTHER_REQUEST_CODE branch of the result handler reads.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple);
                activity.startActivityForResult(intent, OTHER_REQUEST_CODE);
                return true;
            }
        }

        // Covers Cordova without capture, a non-Activity context, and a capture request with no
        // image or video type; all of these go to the original handler.
        return false;
    }

    /**
     * @param isImage true：image，false：video
     */
    private Uri generateCameraUri(Context context, boolean isImage) {
        // External cache can be null, for example when shared storage is unavailable, so the
        // internal cache is used instead.
        File tempRootDir = context.getExternalCacheDir();
        if (tempRootDir == null) {
            tempRootDir = context.getCacheDir();
        }

        Uri uri = null;
        if (isImage) {
            // A random UUID name gives each capture its own file, so earlier captures are not
            // overwritten.
            uri = FileManager.getUriForFile(context, new File(tempRootDir, UUID.randomUUID().toString() + ".jpg"));
        } else {
            uri = FileManager.getUriForFile(context, new File(tempRootDir, UUID.randomUUID().toString() + ".mp4"));
        }
        return uri;
    }

    /**
     * @param isImage true：image，false：video
     */
    private Intent generateCameraIntent(Context context, boolean isImage) {
        Intent intent = null;
        if (isImage) {
            intent = SystemHelper.generateSystemIntent(context, MediaStore.ACTION_IMAGE_CAPTURE);
        } else {
            intent = SystemHelper.generateSystemIntent(context, MediaStore.ACTION_VIDEO_CAPTURE);
        }
        return intent;
    }

    /**
     * Both buttons deliver null, so the WebView's pending chooser callback is always answered. The
     * dialog cannot be dismissed any other way, because it is non-cancelable and ignores outside
     * touches.
     */
    private void showDeniedDialog(Context context, ValueCallback<Uri[]> filePathsCallback) {
        AlertDialog dialog = new AlertDialog.Builder(context).setMessage("未获得相机权限，请于设置中开启后才能使用相机功能").setCancelable(false)
                .setNegativeButton("取消", (dialogInterface, i) -> {
                    filePathsCallback.onReceiveValue(null);
                }).setPositiveButton("去设置", (dialogInterface, i) -> {
                    Uri packageURI = Uri.fromParts("package", context.getPackageName(), null);
                    Intent intentSetting = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                    context.startActivity(intentSetting);
                    filePathsCallback.onReceiveValue(null);
                }).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    private void openCameraInCordova(ProceedingJoinPoint joinPoint, Context context, boolean isImage, ValueCallback<Uri[]> filePathsCallback) throws Exception {
        // The field is looked up on SystemWebChromeClient.class rather than on the target's class,
        // because the target may be a subclass such as SystemWebChromeClientExt. getDeclaredField
        // does not search superclasses.
        Field parentEngineField = SystemWebChromeClient.class.getDeclaredField("parentEngine");
        parentEngineField.setAccessible(true);
        SystemWebViewEngine engine = (SystemWebViewEngine) parentEngineField.get(joinPoint.getTarget());
        Field cordovaField = engine.getClass().getDeclaredField("cordova");
        cordovaField.setAccessible(true);
        CordovaInterface cordovaInterface = (CordovaInterface) cordovaField.get(engine);
        // 获取相机权限
        cordovaInterface.requestPermission(new CordovaPlugin() {
            @Override
            public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
                // An empty grantResults (interrupted request) counts as denied.
                if (requestCode == CAMERA_REQUEST_CODE) {
                    boolean allowed = grantResults.length > 0;
                    for (int value : grantResults) {
                        if (value != PackageManager.PERMISSION_GRANTED) {
                            allowed = false;
                            break;
                        }
                    }
                    if (allowed) {
                        // The Uri is stored before the intent starts, so the result callback below
                        // can hand the same Uri back.
                        tempUri = generateCameraUri(context, isImage);
                        Intent intent = generateCameraIntent(context, isImage);
                        intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                        // Cordova sends this result to the anonymous plugin, so
                        // onWebViewActivityResult plays no part in the Cordova path.
                        cordovaInterface.startActivityForResult(new CordovaPlugin() {
                            @Override
                            public void onActivityResult(int requestCode, int resultCode, Intent intent) {
                                if (requestCode == CAMERA_REQUEST_CODE) {
                                    if (resultCode == Activity.RESULT_OK) {
                                        filePathsCallback.onReceiveValue(new Uri[]{tempUri});
                                        tempUri = null;
                                    } else {
                                        filePathsCallback.onReceiveValue(null);
                                    }
                                }
                            }
                        }, intent, CAMERA_REQUEST_CODE);
                    } else {
                        showDeniedDialog(context, filePathsCallback);
                    }
                }
            }
        }, CAMERA_REQUEST_CODE, Manifest.permission.CAMERA);
    }

    private void openCameraInWebView(ProceedingJoinPoint joinPoint, Context context, boolean isImage, ValueCallback<Uri[]> filePathsCallback) throws Exception {
        // Callers reach this only after checking for an Activity, so this exception guards direct
        // misuse.
        if (!(context instanceof Activity)) {
            throw new RuntimeException("context is not Activity type");
        }

        Field field = joinPoint.getTarget().getClass().getDeclaredField("uploadMessageAboveL");
        field.setAccessible(true);
        // The callback is stored before permission is requested, so both the result handler and
        // the denied dialog refer to the same callback.
        field.set(joinPoint.getTarget(), filePathsCallback);
        // 获取相机权限
        PermissionRequester.request(context, new String[]{Manifest.permission.CAMERA}, new PermissionRequester.Callback() {
            @Override
            public void onGranted() {
                // Uses startActivityForResult on the Activity, so the result reaches the XWebView
                // client's onActivityResult, where the CAMERA_REQUEST_CODE branch picks up
                // tempUri.
                tempUri = generateCameraUri(context, isImage);
                Intent intent = generateCameraIntent(context, isImage);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, tempUri);
                ((Activity) context).startActivityForResult(intent, CAMERA_REQUEST_CODE);
            }

            @Override
            public void onDenied() {
                showDeniedDialog(context, filePathsCallback);
            }
        });
    }

}
