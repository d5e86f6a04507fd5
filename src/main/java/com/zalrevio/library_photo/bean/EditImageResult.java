/*
 * Holds the outcome of one image edit: a status code, an error message and the source and
 * destination paths. It is built from a PathGroup through success or error, and it is parcelable
 * field by field. success sets code 0 and both paths. error keeps the caller's code and message
 * with only the source path, so destPath stays null.
 */
package com.zalrevio.library_photo.bean;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.library_photo.option.EditImageOption;

public class EditImageResult implements Parcelable {
    private int code;
    private String errMsg;
    private String srcPath;
    private String destPath;

    /**
     * Code 0 marks success and errMsg stays null. Both paths come through the PathGroup getters,
     * so they are already passed through CommonUtils.parsePath.
     */
    public static EditImageResult success(EditImageOption.PathGroup group) {
        EditImageResult result = new EditImageResult();
        result.setCode(0);
        result.setSrcPath(group.getSrcPath());
        result.setDestPath(group.getDestPath());
        return result;
    }

    /**
     * destPath is never set here, so it stays null. The code is stored as given, so an error built
     * with code 0 would read as a success to anyone who checks only the code.
     */
    public static EditImageResult error(int code, EditImageOption.PathGroup group, String errorMsg) {
        EditImageResult result = new EditImageResult();
        result.setCode(code);
        result.setErrMsg(errorMsg);
        result.setSrcPath(group.getSrcPath());
        return result;
    }

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getErrMsg() {
        return errMsg;
    }

    public void setErrMsg(String errMsg) {
        this.errMsg = errMsg;
    }

    public String getSrcPath() {
        return srcPath;
    }

    public void setSrcPath(String srcPath) {
        this.srcPath = srcPath;
    }

    public String getDestPath() {
        return destPath;
    }

    public void setDestPath(String destPath) {
        this.destPath = destPath;
    }

    @Override
    public String toString() {
        return "EditImageResult{" + "code=" + code + ", errMsg='" + errMsg + '\'' + ", srcPath='" + srcPath + '\'' + ", destPath='" + destPath + '\'' + '}';
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes code, errMsg, srcPath, destPath in the same order the Parcel constructor reads
        // them. Parcel.writeString accepts null, so a null errMsg or destPath comes back as null.
        dest.writeInt(this.code);
        dest.writeString(this.errMsg);
        dest.writeString(this.srcPath);
        dest.writeString(this.destPath);
    }

    public EditImageResult() {
    }

    protected EditImageResult(Parcel in) {
        this.code = in.readInt();
        this.errMsg = in.readString();
        this.srcPath = in.readString();
        this.destPath = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EditImageResult> CREATOR = new Creator<EditImageResult>() {
        @Override
        public EditImageResult createFromParcel(Parcel source) {
            return new EditImageResult(source);
        }

        @Override
        public EditImageResult[] newArray(int size) {
            return new EditImageResult[size];
        }
    };
}
