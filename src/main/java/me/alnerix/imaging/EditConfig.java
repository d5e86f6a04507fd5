/*
 * Holds the image editor's options and carries them between Android components as a Parcelable. It
 * stores a list of strings, an auto-selected mode code, a crop aspect ratio string and a
 * high-quality flag. The Parcel constructor must read the fields in the same order that
 * writeToParcel writes them. The getters adjust what they return: a null list comes back empty,
 * numeric mode codes become names, and the ratio string is parsed into a float.
 */
package me.alnerix.imaging;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * @Description 经处理过后，可选择对图片进行处理的配置
 */

public class EditConfig implements Parcelable {

    private List<String> limits;

    private String autoSelected;

    private String cropAspectRatio = "";

    private boolean highQuality = false;

    public EditConfig() {
    }

    protected EditConfig(Parcel in) {
        limits = in.createStringArrayList();
        autoSelected = in.readString();
        cropAspectRatio = in.readString();
        // The boolean travels as a byte, and any nonzero value reads back as true. This matches
        // the 1 or 0 written in writeToParcel.
        highQuality = in.readByte() != 0;
    }

    /**
     * Android uses this to rebuild an EditConfig from a Parcel and to size arrays of it.
     */
    public static final Creator<EditConfig> CREATOR = new Creator<EditConfig>() {
        @Override
        public EditConfig createFromParcel(Parcel in) {
            return new EditConfig(in);
        }

        @Override
        public EditConfig[] newArray(int size) {
            return new EditConfig[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeStringList(limits);
        dest.writeString(autoSelected);
        dest.writeString(cropAspectRatio);
        dest.writeByte((byte) (highQuality ? 1 : 0));
    }

    public List<String> getLimits() {
        // A null list gives back a new empty ArrayList that is not stored, so adding to the
        // returned list leaves this config unchanged.
        return limits == null ? new ArrayList<>() : limits;
    }

    public void setLimits(List<String> limits) {
        this.limits = limits;
    }

    public String getAutoSelected() {
        // The codes "0", "1" and "2" map to DOODLE, TEXT and CROP. Any other non-null value is
        // upper-cased with the default locale, so "crop" gives "CROP", and null stays null.
        if (autoSelected != null) {
            if ("0".equals(autoSelected)) {
                return "DOODLE";
            } else if ("1".equals(autoSelected)) {
                return "TEXT";
            } else if ("2".equals(autoSelected)) {
                return "CROP";
            }
            return autoSelected.toUpperCase();
        }
        return null;
    }

    public void setAutoSelected(String autoSelected) {
        this.autoSelected = autoSelected;
    }

    public String getCropAspectRatio() {
        return cropAspectRatio;
    }

    public void setCropAspectRatio(String cropAspectRatio) {
        this.cropAspectRatio = cropAspectRatio;
    }

    /**
     * Parses "x:y" into y divided by x, so "4:3" gives 0.75. It returns -1 when the string is
     * empty, splits into other than two parts, has an empty or non-integer part, or has a zero on
     * either side. A parse failure is printed and then swallowed.
     */
    public float convertCropRatio() {
        if (!TextUtils.isEmpty(cropAspectRatio)) {
            String[] splits = cropAspectRatio.split(":");
            if (splits.length == 2) {
                try {
                    String first = splits[0];
                    String second = splits[1];
                    if (!TextUtils.isEmpty(first) && !TextUtils.isEmpty(second)) {
                        int x = Integer.parseInt(first);
                        int y = Integer.parseInt(second);
                        if (x != 0 && y != 0) {
                            return y * 1.0F / x;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return -1.0F;
    }


    public boolean isHighQuality() {
        return highQuality;
    }

    public void setHighQuality(boolean highQuality) {
        this.highQuality = highQuality;
    }
}
