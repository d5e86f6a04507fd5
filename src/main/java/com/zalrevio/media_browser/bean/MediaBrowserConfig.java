/*
 * Parcelable settings handed to each browser page, with getters and setters from Lombok @Data. The
 * Parcel constructor must read the fields in exactly the order writeToParcel writes them. Nested
 * configs go through writeParcelable and readParcelable, which carry null, so bottomBar, shadow
 * and both buttons may come back null.
 */
package com.zalrevio.media_browser.bean;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

/**
 * Settings of one media browser: long-press save, watermark (shadow), bottom bar and its two
 * buttons, cache use and the folder saved images go to (null: the default one).
 */
@Data
public class MediaBrowserConfig implements Parcelable {
    private boolean canLongPressWithSave;
    private String text;
    private int horizontalOrientation;
    private int verticalOrientation;
    private BottomBarConfig bottomBar;
    private TextPropertyConfig shadow;
    private TextPropertyConfig leftBtn;
    private TextPropertyConfig rightBtn;
    private boolean noCache;
    private String imageCacheDir;

    public MediaBrowserConfig() {
    }

    /**
     * Same order as writeToParcel: flag, text, two orientations, four nested configs, noCache,
     * then the cache folder.
     */
    protected MediaBrowserConfig(Parcel in) {
        canLongPressWithSave = in.readByte() != 0;
        text = in.readString();
        horizontalOrientation = in.readInt();
        verticalOrientation = in.readInt();
        // The nested class's loader lets readParcelable find the class when rebuilding it.
        bottomBar = in.readParcelable(BottomBarConfig.class.getClassLoader());
        shadow = in.readParcelable(TextPropertyConfig.class.getClassLoader());
        leftBtn = in.readParcelable(TextPropertyConfig.class.getClassLoader());
        rightBtn = in.readParcelable(TextPropertyConfig.class.getClassLoader());
        noCache = in.readByte() != 0;
        imageCacheDir = in.readString();
    }

    /**
     * False when no bottom bar config was given, so an unset bar counts as hidden.
     */
    public boolean isShowBottomBar() {
        return bottomBar != null && bottomBar.isShow();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByte((byte) (canLongPressWithSave ? 1 : 0));
        dest.writeString(text);
        dest.writeInt(horizontalOrientation);
        dest.writeInt(verticalOrientation);
        dest.writeParcelable(bottomBar, flags);
        dest.writeParcelable(shadow, flags);
        dest.writeParcelable(leftBtn, flags);
        dest.writeParcelable(rightBtn, flags);
        dest.writeByte((byte) (noCache ? 1 : 0));
        dest.writeString(imageCacheDir);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcelable needs this public static field named CREATOR to rebuild instances from a Parcel.
     */
    public static final Creator<MediaBrowserConfig> CREATOR = new Creator<MediaBrowserConfig>() {
        @Override
        public MediaBrowserConfig createFromParcel(Parcel in) {
            return new MediaBrowserConfig(in);
        }

        @Override
        public MediaBrowserConfig[] newArray(int size) {
            return new MediaBrowserConfig[size];
        }
    };
}
