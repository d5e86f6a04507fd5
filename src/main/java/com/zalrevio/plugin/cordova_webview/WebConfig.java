/*
 * Parcelable settings that travel in the activity's launching Intent and control the nav bar,
 * floating back button, progress line, error page and plugin filtering. Fields left unset keep the
 * defaults declared here. The nested NavBar carries the bar's colours, title and font size. The
 * parcel constructor reads fields in exactly the order writeToParcel writes them, so any field
 * added or moved must change both in step.
 */
package com.zalrevio.plugin.cordova_webview;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

public class WebConfig implements Parcelable {

    /**
     * A null navBar makes the activity hide the nav bar; any NavBar object shows it.
     */
    private NavBar navBar;
    private boolean showFloatReturn;
    /**
     * Colour strings must be accepted by Color.parseColor, which the activity calls on them.
     */
    private String floatReturnColor = "#000000";
    private boolean progressHide = false;
    private String progressColor = "#1CBD27";
    private boolean showLoadFailView;
    private boolean supportZoom;
    private List<String> injectPlugins;
    /**
     * Null means all Cordova plugins are kept. A non-null list keeps only the named services,
     * compared ignoring case, so an empty list keeps none.
     */
    private List<String> pluginServices;

    public WebConfig() {
    }

    /**
     * Reads mirror writeToParcel field by field; a mismatch would shift every following value.
     */
    protected WebConfig(Parcel in) {
        // A navBar written as null reads back as null, so a hidden bar survives the round trip.
        navBar = in.readParcelable(NavBar.class.getClassLoader());
        // Booleans are stored as one byte each, 1 or 0, and read back with != 0.
        showFloatReturn = in.readByte() != 0;
        floatReturnColor = in.readString();
        progressHide = in.readByte() != 0;
        progressColor = in.readString();
        showLoadFailView = in.readByte() != 0;
        supportZoom = in.readByte() != 0;
        // A list written as null reads back as null, which keeps the "all plugins" meaning of a
        // missing service list.
        injectPlugins = in.createStringArrayList();
        pluginServices = in.createStringArrayList();
    }

    public NavBar getNavBar() {
        return navBar;
    }

    public void setNavBar(NavBar navBar) {
        this.navBar = navBar;
    }

    public boolean isShowFloatReturn() {
        return showFloatReturn;
    }

    public void setShowFloatReturn(boolean showFloatReturn) {
        this.showFloatReturn = showFloatReturn;
    }

    public String getFloatReturnColor() {
        return floatReturnColor;
    }

    public void setFloatReturnColor(String floatReturnColor) {
        this.floatReturnColor = floatReturnColor;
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

    public boolean isShowLoadFailView() {
        return showLoadFailView;
    }

    public void setShowLoadFailView(boolean showLoadFailView) {
        this.showLoadFailView = showLoadFailView;
    }

    public boolean isSupportZoom() {
        return supportZoom;
    }

    public void setSupportZoom(boolean supportZoom) {
        this.supportZoom = supportZoom;
    }

    public List<String> getInjectPlugins() {
        return injectPlugins;
    }

    public void setInjectPlugins(List<String> injectPlugins) {
        this.injectPlugins = injectPlugins;
    }

    public List<String> getPluginServices() {
        return pluginServices;
    }

    public void setPluginServices(List<String> pluginServices) {
        this.pluginServices = pluginServices;
    }

    /**
     * Nav bar appearance. barColor is either a "#" colour or an image source that the activity
     * loads with Glide, and barFontSize is applied in sp.
     */
    public static class NavBar implements Parcelable {
        private String barColor;
        private String barButtonColor;
        private String barTitle;
        private String barTitleColor;
        private int barFontSize;

        /**
         * The no-arg constructor fills in visible defaults. The parcel constructor takes every
         * value from the parcel instead.
         */
        public NavBar() {
            this.barColor = "#FFFFFF";
            this.barButtonColor = "#7D7D7D";
            this.barTitle = "";
            this.barTitleColor = "#000000";
            this.barFontSize = 18;
        }

        /**
         * Reads in the same order as NavBar.writeToParcel.
         */
        protected NavBar(Parcel in) {
            barColor = in.readString();
            barButtonColor = in.readString();
            barTitle = in.readString();
            barTitleColor = in.readString();
            barFontSize = in.readInt();
        }

        public String getBarColor() {
            return barColor;
        }

        public void setBarColor(String barColor) {
            this.barColor = barColor;
        }

        public String getBarButtonColor() {
            return barButtonColor;
        }

        public void setBarButtonColor(String barButtonColor) {
            this.barButtonColor = barButtonColor;
        }

        public String getBarTitle() {
            return barTitle;
        }

        public void setBarTitle(String barTitle) {
            this.barTitle = barTitle;
        }

        public String getBarTitleColor() {
            return barTitleColor;
        }

        public void setBarTitleColor(String barTitleColor) {
            this.barTitleColor = barTitleColor;
        }

        public int getBarFontSize() {
            return barFontSize;
        }

        public void setBarFontSize(int barFontSize) {
            this.barFontSize = barFontSize;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(barColor);
            dest.writeString(barButtonColor);
            dest.writeString(barTitle);
            dest.writeString(barTitleColor);
            dest.writeInt(barFontSize);
        }

        /**
         * Parcelable needs this static CREATOR so the framework can rebuild a NavBar from
         * readParcelable.
         */
        public static final Creator<NavBar> CREATOR = new Creator<NavBar>() {
            @Override
            public NavBar createFromParcel(Parcel in) {
                return new NavBar(in);
            }

            @Override
            public NavBar[] newArray(int size) {
                return new NavBar[size];
            }
        };
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // writeParcelable writes the NavBar's class name and its fields, or a null marker when it
        // is null.
        dest.writeParcelable(navBar, flags);
        dest.writeByte((byte) (showFloatReturn ? 1 : 0));
        dest.writeString(floatReturnColor);
        dest.writeByte((byte) (progressHide ? 1 : 0));
        dest.writeString(progressColor);
        dest.writeByte((byte) (showLoadFailView ? 1 : 0));
        dest.writeByte((byte) (supportZoom ? 1 : 0));
        dest.writeStringList(injectPlugins);
        dest.writeStringList(pluginServices);
    }

    /**
     * Used when the activity reads the config back with getParcelableExtra.
     */
    public static final Creator<WebConfig> CREATOR = new Creator<WebConfig>() {
        @Override
        public WebConfig createFromParcel(Parcel in) {
            return new WebConfig(in);
        }

        @Override
        public WebConfig[] newArray(int size) {
            return new WebConfig[size];
        }
    };
}
