package com.zalrevio.media_browser.bean;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import lombok.Data;

/**
 * One page of the browser: an image, or a video when a video source is set; imageDesc, when set,
 * takes the place of the right bottom button's text.
 */
@Data
public class MediaBrowserSource implements Parcelable {
    private String imageSource;
    private String videoSource;
    private String imageDesc;

    public MediaBrowserSource() {
    }

    /**
     * Reads the three strings in writeToParcel's order. Any of them may be null.
     */
    protected MediaBrowserSource(Parcel in) {
        imageSource = in.readString();
        videoSource = in.readString();
        imageDesc = in.readString();
    }

    /**
     * A null or empty videoSource makes this an image page.
     */
    public boolean isVideo() {
        return !TextUtils.isEmpty(videoSource);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(imageSource);
        dest.writeString(videoSource);
        dest.writeString(imageDesc);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<MediaBrowserSource> CREATOR = new Creator<MediaBrowserSource>() {
        @Override
        public MediaBrowserSource createFromParcel(Parcel in) {
            return new MediaBrowserSource(in);
        }

        @Override
        public MediaBrowserSource[] newArray(int size) {
            return new MediaBrowserSource[size];
        }
    };
}
