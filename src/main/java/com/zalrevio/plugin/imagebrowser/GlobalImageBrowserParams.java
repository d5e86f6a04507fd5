/*
 * Holds process-wide image browser settings in one eagerly created singleton: watermark options,
 * whether a long press opens the save menu, and toolbar parameters. Values are only written
 * through Builder.build, which overwrites all three at once and returns the same shared instance.
 * A setter that was not called still writes null or false.
 */
package com.zalrevio.plugin.imagebrowser;

import java.util.Arrays;

/**
 * 全局设置图片保存功能及水印的参数
 */
public class GlobalImageBrowserParams {
    /**
     * Created at class load, so getInstance never returns null; the getters return null or false
     * until some build call has run.
     */
    private static GlobalImageBrowserParams single = new GlobalImageBrowserParams();

    private GlobalImageBrowserParams() {
    }

    private WaterPhotoOptions mOptions;
    private boolean mSaveOnLongPress;
    private ToolbarParams mToolbarParams; // 工具栏参数
    public WaterPhotoOptions getWaterPhotoOptions() {
        return mOptions;
    }

    public static GlobalImageBrowserParams getInstance() {
        return single;
    }

    public boolean isSaveOnLongPress() {
        return mSaveOnLongPress;
    }

    public ToolbarParams getToolbarParams() {
        return mToolbarParams;
    }

    /**
     * Private, so only Builder.build can change the shared values.
     */
    private void setParams(WaterPhotoOptions waterPhotoOptions, boolean saveOnLongPress,ToolbarParams toolbarParams) {
        mOptions = waterPhotoOptions;
        mSaveOnLongPress = saveOnLongPress;
        mToolbarParams = toolbarParams;
    }

    /**
     * In the pager adapter and base fragment, only whether this object is set is checked, not its
     * fields.
     */
    public static class ToolbarParams {
        private boolean show; // 图片浏览Title
        private boolean showChange; // 是否显示页数变化
        /**
         * The array is stored and returned as the same reference, so later changes to the caller's
         * array show through.
         */
        private int[] savePhotoOptions;  // 保存图片的events
        public void setShow(boolean show) {
            this.show = show;
        }

        public void setShowChange(boolean showChange) {
            this.showChange = showChange;
        }

        public void setSavePhotoOptions(int[] savePhotoOptions) {
            this.savePhotoOptions = savePhotoOptions;
        }

        public boolean isShow() {
            return show;
        }

        public boolean showChange() {
            return showChange;
        }

        public int[] getSavePhotoOptions() {
            return savePhotoOptions;
        }

        @Override
        public String toString() {
            return "ToolbarParams{" +
                    "show=" + show +
                    ", showChange=" + showChange +
                    ", savePhotoOptions=" + Arrays.toString(savePhotoOptions) +
                    '}';
        }
    }

    public static class Builder {
        private WaterPhotoOptions mOptions;
        private boolean mSaveOnLongPress;
        private ToolbarParams mToolbarParams;

        /**
         * 设置水印 参数
         */
        public Builder setWaterOptions(WaterPhotoOptions options) {
            mOptions = options;
            return this;
        }

        public Builder setSaveOnLongPress(boolean save) {
            mSaveOnLongPress = save;
            return this;
        }

        public Builder setToolbarParams(ToolbarParams toolbarParams) {
            mToolbarParams = toolbarParams;
            return this;
        }

        public GlobalImageBrowserParams build() {
            getInstance().setParams(mOptions, mSaveOnLongPress,mToolbarParams);
            return getInstance();
        }
    }
}
