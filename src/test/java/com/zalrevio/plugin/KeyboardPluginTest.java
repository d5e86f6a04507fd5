/*
 * Checks, through a PageBridge page under Robolectric, that the keyboard plugin's init answers OK
 * and keeps its callback, that show answers OK, and that hide with no focused view answers an
 * error object with code -1.
 */
package com.zalrevio.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zalrevio.app.PageBridge;

import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardPluginTest {

    @Test
    public void initKeepsTheCallbackShowAndHide() throws Exception {
        PageBridge page = new PageBridge();
        PageBridge.Result init = page.first("KeyboardPlugin", "init", "[]");
        assertEquals(PluginResult.Status.OK, init.status);
        assertTrue(init.keep);
        assertEquals(PluginResult.Status.OK, page.first("KeyboardPlugin", "show", "[]").status);
        assertEquals("{\"errCode\":-1,\"errMsg\":\"No current focus\"}", page.first("KeyboardPlugin", "hide", "[]").message);
    }
}
