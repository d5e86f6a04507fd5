/*
 * Cordova plugin that opens the image browser activity for a list of images or of mixed image and
 * video items, then relays the browser's events back to JavaScript. onExecute parses the item
 * list, the start index and an options object (watermark text, long-press save, toolbar, cache
 * folder), then launches the activity for a result. initialize registers one local broadcast
 * receiver for five actions. onExecute gives that receiver a callback context only for the
 * callback-style opens, and each broadcast becomes a callback tagged with one of the ON_ codes.
 * onActivityResult reports closing, and videoSaveComplete sends a new intent to the browser so a
 * video page can update its state.
 */
package com.zalrevio.plugin.imagebrowser;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.zalrevio.core.L;
import com.zalrevio.core.MCordovaPlugin;
import com.zalrevio.core.exception.NoSdcardException;
import com.zalrevio.core.exception.SdcardNoSpaceException;
import com.zalrevio.core.util.StorageUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.ArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MImageBrowser extends MCordovaPlugin {
    private static final String TAG = "MImageBrowser";

    private LoadImageReceiver mReceiver;
    private volatile CallbackContext mCallbackContext;
    public static final String IMAGE_BROWSER_ACTION = "com.zalrevio.image.browser";
    public static final String IMAGE_SAVE_ACTION = "com.zalrevio.image.save";
    public static final String IMAGE_EXCHANGE_ACTION = "com.zalrevio.image.exchange";
    public static final String ERROR_ACTION = "com.zalrevio.image.error";
    public static final String IMAGE_BEFORE_SAVE_ACTION = "com.zalrevio.image.save.before";

    private static final String PARAM_IMG_URL = "imgUrl";
    private static final String PARAM_DESCRIPTION = "description";
    private static final String PARAM_TEXT = "text";
    private static final String PARAM_TEXT_COLOR = "textColor";
    private static final String PARAM_TEXT_ORIENT_HORIZONTAL = "horizontalOrientation";
    private static final String PARAM_TEXT_ORIENT_VERTICAL = "verticalOrientation";
    private static final String PARAM_TEXT_BACKGROUND = "textBackground";
    private static final String PARAM_VIDEO_PATH = "videoPath";

    /**
     * Event codes passed first to each callback so JavaScript can tell which event it is
     * receiving.
     */
    private static final int ON_OPEN = 1;
    private static final int ON_DOWNLOADIMAGE = 2;
    private static final int ON_ERROR = 3;
    private static final int ON_CLOSE = 4;
    private static final int ON_SAVE = 5;
    private static final int ON_EXCHANGE = 6;
    private static final int ON_SAVE_BEFORE = 7;  // 保存前回调


    /**
     * Request code that lets onActivityResult recognise the browser's return.
     */
    private static final int CODE_REQUEST_BROWSER = 0x10;

    /**
     * Set on each open: true for openWithCallback and mixOpen, which get open, close and broadcast
     * events; false for open.
     */
    private boolean isCallback = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The receiver lives for the plugin's lifetime and is unregistered in onDestroy; onExecute
        // relies on it existing before any open.
        IntentFilter filter = new IntentFilter();
        filter.addAction(IMAGE_BROWSER_ACTION);
        filter.addAction(IMAGE_SAVE_ACTION);
        filter.addAction(IMAGE_EXCHANGE_ACTION);
        filter.addAction(ERROR_ACTION);
        filter.addAction(IMAGE_BEFORE_SAVE_ACTION);
        mReceiver = new LoadImageReceiver();
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mReceiver, filter);
    }

    @Override
    public boolean onExecute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("open".equals(action) || "openWithCallback".equals(action) || "mixOpen".equals(action)) {
            GlobalImageBrowserParams.Builder builder = new GlobalImageBrowserParams.Builder();

            ArrayList<MediaObj> mediaObjList = new ArrayList<MediaObj>();
            // Argument 0 holds plain path strings, or item objects for mixOpen; argument 1 is the
            // start index and argument 2 the options object, both optional.
            JSONArray imgPathList = args.optJSONArray(0);
            for (int i = 0; i < imgPathList.length(); i++) {

                if ("mixOpen".equals(action)) {
                    MediaObj mediaObj = createMediaObjFromJson(imgPathList.getJSONObject(i));
                    mediaObjList.add(mediaObj);
                } else {
                    String path = imgPathList.getString(i);
                    // Empty strings are dropped here, while mixOpen objects are always kept, even
                    // with an empty image URL.
                    if (!TextUtils.isEmpty(path)) {
                        path = filterAssetsURL(path);
                        mediaObjList.add(new MediaObj(path));
                    }
                }

            }
            L.i(TAG, "mediaObjList:" + mediaObjList);
            int index = args.optInt(1, 0); //默认首页指定为0
            JSONObject obj = args.optJSONObject(2);
            if (obj == null)
                obj = new JSONObject();
            boolean isSaveOnLongPress = obj.optBoolean("isSave", false); // 默认不显示长单击menu
            String customCache = obj.optString("customCachePath", "");
            WaterPhotoOptions options = processParams(obj);
            GlobalImageBrowserParams.ToolbarParams toolbarParams = parseToolbarParams(obj.optJSONObject("toolBar"));
            L.i(TAG, "toolbarParams: " + toolbarParams);
            builder.setWaterOptions(options).setSaveOnLongPress(isSaveOnLongPress)
                    .setToolbarParams(toolbarParams);
            if (mediaObjList.size() != 0) {
                builder.build();
                Intent intent = new Intent(cordova.getActivity(), ImagePagerActivity.class);
                // 大列表不放入intent，改用静态字段传递
                if (mediaObjList.size() < 200) {
                    // For example, 150 items travel as a parcelled extra, while 250 are placed in
                    // ImagePagerActivity.sMediaObjList, which the activity reads when the extra is
                    // absent.
                    intent.putParcelableArrayListExtra("mediaObjList", mediaObjList);
                } else {
                    ImagePagerActivity.sMediaObjList = mediaObjList;
                }
                intent.putExtra("customCacheDir", customCache);
                intent.putExtra("selectIndex", index);
                if ("openWithCallback".equals(action) || "mixOpen".equals(action)) {
                    isCallback = true;
                    // Only these modes hand the receiver a callback; a plain open clears it, so
                    // browser broadcasts are then dropped.
                    mReceiver.setCallback(callbackContext);
                } else {
                    isCallback = false;
                    mReceiver.setCallback(null);
                }
                cordova.startActivityForResult(this, intent, CODE_REQUEST_BROWSER);
                // The opening call's context is kept so onActivityResult can report closing to it.
                mCallbackContext = callbackContext;
                if (isCallback) {
                    callback(ON_OPEN, callbackContext, true);
                } else {
                    success(callbackContext);
                }
            } else {
                // With an empty list, only openWithCallback reports through the event callback;
                // open and mixOpen fail with a plain error.
                if ("openWithCallback".equals(action)) {
                    callback(ON_ERROR, callbackContext, false, "no image data");
                } else {
                    error(callbackContext, "no image data");
                }
            }
        } else if ("videoSaveComplete".equals(action)) {
            // Expects an object at argument 0 with videoPath and downloadPath;
            // ImagePagerActivity.onNewIntent uses them to find the matching video page and update
            // its header state.
            String videoPath = args.optJSONObject(0).getString(PARAM_VIDEO_PATH);
            String downloadPath = args.optJSONObject(0).getString("downloadPath");
            if (!TextUtils.isEmpty(videoPath)) {
                Intent intent = new Intent(cordova.getActivity(), ImagePagerActivity.class);
                intent.putExtra(PARAM_VIDEO_PATH, videoPath);
                intent.putExtra("downloadPath", downloadPath);
                cordova.getActivity().startActivity(intent);
                success(callbackContext);
            } else {
                error(callbackContext, "videoPath is empty");
            }
        } else {
            return false;
        }
        return true;
    }

    /**
     *  解析toolbar参数，不显示时返回null
     */
    private GlobalImageBrowserParams.ToolbarParams parseToolbarParams(JSONObject toolBar) {
        if(toolBar==null || !toolBar.optBoolean("isShow",false))
            return  null;
        GlobalImageBrowserParams.ToolbarParams params=new GlobalImageBrowserParams.ToolbarParams();

        params.setShow(true);
        // The change option defaults to shown when isShowChange is absent.
        params.setShowChange(toolBar.optBoolean("isShowChange",true));
        // 保存时选项，默认为1、2
        JSONArray changeOptions=toolBar.optJSONArray("changeOption");
        // Without a changeOption array the save options default to [1, 2]; entries that are not
        // numbers become 0 through optInt.
        if(changeOptions==null){
            changeOptions=new JSONArray();
            changeOptions.put(1);
            changeOptions.put(2);
        }

        int[] options=new int[changeOptions.length()];
        for (int i = 0; i < changeOptions.length(); i++) {
            options[i]=changeOptions.optInt(i);
        }
        params.setSavePhotoOptions(options);
        return  params;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // A plain open leaves isCallback false, so it gets no close event.
        if (requestCode == CODE_REQUEST_BROWSER && this.isCallback && mCallbackContext != null) {
            callback(ON_CLOSE, mCallbackContext, false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mReceiver != null) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mReceiver);
        }
    }

    private WaterPhotoOptions processParams(JSONObject params) {
        WaterPhotoOptions.Builder builder = new WaterPhotoOptions.Builder();
        // Missing keys take these defaults: empty text, white text, a #40000000 background (black
        // with alpha 0x40 out of 0xFF), and 3 for both orientations.
        builder.setText(params.optString(PARAM_TEXT)).
                setTextColor(params.optString(PARAM_TEXT_COLOR, "#FFFFFF")).
                setTextBackgroundColor(params.optString(PARAM_TEXT_BACKGROUND, "#40000000")).
                setTextHorizontalOrient(params.optInt(PARAM_TEXT_ORIENT_HORIZONTAL, 3)).
                setTextVerticalOrient(params.optInt(PARAM_TEXT_ORIENT_VERTICAL, 3));
        return builder.build();
    }

    // 将assets下的相对路径转换为本地www目录中的文件路径
    private String filterAssetsURL(String url) {
        int index = url.indexOf("www");
        if (url.startsWith("assets") && index != -1) {
            url = new File(StorageUtils.getWwwDir(cordova.getActivity()), url.substring(index)).getAbsolutePath();
            url = "file://" + url;
        }
        return url;
    }

    public MediaObj createMediaObjFromJson(JSONObject jsonObject) {
        // optString returns an empty string for a missing key, so an image-only entry gets an
        // empty, not null, video URL.
        String imgUrl = jsonObject.optString(PARAM_IMG_URL);
        String videoUrl = jsonObject.optString(PARAM_VIDEO_PATH);
        String description = jsonObject.optString(PARAM_DESCRIPTION);

        imgUrl = filterAssetsURL(imgUrl);
        return new MediaObj(imgUrl, videoUrl, description);
    }

    /**
     * One browser item: an image URL with an optional video URL and description, passed to the
     * activity by parcel or through the static list.
     */
    public static class MediaObj implements Parcelable {
        private String videoUrl;
        private String imgUrl;
        private String description = null;
        /**
         * showHeadProgress and downloadPath are not written to the parcel, so a parcelled item
         * starts with false and null for them.
         */
        private boolean showHeadProgress = false;
        private String downloadPath;

        public MediaObj(String imageUrl) {
            this.imgUrl = imageUrl;
            this.videoUrl = null;
        }

        public MediaObj(String imageUrl, String videoUrl) {
            this.videoUrl = videoUrl;
            this.imgUrl = imageUrl;
        }

        public MediaObj(String imageUrl, String videoUrl, String description) {
            this.imgUrl = imageUrl;
            this.videoUrl = videoUrl;
            this.description = description;
        }

        /**
         * Reads fields in the order writeToParcel writes them; the two must be changed together.
         */
        public MediaObj(Parcel in) {
            imgUrl = in.readString();
            videoUrl = in.readString();
            description = in.readString();
        }

        public String getVideoUrl() {
            return videoUrl;
        }

        public String getImgUrl() {
            return imgUrl;
        }

        public void setVideoUrl(String videoUrl) {
            this.videoUrl = videoUrl;
        }

        public void setImgUrl(String imgUrl) {
            this.imgUrl = imgUrl;
        }

        public static final Creator<MediaObj> CREATOR = new Creator<MediaObj>() {
            @Override
            public MediaObj createFromParcel(Parcel in) {
                return new MediaObj(in);
            }

            @Override
            public MediaObj[] newArray(int size) {
                return new MediaObj[size];
            }
        };

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imgUrl);
            dest.writeString(videoUrl);
            dest.writeString(description);
        }

        public boolean isShowHeadProgress() {
            return showHeadProgress;
        }

        public void setShowHeadProgress(boolean showHeadProgress) {
            this.showHeadProgress = showHeadProgress;
        }

        public String getDownloadPath() {
            return downloadPath;
        }

        public void setDownloadPath(String downloadPath) {
            this.downloadPath = downloadPath;
        }

        /**
         * Copies only the two URLs; description, progress and download path are left at their
         * defaults.
         */
        public MediaObj copyInit() {
            return new MediaObj(imgUrl, videoUrl);
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        @Override
        public String toString() {
            return "MediaObj{" +
                    "videoUrl='" + videoUrl + '\'' +
                    ", imgUrl='" + imgUrl + '\'' +
                    '}';
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;

            MediaObj mediaObj = (MediaObj) o;

            if (videoUrl != null ? !videoUrl.equals(mediaObj.videoUrl) : mediaObj.videoUrl != null) return false;
            return imgUrl != null ? imgUrl.equals(mediaObj.imgUrl) : mediaObj.imgUrl == null;

        }

        @Override
        public int hashCode() {
            int result = videoUrl != null ? videoUrl.hashCode() : 0;
            result = 31 * result + (imgUrl != null ? imgUrl.hashCode() : 0);
            return result;
        }
    }

    /**
     * Turns the browser's local broadcasts into callbacks on the context set by the latest
     * callback-style open; with no context set, every action is ignored, except that an image URL
     * is still resolved to a file first.
     */
    private class LoadImageReceiver extends BroadcastReceiver {
        private CallbackContext mCallback;

        public CallbackContext getCallback() {
            return mCallback;
        }

        public void setCallback(CallbackContext callbackContext) {
            this.mCallback = callbackContext;

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action.equals(IMAGE_BROWSER_ACTION)) {
                String url = intent.getStringExtra("url");
                if (url.indexOf("error://") != -1) {
                    if (mCallback != null) {
                        callback(ON_ERROR, mCallback, true, getErrJson(-1, url));
                    }
                    return;
                }
                // A local image's file name is the text after the last "/" of the URL; a network
                // image is the file the browser's disk cache wrote for the URL (its folder and name).
                String filename = url.substring(url.lastIndexOf("/") + 1, url.length());
                String path = null;
                try {
                    // If storage is unavailable, path stays null, and new File(null, name) below
                    // then yields the bare file name.
                    path = StorageUtils.getImagesDir(context);
                } catch (NoSdcardException e) {
                    e.printStackTrace();
                } catch (SdcardNoSpaceException e) {
                    e.printStackTrace();
                }
                // Only URLs starting with http or ftp are looked up in the image loader's disk
                // cache; anything else is looked up by name in the images folder.
                File file = url.startsWith("http") || url.startsWith("ftp")
                        ? ImageLoader.getInstance().getDiskCache().get(url) : new File(path, filename);
                L.d(TAG, "path:" + file.getAbsolutePath() + ", url:" + url);
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("url", url);
                    obj.put("path", file.getAbsolutePath());
                    if (mCallback != null) {
                        callback(ON_DOWNLOADIMAGE, mCallback, true, obj);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else if (action.equals(IMAGE_SAVE_ACTION)) {
                if (mCallback != null) {
                    callback(ON_SAVE, mCallback, true);
                }
            } else if (action.equals(IMAGE_EXCHANGE_ACTION)) {
                if (mCallback != null) {
                    try {
                        JSONObject obj = new JSONObject();
                        obj.put("imagePath", intent.getStringExtra("imagePath"));
                        obj.put("exchangePath", intent.getStringExtra("exchangePath"));
                        // changeMode is -1 when the extra is absent.
                        obj.put("changeMode", intent.getIntExtra("changeMode", -1));
                        callback(ON_EXCHANGE, mCallback, true, obj);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }

            } else if (action.equals(ERROR_ACTION)) {
                if (mCallback != null) {
                    // The code and message come from ImagePagerActivity.sendErrorReceiver; the
                    // code defaults to -1 if the extra is missing.
                    callback(ON_ERROR, mCallback, true,
                            getErrJson(intent.getIntExtra("errorCode", -1), intent.getStringExtra("errorMsg")));
                }
            } else if (action.equals(IMAGE_BEFORE_SAVE_ACTION)) {
                // The before-save event carries only the video path string, which is null when the
                // extra is absent.
                String videoPath = intent.getStringExtra(PARAM_VIDEO_PATH);
                if (mCallback != null) {
                    callback(ON_SAVE_BEFORE, mCallback, true, videoPath);
                }
            }
        }
    }
}
