/*
 * Exposes photo, video, album and watermark-camera actions to a Cordova web app, forwarding each
 * request to an image-picker implementation and returning results to JavaScript. onExecute first
 * makes sure storage permission is held, then dispatches by action name to a private method that
 * parses the JSON arguments into option objects. Short queries reply through ResultCallback
 * instances. Camera, album and edit results come back as EventBus events and are handled by
 * onBaseEvent. The picker calls back into this class, as its CordovaDelegate, to build Uris and to
 * start activities, and the activity results are routed back to the picker. The open-style methods
 * share one timestamp that suppresses rapid repeat launches.
 */
package com.zalrevio.plugin;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;
import com.zalrevio.core.utils.FileManager;
import com.zalrevio.core.utils.GsonInit;
import com.zalrevio.core.utils.PermissionRequester;
import com.zalrevio.library_photo.ImagePickerImpl;
import com.zalrevio.library_photo.bean.ImageInfo;
import com.zalrevio.library_photo.bean.VideoInfo;
import com.zalrevio.library_photo.event.BaseEvent;
import com.zalrevio.library_photo.event.EditImageEvent;
import com.zalrevio.library_photo.event.OpenAlbumEvent;
import com.zalrevio.library_photo.event.OpenCameraEvent;
import com.zalrevio.library_photo.interfaces.CordovaDelegate;
import com.zalrevio.library_photo.interfaces.IImagePicker;
import com.zalrevio.library_photo.interfaces.OnResultCallback;
import com.zalrevio.library_photo.option.EditImageOption;
import com.zalrevio.library_photo.option.GetVideoInfoOption;
import com.zalrevio.library_photo.option.ImageProcessOption;
import com.zalrevio.library_photo.option.OpenAlbumOption;
import com.zalrevio.library_photo.option.OpenCameraOption;
import com.zalrevio.library_photo.option.VideoProcessOption;
import com.zalrevio.watermarkcamera.WatermarkCameraActivity;
import com.zalrevio.watermarkcamera.WatermarkCameraCallback;
import com.zalrevio.watermarkcamera.bean.CameraParams;
import com.zalrevio.watermarkcamera.bean.SyncStateParams;
import com.zalrevio.watermarkcamera.bean.WatermarkConfig;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.EditConfig;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

/**
 * Acts as both the Cordova entry point and the delegate handed to the picker, so the picker's
 * activity launches and Uri lookups go through the plugin's Cordova context.
 */
