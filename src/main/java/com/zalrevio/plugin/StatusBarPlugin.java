/*
 * Controls the Android status bar for the web page: whether the layout runs under the bar, the
 * bar's color, its text style and visibility, and it reports visibility and height. initialize
 * applies the three config preferences once on the UI thread. onExecute maps JS actions to the
 * same private setters through runOnUiThread, because they touch the window. The two fields
 * remember the last applied style and overlay mode. setOverlaysWebView overwrites the whole system
 * UI visibility value and must restore the style, and setStatusBarVisible must restore the
 * overlay.
 */
package com.zalrevio.plugin;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalrevio.core.base.BaseCordovaPlugin;
import com.zalrevio.core.base.CallbackWrapper;

import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class StatusBarPlugin extends BaseCordovaPlugin {

    /**
     * Last text style actually applied; it stays as it was before Android M because
     * setStatusBarStyle only updates it there. setOverlaysWebView re-applies it after resetting
     * the visibility bits.
     */
    private boolean isLightStyle = false;
    /**
     * Last overlay mode that setOverlaysWebView applied, replayed by setStatusBarVisible after it
     * changes the fullscreen bits.
     */
    private boolean isOverlaysWebView = false;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        
        runOnUiThread(() -> {
        	// Defaults are overlay on, a transparent background and dark text; only
        	// "lightcontent", in any letter case, selects light text.
        	boolean overlaysWebView = preferences.getBoolean("StatusBarOverlaysWebView",true);
        	String backgroundColor = preferences.getString("StatusBarBackgroundColor", "#00000000");
        	String barStyle = preferences.getString("StatusBarStyle", "default");
        	
        	Window window = activity.getWindow();
            // Order matters: color and style are applied now, while the posted setOverlaysWebView
            // runs later from the decor view's queue. It replaces the visibility bits and then
            // re-applies the style that setStatusBarStyle recorded, so the configured text style
            // survives.
            if (window != null) {
            	// 清除强制非全屏标志
                window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
                // 延迟设置: 此时窗口的 decorView 已经创建, 根据 decorView 的情况设置窗口的布局
                window.getDecorView().post(() -> setOverlaysWebView(overlaysWebView));
                // 设置状态栏背景色
                setStatusBarBackgroundColor(backgroundColor);
                // 设置文字样式
                setStatusBarStyle("lightcontent".equalsIgnoreCase(barStyle));
            }
        });
    }

    @Override
    protected boolean onExecute(String action, JSONArray args, CallbackWrapper cb) throws JSONException {

        // Every branch ends in the return true below, including unknown actions, which are
        // answered with an error through cb; the setter actions return without calling cb.
        switch (action) {
            case "_ready": {
                if (activity.getWindow() != null) {
                    // Visible means the window's FLAG_FULLSCREEN bit is clear; setStatusBarVisible
                    // toggles that bit, so after hide this reports false.
                    boolean isVisible = 
                        (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
                    cb.success(isVisible);
                }
                else {
                    cb.success(false);
                }
                break;
            }
            case "_height": {
                Resources res = activity.getResources();
                // Looks up the platform dimen status_bar_height by name; getIdentifier returns 0
                // when it doesn't exist, and the height is then reported as 0 pixels.
                int resId = res.getIdentifier("status_bar_height", "dimen", "android");
                if (resId != 0) {
                    cb.success(res.getDimensionPixelSize(resId));
                }
                else {
                    cb.success(0);
                }
                break;
            }
            case "overlaysWebView": {
            	// A missing or non-boolean first argument means overlay on.
            	runOnUiThread(() -> setOverlaysWebView(args.optBoolean(0, true)));
                break;
            }
            case "styleDefault": {
            	// 暗色文字
            	runOnUiThread(() -> setStatusBarStyle(false));
                break;
            }
            case "styleLightContent": {
            	// 亮色文字
            	runOnUiThread(() -> setStatusBarStyle(true));
                break;
            }
            case "setBackgroundColor": {
                // An invalid or missing color string ends up transparent, because
                // setStatusBarBackgroundColor falls back on a parse failure.
                runOnUiThread(() -> setStatusBarBackgroundColor(args.optString(0, "#00000000")));
                break;
            }
            case "hide": {
                runOnUiThread(() -> setStatusBarVisible(false));
                break;
            }
            case "show": {
                runOnUiThread(() -> setStatusBarVisible(true));
                break;
            }
            default: {
                cb.defError("not support " + action);
                break;
            }
        }

        return true;
    }
    
    /**
     * 设置 WebView 的布局是否和状态栏重叠
     * 
     * @param overlay 布局是否和状态栏重叠
     */
    private void setOverlaysWebView(boolean overlay) {
        Window window = activity.getWindow();
        if (window != null) {
            // setSystemUiVisibility below writes the whole value rather than OR-ing into it, so
            // bits set before, such as SYSTEM_UI_FLAG_LIGHT_STATUS_BAR, are dropped; that is why
            // the style is re-applied afterwards.
            View decorView = window.getDecorView();
            if (overlay) {
                // WebView 的布局可使用状态栏（可覆盖状态栏），不占位状态栏
                decorView.setSystemUiVisibility(
                	View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            }
            else {
                // WebView 的布局不可使用状态栏（不可覆盖状态栏），占位状态栏
            	decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            }

            // Recorded only when a window exists, so setStatusBarVisible replays the last mode
            // that was really applied.
            isOverlaysWebView = overlay;
            // 设置 Style 是为了修正 statusbar 被覆盖后，statusbar 文字颜色被修改导致文字显示不清。
            setStatusBarStyle(isLightStyle);
        }
    }

    /**
     * 设置状态栏背景颜色
     * @param bgColor 背景颜色
     */
    private void setStatusBarBackgroundColor(String bgColor) {
        Window window = activity.getWindow();
        if (window != null) {
            // 不显示半透明状态栏，禁用黑色和黑色 50% 透明颜色的状态栏背景蒙版
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // 由窗口绘制系统栏背景
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // 16 进制的颜色（可以自带不透明度）
            // 白色字体，那么背景颜色就要深色的（或者黑色半透明）
            // 黑色字体，那么背景颜色就要浅色的（或者白色半透明）
            try {
                // Color.parseColor takes #RRGGBB, #AARRGGBB or a color name and throws
                // IllegalArgumentException for anything else, caught below. Example: "#80000000"
                // gives black at about 50% alpha (0x80 is 128 of 255).
                window.setStatusBarColor(Color.parseColor(bgColor));
            }
            catch (Exception e) {
                window.setStatusBarColor(Color.TRANSPARENT);
            }
        }
    }

    /**
     * 设置状态栏是亮色（白色字体 true）或默认（黑色字体 false）
     * @param isLight true: 白色字体, false: 黑色字体
     */
    private void setStatusBarStyle(boolean isLight) {
        Window window = activity.getWindow();
        
        // Below Android M nothing changes, the text keeps the system default and isLightStyle
        // keeps its old value.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // 'SYSTEM_UI_FLAG_LIGHT_STATUS_BAR' 需要 API >= 23
            if (window != null) {
                View decorView = window.getDecorView();
                // The flag is inverted against the parameter: when set it gives dark text, so
                // light text clears it.
                if (isLight) {
                    // 亮色文字
                    decorView.setSystemUiVisibility(
                        decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                else {
                    // 暗色文字
                    decorView.setSystemUiVisibility(
                        decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
                }
                
                isLightStyle = isLight;
            }
        }
    }

    /**
     * 设置状态栏显示或隐藏
     * @param visible 显示或隐藏
     */
    private void setStatusBarVisible(boolean visible) {
        Window window = activity.getWindow();
        if (window != null) {
            View decorView = window.getDecorView();
            // Showing clears both the layout and the hiding fullscreen bits, then the window-level
            // FLAG_FULLSCREEN that _ready reads.
            if (visible) {
                // &: 按位与
                // ~: 按位补
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                        & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        & ~View.SYSTEM_UI_FLAG_FULLSCREEN);
                window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            else {
                // Hiding sets the same two bits and the window flag, so _ready then reports false.
                decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_FULLSCREEN);
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            
            // Re-applies the remembered overlay mode, which rewrites the visibility value and then
            // the text style.
            setOverlaysWebView(isOverlaysWebView);
        }
    }
}
