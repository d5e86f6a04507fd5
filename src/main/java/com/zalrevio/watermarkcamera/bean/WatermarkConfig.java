/*
 * Holds, behind getters, the settings a watermark is drawn from: a list of text lines, each with
 * its text, a colour string and an optional icon path, plus the alignment, the background colour
 * string and the board position. WatermarkView reads the columns, the alignment and the
 * background.
 */
package com.zalrevio.watermarkcamera.bean;

import java.util.List;

/**
 * 水印内容：每行文字（颜色、图标），对齐方式，背景色，水印板位置
 */
public class WatermarkConfig {
    /**
     * May be null, and WatermarkView then draws nothing.
     */
    private List<TextColumn> textColumns;
    private TextAlignment textAlignment = TextAlignment.left;
    /**
     * #RRGGBB or #AARRGGBB
     */
    private String textBackground = "#00000000";
    private BoardPosition boardPosition = BoardPosition.bottom;

    public List<TextColumn> getTextColumns() {
        return textColumns;
    }

    public TextAlignment getTextAlignment() {
        return textAlignment;
    }

    public String getTextBackground() {
        return textBackground;
    }

    public BoardPosition getBoardPosition() {
        return boardPosition;
    }

    public static class TextColumn {
        private String text;
        /**
         * Defaults to opaque white. WatermarkView passes it to Color.parseColor, so it must be a
         * colour string that method accepts.
         */
        private String textColor = "#FFFFFFFF";
        private String iconPath;

        public String getText() {
            return text;
        }

        public String getTextColor() {
            return textColor;
        }

        public String getIconPath() {
            return iconPath;
        }
    }

    public enum TextAlignment {
        left, center, right
    }

    public enum BoardPosition {
        top, center, bottom
    }
}
