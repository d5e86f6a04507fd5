/*
 * Writes a privacy table to the app's files directory that lists StatusBarPlugin's "_height"
 * action, then sends plugin calls through PageBridge. The listed action returns INVALID_ACTION, an
 * unlisted action of the same plugin returns OK, and after MicCore's setAgreePrivacy(true) the
 * listed action returns OK. The teardown clears the table held by the plugin.
 */
package com.zalrevio.core;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.zalrevio.app.PageBridge;
import com.zalrevio.core.base.BaseCordovaPlugin;

import org.apache.cordova.PluginResult;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PrivacyGateTest {
    private PageBridge page;

    @Test
    public void listedActionsAreRefusedUntilPrivacyIsAgreed() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The table is written before the bridge is built, so its plugins find it in place when
        // they start.
        Files.write(new File(app.getFilesDir(), "privacy_plugin.json").toPath(),
                "{\"plugin\":[{\"serviceName\":\"StatusBarPlugin\",\"action\":[\"_height\"],\"tip\":\"t\"}]}".getBytes(StandardCharsets.UTF_8));
        page = new PageBridge();
        assertEquals(PluginResult.Status.INVALID_ACTION, page.first("StatusBarPlugin", "_height", "[]").status);
        // "_ready" is not in the table's action list, so it goes through before any agreement.
        assertEquals(PluginResult.Status.OK, page.first("StatusBarPlugin", "_ready", "[]").status);

        // the page agrees through MicCore, as the console message tells it to
        assertEquals(PluginResult.Status.OK, page.first("MicCore", "setAgreePrivacy", "[true]").status);
        assertEquals(PluginResult.Status.OK, page.first("StatusBarPlugin", "_height", "[]").status);
    }

    /**
     * Sets the StatusBarPlugin's table to null so this test's refusal list stays behind when it
     * ends.
     */
    @After
    public void forgetTheTable() throws Exception {
        ((BaseCordovaPlugin) page.webView().getPluginManager().getPlugin("StatusBarPlugin")).setPrivacyPluginBean(null);
    }
}
