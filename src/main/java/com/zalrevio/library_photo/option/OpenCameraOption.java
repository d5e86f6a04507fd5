/*
 * Camera launch settings: a source type string that selects photo or video, plus a PhotoConfig and
 * a VideoConfig. Each of the three classes is parcelable. Getters fill gaps instead of failing: an
 * empty or unrecognised type reads as photo, and missing configs come back as fresh defaults that
 * are not stored. The raw sourceType string is what gets parcelled, so the fallback is applied
 * again on the receiving side. The outer Parcel order is type, photo config, video config.
 */
package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.library_photo.util.CommonUtils;

import me.alnerix.imaging.EditConfig;

public class OpenCameraOption implements Parcelable {
    /**
     * Held as a raw string. getSourceType maps it to the enum on each read, so any text can be
     * stored here.
     */
    private String sourceType;
    private PhotoConfig photoConfig;
    private VideoConfig videoConfig;

    /**
     * An empty value gives photo without calling valueOf.
     */
    public SourceType getSourceType() {
        if (CommonUtils.isEmpty(sourceType)) {
            return SourceType.photo;
        }
        try {
            // valueOf matches constant names exactly and is case-sensitive. "video" gives video,
            // while "Video" or "audio" throw IllegalArgumentException and fall back to photo
            // below.
            return SourceType.valueOf(sourceType);
        } catch (IllegalArgumentException e) {
            return SourceType.photo;
        }
    }

    public void setSourceType(String sourceType) {
        this.sourceType = sourceType;
    }

    public PhotoConfig getPhotoConfig() {
        // A new default PhotoConfig is built on each call while unset, and it is not stored.
        return photoConfig == null ? new PhotoConfig() : photoConfig;
    }

    public void setPhotoConfig(PhotoConfig photoConfig) {
        this.photoConfig = photoConfig;
    }

    public VideoConfig getVideoConfig() {
        return videoConfig == null ? new VideoConfig() : videoConfig;
    }

    public void setVideoConfig(VideoConfig videoConfig) {
        this.videoConfig = videoConfig;
    }

    /**
     * The constant names are the exact strings accepted in sourceType, so renaming one changes
     * which input is recognised.
     */
    public enum SourceType {
        photo, video
    }

    public OpenCameraOption() {
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // sourceType goes first, then the photo and video configs, in the order the Parcel
        // constructor reads them. Either config may be written as null.
        dest.writeString(this.sourceType);
        dest.writeParcelable(this.photoConfig, flags);
        dest.writeParcelable(this.videoConfig, flags);
    }

    protected OpenCameraOption(Parcel in) {
        this.sourceType = in.readString();
        // Each nested config is read with its own class loader so its CREATOR can be found. A null
        // that was written comes back null and is masked by the getters.
        this.photoConfig = in.readParcelable(PhotoConfig.class.getClassLoader());
        this.videoConfig = in.readParcelable(VideoConfig.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<OpenCameraOption> CREATOR = new Creator<OpenCameraOption>() {
        @Override
        public OpenCameraOption createFromParcel(Parcel source) {
            return new OpenCameraOption(source);
        }

        @Override
        public OpenCameraOption[] newArray(int size) {
            return new OpenCameraOption[size];
        }
    };

    /**
     * Parcelable recording settings holding one duration, which defaults to 10.
     */
    public static class VideoConfig implements Parcelable {
        /**
         * 录制时长
         */
        private int recordDuration = 10;

        public VideoConfig() {
        }

        protected VideoConfig(Parcel in) {
            // Overwrites the 10 initializer with whatever was written, including non-positive
            // values.
            this.recordDuration = in.readInt();
        }

        public int getRecordDuration() {
            // A stored value of 0 or less reads back as 10, the field default. For example, -5
            // gives 10, while 15 gives 15. writeToParcel still sends the raw stored value.
            return recordDuration <= 0 ? 10 : recordDuration;
        }

        public void setRecordDuration(int recordDuration) {
            this.recordDuration = recordDuration;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(this.recordDuration);
        }

        public static final Creator<VideoConfig> CREATOR = new Creator<VideoConfig>() {
            @Override
            public VideoConfig createFromParcel(Parcel source) {
                return new VideoConfig(source);
            }

            @Override
            public VideoConfig[] newArray(int size) {
                return new VideoConfig[size];
            }
        };
    }

    /**
     * Photo capture settings: edit after capture, custom camera, an edit config and high quality.
     * All flags default to false.
     */
    public static class PhotoConfig implements Parcelable {
        /**
         * 拍照后是否编辑图片
         */
        private boolean edit = false;

        /**
         * 是否启用自定义相机
         */
        private boolean customCamera = false;

        /**
         * 图片编辑配置
         */
        private EditConfig editConfig;

        /**
         * 是否需要高质量的拍照
         */
        private boolean highQuality = false;

        public PhotoConfig() {
        }

        protected PhotoConfig(Parcel in) {
            // Reads edit, customCamera, editConfig, highQuality, which must match writeToParcel.
            // Adding a field to only one of the two shifts every later value.
            this.edit = in.readByte() != 0;
            this.customCamera = in.readByte() != 0;
            this.editConfig = in.readParcelable(EditConfig.class.getClassLoader());
            this.highQuality = in.readByte() != 0;
        }

        public boolean isHighQuality() {
            return highQuality;
        }

        public void setHighQuality(boolean highQuality) {
            this.highQuality = highQuality;
        }

        public boolean isCustomCamera() {
            return customCamera;
        }

        public void setCustomCamera(boolean customCamera) {
            this.customCamera = customCamera;
        }

        public boolean isEdit() {
            return edit;
        }

        public void setEdit(boolean edit) {
            this.edit = edit;
        }

        public EditConfig getEditConfig() {
            // While unset, a new default is returned on each call and not kept.
            return editConfig == null ? new EditConfig() : editConfig;
        }

        public void setEditConfig(EditConfig editConfig) {
            this.editConfig = editConfig;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Each flag is written as one byte, with editConfig between the flags, so highQuality
            // is written last.
            dest.writeByte(this.edit ? (byte) 1 : (byte) 0);
            dest.writeByte(this.customCamera ? (byte) 1 : (byte) 0);
            dest.writeParcelable(this.editConfig, flags);
            dest.writeByte(this.highQuality ? (byte) 1 : (byte) 0);
        }

        public static final Creator<PhotoConfig> CREATOR = new Creator<PhotoConfig>() {
            @Override
            public PhotoConfig createFromParcel(Parcel source) {
                return new PhotoConfig(source);
            }

            @Override
            public PhotoConfig[] newArray(int size) {
                return new PhotoConfig[size];
            }
        };
    }
}
