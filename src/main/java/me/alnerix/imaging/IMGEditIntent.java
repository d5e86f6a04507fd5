/*
 * Builder that collects a source path, a destination path and an EditConfig, then packs them into
 * an Intent for IMGEditActivity under the EXTRA_ keys. build is throttled by one static timestamp
 * that all builder instances share.
 */
package me.alnerix.imaging;

import android.content.Context;
import android.content.Intent;

/**
 * 图片编辑意图类
 *
 */
public class IMGEditIntent {

    /**
     * 图片文件路径
     */
    private String srcPath;

    /**
     * 图片生成路径
     */
    private String destPath;
    /**
     * 图片编辑配置
     */
    private EditConfig editConfig;

    public static final String EXTRA_SRC_PATH = "image_src_path";

    public static final String EXTRA_DEST_PATH = "extra_dest_path";

    public static final String EXTRA_EDIT_CONFIG = "extra_edit_config";

    /**
     * 设置源文件路径
     *
     * @param path 图片源地址
     * @return IMGEditIntent
     */
    public IMGEditIntent srcPath(String path) {
        this.srcPath = path;
        return this;
    }

    /**
     * 设置生成图片路径
     *
     * @param path 图片生成路径
     * @return IMGEditIntent
     */
    public IMGEditIntent destPath(String path) {
        this.destPath = path;
        return this;
    }

    public IMGEditIntent editConfig(EditConfig editConfig) {
        this.editConfig = editConfig;
        return this;
    }

    private static volatile long previousTimeMillis;

    /**
     * Returns null when less than 400 ms have passed since the last successful build on any
     * instance, so callers must check for null. For example, calls at 1000 ms and 1300 ms give an
     * Intent and then null. The timestamp moves forward only when an Intent is returned.
     */
    public Intent build(Context caller) {
        long nowTimeMillis = System.currentTimeMillis();
        if (nowTimeMillis - previousTimeMillis < 400) {
            return null;
        }
        previousTimeMillis = nowTimeMillis;
        Intent intent = new Intent(caller, IMGEditActivity.class);
        intent.putExtra(EXTRA_SRC_PATH, srcPath);
        intent.putExtra(EXTRA_DEST_PATH, destPath);
        intent.putExtra(EXTRA_EDIT_CONFIG, editConfig);
        return intent;
    }
}
