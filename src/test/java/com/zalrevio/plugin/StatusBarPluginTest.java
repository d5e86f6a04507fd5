/*
 * Starts a page and checks how the StatusBarPlugin drives the activity window: the preferences
 * applied at start, then each action's effect on the status bar colour, the system UI flags and
 * the window's fullscreen flag. Actions are sent with page.call and a 100 ms wait before the
 * window is read; the queries use page.first and compare its message.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.zalrevio.app.PageBridge;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StatusBarPluginTest {

    @Test
    public void preferencesAtStartThenActions() throws Exception {
        PageBridge page = new PageBridge();
        Window window = page.activity.getWindow();
        // config.xml: StatusBarBackgroundColor #FFFFFF, StatusBarStyle default
        assertEquals(Color.WHITE, window.getStatusBarColor());
        // _height answers the bar height as a number, which must be positive; _ready answers true
        // while the bar is shown.
        assertTrue(Integer.parseInt(page.first("StatusBarPlugin", "_height", "[]").message) > 0);
        assertEquals("true", page.first("StatusBarPlugin", "_ready", "[]").message);

        page.call("StatusBarPlugin", "setBackgroundColor", "[\"#80000000\"]", 100);
        // The colour keeps its alpha: #80000000 is half-transparent black.
        assertEquals(0x80000000, window.getStatusBarColor());
        page.call("StatusBarPlugin", "setBackgroundColor", "[\"bad\"]", 100);
        // Text that is not a colour sets transparent rather than keeping the previous colour.
        assertEquals(Color.TRANSPARENT, window.getStatusBarColor());

        page.call("StatusBarPlugin", "styleLightContent", "[]", 100);
        // Light content clears the light-status-bar flag, and styleDefault sets it again.
        assertEquals(0, window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        page.call("StatusBarPlugin", "styleDefault", "[]", 100);
        assertTrue((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) != 0);

        page.call("StatusBarPlugin", "overlaysWebView", "[true]", 100);
        // Overlaying the WebView sets the layout-fullscreen flag, so the page is laid out under
        // the bar.
        assertTrue((window.getDecorView().getSystemUiVisibility() & View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) != 0);

        page.call("StatusBarPlugin", "hide", "[]", 100);
        // After hide, _ready answers false.
        assertEquals("false", page.first("StatusBarPlugin", "_ready", "[]").message);
        page.call("StatusBarPlugin", "show", "[]", 100);
        assertEquals(0, window.getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // An unknown action answers an errCode object naming the action.
        assertEquals("{\"errCode\":-1,\"errMsg\":\"not support nope\"}", page.first("StatusBarPlugin", "nope", "[]").message);
    }
}
