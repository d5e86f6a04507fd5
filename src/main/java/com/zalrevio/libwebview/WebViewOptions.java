/*
 * Holds the settings for a web view screen and carries them between Android components as a
 * Parcelable, with the nested NavigationBar carried the same way inside it. writeToParcel writes
 * the fields one by one, and the Parcel constructor and readFromParcel read them back in the same
 * order. All three lists must keep one order and one type per slot; changing one without the
 * others shifts every later read and gives wrong values or a failed read.
 */
package com.zalrevio.libwebview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class WebViewOptions implements Parcelable {

    /**
     * 是否使用内置的插件
     */
    private boolean usePlugin;
    /**
     * 注入的插件
     */
    private List<String> injectPlugins;
    /**
     * 是否强制横屏
     */
    private boolean forceLandSpace;
    /**
     * 是否支持图片长按
     */
    private boolean addImageLongPress;
    /**
     * 根据手机状态栏高度调整页面
     */
    private boolean adjustSafeArea;
    /**
     * 导航
     */
    private NavigationBar navigationBar;
    /**
     * 是否隐藏进度条,默认不隐藏
     */
    private boolean progressHide;
    /**
     * 进度条颜色,默认绿色
     */
    private String progressColor;
    /**
     * UA,默认空
     */
    private String appendUserAgent;

    /**
     * Only the progress color and the appended user agent get defaults here; every boolean starts
     * false and the plugin list and navigation bar start null, and both nulls survive a parcel
     * round trip.
     */
    public WebViewOptions() {
        progressColor = "#008000";
        appendUserAgent = "";
    }

    /**
     * Reads in the exact order writeToParcel writes: one byte, a string list, three bytes, the
     * navigation bar, one byte, then two strings. Any nonzero byte reads back as true.
     */
    protected WebViewOptions(Parcel in) {
        this.usePlugin = in.readByte() != 0;
        this.injectPlugins = in.createStringArrayList();
        this.forceLandSpace = in.readByte() != 0;
        this.addImageLongPress = in.readByte() != 0;
        this.adjustSafeArea = in.readByte() != 0;
        // NavigationBar's own class loader is passed so the nested type can be found when another
        // component reads the parcel.
        this.navigationBar = in.readParcelable(NavigationBar.class.getClassLoader());
        this.progressHide = in.readByte() != 0;
        this.progressColor = in.readString();
        this.appendUserAgent = in.readString();
    }

    public boolean isUsePlugin() {
        return usePlugin;
    }

    public void setUsePlugin(boolean usePlugin) {
        this.usePlugin = usePlugin;
    }

    /**
     * Returns the stored list itself, so a caller's changes to it change these options too; the
     * setter likewise keeps the caller's list.
     */
    public List<String> getInjectPlugins() {
        return injectPlugins;
    }

    public void setInjectPlugins(List<String> injectPlugins) {
        this.injectPlugins = injectPlugins;
    }

    public boolean isForceLandSpace() {
        return forceLandSpace;
    }

    public void setForceLandSpace(boolean forceLandSpace) {
        this.forceLandSpace = forceLandSpace;
    }

    public boolean isAddImageLongPress() {
        return addImageLongPress;
    }

    public void setAddImageLongPress(boolean addImageLongPress) {
        this.addImageLongPress = addImageLongPress;
    }

    public boolean isAdjustSafeArea() {
        return adjustSafeArea;
    }

    public void setAdjustSafeArea(boolean adjustSafeArea) {
        this.adjustSafeArea = adjustSafeArea;
    }

    public NavigationBar getNavigationBar() {
        return navigationBar;
    }

    public void setNavigationBar(NavigationBar navigationBar) {
        this.navigationBar = navigationBar;
    }

    public boolean isProgressHide() {
        return progressHide;
    }

    public void setProgressHide(boolean progressHide) {
        this.progressHide = progressHide;
    }

    public String getProgressColor() {
        return progressColor;
    }

    public void setProgressColor(String progressColor) {
        this.progressColor = progressColor;
    }

    public String getAppendUserAgent() {
        return appendUserAgent;
    }

    public void setAppendUserAgent(String appendUserAgent) {
        this.appendUserAgent = appendUserAgent;
    }

    @Override
    public int describeContents() {
        // Zero means the parcel holds no file descriptors, and no field here is one.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is packed as one byte, 1 for true and 0 for false, because both readers
        // take one byte per flag.
        dest.writeByte(this.usePlugin ? (byte) 1 : (byte) 0);
        dest.writeStringList(this.injectPlugins);
        dest.writeByte(this.forceLandSpace ? (byte) 1 : (byte) 0);
        dest.writeByte(this.addImageLongPress ? (byte) 1 : (byte) 0);
        dest.writeByte(this.adjustSafeArea ? (byte) 1 : (byte) 0);
        dest.writeParcelable(this.navigationBar, flags);
        dest.writeByte(this.progressHide ? (byte) 1 : (byte) 0);
        dest.writeString(this.progressColor);
        dest.writeString(this.appendUserAgent);
    }

    /**
     * Fills an existing instance with the same reads as the Parcel constructor; both must change
     * together with writeToParcel.
     */
    public void readFromParcel(Parcel source) {
        this.usePlugin = source.readByte() != 0;
        this.injectPlugins = source.createStringArrayList();
        this.forceLandSpace = source.readByte() != 0;
        this.addImageLongPress = source.readByte() != 0;
        this.adjustSafeArea = source.readByte() != 0;
        this.navigationBar = source.readParcelable(NavigationBar.class.getClassLoader());
        this.progressHide = source.readByte() != 0;
        this.progressColor = source.readString();
        this.appendUserAgent = source.readString();
    }

    /**
     * The Android parcel framework looks up this static field by name to rebuild instances;
     * createFromParcel hands the parcel to the protected constructor.
     */
    public static final Creator<WebViewOptions> CREATOR = new Creator<WebViewOptions>() {
        @Override
        public WebViewOptions createFromParcel(Parcel source) {
            return new WebViewOptions(source);
        }

        @Override
        public WebViewOptions[] newArray(int size) {
            return new WebViewOptions[size];
        }
    };

    /**
     * Style settings for the navigation bar, parceled inside WebViewOptions with their own write
     * and read order.
     */
    public static class NavigationBar implements Parcelable {

        /**
         * 导航栏背景色
         */
        private String color;
        /**
         * 按钮颜色
         */
        private String buttonColor;
        /**
         * 导航栏标题
         */
        private String title;
        /**
         * 标题颜色
         */
        private String titleColor;
        /**
         * 标题大小
         */
        private int titleSize;
        /**
         * 是否隐藏菜单
         */
        private boolean hideMenu;

        /**
         * Defaults are a white background, black buttons and title text, an empty title, title
         * size 18 and the menu shown.
         */
        public NavigationBar() {
            color = "#ffffff";
            buttonColor = "#000000";
            title = "";
            titleColor = "#000000";
            titleSize = 18;
            hideMenu = false;
        }

        /**
         * Reads four strings in the order color, button color, title, title color, then the size
         * as an int and the menu flag as a byte, mirroring writeToParcel.
         */
        protected NavigationBar(Parcel in) {
            this.color = in.readString();
            this.buttonColor = in.readString();
            this.title = in.readString();
            this.titleColor = in.readString();
            this.titleSize = in.readInt();
            this.hideMenu = in.readByte() != 0;
        }

        public String getColor() {
            return color;
        }

        public void setColor(String color) {
            this.color = color;
        }

        public String getButtonColor() {
            return buttonColor;
        }

        public void setButtonColor(String buttonColor) {
            this.buttonColor = buttonColor;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getTitleColor() {
            return titleColor;
        }

        public void setTitleColor(String titleColor) {
            this.titleColor = titleColor;
        }

        public int getTitleSize() {
            return titleSize;
        }

        public void setTitleSize(int titleSize) {
            this.titleSize = titleSize;
        }

        public boolean isHideMenu() {
            return hideMenu;
        }

        public void setHideMenu(boolean hideMenu) {
            this.hideMenu = hideMenu;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(this.color);
            dest.writeString(this.buttonColor);
            dest.writeString(this.title);
            dest.writeString(this.titleColor);
            dest.writeInt(this.titleSize);
            dest.writeByte(this.hideMenu ? (byte) 1 : (byte) 0);
        }

        /**
         * Same reads as the Parcel constructor, into an existing instance; keep it in step with
         * writeToParcel.
         */
        public void readFromParcel(Parcel source) {
            this.color = source.readString();
            this.buttonColor = source.readString();
            this.title = source.readString();
            this.titleColor = source.readString();
            this.titleSize = source.readInt();
            this.hideMenu = source.readByte() != 0;
        }

        /**
         * readParcelable in WebViewOptions uses this to rebuild the nested bar.
         */
        public static final Creator<NavigationBar> CREATOR = new Creator<NavigationBar>() {
            @Override
            public NavigationBar createFromParcel(Parcel source) {
                return new NavigationBar(source);
            }

            @Override
            public NavigationBar[] newArray(int size) {
                return new NavigationBar[size];
            }
        };
    }
}
