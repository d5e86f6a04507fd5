/*
 * Parcelable pair of flags, written as one byte each. The Parcel constructor reads them in the
 * order writeToParcel writes them, so a new field must be added to both in step; Lombok @Data
 * supplies the accessors, such as isShow.
 */
package com.zalrevio.media_browser.bean;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

/**
 * Whether the bottom bar is shown, and whether it offers to change the image.
 */
@Data
public class BottomBarConfig implements Parcelable {
    private boolean show;
    private boolean showChange;

    public BottomBarConfig() {
    }

    protected BottomBarConfig(Parcel in) {
        // Any non-zero byte reads back as true.
        show = in.readByte() != 0;
        showChange = in.readByte() != 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (show ? 1 : 0));
        dest.writeByte((byte) (showChange ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<BottomBarConfig> CREATOR = new Creator<BottomBarConfig>() {
        @Override
        public BottomBarConfig createFromParcel(Parcel in) {
            return new BottomBarConfig(in);
        }

        @Override
        public BottomBarConfig[] newArray(int size) {
            return new BottomBarConfig[size];
        }
    };
}
