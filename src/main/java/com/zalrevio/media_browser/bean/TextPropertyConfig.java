package com.zalrevio.media_browser.bean;

import android.os.Parcel;
import android.os.Parcelable;

import lombok.Data;

/**
 * Text, color ("#RRGGBB" or "0xRRGGBB") and size (sp) of a text the browser shows; the page passes
 * it as JSON {text, color, size}. toString holds every value, since it is part of the image cache key.
 */
@Data
public class TextPropertyConfig implements Parcelable {
    private String text;
    private String color;
    /**
     * The 14 sp default applies only to new instances. An instance read from a parcel takes the
     * size that was written.
     */
    private float size = 14;

    public TextPropertyConfig() {
    }

    /**
     * Reads text, color and size in writeToParcel's order.
     */
    protected TextPropertyConfig(Parcel in) {
        text = in.readString();
        color = in.readString();
        size = in.readFloat();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeString(color);
        dest.writeFloat(size);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<TextPropertyConfig> CREATOR = new Creator<TextPropertyConfig>() {
        @Override
        public TextPropertyConfig createFromParcel(Parcel in) {
            return new TextPropertyConfig(in);
        }

        @Override
        public TextPropertyConfig[] newArray(int size) {
            return new TextPropertyConfig[size];
        }
    };
}
