/*
 * Implements the picker's entry points: launching the system or custom camera, album pickers and
 * image editors, and processing or inspecting images and videos already on disk. Launch methods
 * validate their arguments, store the target paths and options in fields, and start an activity
 * through the delegate with a request code. onActivityResult later routes that code to a handler
 * on the single worker thread, which copies picked or edited files onto the stored targets and
 * posts an event on the default EventBus. Processing and info methods answer through an
 * OnResultCallback instead, mostly from the worker thread. The stored fields outlive activity
 * recreation only when the host forwards onSaveInstanceState and onRestoreInstanceState.
 */
package com.zalrevio.library_photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lzy.okgo.utils.IOUtils;
import com.zalrevio.library_medio.activity.TakePhotoActivity;
import com.zalrevio.library_photo.bean.EditImageResult;
import com.zalrevio.library_photo.bean.ImageInfo;
import com.zalrevio.library_photo.bean.SelectPhotoResult;
import com.zalrevio.library_photo.bean.VideoInfo;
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
import com.zalrevio.library_photo.util.Checker;
import com.zalrevio.library_photo.util.CommonUtils;
import com.zalrevio.library_photo.util.FileHelper;
import com.zalrevio.library_photo.util.GlideEngine;
import com.zalrevio.library_photo.util.ImageEditor;
import com.zalrevio.library_photo.util.VideoUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.SelectionCreator;
import com.zhihu.matisse.internal.ui.EditPreviewActivity;
import com.zhihu.matisse.internal.utils.PathUtils;
import com.zhihu.matisse.ui.MatisseActivity;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import me.alnerix.imaging.IMGEditIntent;
import me.alnerix.imaging.core.util.ExifInterfaceCompat;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * The main implementation class.
 * Also, this class manages the preservation and recovery of data under extreme conditions.
 */
