/*
 * Describes an image edit request: a list of source and destination path pairs plus one EditConfig
 * for the whole request. It is parcelable. Its getters never return null: a missing list or config
 * yields a fresh empty list or default EditConfig, which is not stored back. PathGroup normalises
 * its paths through CommonUtils.parsePath on every read. checkValid reports the first problem it
 * finds as a message.
 */
package com.zalrevio.library_photo.option;

import android.os.Parcel;
import android.os.Parcelable;

import com.zalrevio.library_photo.util.Checker;
import com.zalrevio.library_photo.util.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import me.alnerix.imaging.EditConfig;

/**
 * 编辑图片配置
 */
public class EditImageOption implements Parcelable {
    private List<PathGroup> pathGroups;
    private EditConfig option;


    public List<PathGroup> getPathGroups() {
        // The fresh list is not kept, so adding to it while the field is null changes nothing. Use
        // setPathGroups instead.
        return pathGroups == null ? new ArrayList<>() : pathGroups;
    }

    public void setPathGroups(List<PathGroup> pathGroups) {
        this.pathGroups = pathGroups;
    }

    public EditConfig getOption() {
        // A new default EditConfig is built on each call while unset. Changes made to it are lost.
        return option == null ? new EditConfig() : option;
    }

    public void setOption(EditConfig option) {
        this.option = option;
    }


    public EditImageOption() {
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The list is written before the config, matching the read order. Parcel writes a null
        // list as a marker, and createTypedArrayList then returns null, which getPathGroups masks.
        dest.writeTypedList(this.pathGroups);
        dest.writeParcelable(this.option, flags);
    }

    protected EditImageOption(Parcel in) {
        this.pathGroups = in.createTypedArrayList(PathGroup.CREATOR);
        // EditConfig's class loader is passed so its CREATOR can be found when unparcelling.
        this.option = in.readParcelable(EditConfig.class.getClassLoader());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<EditImageOption> CREATOR = new Creator<EditImageOption>() {
        @Override
        public EditImageOption createFromParcel(Parcel source) {
            return new EditImageOption(source);
        }

        @Override
        public EditImageOption[] newArray(int size) {
            return new EditImageOption[size];
        }
    };

    public static class PathGroup implements Parcelable {
        private String srcPath;
        private String destPath;

        public String getSrcPath() {
            // parsePath runs on every read. writeToParcel writes the raw stored string, so the
            // receiver parses it again.
            return CommonUtils.parsePath(srcPath);
        }

        public void setSrcPath(String srcPath) {
            this.srcPath = srcPath;
        }

        public String getDestPath() {
            return CommonUtils.parsePath(destPath);
        }

        public void setDestPath(String destPath) {
            this.destPath = destPath;
        }

        /**
         * Returns null when valid, otherwise a message. Empty src or dest is checked first, then
         * whether src passes Checker.isValidPath.
         */
        public String checkValid() {
            String srcPath = getSrcPath();
            String destPath = getDestPath();
            if (CommonUtils.isEmpty(srcPath) || CommonUtils.isEmpty(destPath)) {
                return "srcPath或destPath不能为空";
            }
            if (!Checker.isValidPath(srcPath)) {
                return "srcPath文件不存在";
            }
            // destPath goes to Checker.checkValid, but no message is produced for it here, so past
            // this point the method returns null.
            Checker.checkValid(destPath);

            return null;
        }


        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.srcPath);
            dest.writeString(this.destPath);
        }

        public PathGroup() {
        }

        protected PathGroup(Parcel in) {
            this.srcPath = in.readString();
            this.destPath = in.readString();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<PathGroup> CREATOR = new Creator<PathGroup>() {
            @Override
            public PathGroup createFromParcel(Parcel source) {
                return new PathGroup(source);
            }

            @Override
            public PathGroup[] newArray(int size) {
                return new PathGroup[size];
            }
        };
    }
}
