/*
 * Result of one selected photo: status code, error message, file path and byte size. success and
 * error factories fill it. Gson maps the path under the JSON key "result".
 */
package com.zalrevio.library_photo.bean;

import com.google.gson.annotations.SerializedName;

import java.io.File;

public class SelectPhotoResult {
    private int code;
    private String errMsg;
    /**
     * Gson reads and writes this field under the key "result", not "path", so JSON consumers must
     * use "result".
     */
    @SerializedName("result")
    private String path;
    private long size;

    /**
     * Size comes from File.length(), which returns 0 for a missing file instead of throwing. A
     * null path would throw from the File constructor.
     */
    public static SelectPhotoResult success(String path) {
        SelectPhotoResult result = new SelectPhotoResult();
        result.setCode(0);
        result.setPath(path);
        result.setSize(new File(path).length());
        return result;
    }

    /**
     * size is not set, so it stays 0. The path is kept even on error so the caller can tell which
     * item failed.
     */
    public static SelectPhotoResult error(int code, String path, String errMsg) {
        SelectPhotoResult result = new SelectPhotoResult();
        result.setCode(code);
        result.setPath(path);
        result.setErrMsg(errMsg);
        return result;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    @Override
    public String toString() {
        return "SelectPhotoResult{" +
                "code=" + code +
                ", path='" + path + '\'' +
                ", errMsg='" + errMsg + '\'' +
                ", size=" + size +
                '}';
    }
}