public class ImagePickerPlugin extends BaseCordovaPlugin implements CordovaDelegate
{
    /**
     * Created once in initialize; the lifecycle methods below check it for null because they may
     * run before that.
     */
    private IImagePicker imagePicker;
    /**
     * Epoch milliseconds of the last successful launch of a camera, album, editor or watermark
     * screen; zero means no launch is being guarded.
     */
    private long mLastOpenTime;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView)
    {
        super.initialize(cordova, webView);

        // The picker receives this plugin as its delegate, so it needs the activity that the base
        // initialize has just set up.
        imagePicker = new ImagePickerImpl(activity, this);
        // Registration is required for onBaseEvent to receive camera, album and edit results;
        // onDestroy undoes it.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onResume(boolean multitasking)
    {
        super.onResume(multitasking);

        // Clearing the timestamp when the app resumes lets the next open call through at once, for
        // example right after returning from the camera, instead of being dropped by the debounce
        // window.
        mLastOpenTime = 0L;
    }

    @Override
    protected boolean onExecute(String action, final JSONArray params, final CallbackWrapper callback) throws JSONException
    {
        // Every action, including closeWatermarkCamera and the update calls, needs write-storage
        // permission: while it is not held the user is asked, and the action runs once it is
        // granted; a refusal answers 1100 (1101 if it may be asked again).
        if (!cordova.hasPermission("android.permission.WRITE_EXTERNAL_STORAGE"))
        {
            requestPermission(callback, new PermissionRequester.Callback()
            {
                @Override
                public void granted()
                {
                    try
                    {
                        // Re-runs onExecute from the start, so the permission check is repeated
                        // before the action is dispatched; a JSONException thrown by that pass is
                        // reported here, because the callback interface cannot throw it.
                        onExecute(action, params, callback);
                    }
                    catch (JSONException e)
                    {
                        callback.defError(e.getMessage());
                    }
                }
            }, "android.permission.WRITE_EXTERNAL_STORAGE");
            return true;
        }

        switch (action)
        {
            case "openCamera":
                // Camera access is requested here, together with storage, at the time of the call.
                // openCamera gets no callback, so its result can only arrive later as an
                // OpenCameraEvent in onBaseEvent.
                requestPermission(callback, new PermissionRequester.Callback()
                {
                    @Override
                    public void granted()
                    {
                        openCamera(params);
                    }
                }, "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
                break;

            case "openAlbum":
                openAlbum(params, callback);
                break;

            case "openAlbumForVideo":
                openAlbumForVideo(params, callback);
                break;

            // Both spellings of the action name are accepted and route to the same method.
            case "openAlubmForVideosAndImages":
            case "openAlbumForVideosAndImages":
                openAlbumForVideosAndImages(params, callback);
                break;

            case "imageProcess":
                imageProcess(params, callback);
                break;

            case "videoProcess":
                videoProcess(params, callback);
                break;

            case "editImage":
                editImage(params, callback);
                break;

            case "getImageInfo":
                getImageInfo(params, callback);
                break;

            case "getVideoInfo":
                getVideoInfo(params, callback);
                break;

            case "saveToAlbum":
                saveToAlbum(params, callback);
                break;

            case "openWatermarkCamera":
                requestPermission(callback, new PermissionRequester.Callback()
                {
                    @Override
                    public void granted()
                    {
                        openWatermarkCamera(callback, params);
                    }
                }, "android.permission.CAMERA", "android.permission.WRITE_EXTERNAL_STORAGE");
                break;
            case "closeWatermarkCamera":
                // No reply is sent for this action or for the two update actions below; the
                // JavaScript callback stays unanswered unless something else completes it.
                WatermarkCameraActivity.close();
                break;

            case "updateWatermarkCameraSyncState":
                updateWatermarkCameraSyncState(params);
                break;

            case "updateWatermarkCameraConfig":
                updateWatermarkCameraConfig(params);
                break;

            default:
                // Unknown actions still return true, so Cordova treats them as handled, and the
                // failure reaches JavaScript only through this error.
                callback.defError("not support " + action);
                break;
        }
        // Returning true for every dispatched action means each reply is delivered asynchronously
        // through the callback.
        return true;
    }

    private void openCamera(JSONArray params)
    {
        // Debounce: openCamera and the album, edit and watermark entry points share
        // mLastOpenTime. A repeat call within 1500 ms returns without ever invoking the
        // callback, so the JS side gets no reply. The album, edit and watermark paths use a 1000
        // ms window against the same timestamp.
        if (System.currentTimeMillis() - mLastOpenTime < 1500L) {
            return;
        }

        // org.json's optString yields an empty string for a missing entry, and that value is
        // passed to the picker unchanged.
        final String path = params.optString(0);
        final JSONObject options = params.optJSONObject(1);
        final OpenCameraOption option = GsonInit.fromJson(options == null ? new JSONObject() : options, OpenCameraOption.class);

        imagePicker.openCamera(path, option);
        // The timestamp is updated only after the picker call returns. For example, with a launch
        // at 10,000 ms, a second call at 11,200 ms is dropped, because 1,200 is less than 1,500,
        // while a call at 11,600 ms goes through.
        mLastOpenTime = System.currentTimeMillis();
    }

    private void openAlbum(JSONArray params, final CallbackWrapper callback)
    {
        // Uses the shared 1000 ms window: with the last launch at 10,000 ms, a call at 10,800 ms
        // returns without a reply, and one at 11,100 ms proceeds.
        if (System.currentTimeMillis() - mLastOpenTime < 1000L) {
            return;
        }

        JSONArray paths = params.optJSONArray(0);
        // A missing or empty paths array is rejected with a parameter error before any launch, and
        // the debounce timestamp is left unchanged.
        if (paths == null || paths.length() == 0)
        {
            callback.paramsError("paths不能为空");
            return;
        }

        JSONObject options = params.optJSONObject(1);
        // A missing options object is replaced by an empty one, so the deserializer builds an
        // option object from no fields and never receives null.
        options = options == null ? new JSONObject() : options;
        List<String> list = GsonInit.toList(paths, String.class);
        OpenAlbumOption option = GsonInit.fromJson(options, OpenAlbumOption.class);
        // The selection itself is not returned here; it comes back later as an OpenAlbumEvent in
        // onBaseEvent.
        imagePicker.openAlbum((ArrayList<String>) list, option);

        mLastOpenTime = System.currentTimeMillis();
    }

    private void openAlbumForVideo(JSONArray params, final CallbackWrapper callback)
    {
        if (System.currentTimeMillis() - mLastOpenTime < 1000L) {
            return;
        }

        // Same argument shape and checks as openAlbum; only the picker method differs.
        JSONArray paths = params.optJSONArray(0);
        if (paths == null || paths.length() == 0)
        {
            callback.paramsError("paths不能为空");
            return;
        }

        JSONObject options = params.optJSONObject(1);
        options = options == null ? new JSONObject() : options;
        List<String> list = GsonInit.toList(paths, String.class);
        OpenAlbumOption option = GsonInit.fromJson(options, OpenAlbumOption.class);
        imagePicker.openAlbumForVideo((ArrayList<String>) list, option);

        mLastOpenTime = System.currentTimeMillis();
    }

    private void openAlbumForVideosAndImages(JSONArray params, final CallbackWrapper callback)
    {
        if (System.currentTimeMillis() - mLastOpenTime < 1000L) {
            return;
        }

        // Same argument shape and checks as openAlbum, but the picker is asked for a picker that
        // mixes videos and photos.
        JSONArray paths = params.optJSONArray(0);
        if (paths == null || paths.length() == 0)
        {
            callback.paramsError("paths不能为空");
            return;
        }

        JSONObject options = params.optJSONObject(1);
        options = options == null ? new JSONObject() : options;
        List<String> list = GsonInit.toList(paths, String.class);
        OpenAlbumOption option = GsonInit.fromJson(options, OpenAlbumOption.class);
        imagePicker.openAlbumForVideoAndPhoto((ArrayList<String>) list, option);

        mLastOpenTime = System.currentTimeMillis();
    }

    private void imageProcess(JSONArray params, final CallbackWrapper callback)
    {
        final String path = params.optString(0);
        final JSONObject options = params.optJSONObject(1);
        // Runs without the debounce, so overlapping processing requests are all forwarded. The
        // callback answers with the absolute path of the produced file.
        ImageProcessOption option = GsonInit.fromJson(options == null ? new JSONObject() : options, ImageProcessOption.class);

        imagePicker.imageProcess(path, option, new ResultCallback<File>(callback)
        {
            @Override
            public void onResult(File result)
            {
                callback.success(result.getAbsolutePath());
            }
        });
    }

    private void videoProcess(JSONArray params, final CallbackWrapper callback)
    {
        // Devices below API 21 are rejected before any arguments are parsed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
        {
            callback.defError("该接口仅支持『Android5.0+』系统版本");
            return;
        }

        final String path = params.optString(0);
        final JSONObject options = params.optJSONObject(1);
        VideoProcessOption option = GsonInit.fromJson(options == null ? new JSONObject() : options, VideoProcessOption.class);

        // On success, the absolute path of the processed video file is returned; errors and
        // cancellation go through ResultCallback.
        imagePicker.videoProcess(path, option, new ResultCallback<File>(callback)
        {
            @Override
            public void onResult(File result)
            {
                callback.success(result.getAbsolutePath());
            }
        });
    }

    private void editImage(JSONArray params, final CallbackWrapper callback)
    {
        if (System.currentTimeMillis() - mLastOpenTime < 1000L) {
            return;
        }

        JSONArray pathGroups = params.optJSONArray(0);
        JSONObject options = params.optJSONObject(1);
        // Only a missing pathGroups array is rejected; an empty array is passed on, unlike the
        // album methods, which also reject an empty list.
        if (pathGroups == null)
        {
            callback.paramsError("pathGroups不能为空");
            return;
        }

        options = options == null ? new JSONObject() : options;
        EditImageOption option = new EditImageOption();
        // Each array element is deserialized as a PathGroup, and the options object becomes the
        // editor's EditConfig.
        option.setPathGroups(GsonInit.toList(pathGroups, EditImageOption.PathGroup.class));
        option.setOption(GsonInit.fromJson(options, EditConfig.class));

        // The edited result arrives later as an EditImageEvent, which is handled in onBaseEvent.
        imagePicker.editImage(option);

        mLastOpenTime = System.currentTimeMillis();
    }

    private void getImageInfo(JSONArray params, final CallbackWrapper callback)
    {
        String path = params.optString(0);

        imagePicker.getImageInfo(path, new ResultCallback<ImageInfo>(callback)
        {
            @Override
            public void onResult(ImageInfo result)
            {
                try
                {
                    // The ImageInfo is converted to a JSONObject through GsonInit; if that
                    // conversion fails, the error text is reported instead.
                    callback.success(GsonInit.toJSONObject(result));
                }
                catch (JSONException e)
                {
                    callback.defError(e.getMessage());
                }
            }
        });
    }

    private void getVideoInfo(JSONArray params, final CallbackWrapper callback)
    {
        String path = params.optString(0);
        JSONObject options = params.optJSONObject(1);
        options = options == null ? new JSONObject() : options;
        GetVideoInfoOption option = GsonInit.fromJson(options, GetVideoInfoOption.class);
        // The options are read from index 1 and parsed as GetVideoInfoOption; the result is
        // serialized the same way as in getImageInfo.
        imagePicker.getVideoInfo(path, option, new ResultCallback<VideoInfo>(callback)
        {
            @Override
            public void onResult(VideoInfo result)
            {
                try
                {
                    callback.success(GsonInit.toJSONObject(result));
                }
                catch (JSONException e)
                {
                    callback.defError(e.getMessage());
                }
            }
        });
    }

    private void saveToAlbum(JSONArray params, final CallbackWrapper callback)
    {
        String path = params.optString(0);
        String albumName = params.optString(1);

        // The string the picker passes to onResult is ignored; JavaScript receives a success with
        // no payload.
        imagePicker.saveToAlbum(path, albumName, new ResultCallback<String>(callback)
        {
            @Override
            public void onResult(String result)
            {
                callback.success();
            }
        });
    }

    @Override
    public void onDestroy()
    {
        if (imagePicker != null)
        {
            // The picker is released before unregistering from EventBus, and the base teardown
            // runs last.
            imagePicker.destroy();
        }

        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    // Save Instance State
    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        if (imagePicker != null)
        {
            // The picker writes its state before the base class; on restore the order is reversed,
            // so the base state is in place before the picker reads its own.
            imagePicker.onSaveInstanceState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    // Restore Instance State
    @Override
    protected void onRestoreInstanceState(Bundle outState)
    {
        super.onRestoreInstanceState(outState);
        if (imagePicker != null)
        {
            imagePicker.onRestoreInstanceState(outState);
        }
    }

    @Override
    public Uri parse(String path)
    {
        // Called by the picker through CordovaDelegate whenever it needs a Uri for a file path,
        // for example to hand to a camera or crop intent.
        return FileManager.getUriForPath(activity, path);
    }

    @Override
    public void startActivityForResultImpl(Intent intent, int requestCode)
    {
        // Starting the activity through Cordova with this plugin as the target means the result is
        // delivered to this plugin's onActivityResult.
        cordova.startActivityForResult(this, intent, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent)
    {
        if (null != imagePicker)
        {
            // Every activity result is forwarded without filtering; the picker matches the request
            // codes it issued.
            imagePicker.onActivityResult(requestCode, resultCode, intent);
        }
    }

    /**
     * Runs on the main thread. It answers through the inherited callback field rather than through
     * a callback captured per call, so the reply goes to whatever that field holds when the event
     * is delivered.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseEvent(BaseEvent event)
    {
        if (callback == null)
        {
            Timber.e("callback is null");
            return;
        }

        // A code of 0 means success. Any other code is sent as an error with the event's message.
        // A successful event of a type not listed below produces no reply.
        if (event.getCode() == 0)
        {
            try
            {
                if (event instanceof OpenCameraEvent)
                {
                    // A camera result is sent as is; album and edit results are serialized to a
                    // JSON array first.
                    callback.success(((OpenCameraEvent) event).getResult());
                }
                else if (event instanceof OpenAlbumEvent)
                {
                    callback.success(GsonInit.toJSONArray(event.getResult()));
                }
                else if (event instanceof EditImageEvent)
                {
                    callback.success(GsonInit.toJSONArray(event.getResult()));
                }
            }
            catch (JSONException e)
            {
                callback.defError(e.getMessage());
            }
        }
        else
        {
            callback.error(event.getCode(), event.getMessage());
        }
    }

    /**
     * Shared base for the one-shot query callbacks: subclasses supply onResult, while errors pass
     * their code and message straight through and a cancel is reported as a cancel reply.
     */
    private abstract static class ResultCallback<T> implements OnResultCallback<T>
    {
        private final CallbackWrapper callback;

        ResultCallback(CallbackWrapper callback)
        {
            this.callback = callback;
        }

        @Override
        public void onError(int code, String errMsg)
        {
            callback.error(code, errMsg);
        }

        @Override
        public void onCancel()
        {
            callback.cancel("已取消");
        }
    }

    private void openWatermarkCamera(final CallbackWrapper callback, JSONArray params)
    {
        // The watermark camera checks the debounce window first, then whether an instance is
        // already open, so a second open while one is showing is answered with an error rather
        // than dropped silently.
        if (System.currentTimeMillis() - mLastOpenTime < 1000L) {
            return;
        }

        if (WatermarkCameraActivity.isOpened()) {
            callback.defError("不支持重复打开");
            return;
        }

        JSONObject cameraParams = params.optJSONObject(0);
        if (cameraParams == null) {
            callback.paramsError("cameraParams不能为空");
            return;
        }

        // The parameters and listener are stored on the activity class before open is called, so
        // they are in place when the activity starts.
        WatermarkCameraActivity.setCameraParams(GsonInit.fromJson(cameraParams, CameraParams.class));
        WatermarkCameraActivity.setWatermarkCameraCallback(new WatermarkCameraCallback() {
            @Override
            public void onThumbnailClick() {
                // keep(true) leaves the JavaScript callback open, so each camera event is
                // delivered to the same callback and identified by its first argument: 1 is a
                // thumbnail tap, 2 a watermark-settings tap, 3 a sync tap, 4 a sync-failure tap, 5
                // a captured picture together with its path, and 6 close.
                callback.keep(true).success(1, "onThumbnailClick");
            }

            @Override
            public void onWatermarkSettingClick() {
                callback.keep(true).success(2, "onWatermarkSettingClick");
            }

            @Override
            public void onSyncClick() {
                callback.keep(true).success(3, "onSyncClick");
            }

            @Override
            public void onSyncFailClick() {
                callback.keep(true).success(4, "onSyncFailClick");
            }

            @Override
            public void onTakePicture(String path) {
                callback.keep(true).success(5, path, "onTakePicture");
            }

            @Override
            public void onClose() {
                callback.keep(true).success(6, "onClose");
            }
        });

        WatermarkCameraActivity.open(activity);

        mLastOpenTime = System.currentTimeMillis();

        // Code 0 confirms the launch, and the callback stays open for the event codes listed
        // above.
        callback.keep(true).success(0, "onSuccess");
    }

    private void updateWatermarkCameraSyncState(JSONArray params) {
        JSONObject obj = params.optJSONObject(0);
        // A missing object becomes an empty one, so a sync-state update is always posted, even
        // when no fields were supplied.
        final SyncStateParams stateParams = GsonInit.fromJson(obj == null? new JSONObject() : obj, SyncStateParams.class);
        // The update is posted to the UI thread because it changes the on-screen camera activity.
        runOnUiThread(() -> WatermarkCameraActivity.updateSyncState(stateParams));
    }

    private void updateWatermarkCameraConfig(JSONArray params) {
        JSONObject obj = params.optJSONObject(0);
        if (obj == null) {
            // A missing config is reported through the inherited callback field, not through the
            // callback passed to onExecute.
            callback.paramsError("config不能为空");
            return;
        }
        final WatermarkConfig config = GsonInit.fromJson(obj, WatermarkConfig.class);
        // Like the sync update, the config change is applied on the UI thread, and no success
        // reply is sent.
        runOnUiThread(() -> WatermarkCameraActivity.updateWatermarkConfig(config));
    }

}
