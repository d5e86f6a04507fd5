package com.zalrevio.library_photo.interfaces;

import android.content.Intent;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.zalrevio.library_photo.bean.ImageInfo;
import com.zalrevio.library_photo.bean.VideoInfo;
import com.zalrevio.library_photo.option.EditImageOption;
import com.zalrevio.library_photo.option.GetVideoInfoOption;
import com.zalrevio.library_photo.option.ImageProcessOption;
import com.zalrevio.library_photo.option.OpenAlbumOption;
import com.zalrevio.library_photo.option.OpenCameraOption;
import com.zalrevio.library_photo.option.VideoProcessOption;

import java.io.File;
import java.util.ArrayList;

/**
 * Each open or edit call starts an activity, and its outcome arrives through onActivityResult.
 */
public interface IImagePicker {

    /**
     * 打开相册
     * Open the gallery.
     *
     * @param input
     * @param option
     */
    void openAlbum(@NonNull ArrayList<String> input, @NonNull OpenAlbumOption option);

    /**
     * 打开相册 选择视频
     *
     * @param input
     * @param option
     */
    void openAlbumForVideo(@NonNull ArrayList<String> input, @NonNull OpenAlbumOption option);

    /**
     * 打开相册 选择视频和图片
     *
     * @param input
     * @param option
     */
    void openAlbumForVideoAndPhoto(@NonNull ArrayList<String> input, @NonNull OpenAlbumOption option);

    /**
     * 打开相机
     * Open the camera.
     *
     * @param input
     * @param option
     */
    void openCamera(@NonNull String input, @NonNull OpenCameraOption option);

    /**
     * 处理activity回调结果
     * Handle the activity callback results.
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    void onActivityResult(int requestCode, int resultCode, @Nullable Intent data);

    /**
     * 获取图片信息
     * Get image information.
     *
     * @param input
     * @param callback
     */
    void getImageInfo(@NonNull String input, @NonNull OnResultCallback<ImageInfo> callback);

    /**
     * 获取视频信息
     * Access to video information.
     *
     * @param input
     * @param option
     * @param callback
     */
    void getVideoInfo(@NonNull String input, @NonNull GetVideoInfoOption option, @NonNull OnResultCallback<VideoInfo> callback);

    /**
     * 图片处理
     * Image processing.
     *
     * @param input
     * @param option
     * @param callback
     */
    void imageProcess(@NonNull String input, @NonNull ImageProcessOption option, @NonNull OnResultCallback<File> callback);

    /**
     * 视频处理
     * Video processing.
     *
     * @param input
     * @param option
     * @param callback
     */
    void videoProcess(@NonNull String input, @NonNull VideoProcessOption option, @NonNull OnResultCallback<File> callback);

    /**
     * 保存到相册
     * Save to the gallery.
     *
     * @param input
     * @param albumName
     * @param callback
     */
    void saveToAlbum(@NonNull String input, @Nullable String albumName, @NonNull OnResultCallback<String> callback);

    /**
     * 图片编辑
     * Image editing.
     *
     * @param option
     */
    void editImage(@NonNull EditImageOption option);

    /**
     * Lets pending picker state survive the host activity being recreated.
     */
    void onSaveInstanceState(Bundle bundle);

    void onRestoreInstanceState(Bundle bundle);

    /**
     * 销毁
     * Destroy
     */
    void destroy();

}