public class ImagePickerImpl implements IImagePicker {
    /**
     * Single worker thread named ImagePicker. Every task submitted here (processing, info reads,
     * result dispatch and album saving) runs one at a time in submission order, so result handlers
     * never run at the same time as each other.
     */
    private ExecutorService threadPool = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r);
            thread.setName("ImagePicker");
            return thread;
        }
    });

    /**
     * Parses output paths into Uris and starts activities for result. Every launch in this class
     * goes through it, so the request codes used here must match the switch in onActivityResult.
     */
    private CordovaDelegate mDelegate;
    private Activity mActivity;

    /**
     * Destination of the current camera capture. openCamera sets it before the camera starts, and
     * onTakePhoto and onTakeVideo read it after the camera returns.
     */
    private String takePath;
    /**
     * Target paths of the current album request, in the caller's order. The mixed photo/video
     * handler removes entries as it matches them, so after that handler runs the list is shorter.
     */
    private ArrayList<String> selPaths;
    /**
     * Per-group outcomes of a multi-image edit. editImage fills it with validation errors, and
     * onMultiEditImage appends the outcome of each remaining group and posts the whole list.
     */
    private ArrayList<EditImageResult> editImageResults;

    /**
     * Options of the last camera, album and edit requests. The result handlers read them and post
     * a -1 error event when they are null, as after a restart without restored state.
     */
    private OpenCameraOption cameraOption;
    private OpenAlbumOption albumOption;
    private EditImageOption editImageOption;

    /**
     * Holds the activity used for intents, dialogs and media scanning. Nothing is launched until a
     * public method is called.
     */
    public ImagePickerImpl(Activity activity, CordovaDelegate delegate) {
        mActivity = activity;
        mDelegate = delegate;
    }

    @Override
    public void destroy() {
        // shutdown stops new submissions but lets tasks already queued, such as a pending result
        // handler, finish. Any later call that submits work then has it rejected by the executor.
        if (threadPool != null && !threadPool.isShutdown()) {
            threadPool.shutdown();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores all request state under fixed keys, and onRestoreInstanceState reads the same
        // keys, so renaming a key on one side alone loses that value. The option classes and
        // EditImageResult must be Parcelable for these calls to compile.
        outState.putString("takePath", takePath);
        outState.putParcelable("cameraOption", cameraOption);
        outState.putStringArrayList("selPaths", selPaths);
        outState.putParcelable("albumOption", albumOption);
        outState.putParcelable("editImageOption", editImageOption);
        outState.putParcelableArrayList("editImageResults", editImageResults);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        // A missing key reads back as null, which the result handlers answer with a -1 error event
        // rather than a crash.
        takePath = savedInstanceState.getString("takePath");
        cameraOption = savedInstanceState.getParcelable("cameraOption");
        selPaths = savedInstanceState.getStringArrayList("selPaths");
        albumOption = savedInstanceState.getParcelable("albumOption");
        editImageOption = savedInstanceState.getParcelable("editImageOption");
        editImageResults = savedInstanceState.getParcelableArrayList("editImageResults");
    }

    @Override
    public void openCamera(@NonNull String path, @NonNull OpenCameraOption option) {
        // Errors here are reported by posting the event, not by throwing. Validation only sets a
        // code and message, and the single check further down decides whether to stop.
        String dest = CommonUtils.parsePath(path);
        OpenCameraEvent event = new OpenCameraEvent();
        if (CommonUtils.isEmpty(dest)) {
            event.setCode(1001);
            event.setMessage("path不能为空");
        } else {
            // 校验参数
            switch (option.getSourceType()) {
                // The extension must match the capture type, e.g. a video request whose path ends
                // in .jpg fails here. Any other source type passes validation unchecked.
                case video:
                    if (!Checker.isVideoPath(dest)) {
                        event.setCode(1001);
                        event.setMessage("非视频路径");
                    }
                    break;
                case photo:
                    if (!Checker.isImagePath(dest)) {
                        event.setCode(1001);
                        event.setMessage("非图片路径");
                    }
                    break;
                default:
                    break;
            }
        }

        // A newly created event counts as valid while its code reads 0, so any code set above
        // aborts before any state is touched.
        if (event.getCode() != 0) {
            EventBus.getDefault().post(event);
            return;
        }

        // 保存当前数据
        takePath = dest;
        // Path and option are saved before the camera starts because the result arrives in a
        // separate onActivityResult call, possibly after the activity was recreated.
        // Checker.checkValid then runs on the path before it becomes the Uri passed in
        // EXTRA_OUTPUT.
        cameraOption = option;
        Checker.checkValid(takePath);
        Uri uri = mDelegate.parse(takePath);

        // 打开系统相机
        Intent intent;
        // The request code chosen here routes the result: 2 goes to onTakeVideo, 5 to the
        // onTakePhoto overload that reads data, and 1 to the plain onTakePhoto. A source type
        // other than video or photo saves state but launches nothing.
        switch (option.getSourceType()) {
            case video:
                OpenCameraOption.VideoConfig videoConfig = option.getVideoConfig();
                intent = CommonUtils.generateSystemIntent(mActivity, MediaStore.ACTION_VIDEO_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                // The duration limit is passed through unchanged, and MediaStore reads
                // EXTRA_DURATION_LIMIT in seconds.
                intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, videoConfig.getRecordDuration());
                mDelegate.startActivityForResultImpl(intent, 2);
                break;
            case photo:
                OpenCameraOption.PhotoConfig photoConfig = option.getPhotoConfig();
                // The custom camera receives the plain path rather than the delegate's Uri and
                // returns the final path in its own result extra. The system camera instead writes
                // to the Uri given in EXTRA_OUTPUT.
                if (photoConfig != null && photoConfig.isCustomCamera()) {
                    intent = new Intent(mActivity, TakePhotoActivity.class);
                    intent.putExtra(TakePhotoActivity.EXTRA_PATH, dest);
                    intent.putExtra(TakePhotoActivity.EXTRA_HIGH_QUALITY, photoConfig.isHighQuality());
                    if (photoConfig.isEdit()) {
                        intent.putExtra(TakePhotoActivity.EXTRA_EDIT_CONFIG, photoConfig.getEditConfig());
                    }
                    mDelegate.startActivityForResultImpl(intent, 5);
                } else {
                    intent = CommonUtils.generateSystemIntent(mActivity, MediaStore.ACTION_IMAGE_CAPTURE);
                    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                    mDelegate.startActivityForResultImpl(intent, 1);
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void openAlbumForVideoAndPhoto(@NonNull ArrayList<String> paths, @NonNull OpenAlbumOption options) {
        // An empty list is rejected by event before anything is stored, so the previous request's
        // selPaths and albumOption stay in place.
        if (paths.isEmpty()) {
            OpenAlbumEvent event = new OpenAlbumEvent();
            event.setCode(1001);
            event.setMessage("paths不能为空");
            EventBus.getDefault().post(event);
            return;
        }
        // The cap falls back to the number of target paths when it is non-positive or larger than
        // that number. With three paths, 0 or 5 becomes 3 while 2 stays 2.
        int maxSelectable = options.getMaxVPSize();
        if (maxSelectable > paths.size() || maxSelectable <= 0) {
            maxSelectable = paths.size();
        }
        int videoCount = 0;
        int imageCount = 0;
        for (int i = 0; i < paths.size(); i++) {
            String path = paths.get(i);
            if (TextUtils.isEmpty(path)) {
                OpenAlbumEvent event = new OpenAlbumEvent();
                event.setCode(1001);
                event.setMessage("path不能为空");
                EventBus.getDefault().post(event);
                return;
            }
            // Classification uses the lower-cased suffix only, so 'A.MP4' counts as video while
            // 'a.jpeg' or 'a.png' is rejected. The first bad entry aborts the whole call.
            if (path.toLowerCase().endsWith("mp4")) { // 目前只支持mp4视频
                videoCount++;
            } else if (path.toLowerCase().endsWith("jpg")) {
                imageCount++;
            } else {
                OpenAlbumEvent event = new OpenAlbumEvent();
                event.setCode(1001);
                event.setMessage("paths格式只支持jpg和mp4");
                EventBus.getDefault().post(event);
                return;
            }

            // The caller's list is rewritten in place with parsed paths. An early return leaves
            // the entries before the failing one already rewritten.
            paths.set(i, CommonUtils.parsePath(path));
        }

        selPaths = paths;
        albumOption = options;
        // Matisse
        EnumSet<MimeType> types;
        // The picker shows only images when every target is a jpg, only videos when every target
        // is an mp4, and both kinds otherwise.
        if (videoCount == 0) {
            types = EnumSet.of(MimeType.JPEG, MimeType.PNG, MimeType.BMP, MimeType.WEBP);
        } else if (imageCount == 0) {
            types = EnumSet.of(MimeType.MPEG, MimeType.MP4, MimeType.MKV, MimeType.AVI);
        } else {
            types = EnumSet.of(MimeType.MPEG, MimeType.MP4, MimeType.MKV, MimeType.AVI, MimeType.JPEG, MimeType.PNG, MimeType.BMP, MimeType.WEBP);
        }
        // The builder chain is used only for its configuration. The activity itself is started
        // below with a plain intent to MatisseActivity, so all settings must be applied before
        // that intent is sent.
        SelectionCreator creator = Matisse.from(mActivity)
                .choose(types)
                .theme(R.style.Matisse_Custom)
                .autoHideToolbarOnSingleTap(true)
                .capture(false)
                .isEdit(options.isEdit())
                .editConfig(options.getEditConfig())
                .countable(paths.size() > 1)
                .spanCount(4)
                .thumbnailScale(0.85f)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                .imageEngine(new GlideEngine());

        creator.maxVPSize(maxSelectable);
        // With mixed targets each type gets its own cap equal to its target count, e.g. two jpg
        // and one mp4 allow up to two images and one video. Otherwise the single overall cap
        // applies.
        if (videoCount > 0 && imageCount > 0) {
            creator.maxSelectablePerMediaType(imageCount, videoCount).showSingleMediaType(false);
        } else {
            creator.maxSelectable(maxSelectable).showSingleMediaType(true);
        }

        Intent intent = new Intent(mActivity, MatisseActivity.class);
        // Request code 10 sends the result to onOpenCustomAlbumForVideoAndPhoto, which matches
        // picks to targets by media type rather than by position.
        mDelegate.startActivityForResultImpl(intent, 10);
    }

    @Override
    public void openAlbumForVideo(@NonNull ArrayList<String> paths, @NonNull OpenAlbumOption options) {
        if (paths.isEmpty()) {
            OpenAlbumEvent event = new OpenAlbumEvent();
            event.setCode(1001);
            event.setMessage("paths不能为空");
            EventBus.getDefault().post(event);
            return;
        }

        // Unlike the mixed variant, entries are not checked for emptiness or extension here. Each
        // one is only parsed in place.
        for (int i = 0; i < paths.size(); i++) {
            paths.set(i, CommonUtils.parsePath(paths.get(i)));
        }

        selPaths = paths;
        albumOption = options;
        // Editing is switched off on the stored option, which is the caller's own object, so video
        // picks are copied without an editor step.
        albumOption.setEdit(false); // 不支持编辑
        // Custom mode caps the selection at the number of targets and returns through request 9.
        // System mode uses ACTION_PICK with request 3, whose handler takes one picked item and
        // copies it onto the first target.
        if (options.isCustomMode()) {
            // Matisse
            Matisse.from(mActivity)
                    .choose(EnumSet.of(MimeType.MPEG, MimeType.MP4, MimeType.QUICKTIME, MimeType.MKV, MimeType.AVI))
                    .theme(R.style.Matisse_Custom)
                    .showSingleMediaType(true)
                    .autoHideToolbarOnSingleTap(true)
                    .capture(false)
                    .countable(paths.size() > 1)
                    .spanCount(4)
                    .maxSelectable(paths.size())
                    .thumbnailScale(0.85f)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .imageEngine(new GlideEngine());

            Intent intent = new Intent(mActivity, MatisseActivity.class);
            mDelegate.startActivityForResultImpl(intent, 9);
        } else {
            // 打开系统相冊
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("video/*");
            mDelegate.startActivityForResultImpl(intent, 3);
        }
    }

    @Override
    public void openAlbum(@NonNull ArrayList<String> paths, @NonNull OpenAlbumOption options) {
        if (paths.isEmpty()) {
            OpenAlbumEvent event = new OpenAlbumEvent();
            event.setCode(1001);
            event.setMessage("paths不能为空");
            EventBus.getDefault().post(event);
            return;
        }

        for (int i = 0; i < paths.size(); i++) {
            paths.set(i, CommonUtils.parsePath(paths.get(i)));
        }

        selPaths = paths;
        albumOption = options;
        // Custom mode returns through request 4, where picks are paired with targets by index.
        // System mode shares request 3 with the video picker and yields a single image for the
        // first target.
        if (options.isCustomMode()) {
            // Matisse
            Matisse.from(mActivity)
                    .choose(MimeType.ofImage(true))
                    .theme(R.style.Matisse_Custom)
                    .showSingleMediaType(true)
                    .autoHideToolbarOnSingleTap(true)
                    .capture(false)
                    .countable(paths.size() > 1)
                    .spanCount(4)
                    .maxSelectable(paths.size())
                    .thumbnailScale(0.85f)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .isEdit(options.isEdit())
                    .editConfig(options.getEditConfig())
                    .imageEngine(new GlideEngine());

            Intent intent = new Intent(mActivity, MatisseActivity.class);
            mDelegate.startActivityForResultImpl(intent, 4);
        } else {
            // 打开系统相冊
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_PICK);
            intent.setType("image/*");
            mDelegate.startActivityForResultImpl(intent, 3);
        }
    }

    @Override
    public void imageProcess(@NonNull String path, @NonNull ImageProcessOption option, @NonNull final OnResultCallback<File> callback) {
        // Validation stops at the first failure and reports through the callback on the calling
        // thread. The checks run in this order: empty path, missing file, non-image content.
        final String dest = CommonUtils.parsePath(path);
        if (CommonUtils.isEmpty(dest)) {
            callback.onError(1001, "path不能为空");
            return;
        }
        if (!Checker.isValidPath(dest)) {
            callback.onError(1001, "图片不存在");
            return;
        }
        if (!Checker.isImage(dest)) {
            callback.onError(1001, "非图片文件");
            return;
        }

        final File srcFile = new File(dest);
        // The exact float comparison skips work only when the ratio is exactly 1.0, nothing is
        // watermarked and the original is kept. The file is still saved to the album if requested.
        if (option.isKeepOrigin() && option.getRatio() == 1.0f && option.getWatermarkConfig() == null) {
            if (option.isSaveToAlbum()) {
                CommonUtils.syncToAlbum(mActivity, srcFile);
            }
            callback.onResult(srcFile);
            return;
        }
        // Editing runs on the worker thread, and the callback fires there too. The callback
        // receives the same File object that was handed to ImageEditor.execute, not a new file.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                ImageEditor.execute(mActivity, srcFile, option);
                if (option.isSaveToAlbum()) {
                    CommonUtils.syncToAlbum(mActivity, srcFile);
                }
                callback.onResult(srcFile);
            }
        });
    }

    @Override
    public void videoProcess(@NonNull String path, @NonNull final VideoProcessOption option, @NonNull final OnResultCallback<File> callback) {
        // Same validation order as imageProcess, but checking for video content and using
        // video-specific messages.
        String dest = CommonUtils.parsePath(path);
        if (CommonUtils.isEmpty(dest)) {
            callback.onError(1001, "path不能为空");
            return;
        }
        if (!Checker.isValidPath(dest)) {
            callback.onError(1001, "视频不存在");
            return;
        }
        if (!Checker.isVideo(dest)) {
            callback.onError(1001, "非视频文件");
            return;
        }

        // Compression is skipped only when the ratio is exactly 1.0 and saving to the album is
        // requested together. A ratio of 1.0 without saving still goes through VideoUtils.compress
        // into a temp file.
        if (option.getRatio() == 1.0f && option.isSaveToAlbum()) {
            File oldFile = new File(dest);
            CommonUtils.syncToAlbum(mActivity, oldFile);
            callback.onResult(oldFile);
            return;
        }

        File oldFile = new File(dest);
        // Compression writes to a temporary file derived from the source. onCompleted hands the
        // resulting file to the callback instead of the original.
        File tempFile = FileHelper.createTempFile(oldFile);
        VideoUtils.compress(oldFile, tempFile, option.getRatio(), new VideoUtils.CompressListener() {
            // The dialog exists only between onStart and one of the terminal callbacks. Each
            // terminal callback reports first and dismisses afterwards, and the null checks cover
            // a callback that arrives without onStart.
            private ProgressDialog dialog;

            @Override
            public void onStart() {
                dialog = new ProgressDialog(mActivity);
                dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                dialog.setMessage("视频处理中");
                dialog.show();
            }

            @Override
            public void onProgress(double progress) {
                if (dialog != null) {
                    // Progress is a fraction scaled by the dialog maximum. With the default
                    // maximum of 100, a progress of 0.37 shows 37.
                    int max = dialog.getMax();
                    int percent = (int) (max * progress);
                    dialog.setProgress(percent);
                }
            }

            @Override
            public void onCompleted(File newFile) {
                // The album sync happens before the callback, so the caller hears about the file
                // only after it has been handed to CommonUtils.syncToAlbum.
                if (option.isSaveToAlbum()) {
                    CommonUtils.syncToAlbum(mActivity, newFile);
                }
                callback.onResult(newFile);
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onCanceled() {
                callback.onCancel();
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onFailed(Exception error) {
                // Failures are reported with code -1 and the converted exception text.
                callback.onError(-1, CommonUtils.transformThrowable(error));
                if (dialog != null) {
                    dialog.dismiss();
                }
            }
        });
    }

    @Override
    public void editImage(@NonNull EditImageOption options) {
        // An empty list is reported as a code on the event itself. Per-group validation errors are
        // reported as EditImageResult entries inside the result list instead.
        EditImageEvent event = new EditImageEvent();
        List<EditImageOption.PathGroup> pathGroups = options.getPathGroups();
        if (pathGroups.isEmpty()) {
            event.setCode(1001);
            event.setMessage("pathGroups不能为空");
            EventBus.getDefault().post(event);
            return;
        }

        // The option is stored before launching because onSingleEditImage and onMultiEditImage
        // read its path groups when the editor returns.
        editImageOption = options;
        if (pathGroups.size() == 1) {// 单个PathGroup, 直接编辑
            EditImageOption.PathGroup group = pathGroups.get(0);
            String validResult = group.checkValid();
            if (validResult != null) {
                List<EditImageResult> results = new ArrayList<>();
                results.add(EditImageResult.error(1001, group, validResult));
                event.setResult(results);
                EventBus.getDefault().post(event);
                return;
            }

            // A single group is edited directly on request 7. If build returns null, no activity
            // starts and no event is posted.
            Intent intent = new IMGEditIntent()
                    .srcPath(group.getSrcPath())
                    .destPath(group.getDestPath())
                    .editConfig(options.getOption())
                    .build(mActivity);
            if (intent != null) {
                mDelegate.startActivityForResultImpl(intent, 7);
            }
        } else {// 多个PathGroup, 使用Matisse.EditPreviewActivity
            // A fresh list replaces any results of an earlier multi-edit. Invalid groups are
            // recorded here with code 1001 and left out of the preview, and valid groups
            // contribute their source path.
            editImageResults = new ArrayList<>();
            ArrayList<String> paths = new ArrayList<>();
            List<EditImageOption.PathGroup> invalidGroups = new ArrayList<>();
            for (EditImageOption.PathGroup group : pathGroups) {
                String validResult = group.checkValid();
                if (validResult != null) {
                    invalidGroups.add(group);
                    editImageResults.add(EditImageResult.error(1001, group, validResult));
                } else {
                    paths.add(group.getSrcPath());
                }
            }

            // When every group is invalid, the editor is skipped and only the error entries are
            // posted.
            if (paths.isEmpty()) {// 参数错误
                event.setResult(editImageResults);
                EventBus.getDefault().post(event);
                return;
            }

            // Invalid groups are removed from the stored option so that onMultiEditImage iterates
            // only the groups that reached the editor and does not report them twice.
            editImageOption.getPathGroups().removeAll(invalidGroups); // 移除不合法的参数
            // As in the album methods, the Matisse builder only configures the edit preview.
            // EditPreviewActivity is then started directly with the valid source paths on request
            // 8.
            Matisse.from(mActivity)
                    .choose(MimeType.ofImage(true))
                    .theme(R.style.Matisse_Custom)
                    .showSingleMediaType(true)
                    .autoHideToolbarOnSingleTap(true)
                    .maxSelectable(pathGroups.size())
                    .thumbnailScale(0.85f)
                    .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)
                    .editConfig(options.getOption())
                    .isEdit(true)
                    .imageEngine(new GlideEngine());

            Intent intent = EditPreviewActivity.generateStarter(mActivity, paths);
            if (intent != null) {
                mDelegate.startActivityForResultImpl(intent, 8);
            }
        }
    }

    @Override
    public void getImageInfo(@NonNull String path, @NonNull final OnResultCallback<ImageInfo> callback) {
        // Validation runs synchronously. Reading EXIF and dimensions happens on the worker thread,
        // where the callback also fires.
        final String finalPath = CommonUtils.parsePath(path);
        if (CommonUtils.isEmpty(finalPath)) {
            callback.onError(1001, "path不能为空");
            return;
        }
        if (!Checker.isValidPath(finalPath)) {
            callback.onError(1001, "图片不存在");
            return;
        }
        if (!Checker.isImage(finalPath)) {
            callback.onError(1001, "非图片文件");
            return;
        }

        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                String dateTime = ExifInterfaceCompat.getExifDateTime(finalPath);
                // Width and height come from CommonUtils.getBitmapSize, size is the file length in
                // bytes, and the date is whatever ExifInterfaceCompat returns for the file.
                Point point = CommonUtils.getBitmapSize(finalPath);
                long size = new File(finalPath).length();
                ImageInfo info = new ImageInfo();
                info.setDateTime(dateTime);
                info.setWidth(point.x);
                info.setHeight(point.y);
                info.setSize(size);
                callback.onResult(info);
            }
        });
    }

    @Override
    public void getVideoInfo(@NonNull String path, @NonNull final GetVideoInfoOption option, @NonNull final OnResultCallback<VideoInfo> callback) {
        // Metadata is read on the worker thread with a single MediaMetadataRetriever. It is
        // released once the info and the optional frame are produced, or right away if the source
        // cannot be opened.
        final String finalPath = CommonUtils.parsePath(path);
        if (CommonUtils.isEmpty(finalPath)) {
            callback.onError(1001, "path不能为空");
            return;
        }
        if (!Checker.isValidPath(finalPath)) {
            callback.onError(1001, "视频不存在");
            return;
        }
        if (!Checker.isVideo(finalPath)) {
            callback.onError(1001, "非视频文件");
            return;
        }

        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                File videoFile = new File(finalPath);
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                // A file the platform cannot read is answered as an error, after the retriever is
                // freed; a value missing from the container (duration, size, rotation) is 0.
                try {
                    retriever.setDataSource(videoFile.getAbsolutePath());
                } catch (RuntimeException e) {
                    try {
                        retriever.release();
                    } catch (IOException ignored) {
                    }
                    callback.onError(-1, CommonUtils.transformThrowable(e));
                    return;
                }
                String date = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DATE);
                String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                String width = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
                String height = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
                // Rotation stays "0" below API 17, where METADATA_KEY_VIDEO_ROTATION does not
                // exist.
                String rotation = "0";
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
                }
                String datetime;
                // Without a container date, the file's last-modified time is formatted instead.
                if (TextUtils.isEmpty(date)) {
                    datetime = CommonUtils.transformerLongTime(videoFile.lastModified());
                } else {
                    datetime = CommonUtils.transformerVideoDate(date);
                }
                VideoInfo info = new VideoInfo();
                // Metadata values arrive as decimal strings, e.g. a duration of "12345"
                // milliseconds becomes 12345L. Absent keys map to 0.
                info.setDuration(duration == null ? 0 : Long.parseLong(duration));
                info.setWidth(width == null ? 0 : Integer.parseInt(width));
                info.setHeight(height == null ? 0 : Integer.parseInt(height));
                info.setRotate(rotation == null ? 0 : Integer.parseInt(rotation));
                info.setSize(videoFile.length());
                info.setDateTime(datetime);

                // A frame is extracted only when a frame path is requested. getFrameAtTime with no
                // arguments lets the platform pick a representative frame, which is saved as JPEG
                // at quality 85.
                if (!CommonUtils.isEmpty(option.getFirstFramePath())) {
                    File firstFrameFile = new File(CommonUtils.parsePath(option.getFirstFramePath()));
                    Checker.checkValid(firstFrameFile);
                    Bitmap bitmap = retriever.getFrameAtTime();
                    if (bitmap != null) {
                        FileOutputStream fos = null;
                        try {
                            // firstFramePath is set only after the stream opens and compress
                            // returns, so a failed open leaves it unset. The bitmap is recycled
                            // either way.
                            fos = new FileOutputStream(firstFrameFile);
                            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fos);
                            info.setFirstFramePath(firstFrameFile.getAbsolutePath());
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        } finally {
                            IOUtils.closeQuietly(fos);
                            bitmap.recycle();
                        }
                    }
                }
                try {
                    retriever.release(); // declared to throw from API 29 on
                } catch (IOException e) {
                    Timber.e(e);
                }
                callback.onResult(info);
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        // Every result is handled on the worker thread, after any task already queued. Handlers
        // may therefore run after this method returns and must not assume they are on the UI
        // thread.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                // Request codes map back to their launch sites: 1 system photo, 2 system video, 5
                // custom camera or post-capture editor, 3 system album, 4 custom image album, 10
                // mixed album, 6 editor after system album, 7 single edit, 8 multi edit, 9 custom
                // video album. Unknown codes are ignored.
                switch (requestCode) {
                    case 1:
                        onTakePhoto(resultCode);
                        break;
                    case 2:
                        onTakeVideo(resultCode);
                        break;
                    case 5:
                        onTakePhoto(resultCode, data);
                        break;
                    case 3:
                        onOpenSystemAlbum(resultCode, data);
                        break;
                    case 4:
                        onOpenCustomAlbum(resultCode, data);
                        break;
                    case 10:
                        onOpenCustomAlbumForVideoAndPhoto(resultCode, data);
                        break;
                    case 6:
                        onOpenSystemAlbumAndEditImage(resultCode, data);
                        break;
                    case 7:
                        onSingleEditImage(resultCode, data);
                        break;
                    case 8:
                        onMultiEditImage(resultCode, data);
                        break;
                    case 9:
                        onOpenCustomAlbumForVideo(resultCode, data);
                        break;
                }
            }
        });
    }

    /**
     * Handles the system camera result. Any result other than RESULT_OK posts code 999. On success
     * the handler either chains into the editor, or corrects orientation and then posts takePath.
     */
    private void onTakePhoto(int resultCode) {
        final OpenCameraEvent event = new OpenCameraEvent();
        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
            EventBus.getDefault().post(event);
        } else {
            if (takePath != null && cameraOption != null) { // 数据已保存
                OpenCameraOption.PhotoConfig photoConfig = cameraOption.getPhotoConfig();
                if (photoConfig != null && photoConfig.isEdit()) { // 编辑图片
                    // Source and destination are both takePath, so the editor writes over the
                    // capture. It returns through request 5 to the other onTakePhoto overload,
                    // which posts the event. overridePendingTransition(0, 0) removes the
                    // transition animation.
                    Intent intent = new IMGEditIntent()
                            .srcPath(takePath)
                            .destPath(takePath)
                            .editConfig(photoConfig.getEditConfig())
                            .build(mActivity);
                    if (intent != null) {
                        mDelegate.startActivityForResultImpl(intent, 5);
                        mActivity.overridePendingTransition(0, 0);
                    }
                } else {
                    // This nested submission goes to the same single worker, so it starts only
                    // after the current dispatch task has finished.
                    threadPool.submit(new Runnable() {
                        @Override
                        public void run() {
                            ImageEditor.correctOrientation(mActivity, takePath);
                            event.setResult(takePath);
                            EventBus.getDefault().post(event);
                        }
                    });
                }
            } else {
                event.setCode(-1);
                event.setMessage("takePath / cameraOption is null");
                EventBus.getDefault().post(event);
            }
        }
    }

    /**
     * Handles request 5 from either the custom camera or the post-capture editor. Both deliver the
     * final path in the string extra named result, and a missing extra is reported as an edit
     * failure.
     */
    private void onTakePhoto(int resultCode, @Nullable Intent data) {
        OpenCameraEvent event = new OpenCameraEvent();
        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else {
            if (data == null) {
                event.setCode(-1);
                event.setMessage("data is null");
            } else {
                String result = data.getStringExtra("result");
                if (result == null) {
                    event.setCode(-1);
                    event.setMessage("图片编辑失败");
                } else {
                    event.setResult(result);
                }
            }
        }
        EventBus.getDefault().post(event);
    }

    /**
     * The system video camera is expected to write to takePath, so success requires a file to
     * exist there. Otherwise the error message echoes the path.
     */
    private void onTakeVideo(int resultCode) {
        OpenCameraEvent event = new OpenCameraEvent();
        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else {
            if (takePath == null) {// 参数错误
                event.setCode(-1);
                event.setMessage("takePath is null");
            } else {
                File file = new File(takePath);
                if (!file.exists()) {
                    event.setCode(-1);
                    event.setMessage("路径:" + takePath + "不支持，请使用其他路径！");
                } else {
                    event.setResult(takePath);
                }
            }
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Handles a single system pick for either images or videos. Only the first stored target
     * receives the item.
     */
    private void onOpenSystemAlbum(int resultCode, Intent data) {
        OpenAlbumEvent event = new OpenAlbumEvent();
        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else {
            if (data == null || data.getData() == null || selPaths == null || albumOption == null) {// 参数错误
                event.setCode(-1);
                event.setMessage("data / selPaths / albumOption is null");
            } else {
                // 保存数据
                String srcPath = PathUtils.getPath(mActivity, data.getData());
                // The picked content Uri is resolved to a file path through PathUtils. The first
                // target is then validated before either editing or copying.
                String destPath = selPaths.get(0);
                Checker.checkValid(destPath);
                // With editing on, the editor writes to the target itself on request 6, and this
                // handler returns without posting. onOpenSystemAlbumAndEditImage posts the event
                // when the editor returns.
                if (albumOption != null && albumOption.isEdit()) {
                    Intent intent = new IMGEditIntent()
                            .srcPath(srcPath)
                            .destPath(destPath)
                            .editConfig(albumOption.getEditConfig())
                            .build(mActivity);
                    if (intent != null) {
                        mDelegate.startActivityForResultImpl(intent, 6);
                        mActivity.overridePendingTransition(0, 0);
                    }
                    return;
                }

                // A copy failure becomes a per-item error inside the results, while the event
                // itself keeps its code.
                List<SelectPhotoResult> results = new ArrayList<>();
                try {
                    FileHelper.copy(srcPath, destPath);
                    results.add(SelectPhotoResult.success(destPath));
                } catch (IOException e) {
                    String msg = CommonUtils.transformThrowable(e);
                    results.add(SelectPhotoResult.error(-1, destPath, msg));
                }
                event.setResult(results);
            }
        }
        EventBus.getDefault().post(event);
    }

    /**
     * Receives the editor launched from onOpenSystemAlbum and reports its result extra as one
     * successful SelectPhotoResult.
     */
    private void onOpenSystemAlbumAndEditImage(int resultCode, Intent data) {
        OpenAlbumEvent event = new OpenAlbumEvent();
        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else {
            if (data == null) {// 参数错误
                event.setCode(-1);
                event.setMessage("data is null");
            } else {
                String path = data.getStringExtra("result");
                if (path == null) {
                    event.setCode(-1);
                    event.setMessage("图片编辑失败");
                } else {
                    List<SelectPhotoResult> results = new ArrayList<>();
                    results.add(SelectPhotoResult.success(path));
                    event.setResult(results);
                }
            }
        }
        EventBus.getDefault().post(event);
    }

    private void onOpenCustomAlbum(int resultCode, @Nullable Intent data) {
        OpenAlbumEvent event = new OpenAlbumEvent();
        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else {
            if (data == null || selPaths == null || albumOption == null) {
                event.setCode(-1);
                event.setMessage("data / selPaths / albumOption is null");
            } else {
                // Picks are paired with targets by index, and the shorter list sets the count.
                // With three targets and two picks, only the first two targets are filled and the
                // third gets no entry at all.
                List<String> paths = Matisse.obtainPathResult(data);
                if (paths == null || paths.isEmpty()) {
                    event.setCode(-1);
                    event.setMessage("请选择图片");
                } else {
                    List<SelectPhotoResult> results = new ArrayList<>();
                    int size = Math.min(paths.size(), selPaths.size());
                    for (int i = 0; i < size; i++) {
                        String srcPath = paths.get(i);
                        String destPath = selPaths.get(i);
                        // Each target is checked on its own, so an empty or non-image target
                        // yields an error entry without stopping the remaining copies.
                        if (CommonUtils.isEmpty(destPath)) {
                            results.add(SelectPhotoResult.error(1001, destPath, "path不能为空"));
                        } else if (!Checker.isImagePath(destPath)) {
                            results.add(SelectPhotoResult.error(1001, destPath, "非图片路径"));
                        } else {
                            try {
                                Checker.checkValid(destPath);
                                FileHelper.copy(srcPath, destPath);
                                results.add(SelectPhotoResult.success(destPath));
                            } catch (IOException e) {
                                String msg = CommonUtils.transformThrowable(e);
                                results.add(SelectPhotoResult.error(-1, destPath, msg));
                            }
                        }
                    }
                    event.setResult(results);
                }
            }
        }
        EventBus.getDefault().post(event);
    }

    private void onOpenCustomAlbumForVideo(int resultCode, @Nullable Intent data) {
        OpenAlbumEvent event = new OpenAlbumEvent();
        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else {
            if (data == null || selPaths == null || albumOption == null) {
                event.setCode(-1);
                event.setMessage("data / selPaths / albumOption is null");
            } else {
                // Same pairing by index as onOpenCustomAlbum, but targets are not checked for an
                // image extension.
                List<String> paths = Matisse.obtainPathResult(data);
                if (paths == null || paths.isEmpty()) {
                    event.setCode(-1);
                    event.setMessage("请选择视频");
                } else {
                    List<SelectPhotoResult> results = new ArrayList<>();
                    int size = Math.min(paths.size(), selPaths.size());
                    for (int i = 0; i < size; i++) {
                        String srcPath = paths.get(i);
                        String destPath = selPaths.get(i);
                        if (CommonUtils.isEmpty(destPath)) {
                            results.add(SelectPhotoResult.error(1001, destPath, "path不能为空"));
                        } else {
                            try {
                                Checker.checkValid(destPath);
                                FileHelper.copy(srcPath, destPath);
                                results.add(SelectPhotoResult.success(destPath));
                            } catch (IOException e) {
                                String msg = CommonUtils.transformThrowable(e);
                                results.add(SelectPhotoResult.error(-1, destPath, msg));
                            }
                        }
                    }
                    event.setResult(results);
                }
            }
        }
        EventBus.getDefault().post(event);
    }

    private void onOpenCustomAlbumForVideoAndPhoto(int resultCode, Intent data) {
        OpenAlbumEvent event = new OpenAlbumEvent();
        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else {
            if (data == null || selPaths == null || albumOption == null) {
                event.setCode(-1);
                event.setMessage("data / selPaths / albumOption is null");
            } else {
                List<String> paths = Matisse.obtainPathResult(data);
                if (paths == null || paths.isEmpty()) {
                    event.setCode(-1);
                    event.setMessage("未选择媒体文件");
                } else {
                    List<SelectPhotoResult> results = new ArrayList<>();
                    // The loop count is fixed before matching starts. Each pick then consumes one
                    // target of its own kind from selPaths.
                    int size = Math.min(paths.size(), selPaths.size());
                    for (int i = 0; i < size; i++) {
                        String srcPath = paths.get(i);

                        // 按类型取出第一个匹配的目标路径并从列表中移除
                        String destPath = null;
                        String lowerSrcPath = srcPath.toLowerCase();
                        // A pick counts as an image by its suffix (jpg, jpeg, png, bmp or webp).
                        // Anything else is treated as a video and can only claim a target ending
                        // in mp4.
                        boolean isImage = lowerSrcPath.endsWith("jpg") || lowerSrcPath.endsWith("jpeg")
                                || lowerSrcPath.endsWith("png") || lowerSrcPath.endsWith("bmp") || lowerSrcPath.endsWith("webp");
                        // The first unused target of the right kind is taken and removed, e.g.
                        // targets [a.jpg, b.mp4] with picks [x.mp4, y.png] copy x.mp4 to b.mp4 and
                        // y.png to a.jpg. When no target of that kind is left, destPath stays null
                        // and an error entry is added.
                        Iterator<String> iterator = selPaths.iterator();
                        while (iterator.hasNext()) {
                            String path = iterator.next();
                            if (path.toLowerCase().endsWith("jpg") && isImage) {
                                iterator.remove();
                                destPath = path;
                                break;
                            } else if (path.toLowerCase().endsWith("mp4") && !isImage) {
                                iterator.remove();
                                destPath = path;
                                break;
                            }
                        }
                        if (CommonUtils.isEmpty(destPath)) {
                            results.add(SelectPhotoResult.error(1001, destPath, "path不能为空"));
                        } else {
                            Timber.e("src file "+srcPath);
                            Timber.e("dest file "+destPath);
                            try {
                                Checker.checkValid(destPath);
                                FileHelper.copy(srcPath, destPath);
                                results.add(SelectPhotoResult.success(destPath));
                            } catch (IOException e) {
                                String msg = CommonUtils.transformThrowable(e);
                                results.add(SelectPhotoResult.error(-1, destPath, msg));
                            }
                        }
                    }
                    event.setResult(results);
                }
            }
        }
        EventBus.getDefault().post(event);
    }

    private void onSingleEditImage(int resultCode, @Nullable Intent data) {
        EditImageEvent event = new EditImageEvent();
        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else {
            // A single edit maps back to the first path group of the stored option. The returned
            // path is only checked for presence, and the reported result is built from that group.
            if (data == null || editImageOption == null) {
                event.setCode(-1);
                event.setMessage("data / editImageOption is null");
            } else {
                String path = data.getStringExtra("result");
                if (path == null) {
                    event.setCode(-1);
                    event.setMessage("图片编辑失败");
                } else {
                    List<EditImageResult> results = new ArrayList<>();
                    EditImageOption.PathGroup pathGroup = editImageOption.getPathGroups().get(0);
                    results.add(EditImageResult.success(pathGroup));
                    event.setResult(results);
                }
            }
        }
        EventBus.getDefault().post(event);
    }

    private void onMultiEditImage(int resultCode, @Nullable Intent data) {
        EditImageEvent event = new EditImageEvent();
        if (resultCode != Activity.RESULT_OK) {
            event.setCode(999);
        } else {
            // editImageResults already holds the validation errors from editImage, so this handler
            // appends to it rather than starting a new list.
            if (data == null || editImageOption == null || editImageResults == null) {
                event.setCode(-1);
                event.setMessage("data / editImageOption / editImageResults is null");
            } else {
                List<EditImageOption.PathGroup> pathGroups = editImageOption.getPathGroups(); // 参数
                List<EditPreviewActivity.EditPathGroup> editPathGroups = data.getParcelableArrayListExtra("extra_result");
                if (editPathGroups == null) {
                    editPathGroups = new ArrayList<>();
                }
                // Each stored group is matched to the editor output by source path, and the first
                // match is copied onto the group's destination. A group with no match is reported
                // with code -1 as not edited.
                for (EditImageOption.PathGroup group : pathGroups) {
                    boolean found = false;
                    for (EditPreviewActivity.EditPathGroup editPathGroup : editPathGroups) {
                        if (group.getSrcPath().equals(editPathGroup.srcPath)) {
                            found = true;
                            try {
                                FileHelper.copy(editPathGroup.editedPath, group.getDestPath());
                                editImageResults.add(EditImageResult.success(group));
                            } catch (IOException e) {
                                e.printStackTrace();
                                editImageResults.add(EditImageResult.error(1001, group, "destPath填写错误，destPath: " + group.getDestPath()));
                            }
                            break;
                        }
                    }
                    if (!found) {
                        editImageResults.add(EditImageResult.error(-1, group, "图片未编辑"));
                    }
                }
                event.setResult(editImageResults);
            }
        }
        EventBus.getDefault().post(event);
    }

    @Override
    public void saveToAlbum(@NonNull final String path, @Nullable final String albumName, @NonNull final OnResultCallback<String> callback) {
        // All validation happens on the worker thread, so even argument errors reach the callback
        // asynchronously.
        threadPool.submit(new Runnable() {
            @Override
            public void run() {
                if (CommonUtils.isEmpty(path)) {
                    callback.onError(1001, "path不能为空");
                    return;
                }

                File src = new File(CommonUtils.parsePath(path));
                if (!src.exists() || !src.isFile()) {
                    callback.onError(1001, "文件不存在");
                    return;
                }

                // The target is a folder under the public DCIM directory: the named album if one
                // is given, otherwise an existing entry named camera in any letter case, otherwise
                // a new Camera folder.
                final File dirParent = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                if (dirParent == null || !dirParent.exists() || !dirParent.isDirectory()) {
                    callback.onError(-1, Environment.DIRECTORY_DCIM + "目录不存在");
                    return;
                }

                File dirTarget;
                if (CommonUtils.isEmpty(albumName)) {
                    File[] files = dirParent.listFiles(new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            return dir.isDirectory() && "camera".equalsIgnoreCase(name);
                        }
                    });
                    if (files != null && files.length > 0) {
                        dirTarget = files[0];
                    } else {
                        dirTarget = new File(dirParent, "Camera");
                    }
                } else {
                    dirTarget = new File(dirParent, albumName);
                }
                // IOUtils.createFolder makes the target folder before the copy destination inside
                // it is built.
                IOUtils.createFolder(dirTarget);

                try {
                    File dest = new File(dirTarget, src.getName());
                    // A file with the same name and byte length is taken as already saved and is
                    // not copied again, e.g. an existing 2048-byte file for a 2048-byte source.
                    // Either way the destination is still scanned and reported.
                    if (!dest.exists() || dest.length() != src.length()) { // 未保存过
                        FileHelper.copy(src, dest);

                        // 保存照片修改时间
                        BitmapFactory.Options options = new BitmapFactory.Options();
                        // Decoding bounds only reads the header to learn the MIME type without
                        // allocating pixels. The EXIF date is written only when that type contains
                        // jpeg.
                        options.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(dest.getAbsolutePath(), options);
                        String mimeType = options.outMimeType;
                        if (mimeType != null && mimeType.contains("jpeg")) { // 目前只支持JPEG格式
                            ExifInterface exifInterface = ExifInterfaceCompat.newInstance(dest.getAbsolutePath());
                            exifInterface.setAttribute(ExifInterface.TAG_DATETIME, String.valueOf(System.currentTimeMillis()));
                            exifInterface.saveAttributes();
                        }
                    }

                    // Without an activity the task ends here with no callback, after the file has
                    // already been copied.
                    if (mActivity == null) {
                        return;
                    }

                    // 更新相册
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // The callback is called from the scan listener; on older APIs after the
                        // broadcast.
                        MediaScannerConnection.scanFile(mActivity, new String[]{dest.getAbsolutePath()}, null, new MediaScannerConnection.OnScanCompletedListener() {
                            @Override
                            public void onScanCompleted(String path, Uri uri) {
                                callback.onResult(path);
                            }
                        });
                    } else {
                        // Older platforms are refreshed with an ACTION_MEDIA_MOUNTED broadcast for
                        // the file, and the path is reported at once rather than after a scan.
                        Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.fromFile(dest));
                        mActivity.sendBroadcast(intent);
                        callback.onResult(dest.getAbsolutePath());
                    }
                } catch (IOException e) {
                    // Failures from the copy or the EXIF write are reported with code -1, and in
                    // that case the scan or broadcast is skipped.
                    callback.onError(-1, CommonUtils.transformThrowable(e));
                }
            }
        });
    }
}
