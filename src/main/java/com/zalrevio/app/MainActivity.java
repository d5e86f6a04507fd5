package com.zalrevio.app;

import android.net.Uri;
import android.os.Bundle;

import com.zalrevio.core.base.SystemWebChromeClientExt;
import com.zalrevio.plugin.HotUpdatePlugin;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginEntry;
import org.apache.cordova.engine.SystemWebView;
import org.apache.cordova.engine.SystemWebViewEngine;

import java.io.File;

/**
 * The app's start: loads the index.html that HotUpdatePlugin wrote into its web folder, else the
 * page named by config.xml.
 */
public class MainActivity extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This is checked on every start, so downloaded web content takes precedence over the
        // packaged page.
        File updated = new File(HotUpdatePlugin.getWebDir(this), "index.html");
        // super.onCreate reads config.xml into launchUrl, and loadUrl creates appView, so both
        // must come before the chrome client is replaced below.
        loadUrl(updated.isFile() ? Uri.fromFile(updated).toString() : launchUrl);
        // the page's <input capture> opens the camera (HookOnShowFileChooserMethod)
        ((SystemWebView) appView.getView()).setWebChromeClient(new SystemWebChromeClientExt((SystemWebViewEngine) appView.getEngine()));
    }

    /**
     * The plugins loaded at start hear the back key first, as the message "onBackPressed"; one
     * answering true consumes it. They are asked one by one, since PluginManager.postMessage drops
     * the plugins' answers on API 24 and up.
     */
    @Override
    public void onBackPressed() {
        // appView is null until loadUrl has run.
        if (appView != null) {
            for (PluginEntry entry : appView.getPluginManager().getPluginEntries()) {
                // The entry.onload check skips plugins that were not created at start, since
                // getPlugin would create them here.
                if (entry.onload && Boolean.TRUE.equals(appView.getPluginManager().getPlugin(entry.service).onMessage("onBackPressed", null))) {
                    return;
                }
            }
        }
        super.onBackPressed();
    }
}
