/*
 * Album picker settings: a preview page count, custom-mode and edit flags, and the EditConfig for
 * editing. It is parcelable in a fixed field order. The flags default to false and maxVPSize to 0,
 * with no range check. getEditConfig substitutes a fresh default when none is set, without storing
 * it.
 */
package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import me.alnerix.imaging.EditConfig;

/**
 * 相册配置
 */
public class OpenAlbumOption implements Parcelable {

    /**
     * 最大显示预览页面数量
     */
    private int maxVPSize;

    /**
     * 是否开启自定义模式
     */
    private boolean customMode = false;

    /**
     * 是否开启编辑图片
     */
    private boolean edit = false;

    /**
     * 图片编辑配置
     */
    private EditConfig editConfig;

    public OpenAlbumOption() {
    }

    protected OpenAlbumOption(Parcel in) {
        this.maxVPSize = in.readInt();
        // Each boolean travels as one byte, and any non-zero byte reads back as true.
        this.customMode = in.readByte() != 0;
        this.edit = in.readByte() != 0;
        // Null if no config was set, because writeParcelable recorded null.
        this.editConfig = in.readParcelable(EditConfig.class.getClassLoader());
    }

    public int getMaxVPSize() {
        return maxVPSize;
    }

    /**
     * Stored as-is, so 0 or negative values are kept.
     */
    public void setMaxVPSize(int maxVPSize) {
        this.maxVPSize = maxVPSize;
    }

    public boolean isCustomMode() {
        return customMode;
    }

    public void setCustomMode(boolean customMode) {
        this.customMode = customMode;
    }

    public boolean isEdit() {
        return edit;
    }

    public void setEdit(boolean edit) {
        this.edit = edit;
    }

    public EditConfig getEditConfig() {
        // Builds a new default on every call while unset, so edits to the returned object are not
        // kept.
        return editConfig == null ? new EditConfig() : editConfig;
    }

    public void setEditConfig(EditConfig editConfig) {
        this.editConfig = editConfig;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Order maxVPSize, customMode, edit, editConfig must match the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.maxVPSize);
        dest.writeByte(this.customMode ? (byte) 1 : (byte) 0);
        dest.writeByte(this.edit ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.editConfig, flags);
    }

    public static final Parcelable.Creator<OpenAlbumOption> CREATOR = new Parcelable.Creator<OpenAlbumOption>() {
        @Override
        public OpenAlbumOption createFromParcel(Parcel source) {
            return new OpenAlbumOption(source);
        }

        @Override
        public OpenAlbumOption[] newArray(int size) {
            return new OpenAlbumOption[size];
        }
    };
}
