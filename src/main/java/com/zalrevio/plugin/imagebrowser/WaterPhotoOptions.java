/*
 * Holds a fixed set of watermark text settings: the text, its color and background as strings, and
 * its horizontal and vertical placement as ints. Instances are made through Builder and can be
 * passed between Android components as a Parcelable, with CREATOR rebuilding them through the
 * parcel constructor.
 */
package com.zalrevio.plugin.imagebrowser;

import android.os.Parcel;
import android.os.Parcelable;

public class WaterPhotoOptions implements Parcelable {
    public final String text;
    public final String textColor;
    public final String textBackground;
    public final int textHorizontalOrient;
    public final int textVerticalOrient;

    /**
     * Copies the builder's current values; any string that was never set stays null and any int
     * stays 0.
     */
    private WaterPhotoOptions(WaterPhotoOptions.Builder builder) {
        this.text = builder.text;
        this.textColor = builder.textColor;
        this.textBackground = builder.textBackground;
        this.textHorizontalOrient = builder.textHorizontalOrient;
        this.textVerticalOrient = builder.textVerticalOrient;
    }

    /**
     * Reads three strings and then two ints, in exactly the order writeToParcel writes them;
     * changing the order on only one side would put values into the wrong fields.
     */
    private WaterPhotoOptions(Parcel in) {
        this.text = in.readString();
        this.textColor = in.readString();
        this.textBackground = in.readString();
        this.textHorizontalOrient = in.readInt();
        this.textVerticalOrient = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.text);
        dest.writeString(this.textColor);
        dest.writeString(this.textBackground);
        dest.writeInt(this.textHorizontalOrient);
        dest.writeInt(this.textVerticalOrient);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the object holds only strings and ints, with no special contents such
        // as file descriptors.
        return 0;
    }

    public static final Parcelable.Creator<WaterPhotoOptions> CREATOR = new Parcelable.Creator<WaterPhotoOptions>() {
        @Override
        public WaterPhotoOptions createFromParcel(Parcel source) {
            return new WaterPhotoOptions(source);
        }

        @Override
        public WaterPhotoOptions[] newArray(int size) {
            return new WaterPhotoOptions[size];
        }
    };

    /**
     * Each setter returns the same builder so calls can be chained, and each call to build makes a
     * new instance from the values set so far.
     */
    public static class Builder {
        private String text;
        private String textColor;
        private String textBackground;
        private int textHorizontalOrient;
        private int textVerticalOrient;

        public WaterPhotoOptions.Builder setText(String text) {
            this.text = text;
            return this;
        }

        public WaterPhotoOptions.Builder setTextColor(String textColor) {
            this.textColor = textColor;
            return this;
        }

        public WaterPhotoOptions.Builder setTextBackgroundColor(String textBackground) {
            this.textBackground = textBackground;
            return this;
        }

        public WaterPhotoOptions.Builder setTextHorizontalOrient(int textHorizontalOrient) {
            this.textHorizontalOrient = textHorizontalOrient;
            return this;
        }

        public WaterPhotoOptions.Builder setTextVerticalOrient(int textVerticalOrient) {
            this.textVerticalOrient = textVerticalOrient;
            return this;
        }

        public WaterPhotoOptions build() {
            return new WaterPhotoOptions(this);
        }
    }
}
